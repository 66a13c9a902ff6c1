/*
 * Shows a full-screen popup with a 60-step countdown that displays a TOTP code derived from the
 * security key that registration stored in preferences. showAtAnchor records the anchor and calls
 * showGenerator, which builds the view when none exists, sets the code, and starts or restarts the
 * countdown. When the countdown finishes, the text switches to the expiry message and a resend
 * button appears that computes a fresh code. Dismissing the popup stops the countdown and drops
 * the view, so the next show builds it again.
 */
package com.telvezo.tfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import json.JsonObject;
import app.info.LoginFragment;
import app.totp.TotpGenerator;
import app.server.ServerSession;
import app.trade.AesCipher;

import com.telvezo.components.Stopwatch;
import com.telvezo.ssplus.android.huajin.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class TotpGeneratorPopup implements View.OnClickListener {
    private Context context;
    private PopupWindow generatorPopup;
    private PopupWindow inputPopup;
    private LoginFragment fragment;
    private View anchorView;
    private View generatorView;
    private TextView instructionText;
    private EditText codeInput;
    private Stopwatch countdownWatch;
    private Button resendButton;
    private String otp;
    private String hotline;
    private Button submitButton;
    /**
     * Selects how computeOtp builds its decryption password. While false, the stored "userID" is
     * decrypted first and the pin argument is unused.
     */
    private boolean isKeyStored = false;

    private HotlineHandler hotlineHandler = new HotlineHandler(this);
    public TotpGeneratorPopup(Context context) {
        this.context = context;
    }

    private void dismissGenerator() {
        if (generatorPopup != null && generatorPopup.isShowing()) {
            generatorPopup.dismiss();
            generatorView = null;
            generatorPopup = null;
        }
    }

    private void dismissInput() {
        if (inputPopup != null && inputPopup.isShowing()) {
            codeInput.setText(null);
            inputPopup.dismiss();
        }
    }

    /**
     * Follows the same chain as registration's after-login check. A payload built from the user
     * id, or from pin when isKeyStored is true, is the password for
     * "AfterEncryptMobileSecurityKey", and the decrypted secret seeds the TOTP.
     */
    private String computeOtp(String pin) {
        String securityData;
        String encryptedKey;
        try {
            if (isKeyStored) {
                securityData = TfaCommonUtils.buildSecurityPayload(context, pin);
                encryptedKey = TfaCommonUtils.getPref(context, "AfterEncryptMobileSecurityKey");
            } else {
                String password = ServerSession.userId + "|" + ServerSession.brokerDomain;
                securityData = AesCipher.decrypt(password, TfaCommonUtils.getPref(context, "userID"));
                securityData = TfaCommonUtils.buildSecurityPayload(context, securityData);
                encryptedKey = TfaCommonUtils.getPref(context, "AfterEncryptMobileSecurityKey");
            }
            return TotpGenerator.generateTotp(AesCipher.decrypt(securityData, encryptedKey));
        } catch (Exception e) {
            // Returns no code when the key cannot be recovered
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Does nothing if a view already exists, so listeners are attached once per view. Because
     * dismissal nulls generatorView, each show after a dismissal rebuilds the view and recomputes
     * the code. Resend and cancel route to onClick.
     */
    private void buildGeneratorView() {
        if (generatorView == null) {
            generatorView = LayoutInflater.from(context).inflate(R.layout.tfa_totp_generate_stopwatch, null);
            LinearLayout pinCodeGroup = generatorView.findViewById(R.id.tfa_totpGenerator_pinCodeGroup);
            TfaCommonUtils.setDrawableColor(context, pinCodeGroup.getBackground(), R.color.tfa_bg_color);
            instructionText = generatorView.findViewById(R.id.tfa_totpGenerator_title);
            countdownWatch = generatorView.findViewById(R.id.tfa_totpGenerator_stopWatch);
            resendButton = generatorView.findViewById(R.id.tfa_totpGenerator_resend);
            TfaCommonUtils.setDrawableColor(context, resendButton.getBackground(), R.color.tfa_positive_button_color);
            Button cancel = generatorView.findViewById(R.id.tfa_totpGenerator_stopWatch_cancel);
            TfaCommonUtils.setDrawableColor(context, cancel.getBackground(), R.color.tfa_positive_button_color);

            if (!isKeyStored) otp = computeOtp("");

            // On finish the displayed code is not cleared; only the instruction changes and resend
            // is offered.
            countdownWatch.setCountdownTime(60);
            countdownWatch.setOnCountdownFinishListener(new Stopwatch.OnCountdownFinishListener() {
                @Override
                public void onCountdownFinish() {
                    instructionText.setText(context.getString(R.string.tfa_totpGenerator_show_instruction_expire));
                    resendButton.setVisibility(View.VISIBLE);
                }
            });
            resendButton.setOnClickListener(this);
            cancel.setOnClickListener(this);
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside. Confirm only closes it, and call now
     * starts an ACTION_CALL to hotline, which the message text also shows. hotline is set only by
     * the handler's message 70.
     */
    private void showCallCsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false).setTitle(R.string.tfa_common_callcs_title).setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.tfa_common_callcs_callnow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + hotline));
                context.startActivity(intent);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setMessage(context.getString(R.string.tfa_common_callcs_content) + hotline);
        dialog.show();
    }

    /**
     * Creates a new focusable full-screen PopupWindow on each call, dropped from the anchor with
     * no offset. setOTP runs before start or restart so the countdown shows the current code.
     */
    private void showGenerator() {
        buildGeneratorView();
        countdownWatch.setOTP(otp);
        generatorPopup = new PopupWindow(generatorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        generatorPopup.showAsDropDown(anchorView, 0, 0);
        generatorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                countdownWatch.stop();
                generatorView = null;
                generatorPopup = null;
            }
        });
        // A watch that has already run is restarted rather than started again.
        if (countdownWatch.isStarted()) {
            countdownWatch.restart();
        } else {
            countdownWatch.start();
        }
    }

    /**
     * The argument must be a LoginFragment; any other Fragment throws ClassCastException at this
     * cast.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = (LoginFragment) fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tfa_totpGenerator_cancel:
                dismissInput();
                break;
            case R.id.tfa_totpGenerator_forget_msk_button:
                showCallCsDialog(context);
                break;
            // Computes a new code and restarts the countdown, then restores the instruction text
            // and hides resend until the next expiry.
            case R.id.tfa_totpGenerator_resend:
                countdownWatch.setOTP(computeOtp(""));
                countdownWatch.restart();
                instructionText.setText(context.getString(R.string.tfa_totpGenerator_show_instruction_show));
                resendButton.setVisibility(View.GONE);
                break;
            case R.id.tfa_totpGenerator_stopWatch_cancel:
                countdownWatch.stop();
                dismissGenerator();
                break;
        }
    }

    public void showAtAnchor(View anchor) {
        anchorView = anchor;
        showGenerator();
    }

    /**
     * Message 70 carries the customer-service hotline in "cs_hotline". Storing it and enabling the
     * submit button are its only effects, and other codes are ignored. JSON errors are only
     * logged.
     */
    private static class HotlineHandler extends Handler {
        private final WeakReference<TotpGeneratorPopup> ref;

        private HotlineHandler(TotpGeneratorPopup popup) {
            ref = new WeakReference<TotpGeneratorPopup>(popup);
        }

        @Override
        public void handleMessage(Message msg) {
            TotpGeneratorPopup popup = ref.get();
            String data = (String) msg.obj;

            try {
                JsonObject json = new JsonObject(data);
                switch (msg.what) {
                    case 70:
                        popup.hotline = json.getString("cs_hotline");
                        popup.submitButton.setEnabled(true);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
