/*
 * Android settings screen for the trade-notification and IPO-notice switches. Creating the view
 * sends a trade GET through TradeConnection. The userSettings reply reaches handleSettingsResponse
 * through processMessage, which applies it and then sends the IPO GET, so the two GETs go out one
 * after another. Turning a switch on sends SET Y straight away. Turning it off first shows a
 * disclaimer, whose confirm sends SET N and whose cancel re-checks the switch. A separate path
 * runs onResponse through uiHandler for four push toggles tracked in pendingToggles and copies
 * their states into ServerSession.sessionParams.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.UserSettingsRequest;
import com.telvezo.nstd.msg.UserSettingsResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import app.fragment.RefreshContentFragment;
import app.popup.JustifiedTextView;
import quote.QuoteItem;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.server.ServerSession;
import app.trade.MessageRegistry;
import app.trade.TradeConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeNotifySettingsFragment extends RefreshContentFragment implements QuoteListener {

    /**
     * The handler is bound to the main looper, so toggle updates triggered from onResponse run on
     * the UI thread.
     */
    Handler uiHandler;
    private Button returnButton;
    RelativeLayout allOnRow, allOffRow;
    Switch switchQ, switchPf, switchFf, switchX, tradeNotifSwitch, ipoNoticeSwitch;

    protected String sessionId = null;
    /**
     * Maps a request tag (the ApiResponse code) to the toggles that request changed. Each entry is
     * removed when its reply arrives, and the progress dialog is dismissed once the map is empty.
     */
    SparseArray<List<ToggleButton>> pendingToggles;

    /**
     * These two constants choose which switch a request disables and which settings key it
     * carries.
     */
    private final int tradeType = 1;
    private final int ipoType = 2;

    /**
     * Together these record the most recent sendSettings call so that the next reply can be
     * interpreted; a second send before that reply overwrites them.
     */
    private int lastSettingType;
    private String lastAction;

    /**
     * The dialog is created in onCreateView; until then, showSavingProgress and dismissProgress do
     * nothing.
     */
    ProgressDialog progressDialog;

    public TradeNotifySettingsFragment() {

        // what: 0 = done, 1 = saved, 2 = saving failed; arg1 = key into pendingToggles
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case 0:
                        dismissProgress();
                        break;
                    case 1:
                        // Each toggle's checked state is written as Y or N into the sessionParams
                        // key that matches its id, and any other id is ignored.
                        List<ToggleButton> pendingSuccessToggles = pendingToggles.get(inputMessage.arg1);
                        for (ToggleButton toggle : pendingSuccessToggles) {
                            String toggleValue = toggle.isChecked() ? "Y" : "N";

                            switch (toggle.getId()) {
                                case R.id.tb_trade_ff:
                                    ServerSession.sessionParams.put("PUSH_ENABLE_FF", toggleValue);
                                    break;
                                case R.id.tb_trade_pf:
                                    ServerSession.sessionParams.put("PUSH_ENABLE_PF", toggleValue);
                                    break;
                                case R.id.tb_trade_q:
                                    ServerSession.sessionParams.put("PUSH_ENABLE_Q", toggleValue);
                                    break;
                                case R.id.tb_trade_x:
                                    ServerSession.sessionParams.put("PUSH_ENABLE_X", toggleValue);
                                    break;
                            }
                        }

                        pendingToggles.remove(inputMessage.arg1);

                        // Removing the entry first keeps the spinner up while other tagged
                        // requests are still pending.
                        if (pendingToggles.size() == 0) {
                            dismissProgress();
                        }

                        break;
                    case 2:
                        List<ToggleButton> pendingToggle = pendingToggles.get(inputMessage.arg1);

                        // On failure, a single toggle is flipped back. With several toggles, all
                        // four are reloaded from sessionParams, which hold the last states that
                        // case 1 saved.
                        if (pendingToggle.size() == 1) {
                            ToggleButton toggle = pendingToggle.get(0);
                            toggle.setChecked(!toggle.isChecked());
                        } else {
                            refreshSwitches();
                        }

                        pendingToggles.remove(inputMessage.arg1);

                        if (pendingToggles.size() == 0) {
                            dismissProgress();
                        }

                        showSaveError();
                        break;
                }
            }
        };
    }

    private void bindViews(View rootView) {
        returnButton = (Button) rootView.findViewById(R.id.newsContent_returnbutton);
        allOnRow = (RelativeLayout) rootView.findViewById(R.id.row_trade_all_on);
        allOffRow = (RelativeLayout) rootView.findViewById(R.id.row_trade_all_off);

        switchQ = (Switch) rootView.findViewById(R.id.tb_trade_q);
        switchPf = (Switch) rootView.findViewById(R.id.tb_trade_pf);
        switchFf = (Switch) rootView.findViewById(R.id.tb_trade_ff);
        switchX = (Switch) rootView.findViewById(R.id.tb_trade_x);

        tradeNotifSwitch = (Switch) rootView.findViewById(R.id.tb_sms_trade);
        ipoNoticeSwitch = (Switch) rootView.findViewById(R.id.tb_ipo_notice);

        // refreshSwitches expects all four PUSH_ENABLE keys in sessionParams; a missing key makes
        // get return null, and the equals call then throws.
        refreshSwitches();
    }

    private void bindListeners() {
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MQS.showPortfolioFragment();
            }
        });

        tradeNotifSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener runs after the switch has toggled, so isChecked is the state
                // the user has just chosen.
                if (tradeNotifSwitch.isChecked()) {
                    sendSettings(tradeType, "SET", "Y");
                } else {
                    showTradeDisclaimer(tradeType);
                }
            }
        });
        ipoNoticeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ipoNoticeSwitch.isChecked()) {
                    sendSettings(ipoType, "SET", "Y");
                } else {
                    showTradeDisclaimer(ipoType);
                }
            }
        });
    }

    private void dismissProgress()
    {
        if (progressDialog !=null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * On success, only the keys present in the reply are applied. On failure or exception, a
     * failed GET unchecks the switch and a failed SET flips it back; for example, turning trade on
     * with a failing SET returns the switch to off.
     */
    private void handleSettingsResponse(UserSettingsResponse response) {
        dismissProgress();
        // Both switches are re-enabled here, and the IPO switch is disabled again at once when the
        // chained IPO GET below is sent.
        tradeNotifSwitch.setEnabled(true);
        ipoNoticeSwitch.setEnabled(true);

        try {
            if (MessageRegistry.checkSuccess(response)) {
                Map<String, String> settings = response.getSettings();

                if (settings.containsKey("tradeNotifEnabled")) {
                    tradeNotifSwitch.setChecked(settings.get("tradeNotifEnabled").equals("Y"));
                }

                if (settings.containsKey("ipoNotifEnabled")) {
                    ipoNoticeSwitch.setChecked(settings.get("ipoNotifEnabled").equals("Y"));
                }
            } else {
                if (lastSettingType == tradeType) {
                    if (lastAction.equals("GET")) {
                        tradeNotifSwitch.setChecked(false);
                    } else {
                        tradeNotifSwitch.setChecked(!tradeNotifSwitch.isChecked());
                    }
                }
                if (lastSettingType == ipoType) {
                    if (lastAction.equals("GET")) {
                        ipoNoticeSwitch.setChecked(false);
                    } else {
                        ipoNoticeSwitch.setChecked(!ipoNoticeSwitch.isChecked());
                    }
                }
            }
        } catch (Exception ex) {
            if (lastSettingType == tradeType) {
                if (lastAction.equals("GET")) {
                    tradeNotifSwitch.setChecked(false);
                } else {
                    tradeNotifSwitch.setChecked(!tradeNotifSwitch.isChecked());
                }
            }
            if (lastSettingType == ipoType) {
                if (lastAction.equals("GET")) {
                    ipoNoticeSwitch.setChecked(false);
                } else {
                    ipoNoticeSwitch.setChecked(!ipoNoticeSwitch.isChecked());
                }
            }
        }

        // The IPO GET follows the trade GET reply whether or not it succeeded, so lastSettingType
        // describes each reply in turn.
        if (lastSettingType == tradeType && "GET".equals(lastAction)) {
            sendSettings(ipoType, "GET", "");
        }
    }

    /**
     * Records the type and action, sends only the key for that type, and disables that switch
     * until handleSettingsResponse re-enables it.
     */
    private void sendSettings(int settingsType, String action, String enableStatus) {
        lastSettingType = settingsType;
        lastAction = action;

        UserSettingsRequest request = new UserSettingsRequest();
        request.setSessionId(sessionId);
        request.setAction(action);

        Map<String, String> settings = new HashMap<String, String>();
        if (settingsType == tradeType) {
            settings.put("tradeNotifEnabled", enableStatus);
            tradeNotifSwitch.setEnabled(false);
        }
        if (settingsType == ipoType) {
            settings.put("ipoNotifEnabled", enableStatus);
            ipoNoticeSwitch.setEnabled(false);
        }
        request.setSettings(settings);

        showSavingProgress();
        TradeConnection.sendMessage(request);
    }

    private void refreshSwitches() {
        // Reloads the four push switches from sessionParams, where only the exact value "Y" counts
        // as on.
        if (ServerSession.sessionParams.get("PUSH_ENABLE_Q").equals("Y")) {
            switchQ.setChecked(true);
        } else {
            switchQ.setChecked(false);
        }

        if (ServerSession.sessionParams.get("PUSH_ENABLE_PF").equals("Y")) {
            switchPf.setChecked(true);
        } else {
            switchPf.setChecked(false);
        }

        if (ServerSession.sessionParams.get("PUSH_ENABLE_FF").equals("Y")) {
            switchFf.setChecked(true);
        } else {
            switchFf.setChecked(false);
        }

        if (ServerSession.sessionParams.get("PUSH_ENABLE_X").equals("Y")) {
            switchX.setChecked(true);
        } else {
            switchX.setChecked(false);
        }
    }

    private void showTradeDisclaimer(final int type) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View messageView = inflater.inflate(R.layout.notification_trade_disclaimer, null);

        LinearLayout disclaimerGroup = (LinearLayout) messageView.findViewById(R.id.trade_disclaimer_group);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(messageView);
        // Cancel is disabled, so the dialog can only close through a button. Confirm sends SET N,
        // while cancel re-checks the switch so that it matches the setting that was left
        // unchanged.
        builder.setCancelable(false)
                .setTitle(getString(R.string.notification_trade_disclaimer_title))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendSettings(type, "SET", "N");
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (type == tradeType) tradeNotifSwitch.setChecked(true);
                        if (type == ipoType) ipoNoticeSwitch.setChecked(true);
                    }
                });

        int messageId = R.string.notification_trade_disclaimer_msg;
        // Any type other than trade uses the IPO notice text.
        if (type != tradeType) messageId = R.string.notification_ipo_notice_disclaimer_msg;

        // On API 26 and above, the built-in inter-word justification of TextView is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TextView messageText = new TextView(getContext());
            messageText.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            messageText.setTextSize(18);
            messageText.setTextColor(getContext().getColor(R.color.white));
            messageText.setText(messageId);
            disclaimerGroup.addView(messageText);
        } else {
            // justified text is not available natively before Android O
            JustifiedTextView justifyText = new JustifiedTextView(getContext());
            justifyText.setTextSize(18);
            justifyText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            justifyText.setText(messageId);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            justifyText.setPadding(0, 0, 0, 15);
            disclaimerGroup.addView(justifyText, layoutParams);
        }

        builder.create().show();
    }

    private void showSaveError() {
        Toast.makeText(MQS.appContext,MQS.appResources.getString(R.string.saving_error),Toast.LENGTH_LONG).show();
    }

    private void showSavingProgress() {
        // Shows only if the dialog exists and is not already up, so a send while it is showing
        // does not show it again.
        if ((progressDialog != null) && !progressDialog.isShowing()) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(MQS.appResources.getString(R.string.is_saving));
            progressDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes to userSettings messages from TradeConnection; onDestroy removes the
        // subscription.
        TradeConnection.register2("userSettings", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.trade_notification, null);

        // The session id is read again on each view creation and sent with every request.
        this.sessionId = ServerSession.sessionParams.get("sessionId");

        // Created before bindViews and sendSettings, which both rely on them.
        pendingToggles = new SparseArray<List<ToggleButton>>();

        progressDialog = new ProgressDialog(MQS.mainActivity);

        bindViews(contentView);
        bindListeners();

        // The IPO GET goes out once the trade GET reply is handled, so lastSettingType matches
        // each reply.
        ipoNoticeSwitch.setEnabled(false);
        sendSettings(tradeType, "GET", "");

        return contentView;
    }

    @Override
    public void onDataReceived(List<QuoteItem> data) {

    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected void processMessage(MsgBase msg) {
        // Only userSettings messages are handled, and the cast assumes that every message of this
        // type is a UserSettingsResponse.
        if (msg.getMsgType().equals("userSettings")) {

            this.handleSettingsResponse((UserSettingsResponse) msg);
        }
    }

    @Override
    public boolean needsRefresh() {
        // Navigates back to the portfolio and reports that a refresh was handled.
        MQS.showPortfolioFragment();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TradeConnection.unregister("userSettings", this);
    }

    @Override
    public void onResponse(ApiResponse apiResponse) {
        // A non-JSON body posts nothing, so its pendingToggles entry stays and this path never
        // dismisses the spinner.
        if (Util.isJsonObject(apiResponse.getBody())) {
            Map bodyMap = Util.parseJsonToMap(apiResponse.getBody());

            int tag = apiResponse.getCode();

            // A missing returnCode, or any other returnCode, is treated as a failure, and the code
            // is passed as arg1 to find the toggles.
            if (bodyMap.containsKey("returnCode") && bodyMap.get("returnCode").equals("RTN00000")) {
                Message success = uiHandler.obtainMessage();
                success.what = 1;
                success.arg1 = tag;
                uiHandler.sendMessage(success);
            } else {
                Message failure = uiHandler.obtainMessage();
                failure.what = 2;
                failure.arg1 = tag;
                uiHandler.sendMessage(failure);
            }
        }
    }
}
