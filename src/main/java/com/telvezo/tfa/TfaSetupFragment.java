/*
 * Shows the final setup step with the progress bar at state three, offering fingerprint login and
 * a button to continue to login. The fingerprint option is shown only when both
 * TfaCommonUtils.secureModeEnabled and fingerprintReady are set, and this is checked again on
 * every resume. Clicks are forwarded to the TFARegistration supplied through setRegistration,
 * which must be set before the user taps anything. startFingerprintSetup opens a FingerprintDialog
 * whose success result stores the fingerprint preference and continues to login.
 */
package com.telvezo.tfa;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import auth.fingerprint.FingerprintDialog;

public class TfaSetupFragment extends Fragment implements View.OnClickListener {
    View rootView;
    StateProgressBar progressBar;
    Button goToLoginButton;
    RelativeLayout lastStepLayout;
    LinearLayout successGroup;
    LinearLayout fingerprintGroup;
    TFARegistration registration;
    /**
     * Kept as a field so the result callback can dismiss the dialog that raised it.
     */
    private FingerprintDialog fingerprintAuth;

    /**
     * Runs from onResume, so a change to either flag while the screen was paused is reflected when
     * it returns.
     */
    private void updateFingerprintVisibility() {
        if (TfaCommonUtils.secureModeEnabled && TfaCommonUtils.fingerprintReady)
            fingerprintGroup.setVisibility(View.VISIBLE);
        else
            fingerprintGroup.setVisibility(View.GONE);
    }

    private void bindClickListeners() {
        fingerprintGroup.setOnClickListener(this);
        goToLoginButton.setOnClickListener(this);
    }

    public static TfaSetupFragment newInstance() {
        return new TfaSetupFragment();
    }

    public void setRegistration(TFARegistration registration) {
        this.registration = registration;
    }

    /**
     * Locates the views, tints their backgrounds, and sets the progress bar to the last state. It
     * also schedules the height clamp that runs after layout.
     */
    public void bindViews(View rootView) {
        progressBar = rootView.findViewById(R.id.tfa_setup_progress_bar);
        progressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
        lastStepLayout = rootView.findViewById(R.id.tfa_setup_lastStep);
        successGroup = rootView.findViewById(R.id.tfa_setup_successGroup);
        TfaCommonUtils.setDrawableColor(getActivity(), successGroup.getBackground(), R.color.tfa_negative_button_color);
        fingerprintGroup = rootView.findViewById(R.id.tfa_setup_fingerprintGroup);
        TfaCommonUtils.setDrawableColor(getActivity(), fingerprintGroup.getBackground(), R.color.tfa_negative_button_color);
        goToLoginButton = rootView.findViewById(R.id.tfa_setup_goToLogin);
        TfaCommonUtils.setDrawableColor(getActivity(), goToLoginButton.getBackground(), R.color.tfa_positive_button_color);
        // From Android O onward, autosize can be configured in the layout; on older versions the
        // compat library sets uniform autosizing from 12 to 18 sp in steps of 1 sp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) rootView.findViewById(R.id.tfa_setup_text), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) rootView.findViewById(R.id.tfa_setup_text), 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        // Posted so the height is read after layout. Anything taller than 800 px is clamped to at
        // most screen height / 2.5, e.g. 2000 becomes 800.
        successGroup.post(new Runnable() {
            @Override
            public void run() {
                if (successGroup.getMeasuredHeight() > 800) {
                    ViewGroup.LayoutParams layoutParams = successGroup.getLayoutParams();
                    layoutParams.height = Math.min(successGroup.getMeasuredHeight(), (int) (MQS.screenHeight / 2.5));
                    successGroup.requestLayout();
                }
            }
        });
    }

    /**
     * Creates a new dialog on each call. A result of 0 means success and -2 means fingerprint is
     * locked. Any other code leaves the dialog open and changes nothing.
     */
    public void startFingerprintSetup() {
        fingerprintAuth = new FingerprintDialog(getActivity());
        fingerprintAuth.setResultListener(new FingerprintDialog.ResultListener() {
            @Override
            public void onResultCode(int resultCode) {
                if (resultCode == 0) {
                    // Both the stored preference and the in-memory flag are set, so the setting
                    // survives a restart and also applies at once.
                    TfaCommonUtils.putBooleanPref(getActivity(), "isOpenFingerprintKey", true);
                    TfaCommonUtils.fingerprintEnabled = true;

                    fingerprintAuth.dismissDialog();
                    // On success the flow moves straight on to login, as the go-to-login button
                    // does.
                    registration.authenticateAfterLogin();
                }
                if (resultCode == -2) {
                    TfaCommonUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.tfa_common_touchid_locked_title), getActivity().getString(R.string.tfa_common_touchid_locked_content), null);
                    fingerprintAuth.dismissDialog();
                }
            }

            @Override
            public void onPasswordRequested(int requestCode) {

            }
        });
        fingerprintAuth.show(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the fingerprint row only asks the registration to show its popup;
            // fingerprint setup itself happens in startFingerprintSetup.
            case R.id.tfa_setup_fingerprintGroup:
                registration.showPopup();
                break;
            case R.id.tfa_setup_goToLogin:
                registration.authenticateAfterLogin();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so layout params from the root element are not applied against
        // the container.
        rootView = inflater.inflate(R.layout.tfa_setup_view, null);
        bindViews(rootView);
        bindClickListeners();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Visibility is refreshed here rather than in onCreateView, so it also updates when the user
     * returns from elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateFingerprintVisibility();
    }
}
