/*
 * Runs a change-password form in a full-screen popup, with fields for the old, new and confirmed
 * password and confirm, reset and back buttons. A confirm tap first validates locally, turning the
 * labels of empty or mismatched fields red. It then shows a progress dialog and sends the request
 * through TradeConnection.changePassword. The outcome arrives through handleResponse, which either
 * closes the popup and reports success or shows the error while the form stays open. Any other
 * closing of the window reports a cancel through the dismiss listener, and the confirmed flag
 * keeps the two outcomes apart.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.info.LogoutDialogs;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;

import com.telvezo.nstd.msg.ChangePasswordResponse;
import com.telvezo.ssplus.android.huajin.R;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordPopup implements View.OnClickListener {

    /**
     * Set true after a successful change and not cleared here. It is static, so every instance
     * shares it.
     */
    public static boolean passwordChanged;

    Context context;
    Fragment fragment;
    LayoutInflater inflater;

    PopupWindow popupWindow;
    View contentView;

    EditText oldPwdField;
    EditText newPwdField;
    EditText confirmPwdField;

    LinearLayout container;
    Button confirmButton;
    Button resetButton;
    Button backButton;

    TextView oldPwdLabel;
    TextView newPwdLabel;
    TextView confirmPwdLabel;

    /**
     * Maps each currently flagged field to the label painted red for it, so the colour can be
     * restored later. It is keyed by field, so one field holds at most one entry.
     */
    Map<View, View> errorViews;

    ProgressDialog progressDialog;
    OnPasswordChangeListener listener;

    /**
     * True only between a successful response and the dismiss callback; it tells onDismiss not to
     * report a cancel.
     */
    boolean confirmed = false;

    public ChangePasswordPopup(Fragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.inflater = LayoutInflater.from(context);

        TradeConnection.register2("changePwd", fragment);

        // initViews must come first, because bindListeners attaches to the fields and buttons it
        // finds.
        initViews();
        bindListeners();
    }

    public interface OnPasswordChangeListener {
        void onResult(int result);
        /* result:
        *  0 - success
        *  1 - cancelled
        * */
    }

    /**
     * Does nothing if the window was never built or is already closed; otherwise the dismiss
     * listener runs and may report a cancel.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void handleResponse(ChangePasswordResponse response) {
        // The progress dialog opened by onClick is closed for both outcomes.
        dismissProgress();

        if (response.isSuccessful()) {
            // Set before dismiss(), so the dismiss listener, which PopupWindow runs during
            // dismiss(), skips the cancel report and only resets the flag.
            confirmed = true;
            dismiss();

            passwordChanged = true;
            // The fields are emptied so a reopened popup starts blank; the listener hears 0 after
            // that.
            resetFields();

            if (listener != null) {
                listener.onResult(0);
            }

        } else {
            // The error text is resolved from the message type and return code, with the server's
            // return message passed along. The popup stays open for another try.
            String errMsg = ReturnCodeMessages.resolveMessage(response.getMsgType(),
                    response.getReturnCode(),
                    context.getResources(),
                    response.getReturnMsg());

            showMessage(errMsg, R.string.firstlogin_message_title, false);
        }
    }

    void bindListeners() {
        confirmButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        oldPwdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                // Refocusing a flagged field restores its label colour and removes it from
                // errorViews. The containsKey check is needed because clearError expects an entry
                // to exist.
                if (hasFocus && errorViews.containsKey(oldPwdField)) {
                    clearError(oldPwdField);
                }
            }
        });

        oldPwdField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent e) {
                // Back on key down only takes focus from the field; returning false leaves the key
                // unconsumed.
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        oldPwdField.clearFocus();
                    }
                }
                return false;
            }
        });

        newPwdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus && errorViews.containsKey(newPwdField)) {
                    clearError(newPwdField);
                }
            }
        });

        newPwdField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent e) {
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        newPwdField.clearFocus();
                    }
                }
                return false;
            }
        });

        confirmPwdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus && errorViews.containsKey(confirmPwdField)) {
                    clearError(confirmPwdField);
                }
            }
        });

        confirmPwdField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent e) {
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        confirmPwdField.clearFocus();
                    }
                }
                return false;
            }
        });
    }

    void initViews() {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.change_pwd_view, null);

            oldPwdField = (EditText) contentView.findViewById(R.id.old_login_pwd_edittext);
            newPwdField = (EditText) contentView.findViewById(R.id.new_login_pwd_edittext);
            confirmPwdField = (EditText) contentView.findViewById(R.id.new_login_pwd_confirm_edittext);

            confirmButton = (Button) contentView.findViewById(R.id.change_pwd_confirm);
            resetButton = (Button) contentView.findViewById(R.id.change_pwd_reset);

            oldPwdLabel = (TextView) contentView.findViewById(R.id.old_login_pwd_text);
            newPwdLabel = (TextView) contentView.findViewById(R.id.new_login_pwd_text);
            confirmPwdLabel = (TextView) contentView.findViewById(R.id.confirm_login_pwd_text);

            backButton = (Button) contentView.findViewById(R.id.back);

            container = (LinearLayout) contentView.findViewById(R.id.change_pwd_container);

            // Created once together with the views and kept across shows.
            if (errorViews == null) {
                errorViews = new HashMap<View, View>();
            }
        }

        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.AnimationPopupWindow);
        }

        // Making the content view focusable lets it receive key events, which the back-key
        // listener below depends on.
        contentView.setFocusableInTouchMode(true);
        contentView.setFocusable(true);
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // A dismissal without a successful response reports 1, and confirmed is then
                // cleared so the next session starts unconfirmed. For example, the back button
                // leaves confirmed false, so onResult(1) is sent. After a success, handleResponse
                // has set the flag to true, so nothing is sent here, and onResult(0) comes from
                // handleResponse instead.
                if (listener != null && !confirmed) {
                    listener.onResult(1);
                }
                confirmed = false;
            }
        });

        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back on key down closes the popup, which leads to the cancel report in the
                // dismiss listener.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Empties all three fields, drops focus and returns every flagged label to black before
     * clearing the map. The map is the only record of which labels are red, so clearing it first
     * would leave them red.
     */
    void resetFields() {
        oldPwdField.setText("");
        newPwdField.setText("");
        confirmPwdField.setText("");

        oldPwdField.clearFocus();
        newPwdField.clearFocus();
        confirmPwdField.clearFocus();

        if (errorViews != null) {
            for (View view : errorViews.keySet()) {
                ((TextView) errorViews.get(view)).setTextColor(context.getResources().getColor(R.color.black));
            }
            errorViews.clear();
        }
    }

    /**
     * Precondition: viewWithError has an entry in errorViews. The focus listeners check
     * containsKey before calling.
     */
    void clearError(View viewWithError) {
        ((TextView) errorViews.get(viewWithError)).setTextColor(context.getResources().getColor(R.color.black));
        errorViews.remove(viewWithError);
    }

    public void setListener(OnPasswordChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Colours the label and records it under its field, replacing any earlier entry for that
     * field.
     */
    void markError(TextView errorView, int colorId, EditText targetView) {
        errorView.setTextColor(context.getResources().getColor(colorId));
        errorViews.put(targetView, errorView);
    }

    /**
     * When isForceChange is true, the back button is shown so the user can leave. Otherwise an
     * explanatory message appears first and the back button is hidden, so the buttons offer no way
     * out. The loading indicator from LogoutDialogs is closed before the popup appears.
     */
    public void show(boolean isForceChange, View parent) {
        LogoutDialogs.dismissLoading();

        if (isForceChange) {
            backButton.setVisibility(View.VISIBLE);

        } else {
            String content = context.getResources().getString(R.string.firstlogin_message_content);
            showMessage(content, R.string.firstlogin_message_title, false);
            backButton.setVisibility(View.GONE);
        }

        // Anchored below parent with no offset. A second show while the window is open only
        // updates the back button and message.
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAsDropDown(parent, 0, 0);
        }
    }

    /**
     * Builds a non-cancelable alert with one button, whose handler does nothing beyond letting the
     * dialog close.
     */
    public void showMessage(String message, int titleId, boolean flag) {

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setNegativeButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {

                    }
                }).setCancelable(false).create();

        dialog.show();
    }

    void showProgress() {
        // Created once and reused. Because it cannot be cancelled, it only closes through
        // dismissProgress once a response arrives.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getResources().getString(R.string.loading));

        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @SuppressLint("ResourceAsColor")
    boolean validate() {
        boolean valid = true;

        if (TextUtils.isEmpty(oldPwdField.getText())) {
            valid = false;
            markError(oldPwdLabel, R.color.red, oldPwdField);
        }
        if (TextUtils.isEmpty(newPwdField.getText())) {
            valid = false;
            markError(newPwdLabel, R.color.red, newPwdField);
        }
        if (TextUtils.isEmpty(confirmPwdField.getText())) {
            valid = false;
            markError(confirmPwdLabel, R.color.red, confirmPwdField);
        }

        if (!TextUtils.isEmpty(newPwdField.getText()) && !TextUtils.isEmpty(confirmPwdField.getText())) {
            if (!newPwdField.getText().toString().equals(confirmPwdField.getText().toString())) {
                markError(newPwdLabel, R.color.red, newPwdField);
                markError(confirmPwdLabel, R.color.red, confirmPwdField);
                valid = false;
            }
        }

        if (!valid) {
            showMessage(context.getResources().getString(R.string.changepwdviewcontroller_alert_warning_invalid),
                    R.string.changepwdviewcontroller_alert_warning_title,
                    false);
        }

        return valid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_pwd_confirm:
                if (validate()) {

                    oldPwdField.clearFocus();
                    newPwdField.clearFocus();
                    confirmPwdField.clearFocus();

                    // Labels can stay red from an earlier failed attempt whose fields were never
                    // refocused, so they are restored here before sending.
                    if (errorViews != null) {
                        for (View view : errorViews.keySet()) {
                            ((TextView) errorViews.get(view))
                                    .setTextColor(context.getResources().getColor(R.color.black));
                        }
                        errorViews.clear();
                    }

                    showProgress();
                    // The new password is passed first, then the old one.
                    TradeConnection.changePassword(newPwdField.getText().toString(), oldPwdField.getText().toString());
                }
                break;
            case R.id.change_pwd_reset:
                resetFields();
                break;
            // Back closes the popup; with confirmed false, the dismiss listener reports 1.
            case R.id.back:
                dismiss();
                break;
            default:
                break;
        }
    }

}
