/*
 * Shows a trading account's balance header and its stock holdings, keeps both current from trade
 * messages and streamed quotes, and opens an order ticket for a chosen holding. The three trade
 * message types registered in onCreate reach processMessage. A "portfolio" message rebuilds
 * portfoliosByAccount, and refreshList then copies the selected account's holdings into
 * portfolioList, requests account info, subscribes quotes and redraws. An "accountInfo" message
 * fills the header, and a "tradeUpdate" message patches one holding plus the matching account
 * rows. Quote batches arrive in updateQuotes, which writes prices and market values into holdings
 * and into the on-screen rows. displayPortfolio drops empty holdings, applies the market tab
 * filter, sorts, and recomputes the header's total market value; setUserVisibleHint turns
 * subscriptions and immediate redraws on and off.
 */
package client.portfolio;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talrotia.global.MQS;
import com.telvezo.components.AutoTextView;
import com.telvezo.components.TabPagerStrip;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.AccountResponse;
import com.telvezo.nstd.msg.ExRates;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.ResponseMsg;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.AccountInfo;
import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskGlobalTicketForQuoteFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import app.info.LogoutDialogs;
import app.popup.AccountListPopup;
import app.popup.AccountListPopup2;
import app.quote3.AShareQuoteFragment;
import app.server.ServerSession;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;
import quote.QuoteItem2;
import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.quote4.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements QuoteListener, so quote batches arrive through updateQuotes and trade API responses
 * through handleTradeResponse.
 */
public class ClientPortfolioFragment extends AShareQuoteFragment implements QuoteListener {
    private ListView listView;
    /**
     * Null until displayPortfolio first runs; the two toggle listeners write their flags straight
     * into it.
     */
    ClientPortfolioAdapter portfolioAdapter;
    private TextView message;

    private LinearLayout loadinglayout;
    /**
     * The text of this view is the selected account id, and refreshList, applyUpdate,
     * requestPortfolio and openTicket read it as state.
     */
    TextView accountIdText;
    /**
     * Holds "ALL" or one currency; handleAccounts and applyUpdate compare it case-insensitively
     * with each account's currency to pick the header row.
     */
    TextView currencyText;
    private TextView acctNoText;
    private TextView openBalanceText;
    private TextView tradingBalanceText;
    private TextView cashInOutText;
    private TextView dailyCreditText;
    private TextView purchasePowerText;
    private TextView cashT0Text;
    private TextView cashT1Text;
    private TextView cashT2Text;
    private TextView totalMarketValueText;
    private TextView holdFundText;
    private TextView ipoHoldFundText;
    private TextView marginValueText;
    private TextView ledgerBalanceText;
    private TextView withdrawalAmountText;
    private TextView cashBalanceText;

    /**
     * Static, so it is shared by every instance. onPause clears it, and showAccountInfo and
     * expandHandler read it to decide whether the detail rows are being shown.
     */
    private static boolean detailsExpanded = false;
    /**
     * Fourteen detail rows of the header. Row 7 is shown only when the currency is "ALL", and row
     * 9 only for a margin account.
     */
    private TableRow[] headerRows = new TableRow[14];
    /**
     * The account last drawn in the header; updateTotalMarketValue writes the holdings total into
     * it and redraws.
     */
    private AccountInfo accountInfo = new AccountInfo();

    /**
     * Holdings of the selected account in display order. refreshList fills it with a copy taken
     * from portfoliosByAccount, and applyUpdate replaces it with a copy. Because displayPortfolio
     * removes empty holdings from this list in place, the stored per-account lists are left
     * intact.
     */
    private ArrayList<ClientPortfolioStruct> portfolioList = new ArrayList<ClientPortfolioStruct>();
    /**
     * Holdings keyed by account id. applyPortfolios rebuilds it from scratch, and applyUpdate adds
     * or replaces one holding at a time.
     */
    private Hashtable<String, ArrayList<ClientPortfolioStruct>> portfoliosByAccount = new Hashtable<String, ArrayList<ClientPortfolioStruct>>();

    private TableLayout msgTable;
    private String sessionId = null;

    /**
     * When non-empty, a message is on screen, and updateQuotes shows the message instead of
     * redrawing the list. Each response handler resets it to "".
     */
    private String messageText = "";
    /**
     * Set by the currency selector; when false, setDetailsExpanded keeps row 7 hidden.
     */
    private boolean showAllCurrencies = true;
    /**
     * Set from account type "C" or "M" in showAccountInfo; any other type leaves the earlier value
     * in place.
     */
    private boolean isMarginAccount = false;
    /**
     * Null until the first total is computed. After that, handleAccounts copies it into every
     * incoming account.
     */
    private Double totalMarketValue;

    private boolean updatePending = false;
    private boolean quoteSubscribed = false;
    /**
     * The loading overlay is hidden once, by the first portfolio response, trade update or stock
     * info batch, and the flag then stays false.
     */
    private boolean firstLoad = true;
    /**
     * Parsed from a string resource in onCreateView; falls back to 0 when the resource is not an
     * integer.
     */
    private int refreshInterval = 0;
    private java.sql.Timestamp lastUpdateTime = new java.sql.Timestamp(System.currentTimeMillis());
    /**
     * Static queue shared by all instances; quoteHandler drains it and matches each response
     * against pending request ids.
     */
    public static TaskQueue responseQueue = new TaskQueue();

    private ImageView expandButton;
    private ImageView hideButton;
    /**
     * Filled from the first quote of a batch whose code is numeric; returned by getHkIndexCode.
     */
    private String hkIndexCode = "";
    /**
     * Filled from the first quote of a batch whose code starts with "ASHG."; returned by
     * getAshgIndexCode.
     */
    private String ashgIndexCode = "";
    public int selectedIndex = -1;
    /**
     * -1 means no request is outstanding. quoteHandler resets it when the response arrives, and
     * resetQuoteRequests cancels it.
     */
    private int quoteRequestId1 = -1;
    private int quoteRequestId2 = -1;
    /**
     * Two-way map between row views and list positions, cleared whenever the list is rebuilt.
     * updateQuotes writes into a view only while its reverse entry still equals that position.
     */
    public HashMap<View, Integer> viewPositions = new HashMap<View, Integer>();
    public HashMap<Integer, View> positionViews = new HashMap<Integer, View>();
    /**
     * Mirrors setUserVisibleHint. While it is false, applyUpdate defers the redraw and onResume
     * leaves MQS.currentFragment unchanged.
     */
    private AtomicBoolean visible = new AtomicBoolean(false);
    /**
     * Set when a trade update arrives while the page is hidden, then handed to
     * Util.restoreSelectedCodeText when the page is shown again.
     */
    private AtomicBoolean pendingRefresh = new AtomicBoolean(false);

    /**
     * The codes and fields of the current quote subscription. Each subscribe method unsubscribes
     * them before clearing and refilling them, so at most one set is live.
     */
    private List<String> stockCodes = new ArrayList<String>();
    private List<String> fieldIds = new ArrayList<String>();
    AccountListPopup2 currencySelector;
    AccountListPopup accountSelector;
    TabPagerStrip marketTabStrip;
    private View rootView;
    ToggleButton plToggle;
    ToggleButton currencyToggle;
    View footerView;
    View footView;

    /**
     * The three ticket fragments are created on the first openTicket call for their exchange and
     * reused afterwards.
     */
    BidAskTicketForQuoteFM hkTicket = null;
    BidAskChinaTicketForQuoteFM chinaTicket = null;
    BidAskGlobalTicketForQuoteFM globalTicket = null;


    /**
     * The title of the selected market tab, compared against the same string resources in
     * filterByMarket.
     */
    String marketFilter = MQS.appContext.getString(R.string.all_market);
    /**
     * True from onResume until onDestroyView; tab changes redraw the list only while it is true.
     */
    boolean resumed = false;

    /**
     * Rebuilds the shown holdings for the account in accountIdText. It copies that account's
     * stored list, asks for the account's balances, shows the empty message when there is nothing
     * to show, resubscribes quotes for the new list and then redraws.
     */
    private void refreshList() {
        String accountId = accountIdText.getText().toString();

        portfolioList.clear();
        viewPositions.clear();
        positionViews.clear();

        // An account with no stored entry gets a fresh empty list, so an earlier account's rows
        // cannot remain.
        if (portfoliosByAccount.get(accountId) != null) {
            portfolioList.addAll(portfoliosByAccount.get(accountId));
        } else {
            portfolioList = new ArrayList<ClientPortfolioStruct>();
        }

        // Only requests account info, and does nothing when the account id is empty or a
        // placeholder; the balances arrive later through processMessage.
        requestPortfolio();

        if (portfolioList.size() == 0) {
            messageText = getActivity().getResources().getText(R.string.RTN00004).toString();
            showMessage();
            // Seeds the total with 0 for an empty account; displayPortfolio below recomputes it
            // anyway.
            totalMarketValue = 0.00;
        }

        subscribeQuotes();
        displayPortfolio(portfolioList);
    }

    //filter by market
    private void filterByMarket(ArrayList<ClientPortfolioStruct> list) {
        //All Market
        if (marketFilter.equals(getResources().getString(R.string.all_market))) {
            return;
        }

        // "HKG" keeps only HKG holdings and "ASHG" keeps only ASHG holdings; "Global" keeps every
        // exchange except those two.
        String filterString;
        //Local market
        if (marketFilter.equals(getResources().getString(R.string.local_market_abb))) {
            filterString = "HKG";
        }
        //China market
        else if (marketFilter.equals(getResources().getString(R.string.ashg_market_abb))) {
            filterString = "ASHG";
        } else {
            //Global market
            filterString = "Global";
        }
        for (int i = 0; i < list.size(); i++) {
            String exchangeId = list.get(i).getExchangeId();
            // Example: holdings on HKG, ASHG and US. The local tab keeps only the HKG row, the
            // China tab keeps only the ASHG row, and the global tab keeps only the US row.
            if (filterString.equals("Global") ? (exchangeId.equals("HKG") || exchangeId.equals("ASHG")) : !exchangeId.equals(filterString)) {
                list.remove(i);
                // Stepping back re-examines the element that shifted into the removed slot;
                // without it, two adjacent matches would leave the second one in the list.
                i--;
            }
        }
        // The all-market tab returns earlier, so only a filtered view can show the empty message
        // or hide the message table here.
        if (list.size() == 0) {
            messageText = ((String) getResources().getText(R.string.RTN00004));
            showMessage();
        } else {
            msgTable.setVisibility(View.GONE);
        }

    }

    //filter holding amount = 0
    private void removeEmptyHoldings(ArrayList<ClientPortfolioStruct> list) {
        // Works in place on the caller's list, stepping back after each removal for the same
        // reason as in filterByMarket.
        for (int i = 0; i < list.size(); i++) {
            ClientPortfolioStruct holding = list.get(i);
            // A row is dropped only when both outstanding quantities are 0 and the trimmed
            // stockOnHand text is exactly "0". A row with stockOnHand "0" but an outstanding buy
            // of 1000 stays, and so does a row with non-zero shares.
            if (holding.getOsBuyExchangeQty() == 0 && holding.getOsSellExchangeQty() == 0 && holding.getStockOnHand().trim().equals("0")) {
                list.remove(i);
                i--;
            }
        }
        if (list.size() == 0) {
            messageText = getActivity().getResources().getText(R.string.RTN00004).toString();
            showMessage();
        }
    }

    /**
     * Static parser that turns each map from the "portfolioHoldingList" JSON array into one
     * struct. Missing numeric keys leave the struct defaults, while the four currency and dtdc
     * fields default to "". Integer.parseInt or Double.parseDouble throws when a present value is
     * not a number.
     */
    public static ArrayList<ClientPortfolioStruct> parseHoldings(String response, boolean sssPlus) {
        ArrayList<ClientPortfolioStruct> returnVal = new ArrayList<ClientPortfolioStruct>();

        ArrayList<HashMap<String, String>> parseResult = Util.parseJsonArrayToMaps(response, "portfolioHoldingList");
        for (int i = 0; i < parseResult.size(); i++) {
            HashMap<String, String> keyValueMap = parseResult.get(i);
            ClientPortfolioStruct portfolio = new ClientPortfolioStruct();

            if (keyValueMap.containsKey("recordIndex")) {
                portfolio.setRecordIndex(Integer.parseInt(keyValueMap.get("recordIndex")));
            }

            if (keyValueMap.containsKey("stockCode")) {
                portfolio.setStockCode(keyValueMap.get("stockCode"));
            }

            if (keyValueMap.containsKey("stockName")) {
                portfolio.setStockName(keyValueMap.get("stockName"));
            }

            if (keyValueMap.containsKey("stockOnHand")) {
                // Stored as formatted text; fillQuoteData and updateQuotes remove commas before
                // turning it back into a number.
                portfolio.setStockOnHand(Util.formatIntText(Integer.parseInt(keyValueMap.get("stockOnHand"))));
            }

            // When sssPlus is true, marketValue is skipped, so the market value comes only from
            // quotes.
            if (!sssPlus && keyValueMap.containsKey("marketValue")) {
                portfolio.setMktValue(Util.formatThreeDecimals(Double.parseDouble(keyValueMap.get("marketValue"))));
            }

            if (keyValueMap.containsKey("avgPrice")) {
                portfolio.setAvgPrice(Util.formatPlainThreeDecimals(Double.parseDouble(keyValueMap.get("avgPrice"))));
            }

            if (keyValueMap.containsKey("profitLoss")) {
                portfolio.setProfitLoss(Util.formatPrice(Double.parseDouble(keyValueMap.get("profitLoss"))));

            }

            if (keyValueMap.containsKey("currency")) {
                portfolio.setCurrency(keyValueMap.get("currency"));
            } else {
                portfolio.setCurrency("");
            }

            if (keyValueMap.containsKey("stockCcy")) {
                portfolio.setStockCurrency(keyValueMap.get("stockCcy"));
            } else {
                portfolio.setStockCurrency("");
            }

            if (keyValueMap.containsKey("dtdcStockCode")) {
                portfolio.setDtdcStockCode(keyValueMap.get("dtdcStockCode"));
            } else {
                portfolio.setDtdcStockCode("");
            }

            if (keyValueMap.containsKey("dtdcStockOnHand")) {
                portfolio.setDtdcStockOnHand(keyValueMap.get("dtdcStockOnHand"));
            } else {
                portfolio.setDtdcStockOnHand("");
            }
            returnVal.add(portfolio);
        }
        return returnVal;
    }

    /**
     * Returns early once the fragment is detached, because the response may arrive after the page
     * is gone. It also closes the loading dialog opened by requestPortfolio, whether the result
     * succeeded or not.
     */
    private void handleAccountResponse(AccountResponse res) {
        if (getActivity() == null)
            return;

        messageText = "";
        LogoutDialogs.dismissLoading();
        if (MessageRegistry.checkSuccess(res)) {
            handleAccounts(res);
        } else {
            showError(res);
        }
    }

    /**
     * Turns the response's return code and message into the text shown in the message table.
     */
    private void showError(ResponseMsg res) {
        Resources resources = getActivity().getResources();
        messageText = ReturnCodeMessages.getNoTradeMessage(res.getReturnCode(), resources, res.getReturnMsg());
        showMessage();
    }

    /**
     * Applies a successful holdings list or shows its error, and in either case hides the
     * first-load overlay.
     */
    private void handlePortfolioResponse(PortfolioResponse res) {
        if (getActivity() == null)
            return;
        messageText = "";
        if (MessageRegistry.checkSuccess(res)) {
            applyPortfolios(res);
        } else {
            showError(res);
        }
        if (firstLoad) {
            loadinglayout.setVisibility(View.GONE);
            firstLoad = false;
        }

    }

    /**
     * Applies the update without a success check and then hides the first-load overlay.
     */
    private void handleUpdateResponse(UpdateResponse res) {
        if (getActivity() == null)
            return;
        messageText = "";
        applyUpdate(res);
        if (firstLoad) {
            loadinglayout.setVisibility(View.GONE);
            firstLoad = false;
        }
    }

    /**
     * Copies name, currency, nominal and change from the cached quote for this holding's security
     * code. Nothing changes when no quote is cached. An unparsable nominal becomes 0.
     */
    private void fillQuoteData(ClientPortfolioStruct portfolio) {
        String securityCode = Util.buildSecurityCode(portfolio.getExchangeId(), portfolio.getStockCode());
        QuoteItem2 quote = ServerSession.findQuote(securityCode);
        if (quote != null) {
            portfolio.setStockName(quote.getName());
            if (quote.getCurrency() != null) {
                portfolio.setCurrency(quote.getCurrency().trim());
                portfolio.setStockCurrency(quote.getCurrency().trim());
            }

            //nominal
            String lastPrice = quote.getNominal();
            portfolio.setQodChange(quote.getChange());
            if (lastPrice != null && !lastPrice.equals("")) {
                double nominal = 0.00;
                try {
                    nominal = Double.parseDouble(lastPrice);
                } catch (Exception ex) {
                }
                portfolio.setNominal(Util.formatThreeDecimals(nominal));
                //market value
                double stockOnHand = Integer.parseInt(portfolio.getStockOnHand().replaceAll(",", ""));
                portfolio.setMktValue(Util.formatPrice(nominal * stockOnHand));
            }
        }
    }

    /**
     * Shows messageText in the message table while keeping the list visible, and records the time
     * of this refresh.
     */
    private void showMessage() {
        message.setText(messageText);
        msgTable.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);

        lastUpdateTime = new java.sql.Timestamp(System.currentTimeMillis());
        updatePending = false;
    }

    /**
     * Draws every balance of the given account with a currency prefix. For "ALL", the prefix is
     * HKD, and rows 7 and 9 are shown according to the account type; for a single currency both
     * rows are hidden. The rows are only touched while details are expanded, and
     * setDetailsExpanded enforces the same rules when the header is expanded.
     */
    private void showAccountInfo(AccountInfo accountInfo) {
        String sCurrency = "";

        if (accountInfo == null) return;

        this.accountInfo = accountInfo;
        sCurrency = accountInfo.getCurrency();
        String accType = this.accountInfo.getAccType();

        if (accType.equals("C")) {
            isMarginAccount = false;
        } else if (accType.equals("M")) {
            isMarginAccount = true;
        }

        //show different currency rows
        if (sCurrency.equals("ALL")) {
            if (detailsExpanded) {
                headerRows[7].setVisibility(View.VISIBLE);
                if (isMarginAccount) {
                    headerRows[9].setVisibility(View.VISIBLE);
                } else {
                    headerRows[9].setVisibility(View.GONE);
                }
            }
            sCurrency = "HKD";
        } else {
            if (detailsExpanded) {
                headerRows[7].setVisibility(View.GONE);
                headerRows[9].setVisibility(View.GONE);
            }
        }

        this.openBalanceText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getOpenbalance()));
        this.tradingBalanceText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getTradingbalance()));
        this.cashInOutText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getCashInOut()));
        this.dailyCreditText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getDailyCredit()));
        this.purchasePowerText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getPurchasePower()));
        this.cashT0Text.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getCashT0Value()));
        this.cashT1Text.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getCashT1Value()));
        this.cashT2Text.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getCashT2Value()));
        this.holdFundText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getHoldFund()));
        this.ipoHoldFundText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getIpoHoldFund()));
        this.ledgerBalanceText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getLedgerBal()));
        this.withdrawalAmountText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getWithdrawalAmt()));
        this.cashBalanceText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getCashBal()));

        // Only margin accounts redraw this field; other accounts keep whatever it already shows,
        // such as "---" from clearDisplay.
        if (accType.equals("M")) {
            double mValue = this.accountInfo.getMarginValue();
            double cLimit = this.accountInfo.getCreditLimit();
            // Shows the smaller of margin value and credit limit. Example: margin value 50,000 and
            // limit 30,000 show 30,000; margin value 20,000 and limit 30,000 show 20,000.
            this.marginValueText.setText(sCurrency + " " + Util.formatMoney(mValue >= cLimit ? this.accountInfo.getCreditLimit() : this.accountInfo.getMarginValue()));
        }

        this.totalMarketValueText.setText(sCurrency + " " + Util.formatMoney(this.accountInfo.getTotalMarketValue()));
    }

    /**
     * Puts the holdings total into each account and draws only the one whose id and currency match
     * the selectors. If none matches, the header keeps the "---" placeholders set by
     * requestPortfolio.
     */
    private void handleAccounts(AccountResponse accountResponse) {
        if (portfolioList != null && portfolioList.size() > 0) {
            message.setText("");
            msgTable.setVisibility(View.GONE);
        }

        accountInfo.clear();
        for (int i = 0; i < accountResponse.getAccounts().size(); i++) {
            Account account = accountResponse.getAccounts().get(i);
            if (totalMarketValue != null) {
                account.setTotal_mk_value(totalMarketValue);
            }
            // This local variable hides the field of the same name; showAccountInfo replaces the
            // field with the matching account's info.
            AccountInfo accountInfo = account.getAccountInfo();
            if (account.getAccId().equalsIgnoreCase(accountIdText.getText().toString()) && account.getCcy().equalsIgnoreCase(currencyText.getText().toString())) {
                showAccountInfo(accountInfo);
            }
        }
    }

    /**
     * Redraws the header for matching accounts, then merges the optional single-holding change
     * into that holding's account, which need not be the selected one.
     */
    private void applyUpdate(UpdateResponse updateResponse) {
        String selAccountId = accountIdText.getText().toString();
        List<Account> accList = updateResponse.getAccounts();
        for (int i = 0; i < accList.size(); i++) {
            Account account = accList.get(i);
            AccountInfo accountInfo = account.getAccountInfo();
            String accId = accountInfo.getAccountId();
            if (accountInfo.getAccountId().equalsIgnoreCase(selAccountId) && accountInfo.getCurrency().equalsIgnoreCase(currencyText.getText().toString())) {
                showAccountInfo(accountInfo);
            }
        }

        Portfolio update = updateResponse.getPortfolio();
        if (update == null) {
            //only account info is received
            return;
        }
        ArrayList<ClientPortfolioStruct> holdings;
        if (portfoliosByAccount.containsKey(update.getAccId())) {
            holdings = portfoliosByAccount.get(update.getAccId());
        } else {
            holdings = new ArrayList<ClientPortfolioStruct>();
            portfoliosByAccount.put(update.getAccId(), holdings);
        }

        boolean newStock = true;
        for (int i = 0; i < holdings.size(); i++) {
            // An existing holding is matched by its stock code against the update's security id
            // and replaced at the same position. A new code is appended at the end. The position
            // is passed to getClientPortfolioStruct in both cases.
            if (holdings.get(i).getStockCode().equals(update.getSecId())) {
                newStock = false;
                holdings.set(i, update.getClientPortfolioStruct(i));
                break;
            }
        }
        if (newStock) {
            holdings.add(update.getClientPortfolioStruct(holdings.size()));
        }

        if (portfoliosByAccount.containsKey(selAccountId)) {
            if (visible.get()) {
                // The copy keeps displayPortfolio's in-place removals away from the stored
                // holdings.
                portfolioList = new ArrayList<ClientPortfolioStruct>(portfoliosByAccount.get(selAccountId));
                displayPortfolio(portfolioList);
            } else {
                // A hidden page only marks the change; setUserVisibleHint passes this flag on when
                // the page is shown again.
                pendingRefresh.set(true);
            }

        } else {
            // The selected account has no holdings stored, so the shown list is emptied without a
            // redraw.
            portfolioList = new ArrayList<ClientPortfolioStruct>();
        }
    }

    /**
     * Each Portfolio entry in the response is one holding, appended to its account's list together
     * with its position there. Example: entries for A, A, B give A positions 0 and 1 and B
     * position 0. refreshList then picks out the selected account.
     */
    private void applyPortfolios(PortfolioResponse portfolioResponse) {
        portfolioList.clear();
        portfoliosByAccount.clear();
        viewPositions.clear();
        positionViews.clear();

        for (int i = 0; i < portfolioResponse.getPortfolios().size(); i++) {
            Portfolio portfolio = portfolioResponse.getPortfolios().get(i);
            ArrayList<ClientPortfolioStruct> holdings;
            if (portfoliosByAccount.containsKey(portfolio.getAccId())) {
                holdings = portfoliosByAccount.get(portfolio.getAccId());
            } else {
                holdings = new ArrayList<ClientPortfolioStruct>();
                portfoliosByAccount.put(portfolio.getAccId(), holdings);
            }
            holdings.add(portfolio.getClientPortfolioStruct(holdings.size()));
        }

        refreshList();
    }

    @Override
    public void refreshView() {
        subscribeFilteredQuotes();
        requestPortfolio();
    }

    @Override
    public void updateQuotes(ArrayList<QuoteItem2> quotes) {
        boolean mktVal = false;
        boolean isStockInfo = false;

        if (quotes == null || quotes.size() == 0) return;

        // The first quote decides which index code is stored: a numeric code securityCodes the HK one, and
        // an "ASHG." code securityCodes the China one.
        if (Util.isNumericCode(quotes.get(0).getCode())) {
            hkIndexCode = quotes.get(0).getIndexCode();
        } else if (quotes.get(0).getCode().startsWith("ASHG.")) {
            ashgIndexCode = quotes.get(0).getIndexCode();
        }

        HashMap<String, QuoteItem2> quoteLookup = new HashMap<String, QuoteItem2>();
        HashMap<String, String> priceLookup = new HashMap<String, String>();

        // collect nominal / previous close prices of the portfolio
        for (int q = 0; q < quotes.size(); q++) {
            QuoteItem2 quote = quotes.get(q);
            quoteLookup.put(quote.getCode(), quote);
            // name & currency present: stock info received
            if (quote.getCurrency() != null && quote.getName() != null) {
                isStockInfo = true;
            }
            double lastPrice = 0;
            try {
                lastPrice = Double.parseDouble(quote.getNominal());
            } catch (Exception ex) {
            }
            double prevClose = 0;
            try {
                prevClose = Double.parseDouble(quote.getPrevClose());
            } catch (Exception ex) {
            }

            // A non-zero nominal wins. When the nominal is missing or parses to 0, a non-zero
            // previous close is used, and only for a holding whose code matches. Example: nominal
            // "0" and prevClose "9.8" for a non-streaming holding store "9.8" and mark the holding
            // as priced from the previous close.
            if (quote.getNominal() != null && !"".equals(quote.getNominal()) && lastPrice != 0) {
                priceLookup.put(quote.getCode(), quote.getNominal());
            } else if (quote.getPrevClose() != null && !"".equals(quote.getPrevClose()) && prevClose != 0) {
                String productCode = null;
                for (ClientPortfolioStruct position : portfolioList) {
                    productCode = Util.buildSecurityCode(position.getExchangeId(), position.getStockCode());
                    if (quote.getCode().equals(productCode)) {
                        // For a streaming user an HKG holding gets "0" instead of the previous
                        // close, and setPrevClose records which of the two was used.
                        if (MQS.isStreamingUser() && "HKG".equals(position.getExchangeId())) {
                            priceLookup.put(quote.getCode(), "0");
                            position.setPrevClose(false);
                        } else {
                            priceLookup.put(quote.getCode(), quote.getPrevClose());
                            position.setPrevClose(true);
                        }
                        break;
                    }
                }
            }
        }
        //refresh view
        for (int i = 0; i < portfolioList.size(); i++) {
            ClientPortfolioStruct portfolio = portfolioList.get(i);
            if (portfolio.getStockCode().length() != 0) {
                fillQuoteData(portfolio);
            }
        }
        ((BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();

        // update holdings of all accounts
        for (String accountIdString : portfoliosByAccount.keySet()) {
            ArrayList<ClientPortfolioStruct> holdings = portfoliosByAccount.get(accountIdString);
            for (int j = 0; j < holdings.size(); j++) {
                fillQuoteData(holdings.get(j));
            }
        }

        // update ui
        AppLogger.debug("clientPortfolio", "receive quote from server");
        for (int i = 0; i < portfolioList.size(); i++) {
            ClientPortfolioStruct portfolio = portfolioList.get(i);
            if (portfolio.getStockCode().length() == 0) {
                continue;
            }
            String securityCode = Util.buildSecurityCode(portfolio.getExchangeId(), portfolio.getStockCode());
            String lastPrice = priceLookup.get(securityCode);
            // Only the first three characters of a longer currency code are kept, so it can be
            // matched against HKD, JPY and the exchange rate list.
            if (portfolio.getCurrency().length() >= 4) {
                portfolio.setCurrency(portfolio.getCurrency().substring(0, 3));
            }
            if (lastPrice != null && !lastPrice.equals("")) {
                double nominal = 0.00;
                try {
                    nominal = Double.parseDouble(lastPrice);
                } catch (Exception ex) {
                }
                portfolio.setNominal(Util.formatThreeDecimals(nominal));
                //market value
                long stockOnHand = Long.parseLong(portfolio.getStockOnHand().replaceAll(",", ""));
                if (stockOnHand < 0) stockOnHand = 0;
                /* Stock market value calculation base on stock currency*/
                List<ExRates> exRates = TradeStorage.getExRates();
                double exRate = 1.00;
                // HKD keeps a rate of 1.00, and a currency missing from the rate list also ends
                // with 1.00. Example: USD at 7.8 with nominal 10 and 100 shares gives 10 × 7.8 ×
                // 100 = 7800.
                if ((exRates != null) && !portfolio.getCurrency().equals("HKD")) {
                    //Loop stockCcy in exRate
                    for (int j = 0; j < exRates.size(); j++) {
                        if (portfolio.getCurrency().equals(exRates.get(j).getFromCcy())) {
                            exRate = exRates.get(j).getExRate();
                            break;
                        } else if ((j == exRates.size() - 1) && stockOnHand != 0) {
                            break;
                        }
                    }
                }
                double marketValue = nominal * exRate * stockOnHand;
                /* JPY stocks on HKG are multiplied by 1000 */
                if ((portfolio.getCurrency().equals("JPY")) && (portfolio.getExchangeId().equals("HKG"))) {
                    marketValue = marketValue * 1000;
                }
                portfolio.setMktValue(Util.formatMoney(marketValue));
                mktVal = true;
            }
        }
        // Writes straight into the on-screen rows instead of rebuilding the list. Only holdings
        // priced in this batch are touched, and only when at least one market value was computed
        // and the list is visible.
        if (mktVal && listView.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < portfolioList.size(); i++) {
                ClientPortfolioStruct portfolio = portfolioList.get(i);
                String stockCode = portfolio.getStockCode();
                if (stockCode.length() == 0) {
                    continue;
                }
                String securityCode = Util.buildSecurityCode(portfolio.getExchangeId(), stockCode);
                if (priceLookup.get(securityCode) == null) {
                    continue;
                }
                View root = positionViews.get(i);
                if (root != null) {
                    // A row view recycled for another position fails this check and is left
                    // untouched.
                    if (viewPositions.get(root).intValue() != i) {
                        continue;
                    }
                    TextView tvStockNominal = (AutoTextView) root.findViewById(R.id.tv_stock_nominal);
                    TextView tvMktValue = (AutoTextView) root.findViewById(R.id.tv_mkt_value);
                    if (tvStockNominal != null) {
                        tvStockNominal.setText(portfolio.getNominal());
                    }
                    if (tvMktValue != null) {
                        tvMktValue.setText(portfolio.getMktValue());
                    }
                }
            }
        }
        // update ui with stockinfo
        if (isStockInfo) {
            AppLogger.debug("clientPortfolio", "receive stockInfo from server");
            if (messageText.equals(""))
                displayPortfolio(portfolioList);
            else {
                message.setText(messageText);
                msgTable.setVisibility(View.VISIBLE);
            }
            loadinglayout.setVisibility(View.GONE);
            lastUpdateTime = new java.sql.Timestamp(System.currentTimeMillis());
            updatePending = false;
        }
    }

    /**
     * Sums the formatted market values after removing commas, skipping null or empty ones.
     * Example: "1,200.50" and "800" give 2000.5. The total is stored in accountInfo and the header
     * is redrawn.
     */
    public void updateTotalMarketValue(ArrayList<ClientPortfolioStruct> holdings) {
        totalMarketValue = 0.00;
        for (int i = 0; i < holdings.size(); i++) {
            ClientPortfolioStruct holding = holdings.get(i);
            if (holding.getMktValue() == null || holding.getMktValue().equals("")) {
                continue;
            }
            Double value = Double.parseDouble(holding.getMktValue().replaceAll(",", ""));
            totalMarketValue += value;
        }
        accountInfo.setTotalMarketValue(totalMarketValue);
        showAccountInfo(accountInfo);
    }

    @Override
    public void handleTradeResponse(ApiResponse response) {
        AppLogger.info("ClientProtfolioActivity", "handleTradeResponse is called");
    }

    /**
     * Puts "---" in every balance field while a fresh account info request is outstanding.
     */
    void clearDisplay() {
        openBalanceText.setText("---");
        tradingBalanceText.setText("---");
        cashInOutText.setText("---");
        dailyCreditText.setText("---");
        purchasePowerText.setText("---");
        cashT0Text.setText("---");
        cashT1Text.setText("---");
        cashT2Text.setText("---");
        holdFundText.setText("---");
        ipoHoldFundText.setText("---");
        marginValueText.setText("---");
        ledgerBalanceText.setText("---");
        withdrawalAmountText.setText("---");
        cashBalanceText.setText("---");
        totalMarketValueText.setText("---");
    }

    public String getAshgIndexCode() {
        return ashgIndexCode;
    }

    public String getHkIndexCode() {
        return hkIndexCode;
    }


    /**
     * Chooses between subscribeChinaQuotes and subscribeQuotes. When true, subscribeFilteredQuotes
     * limits the subscription to ASHG holdings.
     */
    private boolean chinaOnly = false;

    public boolean isChinaOnly() {
        return chinaOnly;
    }


    // trade message callback
    @Override
    public void processMessage(MsgBase msg) {
        String msgType = msg.getMsgType();
        if (msgType.equalsIgnoreCase("accountInfo")) {
            handleAccountResponse((AccountResponse) msg);
        } else if (msgType.equalsIgnoreCase("portfolio")) {
            handlePortfolioResponse((PortfolioResponse) msg);
        } else if (msgType.equalsIgnoreCase("tradeUpdate")) {
            handleUpdateResponse((UpdateResponse) msg);
            if (isChinaOnly()) {
                subscribeChinaQuotes();
            } else {
                subscribeQuotes();
            }
        }
    }

    /**
     * Passes the row's data plus source, focus and, when set, the selected account to the ticket
     * for the holding's exchange. HKG, ASHG and every other exchange each use their own ticket
     * type and entry call. Without an EXCHANGE_CODE nothing opens.
     */
    public void openTicket(View v, Bundle data) {
        Intent intent = new Intent();
        intent.putExtras(data);

        data.putString("SRC", BidAskTicketForQuoteFM.srcPortfolio);
        data.putBoolean("ISFOCUS", true);
        if (!Util.isEmptyOrPlaceholder(accountIdText.getText().toString())) {
            data.putString("ACCOUNT", accountIdText.getText().toString());
        }
        // putExtras copies the bundle's current contents, so this second call is what carries SRC,
        // ISFOCUS and ACCOUNT into the intent.
        intent.putExtras(data);
        String selectExCode = "";

        if (data.containsKey("EXCHANGE_CODE")) {
            selectExCode = data.getString("EXCHANGE_CODE");
            if (selectExCode.equals("HKG")) {
                if (hkTicket == null) {
                    hkTicket = BidAskTicketForQuoteFM.newInstance(this);
                }
                hkTicket.initFromIntent(intent, getActivity());
            } else if (selectExCode.equals("ASHG")) {
                if (chinaTicket == null) {
                    chinaTicket = BidAskChinaTicketForQuoteFM.newInstance(this);
                }
                chinaTicket.openTicket(intent, getActivity());

            } else {
                if (globalTicket == null) {
                    globalTicket = BidAskGlobalTicketForQuoteFM.newInstance(this);
                }
                globalTicket.show2(intent, getActivity());
            }
        }
    }


    /**
     * Clears the header and shows the loading dialog before requesting the account's balances. The
     * reply comes back as an "accountInfo" message, and handleAccountResponse closes the dialog.
     */
    void requestPortfolio() {
        String acctId = accountIdText.getText().toString();
        if (Util.isEmptyOrPlaceholder(acctId)) {
            return;
        }
        clearDisplay();
        LogoutDialogs.showLoading(0);
        TradeConnection.requestAccountInfo(acctId);
    }

    /**
     * Returns at once unless chinaOnly is set. Otherwise it subscribes a smaller field list than
     * subscribeQuotes, seven ids instead of ten, for every coded holding.
     */
    public void subscribeChinaQuotes() {
        if (!isChinaOnly())
            return;
        unsubscribe(stockCodes, fieldIds);
        stockCodes.clear();
        fieldIds.clear();
        Set<String> securityCodes = new HashSet<String>();
        securityCodes.clear();
        for (int i = 0; i < portfolioList.size(); i++) {
            ClientPortfolioStruct portfolio = portfolioList.get(i);
            if (portfolio.getStockCode().length() != 0) {
                String securityCode = Util.buildSecurityCode(portfolio.getExchangeId(), portfolio.getStockCode());
                // An ASHG code drops its "ASHG." prefix and is converted by Util.toExchangeCode
                // before subscribing.
                if (portfolio.getExchangeId().equals("ASHG")) {
                    securityCode = securityCode.replace("ASHG.", "");
                    securityCode = Util.toExchangeCode(securityCode);
                }
                // The set removes duplicates, so a stock held twice is subscribed once.
                securityCodes.add(securityCode);
            }
        }
        if (securityCodes.size() > 0) {
            stockCodes.addAll(securityCodes);
            // quote fields to subscribe
            fieldIds.add("2");
            fieldIds.add("3");
            fieldIds.add("4");
            fieldIds.add("84");
            fieldIds.add("85");
            fieldIds.add("34");
            fieldIds.add("49");
            requestQuotes(stockCodes, fieldIds, false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TradeConnection.register2("accountInfo", this);
        TradeConnection.register2("portfolio", this);
        TradeConnection.register2("tradeUpdate", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A closed page's trade updates would subscribe its quotes and take MQS.currentFragment from
        // the live trade page, as TradeLandscapeFM's would.
        for (String type : new String[]{"accountInfo", "portfolio", "tradeUpdate"}) {
            TradeConnection.unregister(type, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.initConfig();
        rootView = inflater.inflate(R.layout.clientportfolio, null);

        sessionId = ServerSession.sessionParams.get("sessionId");

        try {
            // A non-numeric resource value leaves the interval at 0.
            refreshInterval = Integer.parseInt(getResources().getText(R.string.refresh_interval).toString());
        } catch (NumberFormatException ex) {
            refreshInterval = 0;

        }

        quoteSubscribed = false;
        acctNoText = (TextView) rootView.findViewById(R.id.tv_acctno);
        acctNoText.setText(ServerSession.sessionParams.get("accountId"));
        openBalanceText = (TextView) rootView.findViewById(R.id.tv_openbalance);
        tradingBalanceText = (TextView) rootView.findViewById(R.id.tv_tradingbalance);
        cashInOutText = (TextView) rootView.findViewById(R.id.tv_cashInOut);
        dailyCreditText = (TextView) rootView.findViewById(R.id.tv_dailyCredit);
        purchasePowerText = (TextView) rootView.findViewById(R.id.tv_purchasePower);
        cashT0Text = (TextView) rootView.findViewById(R.id.tv_casht0);
        cashT1Text = (TextView) rootView.findViewById(R.id.tv_casht1);
        cashT2Text = (TextView) rootView.findViewById(R.id.tv_casht2);
        totalMarketValueText = (TextView) rootView.findViewById(R.id.tv_total_market_value);
        holdFundText = (TextView) rootView.findViewById(R.id.tv_hold_fund);
        ipoHoldFundText = (TextView) rootView.findViewById(R.id.tv_ipo_hold_fund);
        marginValueText = (TextView) rootView.findViewById(R.id.tv_margin_value);
        ledgerBalanceText = (TextView) rootView.findViewById(R.id.tv_ledger_balance);
        withdrawalAmountText = (TextView) rootView.findViewById(R.id.tv_withdrawal_amount);
        cashBalanceText = (TextView) rootView.findViewById(R.id.tv_cash_balance);
        headerRows[0] = (TableRow) rootView.findViewById(R.id.header_row1);
        headerRows[1] = (TableRow) rootView.findViewById(R.id.header_row2);
        headerRows[2] = (TableRow) rootView.findViewById(R.id.header_row3);
        headerRows[3] = (TableRow) rootView.findViewById(R.id.header_row4);
        headerRows[4] = (TableRow) rootView.findViewById(R.id.header_row10);
        headerRows[5] = (TableRow) rootView.findViewById(R.id.header_row11);
        headerRows[6] = (TableRow) rootView.findViewById(R.id.header_row12);
        headerRows[7] = (TableRow) rootView.findViewById(R.id.header_row13);
        headerRows[8] = (TableRow) rootView.findViewById(R.id.header_row14);
        headerRows[9] = (TableRow) rootView.findViewById(R.id.header_row15);
        headerRows[10] = (TableRow) rootView.findViewById(R.id.header_row16);
        headerRows[11] = (TableRow) rootView.findViewById(R.id.header_row17);
        headerRows[12] = (TableRow) rootView.findViewById(R.id.header_row18);
        headerRows[13] = (TableRow) rootView.findViewById(R.id.header_row19);
        expandButton = (ImageView) rootView.findViewById(R.id.btn_portfolio_expand);
        hideButton = (ImageView) rootView.findViewById(R.id.btn_portfolio_hide);

        accountIdText = (TextView) rootView.findViewById(R.id.sp_acc_id);
        Util.refreshCodeDisplay(accountIdText);
        Util.setViewEnabledIfHasCodes(accountIdText);

        accountSelector = new AccountListPopup(getActivity());
        accountSelector.setListener(new AccountListPopup.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(String item) {
                ServerSession.selectedAccount = item;
                // Choosing a different account resets the currency to "ALL". The chosen item is
                // kept in ServerSession.selectedAccount.
                if (!accountIdText.getText().toString().equals(ServerSession.selectedAccount)) {
                    currencyText.setText("ALL");
                }
                accountIdText.setText(ServerSession.selectedAccount);
                messageText = "";
                // Clearing messageText first lets the next stock-info batch redraw the list
                // instead of showing the old message.
                refreshList();
            }
        });
        accountIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountSelector.show(accountIdText, accountIdText.getText().toString(), ServerSession.accountIds);
            }
        });

        currencyText = (TextView) rootView.findViewById(R.id.sp_ccy_id);
        currencyText.setText("ALL");
        currencySelector = new AccountListPopup2(getActivity());
        currencySelector.setListener(new AccountListPopup2.SelectListener() {

            @Override
            public void onSelected(String item) {
                currencyText.setText(item);
                if (!item.equals("ALL")) {

                    showAllCurrencies = false;
                } else {
                    showAllCurrencies = true;
                }
                // Only the balances are requested again; handleAccounts then picks the account row
                // for the new currency, and the holdings stay as they are.
                requestPortfolio();
            }
        });
        currencyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The currency choices come from the selected account's entry in
                // ServerSession.accountCurrencies.
                currencySelector.show(currencyText, currencyText.getText().toString(), ServerSession.accountCurrencies.get(accountIdText.getText().toString()));
            }
        });

        //Market Tab Filter
        ArrayList<String> marketTitles = new ArrayList<String>();
        // With one exchange or none, the tab strip is hidden and gets no titles. Otherwise the
        // titles are all markets, local if HKG is supported, China if ASHG is supported, and one
        // global tab for any other exchange.
        if (ServerSession.getSupportedExchanges().size() <= 1) {
            rootView.findViewById(R.id.header_exchange_filter).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.header_exchange_filter).setVisibility(View.VISIBLE);
            marketTitles.add(getResources().getString(R.string.all_market));
            if (ServerSession.getSupportedExchanges().contains("HKG")) {
                marketTitles.add(getResources().getString(R.string.local_market_abb));
            }
            if (ServerSession.getSupportedExchanges().contains("ASHG")) {
                marketTitles.add(getResources().getString(R.string.ashg_market_abb));
            }
            for (String exchangeId : ServerSession.getSupportedExchanges()) {
                if (!exchangeId.equals("HKG") && !exchangeId.equals("ASHG")) {
                    marketTitles.add(getResources().getString(R.string.global_market));
                    break;
                }
            }
        }

        String[] titleArray = new String[marketTitles.size()];

        marketTabStrip = (TabPagerStrip) rootView.findViewById(R.id.portfolio_marketGroup);
        marketTabStrip.setmHeight(30);
        marketTabStrip.setIndicatorHeight(3.0f);
        marketTabStrip.setTitles(null, marketTitles.toArray(titleArray));
        marketTabStrip.setCurrentItem(0);
        marketTabStrip.setmTabItemWidthShouldWrap(true);
        marketTabStrip.setmTabItemWidthAddGap(true);
        marketTabStrip.setTabSelectedListener(new TabPagerStrip.TabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                marketTabStrip.setmCurrentTab(index);
                marketTabStrip.refreshTabs();
                marketTabStrip.invalidate();

                // The tab index maps into marketTitles, so the title order must match the order
                // the tabs were given.
                marketFilter = marketTitles.get(index);
                if (resumed) {
                    displayPortfolio(portfolioList);
                }
            }

            @Override
            public void onTabReselected(int index) {

            }
        });

        String enableCost = SysSettings.getSetting(SysSettings.SysSettingId.ShowCost);

        plToggle = (ToggleButton) rootView.findViewById(R.id.pl_button);
        TfaCommonUtils.setViewSize(plToggle, 70, 0);
        if (enableCost != null && enableCost.equals("Y")) {
            plToggle.setVisibility(View.VISIBLE);
        } else {
            plToggle.setVisibility(View.GONE);
        }
        plToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The percentage mode and HKD conversion flags are read by the adapter; the list
                // is only re-rendered when it has holdings.
                portfolioAdapter.percentMode = isChecked;
                if (portfolioList.size() > 0) {
                    portfolioAdapter.notifyDataSetChanged();
                }
            }
        });

        currencyToggle = (ToggleButton) rootView.findViewById(R.id.currency_button);
        TfaCommonUtils.setViewSize(currencyToggle, 55, 0);
        currencyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                portfolioAdapter.convertToHkd = isChecked;
                if (portfolioList.size() > 0) {
                    portfolioAdapter.notifyDataSetChanged();
                }

            }
        });

        // Both toggles are hidden here whatever the ShowCost setting above decided.
        plToggle.setVisibility(View.GONE);
        currencyToggle.setVisibility(View.GONE);

        msgTable = (TableLayout) rootView.findViewById(R.id.tl_msg);
        message = (TextView) rootView.findViewById(R.id.tv_msg);
        listView = (ListView) rootView.findViewById(R.id.lv_client_portfolio);

        footerView = inflater.inflate(R.layout.listview_footer, null);
        footView = footerView.findViewById(R.id.list_footView);
        // The footer is screen height / 2.2 tall, for example 1920 / 2.2 = 872 px, so the last
        // rows can scroll up the screen. Its touch listener consumes every touch on that blank
        // area.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (MQS.screenHeight / 2.2));
        footView.setLayoutParams(params);
        footView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        listView.addFooterView(footerView);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (firstLoad) {
            loadinglayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        }

        //expand and hide buttons click handlers
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDetailsExpanded(true);
                detailsExpanded = true;
                updateTotalMarketValue(portfolioList);
            }
        });

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDetailsExpanded(false);
                detailsExpanded = false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unsubscribe(stockCodes, fieldIds);
        stockCodes.clear();
        fieldIds.clear();
        resetQuoteRequests();
        resumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.debug("ok", "ClientPortfolioActivity OnPause");
        // Only the flag is reset; the rows are collapsed the next time setDetailsExpanded(false)
        // runs.
        detailsExpanded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MQS.currentFragment is pointed at this fragment only while it is visible.
        if (visible.get()) {
            MQS.currentFragment = this;
        }
        resumed = true;
    }

    /**
     * Runs on the thread the handler was created on. It drains the shared responseQueue and
     * matches each response code against this page's quote requests and its tickets' pending ids.
     * For tickets it re-enables the bid/ask buttons and, for China orders, passes on the body;
     * unmatched responses are dropped.
     */
    public Handler quoteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (responseQueue.size() == 0)
                return;
            while (responseQueue.size() > 0) {
                ApiResponse response = responseQueue.poll();
                if (quoteRequestId1 == response.getCode()) {
                    quoteRequestId1 = -1;
                } else if (quoteRequestId2 == response.getCode()) {
                    quoteRequestId2 = -1;
                } else if ((hkTicket != null) && (hkTicket.getPendingBuyId() == response.getCode())) {
                    hkTicket.setBidAskEnabled(true);
                } else if ((hkTicket != null) && (hkTicket.getLastTradeId() == response.getCode())) {
                    hkTicket.setBidAskEnabled(true);
                } else if ((chinaTicket != null) && (chinaTicket.getNewOrderPendingId() == response.getCode())) {
                    chinaTicket.setBidAskEnabled(true);
                    chinaTicket.handleOrderResult(response.getBody());
                } else if ((chinaTicket != null) && (chinaTicket.getChargePendingId() == response.getCode())) {
                    chinaTicket.setBidAskEnabled(true);
                    chinaTicket.showOrderConfirm(chinaTicket.parseOrderCharge(response.getBody()));
                }
            }
        }
    };

    /**
     * Re-applies the expanded layout when the static flag says the details are open.
     */
    public Handler expandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (detailsExpanded) {
                setDetailsExpanded(true);
            }
        }
    };

    /**
     * Swaps the expand and hide buttons and gives every row the same visibility. Row 7 is then
     * forced off when a single currency is chosen, and row 9 when the account is not a margin
     * account. Example: all currencies on a cash account leaves thirteen rows shown and row 9
     * hidden.
     */
    public void setDetailsExpanded(boolean showDetails) {
        int rowVisibility = View.GONE;

        if (showDetails) {
            rowVisibility = View.VISIBLE;
            hideButton.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.GONE);
        } else {
            hideButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < headerRows.length; i++) {
            headerRows[i].setVisibility(rowVisibility);
            if (!showAllCurrencies) {
                headerRows[7].setVisibility(View.GONE);
            }
            if (!isMarginAccount) {
                headerRows[9].setVisibility(View.GONE);
            }

        }
    }

    /**
     * Subscribes the full ten-field list for every coded holding of any exchange, using the same
     * ASHG code conversion and de-duplication as subscribeChinaQuotes.
     */
    protected void subscribeQuotes() {
        unsubscribe(stockCodes, fieldIds);
        stockCodes.clear();
        fieldIds.clear();
        Set<String> securityCodes = new HashSet<String>();
        for (int i = 0; i < portfolioList.size(); i++) {
            ClientPortfolioStruct portfolio = portfolioList.get(i);
            if (portfolio.getStockCode().length() != 0) {
                String securityCode = Util.buildSecurityCode(portfolio.getExchangeId(), portfolio.getStockCode());
                QuoteItem2 quote = ServerSession.findQuote(securityCode);

                if (portfolio.getExchangeId().equals("ASHG")) {
                    securityCode = securityCode.replace("ASHG.", "");
                    securityCode = Util.toExchangeCode(securityCode);
                }
                securityCodes.add(securityCode);
            }
        }
        if (securityCodes.size() > 0) {
            stockCodes.addAll(securityCodes);
            // quote fields to subscribe
            fieldIds.add("2");
            fieldIds.add("3");
            fieldIds.add("4");
            fieldIds.add("84");
            fieldIds.add("85");
            fieldIds.add("201");
            fieldIds.add("311");
            fieldIds.add("34");
            fieldIds.add("40");
            fieldIds.add("49");
            requestQuotes(stockCodes, fieldIds, false);
        }
    }

    /**
     * Same as subscribeQuotes, but only HKG and ASHG holdings are subscribed, or only ASHG when
     * chinaOnly is set.
     */
    protected void subscribeFilteredQuotes() {
        unsubscribe(stockCodes, fieldIds);
        stockCodes.clear();
        fieldIds.clear();
        Set<String> securityCodes = new HashSet<String>();
        for (int i = 0; i < portfolioList.size(); i++) {
            ClientPortfolioStruct portfolio = portfolioList.get(i);
            String exId = portfolio.getExchangeId();
            if (portfolio.getStockCode().length() != 0) {
                String securityCode = Util.buildSecurityCode(exId, portfolio.getStockCode());

                if (exId.equals("ASHG")) {
                    securityCode = securityCode.replace("ASHG.", "");
                    securityCode = Util.toExchangeCode(securityCode);
                }
                if (isChinaOnly()) {
                    if (exId.equals("ASHG")) {
                        securityCodes.add(securityCode);
                    }
                } else {
                    if (exId.equals("ASHG") || exId.equals("HKG")) {
                        securityCodes.add(securityCode);
                    }
                }
            }
        }
        if (securityCodes.size() > 0) {
            stockCodes.addAll(securityCodes);
            // quote fields to subscribe
            fieldIds.add("2");
            fieldIds.add("3");
            fieldIds.add("4");
            fieldIds.add("84");
            fieldIds.add("85");
            fieldIds.add("201");
            fieldIds.add("311");
            fieldIds.add("34");
            fieldIds.add("40");
            fieldIds.add("49");
            requestQuotes(stockCodes, fieldIds, false);
        }
    }

    /**
     * Cancels both tracked quote requests and marks them as none with -1.
     */
    public void resetQuoteRequests() {
        quoteSubscribed = false;
        ApiMessageThread.cancelRequest(quoteRequestId1);
        ApiMessageThread.cancelRequest(quoteRequestId2);
        quoteRequestId1 = -1;
        quoteRequestId2 = -1;
        updatePending = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible.set(isVisibleToUser);
        if (isVisibleToUser) {
            if (isChinaOnly()) {
                subscribeChinaQuotes();
            } else {
                subscribeQuotes();
            }
            Util.restoreSelectedCodeText(accountIdText, pendingRefresh);
            refreshList();
        } else {
            // unsubscribe quotes since we're no longer visible
            unsubscribe(stockCodes, fieldIds);
            stockCodes.clear();
            fieldIds.clear();
            resetQuoteRequests();
        }
    }

    void displayPortfolio(ArrayList<ClientPortfolioStruct> portfolio) {
        // Removes empty holdings from the caller's list in place; market filtering and sorting
        // then work on a copy.
        removeEmptyHoldings(portfolio);
        ArrayList<ClientPortfolioStruct> displayList = new ArrayList<>(portfolio);

        //filter by market
        filterByMarket(displayList);

        //sort
        if (displayList.size() > 1) {
            // Sorts by stock code as plain text, so "00005" comes before "00700", but unpadded
            // codes would put "10" before "9".
            Collections.sort(displayList, new StockCodeComparator());
        }
        // The total uses the unfiltered list, so the header keeps the value of all markets
        // whichever tab is chosen.
        updateTotalMarketValue(portfolio);

        if (portfolioAdapter == null) {
            portfolioAdapter = new ClientPortfolioAdapter(this, displayList, listView);
            listView.setDividerHeight(0);
            listView.smoothScrollToPosition(0);
            listView.setAdapter(portfolioAdapter);
        } else {
            // The adapter's per-exchange flags are reset before it gets the new rows, so they
            // describe only the new list.
            portfolioAdapter.hasHkStock = false;
            portfolioAdapter.hasGlobalStock = false;
            portfolioAdapter.hasAShareStock = false;

            portfolioAdapter.setPortfolioStructs(displayList);
            listView.smoothScrollToPosition(0);
            portfolioAdapter.notifyDataSetChanged();
        }
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * A raw Comparator that casts both arguments to ClientPortfolioStruct and orders them by stock
     * code.
     */
    class StockCodeComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            //obj1: first object to compare
            //obj2: second object to compare
            //sort according to the object's stock code
            ClientPortfolioStruct a = (ClientPortfolioStruct) obj1;
            ClientPortfolioStruct b = (ClientPortfolioStruct) obj2;
            return a.getStockCode().compareTo(b.getStockCode());
        }
    }
}
