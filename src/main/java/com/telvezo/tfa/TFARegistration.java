/*
 * Runs the two-factor registration screen. An entry panel with activate-now and activate-later
 * buttons gives way to an email/OTP fragment and then a setup fragment, both shown in one
 * container. Button taps send requests through TfaApi with the nested handler as the callback. The
 * handler parses each JSON reply, shows an error dialog for any returnCode other than "0", and
 * otherwise moves the flow on according to msg.what. On success it stores the user id and the
 * security key, both encrypted, in preferences, where authenticateAfterLogin and
 * TotpGeneratorPopup later read them to make TOTP codes.
 */
package com.telvezo.tfa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import json.JsonObject;
import app.totp.TotpGenerator;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.AesCipher;
import app.trade.ReturnCodeMessages;

import com.talrotia.android.LocaleContextWrapper;
import com.talrotia.android.MainActivity;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class TFARegistration extends FragmentActivity implements View.OnClickListener {
    /**
     * Created with the activity and passed to every TfaApi call here. It holds the activity only
     * through a weak reference, so a reply that arrives after the activity is gone is dropped.
     */
    public final RegistrationHandler handler = new RegistrationHandler(this);
    RelativeLayout rootLayout;
    RelativeLayout loadingOverlay;
    TextView backText;
    Context appContext;
    LinearLayout registerEntry;
    FrameLayout setupRoot;
    Button activateNowButton;
    Button activateLaterButton;
    View contentView;
    View popupGroup;
    TfaEmailRegisterFragment emailFragment;
    TfaSetupFragment setupFragment;
    /**
     * The fragment now in the setup container, or null while the entry panel is visible. The back
     * button and the handler compare it with emailFragment to decide whether a tap or reply
     * applies to the email step.
     */
    public Fragment currentFragment;
    String sendOtpType;
    /**
     * Read from the launching intent's "tfaStatus" extra in onCreate. initViews, case 65 and the
     * activate-later path call equals on it, so the extra must be present.
     */
    String registrationStatus;
    String maskedEmail;
    String maskedPhone;
    /**
     * Self reference set in onCreate and handed to each fragment as its owning registration.
     */
    TFARegistration activity;
    FingerprintSetupPopup fingerprintPopup;

    /**
     * Must run after setContentView and after registrationStatus is read, because it looks views
     * up in the inflated layout and compares the status with "NR". The fingerprint popup is
     * created only when both secure mode and fingerprint readiness are set; otherwise
     * fingerprintPopup stays null. Choice 1 from the popup starts fingerprint setup in
     * setupFragment, which is assigned only when message 3 is handled.
     */
    private void initViews() {
        rootLayout = contentView.findViewById(R.id.tfa_register_root);
        popupGroup = findViewById(R.id.tfa_popupWindow_Group);
        registerEntry = findViewById(R.id.tfa_register_entry);
        setupRoot = findViewById(R.id.tfa_setup_root);
        activateNowButton = findViewById(R.id.tfa_activateNow);
        TfaCommonUtils.setDrawableColor(this, activateNowButton.getBackground(), R.color.tfa_positive_button_color);
        activateLaterButton = findViewById(R.id.tfa_activateLater);
        if (registrationStatus.equals("NR"))
            activateLaterButton.setText(getString(R.string.tfa_reg_common_later_NR));
        TfaCommonUtils.setDrawableColor(this, activateLaterButton.getBackground(), R.color.tfa_negative_button_color);
        loadingOverlay = findViewById(R.id.tfa_fullScreenLoading);
        backText = findViewById(R.id.tfa_back);
        if (TfaCommonUtils.secureModeEnabled && TfaCommonUtils.fingerprintReady) {
            fingerprintPopup = new FingerprintSetupPopup(this);
            fingerprintPopup.setChoiceListener(new FingerprintSetupPopup.SetupChoiceListener() {
                @Override
                public void onChoice(int choice) {
                    if (choice == 1) setupFragment.startFingerprintSetup();
                }
            });
        }
    }

    private void bindClickListeners() {
        activateNowButton.setOnClickListener(this);
        activateLaterButton.setOnClickListener(this);
        backText.setOnClickListener(this);
        // Passing null still marks the overlay clickable, so while it is visible it absorbs taps
        // instead of letting them reach the buttons beneath it.
        loadingOverlay.setOnClickListener(null);
    }

    /**
     * Acts only when the overlay exists and is visible, so repeated calls do nothing. The handler
     * calls it first for every reply.
     */
    public void hideLoading() {
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE)
            loadingOverlay.setVisibility(View.GONE);
    }

    public void showPopup() {
        fingerprintPopup.showAt(popupGroup);
    }

    /**
     * Recovers the TOTP secret in two decryptions. The "userID" preference yields an id that feeds
     * buildSecurityPayload. That payload is the password that decrypts
     * "AfterEncryptMobileSecurityKey", and the result seeds the code sent with the device token.
     * Both preferences are the ones message 3 writes, so this works only after a completed
     * registration. Any exception shows a toast, and the overlay is not shown.
     */
    public void authenticateAfterLogin() {
        try {
            // The stored user id is kept encrypted with the session key
            String userId = AesCipher.decrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, TfaCommonUtils.getPref(appContext, "userID"));
            String decrypted = AesCipher.decrypt(TfaCommonUtils.buildSecurityPayload(appContext, userId), TfaCommonUtils.getPref(appContext, "AfterEncryptMobileSecurityKey"));
            TfaApi.sendTotpAuth("https://[DOMAIN].broker.example/i/totpAuthAfterLogin", "totp=" + TotpGenerator.generateTotp(decrypted) + "&deviceToken=" + TfaCommonUtils.getDeviceId(), handler);
            showLoading();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.tfa_common_error_title), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the entry panel for the setup container with animations and replaces whatever fragment
     * the container held. The title is used only for one check: the back label is hidden when it
     * equals the setup title string. So the setup step has no back label, while the email step
     * does.
     */
    public void showFragment(Fragment fragment, String titleText) {
        currentFragment = fragment;
        registerEntry.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_down));
        registerEntry.setVisibility(View.GONE);
        setupRoot.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        setupRoot.setVisibility(View.VISIBLE);
        if (titleText.equals(getString(R.string.tfa_bar_title_setup))) {
            backText.setVisibility(View.GONE);
        } else {
            backText.setVisibility(View.VISIBLE);
        }

        // currentFragment is set before this commit, so handler replies can match it even before
        // the transaction runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.tfa_setup_root, fragment).commit();
    }

    /**
     * Reverses showFragment. currentFragment must be non-null because it is handed to hide and
     * remove. Afterwards currentFragment is null and the entry panel is visible again.
     */
    public void hideFragment() {
        registerEntry.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        registerEntry.setVisibility(View.VISIBLE);
        setupRoot.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_down));
        setupRoot.setVisibility(View.GONE);

        getSupportFragmentManager().beginTransaction().hide(currentFragment).remove(currentFragment).commit();
        currentFragment = null;
        backText.setVisibility(View.GONE);
    }

    /**
     * Starts MainActivity with the action "TFARegistration_Activate_Status" and the reason as
     * "tfaStatus". It does not finish this activity, so each caller also clears
     * tfaRegistrationOpen and calls finish.
     */
    public void returnToMain(String reason) {
        Intent returnIntent = new Intent(this, MainActivity.class);
        returnIntent.setAction("TFARegistration_Activate_Status");
        returnIntent.putExtra("tfaStatus", reason);
        startActivity(returnIntent);
    }

    /**
     * Sends the code with a URL-safe hash of the session user id as deviceId, the device token,
     * and channel MA. The server's answer arrives at the handler.
     */
    public void submitRegCode(String code) {
        TfaCommonUtils.hideSoftKeyboard(this, null, this);
        String params = "otRegCode=" + code + "&deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId) + "&deviceToken=" + TfaCommonUtils.getDeviceId() + "&channel=MA";
        TfaApi.sendTotpRegister(params, handler);
    }

    public void showLoading() {
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.GONE) loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Used by activate-later. It passes the unchanged incoming status back to MainActivity, clears
     * the shared open flag, and closes the screen.
     */
    public void finishWithStatus() {
        returnToMain(registrationStatus);
        ServerSession.tfaRegistrationOpen = false;
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the app locale before anything inflates, so getString in this
        // activity uses that locale.
        super.attachBaseContext(LocaleContextWrapper.wrapContext(newBase, AppSettings.getLocale()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Requests user details; the overlay stays up until the handler hides it on the reply.
            case R.id.tfa_activateNow:
                showLoading();
                TfaApi.sendTotpUserInfo("", handler);
                break;
            case R.id.tfa_activateLater:
                finishWithStatus();
                break;
            // When the email fragment is showing and is past its email step, back clears the
            // entered PIN and returns to the email step instead of leaving the fragment. In every
            // other case the fragment is removed and the entry panel is shown.
            case R.id.tfa_back:
                if (emailFragment != null && currentFragment == emailFragment && !emailFragment.emailStep) {
                    TfaCommonUtils.hideSoftKeyboard(this, null, this);
                    emailFragment.clearPin();
                    emailFragment.showEmailStep();
                } else {
                    TfaCommonUtils.hideSoftKeyboard(this, null, this);
                    hideFragment();
                    backText.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MQS.mainFragmentManagerHolder = this;
        ServerSession.tfaRegistrationOpen = true;
        appContext = getWindow().getContext();
        contentView = getLayoutInflater().inflate(R.layout.tfa_register_view, null, false);
        activity = this;

        registrationStatus = getIntent().getStringExtra("tfaStatus");
        setContentView(contentView);
        initViews();
        bindClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerSession.tfaRegistrationOpen = false;
        MQS.mainFragmentManagerHolder = null;
        if (fingerprintPopup != null) fingerprintPopup.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        return super.onTouchEvent(event);
    }

    /**
     * Receives each TfaApi reply as a JSON string in msg.obj, with msg.what selecting the step to
     * run.
     */
    static class RegistrationHandler extends Handler {
        private final WeakReference<TFARegistration> ref;

        RegistrationHandler(TFARegistration activity) {
            ref = new WeakReference<TFARegistration>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final TFARegistration registration = ref.get();
            if (registration == null) return;
            // Every reply hides the overlay before parsing, including error replies.
            registration.hideLoading();
            String resultCode;
            String data = (String) msg.obj;
            final int what = msg.what;

            try {
                JsonObject json = new JsonObject(data);
                resultCode = json.getString("returnCode");

                // Any returnCode other than "0" ends after one dialog, and the dialog's button
                // decides what follows. For message 3 it clears the email fragment's PIN if that
                // fragment is showing. For message 65 it returns "M" unless the code contains
                // "ATH". "ATH00013" returns "M" for any message. Example: message 65 with
                // "ATH00013" skips the first exit because the code contains "ATH", then takes the
                // second, so finish runs once.
                if (!resultCode.equals("0")) {
                    String returnMsg = ReturnCodeMessages.resolveMessage(json.getString("msgType"), resultCode, registration.getResources(), json.getString("returnMsg"));
                    final String returnCode = resultCode;
                    TfaCommonUtils.showAlertDialog(registration, registration.getString(R.string.tfa_common_error_title), returnMsg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (what == 3) {
                                        if (registration.emailFragment != null && registration.currentFragment == registration.emailFragment) {
                                            registration.emailFragment.clearPin();
                                        }
                                    }

                                    if (what == 65 && !returnCode.contains("ATH")) {
                                        registration.returnToMain("M");
                                        ServerSession.tfaRegistrationOpen = false;
                                        registration.finish();
                                    }

                                    if (returnCode.equals("ATH00013")) {
                                        registration.returnToMain("M");
                                        ServerSession.tfaRegistrationOpen = false;
                                        registration.finish();
                                    }
                                }
                            });
                    return;
                }

                switch (what) {
                    // Records the masked email, the masked phone and the OTP channel, which
                    // defaults to TfaCommonUtils.emailCode when the reply has no sendOtpType. A
                    // blank masked email stops here with a dialog, before the username is saved or
                    // any fragment is made. Otherwise the four values go into a new email
                    // fragment's bundle.
                    case 1:
                        registration.maskedEmail = json.getString("maskedEmail");
                        registration.maskedPhone = json.getString("maskedPhone");
                        registration.sendOtpType = (json.has("sendOtpType")) ? json.getString("sendOtpType") : TfaCommonUtils.emailCode;
                        if (registration.maskedEmail.trim().equals("")) {
                            TfaCommonUtils.showAlertDialog(registration, registration.getString(R.string.tfa_reg_intro_alert_noemail_title), registration.getString(R.string.tfa_reg_intro_alert_noemail_content), null);
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("email", registration.maskedEmail);
                        bundle.putString("phone", registration.maskedPhone);
                        bundle.putString("sendOtpType", registration.sendOtpType);
                        bundle.putString("tfaStatus", registration.registrationStatus);
                        TfaCommonUtils.savePrefString(registration.appContext, "userName", json.getString("username"));
                        registration.emailFragment = TfaEmailRegisterFragment.newInstance(bundle);
                        registration.emailFragment.setRegistration(registration.activity);
                        registration.showFragment(registration.emailFragment, registration.getString(R.string.tfa_bar_title_email));
                        break;
                    // Ignored unless the email fragment is on screen. An empty otRegCodePrefix
                    // only shows the channel's error dialog. A non-empty prefix shows the success
                    // dialog, which moves to the code step when dismissed if the fragment is on
                    // its email step, and the prefix is passed to onEmailSent.
                    case 2:
                        if (registration.emailFragment != null && registration.currentFragment == registration.emailFragment) {
                            if (json.getString("otRegCodePrefix").equals("")) {
                                TfaCommonUtils.showAlertDialog(registration, TfaCommonUtils.getRegMessage(registration, registration.sendOtpType, "error_title", null, null), TfaCommonUtils.getRegMessage(registration, registration.sendOtpType, "error_content", registration.maskedEmail, registration.maskedPhone), null);
                            } else if (registration.emailFragment.emailStep) {
                                TfaCommonUtils.showAlertDialog(registration, TfaCommonUtils.getRegMessage(registration, registration.sendOtpType, "alert_success_title", null, null), TfaCommonUtils.getRegMessage(registration, registration.sendOtpType, "alert_success_content", registration.maskedEmail, registration.maskedPhone),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                registration.emailFragment.showCodeStep();
                                            }
                                        });
                            } else {
                                TfaCommonUtils.showAlertDialog(registration, TfaCommonUtils.getRegMessage(registration, registration.sendOtpType, "alert_success_title", null, null), TfaCommonUtils.getRegMessage(registration, registration.sendOtpType, "alert_success_content", registration.maskedEmail, registration.maskedPhone), null);
                            }
                            if (!json.getString("otRegCodePrefix").equals("")) {
                                registration.emailFragment.onEmailSent(json.getString("otRegCodePrefix"));
                            }
                        }
                        break;
                    // The server's mobileSecurityKey is decrypted with the Base64 hash of the user
                    // id joined to brokerDomain by "|". It is then re-encrypted under
                    // buildSecurityPayload of the login id and stored as
                    // "AfterEncryptMobileSecurityKey". The login id itself is stored as "userID",
                    // encrypted under userId|brokerDomain, which is what authenticateAfterLogin
                    // and TotpGeneratorPopup decrypt to rebuild that payload.
                    case 3:
                        String keyPassword = TfaCommonUtils.hashToBase64(ServerSession.userId) + "|" + ServerSession.brokerDomain;
                        String encryptedSecurityKey = json.getString("mobileSecurityKey");
                        String securityKey = AesCipher.decrypt(keyPassword, encryptedSecurityKey);
                        String mobileId = ServerSession.sessionParams.get("loginId");

                        TfaCommonUtils.savePrefString(registration, "userID", AesCipher.encrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, mobileId));
                        TfaCommonUtils.saveLastLoginTime(registration);

                        String encryptedKey = AesCipher.encrypt(TfaCommonUtils.buildSecurityPayload(registration.appContext, mobileId), securityKey);
                        TfaCommonUtils.savePrefString(registration.appContext, "AfterEncryptMobileSecurityKey", encryptedKey);
                        registration.setupFragment = TfaSetupFragment.newInstance();
                        registration.setupFragment.setRegistration(registration.activity);
                        registration.showFragment(registration.setupFragment, registration.getString(R.string.tfa_bar_title_setup));
                        break;
                    // Final success. It refreshes the stored TFA login data and reports
                    // "Re_register" when the incoming status was "R" and "NR" for any other
                    // status, then closes.
                    case 65:
                        TfaCommonUtils.updateTfaLoginData(registration);
                        registration.returnToMain((registration.registrationStatus.equals("R")) ? "Re_register" : "NR");
                        ServerSession.tfaRegistrationOpen = false;
                        registration.activity.finish();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MQS.appContext, "Post Error", Toast.LENGTH_SHORT).show();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                Toast.makeText(MQS.appContext, "AES Encrypt Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
