/*
 * Runs the app's startup screen: it asks for notification permission on Android 13 and later,
 * loads settings and session data, checks the app version with the server, then opens
 * MainActivity. onCreate leads to initAndLaunch, which builds continueThread and either opens
 * MainActivity at once or sends the version check, whose reply returns as handler message 77.
 * Depending on the reply, the handler shows an update or error dialog or starts continueThread,
 * which registers a broadcast receiver and starts three loader threads. Each loader, each receiver
 * broadcast and the optional 5-second timeout post message 3, and WelcomeHandler counts these
 * until doneTarget is reached. These counters and flags are shared between the worker threads and
 * the handler.
 */
package com.talrotia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.nstd.msg.CheckVersionResponse;
import com.telvezo.nstd.msg.ConnectionUpdate;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.fragment.TradeFragActivity;
import app.net.HttpHelper;
import app.net.PermissionHelper;
import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StockListRepository;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;

import org.json.JSONException;

import app.quote4.AppLogger;
import app.quote4.ConfigLoader;
import app.quote4.SubscriptionManager;

import message.AppLog;

import json.JsonObject;

public class Welcome extends TradeFragActivity
{
    /**
     * Built in initAndLaunch but started only later, by the version-check paths; a Thread can be
     * started only once, so at most one of those paths may start it per instance.
     */
    Thread continueThread ;
    /**
     * The VersionTokenTradeDay preferences handed to ServerSession.loadTradeDates; set in
     * initAndLaunch, so it is null until that runs.
     */
    SharedPreferences versionPrefs;
    private String logTag = "Welcome" ;

    /**
     * Worker threads report back through this handler, so the counting and dialogs below run on
     * the thread that created it, the main thread that constructs the activity.
     */
    public WelcomeHandler handler = new WelcomeHandler(this);
    /**
     * Count of message 3 arrivals since the last reset; only WelcomeHandler case 3 changes it.
     */
    int doneCount = 0;
    // number of startup tasks that must report done before leaving this screen
    private int doneTarget = 0;
    /**
     * True when no push token is stored. The 5-second timeout thread then counts as one more task
     * that must report.
     */
    private boolean needsTimeout = false;
    /**
     * Ends the timeout loop; set by the loop itself after 5000 ms or by case 3 once every task has
     * reported.
     */
    private boolean timedOut = false;
    protected boolean autoStart = true;
    protected int timeoutMillis = 5000;
    /**
     * True while regIdReceiver is registered; case 3 checks it before unregistering.
     */
    private boolean receiverRegistered = false ;
    /**
     * Guards registration in continueThread so the receiver is not registered twice; case 3 sets
     * it back to true after unregistering.
     */
    private boolean needsRegister = true ;
    /**
     * The jump2 extra of the launching intent, passed on to MainActivity when non-empty; null when
     * the extra is absent.
     */
    String jumpTarget = "" ;
    /**
     * Result of the last loadTradeDates call; onActivityResult retries the load when it is false.
     */
    boolean tradeDayLoaded = false ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each path below reaches initAndLaunch: directly, through onRequestPermissionsResult, or
        // through the dialog's second listener.
        SharedPreferences prefs = MQS.appContext.getSharedPreferences("PrefAll", MODE_PRIVATE);
        // Number of rationale dialogs shown so far, stored under permissionCountKey; this class
        // only ever increases it.
        int permissionRequestCount = prefs.getInt(permissionCountKey, 0);
        // Runtime notification permission exists from Android 13 (TIRAMISU); older versions go
        // straight to initAndLaunch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionHelper.isGranted(this, PermissionHelper.NOTIFICATION_PERMISSION)) {
                // When no rationale is due, such as on the first request, the permission is
                // requested at once and startup waits for the answer.
                if(!shouldShowRequestPermissionRationale(PermissionHelper.NOTIFICATION_PERMISSION)){
                    requestPermissions(new String[]{PermissionHelper.NOTIFICATION_PERMISSION}, PermissionHelper.NOTIFICATION_REQUEST_CODE);
                    return;
                }else if (permissionRequestCount < 4) {
                    prefs.edit()
                            .putInt(permissionCountKey, permissionRequestCount + 1)
                            .apply();

                    String message = getString(R.string.permission_notification_msg);
                    PermissionHelper.showPermissionDialog(
                            this,
                            message,
                            (dialog, i) ->
                                    requestPermissions(new String[]{PermissionHelper.NOTIFICATION_PERMISSION}, PermissionHelper.NOTIFICATION_REQUEST_CODE),
                            (dialog, i) -> initAndLaunch()
                    );
                    // Returning here leaves initAndLaunch to the dialog callbacks, so it does not
                    // also run below.
                    return;
                }
            }
        }
        initAndLaunch();
    }

    /**
     * This reads through MQS.mainActivity, which initAndLaunch sets to this activity
     * first. It returns "" if the package lookup fails.
     */
    private String getAppVersionName(){
        String versionName = "";
        try {
            versionName = MQS.mainActivity.getPackageManager().getPackageInfo(
                    MQS.mainActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error(logTag, "Get app version failed");
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Ratio of one ninth of the display width to textView1's text size, e.g. a 1080 px wide
     * display and 40 px text give 120 / 40 = 3.0; the welcome layout must already be set for the
     * lookup to find textView1.
     */
    private float computeResizeRatio() {
        TextView testTV = (TextView) findViewById(R.id.textView1);
        float textSize = testTV.getTextSize();
        float desiredTextWidth = getWindowManager().getDefaultDisplay().getWidth() * (1 / 9F);
        return desiredTextWidth / textSize;
    }

    /**
     * URL from the last version reply; the update dialogs open it, or the market page for this
     * package when it is empty.
     */
    String upgradeUrl = "";

    private void preStartup() {
    }
    /**
     * Maps a CheckVersionResponse from processMessage to the same handler messages as case 77: 15
     * shows the update dialog, 14 the dismissible one, 16 the error handling with returnCode
     * saved, and a pass starts continueThread.
     */
    private void handleVersionResponse(CheckVersionResponse response) {
        upgradeUrl = response.getUrl();
        if (response.isUnsupported()) {
            handler.sendEmptyMessage(15);
        } else if (response.isUpgradeAvailable()) {
            handler.sendEmptyMessage(14);
        } else if (!MessageRegistry.checkSuccess(response)) {
            returnCode = response.getReturnCode();
            handler.sendEmptyMessage(16);
        } else {
            AppLogger.info(logTag, String.format(Locale.getDefault(), "Version [%s] passed, url is [%s]", MQS.appVersion, response.getUrl()));
            continueThread.start();
        }

    }
    /**
     * getAndSet(false) in processMessage lets each true value start continueThread at most once,
     * even if several failed connection updates arrive.
     */
    private AtomicBoolean connectionRetryFlag = new AtomicBoolean(false);

    /**
     * Reads feature switches from comm.properties, where a key counts as on only when its value is
     * exactly "Y"; isRealtimeFlag is only ever set to true here, while the other three are
     * overwritten on each call.
     */
    private void loadCommProperties(){
        Map<String, String> commProp = ConfigLoader.loadConfig("comm.properties");
        if("Y".equals(commProp.get("isShowThreeIndex"))){
            MQS.isRealtimeFlag = true;
        }
        MQS.isAShareEnabled = "Y".equals(commProp.get("containBMPAShare"));
        MQS.isAShareSupported = "Y".equals(commProp.get("containAShare"));
        MQS.isPriceAlertEnabled = "Y".equals(commProp.get("isHourlyDelayIndex"));
    }

    private void initAndLaunch() {
        // Set first because getAppVersionName reads MQS.mainActivity.
        MQS.mainActivity = this;
        MQS.currentActivity = this;
        jumpTarget = getIntent().getStringExtra("jump2");

        AppSettings.resetPushSettings(this);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout must be set before applyResizeSetting, which on the first run measures
        // textView1.
        setContentView(R.layout.welcome);
        applyResizeSetting();

        loadCommProperties();

        // Replaces this thread's StrictMode policy with one that detects only network access.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().build());
        versionPrefs = getSharedPreferences("VersionTokenTradeDay", MODE_PRIVATE);
        // A null or empty stored push token adds the timeout task. doneTarget is then 4 (timeout
        // plus three loaders) instead of 3.
        if (MQS.storedPushToken == null || MQS.storedPushToken.equals("")) needsTimeout = true;
        doneTarget = needsTimeout ? 4 : 3;
        // Timeout thread: when needsTimeout is set, it polls every 100 ms and after 5000 ms posts
        // one done message, or exits early once case 3 sets timedOut; otherwise it ends at once
        // and posts nothing.
        new Thread() {
            public void run() {
                if (needsTimeout) {
                    long startTime = System.currentTimeMillis();
                    while (!timedOut) {
                        try {
                            Thread.sleep(100);
                            if (System.currentTimeMillis() - startTime >= 5000) {
                                timedOut = true;
                                handler.sendEmptyMessage(3);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
        // continueThread registers the receiver and starts three loaders, each posting one done
        // message when it finishes.
        continueThread = new Thread() {
            public void run() {
                regIdReceiver = new RegIdReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.receiver.regid");
                if (needsRegister) {
                    // The overload with an export flag exists from Android 13;
                    // RECEIVER_NOT_EXPORTED keeps other apps from delivering com.receiver.regid to
                    // it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(regIdReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(regIdReceiver, intentFilter);
                    }
                    needsRegister = false;
                    receiverRegistered = true;
                }
                // Loader 1 keeps its result in tradeDayLoaded so onActivityResult can retry a
                // failed load.
                new Thread() {
                    public void run() {
                        super.run();
                        tradeDayLoaded = ServerSession.loadTradeDates(versionPrefs);
                        handler.sendEmptyMessage(3);
                    }
                }.start();
                // Loader 2 passes the itrade_url string resource to ServerSession.probeUrl.
                new Thread() {
                    public void run() {
                        super.run();
                        ServerSession.probeUrl(getResources().getString(R.string.itrade_url));
                        handler.sendEmptyMessage(3);
                    }
                }.start();
                // Loader 3 fills a missing user id, builds chart settings, loads the stock lists
                // and screen metrics, then waits in 100 ms steps until both MQS.isChartLoaded and
                // MQS.isQuoteLoaded are true; until then it posts no done message.
                new Thread() {
                    public void run() {
                        super.run();
                        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        if (ServerSession.userId == null) {
                            ServerSession.userId = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                            if (TextUtils.isEmpty(ServerSession.userId)) {
                                ServerSession.userId = "TAB";
                            }
                        }
                        MQS.chartSettings = new MenuBuilder(getBaseContext());
                        StockListRepository.loadCnStocks(getBaseContext());
                        StockListRepository.loadHkStocks(getBaseContext());
                        StockListRepository.loadKeywords(getBaseContext());
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
                        float density = dm.density;
                        MQS.screenWidth = screenWidth;
                        MQS.screenHeight = screenHeight;
                        MQS.textScale = density;
                        AppLogger.debug("Sam", "density=" + MQS.textScale + "||resize=" + MQS.defaultScale);
                        while (!MQS.isChartLoaded || !MQS.isQuoteLoaded) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.sendEmptyMessage(3);
                    }
                }.start();
            }
        };
        // Session setup and the user id happen here, before continueThread can start, so loader 3
        // usually finds userId already set.
        ServerSession.initialize();
        try {
            // A device without telephony gets the id "TAB"; otherwise ANDROID_ID is used, and an
            // exception or a null result also falls back to "TAB".
            if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                ServerSession.userId = "TAB";
            } else {
                ServerSession.userId = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            ServerSession.userId = "TAB";
        }
        if (ServerSession.userId == null) {
            ServerSession.userId = "TAB";
        }
        preStartup();

        // Spread tables load on their own thread and do not count toward doneTarget.
        loadSpreadTables();
        SysSettings.loadCachedSettings();
        String currentVersion = "";
        // When no version check is needed, metrics and version are filled here and MainActivity
        // opens directly; continueThread is never started, so the receiver and loaders are
        // skipped, and this branch does not finish the activity.
        if (!Util.shouldCheckVersion(this)) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
            float density = dm.density;
            MQS.screenWidth = screenWidth;
            MQS.screenHeight = screenHeight;
            MQS.textScale = density;
            currentVersion = getAppVersionName();
            MQS.appVersion = currentVersion;

            Intent intent = new Intent(Welcome.this, MainActivity.class);
            intent.putExtra("loginState", false);
            intent.putExtra("userType", 0);
            if (jumpTarget != null && !jumpTarget.equals(""))
                intent.putExtra("jump2", jumpTarget);
            startActivity(intent);
            return;
        }

        // Otherwise the server reply to the version check returns as handler message 77.
        currentVersion = getAppVersionName();
        sendCheckVersion ( currentVersion ) ;
        MQS.appVersion = currentVersion ;
    }

    /**
     * Each com.receiver.regid broadcast posts one done message, which case 3 counts like the
     * loaders' messages.
     */
    class RegIdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(3);
        }

        public RegIdReceiver() {
            super();
        }
    }
    /**
     * Created anew each time continueThread runs; case 3 unregisters it.
     */
    BroadcastReceiver regIdReceiver;

    /**
     * Fetches spread table text and passes it to Util.setSpreadTableData; it falls back to the
     * copy stored under spreadTableData in PrefAll when the reply is empty, lacks the 1,108
     * marker, or has fewer than 10 characters from the marker on; nothing here stores a new copy,
     * so the fallback may be null.
     */
    private void loadSpreadTables() {
        new Thread() {
            public void run() {
                String storedTables = null;
                String spreadTableUrl = "http://quotes.example/content/app/commonList.php?code=7";
                SharedPreferences prefs = MQS.appContext.getSharedPreferences("PrefAll", MODE_PRIVATE);
                storedTables = prefs.getString("spreadTableData", null);
                String tableData = HttpHelper.getPipeDelimited(spreadTableUrl);
                int dataStart = tableData.indexOf("1,108");
                if (tableData.equals("") || dataStart < 0 || tableData.substring(dataStart).length() < 10) {
                    AppLogger.error(logTag, "spreadTables : use local store data.");
                    Util.setSpreadTableData(storedTables);
                } else {
                    AppLogger.error(logTag, "spreadTables : send request retrieve data : " + tableData);
                    Util.setSpreadTableData(tableData);
                }
            }
        }.start();

    }

    /**
     * Sends ver=<version>&channel=MA on a worker thread and hands the raw reply string to the
     * handler as message 77, where it is parsed on the handler's thread.
     */
    private void sendCheckVersion(final String version) {
        new Thread(){
            public void run() {
                // "[DOMAIN]" is replaced by ServerSession.brokerDomain.
                final String url = new StringBuilder("https://[DOMAIN].trading.example/i/checkVersion").toString().replace("[DOMAIN]", ServerSession.brokerDomain);
                StringBuilder params = new StringBuilder();
                params.append("ver=");
                params.append(version);
                params.append("&channel=MA");
                final String finalParams = params.toString();
                Message msg_CheckVersion = new Message();
                AppLogger.error(logTag, "sendCheckVersion: "+url+"|"+finalParams);
                String result = HttpHelper.postMessage(url, finalParams);
                msg_CheckVersion.what = 77 ;
                AppLogger.error(logTag, "receiveCheckVersion: "+result);
                msg_CheckVersion.obj = result ;
                handler.sendMessage(msg_CheckVersion);

            }
        }.start();
    }

    /**
     * Non-cancelable dialog whose only button finishes this activity, so startup ends there.
     */
    private void showErrorDialog( String title, String message){
        Resources resources = this.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(resources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Welcome.this.finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Server return code saved before message 16, which reads it to choose between the -4 path and
     * the error dialog.
     */
    private String returnCode = "";
    @Override
    public void processMessage(MsgBase msg) {
        // checkVersion responses go to handleVersionResponse; a connection update with a return
        // code other than "0" starts continueThread only when connectionRetryFlag was true.
        String action = msg.getMsgType();
        AppLogger.info(logTag, action + " received");
        if (action.equals("checkVersion")) {
            handleVersionResponse((CheckVersionResponse) msg);
        } else if (action.equals("connection")) {
            ConnectionUpdate conUpd = (ConnectionUpdate) msg;
            if(!conUpd.getReturnCode().equals("0")){
                if(connectionRetryFlag.getAndSet(false)){
                    continueThread.start();
                }
            }
        }
    }

    /**
     * Texts come from MQS.appResources, set by LocaleContextWrapper.wrapContext in
     * attachBaseContext, so they follow the chosen locale; the button finishes, kills the process
     * and exits.
     */
    void showNetworkError() {
        Resources resources = MQS.appResources;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resources.getString(R.string.network_error)).setCancelable(false).setPositiveButton(resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                Welcome.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        builder.create().show();
    }

    /**
     * Non-cancelable dialog with one button: it opens upgradeUrl, or the market page when
     * upgradeUrl is empty, then finishes; if starting the view fails, a toast shows and it still
     * finishes.
     */
    public void showUpdateDialog() {
        final AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle(MQS.appResources.getText(R.string.checkversion_title)).setMessage(MQS.appResources.getText(R.string.checkversion_N)).setCancelable(false).setPositiveButton(MQS.appResources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                try {
                    String packageName = "market://details?id=" + getPackageName();
                    if (upgradeUrl.equals("")) {
                        Welcome.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName)));
                    } else {
                        Welcome.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
                    }
                    finish();
                } catch (Exception e) {
                    Toast.makeText(Welcome.this, R.string.updateversion_F1, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        localBuilder.create().show();
    }

    /**
     * Same link logic as showUpdateDialog, but a failure to open the link, or the cancel button,
     * starts continueThread so startup goes on as if the version had passed.
     */
    public void showOptionalUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MQS.appResources.getText(R.string.checkversion_title))
                .setMessage(MQS.appResources.getText(R.string.checkversion_D))
                .setCancelable(false)
                .setPositiveButton(MQS.appResources.getText(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    String packageName = "market://details?id=" + getPackageName();
                                    if (upgradeUrl.equals("")) {
                                        Welcome.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName)));
                                    } else {
                                        Welcome.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
                                    }
                                    finish();
                                } catch (Exception e) {
                                    Toast.makeText(Welcome.this, R.string.updateversion_F1, Toast.LENGTH_LONG).show();
                                    continueThread.start();
                                }


                            }
                        }).setNegativeButton(MQS.appResources.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        continueThread.start();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Wraps the base context in the locale from AppSettings.getLocale before anything reads
     * resources; this also sets MQS.appResources.
     */
    protected void attachBaseContext(final Context context)
    {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(context, AppSettings.getLocale()));
    }

    /**
     * The ratio is cached in the resize preferences, where -1 means not yet computed: it is
     * measured once and stored, and a stored 3.0, for example, is reused on every later start.
     */
    public void applyResizeSetting(){
        if(MQS.sharedPrefs == null){
            MQS.sharedPrefs = getSharedPreferences("resize", Context.MODE_PRIVATE);
        }
        float resize = MQS.sharedPrefs.getFloat("resize", -1);
        if(resize==-1){
            resize = computeResizeRatio();
            MQS.sharedPrefs.edit().putFloat("resize", resize).commit();
        }
        MQS.defaultScale = resize;
    }

    /**
     * On RESULT_OK, a failed trade-date load is retried, posting another done message. The fetcher
     * is then started, with it and rankCache created only on first use. -100 closes this screen;
     * RESULT_CANCELED shows the network error.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x3e7 && resultCode == Activity.RESULT_OK) {
            // The retried load posts one more done message, which case 3 counts like any other.
            if(!tradeDayLoaded){
                new Thread(){
                    public void run() {
                        super.run();
                        tradeDayLoaded = ServerSession.loadTradeDates(versionPrefs);
                        handler.sendEmptyMessage(3);
                    }
                }.start();
            }
            if (ServerSession.fetcher == null){
                ServerSession.fetcher =new SubscriptionManager();
                if (ServerSession.rankCache == null)
                    (ServerSession.rankCache = new AppLog()).init();
                ServerSession.rankCache.register(ServerSession.fetcher);
            }
            // Runs on every OK result, whether the fetcher was just created or already existed.
            ServerSession.fetcher.resubscribe();
        }else if (requestCode == 0x3e7 && resultCode == -100) {
            finish();
        }else if (requestCode == 0x3e7 && resultCode == Activity.RESULT_CANCELED) {
            handler.sendEmptyMessage(1000); // the retry screen failed: the start cannot go on
        }
    }
    @Override
    public void onBackPressed() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key-down is reported as not handled and skips super.onKeyDown.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive; cases that end in break reach startActivity(intent) after the switch, and
     * cases that return open nothing.
     */
    private static class WelcomeHandler extends Handler
    {
        private final WeakReference<Welcome> welcomeRef;
        private WelcomeHandler(final Welcome welcome)
        {
            this.welcomeRef = new WeakReference<Welcome>(welcome);
        }

        @Override
        public void handleMessage(final Message message) {
            Intent intent =null;
            final Welcome welcome = this.welcomeRef.get();
            switch (message.what) {
                case 14:
                    welcome.showOptionalUpdateDialog();
                    return;
                case 15:
                    welcome.showUpdateDialog();
                    return;
                case 16:
                {
                    Resources resources = welcome.getResources();
                    // Return code -4 does the loaders' work synchronously on this handler's thread
                    // and opens MainActivity without the done count; any other code shows the
                    // error dialog and stops startup.
                    if (welcome.returnCode.equals("-4")) {
                        ServerSession.probeUrl(resources.getString(R.string.itrade_url));
                        ServerSession.loadTradeDates(welcome.versionPrefs);
                        TelephonyManager manager = (TelephonyManager) welcome.getSystemService(TELEPHONY_SERVICE);
                        if (ServerSession.userId == null) {
                            ServerSession.userId = Settings.System.getString(welcome.getContentResolver(), Settings.Secure.ANDROID_ID);
                            if (TextUtils.isEmpty(ServerSession.userId)) {
                                ServerSession.userId = "TAB";
                            }
                        }
                        MQS.chartSettings = new MenuBuilder(welcome.getBaseContext());
                        StockListRepository.loadCnStocks(welcome.getBaseContext());
                        StockListRepository.loadHkStocks(welcome.getBaseContext());
                        StockListRepository.loadKeywords(welcome.getBaseContext());
                        DisplayMetrics dm = new DisplayMetrics();
                        welcome.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int screenWidth = dm.widthPixels, screenHeight = dm.heightPixels;
                        float density = dm.density;
                        MQS.screenWidth = screenWidth;
                        MQS.screenHeight = screenHeight;
                        MQS.textScale = density;
                        welcome.finish();
                        intent = new Intent(welcome, MainActivity.class);
                        intent.putExtra("loginState", false);
                        intent.putExtra("userType", 0);
                        if (welcome.jumpTarget != null && !welcome.jumpTarget.equals(""))
                            intent.putExtra("jump2", welcome.jumpTarget);
                    }else{
                        welcome.showErrorDialog(
                                resources.getString(R.string.login_error_unknow),
                                ReturnCodeMessages.getNoTradeMessage(welcome.returnCode, resources, null));
                        return;
                    }
                    break;
                }
                case 3:
                    // one startup task finished; continue once all of them have
                    welcome.doneCount++;
                    Log.e("current_done", welcome.doneCount + "");
                    // E.g. with doneTarget 4, the first three messages only count; the fourth
                    // passes, and the count resets to 0.
                    if (welcome.doneCount < welcome.doneTarget)
                        return;
                    welcome.doneCount = 0;
                    // Stops the timeout thread if it is still polling.
                    welcome.timedOut = true;

                    // If unregistering throws, the exception is swallowed and both flags keep
                    // their old values.
                    if (welcome.receiverRegistered) {
                        try {
                            welcome.unregisterReceiver(welcome.regIdReceiver);
                            welcome.receiverRegistered = false;
                            welcome.needsRegister = true;
                        } catch (Exception e) {
                            //Do nothing
                        }
                    }

                    // This activity finishes first; MainActivity is started after the switch.
                    welcome.finish();
                    intent = new Intent(welcome, MainActivity.class);
                    intent.putExtra("loginState", false);
                    intent.putExtra("userType", 0);
                    if (welcome.jumpTarget != null && !welcome.jumpTarget.equals(""))
                        intent.putExtra("jump2", welcome.jumpTarget);
                    break;
                // Parses the reply from sendCheckVersion: 7 leads to message 15, 6 to message 14,
                // any other non-0 code to message 16 with the code saved, and 0 starts
                // continueThread; a JSONException also starts continueThread, so a malformed reply
                // does not stop startup.
                case 77:
                {
                    String response = (String) message.obj;
                    try {
                        JsonObject checkVerMsg = new JsonObject(response);
                        String returnCode = checkVerMsg.getString("returnCode");
                        String url = checkVerMsg.getString("url");
                        welcome.upgradeUrl = url;
                        if (returnCode.equals("7")){
                            welcome.handler.sendEmptyMessage(15);
                        }else if (returnCode.equals("6")){
                            welcome.handler.sendEmptyMessage(14);
                        }else if(!returnCode.equals("0")){ // Fail with other cases
                            welcome.returnCode = returnCode;
                            welcome.handler.sendEmptyMessage(16);
                        }else{
                            welcome.continueThread.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        welcome.continueThread.start();
                    }
                    return;
                }
                // Shows the network error, then falls through to the default return, so nothing is
                // started.
                case 1000:
                    welcome.showNetworkError();
                default:
                    return;
            }
            welcome.startActivity(intent);
        }
    }

    /**
     * Instance field set at construction, so it is ready when onCreate reads the rationale count.
     */
    private String permissionCountKey = "RequestPermissionCount";
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Startup continues on any answer to the notification request, granted or denied.
        if (requestCode == PermissionHelper.NOTIFICATION_REQUEST_CODE) {
            initAndLaunch();
        }
    }
}
