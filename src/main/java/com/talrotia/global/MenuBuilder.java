/*
 * Builds the app's global session state and the function menu, all held in static fields of MQS,
 * ServerSession and AppSettings. The constructor registers loaders and then runs init, which loads
 * resource and property-file settings, creates the HTTP client, resets per-session state through
 * initAppState and starts the subscription fetcher. buildMenu picks one of four builders. Each
 * builder first empties MQS.chartPageList through clearMenu, then appends MenuItem2 entries in
 * order. The basic, delayed and streaming builders call addItradeMenu, which also decides
 * MQS.isShSymbol.
 */
package com.talrotia.global;

import android.content.Context;

import app.quote.MarketCodes;

import com.talrotia.network.http.HTTPConnectController;
import com.telvezo.ssplus.android.huajin.R;

import app.info.LoginFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;

import app.server.AppSettings;
import app.server.ServerSession;

import app.quote4.ConfigLoader;
import app.quote4.MenuItem2;
import app.quote4.SubscriptionManager;

import message.AppLog;

/**
 * 建立功能選單<br>
 * 選單變化時,直接呼叫 MenuBuilder.buildMenu(int)進行更新
 */
public class MenuBuilder {	
	

  /**
   * init is static and writes only static fields, so creating a second MenuBuilder reruns the
   * whole setup over the same shared state.
   */
  public MenuBuilder(Context context) {
	  new MarketCodes().registerLoaders();
	  init(context);
}
/**===================== 建立選單物件 Start ========================*/
	
	/**
	 * 加入ITrade功能
	 */
	private static void addItradeMenu() {
		boolean isShSymbol = false;
		String loginType = LoginFragment.loginType;
		// The constant-first equals means a null loginType just leaves the trade entry out. Only
		// "1" adds entry 11, placed wherever the calling builder reaches this call.
		if("1".equals(loginType)){
			MQS.chartPageList.add(new MenuItem2(11, R.drawable.icon_trade_black, R.string.menu_itrade,null,false,false));
			isShSymbol = true;
		}
		// Assigned on every call, so rebuilding a menu after logout resets isShSymbol to false.
		MQS.isShSymbol = isShSymbol;
	}
	
	/**===================== 建立選單物件 End ========================*/

	
	/**
	 * 初始化連線、設定檔及全域狀態
	 */
	public static void init(Context context) {
		  ServerSession.chartHsIp = context.getResources().getString(R.string.chart_hs_ip);
		  HTTPConnectController.initServerUrls();
		  // Each property file is read into a string map and passed through
		  // ConfigLoader.splitValues before being stored.
		  MQS.marketInfoMap=(ConfigLoader.splitValues(ConfigLoader.loadConfigValues("formatter.properties")));
		  MQS.indexComponentMap=(ConfigLoader.splitValues(ConfigLoader.loadConfigValues("specialfield.properties")));
		  Map<String, String> commonMap = ConfigLoader.loadConfigValues("common.properties");
		  // The value under widget_refresh_rate is stored in MQS.widgetRefreshRate. When the key is
		  // absent, the earlier widgetRefreshRate is kept.
		  if(commonMap.containsKey("widget_refresh_rate")){
			  MQS.widgetRefreshRate = commonMap.get("widget_refresh_rate");
		  }
		  // A new client replaces any earlier one on each init, with both connect and socket
		  // timeouts set to 10000 ms.
		  ServerSession.httpClient = ServerSession.createHttpClient(null);
		  ServerSession.httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		  ServerSession.httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		  
		  // The login timestamp is cleared before the state reset and company refresh that follow.
		  ServerSession.loginTimestamp = "";
		  initAppState(context);
		  ServerSession.refreshCompanyInfo(context);
		  MQS.initTabTitles();
		// The fetcher is created, and registered with rankCache, only on the first init. Later
		// inits skip registration, so it is never registered twice, but resubscribe still runs
		// every time. rankCache is created and started only on that same first pass.
		if (ServerSession.fetcher == null) {
			ServerSession.fetcher = new SubscriptionManager();
			if (ServerSession.rankCache == null) {
				ServerSession.rankCache = new AppLog();
				ServerSession.rankCache.start();
			}
			ServerSession.rankCache.register(ServerSession.fetcher);
		}
		ServerSession.fetcher.resubscribe();
		// These flags are set last, after the fetcher has resubscribed.
		MQS.loginState = false;
		MQS.isQuoteLoaded = true;
	}	
	/**
	 * 建立所有MQS相關的成員物件
	 */
	public static void initAppState(Context context) {
		// The current stock code is filled only when unset, so an earlier choice survives
		// re-init. The lists, settings and client code below are reset every time.
		if (MQS.currentStockCode == null)
			MQS.currentStockCode = "1";
		// The history and watch lists are replaced with empty ones here and refilled by the load
		// calls below.
		MQS.searchHistory = new ArrayList<>();
		// Appending an empty string leaves the literal unchanged, so displayMode becomes "0".
		// Every setting in this block is stored as a string.
		AppSettings.displayMode =  "0"+"";
		AppSettings.refreshMode = "1"+"";
		AppSettings.landscapeChartMode = "1"+"";
		AppSettings.notifyPrice = "0"+"";
		AppSettings.notifyVolume = "0"+"";
		AppSettings.notifyChange = "0"+"";
		AppSettings.notifyNews = "0"+"";
		AppSettings.notifyExtra = "0"+"";
		AppSettings.pushMode = "0"+"";
		MQS.watchListHistory = new ArrayList<>();
		MQS.aShareSearchHistory = new ArrayList<>();
		MQS.aShareWatchList = new ArrayList<>();
		MQS.indexNameMap = new HashMap<>();
		ServerSession.clientCode = "";
		ServerSession.currentGet = new HttpGet();
		
		// MQS.prefs is assigned before any of the load calls that follow it.
		MQS.prefs = context.getSharedPreferences("PrefAll", Context.MODE_PRIVATE);
		// This call uses MQS.appContext, not the context passed in.
		MQS.loadFuturesTradingMonths(MQS.appContext);
		MQS.loadSearchHistory();
		MQS.loadWatchListHistory();
		MQS.loadAShareSearchHistory();
		MQS.loadAShareWatchList();
		AppSettings.loadPushToken(context);
		MQS.initIndexNames();
		MQS.isLandscapeOpen = false;
	}
	
	
	/**
	 * 建立基本版功能選單
	 */
	private static void buildMenuBasic() {

		// Clearing first keeps entries from piling up when the menu is rebuilt.
		clearMenu();

		// ServerSession.streamingMenuShown is true only in the streaming menu; the basic, delayed and home
		// menus set it false.
		ServerSession.streamingMenuShown = false;
		// The order of add calls sets the list order. With loginType "1" and ASHARE_BMP the list
		// is 1, 22, 11, 1111, 5, 6, 8, 12, 13, 14, 15, which is 11 entries. Without either
		// condition it has 9.
		MQS.chartPageList.add(new MenuItem2(1, R.drawable.icon_watchlist_black, R.string.menu_portfolio,null,false,true));
		MQS.chartPageList.add(new MenuItem2(22, R.drawable.icon_quote_black, R.string.menu_quote,null,true,true));
		addItradeMenu();
		// Here only ASHARE_BMP adds the A-share entry, while the streaming menu also accepts
		// ASHARE_STREAMING.
		if(MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP)
			MQS.chartPageList.add(new MenuItem2(1111, R.drawable.icon_ashare, R.string.menu_a_share,null,false,true));
		MQS.chartPageList.add(new MenuItem2(5, R.drawable.icon_news_black, R.string.menu_news,null,false,false));
		MQS.chartPageList.add(new MenuItem2(6, R.drawable.icon_market_black, R.string.menu_market,null,false,true));
		MQS.chartPageList.add(new MenuItem2(8, R.drawable.icon_dividend_black, R.string.dividend,null,false,false));
		MQS.chartPageList.add(new MenuItem2(12, R.drawable.icon_ipo_black, R.string.ipo,null,false,false));
		MQS.chartPageList.add(new MenuItem2(13, R.drawable.icon_industry_black, R.string.industry,null,false,false));
		MQS.chartPageList.add(new MenuItem2(14, R.drawable.icon_forex_black, R.string.menu_forex,null,false,true));
		MQS.chartPageList.add(new MenuItem2(15, R.drawable.icon_more_black, R.string.more_options,null,false,false));

	}
	
	/**
	 * 0 is home, 1 basic, 2 delayed and 3 streaming. Any other value leaves the current menu,
	 * streamingMenuShown flag and isShSymbol untouched.
	 */
	public static void buildMenu(int menu){
		switch (menu) {
		case 0:
			buildMenuHome();
			break;
		case 1:
			buildMenuBasic();
			break;
		case 2:
			buildMenuDelayed();
			break;
		case 3:
			buildMenuStreaming();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 建立延遲版功能選單
	 */
	private static void buildMenuDelayed() {
		
		// This yields the same entries and streamingMenuShown state as buildMenuBasic.
		clearMenu();

		ServerSession.streamingMenuShown = false;
		
			MQS.chartPageList.add(new MenuItem2(1, R.drawable.icon_watchlist_black, R.string.menu_portfolio,null,false,true));
			MQS.chartPageList.add(new MenuItem2(22, R.drawable.icon_quote_black, R.string.menu_quote,null,true,true));
			addItradeMenu();
			if(MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP)
				MQS.chartPageList.add(new MenuItem2(1111, R.drawable.icon_ashare, R.string.menu_a_share,null,false,true));
			MQS.chartPageList.add(new MenuItem2(5, R.drawable.icon_news_black, R.string.menu_news,null,false,false));
			MQS.chartPageList.add(new MenuItem2(6, R.drawable.icon_market_black, R.string.menu_market,null,false,true));
			MQS.chartPageList.add(new MenuItem2(8, R.drawable.icon_dividend_black, R.string.dividend,null,false,false));
			MQS.chartPageList.add(new MenuItem2(12, R.drawable.icon_ipo_black, R.string.ipo,null,false,false));
			MQS.chartPageList.add(new MenuItem2(13, R.drawable.icon_industry_black, R.string.industry,null,false,false));
			MQS.chartPageList.add(new MenuItem2(14, R.drawable.icon_forex_black, R.string.menu_forex,null,false,true));
			MQS.chartPageList.add(new MenuItem2(15, R.drawable.icon_more_black, R.string.more_options,null,false,false));
	}
	
	/**
	 * 建立即時版功能選單
	 */
	private static void buildMenuStreaming() {
		
		clearMenu();

		// Only this menu sets streamingMenuShown to true.
		ServerSession.streamingMenuShown = true;

			MQS.chartPageList.add(new MenuItem2(1, R.drawable.icon_watchlist_black, R.string.menu_portfolio,null,false,true));
			MQS.chartPageList.add(new MenuItem2(22, R.drawable.icon_quote_black, R.string.menu_quote,null,true,true));
			addItradeMenu();
			if(MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING || MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP)
				MQS.chartPageList.add(new MenuItem2(1111, R.drawable.icon_ashare, R.string.menu_a_share,null,false,true));
			MQS.chartPageList.add(new MenuItem2(5, R.drawable.icon_news_black, R.string.menu_news,null,false,false));
			MQS.chartPageList.add(new MenuItem2(6, R.drawable.icon_market_black, R.string.menu_market,null,false,true));
			MQS.chartPageList.add(new MenuItem2(7, R.drawable.icon_brokertrans_black, R.string.broker,null,false,true));
			MQS.chartPageList.add(new MenuItem2(8, R.drawable.icon_dividend_black, R.string.dividend,null,false,false));
			MQS.chartPageList.add(new MenuItem2(12, R.drawable.icon_ipo_black, R.string.ipo,null,false,false));
			MQS.chartPageList.add(new MenuItem2(13, R.drawable.icon_industry_black, R.string.industry,null,false,false));
			MQS.chartPageList.add(new MenuItem2(9, R.drawable.icon_notify_black, R.string.alert_setting,null,false,false));
			if(MQS.isConnected)
				MQS.chartPageList.add(new MenuItem2(4, R.drawable.icon_futures_black, R.string.futures,null,true,false));
			MQS.chartPageList.add(new MenuItem2(14, R.drawable.icon_forex_black, R.string.menu_forex,null,false,true));
			MQS.chartPageList.add(new MenuItem2(15, R.drawable.icon_more_black, R.string.more_options,null,false,false));
	}
	
	/** 
	 * 建立首頁功能選單
	 */
	private static void buildMenuHome() {
				
		clearMenu();

		ServerSession.streamingMenuShown = false;
		// The home menu never calls addItradeMenu, so it clears isShSymbol itself. Its 10 entries
		// are fixed, and every one has false as the last constructor flag.
		MQS.isShSymbol = false;
		
		MQS.chartPageList.add(new MenuItem2(0, R.drawable.icon_home_black, R.string.menu_home,null,false,false));
		MQS.chartPageList.add(new MenuItem2(1, R.drawable.icon_watchlist_black, R.string.menu_portfolio,null,false,false));
		MQS.chartPageList.add(new MenuItem2(22, R.drawable.icon_quote_black, R.string.menu_quote,null,true,false));
		MQS.chartPageList.add(new MenuItem2(5, R.drawable.icon_news_black, R.string.menu_news,null,false,false));
		MQS.chartPageList.add(new MenuItem2(6, R.drawable.icon_market_black, R.string.menu_market,null,false,false));
		MQS.chartPageList.add(new MenuItem2(8, R.drawable.icon_dividend_black, R.string.dividend,null,false,false));
		MQS.chartPageList.add(new MenuItem2(12, R.drawable.icon_ipo_black, R.string.ipo,null,false,false));
		// This entry uses R.string.industry_industry, where the other menus use R.string.industry.
		MQS.chartPageList.add(new MenuItem2(13, R.drawable.icon_industry_black, R.string.industry_industry,null,false,false));
		MQS.chartPageList.add(new MenuItem2(14, R.drawable.icon_forex_black, R.string.menu_forex,null,false,false));
		MQS.chartPageList.add(new MenuItem2(15, R.drawable.icon_more_black, R.string.more_options,null,false,false));
	}
	
	/**
	 * 清除選單
	 */
	private static void clearMenu() {
		// The list is created on first use and otherwise cleared in place, so any holder of the
		// same list reference sees the rebuilt menu.
		if (MQS.chartPageList == null) {
			MQS.chartPageList = new ArrayList<MenuItem2>();
		}else{
			MQS.chartPageList.clear();
		}
	}
}
