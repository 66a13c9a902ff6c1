/*
 * Hosts the main screen: a bottom menu (MenuFragment) reports each checked id through
 * changeMainMenu2, which picks a content fragment from that id and the login state and swaps it
 * into main_content. onCreate reads login state, user type and a jump code from the launching
 * intent, builds the menu list and checks a starting id. onResume and onNewIntent turn any "jump2"
 * code into a menu switch. A connectivity receiver and uiHandler open the Reconnect screen when
 * the network is lost, and onActivityResult turns its outcome into a logout, an exit prompt or
 * flag resets. Much of the state is shared through static fields of MQS and ServerSession.
 */
package com.talrotia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.broker.BrokerSearchFragment;
import message.AppLog;
import app.trade.TradeConnection;
import app.depth.FuturesFragment2;
import app.dividend.DividendMainFragment;
import app.request.ApiMessageThread;
import app.forex.ForexRatesFragment;
import app.forex.ForexRefreshFragment;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import industry.IndustryFragment;
import app.info.DisclaimerFragment;
import app.info.HomeFragment;
import app.info.LoginFragment;
import app.info.LogoutDialogs;
import json.JsonObject;
import app.market.MarketMainFragment;
import app.market.MarketMainFragment2;
import app.net.AlertDialogHelper;
import app.popup.ChangePasswordPopup;
import app.pricealert.PriceAlertFragment;
import app.quote2.QuoteDualFragment;
import app.quote2.QuoteMainFragment;
import app.quote2.QuoteMainFragment2;
import app.quote2.QuoteMainFragment3;
import app.ranking.AShareMainFragment;
import app.ranking.MenuPage;
import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.settings.SettingsFragment;
import app.tcp.QuoteCommandSender;
import app.quote4.AppLogger;
import ui.trade.TradeMenuFragment;
import app.watchlist.WatchlistFragment;
import app.watchlist.WatchlistStreamingFragment;

import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.android.news.NewsMainFM;
import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.nstd.msg.ModSettingsRequest;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.tfa.TfaApi;
import com.telvezo.tfa.TfaAuthPopupWindow;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.tradeland.TradeLandscapeActivityForFM;
import com.telvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MainActivity extends FragmentActivity implements MenuFragment.OnMenuChangeListener, RefreshContentFragment.BackHandlerInterface, BaseFragment.BackHandlerInterface {
    /**
     * One message thread shared by every instance. When MQS.isShSymbol is set, onCreate and
     * onStart replace it; onStop and onDestroy stop it by clearing running and then waking it.
     */
    private static ApiMessageThread msgThread;
    /**
     * Set true in onResume and false in onDestroy; foreground below is set in onResume and cleared
     * in onPause.
     */
    public static boolean resumed;
    public static boolean foreground;
    /**
     * Built lazily by showExitDialog and reused; tryReconnect does nothing while it is showing.
     */
    private AlertDialog exitDialog;
    private View contentView;
    private boolean exitRequested = false;
    private LoginFragment loginFragment;
    public TfaAuthPopupWindow tfaManager;
    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Clear the streaming client's subscription counts.
     */
    private void clearCache() {
        // Called before each Reconnect launch so subscription counts from the old connection are
        // not carried into the new one.
        if (StreamingManager.client != null && StreamingManager.client.getCommandSender() != null) {
            QuoteCommandSender commandSender = StreamingManager.client.getCommandSender();
            if (commandSender != null) {
                commandSender.subscriptionCounts.clear();
            }
        }
    }

    /**
     * Set primary back handler fragment.
     *
     * @param fragment primary back handler fragment
     */
    @Override
    public void setBackHandlerFragment(RefreshContentFragment fragment) {
        // onKeyDown asks this fragment's needsRefresh before letting the back key open a logout or
        // exit dialog.
        this.primaryFragment = fragment;
    }

    /**
     * Get the correct fragment instance for selected top menu id.
     *
     * @return fragment instance for selected menu
     */
    private Fragment createLoggedInFragment(int menuId) {
        // Several ids pick a streaming, delayed or plain variant from the MQS user flags at call
        // time. Id 0 has no case here, so when logged in it yields null and changeMainMenu2 keeps
        // the current page.
        switch (menuId) {
            case 1:
                return MQS.isStreamingUser() ? new WatchlistStreamingFragment() : new WatchlistFragment();
            case 22:
                return MQS.isStreamingUser() ? new QuoteMainFragment3()
                        : (MQS.isDelayedUser() ? new QuoteMainFragment2() : new QuoteMainFragment());
            case 1111:
                // Id 1111 yields null when the A-share type is neither streaming nor BMP.
                if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
                    return new MenuPage();
                } else if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP) {
                    return new AShareMainFragment();
                } else {
                    Log.e("MainActivity", "no A Share right,should hide A share icon.");
                    return null;
                }
            case 5:
                return new NewsMainFM();
            case 6:
                return MQS.isStreamingUser() ? new MarketMainFragment2() : new MarketMainFragment();
            case 14:
                return MQS.isStreamingUser() ? new ForexRefreshFragment() : new ForexRatesFragment();
            case 7:
                return new BrokerSearchFragment();
            case 8:
                return new DividendMainFragment();
            case 13:
                return new IndustryFragment();
            case 4:
                return new FuturesFragment2();
            case 11:
                return new TradeMenuFragment();
            case 10:
                return new QuoteDualFragment();
            case 15:
                return new SettingsFragment();
            case 12:
                return new IPOMainFM();
            case 9:
                return new PriceAlertFragment();
            default:
                return null;
        }
    }

    /**
     * The logged-out set is smaller: ids 4, 7, 9, 10 and 11 have no case and return null, so
     * selecting them while logged out leaves the current page in place.
     */
    private Fragment createLoggedOutFragment(int menuId) {
        switch (menuId) {
            case 0:
                return new HomeFragment();
            case 1:
                return new WatchlistFragment();
            case 22:
                return new QuoteMainFragment();
            case 1111:
                return new AShareMainFragment();
            case 5:
                return new NewsMainFM();
            case 6:
                return new MarketMainFragment();
            case 14:
                return new ForexRatesFragment();
            case 8:
                return new DividendMainFragment();
            case 13:
                return new IndustryFragment();
            case 15:
                return new SettingsFragment();
            case 12:
                return new IPOMainFM();
            default:
                return null;
        }
    }

    private Fragment createFragmentForMenu(int menuId) {
        // loginState comes from the "loginState" intent extra read in onCreate, so it selects
        // either the logged-in or the logged-out page set.
        if (MQS.loginState) {
            return createLoggedInFragment(menuId);
        } else {
            return createLoggedOutFragment(menuId); // loginState or not.
        }

    }

    /**
     * Handle menu 'jump' intent extra.
     */
    private void handleJumpExtra() {
        // Codes are compared exactly, and an unknown non-empty code is only cleared. Example:
        // "101" switches to id 9 when logged in, or to id 0 when logged out.
        String jumpExtra = getIntent().getStringExtra("jump2");
        if (jumpExtra != null && !jumpExtra.equals("")) {
            if (jumpExtra.equals("101")) {
                MenuFragment.switchMenu(MQS.loginState ? 9 : 0);
            } else if (jumpExtra.equals("001")) {
                MenuFragment.switchMenu(6);
            } else if (jumpExtra.equals("002")) {
                MenuFragment.switchMenu(12);
            } else if (jumpExtra.equals("103") || jumpExtra.equals("104")) {
                MenuFragment.switchMenu(8);
            }
            // Clearing otpRequested before sending stops onWindowFocusChanged from sending the
            // same login status a second time.
            if (jumpExtra.equals("OTPReq")) {
                otpRequested = false;
                TfaApi.sendLoginStatus("MainActivity", "deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId), mainHandler);
            }
            // The intent stays attached to the activity, so blanking the extra stops the same code
            // from being replayed on the next onResume.
            getIntent().putExtra("jump2", "");
        }
    }

    public boolean pendingFlag = false;
    public String pendingJump = null;
    /**
     * Handle activity messages.
     */
    public ActivityHandler mainHandler = new ActivityHandler(this);

    /**
     * Handle UI updates.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (MQS.loginState) {
                        tryReconnect();
                    } else {
                        Toast.makeText(MainActivity.this, MQS.appResources.getString(R.string.login_error_net), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2222:
                    showMessageDialog(R.string.duplicate_login);
                    StreamingManager.requestRefresh();
                    break;
            }
        }
    };

    /**
     * Wake the message thread.
     */
    public static void wakeMsgThread() {
        // The null check lets this run before any thread was started. Callers clear running first,
        // so the woken thread sees that it should stop.
        if (msgThread != null) {
            msgThread.wakeUp();
        }
    }

    /**
     * Show message dialog.
     *
     * @param msgId message id
     */
    private void showMessageDialog(int msgId) {
        // Back and outside touches can't close this dialog, so its only way out is the confirm
        // button, which finishes the logout.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MQS.appResources.getText(R.string.message))
                .setMessage(MQS.appResources.getString(msgId))
                .setCancelable(false)
                .setPositiveButton(MQS.appResources.getText(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LogoutDialogs.finishLogout();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Reset user 'relaunch' count to initial value.
     */
    private void resetRelaunchCount() {
        // commit writes synchronously, so the zero is stored before onResume continues.
        MQS.appContext.getSharedPreferences("PrefAll", Context.MODE_PRIVATE).edit().putInt("relaunchCount", 0).commit();
    }

    /**
     * Orientation update listener.
     */
    public static OrientationListener orientationListener;

    /**
     * Opens a landscape chart or trade screen when the device is turned sideways, chosen by the
     * class of MQS.currentFragment.
     */
    public class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {

            // A landscapeChartMode of "1" turns automatic landscape off entirely.
            if (AppSettings.landscapeChartMode.equals("1")) {
                return;
            }
            // Angles are in degrees, and only 45–135 and 225–315 pass. Example: 90 passes, while
            // 10, 180 and 330 return. An unknown orientation (-1) is below 45 and also returns.
            if (orientation < 45 || orientation > 315 || orientation > 135 && orientation < 225) {
                return;
            }
            // isLandscapeOpen is set below after a launch, so the landscape screen opens only once
            // until something clears the flag.
            if (MQS.isLandscapeOpen) {
                return;
            }
            if (!MQS.isLandscapeAllowed) {
                return;
            }
            try {
                String className = "";
                if (MQS.currentFragment != null) {
                    className = MQS.currentFragment.getClass().getName();
                }
                if (className.equals("app.quote2.QuoteMainFragment")
                        || className.equals("app.quote2.QuoteMainFragment2")
                        || className.equals("app.quote2.QuoteMainFragment3")) {
                    // Codes starting with "SH." use "I5A"; every other code, including a null one,
                    // uses "I5".
                    String interval="I5";
                    if (MQS.currentStockCode!=null){
                        if(MQS.currentStockCode.startsWith("SH.")){
                            interval="I5A";
                        }
                    }
                    MQS.showChart(MainActivity.this, MQS.currentStockCode, interval);
                } else if (className.equals("app.market.MarketMainFragment") || className.equals("app.market.MarketMainFragment2")) {
                    MQS.showChart(MainActivity.this, MQS.defaultIndexCode, "I5");
                } else if (className.equals("app.depth.FuturesFragment2")) {
                    MQS.showChart(MainActivity.this, MQS.chartFooter, "I5");
                } else if (className.equals("ui.trade.TradeMenuFragment") || className.equals("com.telvezo.ticket.BidAskTicketFM")
                        || className.equals("client.portfolio.ClientPortfolioFragment") || className.equals("app.orderdetail.OrderDetailsFragment")
                        || className.equals("app.zaltefen.ZalteFenFragment")) {

                    // Trade-related pages open a separate landscape activity instead of a chart.
                    Intent intent = new Intent(MainActivity.this, TradeLandscapeActivityForFM.class);
                    startActivity(intent);
                } else {
                    // Unsupported pages return before isLandscapeOpen is set, so a later turn on a
                    // supported page still launches.
                    return;
                }
                MQS.isLandscapeOpen = true;
            } catch (Exception e) {
                // A failure is only printed and isLandscapeOpen stays unset, so the next sideways
                // reading tries again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Relies on orientationListener having been created in onCreate.
     */
    public static void setOrientationListening(boolean flag) {
        if (flag) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    /**
     * Set from an "OTPReq" jump extra in onCreate. Whichever of handleJumpExtra or
     * onWindowFocusChanged sends the login status first clears it.
     */
    public static boolean otpRequested;

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the connectivity action is acted on; onCreate registers for nothing else.
            if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE")) return;
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Regaining mobile or Wi-Fi only shows the indicator; a reconnect is started on loss,
            // not on recovery.
            if(!noConnectivity) {
                if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE || netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    MQS.isIndicatorVisible = true;
                }
            }
            else {
                if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE || netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    MQS.isIndicatorVisible = false;

//						Reconnect
                    if (MQS.loginState && !MQS.isReconnecting) {
                        clearCache();
                        MQS.isReconnecting = true;
                        startActivityForResult(new Intent(MainActivity.this, Reconnect.class), 0);
                    }
                }
            }
        }
    }

    /**
     * Clear the streaming cache and open the reconnect screen.
     */
    private void tryReconnect() {
        // Each guard returns silently: an open exit dialog, a logged-out state or a reconnect
        // already running. The launch happens only when AppLog.currentActivity is a MainActivity,
        // so nothing happens while another screen is in front.
        AppLogger.debug("MainActivity", "tryToReconnectTCP()");
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        if (!MQS.loginState) {
            return;
        }
        if (MQS.isReconnecting) {
            return;
        }
        if (AppLog.currentActivity instanceof MainActivity) {
            clearCache();
            MQS.isReconnecting = true;
            startActivityForResult(new Intent(this, Reconnect.class), 0);
        }
    }

    /**
     * Report TFA device info.
     */
    public void reportDeviceId() {
        // Sends the same status request as handleJumpExtra and onWindowFocusChanged, with replies
        // going to mainHandler.
        TfaApi.sendLoginStatus("MainActivity", "deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId), mainHandler);
    }

    @Override
    public void changeMainMenu2(int position) {
        // Login state is read at each call, so the same id can give a different page after a login
        // or logout.
        Fragment currentFM = createFragmentForMenu(position);
        if (currentFM == null) {
            AppLogger.error("MainActivity changeMainMenu()", "currentFM is null,maybe the menuId is not exist");
            return;
        }
        // selectedIndex changes only when a page was created, so an id with no page leaves the old
        // selection recorded.
        MQS.selectedIndex = position;
        FragmentTransaction transaction = MQS.mainActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content, currentFM);
        // commitAllowingStateLoss lets the swap go ahead after the activity's state has been
        // saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void setBackHandlerFragment(BaseFragment fragment) {
        // onKeyDown checks this fragment's isBackHandled as its second test.
        this.secondaryFragment = fragment;
    }

    public void setLoginFragment(LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    /**
     * Show TFA-popup with given response.
     *
     * @param code response content
     */
    public void showTfaPopup(String code) {
        // tfaManager is created in onCreate, so this needs onCreate to have run.
        tfaManager.show(code);
    }

    public void showPasswordChangedDialog() {
        // The confirm button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.firstlogin_message_title)
                .setMessage(getResources().getString(R.string.changepwdviewcontroller_alert_success_chgpwd))
                .setNegativeButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show();
    }

    /**
     * Show exit confirmation dialog.
     */
    public void showExitDialog() {
        // The dialog is built once and reused, so later calls show the same one. It is not
        // cancelable, so the user must pick a button.
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(this)
                    .setMessage(MQS.appResources.getString(R.string.exit_the_system))
                    .setNegativeButton(
                            MQS.appResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel resets the same chart, reconnect and indicator flags
                                    // that onActivityResult resets before it shows this dialog.
                                    MQS.isChartEnabled = true;
                                    MQS.isHorizontal = false;
                                    MQS.isReconnecting = false;
                                    MQS.isIndicatorVisible = true;
                                }
                            }).setPositiveButton(MQS.appResources.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                exitDialog.dismiss();
                                // Clearing mainActivityStarted and setting exitRequested before
                                // finish marks this as a user-chosen exit.
                                ServerSession.mainActivityStarted = false;

                                exitRequested = true;

                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setCancelable(false).create();
        }
        exitDialog.show();
    }


    public void setMenuVisible(boolean flag) {
        // contentView is assigned in onCreate, so this needs onCreate to have run.
        View menuFragment = contentView.findViewById(R.id.menu_fragment);
        menuFragment.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void attachBaseContext(Context base) {

        // Wrapping the base context applies the saved locale before any resource is loaded.
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, AppSettings.getLocale()));
    }

    /**
     * Primary & secondary back handler fragments.
     */
    private RefreshContentFragment primaryFragment;
    private BaseFragment secondaryFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches are tried in order, so resultCode 1 wins for any request code.
        // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0: request 0 with result 0 logs out,
        // request 999 with result 0 reaches the last branch, and request 999 with result -1 does
        // nothing.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
        } else if (resultCode == 1) {
            MQS.isChartEnabled = true;
            MQS.isHorizontal = false;
            MQS.isReconnecting = false;
            MQS.isIndicatorVisible = true;
            showExitDialog();
        } else if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled reconnect logs the session out and resets the trade connection if still
            // logged in. It also disables charts and stamps lastRefreshTime.
            LogoutDialogs.logout();
            if (MQS.loginState) {
                TradeConnection.resetConnection();
            }
            MQS.isChartEnabled = false;
            MQS.isReconnecting = false;
            MQS.lastRefreshTime = System.currentTimeMillis();
        } else if (requestCode == 999 && resultCode == -100) {
            // With MQS.tradeDays null the activity finishes at once; otherwise the user is asked
            // first.
            if (MQS.tradeDays == null) {
                finish();
            } else {
                showExitDialog();
            }
        } else if (requestCode == 999 && resultCode == 0) {
            MQS.isChartEnabled = false;
            MQS.isReconnecting = false;
            MQS.lastRefreshTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // MQS.currentFragment must be non-null whenever a context menu closes.
        MQS.currentFragment.setupMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.debug("MainActivity", "MainActivity onCreate lan=" + MQS.appResources.getConfiguration().locale);
        // A non-numeric language setting leaves 0 as the fallback.
        int savedLanguage = 0;
        try {
            savedLanguage = Integer.valueOf(AppSettings.language);
        } catch (Exception ignored) {
        }
        AppSettings.applyLanguage(this, savedLanguage);
        MyApplication.getInstance().addActivity(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(connectivityReceiver, filter);

        TfaCommonUtils.initFingerprintState(this);

        MQS.stepSize = 1;

        // Set before the fragment transactions below, which go through MQS.mainActivity.
        MQS.mainActivity = this;
        MQS.currentActivity = this;
        AppLog.currentActivity = this;

        Intent mainIntent = getIntent();
        if (mainIntent != null) {
            // Extras are only read when present, so a missing "loginState" keeps the earlier
            // loginState value.
            if (mainIntent.hasExtra("loginState")) {
                MQS.loginState = mainIntent.getBooleanExtra("loginState", false);
            }
            if (mainIntent.hasExtra("userType")) {
                ServerSession.userType = mainIntent.getIntExtra("userType", 0);
            }
            if (mainIntent.hasExtra("jump2")) {
                String extra = mainIntent.getStringExtra("jump2");
                // This only marks the request; the status is sent later by handleJumpExtra in
                // onResume or by onWindowFocusChanged.
                if (extra.equals("OTPReq")) {
                    otpRequested = true;
                }
            }
            if (!MQS.loginState && MQS.isShMarket) {
                MQS.currentStockCode = "1";
                MQS.refreshShFlag();
            }
            if (MQS.loginState) {//loginState==true
                // topicsPending is raised only for logged-in starts.
                ServerSession.topicsPending = true;
            }
        }

        // Repeated after the intent is read. Unlike currentActivity, foregroundActivity is set
        // only here.
        MQS.mainActivity = this;
        MQS.currentActivity = this;
        AppLog.foregroundActivity = this;

        // Built before the layout is inflated; MenuFragment.initMenu creates its buttons from
        // MQS.chartPageList.
        MenuBuilder.buildMenu(ServerSession.userType);

        contentView = this.getLayoutInflater().inflate(R.layout.activity_main, null, false);
        setContentView(contentView);
        View target = findViewById(R.id.top_line);
        tfaManager = new TfaAuthPopupWindow(this);
        // The TFA popup anchors to the top_line view.
        tfaManager.setAnchorView(target);

        orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);

        // This only warns; the listener is still enabled in onResume.
        if (!orientationListener.canDetectOrientation()) {
            Toast.makeText(this, "Can't Detect Orientation!", Toast.LENGTH_LONG).show();
        }
        AppLogger.debug("Morgan", "mainActivity onCreate contains519=" + MQS.isStreaming);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (AppSettings.settingsLoaded) {
                AppSettings.settingsLoaded = false;
            }
        }
        // A logged-in start after a login redirect shows the disclaimer first, and redirectPending
        // is consumed so that happens once. Otherwise the menu is checked to id 0 when logged out
        // or 12 when logged in, and the menu listener turns that into changeMainMenu2.
        if (MQS.loginState && LoginFragment.redirectPending && Util.shouldShowDisclaimer(this)) {
            LoginFragment.redirectPending = false;
            FragmentTransaction transaction = MQS.mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, new DisclaimerFragment());
            transaction.commit();
        } else {
            if (!MQS.loginState) {
                // menuRadioGroup is static and assigned in MenuFragment.initMenu, so the menu
                // fragment's view must exist by this point.
                MenuFragment.menuRadioGroup.check(0);
            } else {
                MenuFragment.menuRadioGroup.check(12);
            }
        }
        // Runs after the default selection, so id 15 wins when this flag is set. Consumed here, so only
        // the start that follows a language change opens the settings page.
        if (AppSettings.notificationsLoaded) {
            AppSettings.notificationsLoaded = false;
            MenuFragment.menuRadioGroup.check(15);
        }

        if (MQS.isShSymbol) {
            // onStart, which runs next, stops this thread and starts a fresh one.
            msgThread = new ApiMessageThread();
            msgThread.start();
            serverAddress = ServerSession.clientCode;
        }

        // The push token goes to the trade server only when the user is logged in, the token is
        // non-blank and pushEnabled is "Y".
        if (MQS.loginState && !Util.isBlank(MQS.pushToken) && ServerSession.pushEnabled.equals("Y")) {
            ModSettingsRequest request = new ModSettingsRequest();
            Map<String, String> settings = new HashMap<String, String>();
            settings.put("token", MQS.pushToken);
            request.setSettings(settings);
            request.setSessionId(ServerSession.sessionParams.get("sessionId"));
            TradeConnection.sendMessage(request);
        }

        // Consumed here so the success dialog shows only once after a password change.
        if (ChangePasswordPopup.passwordChanged) {
            ChangePasswordPopup.passwordChanged = false;
            showPasswordChangedDialog();
        }

        // Reset to false when the user confirms exit.
        ServerSession.mainActivityStarted = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlertDialogHelper.dismissDialog();
        unregisterReceiver(connectivityReceiver);

        if (tfaManager != null) {
            tfaManager.dismiss();
        }
        if (msgThread != null) {
            // running is cleared before the wake so the thread sees that it should stop.
            msgThread.running = false;
            wakeMsgThread();
        }
        resumed = false;
        if (!ServerSession.tfaRegistrationOpen) {
            TfaCommonUtils.updateForegroundState(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Returning true without calling super keeps the default back handling from running. The
        // user leaves through the logout or exit dialog instead.
        if (msg.getKeyCode() == KeyEvent.KEYCODE_BACK && msg.getAction() == KeyEvent.ACTION_DOWN) {
            if (!tfaManager.isShowing()) {
                // A showing TFA popup, or a true answer from either back handler fragment,
                // suppresses the dialog.
                if ((primaryFragment == null || !primaryFragment.needsRefresh()) && ((secondaryFragment == null || !secondaryFragment.isBackHandled()))) {
                    if (MQS.loginState) {
                        LogoutDialogs.showLogoutConfirm();
                    } else {
                        showExitDialog();
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    boolean hasPendingRequest = false;

    String serverAddress = null;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes handleJumpExtra read this new intent instead of the launching one.
        setIntent(intent);
        if (intent != null && intent.getAction() != null && intent.getAction().equals("TFARegistration_Activate_Status")) {
            // The TFA activation status goes to the login fragment registered through
            // setLoginFragment.
            loginFragment.handleLoginResult(intent.getStringExtra("tfaStatus"));
        } else {
            handleJumpExtra();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
        // Disabled here and enabled in onResume, so sideways turns launch landscape screens only
        // while this activity is in front.
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resetRelaunchCount();
        int language = 0;
        try {
            language = Integer.valueOf(AppSettings.language);
        } catch (Exception ignored) {
        }
        // The language is applied to the application context on every resume, so a change made on
        // another screen takes effect here.
        AppSettings.applyLanguage(MQS.appContext, language);
        orientationListener.enable();
        handleJumpExtra();

        resumed = true;
        foreground = true;

        // appForeground is consumed, so the status is sent once each time the flag is raised while
        // logged out.
        if (!MQS.loginState && TfaCommonUtils.appForeground) {
            TfaApi.sendLoginStatus("MainActivity", "deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId), mainHandler);
            TfaCommonUtils.appForeground = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Any running thread is stopped before the new one starts, so only one stays active.
        if (MQS.isShSymbol) {
            if (msgThread != null) {
                msgThread.running = false;
                wakeMsgThread();
            }
            msgThread = new ApiMessageThread();
            msgThread.start();
        }
    }

    @Override

    protected void onStop() {
        super.onStop();
        // The thread is stopped while the activity is not visible and recreated by onStart.
        if (msgThread != null) {
            AppLogger.info("MainActivity", "Stop msgThread thread");
            msgThread.running = false;
            wakeMsgThread();
        }

        TfaCommonUtils.checkAppInBackground(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // otpRequested is set from the "OTPReq" extra in onCreate. The status is sent at the
            // first focus gain and then cleared, unless the jump handling has already sent it.
            if (otpRequested) {
                otpRequested = false;
                TfaApi.sendLoginStatus("MainActivity", "deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId), mainHandler);
            }
        }
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        private ActivityHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The weak reference lets the activity be collected while messages are still queued;
            // messages arriving after that are dropped.
            MainActivity mainActivity = activityRef.get();
            if (mainActivity == null) {
                return;
            }
            String content = (String) message.obj;
            // Only message 71 is handled. The TFA popup is shown when credentials are stored,
            // returnCode is "0" and the "os" field is present; a parse error is printed and
            // nothing is shown.
            if (message.what == 71) {
                JsonObject status;

                try {
                    status = new JsonObject(content);
                    if (TfaCommonUtils.hasStoredCredentials(mainActivity)) {

                        String returnCode = status.getString("returnCode");
                        if (returnCode.equals("0")) {
                            String statusCode = status.getString("os");
                            if (statusCode != null) {
                                mainActivity.showTfaPopup(content);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
