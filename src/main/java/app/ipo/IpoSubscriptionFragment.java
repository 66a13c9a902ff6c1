/*
 * Drives a single-IPO subscription page. It fetches the IPO's detail from the trade server, shows
 * the stock, quantity, amounts and optional margin financing, and then sends a cash or margin
 * subscribe request. initViews reads the fragment arguments and the session, then calls
 * requestIpoDetail. Replies come in through processMessage, which dispatches by message type to
 * handlers. Those handlers store the return code and data in fields, then post to resultHandler so
 * that showDetail or handleSubscribeResult updates the views. Wheel popups post selections to
 * quantityHandler or marginHandler. These store the chosen index, and refreshHandler then
 * recomputes the displays through calculateAmounts, which reads the shared index fields and
 * parallel lists. Message registration happens in onCreate and is undone in onDetach.
 */
package app.ipo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.global.MQS;
import com.telvezo.components.MySlipButton;
import com.telvezo.nstd.msg.IPODetailRequest;
import com.telvezo.nstd.msg.IPODetailResponse;
import com.telvezo.nstd.msg.IPODisclaimerResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.SubscribeIPORequest;
import com.telvezo.nstd.msg.SubscribeIPOResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.AmtIntRateStruct;
import com.telvezo.struct.AppQtyAmtStruct;
import com.telvezo.struct.IPOStockStruct;
import com.telvezo.util.Util;

import app.fragment.BaseFragment;
import json.JsonObject;
import app.popup.CheckedChangeListener;
import app.popup.WheelPopup;
import quote.QuoteItem;
import app.quote4.AppLogger;
import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.server.ServerSession;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Of the QuoteListener callbacks, only onResponse has a body; onDataReceived and onMessage are
 * left empty.
 */
public class IpoSubscriptionFragment extends BaseFragment implements QuoteListener {

    /** Set while a subscribe response is being shown, so duplicate responses are ignored. */
    static boolean subscribePending = false;

    // Views
    View rootView;
    /**
     * Scrollable form that holds every field; it is swapped with loadingLayout and noContentLayout
     * depending on whether IPO detail is available.
     */
    ScrollView contentScroll;
    FrameLayout loadingLayout;
    FrameLayout noContentLayout;
    LinearLayout loadingStyleLayout;
    /**
     * Anchor view passed to both WheelPopup instances.
     */
    LinearLayout subAnchorLayout;
    LinearLayout marginLayout;
    Button resetButton;
    Button subscribeButton;
    /**
     * Margin on/off switch; its change listener is attached in setupMarginFields and toggles
     * marginChecked.
     */
    MySlipButton marginSwitch;

    /**
     * Tapping this opens the quantity wheel, built from appQtys.
     */
    TextView quantityText;
    TextView stockCodeText;
    TextView stockNameText;
    TextView stockAmtText;
    TextView handlingFeeText;
    TextView remarkText;
    TextView depositAmtText;
    TextView loanAmtText;
    TextView interestRateText;
    TextView clientIntDateText;
    TextView estIntAmtText;
    TextView totalPaymentText;
    /**
     * Tapping this opens the margin ratio wheel, but it is only enabled while the margin switch is
     * on.
     */
    TextView marginRatioText;

    // Data lists
    List<String> appQtys;
    /**
     * Application amounts as strings, parallel by index to appQtys; built in showDetail from
     * getAppQtyAmt.
     */
    List<String> appAmts;
    /**
     * Loan tier thresholds, paired by index with loanIntRates; calculateAmounts picks the rate of
     * the first tier whose threshold the loan exceeds.
     */
    List<Double> loanAmounts;
    List<String> marginRatioLabels;
    /**
     * Margin rates as four-decimal strings, parallel to marginRatioLabels; the entry at
     * marginRatioIndex is parsed into marginRate.
     */
    List<String> marginRateValues;
    List<String> loanIntRates;
    HashMap<String, String> filterParams;

    // Popups
    WheelPopup quantityPopup = null;
    WheelPopup marginRatioPopup = null;

    /** Default index in the quantity list. */
    int selectedQtyIndex = 0;
    /** Currently selected index in quantity wheel list. */
    int quantityIndex = 0;
    /** Currently selected value string from quantity wheel. */
    String selectedQtyValue = "---";
    /** Default index in the margin ratio list. */
    int selectedMarginIndex = 0;
    /** Currently selected index in margin ratio wheel list. */
    int marginRatioIndex = 0;
    /** Currently selected value string from margin ratio wheel. */
    String selectedMarginValue = "---";

    // Calculation fields
    double loanAmt = 0;
    /**
     * Cash part of a margin subscription: the stock amount times (1 - marginRate), rounded to
     * cents.
     */
    double marginDeposit = 0;
    double stockAmount = 0;
    double marginRate = 0;
    /**
     * True unless the IPO's marginStatus is "N"; when false, the reset button skips the margin
     * display reset.
     */
    boolean marginEnabled = false;
    boolean loanRateFound = false;
    /**
     * Mirrors the margin switch; it selects the "M" or "C" request and decides whether
     * calculateAmounts goes past the quantity step.
     */
    boolean marginChecked = false;
    boolean detailLoaded = false;

    // IPO data
    double basicIntRate = 0;
    /**
     * First IPO of the last successful detail reply; it is set to null on a failed reply, and
     * showDetail then shows the no-content view.
     */
    IPOStockStruct ipoStock = null;
    JsonObject ipoListData = null;
    /** Interest rate applied to the loan amount. */
    double loanIntRate = 0;
    double estIntAmt = 0;
    double totalPayment = 0;
    /**
     * Day count from the IPO data, used as the multiplier of daily interest in calculateAmounts
     * and shown when margin is switched on.
     */
    long clientIntDay = 0;
    int appQty = 0;
    /**
     * Version number of the loaded IPO detail as a string, sent back in every subscribe request.
     */
    String ipoVersion = "";

    String ipoId = "";
    String accountId = "";
    String defaultValue = "";

    // API request IDs
    int ipoDetailReqId = -1;
    /**
     * Ids for replies arriving through onResponse; -1 means no reply is expected.
     */
    int subscribeReqId = -1;

    // Response data
    String returnCode = "";
    String returnMsg = "";
    /**
     * Filled only from an "errorMessage" entry in onResponse; when it is non-empty,
     * handleSubscribeResult shows it in place of the usual result dialogs.
     */
    String errorMessage = "";
    String sessionId = null;
    Bundle fragmentArgs;

    /**
     * Static and recreated in each initViews, so showLoading may only run after the view has been
     * created.
     */
    static ProgressDialog progressDialog;
    IPOMainFM mainFragment;

    /**
     * Set when a detail request is sent and cleared by any incoming trade message; refreshDetail
     * will not send another request while it is set.
     */
    boolean detailRequested = false;

    public IpoSubscriptionFragment() {
    }

    public static IpoSubscriptionFragment newInstance(Bundle args, IPOMainFM mainFragment) {
        IpoSubscriptionFragment fragment = new IpoSubscriptionFragment();
        fragment.mainFragment = mainFragment;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handler for quantity wheel selection.
     */
    private Handler quantityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // WheelPopup posts what 0 with a Bundle holding "itemIndex" and "itemValue"; the
            // display refresh is passed on to refreshHandler as what 0.
            if (msg.what == 0) {
                Bundle bundle = (Bundle) msg.obj;
                quantityIndex = bundle.getInt("itemIndex");
                selectedQtyValue = bundle.getString("itemValue");
                refreshHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Handler for margin ratio wheel selection.
     */
    private Handler marginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The same as the quantity wheel, but the refresh is routed as what 1 so that only the
            // margin amounts are recomputed.
            if (msg.what == 0) {
                Bundle bundle = (Bundle) msg.obj;
                marginRatioIndex = bundle.getInt("itemIndex");
                selectedMarginValue = bundle.getString("itemValue");
                refreshHandler.sendEmptyMessage(1);
            }
        }
    };

    /** Handler for refreshing UI after wheel selection. */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 recomputes quantity, stock amount and total; code 1 recomputes the margin
            // amounts; other codes are ignored.
            switch (msg.what) {
                case 0:
                    updateQuantityDisplay();
                    break;
                case 1:
                    updateMarginAmounts();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handler for response processing.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Response handlers post here so that the view updates run on the thread that owns
            // this Handler. Code 0 follows a detail reply and code 1 follows a subscribe reply.
            switch (message.what) {
                case 0:
                    showDetail();
                    break;
                case 1:
                    handleSubscribeResult();
                    break;
                default:
                    break;
            }
        }
    };

    // --- Response handlers ---

    private void handleDetailResponse(IPODetailResponse response) {
        returnCode = response.getReturnCode();
        returnMsg = response.getReturnMsg();

        // Return code "0" means success, and only the first IPO in the reply is used; any other
        // code clears ipoStock and shows a dialog, and showDetail then falls back to the
        // no-content view.
        if (returnCode.equals("0")) {
            ipoStock = response.getIpos().get(0);
        } else {
            ipoStock = null;
            showFailDialog(ReturnCodeMessages.getNoTradeMessage(returnCode, getResources(), returnMsg));
        }
        resultHandler.sendEmptyMessage(0);
    }

    private void handleDisclaimerResponse(IPODisclaimerResponse response) {
        // A successful disclaimer reply leads to the detail request. A failure shows a dialog
        // whose button closes the whole page.
        if (response.getReturnCode().equals("0")) {
            requestIpoDetail();
        } else {
            showErrorAndClose(ReturnCodeMessages.getNoTradeMessage(response.getReturnCode(), MQS.appResources, response.getReturnMsg()));
        }
    }

    private void handleSubscribeResponse(SubscribeIPOResponse response) {
        returnCode = response.getReturnCode();
        returnMsg = response.getReturnMsg();

        // A missing return code is replaced by the request id, so handleSubscribeResult always
        // compares a value taken from the reply.
        if (returnCode == null) {
            returnCode = response.getReqId();
        }
        resultHandler.sendEmptyMessage(1);
    }

    void resetMarginDisplay() {
        // Because placeholder is 0, every "placeholder != 0" below is false: the switch goes off,
        // marginChecked becomes false and the ratio field is disabled.
        final int placeholder = 0;
        marginLayout.setEnabled(true);
        marginSwitch.setChecked(placeholder != 0);
        marginChecked = placeholder != 0;
        clientIntDateText.setText("---");
        depositAmtText.setText("---");
        loanAmtText.setText("---");
        interestRateText.setText("---");
        estIntAmtText.setText("---");
        marginRatioText.setText("---");
        marginRatioText.setEnabled(placeholder != 0);
        marginRatioText.setText("---");
        // Puts back the normal handling fee, since turning margin on replaces it with the
        // financing fee.
        handlingFeeText.setText(ipoStock.getHandlingFeeCcy() + " " + Util.formatPrice(ipoStock.getHandlingFee()));
    }

    /**
     * Updates all margin-related amount displays based on current margin ratio index.
     */
    protected void updateMarginAmounts() {
        // Nothing is drawn before the views exist, or while no ratio list was built (margin
        // disabled, or no rate filter).
        if (marginRatioText == null || marginRatioLabels == null) return;
        // An index past the end of the label list shows placeholders instead of throwing.
        if (marginRatioLabels.size() <= marginRatioIndex) {
            depositAmtText.setText("---");
            loanAmtText.setText("---");
            interestRateText.setText("---");
            estIntAmtText.setText("---");
            marginRatioText.setText("---");
            return;
        }
        // Recomputes loanAmt, marginDeposit, loanIntRate, estIntAmt and totalPayment from the
        // current quantity and ratio indices before anything is displayed.
        calculateAmounts();
        marginRatioText.setText(marginRatioLabels.get(marginRatioIndex));
        loanAmtText.setText(ipoStock.getCcy() + " " + Util.formatPrice(loanAmt));
        depositAmtText.setText(ipoStock.getCcy() + " " + Util.formatPrice(marginDeposit));
        interestRateText.setText(Util.formatPercent(loanIntRate));
        estIntAmtText.setText(ipoStock.getCcy() + " " + Util.formatPrice(estIntAmt));
        totalPaymentText.setText(ipoStock.getCcy() + " " + Util.formatPrice(totalPayment));
    }

    /**
     * Updates quantity and stock amount display (does not modify appQtys/appAmts lists).
     */
    protected void updateQuantityDisplay() {
        // selectedQtyValue is assigned before parsing, so a parse failure still leaves the raw
        // string for the display, while appQty becomes 0.
        try {
            selectedQtyValue = appQtys.get(quantityIndex);
            appQty = Util.parseWholeNumber(selectedQtyValue);
        } catch (ParseException e) {
            appQty = 0;
        }
        if (quantityText != null) quantityText.setText(Util.formatQuantity(Double.parseDouble(selectedQtyValue)));
        if (stockAmtText == null || appAmts == null) return;
        // stockAmount is only updated when an amount exists at the selected index.
        if (appAmts.size() > quantityIndex) {
            stockAmount = Util.parseGroupedDouble(appAmts.get(quantityIndex));
            stockAmtText.setText(ipoStock.getCcy() + " " + Util.formatParsedPrice(appAmts.get(quantityIndex)));
        } else {
            stockAmtText.setText("---");
        }
        // With margin active, the total is deposit plus interest plus financing fee, computed by
        // updateMarginAmounts. Otherwise it is the stock amount plus the normal fee; for example,
        // 5050.4 plus a fee of 100 gives 5150.4.
        if (marginEnabled && marginChecked) {
            updateMarginAmounts();
        } else {
            totalPayment = stockAmount + ipoStock.getHandlingFee();
            totalPaymentText.setText(ipoStock.getCcy() + " " + Util.formatPrice(totalPayment));
        }
    }

    /**
     * Reloads IPO detail.
     */
    public void refreshDetail() {
        // Shows the loading state and turns the margin switch off, then asks again; this is
        // skipped while an earlier detail request has not been answered.
        if (!detailRequested) {
            contentScroll.setVisibility(View.GONE);
            loadingStyleLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            marginSwitch.setChecked(false);
            requestIpoDetail();
        }
    }

    /**
     * Sends IPODetailRequest to the trade server.
     */
    void requestIpoDetail() {
        // Asks for the single IPO given by ipoId; the reply comes back as an "ipoDetail" message
        // through processMessage.
        IPODetailRequest request = new IPODetailRequest();
        request.setIpoIds(ipoId);
        request.setSessionId(sessionId);
        TradeConnection.sendMessage(request);
        detailRequested = true;
    }

    void showContent() {
        contentScroll.setVisibility(View.VISIBLE);
        noContentLayout.setVisibility(View.GONE);
        loadingStyleLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    void showNoContent() {
        contentScroll.setVisibility(View.GONE);
        noContentLayout.setVisibility(View.VISIBLE);
        loadingStyleLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Initializes margin-related fields and listeners.
     */
    void setupMarginFields() {

        // Margin starts off each time detail is shown; the user must turn the switch on to see
        // financing amounts.
        marginLayout.setEnabled(true);
        marginSwitch.setListenerEnabled(false);
        marginSwitch.setEnabled(true);
        marginChecked = false;
        clientIntDay = ipoStock.getClientIntDay();

        // Reset margin fields
        clientIntDateText.setText("---");
        depositAmtText.setText("---");
        loanAmtText.setText("---");
        interestRateText.setText("---");
        estIntAmtText.setText("---");
        marginRatioText.setText("---");
        marginRatioText.setEnabled(false);

        // Parse loan/interest rate data
        List<AmtIntRateStruct> amtIntRates = ipoStock.getAmtIntRate();
        // An entry that fails to parse is logged and skipped. If the amount was added before the
        // rate formatting threw, the two lists differ in length, which is why calculateAmounts
        // checks loanIntRates.size().
        if (amtIntRates != null) {
            int count = amtIntRates.size();
            loanAmounts = new ArrayList<Double>();
            loanIntRates = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                try {
                    String cleanAmt = Util.removeCommas(String.valueOf(amtIntRates.get(i).getLoanAmt()));
                    double amt = Double.parseDouble(cleanAmt);
                    loanAmounts.add(amt);
                    loanIntRates.add(Util.formatTwoDecimalString(String.valueOf(amtIntRates.get(i).getIntRate())));
                } catch (Exception e) {
                    e.printStackTrace();
                    loanRateFound = false;
                }
            }
        }

        // Build margin ratio labels and values for the wheel popup
        if (ipoStock.getUseMaxMargin().equals("Y")) {
            marginRatioLabels = new ArrayList<String>();
            marginRateValues = new ArrayList<String>();
            marginRatioLabels.add(Util.formatPercent(ipoStock.getMaxMarginRate()));
            marginRateValues.add(Util.formatFourDecimals(ipoStock.getMaxMarginRate()));
        } else {
            String marginRateFilter = ipoStock.getMarginRateFilter();
            if (marginRateFilter != null) {
                marginRatioLabels = new ArrayList<String>();
                marginRateValues = new ArrayList<String>();
                String[] rates = marginRateFilter.split(",");
                List<String> rateList = Arrays.asList(rates);
                int rateCount = rateList.size();
                for (int i = 0; i < rateCount; i++) {
                    marginRatioLabels.add(Util.formatPercentString(rateList.get(i)));
                    marginRateValues.add(Util.formatFourDecimalString(rateList.get(i)));
                }
            }
        }

        // Save filter params
        HashMap<String, String> json = new HashMap<String, String>();
        filterParams = new HashMap<String, String>();
        json.put("marginRateFilter", Util.formatFourDecimalString(ipoStock.getMarginRateFilter()));
        // Keeps the four-decimal form of the rate filter under the key "marginRateFilter".
        filterParams.put("marginRateFilter", Util.formatFourDecimalString(ipoStock.getMarginRateFilter()));

        // Margin ratio wheel popup
        marginRatioText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantityPopup != null && quantityPopup.isShowing()) {
                    quantityPopup.dismiss();
                }
                if (marginRatioPopup != null) {
                    if (marginRatioPopup.isShowing()) {
                        marginRatioPopup.dismiss();
                        return;
                    } else {
                        marginRatioPopup.setItems(marginRatioLabels);
                    }
                } else {
                    if (marginRatioPopup == null) {
                        marginRatioPopup = new WheelPopup(getActivity(), subAnchorLayout, marginRatioLabels, marginHandler);
                    }
                }
                marginRatioPopup.show();
            }
        });

        // Margin switch listener
        marginSwitch.setChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // The ratio field can only be tapped while margin is on.
                marginRatioText.setEnabled(isChecked);
                marginChecked = isChecked;

                // Turning margin off clears the financing fields, restores the normal handling fee
                // and recomputes the cash total through updateQuantityDisplay, which takes the
                // non-margin branch now that marginChecked is false.
                if (!isChecked) {
                    clientIntDateText.setText("---");
                    depositAmtText.setText("---");
                    loanAmtText.setText("---");
                    interestRateText.setText("---");
                    estIntAmtText.setText("---");
                    marginRatioText.setText("---");
                    String currency = ipoStock.getHandlingFeeCcy();
                    handlingFeeText.setText(currency + " " + Util.formatPrice(ipoStock.getHandlingFee()));
                    updateQuantityDisplay();
                } else {
                    // Turning margin on always starts from the first ratio, shows the client
                    // interest days and the financing handling fee, then computes deposit, loan,
                    // interest and total.
                    marginRatioIndex = 0;
                    clientIntDateText.setText(String.valueOf(clientIntDay));
                    String ccy = ipoStock.getHandlingFeeCcy();
                    handlingFeeText.setText(ccy + " " + Util.formatPrice(ipoStock.getFinHandlingFee()));
                    updateMarginAmounts();
                }
            }
        });
    }

    /**
     * Not cancelable, so only the button closes it. The button clears subscribePending, so that a
     * later subscribe reply is processed again.
     */
    void showFailDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(MQS.appResources.getText(R.string.eipoalert_title_fail));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(MQS.appResources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribePending = false;
            }
        });
        builder.create().show();
    }

    /**
     * Used when the page cannot continue; the button closes the page through the main fragment
     * instead of just dismissing the dialog.
     */
    void showErrorAndClose(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(MQS.appResources.getText(R.string.eipoalert_title_fail));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(MQS.appResources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainFragment.hideFragment();
            }
        });
        builder.create().show();
    }

    /**
     * Clears subscribePending and closes the page once the user acknowledges the successful
     * subscription.
     */
    void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(MQS.appResources.getText(R.string.eipoalert_title_subsuccess));
        builder.setMessage(MQS.appResources.getText(R.string.eipoalert_message_success));
        builder.setCancelable(false);
        builder.setPositiveButton(MQS.appResources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribePending = false;
                mainFragment.hideFragment();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the subscribe confirmation dialog.
     */
    void showSubscribeConfirm() {
        // Nothing is sent until the user confirms; the negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(MQS.appResources.getText(R.string.eipoalert_title_confimation));
        builder.setMessage(MQS.appResources.getText(R.string.eipoalert_message_subscribeconfirm));
        builder.setPositiveButton(MQS.appResources.getText(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading dialog stays up until handleSubscribeResult dismisses it when the
                // reply arrives.
                showLoading(getContext());
                // Refreshes appQty and, with margin on, marginRate from the current wheel indices,
                // so the request carries what the user last picked.
                calculateAmounts();

                // Build subscribe request based on margin state
                SubscribeIPORequest request;
                // A margin subscription sends account type and request type "M" with the selected
                // rate; a cash one sends "C" with a rate of 0. accountId fills both the client and
                // the account id.
                if (marginChecked) {
                    request = new SubscribeIPORequest();
                    request.setSessionId(sessionId);
                    request.setIpoId(ipoStock.getIpoId());
                    request.setVersion(ipoVersion);
                    request.setClientId(accountId);
                    request.setAccId(accountId);
                    request.setAccType("M");
                    request.setAppQty(appQty);
                    request.setReqType("M");
                    request.setMarginRate(marginRate);
                } else {
                    request = new SubscribeIPORequest();
                    request.setSessionId(sessionId);
                    request.setIpoId(ipoStock.getIpoId());
                    request.setVersion(ipoVersion);
                    request.setClientId(accountId);
                    request.setAccId(accountId);
                    request.setAccType("C");
                    request.setAppQty(appQty);
                    request.setReqType("C");
                    request.setMarginRate(0);
                }
                TradeConnection.sendMessage(request);
            }
        });
        builder.setNegativeButton(MQS.appResources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Displays IPO detail on the page.
     */
    void showDetail() {
        // A null ipoStock means the last detail reply failed.
        if (ipoStock == null) {
            showNoContent();
            return;
        }
        // This only swaps views while the loading layout is still showing.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            contentScroll.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }

        {
            String marginStatus = ipoStock.getMarginStatus();
            String appStatus = ipoStock.getSubStatus();

            // Kept for the subscribe request, which sends the version of the detail the user saw.
            ipoVersion = Long.toString(ipoStock.getVersion());
            stockCodeText.setText(ipoStock.getSecId());
            stockNameText.setText(ipoStock.getStockName());
            handlingFeeText.setText(ipoStock.getHandlingFeeCcy() + " " + Util.formatPrice(ipoStock.getHandlingFee()));

            // An empty remark shows as "---".
            String remarkVal = ipoStock.getExternalRemark().equals("") ? "---" : ipoStock.getExternalRemark();
            remarkText.setText(remarkVal);
            // The line count is only known after layout, so the check is posted. Multi-line
            // remarks are left-aligned.
            remarkText.post(new Runnable() {
                @Override
                public void run() {
                    if (remarkText.getLineCount() > 1) {
                        remarkText.setGravity(Gravity.LEFT);
                    }
                }
            });
            // Fallback loan rate for calculateAmounts when no tier matches.
            basicIntRate = ipoStock.getBasicIntRate();

            // Handle margin availability
            if ("N".equals(marginStatus)) {
                marginEnabled = false;
                marginSwitch.setListenerEnabled(false);
                marginSwitch.setEnabled(false);
                marginLayout.setEnabled(false);
                marginRatioText.setEnabled(false);
                depositAmtText.setText("---");
                loanAmtText.setText("---");
                interestRateText.setText("---");
                estIntAmtText.setText("---");
                clientIntDateText.setText("---");
            } else {
                marginEnabled = true;
                setupMarginFields();
            }

            // Parse app qty and amounts lists
            List<AppQtyAmtStruct> qtyAmtList = ipoStock.getAppQtyAmt();
            // Quantities are stored with Long.toString and amounts with Double.toString; for
            // example, an amount of 5050.4 becomes "5050.4", which updateQuantityDisplay later
            // parses back.
            if (qtyAmtList != null) {
                int count = qtyAmtList.size();
                appQtys = new ArrayList<String>();
                appAmts = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    appQtys.add(Long.toString(qtyAmtList.get(i).getAppQty()));
                    appAmts.add(Double.toString(qtyAmtList.get(i).getAppAmt()));
                }
            }

            // selectedQtyIndex is 0, so the first application quantity is shown by default.
            quantityIndex = selectedQtyIndex;
            if (appQtys == null || appQtys.size() <= selectedQtyIndex) {
                quantityText.setText("---");
                totalPaymentText.setText("---");
                stockAmtText.setText("---");

            } else {
                quantityText.setText(Util.formatQuantity(Double.parseDouble(appQtys.get(selectedQtyIndex))));
                if (appAmts == null || appAmts.size() <= selectedQtyIndex) {
                    stockAmtText.setText("---");

                } else {
                    String amtStr = appAmts.get(selectedQtyIndex);
                    String ccy = ipoStock.getCcy();
                    String formatted = Util.formatParsedPrice(amtStr);
                    stockAmtText.setText(ccy + " " + formatted);
                    // The first total always uses the normal handling fee, because margin starts
                    // switched off.
                    double total = Util.parseGroupedDouble(amtStr) + ipoStock.getHandlingFee();
                    totalPaymentText.setText(ccy + " " + Util.formatPrice(total));

                }
            }

            // Quantity wheel popup on click
            quantityText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (marginRatioPopup != null && marginRatioPopup.isShowing()) {
                        marginRatioPopup.dismiss();
                    }
                    if (quantityPopup != null) {
                        if (quantityPopup.isShowing()) {
                            quantityPopup.dismiss();
                            return;
                        } else {
                            quantityPopup.setItems(appQtys);
                        }
                    } else {
                        if (quantityPopup == null) {
                            quantityPopup = new WheelPopup(getActivity(), subAnchorLayout, appQtys, quantityHandler);
                        }
                    }
                    quantityPopup.show();
                }
            });
            marginRatioText.setText("---");
            detailLoaded = true;

            // Show action buttons
            resetButton.setVisibility(View.VISIBLE);
            subscribeButton.setVisibility(View.VISIBLE);
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubscribeConfirm();
                }
            });

            // Reset button: restores default state
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (marginEnabled) {
                        if (marginRatioPopup != null) {
                            marginRatioPopup.setSelectedIndex(selectedMarginIndex);
                        }
                        resetMarginDisplay();
                    }
                    quantityIndex = 0;
                    if (quantityPopup != null) {
                        quantityPopup.setSelectedIndex(selectedQtyIndex);
                    }
                    updateQuantityDisplay();
                }
            });

            showContent();
        }
    }

    /**
     * Processes subscribe result response.
     */
    protected void handleSubscribeResult() {
        // An errorMessage from onResponse takes priority, then return code "0" means success, and
        // any other code shows the failure dialog.
        dismissLoading();
        if (errorMessage != null && !errorMessage.equals("")) {
            // Show error from errorMessage field
            Util.showErrorDialog(returnCode, errorMessage, getContext(), R.string.eipoalert_title_fail);
        } else if ("0".equals(returnCode)) {
            showSuccessDialog();
        } else {
            // Show error from returnMsg field
            showFailDialog(ReturnCodeMessages.getNoTradeMessage(returnCode, MQS.appResources, returnMsg));
        }
    }

    // --- Loading dialog ---

    public void showLoading(Context context) {
        // progressDialog is created in initViews; the message is read from the passed context's
        // resources.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        progressDialog.show();
    }

    // --- Request/Response ---

    public void cancelRequests() {
        // Cancels both tracked requests and marks them as no longer expected.
        ApiMessageThread.cancelRequest(ipoDetailReqId);
        ApiMessageThread.cancelRequest(subscribeReqId);
        ipoDetailReqId = -1;
        subscribeReqId = -1;
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }

    @Override
    public void onResponse(ApiResponse response) {
        String responseStr = response.getBody();
        AppLogger.debug("EIPOSubscription", "response:" + responseStr);
        // Only a reply whose code equals a stored positive request id is handled; other replies
        // fall through both branches.
        if (ipoDetailReqId > 0 && ipoDetailReqId == response.getCode()) {
            if (responseStr != null && !responseStr.equals("")) {
                Map responseData = Util.parseJsonToMap(responseStr);
                AppLogger.debug("EIPOSubscription", "response:" + "map" + responseData.toString());
                String returnCode = (String) responseData.get("returnCode");
                if ("0".equals(returnCode)) {
                    try {
                        // Drops the first and last characters of the "ipos" value (for example
                        // "[abc]" becomes "abc"), URL-decodes the rest as UTF-8 and parses it as
                        // JSON; any failure leaves ipoListData null.
                        String trimmed = ((String) responseData.get("ipos")).substring(1, ((String) responseData.get("ipos")).length() - 1);
                        String jsonStr = URLDecoder.decode(trimmed.toString(), "UTF-8");
                        ipoListData = new JsonObject(jsonStr);
                    } catch (UnsupportedEncodingException e) {
                        ipoListData = null;
                        AppLogger.error("EIPOSubscription", e.getMessage());
                    } catch (JSONException e) {
                        ipoListData = null;
                        AppLogger.error("EIPOSubscription", e.getMessage());
                    }
                } else {
                    ipoListData = null;
                }
            }
            // Resetting the id makes later replies with the same code fall through; the UI refresh
            // is posted either way.
            ipoDetailReqId = -1;
            resultHandler.sendEmptyMessage(0);
        } else if (subscribeReqId > 0 && subscribeReqId == response.getCode()) {
            if (responseStr != null && !"".equals(responseStr)) {
                Map responseData = Util.parseJsonToMap(responseStr);
                returnCode = (String) responseData.get("returnCode");
                errorMessage = "";
                // A reply without "returnCode" carries "errorCode" and "errorMessage" in its
                // place; those drive the error branch of handleSubscribeResult.
                if (returnCode == null) {
                    returnCode = (String) responseData.get("errorCode");
                    errorMessage = (String) responseData.get("errorMessage");
                }
            }
            subscribeReqId = -1;
            resultHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onMessage(Message message) {
    }

    @Override
    protected void processMessage(MsgBase msg) {
        String messageType = msg.getMsgType();
        AppLogger.info("EIPOSubscriptionFM", messageType + " received");
        // Any trade message clears the outstanding-detail flag, so refreshDetail can ask again.
        detailRequested = false;
        if (messageType.equals("ipoDetail")) {
            handleDetailResponse((IPODetailResponse) msg);
        } else if (messageType.equals("subscribeIPO")) {
            // The first subscribe reply sets the static flag, and later ones are dropped until a
            // result dialog button clears it.
            if (!subscribePending) {
                subscribePending = true;
                handleSubscribeResponse((SubscribeIPOResponse) msg);
            }
        } else if (messageType.equals("ipoDisclaimer")) {
            handleDisclaimerResponse((IPODisclaimerResponse) msg);
        }
    }
    // --- Fragment lifecycle ---

    @Override
    public boolean isBackHandled() {
        // Returning true tells the back handler that this page closed itself through the main
        // fragment.
        mainFragment.hideFragment();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDetach keeps ipoDetail and subscribeIPO messages
        // arriving at processMessage only while the fragment is attached.
        backHandler.setBackHandlerFragment(this);
        TradeConnection.register2("ipoDetail", this);
        TradeConnection.register2("subscribeIPO", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the container decides the placement.
        rootView = inflater.inflate(R.layout.eipo_subcription, null);
        // A page the system recreates (after a rotation) has no mainFragment from newInstance.
        if (mainFragment == null) mainFragment = IPOMainFM.forRecreated(this);
        // initViews needs mainFragment, since it sets the title and the refresh button, and it
        // also sends the first detail request.
        initViews();
        // Set return button behavior from main fragment
        IPOMainFM.returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mainFragment.hideFragment();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending tracked requests are cancelled when the fragment is destroyed.
        cancelRequests();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the back-handler binding and the message registrations made in onCreate.
        backHandler.setBackHandlerFragment(null);
        TradeConnection.unregister("ipoDetail", this);
        TradeConnection.unregister("subscribeIPO", this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Calculates margin deposit, loan amount, interest, and total payment based on current margin ratio selection.
     */
    void calculateAmounts() {
        // Always refreshes appQty and stockAmount from quantityIndex, and on a parse failure both
        // become 0 before the margin check.
        try {
            selectedQtyValue = appQtys.get(quantityIndex);
            appQty = Util.parseWholeNumber(selectedQtyValue);
            stockAmount = Util.parseGroupedDouble(appAmts.get(quantityIndex));
        } catch (ParseException e) {
            appQty = 0;
            stockAmount = 0;
        }
        // A cash subscription stops here; the margin fields keep their last values.
        if (!marginChecked) return;
        // marginRate is a fraction such as 0.9; a 0.9 ratio leaves 10% of the stock amount as cash
        // deposit.
        marginRate = Double.valueOf(marginRateValues.get(marginRatioIndex));
        stockAmount = Util.parseGroupedDouble(appAmts.get(quantityIndex));
        // Example: a stock amount of 5050.40 at rate 0.9 gives 5050.40 * 0.1 = 505.04 as the
        // deposit, and the loan is 5050.40 - 505.04 = 4545.36, each rounded to cents.
        marginDeposit = (double) Math.round((stockAmount * (1 - marginRate)) * 100) / 100;
        loanAmt = (double) Math.round((stockAmount - marginDeposit) * 100) / 100;
        int rateCount = loanAmounts.size();
        loanRateFound = false;
        // The loop takes the first tier whose threshold the loan exceeds and stops there. For
        // tiers 1000000 then 0, a loan of 4545.36 skips the first and uses the second tier's rate.
        for (int i = 0; i < rateCount; i++) {
            double tierAmt = loanAmounts.get(i);
            if (loanAmt > tierAmt) {
                if (loanIntRates.size() > i) {
                    loanIntRate = Double.valueOf(loanIntRates.get(i));
                    loanRateFound = true;
                }
                break;
            }
        }
        // Without a matching tier, or without a rate at that index, the IPO's basic interest rate
        // is used.
        if (!loanRateFound) {
            loanIntRate = basicIntRate;
        }
        // Convert a percentage rate to a fraction if needed (e.g. 8.5 -> 0.085)
        double rate = loanIntRate;
        if (rate > 1) {
            rate = rate / 100;
        }
        // Use interest calc day if available, otherwise default to 1
        int calcDay = 1;
        if (ipoStock.getInterestCalcDay() != 0) {
            calcDay = ipoStock.getInterestCalcDay();
        }
        // Example: a loan of 4545.36 at 8.5 (so 0.085), with clientIntDay 7 and calcDay 365, gives
        // 4545.36 * 0.085 * 7 / 365 = 7.4095..., stored as 7.41.
        estIntAmt = loanAmt * rate * clientIntDay / calcDay;
        estIntAmt = Double.valueOf(Util.formatTwoDecimalPlain(estIntAmt));
        totalPayment = marginDeposit + estIntAmt;
        // Only the margin case reaches this point, so the financing handling fee is the one added
        // to deposit plus interest.
        totalPayment += marginChecked ? ipoStock.getFinHandlingFee() : ipoStock.getHandlingFee();
    }

    /**
     * Dismisses the loading dialog.
     */
    public void dismissLoading() {
        // Does nothing if the dialog was never created or is not showing.
        Dialog dialog = progressDialog;
        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Initializes all views and fetches initial data.
     */
    void initViews() {
        contentScroll = (ScrollView) rootView.findViewById(R.id.eipo_subscription_content);
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.eipo_subscription_loading);
        noContentLayout = (FrameLayout) rootView.findViewById(R.id.eipo_subscription_nocontent);
        loadingStyleLayout = (LinearLayout) rootView.findViewById(R.id.eipo_subscription_loading_style);
        subAnchorLayout = (LinearLayout) rootView.findViewById(R.id.eipo_subscription_sub_lin);
        marginLayout = (LinearLayout) rootView.findViewById(R.id.eipo_subscription_margin_lin);
        fragmentArgs = getArguments();
        // Both ipoId and accountId come from the fragment arguments set in newInstance.
        ipoId = fragmentArgs.getString("ipoId");
        accountId = fragmentArgs.getString("accountId");
        // The session id is read once here and sent with every detail and subscribe request.
        sessionId = ServerSession.sessionParams.get("sessionId");
        // Recreated with each view, and it replaces the static dialog that showLoading and
        // dismissLoading use.
        progressDialog = new ProgressDialog(getContext());
        quantityText = (TextView) rootView.findViewById(R.id.eipo_subscription_quantity);
        stockCodeText = (TextView) rootView.findViewById(R.id.eipo_subscription_stock_code);
        stockNameText = (TextView) rootView.findViewById(R.id.eipo_subscription_stock_name);
        stockAmtText = (TextView) rootView.findViewById(R.id.eipo_subscription_stockamt);
        handlingFeeText = (TextView) rootView.findViewById(R.id.eipo_subscription_handling_fee);
        remarkText = (TextView) rootView.findViewById(R.id.eipo_subscription_remark);
        depositAmtText = (TextView) rootView.findViewById(R.id.eipo_subscription_margin_deposit_amt);
        loanAmtText = (TextView) rootView.findViewById(R.id.eipo_subscription_margin_loan_amt);
        interestRateText = (TextView) rootView.findViewById(R.id.eipo_subscription_margin_int_rate);
        clientIntDateText = (TextView) rootView.findViewById(R.id.eipo_subscription_margin_client_int_date);
        estIntAmtText = (TextView) rootView.findViewById(R.id.eipo_subscription_margin_est_int_amt);
        totalPaymentText = (TextView) rootView.findViewById(R.id.eipo_subscription_total_amt_payment);
        resetButton = (Button) rootView.findViewById(R.id.eipo_reset_btn);
        subscribeButton = (Button) rootView.findViewById(R.id.eipo_subscribe_btn);
        marginRatioText = (TextView) rootView.findViewById(R.id.eipo_subscription_margin_ratio);
        marginSwitch = (MySlipButton) rootView.findViewById(R.id.eipo_subscription_ismargin);

        mainFragment.setTitle(R.string.eiposubscription_title);
        mainFragment.refreshButton.setVisibility(View.VISIBLE);

        // The first detail request goes out as soon as the views exist, which sets detailRequested
        // until a reply arrives.
        requestIpoDetail();
    }
}
