/*
 * Shows a modal fingerprint prompt and turns FingerprintAuthenticator outcomes into result codes
 * for a ResultListener. The constructor inflates the layout and builds a non-cancelable Dialog.
 * show(mode) picks what to display and starts a new authenticator in scan and error modes, and
 * dismissDialog stops it again. In error mode a rejected finger reveals the password button, which
 * dismisses the dialog and requests a password. A success reports 0 and an error reports -2, so
 * setResultListener must be called before show.
 */
package auth.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

public class FingerprintDialog implements View.OnClickListener, FingerprintAuthenticator.AuthListener {

    /**
     * Modes are chosen by the caller of show. MODE_UNKNOWN is the starting value and starts
     * nothing.
     */
    private static final int MODE_UNKNOWN = 0;
    private static final int MODE_SCAN = 1;
    private static final int MODE_RETRY = 2;
    private static final int MODE_ERROR = 3;

    private Dialog dialog;
    private View contentView;
    private LinearLayout contentLayout;

    private ImageView iconView;
    private TextView clueText;
    private TextView statusText;
    private Button cancelButton;
    private Button inputPwdButton;
    private LinearLayout bottomGroup;

    private FingerprintAuthenticator authenticator;
    private ResultListener resultListener;
    /**
     * show assigns this after the retry branch, so showRetry sees the previous mode.
     */
    private int mode = MODE_UNKNOWN;

    private Context context;
    private LayoutInflater inflater;

    public FingerprintDialog(Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(context);
        initViews();
        bindListeners();
    }

    /**
     * Views are inflated only while contentView is null, but the Dialog is rebuilt on each call.
     * The width is 75% of MQS.screenWidth, so a width of 1080 px gives 810.
     */
    private void initViews() {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.tfa_fingerprint_popwindow, null);
            contentLayout = (LinearLayout) contentView.findViewById(R.id.fingerprint_content);
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.width = Double.valueOf(MQS.screenWidth * 0.75).intValue();
            contentLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            this.iconView = (ImageView) contentView.findViewById(R.id.fingerprint_imageView);
            this.clueText = (TextView) contentView.findViewById(R.id.fingerprint_clueMsg);
            this.statusText = (TextView) contentView.findViewById(R.id.fingerprint_statusMsg);
            this.bottomGroup = (LinearLayout) contentView.findViewById(R.id.tfa_touchId_bottomGroup);
            this.cancelButton = (Button) contentView.findViewById(R.id.fingerprint_cancel);
            this.inputPwdButton = (Button) contentView.findViewById(R.id.fingerprint_inputPwd);
        }
        dialog = new Dialog(context, R.style.TFALoadingDialog);
        // The dialog is not cancelable and the key listener below consumes Back, so only the
        // buttons or dismissDialog close it.
        dialog.setCancelable(false);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void bindListeners() {
        contentView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning true for Back consumes that key, and every other key passes on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        cancelButton.setOnClickListener(this);
        inputPwdButton.setOnClickListener(this);
    }

    /**
     * Hiding the password button leaves cancel as the only action, at full width, while scanning.
     */
    private void startFingerprintAuth() {
        startListening();
        setButtonsVisible(false);
    }

    private void startListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // A new authenticator is built on each show, with this dialog as its listener.
            authenticator = new FingerprintAuthenticator.Factory(manager).create(iconView, statusText, this);
            authenticator.setHintViews(clueText, bottomGroup);
        }
    }

    /**
     * Ignored while the dialog is already showing. Retry mode only reveals both buttons and starts
     * no scan, while scan and error modes start authentication before the dialog appears.
     */
    public void show(int mode) {
        if (dialog != null && !dialog.isShowing()) {
            if (mode == MODE_RETRY) {
                showRetry();
            }
            this.mode = mode;
            // startFingerprintAuth must run first so that startAuthentication is called on the
            // authenticator it just built.
            if (mode == MODE_SCAN || mode == MODE_ERROR) {
                startFingerprintAuth();
                authenticator.startAuthentication();
            }

            dialog.show();
            // The transparent window background leaves only the content layout visible. A
            // NullPointerException from a null window is caught and logged.
            try {
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads mode before show updates it. If the previous session was an error scan, its pending
     * status reset is dropped before both buttons are shown.
     */
    private void showRetry() {
        if (mode == MODE_ERROR && authenticator.getResetStatusTask() != null) {
            statusText.removeCallbacks(authenticator.getResetStatusTask());
        }
        setButtonsVisible(true);
    }

    /**
     * Stops authentication only in the modes where show started it, then closes the dialog.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            if (mode == MODE_SCAN || mode == MODE_ERROR) {
                authenticator.stopAuthentication();
            }
            dialog.dismiss();
        }
    }

    /**
     * The password button acts only in error mode: it closes the dialog, then requests a password
     * with -1.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fingerprint_cancel:
                dismissDialog();
                break;
            case R.id.fingerprint_inputPwd:
                if (mode == MODE_ERROR) {
                    dismissDialog();
                    resultListener.onPasswordRequested(-1);
                }
                break;
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * Arrives 1600 ms after an uncancelled error and reports -2 without dismissing the dialog.
     */
    public void onAuthError() {
        resultListener.onResultCode(-2);
    }

    /**
     * Only error mode offers the password fallback after a rejected finger.
     */
    public void onAuthFailed() {
        if (mode == MODE_ERROR) {
            setButtonsVisible(true);
        }
    }

    /**
     * Reports 0 about 1300 ms after a success and leaves dismissing to the listener.
     */
    public void onAuthSucceeded() {
        resultListener.onResultCode(0);
    }

    /**
     * When visible, the password button shows and the cancel width is set to 0. When hidden, the
     * password button is gone and cancel fills the row.
     */
    private void setButtonsVisible(boolean visible) {
        if (visible) {
            inputPwdButton.setVisibility(View.VISIBLE);
            cancelButton.getLayoutParams().width = 0;
            return;
        }
        inputPwdButton.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = cancelButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Here onPasswordRequested receives -1, and onResultCode receives 0 or -2.
     */
    public interface ResultListener {
        void onPasswordRequested(int mode);

        void onResultCode(int code);
    }
}
