/*
 * Runs the login screen of a trading app. It collects credentials either on a plain username and
 * password form or on a form tied to stored two-factor credentials. It checks the network, root
 * status and permissions, then posts a login request; LoginHandler parses the JSON reply on the
 * main thread and handleLoginJson loads it into ServerSession. Depending on the reply, the user
 * may then pass through two-factor dialogs, first-login or password-expiry prompts, or device
 * registration. Afterwards the accountInfo push starts a quote-server login on a worker thread
 * that reports numbered steps to stepHandler. enterMainIfReady restarts MainActivity only when
 * loginStepDone, accountsLoaded and authenticated are all true and loginInProgress is false.
 */
package app.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.talrotia.android.MainActivity;
import com.talrotia.android.MenuFragment;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.AccountResponse;
import com.telvezo.nstd.msg.ChangePasswordResponse;
import com.telvezo.nstd.msg.ConnectionUpdate;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.TOTPAuthResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.tfa.MyGeoLocation;
import com.telvezo.tfa.TFARegistration;
import com.telvezo.tfa.TfaApi;
import com.telvezo.tfa.TfaAuthDialog;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.tfa.TotpGeneratorPopup;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import json.JsonArray;
import json.JsonObject;
import app.net.AlertNotifier;
import app.net.AlarmScheduler;
import app.net.HttpHelper;
import app.net.NetworkConfig;
import app.net.PermissionHelper;
import app.net.PollingScheduler;
import app.fragment.RefreshContentFragment;
import app.ipo.IpoDisclaimerFragment;
import app.popup.ChangePasswordPopup;
import app.popup.TradeMultiMsgDialog;
import quote.QuoteItem;
import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.totp.TotpGenerator;
import app.trade.AesCipher;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;
import auth.fingerprint.FingerprintDialog;
import org.json.JSONException;
import app.quote4.AppLogger;
import app.quote4.ConfigLoader;
import app.quote4.Digest;
import app.quote4.TradeConfig;

/**
 * Extends RefreshContentFragment so that trade messages reach processMessage. onCreateView
 * registers for the accountInfo, connection and totpAuth types, and onDetach unregisters them.
 * Many fields are static, so their values outlive this instance and carry over to the next login
 * attempt in the same process.
 */
public class LoginFragment extends RefreshContentFragment {
    private static final String TAG = "LoginFragment";
    /**
     * Set to true once the server and any two-factor step have accepted the user, and required by
     * enterMainIfReady. startLogin sets it back to false at the start of each attempt, and
     * openTfaRegistration does the same before leaving for registration.
     */
    public static boolean authenticated = false;
    /**
     * Hold the last returnCode and returnMsg from a login reply or account-info response. The
     * error cases of stepHandler read them to build alert text; handleAccountInfo sets the message
     * to null, so the text then comes from the code alone.
     */
    public static AtomicReference<String> returnCodeRef = new AtomicReference<String>();
    public static AtomicReference<String> returnMsgRef = new AtomicReference<String>();
    /**
     * Product id taken from the quote-server reply in loginQuoteServer and copied into
     * ServerSession.productId. Its value picks one of three quote-login branches and decides
     * whether enterMainIfReady schedules polling.
     */
    public static String productId = "";
    public static String loginType = null;
    /**
     * Set to true by each successful quote-login branch, and set to false when the user opens the
     * disclaimer from this screen.
     */
    public static boolean redirectPending = false;
    public static boolean hideTradeNotice = false;
    /**
     * Both are filled from the login reply by handleLoginJson. Each defaults to -1 when the field
     * is missing, and a bad pwdExpDays is also swallowed as -1. A positive value selects the
     * expiry or the reminder dialog in the post-login prompt chain.
     */
    static int pwdExpireDays = 0;
    static int pwdRemindDays = 0;
    /**
     * Set from the reply's firstLogin field; "Y" forces a password change before entry. Several
     * callbacks call equals on it directly, so they rely on handleLoginJson having run first in
     * this process.
     */
    static String firstLogin = null;
    /**
     * Two-factor status from the login reply, defaulting to "R" when the reply has no
     * tfAuthStatus. After a password prompt, "ND" and "R" let the user enter directly, and any
     * other value sends them to TFARegistration.
     */
    static String tfaStatus = null;
    /**
     * When true, the prompt chain shows the three-button extension dialog (change, skip or extend)
     * instead of the plain expiry dialog or the forced change popup.
     */
    private static boolean passwordExtEnabled = false;
    /**
     * Set to true each time a reply arrives as loginResultWhat. In the non-two-factor branch of
     * handleLoginJson it then suppresses the expiry and reminder prompts, though not the
     * first-login one. The field is static, so this holds for later logins in the same process.
     */
    private static boolean skipPwdPrompt = false;
    /**
     * Popup that shows the current TOTP code, anchored at topLine when the generate-TOTP group is
     * tapped.
     */
    TotpGeneratorPopup tfaHelper;
    ImageView logoView;
    View topLine;

    private View rootView;
    private Button confirmButton;
    private EditText usernameInput;
    private EditText passwordInput;
    private CheckBox rememberCheckBox;
    private TextView rememberLabel;
    private TextView messageView;
    private TextView versionView;
    private TextView disclaimerView;
    private RelativeLayout loginGroup;     //登入介面layout
    private LinearLayout totpGenerateGroup; //產生TOTP按鈕的整體layout
    private RelativeLayout totpLoginGroup;//TOTP登入介面layout
    private LinearLayout fingerprintGroup; //指紋登入按鈕的整體layout
    private LinearLayout tfaFingerprintGroup; //Fingerprint按鈕的整體layout
    private View dividingLine;//分隔線
    private TextView dividingText;//分隔文字
    private TextView fingerprintText;
    private EditText totpPasswordInput;//TOTP登入的密碼輸入
    private TextView totpGreeting;//TOTP登入的歡迎文字
    private Button totpConfirmButton;//TOTP登入的確認按鈕

    /**
     * Disclaimer versions from the version file: the raw strings and their parsed integers. They
     * are published to DisclaimerFragment and IpoDisclaimerFragment as latestVersion.
     */
    String disVersion, ipoDisVersion;
    int disVer, ipoDisVer;

    /**
     * serverCategory is the raw "|"-separated list from comm.properties, and serverCategories is
     * that list split. serverIndex is the next index selectServer will try; callers pass
     * serverIndex++, so the first attempt uses 0 and each retry moves one entry on.
     */
    private String serverCategory;
    private String[] serverCategories;
    private int serverIndex;
    private SharedPreferences prefs;
    /**
     * Self-reference set in onCreateView. The disclaimer click passes it to
     * DisclaimerFragment.newInstance and MainActivity.setLoginFragment receives it.
     */
    private LoginFragment fragment = null;


    /**
     * Named step codes handled by stepHandler. The other steps (1 to 5, 14 to 18 and 20) are sent
     * as plain literals.
     */
    final private int stepLoadAccount = 7, stepDone = 8, stepServerError = 6, stepApiError = 9, stepRetryServer = 10, stepFirstLogin = 11;

    private String loginId;
    private String loginPassword;
    private String appVersion = "1.9";
    private String lastError = "";
    private int userType = 0;
    /**
     * loginInProgress is true while a password prompt is pending; it blocks enterMainIfReady and
     * the loading overlay in steps 3 and 4. loginStepDone marks the quote-server step as finished,
     * and accountsLoaded marks account info as processed. All three are cleared before each
     * attempt.
     */
    boolean loginInProgress = false;
    boolean loginStepDone = false, accountsLoaded = false;
    /**
     * Message code for the disclaimer-version reply. LoginHandler has no branch for 941, so the
     * reply falls through to its last else branch, which parses disclaimer versions.
     */
    final int disVersionMsgWhat = 941;
    private boolean rememberPwd = false;
    /**
     * Set to true together with loginInProgress whenever the first-login path is taken.
     */
    boolean skipPrompts = false;

    TfaAuthDialog tfaDialog;
    /**
     * True from show() of a two-factor dialog until one of its callbacks dismisses it. While it is
     * set, step 4 does not raise the loading overlay.
     */
    private boolean tfaInProgress = false;

    //TOTP登入畫面的開關
    private boolean totpMode = false;

    //登入時的handler
    final int loginResultWhat = 67;
    /**
     * Message codes understood by LoginHandler. A geolocation result arrives as the literal 72,
     * and any unmatched code is parsed as disclaimer-version JSON.
     */
    final int totpResultWhat = 65;
    final int certErrorWhat = 69;
    final int osResultWhat = 71;
    final int changePwdWhat = 73;
    final int backgroundWhat = 77;
    ChangePasswordPopup pwdChangeHelper;
    /**
     * Set only by a successful fingerprint check. It makes startLogin, or the later geolocation
     * result, call sendTotpLogin instead of sendLoginRequest, and it is cleared right after that
     * call.
     */
    boolean fingerprintLogin = false;
    /**
     * userId from the login reply. It is sent as the only field of the password-extension request.
     */
    String userId = "";

    /**
     * Coordinates appended to the login bodies without URL encoding. They come from a geolocation
     * result in the form "lat|lon", or are empty strings when TfaCommonUtils.pendingFlag is false.
     */
    String latitude;
    String longitude;

    /**
     * Target for the replies of TfaApi requests, for geolocation results and for the
     * disclaimer-version thread. The no-argument Handler constructor binds it to the looper of the
     * thread that creates the fragment.
     */
    public LoginHandler loginHandler = new LoginHandler(this);
    /**
     * Armed by startLogin. The first non-zero connection update afterwards clears it and reports
     * step 18, so each attempt raises at most one connection alert.
     */
    private AtomicBoolean pendingConnectionCheck = new AtomicBoolean(false);

    /**
     * Static so that it holds no implicit reference to the fragment; it reaches the fragment
     * through a WeakReference and dispatches on msg.what.
     */
    private static class LoginHandler extends Handler {
        private final WeakReference<LoginFragment> fragmentRef;

        private LoginHandler(LoginFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginFragment fragment = fragmentRef.get();
            // Reply to a password or TOTP login. authenticated and skipPwdPrompt are set before
            // the return code is examined; startLogin clears authenticated at the next attempt.
            if (msg.what == fragment.loginResultWhat) {
                String returnString = (String) msg.obj;
                try {
                    JsonObject jsonResult = new JsonObject(returnString);
                    TfaCommonUtils.updateTfaLoginData(fragment.getActivity());
                    authenticated = true;
                    skipPwdPrompt = true;
                    fragment.handleLoginJson(jsonResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(fragment.getActivity(), "Post Error", Toast.LENGTH_SHORT).show();
                    fragment.showMessage("");
                    fragment.setFormEnabled(true);
                    fragment.serverIndex = 0;
                    LogoutDialogs.dismissLoading();
                    fragment.clearInputs();
                }
            } else if (msg.what == fragment.totpResultWhat) {
                String returnString = (String) msg.obj;
                try {
                    JsonObject jsonResult = new JsonObject(returnString);
                    String returnCode = jsonResult.getString("returnCode");
                    if (!returnCode.equals("0")) {
                        String title = fragment.getString(R.string.tfa_common_error_title);
                        // Builds the alert text from msgType, the return code and the server's own
                        // returnMsg, which resolveMessage receives as its last argument.
                        String content = ReturnCodeMessages.resolveMessage(
                                jsonResult.getString("msgType"),
                                returnCode,
                                fragment.getResources(),
                                jsonResult.getString("returnMsg")
                        );

                        TfaCommonUtils.showAlertDialog(fragment.getActivity(), title, content,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fragment.resetLoginForm();
                                    }
                                }
                        );
                    } else {
                        TfaCommonUtils.updateTfaLoginData(fragment.getActivity());
                        // The chain checks first login, then expiry, then the reminder, and enters
                        // only when none applies. Example: firstLogin "N", pwdExpireDays -1 and
                        // pwdRemindDays 3 show the reminder dialog; with pwdExpireDays 5 the
                        // expiry prompt wins instead.
                        if (firstLogin.equals("Y")) {
                            fragment.loginInProgress = true;
                            fragment.skipPrompts = true;
                            if (passwordExtEnabled)
                                fragment.showPwdExtensionDialog(pwdExpireDays, 0);
                            else
                                fragment.pwdChangeHelper.show(false, fragment.topLine);
                        } else if (pwdExpireDays > 0) {
                            fragment.loginInProgress = true;
                            if (passwordExtEnabled)
                                fragment.showPwdExtensionDialog(pwdExpireDays, 1);
                            else
                                fragment.showPwdExpiryDialog(pwdExpireDays);
                        } else if (pwdRemindDays > 0) {
                            fragment.loginInProgress = true;
                            fragment.showPwdRemindDialog();
                        } else {
                            fragment.loginInProgress = false;
                            authenticated = true;
                            fragment.awaitAndEnterLogin();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(fragment.getActivity(), "Post Error", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == fragment.certErrorWhat) {
                String returnString = (String) msg.obj;

                try {
                    if (returnString.equals("Invalid certificate")) {
                        fragment.showMessage("");
                        fragment.showAlert(MQS.appResources.getString(R.string.checkversion_error_title),
                                MQS.appResources.getString(R.string.cert_pinning_failed));
                        fragment.setFormEnabled(true);
                        fragment.serverIndex = 0;
                        LogoutDialogs.dismissLoading();
                        fragment.clearInputs();
                        TfaCommonUtils.removePref(fragment.getActivity(), "Set-Cookie");
                    } else {
                        JsonObject jsonResult = new JsonObject(returnString);
                        fragment.handleLoginJson(jsonResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(fragment.getActivity(), "Post Error", Toast.LENGTH_SHORT).show();
                    fragment.showMessage("");
                    fragment.setFormEnabled(true);
                    fragment.serverIndex = 0;
                    LogoutDialogs.dismissLoading();
                    fragment.clearInputs();
                    TfaCommonUtils.removePref(fragment.getActivity(), "Set-Cookie");
                }
            } else if (msg.what == fragment.osResultWhat) {
                String returnString = (String) msg.obj;
                try {
                    JsonObject jsonObject = new JsonObject(returnString);
                    String returnCode = jsonObject.getString("returnCode");

                    if (returnCode.equals("0") && jsonObject.getString("os") != null) {
                        MainActivity mainActivity = (MainActivity) fragment.getActivity();
                        mainActivity.showTfaPopup(returnString);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == fragment.changePwdWhat) {
                String returnString = (String) msg.obj;
                LogoutDialogs.dismissLoading();
                try {
                    JsonObject jobj = new JsonObject(returnString);
                    String returnCode = jobj.getString("returnCode");
                    String returnMsg = jobj.getString("returnMsg");
                    if (returnCode.equals("0")) {
                        fragment.loginInProgress = false;
                        if (tfaStatus.equals("ND") || tfaStatus.equals("R")) {
                            LogoutDialogs.showLoading(0);
                            authenticated = true;
                            fragment.awaitAndEnterLogin();
                            fragment.enterMainIfReady();
                        } else {
                            fragment.openTfaRegistration(tfaStatus);
                        }
                    } else {
                        fragment.resetLoginState();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    fragment.resetLoginState();
                }
            } else if (msg.what == 72) {
                String content = (String) msg.obj;
                // Drops the last child of loginGroup, the group startGeoLocation hands to
                // MyGeoLocation, before the result is read.
                fragment.loginGroup.removeViewAt(fragment.loginGroup.getChildCount() - 1);
                if (content.equals("-1")) {
                    fragment.showMessage("");
                    fragment.setFormEnabled(true);
                    fragment.serverIndex = 0;
                    LogoutDialogs.dismissLoading();
                } else {
                    fragment.latitude = content.substring(0, content.indexOf("|"));
                    fragment.longitude = content.substring(content.indexOf("|") + 1, content.length());
                    if (fragment.fingerprintLogin) {
                        fragment.sendTotpLogin();
                        fragment.fingerprintLogin = false;
                    } else {
                        fragment.sendLoginRequest();
                    }
                }
            } else if (msg.what == fragment.backgroundWhat) {
                BitmapDrawable background = (BitmapDrawable) msg.obj;
                fragment.rootView.setBackground(background);
            } else {
                try {
                    JsonObject jsResult = new JsonObject((String) msg.obj);
                    fragment.disVersion = jsResult.getString("disVer");
                    fragment.disVer = Integer.valueOf(fragment.disVersion);
                    DisclaimerFragment.latestVersion = fragment.disVer;
                    fragment.ipoDisVersion = jsResult.getString("ipoDisVer");
                    fragment.ipoDisVer = Integer.valueOf(fragment.ipoDisVersion);
                    IpoDisclaimerFragment.latestVersion = fragment.ipoDisVer;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a new list that is empty for a null or empty array. Elements whose getString throws
     * are skipped, so the list can be shorter than the array.
     */
    private List<String> jsonArrayToList(JsonArray array) {
        List<String> stringList = new ArrayList<String>();

        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    stringList.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringList;
    }

    /**
     * Shows the loading overlay and then checks the index. An index past the last category reports
     * stepServerError, and only category "1" starts a login. Example with "1|2": index 0 logs in,
     * index 1 does nothing further, and index 2 reports the server error.
     */
    private void selectServer(int idx) {
        LogoutDialogs.showLoading(0);
        AppLogger.log(TAG, "selectLogin server = " + idx);
        if (idx > serverCategories.length - 1) {
            sendStep(stepServerError);
            return;
        } else {
            AppLogger.log(TAG, "sc[index] = " + serverCategories[idx]);
            if (serverCategories[idx].equals("1")) {
                startLogin();
            }
        }
    }

    /**
     * Posts the step to stepHandler, so worker threads such as loginQuoteServer can trigger UI
     * changes that then run on the handler's looper.
     */
    private void sendStep(int step) {
        stepHandler.sendEmptyMessage(step);
    }

    /**
     * Locks or unlocks both forms and the menu radio group, which also keeps navigation away
     * during a login. Focus is requested on the TOTP password field only when enabling.
     */
    private void setFormEnabled(boolean flag) {
        confirmButton.setEnabled(flag);
        usernameInput.setEnabled(flag);
        passwordInput.setEnabled(flag);
        totpPasswordInput.setFocusableInTouchMode(flag);
        totpPasswordInput.setFocusable(flag);
        if (flag) totpPasswordInput.requestFocus();
        totpConfirmButton.setEnabled(flag);
        MenuFragment.menuRadioGroup.setCheckedEnabled(flag);
    }

    /**
     * Builds the e-mail view of the auth dialog and sets its timeout from TfaApi.tfaLoginTime and
     * the server's authTimeoutDuration. When it finishes it resets the form, adding a timeout
     * alert when authMobile is true; continuing runs the prompt chain. Its register callback does
     * nothing.
     */
    private void startTfaAuth(String authTimeoutDuration, String totpPrefix, String authType) {
        TfaAuthDialog.AuthBuilder builder = new TfaAuthDialog.AuthBuilder(getActivity());
        tfaDialog = builder.createEmailView(totpPrefix, authType);
        long timeout = TfaCommonUtils.timeDifference(TfaApi.tfaLoginTime, authTimeoutDuration);
        tfaDialog.setTimeoutMillis(timeout);
        tfaDialog.setListener(new TfaAuthDialog.AuthCallback() {
            @Override
            public void onAuthFinished(boolean authMobile) {
                if (authMobile) {
                    TfaCommonUtils.showAlertDialog(getActivity(),
                            getActivity().getString(R.string.tfa_auth_wait_timeout),
                            getActivity().getString(R.string.tfa_auth_wait_timeout_content),
                            null
                    );
                }
                tfaDialog.dismiss();
                tfaInProgress = false;
                resetLoginForm();
            }

            @Override
            public void onRegisterRequested() {
            }

            @Override
            public void onContinueRequested() {
                tfaDialog.dismiss();
                tfaInProgress = false;
                if (firstLogin.equals("Y")) {
                    loginInProgress = true;
                    skipPrompts = true;
                    if (passwordExtEnabled)
                        showPwdExtensionDialog(pwdExpireDays, 0);
                    else
                        pwdChangeHelper.show(false, topLine);
                } else if (pwdExpireDays > 0) {
                    loginInProgress = true;
                    if (passwordExtEnabled)
                        showPwdExtensionDialog(pwdExpireDays, 1);
                    else
                        showPwdExpiryDialog(pwdExpireDays);
                } else if (pwdRemindDays > 0) {
                    loginInProgress = true;
                    showPwdRemindDialog();
                } else {
                    loginInProgress = false;
                    authenticated = true;
                    awaitAndEnterLogin();
                }
            }
        });
        tfaDialog.show();
        tfaDialog.startTimer();
        // Set after show() and startTimer(); each callback clears it again when it dismisses the
        // dialog.
        tfaInProgress = true;
    }

    /**
     * Same layout as startTfaAuth, but with the mobile view. Here the register callback opens
     * TFARegistration with the given status, and continuing first refreshes the stored two-factor
     * login data before running the prompt chain.
     */
    private void startTfaRegister(String tfaStatus, String authTimeoutDuration) {
        TfaAuthDialog.AuthBuilder builder = new TfaAuthDialog.AuthBuilder(getActivity());
        tfaDialog = builder.createMobileView();
        long timeout = TfaCommonUtils.timeDifference(TfaApi.tfaLoginTime, authTimeoutDuration);
        tfaDialog.setTimeoutMillis(timeout);
        tfaDialog.setListener(new TfaAuthDialog.AuthCallback() {
            @Override
            public void onAuthFinished(boolean authMobile) {
                if (authMobile) {
                    TfaCommonUtils.showAlertDialog(getActivity(),
                            getActivity().getString(R.string.tfa_auth_wait_timeout),
                            getActivity().getString(R.string.tfa_auth_wait_timeout_content),
                            null
                    );
                }
                tfaDialog.dismiss();
                tfaInProgress = false;
                resetLoginForm();
            }

            @Override
            public void onRegisterRequested() {
                tfaDialog.dismiss();
                tfaInProgress = false;
                openTfaRegistration(tfaStatus);
            }

            @Override
            public void onContinueRequested() {
                tfaDialog.dismiss();
                tfaInProgress = false;
                TfaCommonUtils.updateTfaLoginData(getActivity());
                if (firstLogin.equals("Y")) {
                    loginInProgress = true;
                    skipPrompts = true;
                    if (passwordExtEnabled)
                        showPwdExtensionDialog(pwdExpireDays, 0);
                    else
                        pwdChangeHelper.show(false, topLine);
                } else if (pwdExpireDays > 0) {
                    loginInProgress = true;
                    if (passwordExtEnabled)
                        showPwdExtensionDialog(pwdExpireDays, 1);
                    else
                        showPwdExpiryDialog(pwdExpireDays);
                } else if (pwdRemindDays > 0) {
                    loginInProgress = true;
                    showPwdRemindDialog();
                } else {
                    loginInProgress = false;
                    authenticated = true;
                    awaitAndEnterLogin();
                }
            }
        });
        tfaDialog.show();
        tfaDialog.startTimer();
        tfaInProgress = true;
    }

    /**
     * Runs on a new thread and returns at once. When TradeConnection.sessionReady turns true it
     * starts the session and clears the flag, so the next login waits for a fresh ready signal.
     * Callers that also call enterMainIfReady depend on that method's own flag checks.
     */
    private void awaitAndEnterLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // busy-waits until the trade connection is ready
                while (!TradeConnection.sessionReady.get()) ;
                TradeConnection.startSession();
                TradeConnection.sessionReady.set(false);
            }
        }).start();
    }

    /**
     * Shows the TOTP form when stored two-factor credentials exist and the plain form otherwise,
     * and records the choice in totpMode. It also attaches messageView below whichever group is
     * visible.
     */
    private void updateTfaView() {
        if (TfaCommonUtils.hasStoredCredentials(getActivity())) {
            //TOTP登入的畫面
            totpMode = true;
            loginGroup.setVisibility(View.GONE);
            totpLoginGroup.setVisibility(View.VISIBLE);
            totpGreeting.setText(
                    new StringBuilder()
                            .append(getString(R.string.tfa_login_username_hello))
                            .append(", ")
                            .append(TfaCommonUtils.getPref(getActivity(), "userName"))
                            .toString()
            );
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
            // addRule changes the existing layout params in place, and the new position applies at
            // the next layout pass.
            params.addRule(RelativeLayout.BELOW, R.id.totpLoginGroup);

            //TOTP登入畫面中的「取得totp按鈕」區塊
            totpGenerateGroup.setVisibility(View.VISIBLE);

            //是否顯示「指紋登入按鈕」
            if (TfaCommonUtils.secureModeEnabled && TfaCommonUtils.fingerprintReady && TfaCommonUtils.fingerprintEnabled) {
                fingerprintGroup.setVisibility(View.VISIBLE);
            } else {
                fingerprintGroup.setVisibility(View.GONE);
            }
        } else {
            //傳統登入的畫面
            totpMode = false;
            loginGroup.setVisibility(View.VISIBLE);
            totpLoginGroup.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.loginGroup);

            totpGenerateGroup.setVisibility(View.GONE);

            //是否顯示「指紋登入按鈕」
            if (fingerprintGroup.getVisibility() == View.VISIBLE) {
                fingerprintGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a quote product id into three MQS flags, all cleared first. Examples: "13" sets
     * connected only; "15" sets connected and portrait; "41" sets connected and streaming; "44"
     * sets all three; "53" sets streaming only; "2" and "" leave all three false.
     */
    private void setQuoteModeFlags(String mode) {
        MQS.isStreaming = false;
        MQS.isConnected = false;
        MQS.isPortrait = false;

        // Only ids other than "2" and "" are parsed as numbers here, and only values from 11 to 22
        // count as connected quote modes.
        if (!mode.equals("2") && !mode.equals("")) {
            if (Integer.valueOf(mode) >= 11 && Integer.valueOf(mode) <= 22) {
                MQS.isConnected = true;
                if (mode.equals("12") || mode.equals("15") || mode.equals("17") || mode.equals("20"))
                    MQS.isPortrait = true;
            }
        }
        if (mode.equals("41") || mode.equals("43") || mode.equals("45")) {
            MQS.isConnected = true;
            MQS.isStreaming = true;
        }
        if (mode.equals("42") || mode.equals("44")) {
            MQS.isStreaming = true;
            MQS.isConnected = true;
            MQS.isPortrait = true;
        }
        if (mode.equals("53")) {
            MQS.isStreaming = true;
        }
    }

    /**
     * Clears both password fields but keeps the username, so a retry only needs the password typed
     * again.
     */
    private void clearInputs() {
        passwordInput.setText(null);
        totpPasswordInput.setText(null);       //TOTP登入的密碼輸入欄
    }

    private void showMessage(String message) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * Full reset after a cancelled or failed two-factor step. Beyond resetLoginState it clears the
     * passwords, hides the loading overlay and sets TradeConnection.logoutPending.
     */
    private void resetLoginForm() {
        showMessage("");
        setFormEnabled(true);
        clearInputs();
        loginInProgress = false;
        loginStepDone = false;
        accountsLoaded = false;
        serverIndex = 0;
        LogoutDialogs.dismissLoading();
        TradeConnection.logoutPending = true;
        LogoutDialogs.resetLoginUi();     //重製介面
    }

    /**
     * Lighter reset used after a failed password change. The typed inputs stay and the loading
     * overlay is not dismissed here.
     */
    private void resetLoginState() {
        showMessage("");
        setFormEnabled(true);
        loginInProgress = false;
        loginStepDone = false;
        accountsLoaded = false;
        serverIndex = 0;
        LogoutDialogs.resetLoginUi();     //重製介面
    }

    /**
     * Handles login steps on the looper of the thread that creates the fragment. Steps 2 and 10
     * try the next server, 3 and 4 show progress text, and 5, 7 and 8 finish the quote step with
     * userType 3, 2 or 1. The remaining cases are errors: they reset serverIndex, show an alert
     * and mostly re-enable the form.
     */
    Handler stepHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Quote server login failed
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.checkversion_error_title),
                            MQS.appResources.getString(R.string.login_quote_server_failed));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    // A failed quote login also drops a live trade connection, so the next attempt
                    // starts with none.
                    if (TradeConnection.isConnected())
                        TradeConnection.resetWithoutFragments();
                    break;

                case 2:
                    // Passes the current index and advances the field, so the next retry moves to
                    // the following category.
                    selectServer(serverIndex++);
                    break;

                case 3://顯示載入中的字樣
                    showMessage(MQS.appResources.getString(R.string.login_loading_data));
                    // While a password prompt is open, loginInProgress keeps the overlay down so
                    // it does not cover the dialog.
                    if (!loginInProgress)
                        LogoutDialogs.showLoading(R.string.login_success_redirect);   //顯示loading的畫面
                    break;

                case 4://顯示成功的字樣
                    showMessage(MQS.appResources.getString(R.string.login_success_redirect));
                    // The success overlay appears only once authenticated is set, no prompt is
                    // pending and no two-factor dialog is open.
                    if (!loginInProgress && authenticated && !tfaInProgress)
                        LogoutDialogs.showLoading(R.string.login_success_redirect);   //顯示loading的畫面
                    break;

                // Sent by loginQuoteServer when the streaming session starts. userType 3 is passed
                // to MainActivity through the intent extras.
                case 5:
                    userType = 3;
                    loginStepDone = true;
                    enterMainIfReady();
                    break;

                case stepServerError:
                    //以error的code導到初始頁面，並送出error訊息提醒
                    serverIndex = 0;
                    showMessage("");
                    // The alert text comes from the code and message stored by the last reply, for
                    // example returnCode "1" from handleLoginJson.
                    showAlert(MQS.appResources.getString(R.string.checkversion_error_title), ReturnCodeMessages.getNoTradeMessage(returnCodeRef.get(), MQS.appResources, returnMsgRef.get()));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    if (TradeConnection.isConnected())
                        TradeConnection.resetWithoutFragments();
                    break;

                // Step for product "1"; userType 2 ends up in the intent built by
                // enterMainIfReady.
                case stepLoadAccount:
                    userType = 2;
                    loginStepDone = true;
                    enterMainIfReady();
                    break;

                // Step for product "3"; userType 1 ends up in the same intent.
                case stepDone:
                    userType = 1;
                    loginStepDone = true;
                    enterMainIfReady();
                    break;

                case stepApiError:
                    //以錯誤的API版本轉跳到初始頁面，並送出提醒訊息
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.checkversion_title), MQS.appResources.getString(R.string.checkapiversion_E));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    break;

                case stepRetryServer:
                    AppLogger.log(TAG, "server currentIndex = " + serverIndex);
                    selectServer(serverIndex++);
                    break;

                case stepFirstLogin:
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.firstlogin_message_title), MQS.appResources.getString(R.string.firstlogin_message_content));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    break;

                case 14:
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.checkversion_title), MQS.appResources.getString(R.string.checkversion_D));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    break;

                // Reached for returnCode "7"; the alert is built from the stored code and message
                // in the same way as the server-error case.
                case (15):
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.checkversion_title), ReturnCodeMessages.getNoTradeMessage(returnCodeRef.get(), MQS.appResources, returnMsgRef.get()));
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    break;

                // Reached for unrecognised login codes and for failed account-info responses.
                case (16):
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.login_error_title), ReturnCodeMessages.getNoTradeMessage(returnCodeRef.get(), MQS.appResources, returnMsgRef.get()));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    break;

                // Counts only while TradeConnection still waits for account info, and then tries
                // to enter.
                case 17:
                    if (TradeConnection.accountInfoPending) {
                        accountsLoaded = true;
                        enterMainIfReady();
                    }
                    break;

                // Step 18 comes from handleConnectionUpdate.
                case 18:
                    // Connection failed; roll back login UI
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.login_error_title), MQS.appResources.getString(R.string.connection_fail));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    break;

                // Step 20 comes from loginQuoteServer when the HTTP reply is the text
                // "Quote_Server_Timeout".
                case 20:
                    // Quote server timeout error
                    serverIndex = 0;
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.checkversion_error_title), MQS.appResources.getString(R.string.login_quote_server_timeout));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    if (TradeConnection.isConnected())
                        TradeConnection.resetWithoutFragments();
                    break;

                // Any step code without its own case shows the generic unknown-error alert.
                default:
                    showMessage("");
                    showAlert(MQS.appResources.getString(R.string.login_error_title), MQS.appResources.getString(R.string.login_error_unknow));
                    setFormEnabled(true);
                    LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                    break;
            }
        }
    };

    /**
     * Takes the window token from passwordInput; any view in the same window would do, and this
     * one exists in both layouts.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) MQS.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * isRememberPwd "Y" turns on password saving; nothing here sets it back to false.
     * server_category holds the "|"-separated categories that selectServer walks through.
     */
    private void loadCommConfig() {
        Map<String, String> config = ConfigLoader.loadConfig("comm.properties");
        if ("Y".equals(config.get("isRememberPwd"))) rememberPwd = true;
        serverCategory = config.get("server_category");
    }

    /**
     * Fills the form from the PrefsETrade preferences. The key "isCheckBoxChedked" must keep
     * exactly the spelling that handleLoginJson writes. It then focuses the first field still to
     * be filled and resets the attempt state.
     */
    private void restoreSavedLogin() {
        loadCommConfig();

        //勾選紀錄密碼或用戶名
        if (rememberPwd)
            rememberLabel.setText(R.string.login_remember_password);
        else
            rememberLabel.setText(R.string.login_remember_username);

        // split takes a regular expression, so the bar is escaped; "1|1" becomes {"1","1"}.
        serverCategories = serverCategory.split("\\|");
        prefs = MQS.appContext.getSharedPreferences("PrefsETrade", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("loginId")) {
            String savedLoginId = prefs.getString("loginId", null);
            String savedPassword = prefs.getString("loginPWD", null);
            Boolean isCheckBoxChecked = prefs.getBoolean("isCheckBoxChedked", false);
            if (savedLoginId != null) {
                // With a saved id and password and password saving on, both fields are filled and
                // the box is checked. With only the id, it is filled when the box was checked or
                // password saving is on.
                if (savedPassword != null && rememberPwd) {
                    usernameInput.setText(savedLoginId);
                    passwordInput.setText(savedPassword);
                    rememberCheckBox.setChecked(true);
                } else if (isCheckBoxChecked || rememberPwd) {
                    usernameInput.setText(savedLoginId);
                    rememberCheckBox.setChecked(isCheckBoxChecked);
                } else {
                    rememberCheckBox.setChecked(false);
                }
            }
        } else {
            // With no saved login the box starts checked, and a preset login name is used when one
            // is set.
            rememberCheckBox.setChecked(true);
            if (ServerSession.presetLoginName != null && !ServerSession.presetLoginName.equals("")) {
                usernameInput.setText(ServerSession.presetLoginName);
            }
        }

        // An empty username gets the focus; otherwise the password field of the visible form does,
        // which is why updateTfaView must already have set totpMode.
        if (TextUtils.isEmpty(usernameInput.getText().toString())) {
            usernameInput.setFocusable(true);
            usernameInput.requestFocus();
            ((InputMethodManager) passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            if (totpMode) {
                totpPasswordInput.setFocusable(true);
                totpPasswordInput.requestFocus();
                ((InputMethodManager) totpPasswordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                passwordInput.setFocusable(true);
                passwordInput.requestFocus();
                ((InputMethodManager) passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        serverIndex = 0;
        loginId = "";
        loginPassword = "";
        // Re-taking focus on ACTION_DOWN and returning false lets the EditText still handle the
        // touch itself, for example to place the cursor.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    passwordInput.clearFocus();
                    passwordInput.requestFocus();
                }
                return false;
            }
        });
        usernameInput.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    usernameInput.clearFocus();
                    usernameInput.requestFocus();
                }
                return false;
            }
        });
    }

    /**
     * Looks up the views of both forms and sets the two-factor styling. It then picks the visible
     * form and wires every button, the visibility toggles, the password-change popup and the
     * fingerprint entry.
     */
    private void bindViews(View view) {
        confirmButton = view.findViewById(R.id.btn_confirm);
        usernameInput = view.findViewById(R.id.et_username);
        passwordInput = view.findViewById(R.id.et_password);
        CheckBox pwdVisibleCheckbox = view.findViewById(R.id.password_visible);
        rememberCheckBox = view.findViewById(R.id.cb_remember);
        rememberLabel = view.findViewById(R.id.tv_remember);
        messageView = view.findViewById(R.id.tv_msg);
        versionView = view.findViewById(R.id.tv_version);
        disclaimerView = view.findViewById(R.id.tv_disclaimer);
        topLine = view.findViewById(R.id.top_line);

        // The quote-mode label is shown only in UAT builds.
        if (ServerSession.isUat) {
            view.findViewById(R.id.tv_quote_mode).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_quote_mode).setVisibility(View.GONE);
        }
        //-----------------TOTP登入---start-----------------
        loginGroup = view.findViewById(R.id.loginGroup);//登入介面的layout
        totpLoginGroup = view.findViewById(R.id.totpLoginGroup);//TOTP登入介面的layout
        totpGreeting = view.findViewById(R.id.totpLogin_greetings);//TOTP登入介面的歡迎問候
        totpPasswordInput = view.findViewById(R.id.totpLogin_pwd);//TOTP登入介面的密碼欄
        TfaCommonUtils.setDrawableColor(getActivity(), totpPasswordInput.getBackground(), R.color.white);
        CheckBox totpPasswordVisibleCheckbox = view.findViewById(R.id.totpPassword_visible);//TOTP登入介面的顯示明碼開關
        totpConfirmButton = view.findViewById(R.id.totpLogin_confirm);//TOTP登入介面的確認按鈕
        totpGenerateGroup = view.findViewById(R.id.login_generateTOTPGroup);

        fingerprintGroup = view.findViewById(R.id.login_supportFingerprintGroup);//指紋登入按鈕的Layout
        tfaFingerprintGroup = view.findViewById(R.id.tfa_setup_fingerprintGroup); // fingerprint enable

        TfaCommonUtils.setDrawableColor(getActivity(), tfaFingerprintGroup.getBackground(), R.color.tfa_bg_color); // fingerprint textarea
        dividingLine = view.findViewById(R.id.tfa_dividing_line_view); // 分隔線
        dividingLine.setBackgroundColor(getResources().getColor(R.color.tfa_bg_color)); // 分隔線顔色
        dividingText = view.findViewById(R.id.tfa_dividing_line_text); // 分隔文字
        TfaCommonUtils.setDrawableColor(getActivity(), dividingText.getBackground(), R.color.tfa_bg_color); // text backgroud color
        fingerprintText = view.findViewById(R.id.tfa_enable_fingerprint_text);
        fingerprintText.setText(R.string.tfa_login_totpLoginbutton_title);
        //第一次進來若有存入設定檔，要先將TOTP登入的畫面打開
        updateTfaView();
        //-----------------TOTP登入---end-----------------

        loginStepDone = false;
        // Opening the disclaimer clears redirectPending and replaces main_content with a
        // DisclaimerFragment that receives this fragment.
        disclaimerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                redirectPending = false;
                androidx.fragment.app.FragmentTransaction transaction = MQS.mainActivity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_content, DisclaimerFragment.newInstance(fragment, false));
                transaction.commit();
            }
        });
        // Clears the flags of the previous attempt first. Then come validation, the root check and
        // the permission check; missing permissions defer the start to onRequestPermissionsResult,
        // which calls selectServer when they are granted.
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard(); //按下登入後，關閉鍵盤(小)
                loginInProgress = false;
                loginStepDone = false;
                accountsLoaded = false;
                if (validateInput()) {
                    //判斷是否越獄
                    if (!Util.isRooted()) {
                        //經過權限的驗證之後，才開始進行登入動作
                        if (PermissionHelper.hasAllPermissions(getActivity())) {
                            selectServer(serverIndex++);
                        } else {
                            // ask Permission
                            requestPermissions(PermissionHelper.getMissingPermissions(), PermissionHelper.LOCATION_REQUEST_CODE);
                        }
                    } else {
                        //不管什麼樣的裝置，越獄之後就不能登入了
                        Util.showWarningDialog(getActivity().getString(R.string.Login_jailbroken_warning_content),
                                getActivity().getString(R.string.Login_jailbroken_warning_title),
                                getActivity()
                        );
                    }
                }
            }
        });
        // The TOTP form takes loginId from the decrypted stored user id, not from a text field.
        // Its password still goes through sendLoginRequest, because fingerprintLogin stays false
        // on this path.
        totpConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(); //按下登入後，關閉鍵盤(小)
                loginInProgress = false;
                loginStepDone = false;
                accountsLoaded = false;
                loginId = TfaCommonUtils.decryptUserId(getContext());
                if (!ServerSession.isNetworkConnected()) {
                    messageView.setText(MQS.appResources.getString(R.string.login_error_net));
                } else if (totpPasswordInput.getText().toString().equals("")) {
                    messageView.setText(MQS.appResources.getText(R.string.login_empty_password));
                } else {
                    // The decryptFailedValue sentinel means the stored id could not be decrypted.
                    // The dialog clears the two-factor data and shows the news page, and the form
                    // is restored for a retry.
                    if (loginId.equals(TfaCommonUtils.decryptFailedValue)) {
                        TfaCommonUtils.showDecryptFailedDialog(getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TfaCommonUtils.clearTfaData(getContext());
                                MQS.showNewsFragment();
                            }
                        });
                        showMessage("");
                        setFormEnabled(true);
                        LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                        clearInputs();
                        return;
                    }

                    loginPassword = totpPasswordInput.getText().toString();
                    setFormEnabled(false);
                    if (!Util.isRooted()) {
                        //經過權限的驗證之後，才開始進行登入動作
                        if (PermissionHelper.hasAllPermissions(getActivity())) {
                            selectServer(serverIndex++);
                        } else {
                            // ask Permission
                            requestPermissions(PermissionHelper.getMissingPermissions(), PermissionHelper.LOCATION_REQUEST_CODE);
                        }
                    } else {
                        //不管什麼樣的裝置，越獄之後就不能登入了
                        Util.showWarningDialog(getActivity().getString(R.string.Login_jailbroken_warning_content),
                                getActivity().getString(R.string.Login_jailbroken_warning_title),
                                getActivity()
                        );
                    }
                }
            }
        });

        // Swapping the transformation method resets the cursor, so it is moved back to the end of
        // the text.
        pwdVisibleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordInput.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        //TOTP登入的密碼顯示開關
        totpPasswordVisibleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                totpPasswordInput.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                totpPasswordInput.setSelection(totpPasswordInput.getText().length());
            }
        });

        // Shows the version label and logo, and sets the background decoded by loadBackground.
        versionView.setText(MQS.appResources.getText(R.string.version) + " " + MQS.appVersion);
        logoView = view.findViewById(R.id.home_logo);
        logoView.setBackgroundResource(R.drawable.home_logo);
        rootView.setBackgroundDrawable(loadBackground());
        pwdChangeHelper = new ChangePasswordPopup(this);
        // Result 0 means the password was changed. If the two-factor status still needs
        // registration, a success alert leads there; otherwise the user enters. Result 1 restores
        // the form much like resetLoginState, and any other result is ignored.
        pwdChangeHelper.setListener(new ChangePasswordPopup.OnPasswordChangeListener() {
            public void onResult(int result) {
                if (result == 0) {
                    loginInProgress = false;
                    if (!tfaStatus.equals("ND") && !tfaStatus.equals("R")) {
                        // passwordChanged is cleared before registration opens.
                        ChangePasswordPopup.passwordChanged = false;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.firstlogin_message_title)
                                .setMessage(getResources().getString(R.string.changepwdviewcontroller_alert_success_chgpwd))
                                .setNegativeButton(getActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        openTfaRegistration(tfaStatus);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        LogoutDialogs.showLoading(0);
                        authenticated = true;
                        awaitAndEnterLogin();
                        enterMainIfReady();
                    }
                } else if (result == 1) {
                    showMessage("");
                    setFormEnabled(true);
                    loginInProgress = false;
                    loginStepDone = false;
                    accountsLoaded = false;
                    serverIndex = 0;
                    LogoutDialogs.resetLoginUi();     //重製介面
                }
            }
        });

        tfaHelper = new TotpGeneratorPopup(getActivity());
        tfaHelper.setFragment(this);

        totpGenerateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tfaHelper.showAtAnchor(topLine);
            }
        });
        // Fingerprint code 0 runs the same start as the TOTP form but sets fingerprintLogin, so
        // sendTotpLogin is used. Code -2 means the sensor is locked, and any other code does
        // nothing.
        tfaFingerprintGroup.setOnClickListener(new View.OnClickListener() { //登入畫面中的「指紋登入開關」
            @Override
            public void onClick(View v) {
                FingerprintDialog fingerprintDialog = new FingerprintDialog(getActivity()); //判斷指紋的結果
                fingerprintDialog.setResultListener(new FingerprintDialog.ResultListener() {
                    @Override
                    public void onPasswordRequested(int code) { }
                    @Override
                    public void onResultCode(int code) {
                        if (code == 0) {    //success
                            fingerprintDialog.dismissDialog();
                            hideKeyboard();
                            loginInProgress = false;
                            loginStepDone = false;
                            accountsLoaded = false;
                            loginId = TfaCommonUtils.decryptUserId(getContext());
                            setFormEnabled(false);
                            // Set before the decrypt check; the failure path clears it again so a
                            // later password login does not pick it up.
                            fingerprintLogin = true;
                            if (loginId.equals(TfaCommonUtils.decryptFailedValue)) {//金鑰不符
                                TfaCommonUtils.showDecryptFailedDialog(getContext(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TfaCommonUtils.clearTfaData(getContext());
                                        MQS.showNewsFragment();
                                    }
                                });
                                fingerprintLogin = false;
                                showMessage("");
                                setFormEnabled(true);
                                LogoutDialogs.dismissLoading();     //隱藏loading的畫面
                                clearInputs();
                                return;
                            }
                            if (!Util.isRooted()) {
                                //經過權限的驗證之後，才開始進行登入動作
                                if (PermissionHelper.hasAllPermissions(getActivity())) {
                                    selectServer(serverIndex++);
                                } else {
                                    // ask Permission
                                    requestPermissions(PermissionHelper.getMissingPermissions(), PermissionHelper.LOCATION_REQUEST_CODE);
                                }
                            } else {
                                //不管什麼樣的裝置，越獄之後就不能登入了
                                Util.showWarningDialog(getActivity().getString(R.string.Login_jailbroken_warning_content),
                                        getActivity().getString(R.string.Login_jailbroken_warning_title),
                                        getActivity()
                                    );
                            }
                        }
                        if (code == -2) { // fingerprint locked
                            fingerprintDialog.dismissDialog();
                            TfaCommonUtils.showAlertDialog(getActivity(),
                                    getActivity().getString(R.string.tfa_common_touchid_locked_title),
                                    getActivity().getString(R.string.tfa_common_touchid_locked_content),
                                    null
                            );
                        }
                    }
                });
                fingerprintDialog.show(1);
            }
        });
    }

    /**
     * inSampleSize 2 halves both dimensions, a quarter of the pixels, and inScaled then applies
     * density scaling on top.
     */
    private BitmapDrawable loadBackground() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeResource(MQS.appResources, R.drawable.login_background, options);
        return new BitmapDrawable(MQS.appResources, bitmap);
    }

    /**
     * Synchronized because dialogs and handler callbacks can call it in turns. MQS.loginState
     * blocks a second entry. On entry it loads the push token, fetches settings, and schedules
     * polling for products "1" and "3" (a polling job from Android O, an alarm before that). It
     * then finishes the current activity and starts a fresh MainActivity with loginState and
     * userType.
     */
    private synchronized void enterMainIfReady() {
        if (loginStepDone && !loginInProgress && !MQS.loginState) {
            if (accountsLoaded && authenticated) {
                AppSettings.loadPushToken(MQS.appContext);
                serverIndex = 0;
                SysSettings.fetchSettings();
                if (ServerSession.productId.equals("1") || ServerSession.productId.equals("3")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PollingScheduler.schedulePolling(MQS.appContext);
                    } else {
                        AlarmScheduler.startAlarm(MQS.appContext);
                    }
                }
                Intent intent = new Intent(MQS.mainActivity, MainActivity.class);
                intent.putExtra("loginState", true);
                intent.putExtra("userType", userType);
                MQS.mainActivity.finish();
                MQS.mainActivity.startActivity(intent);
                MenuFragment.menuRadioGroup.setCheckedEnabled(true);
                LogoutDialogs.dismissLoading();
            }
        }
    }

    /**
     * Acts only on the first response while TradeConnection.accountInfoPending is set, and clears
     * the flag so duplicates are ignored. A failure drops the connection and shows step 16. A
     * success merges the accounts into ServerSession, then starts the response thread and the
     * quote login.
     */
    private void handleAccountInfo(AccountResponse response) {
        if (!TradeConnection.accountInfoPending) return;
        TradeConnection.accountInfoPending = false;
        returnCodeRef.set(response.getReturnCode());
        // Setting the message to null makes the step 16 alert use the code's own text.
        returnMsgRef.set(null);
        boolean success = MessageRegistry.checkSuccess(response);
        if (!success) {
            if (TradeConnection.isConnected())
                TradeConnection.resetWithoutFragments();
            sendStep(16);
            return;
        }
        List<Account> accounts = response.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (!ServerSession.accountIds.contains(account.getAccId())) {
                ServerSession.accountIds.add(account.getAccId());
            }
            if (ServerSession.accountCurrencies.get(account.getAccId()) == null) {
                ServerSession.accountCurrencies.put(account.getAccId(), new ArrayList<String>());
            }
            ArrayList<String> currencies = ServerSession.accountCurrencies.get(account.getAccId());
            if (currencies != null && !currencies.contains(account.getCcy())) {
                // "ALL" is put first and other currencies keep their arrival order. Example: HKD,
                // ALL, USD give {"ALL","HKD","USD"}.
                if (account.getCcy().equals("ALL")) {
                    currencies.add(0, account.getCcy());
                } else {
                    currencies.add(account.getCcy());
                }
            }
        }
        // Account ids are Strings, so the sort is lexicographic: "10" comes before "9".
        Collections.sort(ServerSession.accountIds);
        if (ServerSession.globalMarketEnabled) {
            // settle currencies per account
            for (int idIndex = 0; idIndex < ServerSession.accountIds.size(); idIndex++) {
                ArrayList<String> settleCcys = new ArrayList<String>();
                for (int j = 0; j < accounts.size(); j++) {
                    Account accountRow = accounts.get(j);
                    if (ServerSession.accountIds.get(idIndex).equals(accountRow.getAccId())
                            && accountRow.getCanSettle() != null && accountRow.getCanSettle().equals("Y")
                            && accountRow.getCcy() != null && !accountRow.getCcy().equals("")
                            && !settleCcys.contains(accountRow.getCcy())) {
                        settleCcys.add(accountRow.getCcy());
                    }
                }
                ServerSession.accountSettleCurrencies.put(ServerSession.accountIds.get(idIndex), settleCcys);
            }
        }
        accountsLoaded = true;
        TradeConnection.startResponseThread();
        loginQuoteServer();
    }

    /**
     * The AND only reads the flag when the code is non-zero, so a successful update leaves the
     * check armed for a later failure.
     */
    private void handleConnectionUpdate(ConnectionUpdate update) {
        if ((!update.getReturnCode().equals("0")) && pendingConnectionCheck.getAndSet(false))
            sendStep(18);
    }

    /**
     * While the two-factor dialog is showing, the return code is handed to its builder's handler
     * as message 651. Otherwise the response is dropped.
     */
    private void handleTotpAuth(TOTPAuthResponse response) {
        if (tfaDialog != null && tfaDialog.isShowing()) {
            String returnCode = response.getReturnCode();
            Handler handler = tfaDialog.getBuilder().getHandler();
            Message msg = new Message();
            msg.what = 651;
            msg.obj = returnCode;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }

    /**
     * Shows the news page and reports true.
     */
    @Override
    public boolean needsRefresh() {
        MQS.showNewsFragment();
        return true;
    }

    @Override
    public void onMessage(final Message message) {
    }

    /**
     * Checks the network first, then the username, then the password, and writes the error into
     * messageView. The username is trimmed and written back into the field, but the password is
     * used as typed. Only a valid form fills loginId and loginPassword.
     */
    private boolean validateInput() {
        boolean valid = false;
        Resources res = MQS.appResources;
        if (!ServerSession.isNetworkConnected()) {
            messageView.setText(res.getString(R.string.login_error_net));
        } else {
            usernameInput.setText(usernameInput.getText().toString().trim());
            if (usernameInput.getText().toString().equals("")) {
                usernameInput.requestFocus();
                messageView.setText(res.getText(R.string.login_empty_username));
            } else if (passwordInput.getText().toString().equals("")) {
                passwordInput.requestFocus();
                messageView.setText(res.getText(R.string.login_empty_password));
            } else {
                valid = true;
                loginId = usernameInput.getText().toString();
                loginPassword = passwordInput.getText().toString();
            }
        }
        return valid;
    }

    /**
     * True only when the key is present and maps to a non-null, non-empty value.
     */
    private boolean hasNonEmptyKey(HashMap<String, String> map, String keyName) {
        return map.containsKey(keyName) && map.get(keyName) != null && map.get(keyName).length() != 0;
    }

    /**
     * Runs on its own thread and reports through sendStep. It logs into the quote service with the
     * iqLogin name and a digest of name and company code. Product "1" ends at step 7 and "3" at
     * step 8. Any other product fetches a streaming address and starts streaming, ending at step
     * 5, while every failure reports step 1.
     */
    private void loginQuoteServer() {
        new Thread() {
            public void run() {
                super.run();
                String loginName = ServerSession.sessionParams.get("iqLogin");
                // iqLogin holds the quoteId from the login reply; when it is empty, the login id
                // is used.
                if (loginName.equals(""))
                    loginName = loginId;
                String sessionId;
                sessionId = ServerSession.sessionParams.get("sessionId");

                String digest = Digest.hash(new StringBuilder().append(loginName).append(ServerSession.companyCode).toString());

                String camsResponse = ServerSession.httpGetString(
                        new StringBuilder().append(ServerSession.camsUrl)
                                .append("?Company=")
                                .append(ServerSession.companyCode)
                                .append("&Userid=")
                                .append(loginName)
                                .append("&Digest=")
                                .append(digest)
                                .append("&Lang=chi")
                                .append("&StockCode=1")
                                .append("&feed=true")
                                .toString()
                ).toString();

                // the response carries the session token, so only its length is logged
                AppLogger.log(TAG, "loginIQServer() result2 length= " + camsResponse.length());
                if (camsResponse.equals("Quote_Server_Timeout")) {
                    sendStep(20);
                    return;
                }
                HashMap<String, String> camsFields = JsonUtils.parseToMap(camsResponse);
                // accountId and ticketValue both have the form companyCode_loginName, for example
                // "C1_u1".
                ServerSession.accountId = new StringBuilder().append(ServerSession.companyCode).append("_").append(loginName).toString();
                if (hasNonEmptyKey(camsFields, "productid")) {
                    productId = camsFields.get("productid");
                    AppLogger.log(TAG, "loginTServer() productId= " + productId);
                    ServerSession.productId = productId;
                    if (productId.equals("1")) {
                        // Step 3 shows "loading" before the session reset and status refresh; step
                        // 4 follows once they return.
                        sendStep(3);
                        ServerSession.loginTimestamp = camsFields.get("timestamp");
                        ServerSession.reset(MQS.appContext);
                        ServerSession.refreshQuoteStatus();
                        sendStep(4);
                        redirectPending = true;
                        ServerSession.updateLanguage(MQS.appResources, sessionId);
                        sendStep(stepLoadAccount);
                    } else if (productId.equals("3")) {
                        ServerSession.loginTimestamp = camsFields.get("timestamp");
                        ServerSession.clearFlag(MQS.appContext);
                        sendStep(4);
                        redirectPending = true;
                        ServerSession.updateLanguage(MQS.appResources, sessionId);
                        sendStep(stepDone);
                    } else {
                        setQuoteModeFlags(productId);
                        String token = "";
                        // A missing token is sent as an empty string in the post body.
                        token = (camsFields.get("token") != null) ? camsFields.get("token") : "";
                        String postBody = new StringBuilder().append("uid=").append(ServerSession.accountId).append("&token=").append(token).toString();
                        StringBuilder ssipAddress = new StringBuilder().append(HttpHelper.postMessage(ServerSession.ssipUrl, postBody).toString());
                        // The reply counts as an address only if it is shorter than 100 characters
                        // and contains ':'. "abc:123" gives host "abc" and port "123".
                        if (ssipAddress.length() < 100 && ssipAddress.indexOf(":") >= 0) {
                            ServerSession.ssipHost = ssipAddress.substring(0, ssipAddress.indexOf(":"));
                            ServerSession.ssipPort = ssipAddress.substring(ssipAddress.indexOf(":") + 1);
                            ServerSession.ticketValue = new StringBuilder().append(ServerSession.companyCode).append("_").append(loginName).toString();
                            ServerSession.accessToken = token;
                            sendStep(3);

                            ServerSession.initialize(MQS.appContext);
                            // If streaming is not active after initialize, it is released and the
                            // attempt fails with step 1.
                            if (!StreamingManager.isActive()) {
                                StreamingManager.release();
                                sendStep(1);
                                return;
                            }
                            sendStep(4);
                            redirectPending = true;
                            ServerSession.updateLanguage(MQS.appResources, sessionId);
                            sendStep(5);
                        } else {
                            sendStep(1);
                            return;
                        }
                    }
                } else {
                    sendStep(1);
                    return;
                }
            }
        }.start();
    }

    /**
     * Marks the login type, locks the form, clears TradeStorage, arms the connection check and
     * clears authenticated. When pendingFlag is set, the request waits for the geolocation result;
     * otherwise it is sent at once with empty coordinates.
     */
    private void startLogin() {
        loginType = "1";
        setFormEnabled(false);
        TradeStorage.clearAll();
        pendingConnectionCheck.set(true);

        authenticated = false;

        if (TfaCommonUtils.pendingFlag) {
            startGeoLocation();
        } else {
            latitude = "";
            longitude = "";
            if (fingerprintLogin) {
                sendTotpLogin();
                fingerprintLogin = false;
            } else {

                sendLoginRequest();
            }
        }

    }

    /**
     * Only loginId and the password are URL-encoded; the other values are appended as they are.
     * The reply comes back to loginHandler.
     */
    public void sendLoginRequest() {
        String content = "loginId=" + formEncode(loginId) + "&pwd=" + formEncode(loginPassword) +
                "&lang=" + TradeConfig.getTradeMode() +
                "&deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId) +
                "&token=" + TfaCommonUtils.getDeviceId() +
                "&ver=" + MQS.appVersion +
                "&channel=MA&consolidateCcy=ALL" + "&latitude=" + latitude + "&longitude=" + longitude;
        TfaApi.sendTfaLogin(content, loginHandler);
    }

    /**
     * UTF-8 is always supported by Java, so the fallback to the raw value does not occur in
     * practice. Example: "a b&c" becomes "a+b%26c".
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Decrypts in two stages: first the stored user id with the key userId|brokerDomain, then the
     * stored security key with a payload built from that id. The result seeds the TOTP. A
     * decryption failure resets the form, while other exceptions are only printed.
     */
    public void sendTotpAfterLogin() {
        try {
            String userIdKey = ServerSession.userId + "|" + ServerSession.brokerDomain;
            String encryptedUserId = TfaCommonUtils.getPref(getActivity(), "userID");
            String decText = AesCipher.decrypt(userIdKey, encryptedUserId);
            String securityPayload = TfaCommonUtils.buildSecurityPayload(getActivity(), decText);
            String encryptedSecurityKey = TfaCommonUtils.getPref(getActivity(), "AfterEncryptMobileSecurityKey");
            decText = AesCipher.decrypt(securityPayload, encryptedSecurityKey);

            String totp = TotpGenerator.generateTotp(decText);
            String content = "totp=" + totp +
                    "&deviceToken=" + TfaCommonUtils.getDeviceId();

            TfaApi.sendTotpAuth("https://[DOMAIN].broker.example/i/totpAuthAfterLogin", content, loginHandler);
        } catch (GeneralSecurityException e) {
            TfaCommonUtils.showDecryptFailedDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TfaCommonUtils.clearTfaData(getContext());
                    MQS.showNewsFragment();
                }
            });

            serverIndex = 0;
            showMessage("");
            setFormEnabled(true);
            LogoutDialogs.dismissLoading();     //隱藏loading的畫面
            clearInputs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for fingerprint logins. It uses the same two-stage decryption as sendTotpAfterLogin but
     * sends no password: the generated TOTP and the device fields replace it. The reply arrives at
     * loginHandler like a password login.
     */
    public void sendTotpLogin() {
        try {
            String userIdKey = ServerSession.userId + "|" + ServerSession.brokerDomain;//這就是加密的key碼
            String encryptedUserId = TfaCommonUtils.getPref(getActivity(), "userID");//這就是解密的 Key 碼
            String decText = AesCipher.decrypt(userIdKey, encryptedUserId);//最大目的是要解出decText

            String securityPayload = TfaCommonUtils.buildSecurityPayload(getActivity(), decText);
            String encryptedSecurityKey = TfaCommonUtils.getPref(getActivity(), "AfterEncryptMobileSecurityKey");//這就是解密的 Key碼
            decText = AesCipher.decrypt(securityPayload, encryptedSecurityKey); //解析 encryptedSecurityKey

            String totp = TotpGenerator.generateTotp(decText);    //產生 TOTP
            String content = "totp=" + totp +       //組合總Request內容
                    "&deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId) +
                    "&lang=" + TradeConfig.getTradeMode() +
                    "&token=" + TfaCommonUtils.getDeviceId() +
                    "&ver=" + MQS.appVersion +
                    "&channel=MA&consolidateCcy=ALL" + "&latitude=" + latitude + "&longitude=" + longitude;

            TfaApi.sendTotpLogin(content, loginHandler);
        } catch (GeneralSecurityException e) {
            TfaCommonUtils.showDecryptFailedDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TfaCommonUtils.clearTfaData(getContext());
                    MQS.showNewsFragment();
                }
            });

            serverIndex = 0;
            showMessage("");
            setFormEnabled(true);
            LogoutDialogs.dismissLoading();     //隱藏loading的畫面
            clearInputs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces "%@" with the day count, so 5 days gives the text with "5". Skip enters or opens
     * registration depending on tfaStatus, and Change now opens the popup. The dialog cannot be
     * cancelled.
     */
    void showPwdExpiryDialog(int days) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.firstlogin_message_title))
                .setMessage(getResources().getString(R.string.login_pwdexpiry_message).replace("%@", "" + days))
                .setNegativeButton(getActivity().getResources().getString(R.string.login_pwdexpiry_skip), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loginInProgress = false;
                        if (tfaStatus.equals("ND") || tfaStatus.equals("R")) {
                            LogoutDialogs.showLoading(0);
                            authenticated = true;
                            awaitAndEnterLogin();
                            enterMainIfReady();
                        } else {
                            openTfaRegistration(tfaStatus);
                        }
                    }
                })
                .setPositiveButton(getActivity().getResources().getString(R.string.login_pwdexpiry_changenow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        pwdChangeHelper.show(true, topLine);
                    }
                })
                .setCancelable(false)
                .show();
        // The overlay is dismissed so that the dialog underneath can be used.
        LogoutDialogs.dismissLoading();     //隱藏loading的畫面
    }

    /**
     * Type 0 shows the first-login text and type 1 the expiry text with the day count. Change
     * opens the popup and continue behaves like skip. Extend shows the loading overlay and sends
     * the request with userId; its reply arrives at loginHandler.
     */
    void showPwdExtensionDialog(int days, int type) {
        TradeMultiMsgDialog dialog = new TradeMultiMsgDialog(getActivity(), type);
        dialog.showTitle(getResources().getString(R.string.login_pwd_extension_title));
        dialog.setPositiveText(getString(R.string.login_pwd_extension_changeNow));
        dialog.setNegativeText(getString(R.string.login_pwd_extension_skip));
        dialog.setNeutralText(getString(R.string.login_pwd_extension_continue));
        dialog.setListener(new TradeMultiMsgDialog.DialogListener() {

            @Override
            public void onPositiveClick() {
                pwdChangeHelper.show(true, topLine);
            }

            @Override
            public void onNeutralClick() {
                loginInProgress = false;
                if (tfaStatus.equals("ND") || tfaStatus.equals("R")) {
                    LogoutDialogs.showLoading(0);
                    authenticated = true;
                    awaitAndEnterLogin();
                    enterMainIfReady();
                } else {
                    openTfaRegistration(tfaStatus);
                }
            }

            @Override
            public void onNegativeClick() {
                loginInProgress = false;
                LogoutDialogs.showLoading(0);     //顯示loading的畫面
                TfaApi.sendPasswordExpiryExtension("userId=" + userId, loginHandler);
            }
        });
        String message;
        if (type == 0)
            message = getString(R.string.login_pwd_extension_msg_without_login);
        else
            message = getString(R.string.login_pwd_extension_msg, String.valueOf(days));
        // The strings carry markup, so they are shown through Html.fromHtml.
        dialog.showMessage(Html.fromHtml(message));
    }

    /**
     * Same buttons as the expiry dialog, without a day count; it is used when only pwdRemindDays
     * is positive.
     */
    void showPwdRemindDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.firstlogin_message_title))
                .setMessage(getResources().getString(R.string.login_pwdremind_message))
                .setPositiveButton(getResources().getString(R.string.login_pwdexpiry_changenow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        pwdChangeHelper.show(true, topLine);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.login_pwdexpiry_skip), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loginInProgress = false;
                        if (tfaStatus.equals("ND") || tfaStatus.equals("R")) {
                            LogoutDialogs.showLoading(0);
                            authenticated = true;
                            awaitAndEnterLogin();
                            enterMainIfReady();
                        } else {
                            openTfaRegistration(tfaStatus);
                        }
                    }
                })
                .setCancelable(false)
                .show();
        LogoutDialogs.dismissLoading();     //隱藏loading的畫面
    }

    /**
     * Built on MQS.mainActivity rather than getActivity(). The single button only closes it, and
     * it cannot be cancelled.
     */
    public void showAlert(String title, String msg) {
        AlertDialog alert = new AlertDialog.Builder(MQS.mainActivity).setTitle(title).setMessage(msg)
                .setCancelable(false).setPositiveButton(MQS.appResources.getText(R.string.confirm),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        alert.show();
    }

    /**
     * Fetches the version file off the main thread and posts the text with code 941. onDetach
     * removes any such message still queued.
     */
    void fetchDisclaimerVersion() {
        new Thread() {
            public void run() {
                String disVerUrl = HttpHelper.fetchVersionInfo(ServerSession.versionFileUrl);
                Message m = new Message();
                m.obj = disVerUrl;
                m.what = disVersionMsgWhat;
                loginHandler.sendMessage(m);
            }
        }.start();
    }

    /**
     * The result returns to loginHandler as message 72.
     */
    public void startGeoLocation() {
        MyGeoLocation.usedHTMLToGeoLocation(getActivity(), loginGroup, loginHandler);
    }

    /**
     * Acts on a two-factor result string. "NR" enters, "M" and "R" reset the form, and
     * "Re_register" refreshes the form and runs the prompt chain. For any other value only the
     * loading overlay shown here remains.
     */
    public void handleLoginResult(String response) {
        LogoutDialogs.showLoading(0);     //顯示loading的畫面
        if (response.equals("NR")) {
            authenticated = true;
            awaitAndEnterLogin();
            enterMainIfReady();
        } else if (response.equals("M") || response.equals("R")) {
            resetLoginForm();
        } else if (response.equals("Re_register")) {// 重新註冊 畫面
            updateTfaView();
            //判斷是否需要強制變更密碼
            if (firstLogin.equals("Y")) {
                loginInProgress = true;
                skipPrompts = true;
                if (passwordExtEnabled)
                    showPwdExtensionDialog(pwdExpireDays, 0);
                else
                    pwdChangeHelper.show(false, topLine);
            } else if (pwdExpireDays > 0) {
                loginInProgress = true;
                if (passwordExtEnabled)
                    showPwdExtensionDialog(pwdExpireDays, 1);
                else
                    showPwdExpiryDialog(pwdExpireDays);
            } else if (pwdRemindDays > 0) {
                loginInProgress = true;
                showPwdRemindDialog();
            } else {
                loginInProgress = false;
                authenticated = true;
                awaitAndEnterLogin();
            }
        }
    }

    /**
     * Clears authenticated so enterMainIfReady cannot proceed while the user is in registration.
     */
    public void openTfaRegistration(String status) {
        authenticated = false;
        Intent intent = new Intent(MQS.mainActivity, TFARegistration.class);
        intent.putExtra("tfaStatus", status);
        startActivity(intent);
    }


    /**
     * Dispatches on the message type; types without a branch are ignored.
     */
    @Override
    public void processMessage(MsgBase msg) {
        String msgType = msg.getMsgType();
        AppLogger.debug(TAG, msgType + " received");
        if (msgType.equals("accountInfo")) {
            handleAccountInfo((AccountResponse) msg);
        } else if (msgType.equals("changePwd")) {
            pwdChangeHelper.handleResponse((ChangePasswordResponse) msg);
        } else if (msgType.equals("connection")) {
            handleConnectionUpdate((ConnectionUpdate) msg);
        } else if (msgType.equals("totpAuth")) {
            handleTotpAuth((TOTPAuthResponse) msg);
        }
    }

    /**
     * bindViews must run before restoreSavedLogin, which reads totpMode. The message registrations
     * and the version fetch follow, and the fragment then hands itself to MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login, null);
        bindViews(rootView);
        restoreSavedLogin();
        TradeConnection.register("accountInfo", this);
        TradeConnection.register("connection", this);
        TradeConnection.register("totpAuth", this);
        fetchDisclaimerVersion();
        PermissionHelper.initRequiredPermissions();
        fragment = this;
        ((MainActivity) getActivity()).setLoginFragment(fragment);
        return rootView;
    }

    /**
     * Unregisters from all four message types, closes any two-factor dialog and the overlay, and
     * drops a pending disclaimer-version message.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TradeConnection.unregister("changePwd", this);
        TradeConnection.unregister("accountInfo", this);
        TradeConnection.unregister("totpAuth", this);
        TradeConnection.unregister("connection", this);
        if (tfaDialog != null) {
            tfaDialog.dismiss();
            tfaDialog = null;
        }
        LogoutDialogs.dismissLoading();           //now leaving the Login Fragment, stops the loading bar
        if (loginHandler.hasMessages(disVersionMsgWhat)) {
            loginHandler.removeMessages(disVersionMsgWhat);
        }
    }

    /**
     * Any denial stops the login. Permissions that can no longer be asked for are listed in a
     * dialog that leads to the app settings; otherwise a toast explains the problem. If
     * grantResults is empty the loop never runs, so it counts as approval and selectServer is
     * called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        StringBuilder deniedStringBuilder = new StringBuilder();
        boolean approveAllPermi = true;
        boolean safelyDenied = false;


        //檢查各個權限是否通過
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    //不能再問第二次但還是尚未通過的權限
                    deniedStringBuilder.append(permissions[i]).append("\n");
                    approveAllPermi = false;
                    safelyDenied = true;
                } else {
                    //已經拒絕過，但還能再問一次
                    approveAllPermi = false;
                }
            }
        }


        //如果已經完成，這邊可以直接進入成功畫面
        if (approveAllPermi == true) {
            selectServer(serverIndex++);
        } else {
            //如果權限已經永久取消就出提醒框
            if (safelyDenied) {
                PermissionHelper.showPermissionDialog(getActivity(), deniedStringBuilder + getContext().getString(R.string.permission_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {  // Go to Settings
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivityForResult(settingsIntent, PermissionHelper.LOCATION_REQUEST_CODE);
                    }
                }, null);
            } else {
                //如果權限還沒有被永久取消不能使用，會用上方的Toast提醒使用者
                Toast.makeText(getActivity(), getContext().getString(R.string.permission_clue), Toast.LENGTH_SHORT).show();
            }

            //回到登入的頁面
            setFormEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!MQS.loginState) {
            // Sent once after each return to the foreground while not logged in; the flag is
            // cleared right after the request.
            if (TfaCommonUtils.appForeground) {
                TfaApi.sendLoginStatus(TAG, "deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId), loginHandler);
                TfaCommonUtils.appForeground = false;
            }
        }
    }

    /**
     * Branches on returnCode: "1" gives stepServerError, "7" gives step 15, and codes containing
     * "ATH" give a two-factor error alert. "0" and "6" take the success path, which returns before
     * the inputs are cleared; any other code gives step 16.
     */
    public void handleLoginJson(JsonObject jsonResult) throws JSONException {

        returnCodeRef.set(jsonResult.getString("returnCode"));
        returnMsgRef.set(jsonResult.getString("returnMsg"));
        String returnCode = jsonResult.getString("returnCode");
        if (returnCode.equals("1")) {
            sendStep(stepServerError);
        } else if (returnCode.equals("7")) {
            sendStep(15);
        } else if (returnCode.contains("ATH")) {
            String title = getString(R.string.tfa_common_error_title);
            String content = ReturnCodeMessages.getNoTradeMessage(returnCode, getResources(), jsonResult.getString("returnMsg"));
            // ATH00032 also clears the stored two-factor data once the alert is confirmed and
            // switches back to the plain form.
            if (returnCode.equals("ATH00032")) {
                TfaCommonUtils.showAlertDialog(getActivity(), title, content,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TfaCommonUtils.clearTfaData(getActivity());
                                updateTfaView();
                            }
                        }
                );
            } else {
                TfaCommonUtils.showAlertDialog(getActivity(), title, content, null);
            }
            serverIndex = 0;
            showMessage("");
            setFormEnabled(true);
            LogoutDialogs.dismissLoading();     //隱藏loading的畫面
        } else if (jsonResult.getString("returnCode").equals("0") || returnCode.equals("6")) {
            // Clears all preferences, then writes them again. With the box checked it saves the
            // id, the password if password saving is on, and the flag true. With the box unchecked
            // it saves the id only if password saving is on, and the flag false.
            prefs.edit().clear().commit();
            ServerSession.accountIds.clear();
            if (rememberCheckBox.isChecked()) {
                prefs.edit().putString("loginId", loginId).commit();
                if (rememberPwd) prefs.edit().putString("loginPWD", loginPassword).commit();
                prefs.edit().putBoolean("isCheckBoxChedked", true).commit();
            } else {
                if (rememberPwd) prefs.edit().putString("loginId", loginId).commit();
                prefs.edit().putBoolean("isCheckBoxChedked", false).commit();
            }
            // A missing clientId is stored as "", so the next reads never miss the key.
            if (!jsonResult.has("clientId"))
                jsonResult.put("clientId", "");
            prefs.edit().putString("accountId", jsonResult.getString("clientId")).commit();
            if (ServerSession.sessionParams == null)
                ServerSession.sessionParams = new HashMap<String, String>();

            ServerSession.clientCode = jsonResult.getString("clientId");

            if (ServerSession.supportedExchanges.size() > 0)
                ServerSession.supportedExchanges.clear();

            ServerSession.aShareMarketEnabled = false;
            ServerSession.globalMarketEnabled = false;

            JsonArray exchArray = jsonResult.getArray("supportedExch");
            List<String> exchList = jsonArrayToList(exchArray);
            // "ASHG" turns on A-share trading, and any code other than "HKG" and "ASHG" turns on
            // global markets. Example: {"HKG","ASHG"} sets only aShare, while {"HKG","US"} sets
            // only global.
            for (int i = 0; i < exchList.size(); i++) {
                if (exchList.get(i).equals("ASHG"))
                    ServerSession.aShareMarketEnabled = true;
                if (!exchList.get(i).equals("HKG") && !exchList.get(i).equals("ASHG"))
                    ServerSession.globalMarketEnabled = true;
            }
            ServerSession.supportedExchanges.addAll(jsonArrayToList(exchArray));

            if (ServerSession.enabledModules.size() > 0)
                ServerSession.enabledModules.clear();
            if (jsonResult.getArray("modules") != null)
                ServerSession.enabledModules.addAll(jsonArrayToList(jsonResult.getArray("modules")));

            if (jsonResult.getString("settleCcyMode") != null)
                ServerSession.settleCcyMode = jsonResult.getString("settleCcyMode");
            if (ServerSession.supportedOrderTypes.size() > 0)
                ServerSession.supportedOrderTypes.clear();

            // fall back to the bundled order types when the server sends none
            if (
                    jsonResult.has("supportedOrderType") &&
                            jsonResult.getArray("supportedOrderType") != null &&
                            jsonResult.getArray("supportedOrderType").length() > 0
            ) {
                ServerSession.supportedOrderTypes.addAll(jsonArrayToList(jsonResult.getArray("supportedOrderType")));
            } else {
                String[] suffixVec = getActivity().getResources().getStringArray(R.array.OrdTypeArraySuffix);
                ServerSession.supportedOrderTypes.addAll(Arrays.asList(suffixVec));
            }

            // The default order type is the position of "E" in the list, or 0 when "E" is absent.
            if (ServerSession.supportedOrderTypes.contains("E")) {
                NetworkConfig.defaultOrderTypeIndex = ServerSession.supportedOrderTypes.indexOf("E");
            } else {
                NetworkConfig.defaultOrderTypeIndex = 0;
            }

            ServerSession.sessionParams.put("PUSH_ENABLE_Q", "Y");
            ServerSession.sessionParams.put("PUSH_ENABLE_PF", "Y");
            ServerSession.sessionParams.put("PUSH_ENABLE_FF", "Y");
            ServerSession.sessionParams.put("PUSH_ENABLE_X", "Y");
            // goodTillDates is today's device date as yyyyMMdd, for example "20240105".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String goodTillDatesString = sdf.format(new Date());
            ServerSession.sessionParams.put("tradeDate", jsonResult.getString("tradeDate"));
            ServerSession.sessionParams.put("goodTillDates", goodTillDatesString);
            ServerSession.sessionParams.put("language", "B");

            ServerSession.sessionParams.put("sessionId", jsonResult.getString("sessionId"));
            ServerSession.sessionParams.put("authToken", jsonResult.getString("authToken"));
            ServerSession.sessionParams.put("clientId", jsonResult.getString("clientId"));
            ServerSession.sessionParams.put("loginId", loginId);
            ServerSession.sessionParams.put("accountId", jsonResult.getString("clientId"));
            ServerSession.sessionParams.put("iqLogin", jsonResult.getString("quoteId"));
            ServerSession.sessionParams.put("iqPwd", jsonResult.getString("quotePwd"));
            ServerSession.sessionParams.put("ccds", jsonResult.getString("ccds"));

            ServerSession.sessionParams.put("authToken", jsonResult.getString("authToken"));
            ServerSession.tradeSessionId.set(jsonResult.getString("sessionId"));

            if (jsonResult.has("userId"))
                userId = jsonResult.getString("userId");

            // A missing or non-numeric pwdExpDays stays -1. pwdRemindDays is parsed without this
            // guard.
            pwdExpireDays = -1;
            try {
                pwdExpireDays = Integer.valueOf(jsonResult.getString("pwdExpDays"));
            } catch (Exception e) {
            }
            pwdRemindDays = -1;
            if (jsonResult.has("pwdRemindDays"))
                pwdRemindDays = Integer.parseInt(jsonResult.getString("pwdRemindDays"));
            if (jsonResult.has("passwordExt"))
                passwordExtEnabled = jsonResult.getString("passwordExt").equals("Y");
            firstLogin = jsonResult.getString("firstLogin");
            // The trade connection starts here, before any two-factor or password prompt, so
            // account info can arrive while those prompts are open.
            TradeConnection.initialResume.set(true);
            TradeConnection.connect();

            tfaStatus = "R";
            if (jsonResult.has("tfAuthStatus"))
                tfaStatus = jsonResult.getString("tfAuthStatus");
            ServerSession.pushEnabled = jsonResult.has("isRegDevice") ? jsonResult.getString("isRegDevice") : "N";
            // isRegDevice "N" removes stored two-factor credentials and switches back to the plain
            // form.
            if (jsonResult.has("isRegDevice") && jsonResult.getString("isRegDevice").equals("N")) {
                if (TfaCommonUtils.hasStoredCredentials(getActivity()))
                    TfaCommonUtils.clearTfaData(getActivity());
                updateTfaView();
            }
            // An explicit status "R" picks one of three routes: a non-empty totpPrefix opens the
            // auth dialog after clearing stored credentials, stored credentials send a TOTP
            // silently, and otherwise the register dialog opens.
            if (jsonResult.has("tfAuthStatus") && tfaStatus.equals("R")) {
                if (!jsonResult.getString("totpPrefix").equals("")) {
                    if (TfaCommonUtils.hasStoredCredentials(getActivity())) {
                        TfaCommonUtils.clearTfaData(getActivity());
                    }
                    startTfaAuth(jsonResult.getString("authTimeoutDuration"),
                            jsonResult.getString("totpPrefix"),
                            jsonResult.getString("authType")
                    );
                } else if (
                        TfaCommonUtils.hasStoredCredentials(getActivity())
                ) {
                    sendTotpAfterLogin();
                } else {
                    startTfaRegister(tfaStatus, jsonResult.getString("authTimeoutDuration"));
                }
            } else {
                // Without an explicit "R", the prompt chain runs here. skipPwdPrompt suppresses
                // the expiry and reminder prompts on repeat logins.
                if (firstLogin != null && firstLogin.equals("Y")) {
                    loginInProgress = true;
                    skipPrompts = true;
                    if (passwordExtEnabled)
                        showPwdExtensionDialog(pwdExpireDays, 0);
                    else
                        pwdChangeHelper.show(false, topLine);
                } else if (!skipPwdPrompt && pwdExpireDays > 0) {
                    loginInProgress = true;
                    if (passwordExtEnabled)
                        showPwdExtensionDialog(pwdExpireDays, 1);
                    else
                        showPwdExpiryDialog(pwdExpireDays);
                } else if (!skipPwdPrompt && pwdRemindDays > 0) {
                    loginInProgress = true;
                    showPwdRemindDialog();
                } else {
                    loginInProgress = false;
                    // With a status present and no prompt due, "NR" and "M" open registration and
                    // "ND" enters; other values do nothing further. Without a status the user
                    // enters directly.
                    if (jsonResult.has("tfAuthStatus")) {
                        if (TfaCommonUtils.hasStoredCredentials(getActivity())) {
                            TfaCommonUtils.clearTfaData(getActivity());
                        }
                        if (tfaStatus.equals("NR") || tfaStatus.equals("M")) {
                            openTfaRegistration(tfaStatus);
                        } else if (tfaStatus.equals("ND")) {
                            authenticated = true;
                            awaitAndEnterLogin();
                        }
                    } else {
                        authenticated = true;
                        awaitAndEnterLogin();
                    }
                }
            }
            // Returning here skips clearInputs, so a remembered password stays in the field.
            return;
        } else {
            sendStep(16);
        }
        clearInputs();
    }

    /** A push message (its data "message") shown as a notification; a tap opens the app. */
    public static void showNotification(Context context, RemoteMessage remoteMessage) {
        // With null data both values stay null and nothing is shown.
        String message = remoteMessage.getData() == null ? null : remoteMessage.getData().get("message");
        String typeId = remoteMessage.getData() == null ? null : remoteMessage.getData().get("typeId");
        // a web login waiting for approval (OTPReq): the app in front asks for it now, which brings up the popup
        if ("OTPReq".equals(typeId) && MainActivity.foreground && MQS.mainActivity instanceof MainActivity) {
            ((MainActivity) MQS.mainActivity).reportDeviceId();
        }
        // Only a non-null message is posted, titled with the app name; typeId is passed along with
        // it.
        if (message != null) {
            AlertNotifier.showNotification(context.getString(R.string.app_name), message, typeId); // a tap opens the typeId's page
        }
    }
}
