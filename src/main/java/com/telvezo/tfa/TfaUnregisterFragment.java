/*
 * Settings screen for a user who has already registered two-factor authentication. It lets them
 * turn fingerprint login on or off and revoke the registration. Revocation asks for confirmation,
 * calls TfaApi.sendTfaRevoke, and receives the server reply through TfaResponseHandler. An error
 * reply shows an error alert; a successful reply shows a completion alert whose OK button clears
 * the stored data and logs the user out. The fingerprint toggle keeps the stored
 * "isOpenFingerprintKey" preference and TfaCommonUtils.fingerprintEnabled in step, and updates the
 * row texts to match.
 */
package com.telvezo.tfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

import json.JsonObject;
import app.fragment.RefreshContentFragment;
import app.trade.ReturnCodeMessages;
import app.info.LogoutDialogs;
import auth.fingerprint.FingerprintDialog;
import quote.QuoteItem;

public class TfaUnregisterFragment extends RefreshContentFragment implements View.OnClickListener {

    LinearLayout unregGroup;
    RelativeLayout fingerprintGroup;
    LinearLayout fingerprintDivider;
    Button backButton;
    TextView fingerprintTitle;
    TextView fingerprintContent;

    View rootView;

    /**
     * Passed to TfaApi as the reply target, so revoke responses arrive on this handler's thread.
     */
    public final TfaResponseHandler messageHandler = new TfaResponseHandler(this);

    /**
     * Holds the fragment through a weak reference so that a pending reply does not keep a
     * destroyed fragment in memory.
     */
    private static class TfaResponseHandler extends Handler {
        private final WeakReference<TfaUnregisterFragment> fragmentRef;

        TfaResponseHandler(TfaUnregisterFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final TfaUnregisterFragment fragment = fragmentRef.get();
            // The reply is dropped when the fragment has been collected or is no longer attached,
            // because every branch needs its activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            JsonObject json;
            String response = (String) msg.obj;
            try {
                json = new JsonObject(response);
                final String returnCode = json.getString("returnCode");
                // Any returnCode other than "0" is an error. Its text comes from
                // ReturnCodeMessages, using msgType and the code, with the server's returnMsg
                // passed along.
                if (!returnCode.equals("0")) {
                    String msgType = json.getString("msgType");
                    String returnMsg = json.getString("returnMsg");
                    String alertMsg = ReturnCodeMessages.resolveMessage(msgType, returnCode, fragment.getResources(), returnMsg);
                    TfaCommonUtils.showAlertDialog(fragment.getActivity(), fragment.getString(R.string.tfa_common_error_title), alertMsg, null);
                } else {
                    TfaCommonUtils.showAlertDialog(fragment.getActivity(), fragment.getActivity().getString(R.string.tfa_unreg_title), fragment.getActivity().getString(R.string.tfa_unreg_alert_complete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only when the user presses OK: local TFA data is cleared before
                            // the logout is confirmed and finished.
                            TfaCommonUtils.clearTfaData(fragment.getActivity());
                            LogoutDialogs.logoutConfirmed = true;
                            LogoutDialogs.finishLogout();
                        }
                    });
                }
            } catch (JSONException e) {
                // A reply that cannot be parsed is only logged, and no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    private FingerprintDialog fingerprintAuth;

    /**
     * The dialog cannot be cancelled, so the user has to choose confirm or cancel. Cancel has no
     * listener and just closes it. Passing null content leaves the dialog with no message text.
     */
    private void showConfirmDialog(Context context, String title, String content, DialogInterface.OnClickListener onPositiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false)
                .setPositiveButton(R.string.tfa_unreg_alert_confirm, onPositiveClickListener)
                .setNegativeButton(R.string.tfa_unreg_alert_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setMessage(content);
        dialog.show();
    }

    /**
     * Shows the fingerprint row and its divider only when secure mode is on and fingerprint
     * hardware is ready, then labels the row to offer the opposite of the current state.
     */
    private void refreshFingerprintState() {
        if (TfaCommonUtils.secureModeEnabled && TfaCommonUtils.fingerprintReady) {
            fingerprintGroup.setVisibility(View.VISIBLE);
            fingerprintDivider.setVisibility(View.VISIBLE);
        } else {
            fingerprintGroup.setVisibility(View.GONE);
            fingerprintDivider.setVisibility(View.GONE);
        }
        if (TfaCommonUtils.fingerprintEnabled) {
            fingerprintTitle.setText(getActivity().getString(R.string.tfa_unreg_touchid_disable));
            fingerprintContent.setText(getActivity().getString(R.string.tfa_unreg_touchid_currentlyenabled));
        } else {
            fingerprintTitle.setText(getActivity().getString(R.string.tfa_unreg_touchid_enable));
            fingerprintContent.setText(getActivity().getString(R.string.tfa_unreg_touchid_currentlydisabled));
        }
    }

    private void bindClickListeners() {
        unregGroup.setOnClickListener(this);
        fingerprintGroup.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void bindViews(View rootView) {
        unregGroup = rootView.findViewById(R.id.tfa_unreg_ll);
        fingerprintGroup = rootView.findViewById(R.id.tfa_enable_fingerprint_ll);
        fingerprintDivider = rootView.findViewById(R.id.tfa_enable_fingerprint_divider);
        backButton = rootView.findViewById(R.id.tfa_unreg_back);
        fingerprintTitle = rootView.findViewById(R.id.tfa_enable_fingerprint_title);
        fingerprintContent = rootView.findViewById(R.id.tfa_enable_fingerprint_content);
    }

    /**
     * Quote updates and refresh messages from the base class are not used on this screen.
     */
    @Override
    public void onDataReceived(List<QuoteItem> quote) {

    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tfa_enable_fingerprint_ll:
                // An enabled fingerprint is turned off after a confirmation; a disabled one is
                // turned on only after a successful fingerprint check.
                if (TfaCommonUtils.fingerprintEnabled) {
                    showConfirmDialog(getActivity(), getString(R.string.tfa_unreg_touchid_disable_alert_title), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The preference and the flag are cleared together, and the texts are
                            // updated directly instead of calling refreshFingerprintState.
                            TfaCommonUtils.putBooleanPref(getActivity(), "isOpenFingerprintKey", false);
                            TfaCommonUtils.fingerprintEnabled = false;
                            fingerprintTitle.setText(getActivity().getString(R.string.tfa_unreg_touchid_enable));
                            fingerprintContent.setText(getActivity().getString(R.string.tfa_unreg_touchid_currentlydisabled));
                        }
                    });
                } else {
                    fingerprintAuth = new FingerprintDialog(getActivity());
                    fingerprintAuth.setResultListener(new FingerprintDialog.ResultListener() {
                        @Override
                        public void onResultCode(int resultCode) {
                            // Result 0 is success and -2 is lockout. The dialog reference is
                            // cleared after any result, so the next tap creates a new dialog.
                            if (resultCode == 0) {
                                fingerprintAuth.dismissDialog();
                                TfaCommonUtils.putBooleanPref(getActivity(), "isOpenFingerprintKey", true);
                                TfaCommonUtils.fingerprintEnabled = true;
                                fingerprintTitle.setText(getActivity().getString(R.string.tfa_unreg_touchid_disable));
                                fingerprintContent.setText(getActivity().getString(R.string.tfa_unreg_touchid_currentlyenabled));
                            }
                            if (resultCode == -2) {
                                fingerprintAuth.dismissDialog();
                                TfaCommonUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.tfa_common_touchid_locked_title), getActivity().getString(R.string.tfa_common_touchid_locked_content), null);
                            }
                            fingerprintAuth = null;
                        }

                        @Override
                        public void onPasswordRequested(int requestCode) {
                            // A password request also clears the reference and changes no setting.
                            fingerprintAuth = null;
                        }
                    });
                    fingerprintAuth.show(1);
                }
                break;
            case R.id.tfa_unreg_back:
                MQS.showMarketFragment();
                break;
            case R.id.tfa_unreg_ll:
                showConfirmDialog(getActivity(), getString(R.string.tfa_unreg_alert_title), getString(R.string.tfa_unreg_alert_content), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Revocation takes an empty parameter string, and the reply is handled by
                        // TfaResponseHandler.
                        TfaApi.sendTfaRevoke("", messageHandler);
                    }
                });
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding the views and the listeners must come before refreshFingerprintState, which
        // writes to the bound rows.
        rootView = inflater.inflate(R.layout.tfa_setting_fragment, null);
        bindViews(rootView);
        bindClickListeners();
        refreshFingerprintState();
        return rootView;
    }

    @Override
    public boolean needsRefresh() {
        MQS.showMarketFragment();
        return true;
    }
}
