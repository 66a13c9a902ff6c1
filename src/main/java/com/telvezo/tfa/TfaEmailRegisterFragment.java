/*
 * Runs a two-step screen for registering a one-time code sent to the user's email address, or to a
 * phone number when the OTP type in the arguments is the SMS type. In step one the user presses
 * send, which shows loading and calls TfaApi.sendTotpStartRegister with the owning
 * TFARegistration's handler. The owner then calls onEmailSent with the code prefix, which starts a
 * 60-second countdown that disables both send buttons and reveals the activate button. Activate
 * switches to step two, where the typed code is passed to registration.submitRegCode. Arguments
 * must be set before onCreate, and setRegistration must be called before any click arrives.
 */
package com.telvezo.tfa;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvezo.components.PinEditText;
import com.telvezo.ssplus.android.huajin.R;

import app.server.ServerSession;

public class TfaEmailRegisterFragment extends Fragment implements View.OnClickListener {

    View rootView;
    StateProgressBar progressBar;
    LinearLayout emailGroup;
    LinearLayout regCodeGroup;
    TextView emailText;
    TextView otpPrefixText;
    TextView emailClueText;
    PinEditText pinEditText;
    Button sendNowButton;
    Button activateButton;
    Button activateLaterButton;
    Button goRegButton;
    Button resendEmailButton;
    Button codeCheckButton;

    private String email;
    private String phone;
    /**
     * OTP delivery type read from the arguments; it picks every label text through
     * TfaCommonUtils.getRegMessage and whether the phone or the email is displayed.
     */
    private String sendOtpType = "";
    private String tfaStatus;
    /**
     * Holds the last code prefix given to onEmailSent, and is reset to an empty string on detach.
     */
    private String sentTo;
    /**
     * Shared by both send buttons, so a send from either step locks both buttons for the same
     * countdown.
     */
    CountDownTimer resendTimer;
    /**
     * Owner of the flow that supplies loading, the response handler, code submission and
     * finishing; it is set from outside through setRegistration.
     */
    TFARegistration registration;

    /**
     * True while the address step is shown and false after showCodeStep. onEmailSent reads it to
     * decide whether to reveal the activate button.
     */
    public boolean emailStep = true;

    /**
     * Builds the resend countdown: 60000 ms in total, ticking every 1000 ms. It must run after
     * bindViews, because the callbacks use the bound buttons.
     */
    private void initResendTimer() {
        resendTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendNowButton.setEnabled(false);
                TfaCommonUtils.setDrawableColor(getActivity(), sendNowButton.getBackground(), R.color.tfa_negative_button_color);
                // The seconds come from integer division, so 42500 ms left shows as 42 between the
                // parentheses, followed by the countdown suffix string.
                sendNowButton.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "sendretry", null, null) + "(" + millisUntilFinished / 1000 + getString(R.string.tfa_reg_email_countdown)+ ")");

                resendEmailButton.setEnabled(false);
                TfaCommonUtils.setDrawableColor(getActivity(), resendEmailButton.getBackground(), R.color.tfa_negative_button_color);
                resendEmailButton.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "reply_resend", null, null) + "(" + millisUntilFinished / 1000 + getString(R.string.tfa_reg_email_countdown)+ ")");
            }

            @Override
            public void onFinish() {
                // When the countdown ends, both buttons are enabled again and their labels go back
                // to the texts without seconds.
                sendNowButton.setEnabled(true);
                TfaCommonUtils.setDrawableColor(getActivity(), sendNowButton.getBackground(), R.color.tfa_positive_button_color);
                sendNowButton.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "sendretry", null, null));

                resendEmailButton.setEnabled(true);
                TfaCommonUtils.setDrawableColor(getActivity(), resendEmailButton.getBackground(), R.color.tfa_negative_button_color);
                resendEmailButton.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "reply_resend", null, null));
            }
        };
    }

    /**
     * Wires keyboard handling for the code field, the reveal-on-hold behaviour of the check
     * button, and routes the five action buttons to onClick. It needs bindViews to have run first.
     */
    private void bindListeners() {
        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send, Done, or a hardware Enter key-down all close the soft keyboard. A null
                // event, which is normal for IME actions, only skips the Enter check.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN))// hide the virtual Keyboard
                {
                    TfaCommonUtils.hideSoftKeyboard(getContext(), pinEditText, null);
                }
                // Returns false, so the event is not consumed and the default editor handling
                // still runs.
                return false;
            }
        });
        // Once the full code has been typed, the keyboard is closed without submitting; submission
        // needs the go-reg button.
        pinEditText.setOnPinEnteredListener(new PinEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence pin) {
                TfaCommonUtils.hideSoftKeyboard(getContext(), pinEditText, null);
            }
        });
        pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The keyboard follows focus, so the requestFocus in showCodeStep also opens it.
                if (!hasFocus)
                    TfaCommonUtils.hideSoftKeyboard(getContext(), pinEditText, null);
                else
                    TfaCommonUtils.showSoftKeyboard(getContext(), pinEditText, null);
            }
        });

        // Reveal the entered code only while the check button is held down
        codeCheckButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move keep the code visible. Up, cancel and any other action mask it
                // again.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    pinEditText.showPinText();
                    codeCheckButton.setSelected(true);
                } else {
                    pinEditText.maskPinText();
                    codeCheckButton.setSelected(false);
                }
                // Puts the cursor back at the end, since swapping between masked and plain text
                // can move it.
                pinEditText.setSelection(pinEditText.getText().length());
                // Not consuming the touch lets the button keep its normal pressed and click
                // handling.
                return false;
            }
        });
        sendNowButton.setOnClickListener(this);
        activateButton.setOnClickListener(this);
        activateLaterButton.setOnClickListener(this);
        goRegButton.setOnClickListener(this);
        resendEmailButton.setOnClickListener(this);
    }

    /**
     * The bundle must contain email, phone, sendOtpType and tfaStatus, because onCreate reads them
     * from the arguments.
     */
    public static TfaEmailRegisterFragment newInstance(Bundle arguments) {
        TfaEmailRegisterFragment fragment = new TfaEmailRegisterFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Goes back to step one: shows the address group, hides the code group and the resend button,
     * restores the step-one instruction, and sets the progress bar to state one.
     */
    public void showEmailStep() {
        emailStep = true;
        emailGroup.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        emailGroup.setVisibility(View.VISIBLE);
        regCodeGroup.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
        regCodeGroup.setVisibility(View.GONE);
        resendEmailButton.setVisibility(View.GONE);
        emailClueText.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "instruction", null, null));
        progressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
    }

    public void clearPin() {
        pinEditText.setText(null);
    }

    public void setRegistration(TFARegistration registration) {
        this.registration = registration;
    }

    /**
     * Sends the typed code as is, with no length check, and then shows loading until the owner
     * handles the reply.
     */
    public void submitPin() {
        String pin = pinEditText.getText().toString();
        registration.submitRegCode(pin);
        registration.showLoading();
    }

    /**
     * Called by the owner after a send succeeds. It restarts the countdown, records the prefix
     * shown in front of the code field, and clears any code typed earlier.
     */
    public void onEmailSent(String codePrefix) {
        resendTimer.start();
        // The activate button is only revealed from step one; in step two the resend button is
        // already visible.
        if (emailStep) {
            TfaCommonUtils.setDrawableColor(getActivity(), sendNowButton.getBackground(), R.color.tfa_positive_button_color);
            activateButton.setVisibility(View.VISIBLE);
        }
        sentTo = codePrefix;
        otpPrefixText.setText(codePrefix);
        if(pinEditText.getText().length()>0)
            pinEditText.setText(null);
    }

    /**
     * Finds the views and sets their colours and texts from sendOtpType and tfaStatus. It must run
     * after onCreate, which is where those fields are filled.
     */
    public void bindViews(View rootView) {
        progressBar = rootView.findViewById(R.id.tfa_reg_progress_bar);
        progressBar.setOtpType(sendOtpType);
        emailGroup = rootView.findViewById(R.id.tfa_reg_email_group);
        regCodeGroup = rootView.findViewById(R.id.tfa_reg_regCode_group);
        emailText = rootView.findViewById(R.id.tfa_reg_email);
        otpPrefixText = rootView.findViewById(R.id.tfa_otRegCodePrefix);
        emailClueText = rootView.findViewById(R.id.tfa_reg_email_clue_msg);
        emailClueText.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "instruction", null, null));

        pinEditText = rootView.findViewById(R.id.tfa_email_pinEditText);

        sendNowButton = rootView.findViewById(R.id.tfa_reg_email_sendNow);
        TfaCommonUtils.setDrawableColor(getActivity(), sendNowButton.getBackground(), R.color.tfa_positive_button_color);
        sendNowButton.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "sendNow", null, null));
        activateButton = rootView.findViewById(R.id.tfa_reg_email_activate);
        TfaCommonUtils.setDrawableColor(getActivity(), activateButton.getBackground(), R.color.tfa_positive_button_color);
        activateButton.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "received", null, null));
        activateLaterButton = rootView.findViewById(R.id.tfa_email_activateLater);
        // Only the statuses "M" and "NR" change the later-button text; any other status keeps the
        // text from the layout.
        if (tfaStatus.equals("M")) {
            activateLaterButton.setText(getString(R.string.tfa_reg_common_later_M));
        } else if (tfaStatus.equals("NR")) {
            activateLaterButton.setText(getString(R.string.tfa_reg_common_later_NR));
        }
        TfaCommonUtils.setDrawableColor(getActivity(), activateLaterButton.getBackground(), R.color.tfa_negative_button_color);
        goRegButton = rootView.findViewById(R.id.tfa_reg_go_reg);
        TfaCommonUtils.setDrawableColor(getActivity(), goRegButton.getBackground(), R.color.tfa_positive_button_color);
        resendEmailButton = rootView.findViewById(R.id.tfa_email_resend_email);
        TfaCommonUtils.setDrawableColor(getActivity(), resendEmailButton.getBackground(), R.color.tfa_negative_button_color);
        resendEmailButton.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "reply_resend", null, null));

        codeCheckButton = rootView.findViewById(R.id.tfa_reg_code_check);
        // The SMS type shows the phone number in the address field; every other type shows the
        // email.
        if (sendOtpType.equals(TfaCommonUtils.smsCode))
            emailText.setText(phone);
        else
            emailText.setText(email);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the five buttons registered in bindListeners by view id.
        switch (v.getId()) {
            case R.id.tfa_reg_email_sendNow:
                registration.showLoading();
                // The device id is the current session user id passed through
                // TfaCommonUtils.hashToUrlSafe. The reply goes to the registration's handler, not
                // to this fragment.
                TfaApi.sendTotpStartRegister("notifyType=email&deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId), registration.handler);
                break;
            case R.id.tfa_reg_email_activate:
                showCodeStep();
                break;
            case R.id.tfa_email_activateLater:
                registration.finishWithStatus();
                break;
            case R.id.tfa_reg_go_reg:
                submitPin();
                break;
            // Resend from step two issues exactly the same request as send now.
            case R.id.tfa_email_resend_email:
                registration.showLoading();
                TfaApi.sendTotpStartRegister("notifyType=email&deviceId=" + TfaCommonUtils.hashToUrlSafe(ServerSession.userId), registration.handler);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the four argument strings into fields. getArguments must not be null, which
        // newInstance guarantees.
        Bundle arguments = getArguments();
        email = arguments.getString("email");
        phone = arguments.getString("phone");
        sendOtpType = arguments.getString("sendOtpType");
        tfaStatus = arguments.getString("tfaStatus");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views are bound before listeners and the timer, because both use the
        // bound views.
        rootView = inflater.inflate(R.layout.tfa_register_email_view, container, false);
        bindViews(rootView);
        bindListeners();
        initResendTimer();
        return rootView;
    }

    @Override
    public void onDetach() {
        // Cancelling the timer stops its ticks from touching this fragment's buttons after detach.
        // Hiding activate means a reattached view starts without it.
        super.onDetach();
        sentTo = "";
        activateButton.setVisibility(View.GONE);
        resendTimer.cancel();
    }

    /**
     * Moves to step two: hides the address group, shows the code group and the resend button,
     * switches the instruction text, and sets the progress bar to state two.
     */
    public void showCodeStep() {
        emailStep = false;
        emailGroup.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_down));
        emailGroup.setVisibility(View.GONE);
        regCodeGroup.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
        regCodeGroup.setVisibility(View.VISIBLE);
        resendEmailButton.setVisibility(View.VISIBLE);
        emailClueText.setText(TfaCommonUtils.getRegMessage(getContext(), sendOtpType, "reply_instruction", null, null));
        progressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
        // Focusing the code field triggers the focus listener, which opens the soft keyboard.
        pinEditText.requestFocus();
    }
}
