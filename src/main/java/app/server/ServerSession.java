/*
 * Keeps process-wide session state in public static fields: service URLs read from properties,
 * login and account data, the quote store and push settings. Static helpers fill or use that
 * state. initialize loads defaults, login URLs and the token URL, and starts the streaming client
 * only when ssipHost is already set, which only refreshSsipToken does. Network helpers post or GET
 * through HTTPConnectController or a lazily built shared HttpClient. They parse line-based replies
 * in which the leading lines carry headers and later lines carry records. Several fields refer to
 * the same list objects, so a change through one name shows through the others.
 */
package app.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;
import com.telvezo.nstd.msg.ModSettingsRequest;
import com.telvezo.ssplus.android.TalrotiaFirebaseCloudMessagingService;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import message.AppLog;
import app.net.HttpHelper;
import app.net.TlsSocketFactory;
import app.push.PushRegistrar;
import quote.QuoteItem2;
import app.quote.QuoteStore;
import app.quote2.QuoteJsonParser;
import app.tcp.TcpConnectController;
import app.trade.TradeConnection;
import app.quote4.AppLogger;
import app.quote4.ConfigLoader;
import app.quote4.Digest;
import app.quote4.ListParser;
import app.quote4.SubscriptionManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

// static variables and helpers for application services.

public class ServerSession {
	/**
	 * Cancelled and cleared by cancelTimer together with timerLastQuote.
	 */
	private static TimerTask refreshTask;

    /**
     * Both are stored as strings. refreshQuoteStatus overwrites them from the "quotecount" and
     * "snapshot" keys of the quote server reply.
     */
    private static String quoteCount = "0";
    private static String snapshotFlag = "D";
    public static ArrayList<String> accountIds = new ArrayList<String>();
    public static HashMap<String, ArrayList<String>> symbolCodeListMap = new HashMap<String, ArrayList<String>>();
    public static HashMap<String, ArrayList<String>> industryGroupListMap = new HashMap<String, ArrayList<String>>();
    public static ArrayList<String> quoteCodes = new ArrayList<String>();
    public static ArrayList<String> watchCodes = new ArrayList<String>();
    public static ArrayList<String> subscribedCodes = new ArrayList<String>();
    public static String iqtokenUrl = "";
    public static String iqtokenLoginUrl = "";
    public static String quoteUrl = "";
    /**
     * Recomputed from quoteUrl by updateUatFlag each time loadLoginUrls runs.
     */
    public static boolean isUat = false;
    public static boolean isLogin = false;

    public static String currentUrlString;
    public static String lastUrlString;
    public static HttpClient httpClient;
    public static HttpGet currentGet;
    public static String eToken;
    public static String sessionId;
    public static String userId;
    public static String accountId;
    public static AppLog log;
    public static boolean isSmallMobileDevice = false;
    public static boolean tradeMode = false;
    public static String companyCode = "";
    public static String camsUrl = "";
    public static String sessionUrl = "";
    public static String camsUrl2 = "";
    public static String checkVersionUrl = "";
    public static String versionAdaptUrl = "";
    public static String userLoginUrl = "";
    public static boolean showAlert;
    public static int retry;

    public static String ssipUrl = "";
	public static String loginTimestamp;
    public static String ticket;
    public static String pendingUrl;
    public static String chartHsIp;
    public static HashMap<String, String> sessionInfo = null;
    public static boolean initFirstQuote = false;
	public static boolean marketOpenFirstQuote = false;
	public static SubscriptionManager fetcher;

	public static String lastComNo="";
	public static String lastCompany="";
	public static String lastMsgText="";
	public static String lastMsgCode="";
	public static String lastMsgSeqNo="";
	public static String lastPriority="";
	public static String lastTime="";
	public static String registrationUrl="";
	public static String securityInfoUrl="";
	public static String tradeSocketUrl="";
	public static String imageBaseUrl="";
	public static String versionFileUrl="";
	public static String imageVersionName="";
	public static String disclaimerBaseUrl="";

	// session state from the login reply (LoginFragment.handleLoginJson) and the account list
	public static HashMap<String, String> sessionParams = null;
	/**
	 * Held in an AtomicReference so one thread can set the value and another can read or swap it
	 * without extra locking.
	 */
	public static AtomicReference<String> tradeSessionId = new AtomicReference<String>();
	public static String brokerDomain = "";
	public static String productId = "";
	public static int userType = 0;
	public static String ticketValue;
	public static String settleCcyMode = "";
	/**
	 * This is the same object as quoteCodes, not a copy, so clearing or filling either one changes
	 * both.
	 */
	public static ArrayList<String> supportedExchanges = quoteCodes; // the login's supported exchanges, which getSupportedExchanges returns
	public static ArrayList<String> enabledModules = new ArrayList<String>();
	public static ArrayList<String> supportedOrderTypes = new ArrayList<String>();
	public static HashMap<String, ArrayList<String>> accountCurrencies = new HashMap<String, ArrayList<String>>();
	public static HashMap<String, ArrayList<String>> accountSettleCurrencies = new HashMap<String, ArrayList<String>>();
	public static boolean aShareMarketEnabled = false;
	public static boolean globalMarketEnabled = false;
	public static boolean tfaRegistrationOpen = false;
	public static boolean streamingMenuShown = false;
	public static boolean mainActivityStarted = false;
	public static boolean useSsl = false;
	public static AppLog rankCache;
	// the same lists under the names other pages read them by
	public static ArrayList<String> enabledFeatures = enabledModules;
	public static ArrayList<String> accounts = accountIds;
	public static ArrayList<String> accountList = accountIds;
	public static String selectedAccId;

	// language control
	public static String langTc = "TC";
	public static String langSc = "SC";
	public static String langEn = "EN";
	public static String ipoTcKey = "IPO_TC";
	public static String ipoScKey = "IPO_SC";
	public static String ipoEnKey = "IPO_EN";
	public static String topic = "";
	public static String selectedAccount = null, presetLoginName = null;
	public static AtomicReference<String> urlResult = new AtomicReference<String>();
	public static int timeoutMinutes = 30;

	private static Timer timerLastQuote;

    /**
     * Each handle is cancelled and nulled only if present, so a second call does nothing.
     */
    public static void cancelTimer() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
		if (timerLastQuote != null) {
			timerLastQuote.cancel();
			timerLastQuote = null;
		}

    }

    /**
     * Tests quoteUrl by substring, so any URL that contains either marker sets isUat and every
     * other URL clears it.
     */
    private static void updateUatFlag() {
        if (quoteUrl.contains("uat01")||quoteUrl.contains("corpservice2uat")){
        	isUat = true;
    	}else{
    		isUat = false;
    	}
    }

    /**
     * The three path entries get a leading slash and the other values are stored as returned.
     * use_ssl counts only when it is exactly "Y". updateUatFlag comes last because it reads the
     * quoteUrl assigned just before it.
     */
    public static void loadLoginUrls() {
        Map<String, String> properties = ConfigLoader.loadConfigValues("login.properties");
        checkVersionUrl = "/" + properties.get("checkVersion");
        versionAdaptUrl = "/" + properties.get("versionAdapt");
        userLoginUrl = "/" + properties.get("userLogin");
        camsUrl = properties.get("cams_url");
        camsUrl2 = properties.get("cams_url2");
        iqtokenUrl = properties.get("iqtoken_url");
        iqtokenLoginUrl = properties.get("iqtoken_login_url");
        ssipUrl = properties.get("ssip_url");
        quoteUrl = properties.get("quote_url");
        useSsl = "Y".equals(properties.get("use_ssl"));
        updateUatFlag();
    }

    /**
     * Created lazily by findQuote and addQuoteEntry, and replaced with an empty store by
     * initialize.
     */
    public static QuoteStore quoteStore;

	/**
	 * Creates the store on first use, so a lookup before initialize does not meet a null store.
	 */
	public static QuoteItem2 findQuote(String code) {
		if (quoteStore==null) {
			quoteStore = new QuoteStore();
		}
		return quoteStore.get(code);
	}

	/**
	 * Returns the live quoteCodes list, the same object as supportedExchanges, so callers' changes
	 * affect the session state.
	 */
	public static ArrayList<String> getSupportedExchanges() {
		return quoteCodes;
	}


	//adding the subscribed quote
    public static void addQuoteEntry(QuoteItem2 add) {
    	// Null items are ignored. The store receives the item's individual fields, not the
    	// QuoteItem2 object itself.
    	if (add==null) {
    		return;
		}
		if (quoteStore==null) {
			quoteStore = new QuoteStore();
		}
		quoteStore.add(add.getCode(),add.getNameTc(),add.getNameSc(),add.getNameEn(),add.getCurrency(),add.getLotSize(),add.getSpreadType(),add.getMarket(),add.getType());
    }

    /**
     * A null or empty list returns at once. Null elements inside the list are skipped by
     * addQuoteEntry.
     */
    public static void addQuoteEntries(List<QuoteItem2> quotes) {
    	if (quotes==null||quotes.isEmpty()) {
    		return;
		}
		for (QuoteItem2 add : quotes) {
			addQuoteEntry(add);
		}
    }

    /**
     * Only the exact value "Y" lets registerPushToken send the token to the trade server.
     */
    public static String pushEnabled="N";

    /**
     * Works on a new thread. It stores the id, redoes the topic subscriptions, registers message
     * type "101", and sends a settings request carrying the token. That request goes out only when
     * the user is logged in, the id is not blank and push is enabled. The request takes its
     * session id from sessionParams, which must be filled by then.
     */
    public static void registerPushToken(final Context context, final String regId) {
    	new Thread(){
    		@Override
    		public void run() {
    			super.run();
    			String oldRegId = MQS.regId;
    			if (oldRegId.equals(regId)) {
    			}
    			// MQS.regId is assigned before registerTopics because that method reads it and
    			// skips all topic calls while it is empty.
    			MQS.regId = regId;
    			registerTopics(context);
    			Log.e("MQS.regId ","& MQS.regId =" + MQS.regId);
    			PushRegistrar.registerMessageTypes(context, MQS.regId, "101");

    			if (MQS.loginState && !Util.isBlank(MQS.regId) 
    					&& ServerSession.pushEnabled.equals("Y")) {
    				ModSettingsRequest request = new ModSettingsRequest();
    				Map<String, String> settings = new HashMap<String, String>();
    				settings.put("token", MQS.regId);
    				request.setSettings(settings);
    				request.setSessionId(ServerSession.sessionParams.get("sessionId"));
    				TradeConnection.sendMessage(request);
    			}
    		}
    	}.start();
    }

	/**
	 * True only when an active network exists, reports itself connected and is in state CONNECTED.
	 * Any exception during the lookup is printed and gives false.
	 */
	public static boolean isNetworkConnected() {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) MQS.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm!=null) {
				NetworkInfo nif = cm.getActiveNetworkInfo();
				connected = nif !=null && nif.isConnected();
				connected = connected && nif.getState()==NetworkInfo.State.CONNECTED;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return connected;
	}

	/**
	 * Ready means the streaming client exists and already has a command sender.
	 */
	public static boolean isSessionReady() {
		TcpConnectController client = StreamingManager.client;
		return client !=null && client.getCommandSender()!=null;
	}

	// first line: trading index name, second line: codes per market, rest: records
    public static String fetchHkCode(String url, String code) {
    	String params = "code="+code;
    	String url2 ="";
    	// url2 only feeds the debug log; the post sends params separately.
    	url2 = url + "?" + params;
    	AppLogger.debug("getUrl", url2);

		String[] tradingIndexNameResult = new String[2];
		List<String> results = HTTPConnectController.postForLines( url, params, null,true);

		if (results!=null&& results.size() > 0) {
			Vector<String> records = new Vector<String>();
			records.add("1,1,1");
			for (int l = 0; l<results.size();l++) {
				if (l==0) {
					tradingIndexNameResult[0] = results.get(0);
					continue;
				}
				if (l==1) {
					tradingIndexNameResult[1] = results.get(1);
					continue;
				}
				records.add(results.get(l));
			}

			if (log==null) {
				log = new AppLog();
				log.init();
			}
			log.update(records);
		}

		return selectMarket(tradingIndexNameResult, "HK" );

    }

	/**
	 * Parses exactly as fetchHkCode does, but posts to HTTPConnectController.HOST plus path with
	 * allMarketTime=y. It returns both header lines raw, so an entry is null when the reply has
	 * fewer lines.
	 */
	public static String[] fetchAllMarketTimes(String path, String code) {

		String url = "http://" + HTTPConnectController.HOST + path;

		String params = "code="+code+"&allMarketTime=y";
		Log.d("Kim", "url = "+url+"?"+params);
		List<String> results = HTTPConnectController.postForLines( url, params, null,true);

		String[] tradingIndexNameResult = new String[2];
		if (results!=null&& results.size() > 0) {
			Vector<String> records = new Vector<String>();
			records.add("1,1,1");
			for (int l = 0; l<results.size();l++) {
				if (l==0) {
					tradingIndexNameResult[0] = results.get(0);
					continue;
				}
				if (l==1) {
					tradingIndexNameResult[1] = results.get(1);
					continue;
				}
				records.add(results.get(l));
			}

			if (log==null) {
				log = new AppLog();
				log.init();
			}
			log.update(records);
		}

		return tradingIndexNameResult;

    }

    /**
     * Values are concatenated into the body as given, and groupID is added only for a non-null
     * symbolCode. Only the third reply line is returned; with fewer than three lines the result is
     * null.
     */
    public static String fetchSortedQuotes(String url, String reqID, String category, String sortFieldID, String sort,  int from,
										   int size, String orders, String filters, String symbolCode) {
    	String url2 ="";
    	url2 = "http://"+HTTPConnectController.HOST + url;
    	String params =  "reqID="+reqID+"&category="+category +"&sortFieldID="+sortFieldID+"&sort="+sort
    			+"&from="+from+"&size="+size+"&orders="+orders+"&filters="+filters;
    	if( symbolCode!=null){
    		params+="&groupID="+symbolCode;
    	}

		List<String> results = HTTPConnectController.postForLines( url2, params, null,true);
		if (results!=null && results.size()>=3) {
			return results.get(2);
		}
		return null;
    }

    public static void setQuoteCount(String quoteCount) {
        ServerSession.quoteCount = quoteCount;
    }

    public static void setSnapshotFlag(String snapshotFlag) {
        ServerSession.snapshotFlag = snapshotFlag;
    }

    public static String getQuoteCount() {
        return quoteCount;
    }

    public static String getSnapshotFlag() {
        return snapshotFlag;
    }


    /*----------initialization + reset function---------- */
    public static void initialize() {
		initialize(MQS.appContext);
    }

    /**
     * Order matters: loadLoginUrls fills the URL fields before initServerUrls and the streaming
     * start. loginParams is rebuilt from clientCode after the token URL is read. Default settings
     * load twice, first from the application context and then from the given one after the
     * histories load. changeLanguage needs AppSettings.language to hold an integer string, or
     * parseInt throws NumberFormatException.
     */
    public static void initialize(Context context) {
		// tokenUrl stays empty unless token_url.properties provides urlString.
		tokenUrl = "";
		loginParams = "";
		sessionId = "1";
		eToken = "";
		currentUrlString = "";
		MQS.searchHistory = new ArrayList<>();
		quoteStore = new QuoteStore();

		AppSettings.loadDefaultData(MQS.appContext);

		loadLoginUrls();
		chartHsIp = context.getResources().getString(R.string.chart_hs_ip);
		HTTPConnectController.initServerUrls();
		MQS.indexNameMap = new HashMap<>();
		lastUrlString = "";
		MQS.isReconnecting = false;
		MQS.isShSymbol= false;
		MQS.watchListHistory = new ArrayList<>();
		MQS.prefs = context.getSharedPreferences("PrefAll",0);
		
		Map<String,String> config = ConfigLoader.loadConfigEntries("token_url.properties");
    	if (config.containsKey("urlString")) {
    		tokenUrl = config.get("urlString");
		}
    	// clientCode fills both uid and pwd.
    	loginParams = "uid="+clientCode+"&pwd="+clientCode;

    	// Streaming starts only if an earlier refreshSsipToken already stored a host.
    	if (ssipHost != null) {
    		StreamingManager.startClient();
    	}

		MQS.loadSearchHistory();
		MQS.initIndexNames();
		MQS.loadWatchListHistory();
		AppSettings.loadDefaultData(context);

		MQS.isLandscapeOpen = false;
		AppSettings.changeLanguage(context, Integer.parseInt(AppSettings.language));
    }

    /**
     * Unlike initialize, the reset does not reload URLs, rebuild loginParams or start streaming.
     */
    public static void reset(Context context) {
		resetSession(context);
    }

    public static void clearFlag(Context context) {
        MQS.isLandscapeOpen = false;
    }

    public static void updateLanguage(Resources res, String lang) {
    }

	/**
	 * On API levels up to and including Lollipop, it builds a client whose https scheme uses
	 * TlsSocketFactory over a freshly loaded, empty default-type KeyStore. That client serves http
	 * on port 80 and https on port 443 through a thread-safe connection manager. If any step
	 * throws, it falls back to a DefaultHttpClient built with the caller's params, which may be
	 * null. Newer devices always get a plain DefaultHttpClient.
	 */
	public static HttpClient createHttpClient(HttpParams httpParams) {

		// older devices get a custom socket factory for https
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
			HttpParams params;
			if (httpParams==null) {
				params = new BasicHttpParams();
			} else {
				params = httpParams;
			}
			HttpClient httpClient = null;
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);

				TlsSocketFactory sslFactory = new TlsSocketFactory(trustStore);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sslFactory, 443));

				ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
				httpClient = new DefaultHttpClient(cm, params);

			} catch (Exception e) {
				httpClient = new DefaultHttpClient(httpParams);
			}
			return httpClient;
		}

		if (httpParams==null) {
			return new DefaultHttpClient();
		}else{
			return new DefaultHttpClient(httpParams);
		}

	}

	public static void probeUrl(final String url) {
		new HTTPConnectController().probeUrl(url, null, false);
	}

	/**
	 * An empty reply becomes null, so callers need to test only for null.
	 */
	public static List<String> fetchList(String urlString) {
		List<String> results = new HTTPConnectController().getLines( urlString, null,false);
		if(results!=null && results.size()>0){
			return results;
		}
		return null;
	}

	/**
	 * Returns the first line that contains "{", skipping any lines before it, or "" when no line
	 * does.
	 */
	public static String fetchUrlWithBrace(String urlString) {
		Log.d("Kim", "urlString = "+urlString);
		List<String> results = new HTTPConnectController().getLines( urlString, null,false);
		if(results!=null && results.size()>0){
			for (String s: results) {
				if (s.indexOf("{")>=0) {
					return s;
				}
			}
		}
		return "";
	}

	/**
	 * Returns "" rather than null when the reply is null or empty.
	 */
	public static String fetchFirstLine(String urlString, String postData) {
		List<String> results = HTTPConnectController.postForLines(urlString, postData, null,true);
		if(results!=null && results.size()>0){
			return results.get(0);
		}
		return "";
	}

	/**
	 * The third reply line lists field ids and the fourth their values, paired by position; ids
	 * without a value map to null. tc uses field 2, sc uses 3 and en uses 4. When that field is
	 * empty, tc and sc fall back to field 4 and en falls back to field 2. Example: ids "1,2,3,4"
	 * with values "x,,y" under tc map 2 to "" and 4 to null, so the name ends as "". A reply with
	 * fewer than four lines returns null.
	 */
	public static String fetchLocalizedName(String code) {

		String url = "http://"+HTTPConnectController.HOST+ MQS.appResources.getString(R.string.ashare_quote_name);

		String postData = "code="+code;
		String name = null;
		List<String> results = HTTPConnectController.postForLines( url, postData, null,true);

		if(results!=null && results.size()>3){
			String fieldNames[] = results.get(2).split(",");
			String fieldValues[] = results.get(3).split(",");

			Map<String, String> fields = new HashMap<String, String>();


			for(int k=0;k<fieldValues.length && k<fieldNames.length;k++){
				fields.put(fieldNames[k], fieldValues[k]);
			}

			if(fieldValues.length<fieldNames.length){
				for(int k=fieldValues.length;k<fieldNames.length;k++){
					fields.put(fieldNames[k], null);
				}
			}

			if(fields.containsKey("2") && MQS.isLanguage("tc")){
				if(fields.get("2")!=null && !"".equals(fields.get("2"))){
					name = fields.get("2");
				}
				else{
					name = fields.get("4");
				}
			}
			if(fields.containsKey("3") && MQS.isLanguage("sc")){
				if(fields.get("3")!=null && !"".equals(fields.get("3"))){
					name = fields.get("3");
				}
				else{
					name = fields.get("4");
				}
			}
			if(fields.containsKey("4") &&  MQS.isLanguage("en")){

				if(fields.get("4")!=null && !"".equals(fields.get("4"))){
					name = fields.get("4");
				}
				else{
					name = fields.get("2");
				}
			}
			if(name==null){
				name = "";
			}
		}

		return name;
	}

	/**
	 * Synchronized because every call shares the static httpClient and currentGet; the client is
	 * built on the first call. Only a status 200 body is appended, so other statuses give an empty
	 * buffer. A socket timeout returns the literal text "Quote_Server_Timeout", and any other
	 * exception is reported and gives an empty buffer.
	 */
	public static synchronized StringBuffer httpGetString(String urlString) {
		StringBuffer buf = new StringBuffer();
		currentGet = new HttpGet(urlString);
		try {
			if(httpClient==null){
				httpClient = ServerSession.createHttpClient(null);
			}
			HttpResponse response = httpClient.execute(currentGet);
			if (response.getStatusLine().getStatusCode()==200) {
				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity);
				buf.append(result);
			}
		}catch(SocketTimeoutException ex){
			return buf.append("Quote_Server_Timeout");
		}
		catch (Exception ex) {
			HTTPConnectController.reportConnectionError(urlString, "Exception");
			ex.printStackTrace();
		}

		return buf;
	}

	/**
	 * Gets a token first, then requests trade dates with it. MQS.tradeDays becomes null and the
	 * method returns false when the reply is empty or ListParser yields anything but exactly one
	 * record. On success the existing vector is reused, cleared and refilled, so holders of that
	 * vector see the new contents.
	 */
	public static boolean loadTradeDates(SharedPreferences sp)
	{
		boolean result = true;
		
		String iqToken = fetchUserToken();
        String param2 = "uid=BMPuser&token="+iqToken;
        
        String getUrl = tradeDateUrl;
		String url2 = getUrl+"?"+param2;
		StringBuffer buf = HttpHelper.getLines(url2);
		String content = buf.toString();
		
		if (content==null || content.equals("")) {
			MQS.tradeDays = null;
			return false;
		}
		Vector<String> records = new ListParser().parse(content);
		if (records==null || records.size() != 1) {
			MQS.tradeDays = null;
			return false;
		}
		if (MQS.tradeDays==null) {
			MQS.tradeDays = new Vector<String>();
		}
		MQS.tradeDays.clear();
		MQS.tradeDays.addAll(records);
		
		return result;

    }

	public static void refreshCompanyInfo(Context context) {
		refreshTimestamp();
	}

	/**
	 * Uses language "schi" when the app is in simplified Chinese and "chi" otherwise, and signs
	 * the request with a digest of userId. loginTimestamp changes only when the parsed reply has a
	 * "timestamp" key.
	 */
	public static void refreshTimestamp() {
    	String lang = MQS.isLanguage("sc")? "schi" : "chi";
    	String digest = Digest.compute(userId);
    	String urlString = camsUrl + "?Company=" + companyCode + "&Userid=" + userId + "&Digest=" + digest + "&Lang="+ lang + "&StockCode=1&feed=true";
    	AppLogger.debug("Dana", "url="+urlString);
    	StringBuffer buf = httpGetString(urlString);
    	QuoteJsonParser q= new QuoteJsonParser();

    	HashMap<String, String> companyInfo = q.parseStringMapLogged(buf.toString());
    	if(companyInfo.containsKey("timestamp")){
    		loginTimestamp = companyInfo.get("timestamp");
    	}
	}

	public static StringBuffer fetchRaw(String urlString) {
		return HTTPConnectController.httpGet(urlString);
	}

    /**
     * Clears the session id and token and reloads the histories and settings, but leaves URLs,
     * quotes and timers as they are.
     */
    private static void resetSession(Context context) {
        sessionId = "1";
        eToken = "";
        currentUrlString = "";

        MQS.searchHistory = new ArrayList<>();
		AppSettings.loadDefaultData(MQS.appContext);
        MQS.indexNameMap = new HashMap<>();

        MQS.watchListHistory = new ArrayList<>();
        currentGet = new HttpGet();

		MQS.prefs = context.getSharedPreferences("PrefAll", 0);
		MQS.loadSearchHistory();
		MQS.initIndexNames();
		MQS.loadWatchListHistory();
		AppSettings.loadDefaultData(context);

		MQS.isShSymbol = false;
		MQS.isLandscapeOpen = false;
    }

	/**
	 * Reads only arr[1], the comma-separated code list. A single value is returned whatever the
	 * market. With more values, HK takes index 0, SH index 1 and SZ index 2, and any other market
	 * gives "". For example, "A,B,C" with SH gives "B". split drops trailing empties, so ","
	 * yields no values and "".
	 */
	public static String selectMarket(String arr[], String market) {
		String code = "";
		if (arr!=null) {
			String all = arr[1];
			if (all!=null) {
				String values[] = all.split(",");
				if (values.length==0) {
					// do nothing
				}else if (values.length==1) {
					code = values[0];
				}else {
					if (market.equals("HK")) {
						code = values[0];
					}else if (market.equals("SH")) {
						code = values[1];
					}else if (market.equals("SZ")) {
						code = values[2];
					}
				}

			}
		}
		return code;

	}

    /**
     * loadTradeDates appends the query after a "?".
     */
    public static String tradeDateUrl = "http://tradedate.example/HttpServer/TransServer/TradeDateServlet";

	/**
	 * Sent as both uid and pwd when initialize builds loginParams.
	 */
	public static String clientCode = "YOUR_CLIENT_CODE";
	public static String tokenUrl;
	public static String loginParams;

	/**
	 * The request runs on a new thread and sends loginTimestamp, which refreshTimestamp sets. The
	 * snapshot flag is cut to its first letter in upper case, so "abc" becomes "A"; an empty or
	 * null value gives "D".
	 */
	public static void refreshQuoteStatus(){
		final QuoteJsonParser q= new QuoteJsonParser();
		new Thread() {
		@Override
		public void run() {
			HashMap<String, String>  quoteInfo =  q.parseStringMap(httpGetString(quoteUrl+"?LOGIN_TIMESTAMP=" + loginTimestamp + 
					"&code=0&lang=chi&feed=true").toString());
			if(quoteInfo!=null){
				if(quoteInfo.containsKey("quotecount")){
					quoteCount=quoteInfo.get("quotecount");
					}
				if(quoteInfo.containsKey("snapshot")){
					snapshotFlag=(quoteInfo.get("snapshot")!=null&&
							quoteInfo.get("snapshot").length()>0?
							quoteInfo.get("snapshot").substring(0, 1).toUpperCase():"D");
				}
			}
			
	}}.start();


}

	/**
	 * When this is set while logged in, the next registerTopics also considers message types 103
	 * and 104 and then clears the flag, so that happens once per setting.
	 */
	public static boolean topicsPending = false;
	/**
	 * For volume alerts (002) and change alerts (001), a non-zero setting unsubscribes the topic
	 * with the current language code, while "0" or a missing setting subscribes it. regType
	 * receives 103 and 104 only in the pending logged-in case, and only when their settings are
	 * missing or "0", so it holds zero to two entries. No call is made while MQS.regId is null or
	 * empty.
	 */
	public static void registerTopics(Context context) {
		List<String> uTopic = new ArrayList<String>();
		List<String> uRegType = new ArrayList<String>();
		List<String> regType = new ArrayList<String>();

		String value = AppSettings.notifyVolume;
		if (value != null && !value.equals("0")) {
			uRegType.add("002");
		}else {
			uTopic.add("002");
		}

		value = AppSettings.notifyChange;
		if (value != null && !value.equals("0")) {
			uRegType.add("001");
		}else {
			uTopic.add("001");
		}

		if (MQS.loginState && topicsPending) {
			topicsPending = false;
			value = AppSettings.notifyNews;
			if (value == null || value.equals("0")) {
				regType.add("103");
			}
			value = AppSettings.notifyExtra;
			if (value == null || value.equals("0")) {
				regType.add("104");
			}
		}

        String regId = MQS.regId;
        if (regId != null && !regId.equals("")) {
            if (uTopic.size() > 0) {
                for (String alert : uTopic) {
                    TalrotiaFirebaseCloudMessagingService.subscribeTopic(alert);
				}
			}
			if (uRegType.size() > 0) {
				for (String alert : uRegType) {
					TalrotiaFirebaseCloudMessagingService.unsubscribeTopic(alert, AppSettings.getLanguageCode());
				}
			}
			// Forwards the collected types in one call; an empty list matches no case and
			// registers nothing.
			switch (regType.size()) {
			case 1:
				PushRegistrar.registerMessageTypes(context, MQS.regId,regType.get(0));
				break;
			case 2:
				PushRegistrar.registerMessageTypes(context, MQS.regId,regType.get(0),
						regType.get(1));
				break;
			case 3:
				PushRegistrar.registerMessageTypes(context, MQS.regId,regType.get(0),
						regType.get(1), regType.get(2));
				break;
			case 4:
				PushRegistrar.registerMessageTypes(context, MQS.regId,regType.get(0),
						regType.get(1), regType.get(2), regType.get(3));
				break;
			}
        }
    }

	/**
	 * Codes that refreshSsipToken returns.
	 */
	public static int statusOk = 0, statusPostError = 1, statusUnknown = 2;
	public static String accessToken;
	/**
	 * Set only by refreshSsipToken, which also sets ssipPort.
	 */
	public static String ssipHost;
	public static String ssipPort;
	public static String cachedToken;

	/**
	 * Requests the streaming address for accountId with accessToken. A reply of exactly
	 * "posterror" gives statusPostError. A reply under 100 characters that contains a colon is
	 * split at the first colon into host and port and gives statusOk, so "h:9000" sets host "h"
	 * and port "9000". Anything else gives statusUnknown and leaves host and port unchanged.
	 */
	public static int refreshSsipToken() {
		String ssipResultStatus = statusUnknown  + "";
		String url = ssipUrl + "?uid=" + accountId
				+ "&token=" + accessToken;

		String result = HttpUtil.fetchResponse(url).toString();
		if (result.equals("posterror")) {
			ssipResultStatus =  (statusPostError+"");
		}else if (result.length()<100 && result.indexOf(":")>=0) {
			ssipHost = result.substring(0, result.indexOf(":"));
			ssipPort = result.substring(result.indexOf(":")+1);
			ssipResultStatus = statusOk+"";
		}
		return Integer.parseInt(ssipResultStatus);
	}

	/**
	 * Returns cachedToken when it is not empty. Otherwise it requests a token and takes the second
	 * "|"-separated field, caching it only when that field exists. Without one it returns "" and
	 * the next call requests again.
	 */
	public static String fetchUserToken() {
		String iqToken=cachedToken;
		if(iqToken == null || iqToken.equals("")){
			iqToken = "";
			String url = iqtokenUrl+"?demo=true&uid=BMPuser&pwd=YOUR_PASSWORD";
			String result = fetchRaw(url).toString();
			if(result != null && !result.equals("")){
				String tmp[] = result.split("\\|");
				if(tmp.length > 1){
					iqToken = tmp[1];
					cachedToken = iqToken;
				}
			}
		}
		return iqToken;
	}
}
