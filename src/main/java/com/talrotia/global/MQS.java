/*
 * Holds app-wide static state for an Android quote app, plus the helpers that read and change it.
 * The helpers cover watch lists and search histories, which are kept in memory and persisted to
 * SharedPreferences as "|"-joined strings. They also cover quote, trading-hour and name lookups,
 * and fragment and chart navigation through mainActivity. Almost every field is a plain public
 * static shared by every caller without locking; only expandCodeGroups is synchronized. The
 * history lists, prefs, appResources and mainActivity must be set before the methods that use them
 * run. Server reads go through ServerSession.fetchUrlWithBrace, and the string it returns is
 * parsed as the response.
 */
package com.talrotia.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.model.BrokerQueue;
import model.ItemList;
import app.info.HomeFragment;
import app.model.ResultText;
import app.quote.MarketCodes;
import app.quote.NullableTextRecord;
import app.quote.parser.FuturesJsonParser;
import app.quote.parser.ResponseParser;
import app.server.AppSettings;
import app.server.ServerSession;
import app.market.MarketMainFragment;
import app.watchlist.PortfolioFragment;

import com.talrotia.android.ChartActivity;
import com.telvezo.ssplus.android.huajin.R;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;

import json.JsonObject;

import app.quote4.AppLogger;
import app.quote4.MapParser;
import app.quote4.MenuItem2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class MQS {
	public static final List<String> allowedLanguageCodes = Arrays.asList(new String[]{"001", "002"});
	/**
	 * Shared cap for both the A-share watch list and the other watch list; the add methods ignore
	 * calls once a list holds this many codes.
	 */
	private static int maxWatchListSize = 20;
	public static SharedPreferences sharedPrefs;
	public static SharedPreferences settingsPrefs;
	public static String defaultTime = "120000";
	public static String intervalChartKey = "whichTIIntervalChartSelect";
	public static String upTiChartKey = "whichChartUpTiSelect";
	public static String downTiChartKey = "whichChartDownTiSelect";
	public static boolean isQuoteLoaded = false;
	public static boolean loginState;
	public static boolean isLocalIndexTab;
	public static boolean isFirstLaunch;
	public static boolean isRealtimeFlag;
	public static String tappedIndustryName;
	public static boolean isTabSwitching;
	public static ArrayList<String[]> indexList;
	public static ArrayList<String[]> sectionList;
	public static ArrayList<String[]> marketList;
	public static ArrayList<String> watchListHistory;
	public static ArrayList<String> searchHistory;
	public static ArrayList<String> aShareWatchList;
	public static ArrayList<String> aShareSearchHistory;
	public static int selectedIndex = -1;
	public static int maxItems = 50;
	public static boolean isQuoteLoading;
	public static BaseFragment currentFragment;
	public static boolean isLongPressed;
	public static String zeroDecimalSuffix = "|zeroDP";
	public static Resources appResources;
	public static boolean isQuoteDataPending;
	public static String widgetRefreshRate;
	public static String appVersion;
	public static AppState appState;

	public static Context appContext;
	// Names other files use: context/resources/currentActivity are set with appContext/appResources/mainActivity.
	public static Context context;
	public static Resources resources;
	public static FragmentActivity currentActivity;
	public static MenuBuilder chartSettings;
	public static ItemList currentPriceInfo;
	/**
	 * Single worker thread, so tasks submitted here run one at a time in submission order.
	 */
	public static ExecutorService quoteExecutor = java.util.concurrent.Executors.newFixedThreadPool(1);
	public static String deviceId = "";
	public static String pushToken = "";
	public static String regId = "";
	public static String lastCode;
	public static boolean forceRequest;
	public static boolean isChartOpen;
	public static boolean isReconnecting;
	public static boolean isConnected;
	public static boolean isIndicatorVisible;
	public static boolean isLandscape;
	public static boolean isPortrait;
	public static boolean isSearchOpen;

	/**
	 * Delegates to the two-argument showChart, so ChartActivity gets only the "code" extra and no
	 * interval.
	 */
	public static void openChart(Activity activity, String code) {
		showChart(activity, code);
	}

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Persists aShareWatchList under "aShareWatchListHistory" as one "|"-joined string; when prefs
	 * is null nothing is written. Example: [A, B] is stored as "A|B".
	 */
	private static void saveAShareWatchList(){
		if( prefs != null ){
			// A copy of the list is iterated and committed on a new thread, after this method has returned,
			// so the synchronous commit() does not block the caller.
			final ArrayList<String> snapshot = new ArrayList<String>(aShareWatchList);
			new Thread(){
				@Override
				public void run() {
					super.run();
					StringBuffer sb = new StringBuffer();
					Iterator<String> itera = snapshot.iterator();
					while(itera.hasNext()){
						sb.append(itera.next()+"|");
					}
					String his = "";
					// Drops the separator appended after the last code; the check keeps substring
					// from running on an empty buffer.
					if( sb.length() >= 1 ){
						his = sb.substring(0, sb.length() -1);
					}
                    prefs.edit().putString("aShareWatchListHistory", his).commit();
				}
			}.start();
		}
	}

	/**
	 * Same scheme as saveAShareWatchList, applied to watchListHistory under the "watchListHistory"
	 * key: a snapshot is taken on the caller's thread and written on a new thread.
	 */
	private static void saveWatchList(){
		if( prefs != null ){
			final ArrayList<String> snapshot = new ArrayList<String>(watchListHistory);
			new Thread(){
				@Override
				public void run() {
					super.run();
					StringBuffer sb = new StringBuffer();
					Iterator<String> itera = snapshot.iterator();
					while(itera.hasNext()){
						sb.append(itera.next()+"|");
					}
					String his = "";
					if( sb.length() >= 1 ){
						his = sb.substring(0, sb.length() -1);
					}
                    prefs.edit().putString("watchListHistory", his).commit() ;
				}
			}.start();
		}
	}

	/**
	 * Moves an A-share code to the front of aShareSearchHistory and writes the whole list to prefs
	 * synchronously on the calling thread. The code must be all digits once "SH." is removed, and
	 * MarketCodes.isKnownCode must accept it; otherwise the call does nothing. A null code throws
	 * on replace.
	 */
	public static void addAShareSearchHistory(String code){
		if( !isNumeric(code.replace("SH.", "")) ){
			return;
		}
		if(!MarketCodes.isKnownCode(code)){

			return;
		}
		if(aShareSearchHistory==null)
			aShareSearchHistory = new ArrayList<String>();
		// A code already present is moved rather than duplicated. A new code added to a full list
		// of 20 first evicts the last, oldest entry. Example: 20 entries plus a new code leaves
		// the new code at index 0 and 19 older ones after it.
		if(aShareSearchHistory.contains(code)){
			aShareSearchHistory.remove(code);
		}else if(aShareSearchHistory.size()>=20){
			aShareSearchHistory.remove(aShareSearchHistory.size()-1);
		}
		aShareSearchHistory.add(0, code);
		StringBuffer sb = new StringBuffer();

		Iterator<String> itera = aShareSearchHistory.iterator();
		while(itera.hasNext()){
			sb.append(itera.next()+"|");
		}

		String his = "";
		if( sb.length() >= 1 ){
			his = sb.substring(0, sb.length() -1);
		}

		// The commit only happens when prefs exists; the in-memory list changes either way.
		if(prefs !=null && prefs.edit() != null){
            prefs.edit().putString("aShareSearchHistory", his).commit();
		}
	}

	/**
	 * Appends to the end, moving an existing code to the end, then saves on a background thread.
	 * aShareWatchList must be non-null. At maxWatchListSize entries the method returns before the
	 * contains check, so even a code already in the list is not moved.
	 */
	public static void addAShareWatchList(String code){
		if( aShareWatchList.size() >= maxWatchListSize){
			return;
		}
		if( aShareWatchList.contains(code) ){
			aShareWatchList.remove(code);
		}
		aShareWatchList.add(code);
		saveAShareWatchList();
	}

	public static AShare_Type getAShareType(){
		if(isAShareSupported){
			// Streaming is checked first, so it wins when both the streaming and the logged-in BMP
			// conditions hold. Without isAShareSupported the result is always ASHARE_NONE.
			if(isStreamingUser() && isStreaming){
				return AShare_Type.ASHARE_STREAMING;
			}else if(loginState && isAShareEnabled){
				return AShare_Type.ASHARE_BMP;
			}else{
				return AShare_Type.ASHARE_NONE;
			}
		}else{
			return AShare_Type.ASHARE_NONE;
		}
	}



	/**
	 * Merges the stored "|"-joined string into aShareSearchHistory in stored order, skipping empty
	 * pieces and codes already present; the list must already exist. Example: "SH.1||SH.2" adds
	 * SH.1 and SH.2.
	 */
	public static void loadAShareSearchHistory(){
		if( prefs != null ){
			String his = prefs.getString("aShareSearchHistory", null);
			if( his != null ){
				if( his.indexOf("|") >= 0 ){
					String[] arr = his.split("\\|");
					for (int i = 0; i < arr.length; i++) {
						if (arr[i].length() > 0 && !aShareSearchHistory.contains(arr[i])) {
							aShareSearchHistory.add(arr[i]);
						}
					}
				}else if( his.length() > 0 && !aShareSearchHistory.contains(his) ){
					aShareSearchHistory.add(his);
				}
			}
		}
	}



	/**
	 * Merges the stored "aShareWatchListHistory" string into aShareWatchList, skipping codes
	 * already present; the list must already exist. Unlike the search-history loaders, empty
	 * pieces between separators are not filtered here.
	 */
	public static void loadAShareWatchList(){
		if( prefs != null ){
			String his = prefs.getString("aShareWatchListHistory", null);
			if( his != null ){
				if( his.indexOf("|") > 0 ){
					String[] arr = his.split("\\|");
					for( int i = 0; i < arr.length; i++ ){
						if( !aShareWatchList.contains(arr[i] )){
							aShareWatchList.add(arr[i]);
						}
					}
				}else if( his.length() > 0 && !aShareWatchList.contains(his) ){
					aShareWatchList.add(his);
				}
			}
		}
	}



	/**
	 * Codes starting with "SH." go to the A-share search history. Other codes must be non-empty
	 * and all digits; the explicit length check is needed because isNumeric accepts "". They then
	 * follow the same front-insert, move-or-evict at 20, and synchronous commit steps, under the
	 * "searchHistory" key.
	 */
	public static void addSearchHistory(String code){
		if( code.startsWith("SH.") ){
			addAShareSearchHistory(code);
		}else{
			if( !isNumeric(code) || code.length() == 0 ){
				return;
			}
			// Normalizes through Integer.parseInt, so "00700" is stored as "700". A digit string
			// beyond the int range throws NumberFormatException here.
			String newCode = Integer.valueOf(Integer.parseInt(code)).toString();
			if(searchHistory==null)
				searchHistory = new ArrayList<String>();
			if(searchHistory.contains(newCode)){
				searchHistory.remove(newCode);
			}else if(searchHistory.size()>=20){
				searchHistory.remove(searchHistory.size()-1);
			}
			searchHistory.add(0, newCode);
			StringBuffer sb = new StringBuffer();

			Iterator<String> itera = searchHistory.iterator();
			while(itera.hasNext()){
				sb.append(itera.next()+"|");
			}

			String his = "";
			if( sb.length() >= 1 ){
				his = sb.substring(0, sb.length() -1);
			}

			if(prefs !=null && prefs.edit() != null){
                prefs.edit().putString("searchHistory", his).commit();
			}
		}
   }

	/**
	 * Routes to aShareWatchList or watchListHistory. The non-A-share branch repeats the full-list
	 * check, the move-to-end and the background save of addAShareWatchList.
	 */
	public static void addWatchListEntry( String code , boolean isAShare){
		if( isAShare ){
			addAShareWatchList(code);
		}			else{
			if( watchListHistory.size() >= maxWatchListSize){
				return;
			}
			if( watchListHistory.contains(code) ){
				watchListHistory.remove(code);
			}
			watchListHistory.add(code);
			saveWatchList();
		}
	}
	/**
	 * True only for strings made entirely of ASCII digits, including the empty string, because the
	 * pattern uses * rather than +. Example: "123" and "" give true, while "12a", "-1" and null
	 * give false.
	 */
	public static boolean isNumeric(String str){

		if( str == null ){
			return false;
		}
		try{
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(str);
			if (!isNum.matches() ) {
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Only userType 2 counts as delayed, and isStreamingUser checks for 3, so one session cannot
	 * be both.
	 */
	public static boolean isDelayedUser() {
		return ServerSession.userType == 2;
	}


	public static boolean isStreamingUser() {
		// True only when ServerSession.userType is exactly 3. getAShareType relies on this for
		// streaming mode.
		return ServerSession.userType == 3;
	}

	// Sets the fragment's mHost field (androidx keeps the activity there) to the activity's
	// fragment host by reflection when it has lost its activity
	public static void reassociateActivity(Fragment f, Activity activity){
		// Copies the FragmentManager's own host into the fragment's field, so getActivity()
		// resolves through the activity's host again. The cast throws ClassCastException for an
		// activity that is not a FragmentActivity, and that exception is not caught; reflection
		// failures are only printed.
		try {
			Field mHost = Fragment.class.getDeclaredField("mHost");
			mHost.setAccessible(true);
			Field activityHost = FragmentManager.class.getDeclaredField("mHost");
			activityHost.setAccessible(true);
			mHost.set(f, activityHost.get(((FragmentActivity) activity).getSupportFragmentManager()));
			AppLogger.log("MQS reassociatedWithActivity()", "after reAssociatedWithActivity() getActivity =" + f.getActivity());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static long lastRefreshTime;
	public static String pendingCode = null;
	/**
	 * Up to 20 tasks run at once here, while threadPool1 runs its tasks one at a time.
	 */
	public static ExecutorService threadPool20 = java.util.concurrent.Executors.newFixedThreadPool(20);
	public static ExecutorService threadPool1 = java.util.concurrent.Executors.newFixedThreadPool(1);
	public static String pushAppKey = "SSEXAMPLE" ;
	public static String pushFcmKey = "SSEXAMPLEFCM" ;
	public static float defaultScale = 1.0f;
	public static String pendingToken = "";
	public static float textScale;
	public static boolean isPriceAlertEnabled = true;
	/**
	 * Holds -2 until a load has finished; loadPriceAlertCount then sets it to the counted number
	 * or -1.
	 */
	public static int priceAlertCount = -2;

	// Counts alerts with status "U" or "M"; -1 when the request or response fails
	public static void loadPriceAlertCount(){
		// The request runs on a new thread and the method returns at once, so callers must read
		// priceAlertCount later, not right after the call. appResources must already be set.
		new Thread(){
			@Override
			public void run() {
				super.run();
				String alertUrl = appResources.getString(R.string.alert_searchMsg);
				// The query carries ServerSession.accountId and type=1; a null or empty response
				// goes straight to -1.
				String url=ServerSession.fetchUrlWithBrace(alertUrl+"?uid="+ServerSession.accountId+"&type=1");
				if(url != null && !url.equals("") ){
					HashMap<String, Object> resultItems = new ResponseParser().parseResultItems(url);
					// A failed request or a resultCode other than "0" ends in -1; an empty list counts 0.
					if(resultItems!=null&&resultItems.size()>0){
						String resultCode = (String)resultItems.get("resultCode");
						if(resultCode!=null&&!resultCode.equals("")&&resultCode.equals("0")){
							ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String,Object>>)resultItems.get("list");
							if(list!=null){
								int count =0;
								for(HashMap<String,Object> item : list ){
									if(item != null && item.size() >0 ){
										String status = (String)item.get("status");
										if(status!=null&&!status.equals("")){
											// Matching ignores case, so "u" and "m" are counted
											// too. Items that are null, empty or have no status
											// are skipped.
											if(status.equalsIgnoreCase("U") ||  status.equalsIgnoreCase("M")){
												count++;
											}
										}
									}
								}
								priceAlertCount = count;
								return;
							}
						}
					}
				}
				priceAlertCount = -1;
			}
		}.start();
	}
	public static Object lock = new Object();
	public static boolean isShSymbol;
	public static boolean isAlertRunning;
	public static boolean isStreaming;
	public static boolean isAShareEnabled = true;
	public static HashMap<Integer, String> tabTitles = new HashMap<>();
	public static HashMap<Integer, String> loginTabTitles = new HashMap<>();
	/**
	 * Fills two id-to-title maps. The logged-in map has 14 entries: ids 10, 7 and 9 in addition to
	 * the 11 ids of the other map. Calling it again only overwrites the same keys.
	 */
	public static void initTabTitles() {
		tabTitles.put(1,"Watch List");
		tabTitles.put(22,"Quotation");
		tabTitles.put(1111,"A Shares");
		tabTitles.put(4,"Futures");
		tabTitles.put(11,"Trade");
		tabTitles.put(5,"News");
		tabTitles.put(6,"Market");
		tabTitles.put(8,"Diviend");
		tabTitles.put(12,"IPO");
		tabTitles.put(13,"Industry");
		tabTitles.put(14,"Forex");


		loginTabTitles.put(1,"Watch List(login)");
		loginTabTitles.put(22,"Quotation(login)");
		loginTabTitles.put(10,"Dual Quotation(login)");
		loginTabTitles.put(1111,"A Shares(login)");
		loginTabTitles.put(4,"Futures(login)");
		loginTabTitles.put(11,"Trade(login)");
		loginTabTitles.put(5,"News(login)");
		loginTabTitles.put(6,"Market(login)");
		loginTabTitles.put(7,"Broker Trans(login)");
		loginTabTitles.put(8,"Dividend(login)");
		loginTabTitles.put(12,"IPO(login)");
		loginTabTitles.put(13,"Industry(login)");
		loginTabTitles.put(14,"Forex(login)");
		loginTabTitles.put(9,"Price Alert(login)");
	}
	public static FragmentActivity mainActivity;
	public static FragmentActivity mainFragmentManagerHolder;
	public static String storedPushToken = "";
	/**
	 * Fetches synchronously on the calling thread and replaces futuresTradingMonths with whatever
	 * the parser returns for the response.
	 */
	public static void loadFuturesTradingMonths(Context context){
		String url=ServerSession.fetchUrlWithBrace(context.getResources().getString(R.string.futures_trading_month));
		futuresTradingMonths=FuturesJsonParser.parseTradeMonths(url);
	}

	/**
	 * Null until loadFuturesTradingMonths has run.
	 */
	public static HashMap<String, ArrayList<String>> futuresTradingMonths;
	public static Map<String,Integer> codeRankMap = new HashMap<String, Integer>();
	public static Map<String,Integer> codeTypeMap = new HashMap<String, Integer>();
	public static int watchListCount = 0;
	public static boolean isRealtimeSearch = false;
	public static boolean isQuoteLoaded4A = false;

	/**
	 * Replaces whatever is in main_content of mainActivity with a new HomeFragment using the push
	 * animations; mainActivity must be set.
	 */
	public static void showNewsFragment(){
		replaceFragmentWithAnim(mainActivity, R.id.main_content, new HomeFragment(), R.anim.push_left_in, R.anim.push_right_out);
	}

	public static void showMarketFragment(){
		replaceFragmentWithAnim(mainActivity, R.id.main_content, new MarketMainFragment(), R.anim.push_left_in, R.anim.push_right_out);
	}

	public static void showHomeFragment(){
		// When logged in the home screen is the market page instead of the news page.
		if(loginState){
			showMarketFragment();
		}else{
			showNewsFragment();
		}
	}


	/**
	 * commitAllowingStateLoss lets the replace go through even after the activity has saved its
	 * state, instead of throwing. The cost is that the change can be lost if the activity is later
	 * restored; the commit itself runs asynchronously.
	 */
	public static void replaceFragmentWithAnim(FragmentActivity activity, int resId, Fragment fragment, int in, int out){
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(in, out);
		fragmentTransaction.replace(resId, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Same as replaceFragmentWithAnim but without custom animations.
	 */
	public static void replaceFragment(FragmentActivity activity, int resId, Fragment fragment){
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(resId, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public static void addChildFragment(Fragment parentFragment, int resId, Fragment fragment) {
		// A parent without an activity is first pointed back at mainActivity, before its
		// child fragment manager is used.
		if( parentFragment.getActivity() == null){
			Log.e("MQS addFragment()",""+parentFragment+"getActivity()=null");
			reassociateActivity(parentFragment,mainActivity);
		}
		FragmentTransaction childFragmentTransaction = parentFragment.getChildFragmentManager().beginTransaction();
		// add places the child on top of any fragments already in resId, whereas
		// switchChildFragment uses replace to remove them.
		childFragmentTransaction.add(resId, fragment);
		childFragmentTransaction.commitAllowingStateLoss();
	}

	public static void switchChildFragment(Fragment parentFragment, int resId, Fragment fragment) {
		if( parentFragment.getActivity() == null){
			Log.e("MQS switchFragment()",""+parentFragment+" getActivity()=null");
			reassociateActivity(parentFragment,mainActivity);
		}
		FragmentTransaction childFragmentTransaction= parentFragment.getChildFragmentManager().beginTransaction();
		// replace removes every child currently in resId before adding the new one, unlike
		// addChildFragment.
		childFragmentTransaction.replace(resId, fragment);
		childFragmentTransaction.commitAllowingStateLoss();
	}

	public static void showPortfolioFragment() {
		replaceFragmentWithAnim(mainActivity, R.id.main_content, new PortfolioFragment(), R.anim.push_left_in, R.anim.push_right_out);
	}

	public static int pageSize = 2;

	/**
	 * Fetches the names for one code and picks one by language. Traditional falls back to the
	 * English name when its own is empty, simplified does the same, and any other language uses
	 * English. Returns "" for a null or empty code, an empty response, or a JSON error.
	 */
	public static String getStockName(String stockCode) {
		String stockName = "";
		String[] stockNames = new String[]{"","",""};
		if(stockCode != null && !stockCode.equals("")){
			String nameUrl = appResources.getString(R.string.getStockName)+stockCode;
			nameUrl=ServerSession.fetchUrlWithBrace(nameUrl);
			if( nameUrl == null || nameUrl.equals("")){

			}else{
				 try {
					 // The response string itself is parsed as a JSON object. Only the nameeng,
					 // namesc and nametc keys are read, so a missing key leaves that slot as "".
					 // Example: in tc with nametc "" and nameeng "X", the result is "X".
					 JsonObject tempJson = new JsonObject(nameUrl);
					 Iterator<String> keys = tempJson.keys();
					 while( keys.hasNext() ){
						 String nodeName = keys.next();
						 if( nodeName.equals("nameeng") ){
							 stockNames[2] = tempJson.getString(nodeName);
						 }else if( nodeName.equals("namesc") ){
							 stockNames[1] = tempJson.getString(nodeName);
						 }else if( nodeName.equals("nametc") ){
							 stockNames[0] = tempJson.getString(nodeName);
						 }
					 }

					 if(isLanguage("tc")){
						 stockName = stockNames[0] != null && !stockNames[0].equals("") ? stockNames[0] : stockNames[2];
					 }else if( isLanguage("sc") ){
						 stockName = stockNames[1] != null && !stockNames[1].equals("") ? stockNames[1] : stockNames[2];
					 }else{
						 stockName = stockNames[2];
					 }

				 } catch (JSONException e) {
					 e.printStackTrace();
				 }
			}
		}
		return stockName;
	}

	/**
	 * Returns display names for a comma-separated code list in the order requested. It returns
	 * null when the input is empty, the fetch gives nothing, or the parse yields fewer than two
	 * parts. A null futureCode throws on split.
	 */
	public static ArrayList<String> getPortfolioNames(String futureCode) {
		String[] futureCodes = futureCode.split(",");
		
		boolean isEmpty = futureCode.equals("") ? true : false;
		if( !isEmpty ){
			String url=appResources.getString(R.string.portfolio_rt_for_free);
			url += "?code=" + futureCode;
			url=ServerSession.fetchUrlWithBrace(url);
			if( url == null || url.equals("")){

			}else{
				ArrayList<Object> parsedInformation = new FuturesJsonParser().parseTimestampedQuotes(url);
				if(parsedInformation.size() >= 2) {
					ArrayList<HashMap<String,String>> quoteData = new ArrayList<HashMap<String,String>>();
					// Part 1 of the parsed result is taken as the list of quote rows.
					quoteData.addAll((ArrayList<HashMap<String,String>>)parsedInformation.get(1));
					ArrayList<String> futurePcList = new ArrayList<String>();
					// Non-English languages read "Name". A missing, empty or "--" value falls back
					// to "NameEng".
					String language = !isLanguage("en") ? "Name" : "NameEng";
					for( int i = 0; i < futureCodes.length; i++ ){
						try
						{
							HashMap<String, String> hashMap;
							for (Iterator localIterator = quoteData.iterator(); localIterator.hasNext(); )
							{
								hashMap = (HashMap)localIterator.next();
								String Code = hashMap.get("Code");
								if ((Code != null) && (!Code.equals("")))
								{
									// Leading zeros are dropped before comparing, so row code
									// "00005" matches a requested "5" but not "00005". Requested
									// codes with no matching row are skipped, so the result can be
									// shorter than the request. A non-numeric row code throws
									// NumberFormatException, which is caught outside the row loop
									// and abandons only that requested code.
									String stockCode = String.valueOf(Integer.valueOf(Code));
									if(stockCode.equals(futureCodes[i])){
										String chiName = hashMap.get(language);
										if( chiName == null || chiName.equals("") || chiName.equals("--") ){
											chiName = hashMap.get("NameEng");
										}
										futurePcList.add(chiName);
										break;
									}
								}
							}
						}catch( NumberFormatException e ){
							e.printStackTrace();
						}
					}
					return futurePcList;
				}
			}
		}
		return null;
	}

	/**
	 * Maps "tc", "sc" and "en" to AppSettings.language values "0", "1" and "2"; any other
	 * argument, including null or empty, gives false.
	 */
	public static boolean isLanguage(String language) {
		if (!TextUtils.isEmpty(language)) {
			if (language.equals("tc")) {
				return AppSettings.language.equals("0");
			} else if (language.equals("sc")) {
				return AppSettings.language.equals("1");
			} else if (language.equals("en")) {
				return AppSettings.language.equals("2");
			}
		}
		return false;
	}

	/**
	 * Picks the sixth date from the end of tradeDays when there are at least six, and the only
	 * date when there is exactly one. Otherwise it returns null and asks ServerSession to load
	 * trade dates. Example: 10 dates give index 4, and 3 dates give null.
	 */
	public static String getDailyCutoff() {
		String code;
		if(tradeDays != null && tradeDays.size() >= 6){
			code = tradeDays.get(tradeDays.size() - 6);
		}else if (tradeDays != null && tradeDays.size() == 1) {
			code = tradeDays.get(0);
		} else {
			code = null;
			ServerSession.loadTradeDates(null);
		}
		return code;
	}
	
	/**
	 * Returns the sixth holiday from the end, or null when there are fewer than six. Example: 8
	 * holidays give index 2.
	 */
	public static String getSessionCutoff() {
		String code;
		Vector<String> currentStockHolidays = MarketCodes.getHolidays();
		if(currentStockHolidays != null && currentStockHolidays.size() >= 6){
			code = currentStockHolidays.get(currentStockHolidays.size() - 6);
		}else {
			code = null;
		}
		return code;
	}

	/**
	 * Built lazily by getTradingHours; setting it back to null makes the next call rebuild it.
	 */
	public static Map<String, Map<String, NullableTextRecord>> tradingHoursMap;

	/**
	 * Splits the code on "." into a market and a contract. The lookup goes to the market, then the
	 * contract, then that market's DEFAULT entry if the contract is absent. Example: "PRS.GLD"
	 * gives the GLD entry and "PRS.ABC" the PRS DEFAULT entry. "PRS" with no dot, an unknown
	 * market, or a blank code give null.
	 */
	public static NullableTextRecord getTradingHours(String code) {
		NullableTextRecord mdf = null;
		String market = null;
		String contract = null;

		if (code != null && !code.trim().equals("")) {
			String[] temp = code.split("\\.");
			if (temp.length > 1) {
				market = code.split("\\.")[0];
				contract = code.split("\\.")[1];
			} else {
				market = code.split("\\.")[0];
			}

			// init loading
			if (tradingHoursMap == null) {
				// Entries are separated by "|" and fields by commas. Each entry's first two fields
				// are a market name and either a contract name or DEFAULT, the same names looked
				// up below, and empty fields keep their positions. The table is built only on the
				// first call with a non-blank code.
				String mapStr = "MDF,DEFAULT,930,1200,1230,1300,1600|MDF,4362,930,,,,1600|MDF,4363,930,,,,1600|HSIL,DEFAULT,930,1200,1230,1300,1600|HSIL,AHA,,,,,|HSIL,AHP,,,,,|HSIL,AHX,,,,,|HSIL,AHC,,,,,|PRS,DEFAULT,915,1200,1230,1300,1615|PRS,GLD,830,,,,1700|PRS,HS1,1700,,,,2345|PRS,HH1,1700,,,,2345|PRS,MH1,1700,,,,2345|PRS,MC1,1700,,,,2345|PRS,CU1,1700,,,,2345|ETNET,UPG_MTS,845,1200,,1230,1630|CIIS,DEFAULT,930,1130,1200,1300,1500|CSI,DEFAULT,930,1130,1200,1300,1500";
				tradingHoursMap = new MapParser().parse(mapStr);
			}

			Map<String, NullableTextRecord> tempMap = tradingHoursMap.get(market);
			if (tempMap != null) {
				if (contract != null) {
					mdf = tempMap.get(contract);
					if(mdf==null)
						mdf=tempMap.get("DEFAULT");
				}
			}
		}
		return mdf;
	}

	public static int refreshInterval = 3;
	public static ItemList itemList = null;
	public static List<String> tempCodeList = new ArrayList<String>();
	public static Map<String, List<String>> codeGroupMap = new HashMap<String, List<String>>();
	public static Map<String, String> codeNameMap = new HashMap<String, String>();
	public static boolean isLandscapeOpen = false;
	public static boolean isLandscapeAllowed = false;

	/**
	 * Returns the live list, not a copy, so changes made through it skip the size cap and are not
	 * persisted until one of the save paths runs.
	 */
	public static ArrayList<String> getHistoryList(boolean isAShare){
		if( isAShare ){
			return aShareWatchList;
		}else{
			return watchListHistory;
		}
	}

	/**
	 * expandCodeGroups reads indexComponentMap without a null check, so it must be filled first.
	 */
	public static Map<String, String[]> indexComponentMap;
	public static  Map<String, String[]> indexNameMap;
	public static  Map<String, String[]> marketInfoMap;

	public static boolean isAShareSupported = false;

	public static void hideSoftInput(EditText search_box){
		// mainActivity must be set, because the soft-input mode of its whole window is
		// changed.
		search_box.requestFocus();
		MQS.mainActivity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Two reflective attempts cover both method names. Each runs independently, and any
		// exception, including a missing method, is ignored, so the earlier window-level setting
		// still applies.
		try {
			Method mSetShowSoftInputOnFocus = EditText.class.getMethod("setSoftInputShownOnFocus", boolean.class);
			mSetShowSoftInputOnFocus.setAccessible(true);
			mSetShowSoftInputOnFocus.invoke(search_box, false);
		}
		catch (Exception e){
		}

		try {
			Method mSetShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
			mSetShowSoftInputOnFocus.setAccessible(true);
			mSetShowSoftInputOnFocus.invoke(search_box, false);
		}
		catch (Exception e){
		}
	}

	public static String lastSelectedCode = "";
	public static String currentStockCode = "1";
	public static String defaultStockCode = "SH.600000";
	public static  boolean isShMarket = false;
	public static String defaultTab = "1";

	/**
	 * Merges the stored "watchListHistory" string into watchListHistory, skipping codes already
	 * present; the list must exist, and empty pieces are not filtered.
	 */
	public static void loadWatchListHistory(){
		if( prefs != null ){
			String his = prefs.getString("watchListHistory", null);
			if( his != null ){
				if( his.indexOf("|") > 0 ){
					String[] arr = his.split("\\|");
					for( int i = 0; i < arr.length; i++ ){
						if( !watchListHistory.contains(arr[i] )){
							watchListHistory.add(arr[i]);
						}
					}
				}else if( his.length() > 0 && !watchListHistory.contains(his) ){
					watchListHistory.add(his);
				}
			}
		}
	}

	/**
	 * Replaces the contents in place, so the object handed out by getHistoryList stays the same,
	 * then saves on a background thread. No size cap is applied here; a null aShareWatchList means
	 * nothing happens.
	 */
	public static void replaceAShareWatchList(List<String> list){
		if( aShareWatchList != null ){
			aShareWatchList.clear();
			aShareWatchList.addAll(list);
			saveAShareWatchList();
		}
	}

	/**
	 * Routes to the A-share or the other list; both branches clear, refill and persist the same
	 * way.
	 */
	public static void replaceWatchList(List<String> list, boolean isAShare){
		if( isAShare ){
			replaceAShareWatchList(list);
		}else{
			if( watchListHistory != null ){
				watchListHistory.clear();
				watchListHistory.addAll(list);
				saveWatchList();
			}
		}
	}

	public static int defaultPeriod = 1;
	public static int currentPeriod = 0;
	public static boolean isChartLoaded = false;
	public static boolean isChartEnabled = true;
	public static boolean isNewsFeedChartState = true;
	public static boolean isHorizontal;
	public static Map<String, BrokerQueue> brokerQueueCache = new HashMap<String, BrokerQueue>();
	public static String mainChartTypeKey = "whichChartMainTypeSelect";
	public static String smaIndicator = "sma";
	public static String bbollIndicator = "bb";
	public static String sarIndicator = "sar";
	public static String macdIndicator = "macd";
	public static String obvIndicator = "obv";
	public static String volIndicator = "vol";
	public static String stcFastIndicator = "stc";
	public static String stcSlowIndicator = "stcl";
	public static String sriIndicator = "rsi";
	public static String rocIndicator = "roc";
	public static String dmiIndicator = "dmi";
	public static String willianIndicator = "will";
	public static String candlestickType = "candlesticks";
	public static String defaultIndexType = "I100";

    public static String chartTitle = "";
	public static String chartSubtitle = "";
	public static String chartExtra = "";
	public static String chartFooter = "";
	public static int decimalPlaces = 0;
	public static boolean isZeroDecimal = false;
	public static boolean isAutoScroll = false;
	public static float labelSize = 35f;
	public static int stepSize = 1;

	/**
	 * Merges the stored "searchHistory" string into searchHistory in order, skipping empty pieces
	 * and duplicates; searchHistory must already exist.
	 */
	public static void loadSearchHistory(){
		if( prefs != null ){
			String his = prefs.getString("searchHistory", null);
			if( his != null ){
				if( his.indexOf("|") >= 0 ){
					String[] arr = his.split("\\|");
					for( int i = 0; i < arr.length; i++ ){
						if( arr[i].length() > 0 && !searchHistory.contains(arr[i] )){
							searchHistory.add(arr[i]);
						}
					}
				}else if( his.length() > 0 && !searchHistory.contains(his) ){
					searchHistory.add(his);
				}
			}
		}
	}

	// Keys are compared as integers
	public static  Map<String, String> sortedNumberMap = new TreeMap<String, String>(new java.util.Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			// A null on either side compares as equal, and non-numeric keys throw
			// NumberFormatException during put or get. Example: "9" sorts before "10", unlike
			// plain string order.
			if(lhs != null && rhs != null){
				return Integer.parseInt(String.valueOf(lhs)) - Integer.parseInt(String.valueOf(rhs));
			}
			return 0;
		}
	});

	/**
	 * Starts ChartActivity with the code under the "code" extra; the overload below also adds
	 * "interval".
	 */
	public static void showChart(Activity activity, String code) {
		Intent intent = new Intent(activity, ChartActivity.class);
		intent.putExtra("code", code);
		activity.startActivity(intent);
	}

	public static void showChart(Activity activity, String code, String interval) {
		Intent intent = new Intent(activity, ChartActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("interval", interval);
		activity.startActivity(intent);
	}

	/**
	 * Both arguments must be String or null, otherwise a ClassCastException is thrown. In English
	 * the second name is returned, or "" if it is missing; other languages use the first and fall
	 * back to the second. Example: ("--", "A") in tc gives "A".
	 */
	public static String pickLocalizedNameTwo(Object tcName, Object scName) {
		String newTcName = nullIfEmpty((String) tcName);
		String newScName = nullIfEmpty((String) scName);
		if ((newTcName == null) && (newScName == null))
			return "";
		return isLanguage("en") ? (newScName != null ? newScName : "") : newTcName != null ? newTcName : newScName != null ? newScName : "";
	}

	/**
	 * Simplified prefers the second argument and traditional the first, each falling back to the
	 * third; every other language returns only the third. Example: ("X", null, "Y") in sc gives
	 * "Y".
	 */
	public static String pickLocalizedNameThree(Object tcName, Object scName, Object enName) {
		String newTcName = nullIfEmpty((String) tcName);
		String newScName = nullIfEmpty((String) scName);
		String newEnName = nullIfEmpty((String) enName);
		if ((newTcName == null) && (newScName == null) && (newEnName == null))
			return "";
		if (isLanguage("sc")) {
			return newScName != null ? newScName : newEnName != null ? newEnName : "";
		}
		if (isLanguage("tc")) {
			return newTcName != null ? newTcName : newEnName != null ? newEnName : "";
		}
		return newEnName != null ? newEnName : "";
	}

	/**
	 * Treats "-" and "--" as missing, the same as null or "", so the pickers fall back past them.
	 */
	private static String nullIfEmpty(String theString) {
		if ((theString == null) || (theString.equals("")) || (theString.equals("-")) || (theString.equals("--")))
			return null;
		return theString;
	}

	public static String mainActivityCode = "";

	public static String defaultIndexCode = "HSIS.HSI";
	public static Vector<String> tradeDays;
	public static Vector<String> fetchedTradeDays;
	public static ArrayList<MenuItem2> chartPageList;
	public static SharedPreferences prefs;
	/**
	 * Returned by getAShareType.
	 */
	public static enum AShare_Type {ASHARE_BMP,ASHARE_STREAMING,ASHARE_NONE};

	/**
	 * A-share codes look in realtimeQuoteMap first, then delayedQuoteMap; other codes look only in
	 * delayedQuoteMap. Either map may be null. Returns null for a null or empty code or when no
	 * entry is found.
	 */
	public static ResultText getQuoteInfo(String code, boolean isAShare) {
		if( code == null || code.equals("") ){
			return null;
		}
		if( isAShare ){
			if( realtimeQuoteMap != null && realtimeQuoteMap.containsKey(code) ){
				return realtimeQuoteMap.get(code);
			}else if( delayedQuoteMap != null && delayedQuoteMap.containsKey(code) ){
				return delayedQuoteMap.get(code);
			}
		}else{
			if( delayedQuoteMap != null && delayedQuoteMap.containsKey(code) ){
				return delayedQuoteMap.get(code);
			}
		}
		return null;
	}

	public static String tappedIndustryCode;
	public static Map<String, ResultText> delayedQuoteMap;
	public static Map<String, ResultText> realtimeQuoteMap;

	// Expands index codes into their component codes and records, per id, which index each component came from
	public static synchronized Vector<String> expandCodeGroups(List<String> codes, boolean isFutExcluded, List<String> idList){
		Vector<String> list = new Vector<String>();
		for(int i=0;i<codes.size();i++){
			// With isFutExcluded set, codes "2", "3" and "4" are dropped entirely.
			if(!isFutExcluded || (!codes.get(i).equals("2") && !codes.get(i).equals("3") && !codes.get(i).equals("4"))){
				String[] comp = indexComponentMap.get(codes.get(i));
				if(comp==null){
					// A code without components is passed through unchanged and is added again if
					// it appears twice in codes.
					list.add(codes.get(i));
				}else{
					for(int j=0;j<comp.length;j++){
						// Each component is listed once, however many indexes contain it. The
						// subscription record below, though, is appended on every pass without a
						// duplicate check. Example: codes [X], where X has components [5, 700],
						// and idList [a] give [5, 700] and a → {5: [X], 700: [X]}.
						if(!list.contains(comp[j]))
							list.add(comp[j]);
						for(String s:idList){
							// Keyed by id and then by component code, this holds the codes that
							// brought each component in; inner maps and lists are created on first
							// use.
							Map<String, List<String>> map = RefreshContentFragment.sharedSubscriptions.get(s);
							if(map==null){
								map = new HashMap<String, List<String>>();
								RefreshContentFragment.sharedSubscriptions.put(s, map);
							}
							List<String> l = map.get(comp[j]);
							if(l==null){
								l = new ArrayList<String>();
								map.put(comp[j], l);
							}
							l.add(codes.get(i));
						}
					}
				}
			}
		}
		return list;
	}


	public static void refreshShFlag(){
		// Needs the "SH." prefix and at least six characters. Example: "SH.600000" sets the flag,
		// while "SH.60" and "600000" clear it.
		if(currentStockCode!=null&&currentStockCode.length()>=6&&MQS.currentStockCode.startsWith("SH.")){
			isShMarket = true;
		}else
			isShMarket = false;
	}

	/**
	 * indexNameMap must already be created. Each key gets a three-element name array whose last
	 * element is plain ASCII text; put overwrites, so repeated calls leave the same entries.
	 */
	public static void initIndexNames() {
		indexNameMap.put("VHS", new String[]{"\u6052\u751f\u6ce2\u5e45\u6307\u6578", "\u6052\u751f\u6ce2\u5e45\u6307\u6570", "HSI Volatility Index"});
		indexNameMap.put("HSI", new String[]{"\u6052\u751f\u6307\u6578", "\u6052\u751f\u6307\u6570", "HSI"});
		indexNameMap.put("CCI", new String[]{"\u6052\u751f\u9999\u6e2f\u4e2d\u8cc7\u4f01\u696d\u6307\u6578", "\u6052\u751f\u9999\u6e2f\u4e2d\u8d44\u4f01\u4e1a\u6307\u6570", "CCI"});
		indexNameMap.put("CEI", new String[]{"\u6052\u751f\u4e2d\u570b\u4f01\u696d\u6307\u6578", "\u6052\u751f\u4e2d\u56fd\u4f01\u4e1a\u6307\u6570", "CEI"});
		indexNameMap.put("GEM", new String[]{"\u5275\u696d\u677f\u6307\u6578", "\u521b\u4e1a\u677f\u6307\u6570", "S & P/HKEx GEM Index"});
		indexNameMap.put("FSI", new String[]{"\u6052\u751f\u91d1\u878d\u5206\u985e\u6307\u6578", "\u6052\u751f\u91d1\u878d\u5206\u7c7b\u6307\u6570", "HS Finance"});
		indexNameMap.put("USI", new String[]{"\u6052\u751f\u516c\u7528\u4e8b\u696d\u5206\u985e\u6307\u6578", "\u6052\u751f\u516c\u7528\u4e8b\u4e1a\u5206\u7c7b\u6307\u6570", "HS Utilities"});
		indexNameMap.put("PSI", new String[]{"\u6052\u751f\u5730\u7522\u5206\u985e\u6307\u6578", "\u6052\u751f\u5730\u4ea7\u5206\u7c7b\u6307\u6570", "HS Properties"});
		indexNameMap.put("CSI", new String[]{"\u6052\u751f\u5de5\u5546\u696d\u5206\u985e\u6307\u6578", "\u6052\u751f\u5de5\u5546\u4e1a\u5206\u7c7b\u6307\u6570", "HS Commerce & Industry"});
		indexNameMap.put("ENE", new String[]{"\u6052\u751f\u80fd\u6e90\u696d\u6307\u6578", "\u6052\u751f\u80fd\u6e90\u4e1a\u6307\u6570", "Hang Seng Energy Industry Index"});
		indexNameMap.put("MAT", new String[]{"\u6052\u751f\u539f\u6750\u6599\u696d\u6307\u6578", "\u6052\u751f\u539f\u6750\u6599\u4e1a\u6307\u6570", "Hang Seng Materials Industry Index"});
		indexNameMap.put("ING", new String[]{"\u6052\u751f\u5de5\u696d\u88fd\u54c1\u696d\u6307\u6578", "\u6052\u751f\u5de5\u4e1a\u5236\u54c1\u4e1a\u6307\u6570", "Hang Seng Industrial Goods Industry Index"});
		indexNameMap.put("COG", new String[]{"\u6052\u751f\u6d88\u8cbb\u54c1\u88fd\u9020\u696d\u6307\u6578", "\u6052\u751f\u6d88\u8d39\u54c1\u5236\u9020\u4e1a\u6307\u6570", "Hang Seng Consumer Goods Industry Index"});
		indexNameMap.put("SVS", new String[]{"\u6052\u751f\u670d\u52d9\u696d\u6307\u6578", "\u6052\u751f\u670d\u52a1\u4e1a\u6307\u6570", "Hang Seng Services Industry Index"});
		indexNameMap.put("TEL", new String[]{"\u6052\u751f\u96fb\u8a0a\u696d\u6307\u6578", "\u6052\u751f\u7535\u8baf\u4e1a\u6307\u6570", "Hang Seng Telecommunications Industry Index"});
		indexNameMap.put("UTI", new String[]{"\u6052\u751f\u516c\u7528\u4e8b\u696d\u6307\u6578", "\u6052\u751f\u516c\u7528\u4e8b\u4e1a\u6307\u6570", "Hang Seng Utilities Industry Index"});
		indexNameMap.put("FIN", new String[]{"\u6052\u751f\u91d1\u878d\u696d\u6307\u6578", "\u6052\u751f\u91d1\u878d\u4e1a\u6307\u6570", "Hang Seng Financials Industry Index"});
		indexNameMap.put("PNC", new String[]{"\u6052\u751f\u5730\u7522\u5efa\u7bc9\u696d\u6307\u6578", "\u6052\u751f\u5730\u4ea7\u5efa\u7b51\u4e1a\u6307\u6570", "Hang Seng Properties & Construction Industry Index"});
		indexNameMap.put("INT", new String[]{"\u6052\u751f\u8cc7\u8a0a\u79d1\u6280\u696d\u6307\u6578", "\u6052\u751f\u4fe1\u606f\u79d1\u6280\u4e1a\u6307\u6570", "Hang Seng Information Technology Industry Index"});
		indexNameMap.put("CON", new String[]{"\u6052\u751f\u7d9c\u5408\u4f01\u696d\u6307\u6578", "\u6052\u751f\u7efc\u5408\u4f01\u4e1a\u6307\u6570", "Hang Seng Conglomerates Industry Index"});
		indexNameMap.put("HFI", new String[]{"\u6052\u751fH\u80a1\u91d1\u878d\u884c\u696d\u6307\u6578", "\u6052\u751fH\u80a1\u91d1\u878d\u884c\u4e1a\u6307\u6570", "HS China H-Financials Index"});
		indexNameMap.put("HSC", new String[]{"\u6052\u751f\u7d9c\u5408\u6307\u6578", "\u6052\u751f\u7efc\u5408\u6307\u6570", "Hang Seng Composite Index"});
		indexNameMap.put("HKC", new String[]{"\u6052\u751f\u9999\u6e2f\u7d9c\u5408\u6307\u6578", "\u6052\u751f\u9999\u6e2f\u7efc\u5408\u6307\u6570", "Hang Seng Hong Kong Composite Index"});
		indexNameMap.put("HSL", new String[]{"\u6052\u751f\u9999\u6e2f\u5927\u578b\u80a1\u6307\u6578", "\u6052\u751f\u9999\u6e2f\u5927\u578b\u80a1\u6307\u6570", "Hang Seng Hong Kong LargeCap Index"});
		indexNameMap.put("HSM", new String[]{"\u6052\u751f\u9999\u6e2f\u4e2d\u578b\u80a1\u6307\u6578", "\u6052\u751f\u9999\u6e2f\u4e2d\u578b\u80a1\u6307\u6570", "Hang Seng Hong Kong MidCap Index"});
		indexNameMap.put("HSS", new String[]{"\u6052\u751f\u9999\u6e2f\u5c0f\u578b\u80a1\u6307\u6578", "\u6052\u751f\u9999\u6e2f\u5c0f\u578b\u80a1\u6307\u6570", "Hang Seng Hong Kong SmallCap Index"});
		indexNameMap.put("MLC", new String[]{"\u6052\u751f\u4e2d\u570b\u5167\u5730\u7d9c\u5408\u6307\u6578", "\u6052\u751f\u4e2d\u56fd\u5185\u5730\u7efc\u5408\u6307\u6570", "Hang Seng Mainland Composite Index"});
		indexNameMap.put("AOI", new String[]{"\u5927\u5e02\u6210\u4ea4", "\u5927\u5e02\u6210\u4ea4", "AOI"});
		indexNameMap.put("GEI", new String[]{"\u5275\u696d\u677f\u7e3d\u6210\u4ea4\u91d1\u984d", "\u521b\u4e1a\u677f\u603b\u6210\u4ea4\u91d1\u989d", "GEM Board Total Turnover"});
		indexNameMap.put("GLOBAL.CS300", new String[]{"\u6eec\u6df1300", "\u6caa\u6df1300", "CSI 300"});
		indexNameMap.put("GLOBAL.SHCI", new String[]{"\u4e0a\u8b49\u7d9c\u5408\u6307\u6578", "\u4e0a\u8bc1\u7efc\u5408\u6307\u6570", "Shanghai Composite"});
		indexNameMap.put("GLOBAL.SHEA", new String[]{"\u4e0a\u6d77A\u80a1\u6307\u6578", "\u4e0a\u6d77A\u80a1\u6307\u6570", "Shanghai A Share"});
		indexNameMap.put("GLOBAL.SHEB", new String[]{"\u4e0a\u6d77B\u80a1\u6307\u6578", "\u4e0a\u6d77B\u80a1\u6307\u6570", "Shanghai B Share"});
		indexNameMap.put("GLOBAL.SZEA", new String[]{"\u6df1\u5733A\u80a1\u6307\u6578", "\u6df1\u5733A\u80a1\u6307\u6570", "Shengzhen A Share"});
		indexNameMap.put("GLOBAL.SZEB", new String[]{"\u6df1\u5733B\u80a1\u6307\u6578", "\u6df1\u5733B\u80a1\u6307\u6570", "Shengzhen B Share"});
		indexNameMap.put("GLOBAL.SH180", new String[]{"\u4e0a\u8b49180\u6307\u6578", "\u4e0a\u8bc1180\u6307\u6570", "SSE 180"});
		indexNameMap.put("GLOBAL.SH380", new String[]{"\u4e0a\u8b49380\u6307\u6578", "\u4e0a\u8bc1380\u6307\u6570", "SSE 380"});
		indexNameMap.put("CSI.000300", new String[]{"\u6eec\u6df1300", "\u6caa\u6df1300", "CSI 300"});
		indexNameMap.put("CSI.000001", new String[]{"\u4e0a\u8b49\u7d9c\u5408\u6307\u6578", "\u4e0a\u8bc1\u7efc\u5408\u6307\u6570", "Shanghai Composite"});
		indexNameMap.put("CSI.000002", new String[]{"\u4e0a\u6d77A\u80a1\u6307\u6578", "\u4e0a\u6d77A\u80a1\u6307\u6570", "Shanghai A Share"});
		indexNameMap.put("CSI.000003", new String[]{"\u4e0a\u6d77B\u80a1\u6307\u6578", "\u4e0a\u6d77B\u80a1\u6307\u6570", "Shanghai B Share"});
		indexNameMap.put("CSI.000010", new String[]{"\u4e0a\u8b49180\u6307\u6578", "\u4e0a\u8bc1180\u6307\u6570", "SSE 180"});
		indexNameMap.put("CSI.000009", new String[]{"\u4e0a\u8b49380\u6307\u6578", "\u4e0a\u8bc1380\u6307\u6570", "SSE 380"});
		indexNameMap.put("NKI", new String[]{"\u6771\u4eac\u65e5\u7d93225\u6307\u6578", "\u4e1c\u4eac\u65e5\u7ecf225\u6307\u6570", "Tokyo Nikkei 225"});
		indexNameMap.put("KSI", new String[]{"\u9996\u723eKOSPI\u6307\u6578", "\u9996\u5c14KOSPI\u6307\u6570", "Seoul KOSPI"});
		indexNameMap.put("TWI", new String[]{"\u53f0\u5317\u52a0\u6b0a\u5e73\u5747\u6307\u6578", "\u53f0\u5317\u52a0\u6743\u5e73\u5747\u6307\u6570", "Taipei Weighted Average"});
		indexNameMap.put("SETI", new String[]{"\u66fc\u8c37\u8b49\u4ea4\u6240\u6307\u6578", "\u66fc\u8c37\u8bc1\u4ea4\u6240\u6307\u6570", "Bangkok SET"});
		indexNameMap.put("KLSE", new String[]{"\u5409\u9686\u5761\u7d9c\u5408\u6307\u6578", "\u5409\u9686\u5761\u7efc\u5408\u6307\u6570", "Kuala Lumpur Composite"});
		indexNameMap.put("STI", new String[]{"\u65b0\u52a0\u5761\u6d77\u5cfd\u6642\u5831\u6307\u6578", "\u65b0\u52a0\u5761\u6d77\u5ce1\u65f6\u62a5\u6307\u6570", "Singapore Strait Times"});
		indexNameMap.put("DJI", new String[]{"\u7d10\u7d04\u9053\u74ca\u65af\u6307\u6578", "\u7ebd\u7ea6\u9053\u743c\u65af\u6307\u6570", "Dow Jones Industrial Ave"});
		indexNameMap.put("SPI", new String[]{"\u6a19\u6e96\u666e\u723e500\u6307\u6578", "\u6807\u51c6\u666e\u5c14500\u6307\u6570", "Standard & Poor 500"});
		indexNameMap.put("NDI", new String[]{"\u7d0d\u65af\u9054\u514b\u6307\u6578", "\u7eb3\u65af\u8fbe\u514b\u6307\u6570", "Nasdaq Composite"});
		indexNameMap.put("FTSE", new String[]{"\u502b\u6566\u5bcc\u6642100\u6307\u6578", "\u4f26\u6566\u5bcc\u65f6100\u6307\u6570", "London FT100"});
		indexNameMap.put("GDAX", new String[]{"\u6cd5\u862d\u514b\u798fDAX\u6307\u6578", "\u6cd5\u5170\u514b\u798fDAX\u6307\u6570", "Frankfurt DAX"});
		indexNameMap.put("FCAC", new String[]{"\u5df4\u9eceCAC40\u6307\u6578", "\u5df4\u9eceCAC40\u6307\u6570", "Paris CAC 40"});
		indexNameMap.put("USD", new String[]{"\u7f8e\u5143", "\u7f8e\u5143", "USD"});
		indexNameMap.put("JPY", new String[]{"\u65e5\u5713", "\u65e5\u5706", "JPY"});
		indexNameMap.put("CHF", new String[]{"\u745e\u90ce", "\u745e\u90ce", "CHF"});
		indexNameMap.put("CNY", new String[]{"\u4eba\u6c11\u5e63", "\u4eba\u6c11\u5e01", "CNY"});
		indexNameMap.put("EUR", new String[]{"\u6b50\u5143", "\u6b27\u5143", "EUR"});
		indexNameMap.put("HKD", new String[]{"\u6e2f\u5143", "\u6e2f\u5143", "HKD"});
		indexNameMap.put("CAD", new String[]{"\u52a0\u5143", "\u52a0\u5143", "CAD"});
		indexNameMap.put("AUD", new String[]{"\u6fb3\u5143", "\u6fb3\u5143", "AUD"});
		indexNameMap.put("NZD", new String[]{"\u7d10\u5143", "\u7ebd\u5143", "NZD"});
		indexNameMap.put("GBP", new String[]{"\u82f1\u938a", "\u82f1\u9551", "GBP"});
	}

}
