/*
 * Shows a bottom-anchored, full-width Dialog where the user enters a one-time code, on either a
 * mobile layout or an email/SMS layout built by the nested AuthBuilder. AuthBuilder inflates and
 * binds the views and acts as the click listener for every button it binds. It sends code
 * submissions, resend requests and a hotline lookup through TfaApi with its AuthHandler, whose
 * handleMessage swaps the loading popup for a result popup. Outcomes reach the caller only through
 * AuthCallback. After createMobileView or createEmailView, the listener and timeout must be set
 * before startTimer, and startTimer must run before dismiss, which cancels that countdown.
 */
package com.telvezo.tfa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import json.JsonObject;
import app.quote4.AppLogger;
import app.server.ServerSession;
import com.talrotia.global.MQS;
import com.telvezo.components.PinEditText;
import com.telvezo.ssplus.android.huajin.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Holds the builder that made it, the caller's AuthCallback and one auth-timeout countdown. Window
 * placement is applied in show(), after the platform has created the window.
 */
public class TfaAuthDialog extends Dialog {
    private AuthBuilder builder;
    /**
     * Read directly as dialog.listener by AuthBuilder and AuthHandler. It must therefore be set
     * before any button can be pressed or the countdown ends.
     */
    private AuthCallback listener;
    /**
     * Assigned only in startTimer. It is cancelled by dismiss, and by AuthHandler when a 651 reply
     * reports success.
     */
    private CountDownTimer timer;
    /**
     * Stays 0 until setTimeoutMillis is called. It is read once, when startTimer builds the
     * countdown, so later changes don't alter a running countdown.
     */
    private long timeoutMillis;

    public TfaAuthDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AuthBuilder getBuilder() {
        return builder;
    }

    public void setTimeoutMillis(long millis) {
        this.timeoutMillis = millis;
    }

    /**
     * Closes the window, logs, then cancels the auth countdown so onFinish can't report a timeout
     * for a dialog that is already gone. This relies on startTimer having assigned timer.
     */
    public void dismiss() {
        super.dismiss();
        AppLogger.log("TFAAuthDialog" , "TFAAuthDialog Auth TimeOut!");
        this.timer.cancel();
    }

    public void setBuilder(AuthBuilder builder) {
        this.builder = builder;
    }

    public void setListener(AuthCallback listener) {
        this.listener = listener;
    }

    /**
     * Builds a countdown of timeoutMillis that ticks every second. Ticks do nothing, and expiry
     * sends onAuthFinished(true). A second call replaces the field, so dismiss can then cancel
     * only the newest countdown.
     */
    public void startTimer() {
        CountDownTimer countDownTimer = new CountDownTimer(this.timeoutMillis, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                TfaAuthDialog.this.listener.onAuthFinished(true);
            }
        };
        this.timer = countDownTimer;
        countDownTimer.start();
    }

    /**
     * Window attributes are changed after super.show() so they apply to the window that is now
     * showing. The dialog sits at the bottom, spans the width and is as tall as its content.
     */
    public void show() {
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Clearing the decor view's padding lets the content reach the screen edges that the
        // MATCH_PARENT width allows.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.AnimationPopupWindow);
    }

    /**
     * Builds the TfaAuthDialog and owns every child view and popup it uses. Whether mobileView or
     * emailView is non-null records which layout was built, and clearPinInputs and AuthHandler
     * rely on that.
     */
    public static class AuthBuilder implements View.OnClickListener {
        private TextView helpText;
        private TextView assistantText;
        private Button exitButton;
        private Button resendButton;
        private Button externalLogoutButton;
        private Button externalRegisterButton;
        private Button emailLogoutButton;
        private Button onlineLogoutButton;
        private TextView emailClueMsg;
        private TextView totpPrefix;
        /**
         * Used to inflate layouts, resolve strings and start the call intent in showCallCsDialog.
         */
        Context context;
        LayoutInflater inflater;
        /**
         * Inflated once on first use and then reused by later create calls.
         */
        View mobileView;
        View emailView;
        /**
         * Built once by showOnlineDialog and shown again on later taps. loadingDialog and
         * resultDialog are replaced each time they are shown.
         */
        Dialog onlineDialog;
        Dialog loadingDialog;
        Dialog resultDialog;
        /**
         * Cooldown length for the resend button. A value of 60 gives a 60000 ms countdown, and
         * with 45999 ms left the label shows 45, because it uses integer division by 1000.
         */
        int resendSeconds = 60;
        /**
         * Set true when the resend cooldown finishes, and false again right after a resend
         * request.
         */
        boolean canResend = false;
        /**
         * Created with the builder and passed to every TfaApi call, so all replies come back to
         * this builder.
         */
        private AuthHandler handler = new AuthHandler(this);

        private LinearLayout mobileGroup;
        private LinearLayout onlineGroup;
        private PinEditText mobilePinCode;
        private LinearLayout emailTopGroup;
        private LinearLayout emailBottomGroup;
        private PinEditText emailPinCode;

        private TextView dividingLineText;

        private LinearLayout onlineRoot;
        /**
         * The most recent dialog from createMobileView or createEmailView. onClick and AuthHandler
         * reach the callback and the auth countdown through it.
         */
        TfaAuthDialog dialog;
        /**
         * Never created on the email layout, which is why the logout paths in onClick check it for
         * null.
         */
        CountDownTimer resendTimer;
        /**
         * Filled from the hotline reply (message 70). The help and assistant links stay disabled
         * until that reply arrives, so the call prompt normally has a number to show.
         */
        String csHotline;

        public AuthBuilder(Context context) {
            this.context = context;
            // The inflater is derived once from the context and used for every layout this builder
            // inflates.
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onClick(View v) {
            // Dispatches on view id. Each exit path cancels the resend countdown before notifying
            // the listener, so its ticks don't keep relabeling a button after the flow ends.
            switch (v.getId()) {
                case R.id.tfa_mobile_auth_onlineGroup:
                    showOnlineDialog(this.context);
                    break;
                case R.id.tfa_mobile_auth_help:
                    showCallCsDialog(this.context);
                    break;
                case R.id.tfa_mobile_auth_external_logout_button:
                    if (this.resendTimer != null) {
                        this.resendTimer.cancel();
                    }
                    this.dialog.listener.onAuthFinished(false);
                    break;
                case R.id.tfa_mobile_auth_external_register_button:
                    if (this.resendTimer != null) {
                        this.resendTimer.cancel();
                    }
                    this.dialog.listener.onRegisterRequested();
                    break;
                case R.id.tfa_email_auth_assistant:
                    showCallCsDialog(this.context);
                    break;
                case R.id.tfa_email_auth_external_logout_button:
                    this.dialog.listener.onAuthFinished(false);
                    break;
                // Sends the resend request with the session's loginId, closes the popup and
                // restarts the cooldown from the full resendSeconds. resendTimer exists here
                // because this button lives in the popup whose setup creates it.
                case R.id.tfa_mobile_auth_resend:
                    TfaApi.sendTotpResend("userId=" + ServerSession.sessionParams.get("loginId"), handler);
                    this.onlineDialog.dismiss();
                    this.resendTimer.start();
                    this.canResend = false;
                    break;
                // Hides rather than dismisses, so showOnlineDialog can show the same instance
                // again with its countdown label still current.
                case R.id.tfa_mobile_auth_exit:
                    this.onlineDialog.hide();
                    break;
                case R.id.tfa_mobile_auth_online_logout:
                    this.onlineDialog.dismiss();
                    if (this.resendTimer != null) {
                        this.resendTimer.cancel();
                    }
                    this.dialog.listener.onAuthFinished(false);
                    break;
                case R.id.tfa_mobile_auth_result_continue:
                    this.resultDialog.dismiss();
                    if (this.resendTimer != null) {
                        this.resendTimer.cancel();
                    }
                    this.dialog.listener.onContinueRequested();
                    break;
                case R.id.tfa_mobile_auth_result_logout:
                    this.resultDialog.dismiss();
                    if (this.resendTimer != null) {
                        this.resendTimer.cancel();
                    }
                    this.dialog.listener.onAuthFinished(false);
                    break;
                // Closes only the result popup and leaves the entry screen up for another code.
                case R.id.tfa_mobile_auth_result_retry:
                    this.resultDialog.dismiss();
                    break;
            }
        }

        /**
         * The first call inflates and tints the popup, wires its three buttons and shows it. Every
         * later call only shows the existing instance again.
         */
        private void showOnlineDialog(final Context context) {
            if (this.onlineDialog == null) {
                View onlineView = this.inflater.inflate(R.layout.tfa_mobile_auth_online_dialog, null);
                this.onlineRoot = (LinearLayout) onlineView.findViewById(R.id.tfa_mobile_auth_online_root);
                TfaCommonUtils.setDrawableColor(context, this.onlineRoot.getBackground(), R.color.white);

                this.resendButton = (Button) onlineView.findViewById(R.id.tfa_mobile_auth_resend);
                TfaCommonUtils.setDrawableColor(context, this.resendButton.getBackground(), R.color.light_blue);

                this.exitButton = (Button) onlineView.findViewById(R.id.tfa_mobile_auth_exit);
                this.onlineLogoutButton = (Button) onlineView.findViewById(R.id.tfa_mobile_auth_online_logout);

                // A countdown is created here only if none exists yet. Its callbacks drive the
                // resend button inflated just above.
                if (this.resendTimer == null) {
                    createResendTimer();
                }
                this.resendButton.setOnClickListener(this);
                this.exitButton.setOnClickListener(this);
                this.onlineLogoutButton.setOnClickListener(this);

                this.onlineDialog = new Dialog(context, R.style.TFALoadingDialog);
                this.onlineDialog.setCancelable(false);

                this.onlineDialog.setContentView(onlineView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                this.onlineDialog.show();
                // Sized after show(), like the other popups, to 90% by 50% of the screen. On a
                // 1080 by 1920 screen that is 972 by 960 pixels.
                sizeDialog(this.onlineDialog, (int) (MQS.screenWidth * 0.9), (int) (MQS.screenHeight * 0.5));
                return;
            }
            this.onlineDialog.show();
        }

        /**
         * Each tick disables the resend button and shows the remaining whole seconds, and onFinish
         * re-enables it. The null checks matter because createMobileView starts this countdown
         * before the online popup, and its button, exists. Each call replaces any earlier
         * countdown reference.
         */
        private void createResendTimer() {
            this.resendTimer = new CountDownTimer(this.resendSeconds * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    if (AuthBuilder.this.resendButton != null) {
                        AuthBuilder.this.resendButton.setEnabled(false);
                        AuthBuilder.this.resendButton.setText(AuthBuilder.this.context.getString(R.string.tfa_auth_wait_hud_resend) + "(" + (millisUntilFinished / 1000) + AuthBuilder.this.context.getString(R.string.tfa_reg_email_countdown) + ")");
                    }
                }

                public void onFinish() {
                    if (AuthBuilder.this.resendButton != null) {
                        AuthBuilder.this.resendButton.setEnabled(true);
                        AuthBuilder.this.resendButton.setText(AuthBuilder.this.context.getString(R.string.tfa_auth_wait_hud_resend));
                    }
                    AuthBuilder.this.canResend = true;
                }
            };
        }

        /**
         * Looks up and tints the mobile layout's views. It sets focusability on mobileView itself,
         * so v must be that view. A focusable root can take focus away from the pin field, which
         * hides the keyboard through the listener in setupMobileListeners.
         */
        private void bindMobileViews(View v) {
            this.dividingLineText = (TextView) v.findViewById(R.id.tfa_dividing_line_text);
            TfaCommonUtils.setDrawableColor(this.context, this.dividingLineText.getBackground(), R.color.black);

            this.mobileGroup = (LinearLayout) v.findViewById(R.id.tfa_mobile_auth_Group);
            TfaCommonUtils.setDrawableColor(this.context, this.mobileGroup.getBackground(), R.color.tfa_bg_color);

            this.onlineGroup = (LinearLayout) v.findViewById(R.id.tfa_mobile_auth_onlineGroup);
            this.mobilePinCode = (PinEditText) v.findViewById(R.id.tfa_mobile_auth_pinCode);

            this.externalLogoutButton = (Button) v.findViewById(R.id.tfa_mobile_auth_external_logout_button);
            TfaCommonUtils.setDrawableColor(this.context, this.externalLogoutButton.getBackground(), R.color.tfa_positive_button_color);

            this.externalRegisterButton = (Button) v.findViewById(R.id.tfa_mobile_auth_external_register_button);
            TfaCommonUtils.setDrawableColor(this.context, this.externalRegisterButton.getBackground(), R.color.tfa_positive_button_color);

            this.helpText = (TextView) v.findViewById(R.id.tfa_mobile_auth_help);

            this.mobileView.setFocusable(true);
            this.mobileView.setFocusableInTouchMode(true);
        }

        /**
         * A type equal to TfaCommonUtils.emailCode selects the email wording, and any other value
         * selects the SMS wording. Type must be non-null because equals is called on it.
         */
        private void bindEmailViews(View v, String type) {
            this.emailTopGroup = (LinearLayout) v.findViewById(R.id.tfa_email_auth_topGroup);
            TfaCommonUtils.setDrawableColor(this.context, this.emailTopGroup.getBackground(), R.color.tfa_bg_color);

            this.emailBottomGroup = (LinearLayout) v.findViewById(R.id.tfa_email_auth_bottomGroup);
            TfaCommonUtils.setDrawableColor(this.context, this.emailBottomGroup.getBackground(), R.color.tfa_bg_color);

            this.emailClueMsg = (TextView) v.findViewById(R.id.tfa_email_auth_clueMsg);
            if (type.equals(TfaCommonUtils.emailCode)) {
                this.emailClueMsg.setText(this.context.getString(R.string.tfa_auth_sms_email_content));
            } else {
                this.emailClueMsg.setText(this.context.getString(R.string.tfa_auth_sms_sms_content));
            }

            this.totpPrefix = (TextView) v.findViewById(R.id.tfa_email_auth_totpPrefix);
            this.assistantText = (TextView) v.findViewById(R.id.tfa_email_auth_assistant);
            if (type.equals(TfaCommonUtils.emailCode)) {
                this.assistantText.setText(this.context.getString(R.string.tfa_auth_sms_email_cannotreceive));
            } else {
                this.assistantText.setText(this.context.getString(R.string.tfa_auth_sms_sms_cannotreceive));
            }
            this.emailPinCode = (PinEditText) v.findViewById(R.id.tfa_email_auth_pinCode);
            this.emailLogoutButton = (Button) v.findViewById(R.id.tfa_email_auth_external_logout_button);
            TfaCommonUtils.setDrawableColor(this.context, this.emailLogoutButton.getBackground(), R.color.tfa_positive_button_color);
            this.emailView.setFocusable(true);
            this.emailView.setFocusableInTouchMode(true);
        }

        /**
         * A completed pin is submitted at once. Focus gain shows the soft keyboard and focus loss
         * hides it. A touch on the root while the pin field has focus moves focus to the root,
         * which hides the keyboard. Returning false lets the touch continue through normal
         * handling.
         */
        private void setupEmailListeners() {
            this.emailPinCode.setOnPinEnteredListener(new PinEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence pin) {
                    AuthBuilder.this.submitTotp(pin.toString());
                }
            });
            this.emailPinCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        TfaCommonUtils.hideSoftKeyboard(AuthBuilder.this.context, AuthBuilder.this.emailView, null);
                    } else {
                        TfaCommonUtils.showSoftKeyboard(AuthBuilder.this.context, AuthBuilder.this.emailPinCode, null);
                    }
                }
            });
            this.emailView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (AuthBuilder.this.emailPinCode.hasFocus()) {
                        AuthBuilder.this.emailView.requestFocus();
                    }
                    return false;
                }
            });
            this.emailLogoutButton.setOnClickListener(this);
            this.assistantText.setOnClickListener(this);
        }

        /**
         * Same pin, focus and touch wiring as setupEmailListeners, but also routes the online
         * group, logout, register and help views through onClick.
         */
        private void setupMobileListeners() {
            this.mobilePinCode.setOnPinEnteredListener(new PinEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence pin) {
                    AuthBuilder.this.submitTotp(pin.toString());
                }
            });
            this.mobilePinCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        TfaCommonUtils.hideSoftKeyboard(AuthBuilder.this.context, AuthBuilder.this.mobileView, null);
                    } else {
                        TfaCommonUtils.showSoftKeyboard(AuthBuilder.this.context, AuthBuilder.this.mobilePinCode, null);
                    }
                }
            });
            this.mobileView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (AuthBuilder.this.mobilePinCode.hasFocus()) {
                        AuthBuilder.this.mobileView.requestFocus();
                    }
                    return false;
                }
            });
            this.onlineGroup.setOnClickListener(this);
            this.externalLogoutButton.setOnClickListener(this);
            this.externalRegisterButton.setOnClickListener(this);
            this.helpText.setOnClickListener(this);
        }

        /**
         * Shows the non-cancelable loading popup first, then posts the code and device id through
         * TfaApi. The reply, handled in AuthHandler, dismisses the popup and shows the result.
         */
        private void submitTotp(String totpString) {
            showLoadingDialog(this.context);
            TfaApi.sendTotpAuth("https://[DOMAIN].broker.example/i/totpAuthAfterLogin", "totp=" + totpString + "&deviceToken=" + TfaCommonUtils.getDeviceId(), this.handler);
            TfaCommonUtils.hideSoftKeyboard(this.context, this.mobilePinCode, null);
        }

        /**
         * Sets an explicit pixel size and a transparent window background, so only the inflated
         * root's tinted background is visible.
         */
        private void sizeDialog(Dialog dialog, int width, int height) {
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.width = width;
            layoutParams.height = height;
            dialogWindow.setBackgroundDrawableResource(R.color.transparent);
            dialogWindow.setAttributes(layoutParams);
        }

        /**
         * A non-cancelable prompt. Cancel only closes it, and Call now starts ACTION_CALL with a
         * tel: URI built from csHotline. ACTION_CALL dials directly and requires the CALL_PHONE
         * permission. The message appends the number to the content string.
         */
        private void showCallCsDialog(final Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setCancelable(false).setTitle(R.string.tfa_common_callcs_title).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton(R.string.tfa_common_callcs_callnow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AuthBuilder.this.csHotline));
                    context.startActivity(intent);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setMessage(context.getString(R.string.tfa_common_callcs_content) + this.csHotline);
            dialog.show();
        }

        /**
         * A new popup is built on every call, with a looping spinner animation. It is
         * non-cancelable so the user must wait for the reply, and it is sized to 80% by 30% of the
         * screen.
         */
        private void showLoadingDialog(Context context) {
            ImageView loadingImage;
            View loadingView = this.inflater.inflate(R.layout.tfa_mobile_auth_loading_dialog, null);
            LinearLayout loadingRoot = (LinearLayout) loadingView.findViewById(R.id.tfa_mobile_auth_root);
            TfaCommonUtils.setDrawableColor(context, loadingRoot.getBackground(), R.color.white);

            loadingImage = (ImageView) loadingView.findViewById(R.id.tfa_mobile_auth_loading);
            Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.tfa_loading_animation);

            loadingImage.startAnimation(loadingAnimation);
            this.loadingDialog = new Dialog(context, R.style.TFALoadingDialog);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setContentView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            this.loadingDialog.show();
            sizeDialog(this.loadingDialog, (int) (MQS.screenWidth * 0.8), (int) (MQS.screenHeight * 0.3));
        }

        /**
         * A result of 0 shows the verified icon and only Continue, at 35% of screen height. Any
         * other value shows the error icon with Retry and Logout, at 40%. On a 1920-pixel-tall
         * screen those heights are 672 and 768 pixels.
         */
        private void showResultDialog(Context context, int result) {
            View resultView = this.inflater.inflate(R.layout.tfa_mobile_auth_result_dialog, null);
            LinearLayout resultRoot = (LinearLayout) resultView.findViewById(R.id.tfa_mobile_auth_result_root);
            TfaCommonUtils.setDrawableColor(context, resultRoot.getBackground(), R.color.white);

            ImageView resultIcon = (ImageView) resultView.findViewById(R.id.tfa_mobile_auth_result_icon);
            TextView resultStatusMessage = (TextView) resultView.findViewById(R.id.tfa_mobile_auth_result_status_message);
            Button continueBtn = (Button) resultView.findViewById(R.id.tfa_mobile_auth_result_continue);
            Button retryBtn = (Button) resultView.findViewById(R.id.tfa_mobile_auth_result_retry);
            Button logoutBtn = (Button) resultView.findViewById(R.id.tfa_mobile_auth_result_logout);

            continueBtn.setOnClickListener(this);
            retryBtn.setOnClickListener(this);
            logoutBtn.setOnClickListener(this);

            this.resultDialog = new Dialog(context, R.style.TFALoadingDialog);
            this.resultDialog.setCancelable(false);
            this.resultDialog.setContentView(resultView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            if (result == 0) {
                resultIcon.setBackgroundResource(R.drawable.tfa_auth_verified_green);
                resultStatusMessage.setText(this.context.getString(R.string.tfa_auth_wait_hud_success));
                continueBtn.setVisibility(View.VISIBLE);
                this.resultDialog.show();
                sizeDialog(this.resultDialog, (int) (MQS.screenWidth * 0.8), (int) (MQS.screenHeight * 0.35));
                return;
            }
            resultIcon.setBackgroundResource(R.drawable.tfa_auth_totp_error);
            resultStatusMessage.setText(this.context.getString(R.string.tfa_auth_wait_hud_fail));
            retryBtn.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.VISIBLE);
            this.resultDialog.show();
            sizeDialog(this.resultDialog, (int) (MQS.screenWidth * 0.8), (int) (MQS.screenHeight * 0.4));
        }

        /**
         * Uses the inflated roots as markers so it clears only the pin fields that were actually
         * bound.
         */
        void clearPinInputs() {
            if (this.mobileView != null) {
                this.mobilePinCode.setText(null);
            }
            if (this.emailView != null) {
                this.emailPinCode.setText(null);
            }
        }

        /**
         * Inflates once, binds views, starts the resend cooldown at once so resend stays disabled
         * at first, wires listeners, and builds a non-cancelable dialog tied to this builder. Help
         * stays disabled until the hotline reply arrives. The returned dialog is not yet shown and
         * has no callback.
         */
        public TfaAuthDialog createMobileView() {
            if (this.mobileView == null) {
                this.mobileView = this.inflater.inflate(R.layout.tfa_mobile_auth_view, null);
            }
            bindMobileViews(this.mobileView);
            createResendTimer();
            this.resendTimer.start();
            setupMobileListeners();
            this.dialog = new TfaAuthDialog(this.context, R.style.Eson);
            this.dialog.setBuilder(this);
            this.dialog.setCancelable(false);
            this.dialog.setContentView(this.mobileView);
            this.helpText.setEnabled(false);
            TfaApi.obtainCsPhone(this.context.getResources(), ServerSession.brokerDomain, this.handler);
            return this.dialog;
        }

        /**
         * Same sequence as createMobileView, minus the resend countdown. The prefix text is shown
         * beside the pin field.
         */
        public TfaAuthDialog createEmailView(String prefix, String type) {
            if (this.emailView == null) {
                this.emailView = this.inflater.inflate(R.layout.tfa_email_auth_view, null);
            }
            bindEmailViews(this.emailView, type);
            setupEmailListeners();
            this.totpPrefix.setText(prefix);
            this.dialog = new TfaAuthDialog(this.context, R.style.Eson);
            this.dialog.setBuilder(this);
            this.dialog.setCancelable(false);
            this.dialog.setContentView(this.emailView);
            this.assistantText.setEnabled(false);
            TfaApi.obtainCsPhone(this.context.getResources(), ServerSession.brokerDomain, this.handler);
            return this.dialog;
        }

        /**
         * Returns the same handler that every TfaApi call from this builder receives.
         */
        public AuthHandler getHandler() {
            return this.handler;
        }

        /**
         * Static, and holds the builder only through a WeakReference, so queued messages don't
         * keep the builder and its views alive. Messages that arrive after the builder is
         * collected are dropped.
         */
        public static class AuthHandler extends Handler {
            private final WeakReference<AuthBuilder> ownerRef;

            private AuthHandler(AuthBuilder owner) {
                this.ownerRef = new WeakReference<>(owner);
            }

            public void handleMessage(Message msg) {
                AuthBuilder owner = this.ownerRef.get();
                if (owner == null) {
                    return;
                }

                // Every message is expected to carry its reply as a String in obj.
                String content = (String) msg.obj;
                // 651: TOTP verification result, "0" means success
                if (msg.what == 651) {
                    // Any content other than "0" counts as failure, and this path does not clear
                    // the pin inputs. On success, the auth countdown is cancelled so
                    // onAuthFinished(true) can't fire while the success popup is up.
                    if (!content.equals("0")) {
                        if (owner.loadingDialog != null && owner.loadingDialog.isShowing()) {
                            owner.loadingDialog.dismiss();
                        }
                        owner.showResultDialog(owner.context, -1);
                    } else {
                        if (owner.loadingDialog != null && owner.loadingDialog.isShowing()) {
                            owner.loadingDialog.dismiss();
                        }
                        owner.showResultDialog(owner.context, 0);
                        owner.dialog.timer.cancel();
                    }
                    return;
                }
                // Every other message is parsed as JSON. For 65, any returnCode other than "0"
                // clears the pins and shows the failure popup, and "0" changes nothing here. Other
                // what values parse but are otherwise ignored.
                try {
                    JsonObject reply = new JsonObject(content);
                    if (msg.what == 65 && !reply.getString("returnCode").equals("0")) {
                        owner.clearPinInputs();
                        owner.loadingDialog.dismiss();
                        owner.showResultDialog(owner.context, -1);
                    }
                    // 70: customer-service hotline response
                    if (msg.what == 70) {
                        owner.csHotline = reply.getString("cs_hotline");
                        if (owner.mobileView != null) {
                            owner.helpText.setEnabled(true);
                        }
                        if (owner.emailView != null) {
                            owner.assistantText.setEnabled(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable 65 reply is handled exactly like a failing returnCode.
                    if (msg.what == 65) {
                        owner.clearPinInputs();
                        owner.loadingDialog.dismiss();
                        owner.showResultDialog(owner.context, -1);
                    }
                    // When the hotline reply cannot be parsed, the help links are re-enabled only
                    // if an earlier reply already set csHotline, which then keeps its value.
                    if (msg.what == 70 && owner.csHotline != null) {
                        if (owner.mobileView != null) {
                            owner.helpText.setEnabled(true);
                        }
                        if (owner.emailView != null) {
                            owner.assistantText.setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * onAuthFinished(true) comes only from the auth countdown running out, and false from the
     * logout buttons. onContinueRequested comes from the success popup's Continue, and
     * onRegisterRequested from the mobile layout's register button.
     */
    public interface AuthCallback {
        void onAuthFinished(boolean timedOut);

        void onContinueRequested();

        void onRegisterRequested();
    }
}
