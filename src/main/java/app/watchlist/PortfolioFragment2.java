/*
 * Shows a portfolio list of stock codes with live quotes and, per holding, cost, profit or loss
 * and market value, and lets the user add, edit, reorder and delete holdings. onResume calls
 * refreshList, which fills codes and the static stockEntries and selectionStates maps, either from
 * MQS.watchListHistory or from the server through loadPortfolio on a worker thread. Pushed quotes
 * arrive in onDataReceived and QuoteUpdater applies them on a pool thread. Background work posts
 * message codes to msgHandler, and onMessage then updates the adapter, totals, dialogs and toasts.
 * Deletions, edited holdings and a new order made in edit mode are queued and sent only when the
 * finish button is clicked.
 */
package app.watchlist;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TouchInterceptor;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.parser.ShareholdingParser;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.AppSettings;
import app.server.PortfolioCalculator;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.model.StockQuote;
import app.fragment.RefreshContentFragment;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses the inherited msgHandler, sendQuoteRequest, unsubscribeQuotes and onMessage hooks of
 * RefreshContentFragment. It is also the click listener that onClick dispatches for the edit,
 * finish, add, open-all and close-all controls.
 */
public class PortfolioFragment2 extends RefreshContentFragment implements
        View.OnClickListener {

    /* UI */
    private View rootView;
    private LinearLayout loadingLayout;
    private TouchInterceptor listView;
    private PortfolioAdapter adapter;
    LinearLayout openAllLayout;
    LinearLayout closeAllLayout;
    private LinearLayout totalLayout;
    TransTextView totalMktValLabel;
    TransTextView totalPlPerLabel;
    TransTextView totalMktValText;
    TransTextView totalPlPerText;
    PopupWindow popupWindow;
    ProgressDialog progressDialog;
    ArrayList<HashMap<String, String>> stockRows;
    /* URLs */
    String syncUrl;
    String updateUrl;
    String updateOrderUrl;
    String addUrl;
    String deleteUrl;
    String authQuery;
    /* Data */
    public static Map<String, StockQuote> stockEntries = new HashMap<String, StockQuote>();
    /**
     * Also keyed by code. Each SearchItem's selected flag says whether the row's detail panel is
     * expanded, and its code field holds the row's server order as a decimal string, which
     * CodeComparator sorts by. onPause clears it.
     */
    public static HashMap<String, SearchItem> selectionStates = new HashMap<String, SearchItem>();
    /**
     * Written by the computeSummary worker thread and read by onMessage when msgSummaryReady
     * arrives, so it is only valid after that message.
     */
    private PortfolioCalculator.PortfolioEntity summary;
    /**
     * Rows from the last loadPortfolio call, each a map with keys such as "code", "priceAvg",
     * "shrHld", "handingfee" and "date". The static list is cleared and refilled in place rather
     * than replaced.
     */
    public static ArrayList<HashMap<String, String>> portfolioRows;

    /* State */
    static String sourceType = null;
    /**
     * Set when a row is deleted or dragged in edit mode and cleared when edit mode starts; on
     * finish, the order request (sync mode) or the watch list rewrite (otherwise) runs only when
     * it is true.
     */
    private boolean modified;
    /**
     * Used only for refresh modes "2" and "3"; onResume schedules it and cancelTimer stops it on
     * pause.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /* Constants */
    private final int fixedFlag = 1;
    /**
     * Message codes handled in onMessage. Worker threads send these to msgHandler so view changes
     * happen there; the literal codes 1 and 201 also reach onMessage, for a list refresh and a
     * timed quote request.
     */
    public final int msgListLoaded = 1000;
    final int msgShowSaving = 1001;
    final int msgSaveSuccess = 1002;
    final int msgClosePopup = 1003;
    final int msgFlushRemovals = 1004;
    final int msgSaveFailed = 1005;
    final int msgNameFound = 1006;
    final int msgCodeBad = 1007;
    final int msgUpdateSaved = 1008;
    final int msgSummaryReady = 1010;
    /**
     * Passed as the position to showAddPopup and SaveClickListener to mean a new holding instead
     * of the row at that index, and used as the add mode of AddOrUpdateThread. Being negative, it
     * cannot clash with a list position.
     */
    final int newEntryFlag = -100;

    /* Payload lists */
    private List<String> removedCodes = new ArrayList<String>();
    private Map<String, StockQuote> removedEntries = new HashMap<String, StockQuote>();
    private Map<String, SearchItem> removedStates = new HashMap<String, SearchItem>();
    /**
     * Codes whose holding figures were edited locally in the popup; sent as one batch update when
     * editing finishes and then cleared.
     */
    ArrayList<String> changedCodes = new ArrayList<String>();
    /**
     * Holds only the most recently added code, so msgSaveSuccess requests quotes for that code
     * alone.
     */
    ArrayList<String> addedCodes = new ArrayList<String>();
    /**
     * Result of the last fetchStockNames call. When it has two or more items, msgNameFound shows
     * index 1 for English and index 0 otherwise.
     */
    ArrayList<String> lookupNames = new ArrayList<String>();
    /**
     * Checked by the save path before it fetches a name for a new code; the focus lookup sets it
     * when fetchStockNames returns null.
     */
    boolean lookupPending = true;

    /**
     * Sends one holding to the add endpoint: cpcode=1, then code, shares, average price, fee and
     * date, then authQuery. Example: code 700, shares 1000, price 350.5, fee 50 give
     * "?cpcode=1&ccode=700&choldingshares=1000&cavgprice=350.5&chandingfee=50&yyyyMMdd=" followed
     * by the date. The result is true only when the server's first line is "true", ignoring case;
     * a null or empty response counts as failure.
     */
    public static boolean addHoldingRemote(final Context context, String baseUrl, String authQuery, String code, String shares, String avgPrice, String fee, String date) {
        final StringBuilder query = new StringBuilder()
                .append("?cpcode=1")
                .append("&ccode=").append(code)
                .append("&choldingshares=").append(shares)
                .append("&cavgprice=").append(avgPrice)
                .append("&chandingfee=").append(fee)
                .append("&yyyyMMdd=").append(date);

        final String url = baseUrl + query + authQuery;
        List<String> result = ServerSession.fetchList(url);
        return result != null && result.size() > 0
                && result.get(0).equalsIgnoreCase("true");
    }

    public PortfolioFragment2() {
    }

    /**
     * Deletes every given code in one request, with the codes joined by commas into ccode.
     * Example: [5, 700] builds deleteUrl + "?cpcode=1&ccode=5,700" + authQuery. An empty list
     * returns false without a request. Success means the first response line is "true".
     */
    private boolean deletePortfolioCodes(List<String> codeList) {
        if (codeList.size() <= 0) {
            return false;
        }
        String query = "";
        String code = "&ccode=";
        for (int i = 0; i < codeList.size(); i++) {
            if (i == codeList.size() - 1) {
                code += codeList.get(i);
            } else {
                code += codeList.get(i) + ",";
            }
        }
        query = deleteUrl + "?cpcode=1" + code + authQuery;

        List<String> result = ServerSession.fetchList(query);
        if (result != null && result.size() > 0
                && result.get(0).equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Cancels the task before the timer and nulls both, so startTimer builds fresh objects; a
     * cancelled Timer cannot be scheduled again.
     */
    private void cancelTimer() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Returns shares times price as a double string, or empty when either input is empty. The
     * share count must parse as a long, so a fractional or non-numeric value throws
     * NumberFormatException here. Example: shares "1000" and price "12.5" give 12500.0, returned
     * as "12500.0".
     */
    final String calcCost(String shares, String price) {
        if (!shares.equals("") && !price.equals("")) {
            // validates both values; throws NumberFormatException on bad input
            Double.valueOf(price);
            Long.valueOf(shares);
            BigDecimal result = new BigDecimal(price)
                    .multiply(new BigDecimal(shares));
            return String.valueOf(result.doubleValue());
        }
        return "";
    }

    /**
     * Nominal times shares, as a double string. It is empty when either input is empty or the
     * shares parse to zero. Shares must parse as a long, or Long.valueOf throws. Example: nominal
     * 12.34 and 1000 shares give "12340.0".
     */
    final String calcMarketValue(String nominal, String shares) {
        if (!nominal.equals("") && !shares.equals("") && Long.valueOf(shares) != 0) {

            BigDecimal bdNominal = nominal.equals("") ? new BigDecimal(0)
                    : new BigDecimal(nominal);
            BigDecimal bdShares = shares.equals("") ? new BigDecimal(0)
                    : new BigDecimal(shares);
            BigDecimal mktVal = bdNominal.multiply(bdShares);
            return String.valueOf(mktVal.doubleValue());
        }
        return "";
    }

    /**
     * Profit or loss at the latest nominal. It is empty when the nominal or the shares are empty
     * or the shares are zero, while an empty cost or fee counts as zero.
     */
    final String calcProfitLoss(String nominal, String cost, String shares,
                                String fee) {
        if (!nominal.equals("") && !shares.equals("") && Long.valueOf(shares) != 0) {
            BigDecimal bdNominal = new BigDecimal(nominal);
            BigDecimal bdHoldingShares = new BigDecimal(shares);
            BigDecimal bdCost = (cost.equals("") ? new BigDecimal(0)
                    : new BigDecimal(cost));
            BigDecimal bdFee = (fee.equals("") ? new BigDecimal(0)
                    : new BigDecimal(fee));
            // The cost is taken off as a total amount, not multiplied by shares. Example: nominal
            // 12.34, 1000 shares, cost 10000, fee 50 gives 12340 - 10000 - 50 = 2290, returned as
            // "2290.0".
            BigDecimal result = (bdNominal.multiply(bdHoldingShares))
                    .subtract(bdCost).subtract(bdFee);
            return String.valueOf(result.doubleValue());
        }
        return "";
    }

    /**
     * Profit or loss divided by cost, rounded half up to six decimal places. The result is a
     * fraction, not a percentage; bindRow multiplies it by 100 for display. It is empty when
     * either input is empty or the cost is zero, so no division by zero happens. Example: 2290 /
     * 10000 gives 0.229000, returned as "0.229".
     */
    final String calcRatio(String profitloss, String cost) {
        if (profitloss.equals("") || cost.equals("")) {
            return "";
        }
        if (Double.valueOf(cost) != 0) {
            BigDecimal bdProfitloss = (profitloss.equals("") ? new BigDecimal(0)
                    : new BigDecimal(profitloss));
            BigDecimal bdCost = (cost.equals("") ? new BigDecimal(0)
                    : new BigDecimal(cost));
            BigDecimal result = bdProfitloss.divide(bdCost, 6,
                    BigDecimal.ROUND_HALF_UP);
            return String.valueOf(result.doubleValue());
        }
        return "";
    }

    /**
     * Looks up the names for one code at the portfolio_rt_for_free resource URL, and returns null
     * when the request gives null. A first line containing "{" is parsed by
     * ShareholdingParser.parseNamePairs and that list is returned. Otherwise, including an empty
     * response, the list is emptied and one empty string added, so callers treat size 1 as an
     * unknown code and two or more as found names.
     */
    public static ArrayList<String> fetchStockNames(final Context context, String code) {

        final String url = MQS.appResources
                .getString(R.string.portfolio_rt_for_free)
                + "?code=" + code;
        List<String> resultList = ServerSession.fetchList(url);
        if (resultList == null) {
            return null;
        }
        if (resultList.size() != 0) {
            ShareholdingParser parser = new ShareholdingParser();

            for (String s : resultList) {
                if (s.indexOf("{") < 0) {
                    resultList.clear();
                    break;
                } else {
                    return parser.parseNamePairs(s);
                }
            }
        }

        resultList.add("");
        // The cast requires the list from ServerSession.fetchList to be an ArrayList, or it throws
        // ClassCastException.
        return (ArrayList<String>) resultList;
    }

    /**
     * Fetches the holdings list from baseUrl with cpcode=1 and authQuery and parses it into
     * portfolioRows. The static list is cleared first, so after a failed or unparsable response it
     * ends up empty rather than keeping old rows. refreshList and buildSelectionStates call it
     * from worker threads.
     */
    public static void loadPortfolio(String baseUrl, String authQuery) {
        if (portfolioRows != null) {
            portfolioRows.clear();
        } else {
            portfolioRows = new ArrayList<HashMap<String, String>>();
        }
        final ShareholdingParser parser = new ShareholdingParser();
        final List<String> stream = ServerSession.fetchList(baseUrl
                + "?cpcode=1" + authQuery);

        final ArrayList<HashMap<String, String>> parsed = parser
                .parseHoldingRecords((ArrayList<String>) stream);
        if (parsed != null) {
            portfolioRows.addAll(parsed);
        }
    }

    /**
     * The quote field keys requested for every code. QuoteUpdater reads 2, 3 and 4 as names, 34 as
     * the nominal, 36 as the change percent and 40 as the change.
     */
    private String[] filterCodes = {"2", "3", "4", "34", "36", "40"};

    /**
     * Clears first so a second onCreateView does not add each key twice.
     */
    private void initFilterTypes() {
        filterTypes.clear();
        for (String f : filterCodes) {
            filterTypes.add(f);
        }
    }

    /* Static helper */
    public static void buildSelectionStates(String baseUrl, String authQuery) {
        // Each code from the "code" column gets a collapsed SearchItem whose code is its row
        // index, for sorting.
        loadPortfolio(baseUrl, authQuery);
        // Nothing is added when loading fails, and entries for other codes stay because the map is
        // not cleared here.
        if (portfolioRows != null && portfolioRows.size() > 0) {
            for (int i = 0; i < portfolioRows.size(); i++) {
                String code = portfolioRows.get(i).get("code");
                SearchItem item = new SearchItem();
                item.setName(code);
                item.setSelected(false);
                item.setCode(String.valueOf(i));
                selectionStates.put(code, item);
            }
        }
    }

    /**
     * Rebuilds codes and stockEntries for the current push mode. Mode "0" takes the codes from
     * MQS.watchListHistory and gives each an empty StockQuote at once. Mode "1" shows the loading
     * view, and a worker thread loads portfolioRows, rebuilds all three shared collections and
     * posts msgListLoaded, or message 1 when no rows came back. Any other mode leaves both
     * collections empty.
     */
    private void refreshList() {
        codes.clear();
        stockEntries.clear();
        if (AppSettings.pushMode.equals("0")) {
            try {
                // A failure reading the history is only logged, and codes stays empty.
                codes.addAll(MQS.watchListHistory);
            } catch (Exception e) {
                e.printStackTrace();
            }
            buildEntries();
        } else if (AppSettings.pushMode.equals("1")) {
            showView(false);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    loadPortfolio(syncUrl, authQuery);
                    // selectionStates is cleared only when rows arrived, so an empty load keeps
                    // the previous expanded flags.
                    if (portfolioRows != null && portfolioRows.size() > 0) {
                        codes.clear();
                        stockEntries.clear();
                        selectionStates.clear();
                        for (int i = 0; i < portfolioRows.size(); i++) {
                            HashMap<String, String> map = portfolioRows.get(i);
                            String key = map.get("code");
                            codes.add(key);
                            StockQuote stockEntry = new StockQuote();
                            // A row without an average price or shares keeps all four holding
                            // fields empty, so QuoteUpdater and bindRow show no cost or profit for
                            // it. Each row must carry both "priceAvg" and "shrHld", because equals
                            // on a missing value throws.
                            if (map.get("priceAvg").equals("")
                                    || map.get("shrHld")
                                    .equals("")) {
                                stockEntry.setAvgPrice("");
                                stockEntry.setHoldingShares("");
                                stockEntry.setFee("");
                                stockEntry.setCost("");
                            } else {
                                // The average price is stored after
                                // StockFormatter.formatFixedDecimals with 3 decimals; shares and
                                // fee are stored as received.
                                stockEntry.setAvgPrice(map
                                        .get("priceAvg").equals("") ? ""
                                        : StockFormatter.formatFixedDecimals(3, Double
                                        .valueOf(map.get("priceAvg"))));

                                stockEntry.setHoldingShares(map
                                        .get("shrHld"));
                                stockEntry.setFee(map.get("handingfee"));
                                // Cost is shares times average price, so "shrHld" must be a whole
                                // number for calcCost.
                                stockEntry.setCost(calcCost(map.get("shrHld"), map
                                        .get("priceAvg")));
                            }
                            stockEntry
                                    .setDate(map.get("date") != null ? map
                                            .get("date") : "");
                            stockEntries.put(key, stockEntry);
                            // The row index is stored as the sort key, so the CodeComparator sort
                            // below keeps the server's row order.
                            SearchItem item = new SearchItem();
                            item.setName(key);
                            item.setSelected(false);
                            item.setCode(String.valueOf(i));
                            selectionStates.put(key, item);
                        }
                        Collections.sort(codes, new CodeComparator());
                        msgHandler.sendEmptyMessage(msgListLoaded);
                    } else {
                        // Message 1 hands the now empty codes to the adapter, recomputes totals
                        // and leaves the loading view.
                        msgHandler.sendEmptyMessage(1);
                    }
                }
            }.start();
        }
    }

    /**
     * Gives each code a StockQuote that holds only its code, so getView finds an entry before any
     * quote arrives; QuoteUpdater fills the name and prices later.
     */
    private void buildEntries() {
        stockEntries.clear();
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);
            StockQuote quote = new StockQuote();
            quote.setCode(code);
            stockEntries.put(code, quote);
        }
    }

    /**
     * Replaces any running timer with a new daemon Timer and a task that posts message 201, which
     * onMessage turns into a quote request. Scheduling is left to onResume, which runs the task
     * every 3000 or 5000 ms.
     */
    private void startTimer() {
        cancelTimer();
        refreshTimer = new Timer(true);
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                msgHandler.sendEmptyMessage(201);
            }
        };
    }

    /**
     * Resets portfolioRows and reads the endpoint URLs. authQuery is built once here from
     * ServerSession.accountId and accessToken, so it keeps those values until onCreateView runs
     * again.
     */
    private void initUrls() {
        portfolioRows = new ArrayList<HashMap<String, String>>();
        syncUrl = MQS.appResources.getString(R.string.sync_porfolio);
        updateUrl = MQS.appResources
                .getString(R.string.update_porfolio);
        updateOrderUrl = MQS.appResources
                .getString(R.string.update_order);
        addUrl = MQS.appResources.getString(R.string.add_porfolio);
        deleteUrl = MQS.appResources.getString(R.string.delete_porfolio);
        authQuery = "&uid=" + ServerSession.accountId + "&token="
                + ServerSession.accessToken;

        sourceType = MQS.isShMarket ? "6" : "1";

    }

    /**
     * Looks up views, builds the adapter and sets the listeners; does nothing when rootView is
     * null. It resets modified and WatchlistStreamingFragment.editMode and registers this fragment
     * on WatchlistStreamingFragment's static toolbar views, so those views must already exist.
     */
    private void bindViews() {
        if (rootView != null) {
            modified = false;
            WatchlistStreamingFragment.editMode = false;
            loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            totalLayout = rootView.findViewById(R.id.total_layout);
            listView = rootView.findViewById(R.id.listView);
            openAllLayout = rootView.findViewById(R.id.open_all);
            closeAllLayout = rootView.findViewById(R.id.close_all);
            // The totals bar and the add icon are made visible only with portfolio sync; in other
            // modes the add icon still gets this listener below, but its visibility is left as it
            // was.
            if (AppSettings.pushMode.equals("1")) {
                totalLayout.setVisibility(View.VISIBLE);
                WatchlistStreamingFragment.addPortfolioIcon
                        .setVisibility(View.VISIBLE);
                WatchlistStreamingFragment.addPortfolioIcon
                        .setOnClickListener(this);
            }
            adapter = new PortfolioAdapter();
            listView.setAdapter(adapter);
            // total layout section
            totalMktValLabel = rootView.findViewById(R.id.tv_total_mkt_val);
            totalPlPerLabel = rootView.findViewById(R.id.tv_total_pl_per);
            totalMktValText = rootView.findViewById(R.id.total_mkt_val);
            totalPlPerText = rootView.findViewById(R.id.total_pl_per);
            totalMktValLabel.setText(MQS.appResources.getString(R.string.allMV));
            totalPlPerLabel.setText(MQS.appResources.getString(R.string.allPL_per));
            stockRows = new ArrayList<HashMap<String, String>>();
            tempRows = new ArrayList<HashMap<String, String>>();
            listView.setDropListener(dropListener);
            WatchlistStreamingFragment.editWatchIcon
                    .setOnClickListener(this);
            WatchlistStreamingFragment.editFinishText
                    .setOnClickListener(this);
            openAllLayout.setOnClickListener(this);
            closeAllLayout.setOnClickListener(this);
            WatchlistStreamingFragment.addPortfolioIcon.setOnClickListener(this);
            WatchlistStreamingFragment.refreshIcon.setVisibility(View.GONE);
            // Whether the first visible child shows its drag icon decides if edit mode is on. In
            // edit mode with sync, a tap opens the edit popup for that row, or closes the popup
            // when it is showing. Otherwise a tap toggles the row's detail panel on the portfolio
            // tab, or sets MQS.currentStockCode and calls MenuFragment.switchMenu(22).
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    if (parent.getChildAt(0) != null
                            && parent.getChildAt(0)
                            .findViewById(R.id.drag_icon)
                            .getVisibility() == View.VISIBLE) {
                        if (AppSettings.pushMode.equals("1")) {
                            if (popupWindow != null) {
                                if (popupWindow.isShowing()) {
                                    dismissPopup();
                                } else {
                                    inputHolder.codeInput.requestFocus();
                                    showAddPopup(position);
                                }
                            } else {
                                showAddPopup(position);
                            }
                        }
                    } else {
                        if (position < codes.size()) {
                            if (AppSettings.pushMode.equals("1") && WatchlistStreamingFragment.currentTabIndex == 1) {
                                // getChildAt takes an index among visible children, so the adapter
                                // position is shifted by getFirstVisiblePosition; position 12 with
                                // first visible 10 is child 2. The selected flag is updated too,
                                // so getView restores the panel when the row is recycled.
                                if (adapter.isCollapsed(parent.getChildAt(position - parent.getFirstVisiblePosition()))) {
                                    adapter.expandRow(parent.getChildAt(position - parent.getFirstVisiblePosition()), position);
                                    selectionStates.get(codes.get(position)).setSelected(true);
                                } else {
                                    adapter.collapseRow(parent.getChildAt(position - parent.getFirstVisiblePosition()));
                                    selectionStates.get(codes.get(position)).setSelected(false);
                                }
                            } else {
                                MQS.currentStockCode = (codes.get(position));
                                MQS.isShMarket = false;
                                MQS.isAutoScroll = MQS.isDelayedUser();
                                MenuFragment.switchMenu(22);
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * true shows the list and hides the loading layout, false does the reverse; onMessage case 1
     * checks the list's visibility to decide whether to switch back.
     */
    private void showView(boolean isContent) {
        if (isContent) {
            loadingLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same request shape and success rule as addHoldingRemote, used with the update URL.
     */
    private boolean updateHoldingRemote(final Context context, String baseUrl, String authQuery, String code, String shares, String avgPrice, String fee, String date) {
        final StringBuilder query = new StringBuilder()
                .append("?cpcode=1")
                .append("&ccode=").append(code)
                .append("&choldingshares=").append(shares)
                .append("&cavgprice=").append(avgPrice)
                .append("&chandingfee=").append(fee)
                .append("&yyyyMMdd=").append(date);

        final String url = baseUrl + query + authQuery;
        List<String> result = ServerSession.fetchList(url);
        return result != null && result.size() > 0
                && result.get(0).equalsIgnoreCase("true");
    }

    /**
     * Sends several holdings in one request. Each parameter is a comma-separated list in the same
     * order, and cpcode gets one "1" per holding. Example: codes 5 and 700 give
     * "?cpcode=1,1&ccode=5,700&choldingshares=…" and likewise for price, fee and date. All five
     * arrays need at least ccodes.length items; a null slot is appended as the text null, and an
     * empty array sends the names with no values.
     */
    private boolean batchUpdateHoldings(Context context, String baseUrl, String authQuery, String[] ccodes,
                                        String[] shrsList, String[] priceList, String[] feeList, String[] dateList) {

        String query = "?cpcode=";
        String codes = "&ccode=";
        String shares = "&choldingshares=";
        String avgPrices = "&cavgprice=";
        String fees = "&chandingfee=";
        String dates = "&yyyyMMdd=";
        for (int j = 0; j < ccodes.length; j++) {
            String code = ccodes[j];
            String stockShares = shrsList[j];
            String avgPrice = priceList[j];
            String fee = feeList[j];
            String date = dateList[j];
            if (j == ccodes.length - 1) {
                query += "1";
                codes += (code);
                shares += (stockShares);
                avgPrices += (avgPrice);
                fees += (fee);
                dates += (date);
            } else {
                query += "1,";
                codes += (code + ",");
                shares += (stockShares + ",");
                avgPrices += (avgPrice + ",");
                fees += (fee + ",");
                dates += (date + ",");
            }
        }
        final String url = baseUrl + query + codes + shares + avgPrices + fees + dates + authQuery;
        List<String> result = ServerSession.fetchList(url);

        return result != null && result.size() > 0
                && result.get(0).equalsIgnoreCase("true");
    }

    /**
     * Writes the calendar's date into the popup's date field as dd/MM/yyyy, the same format
     * resetInputFields and showAddPopup use; the date picker's listener calls it after changing
     * calendar.
     */
    private void updateDateLabel() {
        Date time = calendar.getTime();

        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        inputHolder.dateText.setText(format.format(time));
    }

    /**
     * params must start with "?" since it goes straight after updateOrderUrl; success is a first
     * response line of "true".
     */
    private boolean updateOrderRemote(String params) {
        List<String> result = ServerSession.fetchList(updateOrderUrl + params
                + authQuery);
        return result != null && result.size() > 0
                && result.get(0).equalsIgnoreCase("true");
    }

    /**
     * Applies one batch of pushed quote data to stockEntries on a thread-pool thread, working on
     * copies of the lists it was given. Only QuoteGroup items are read, and each field updates the
     * existing StockQuote for its code; codes with no entry are skipped.
     */
    class QuoteUpdater implements Runnable {
        private List<String> codes;
        private List<QuoteItem> items;

        QuoteUpdater(List<String> codeList, List<QuoteItem> quoteList) {
            codes = new ArrayList<String>(codeList);
            this.items = new ArrayList<QuoteItem>(quoteList);
        }

        @Override
        public void run() {
            // Message 1 is posted after every QuoteGroup, even one with no fields, so onMessage
            // rebinds the adapter and recomputes totals.
            for (QuoteItem item : items) {
                if (item instanceof QuoteGroup) {
                    QuoteGroup group = (QuoteGroup) item;
                    if (group.getCount() > 0) {
                        for (QuoteField field : group.getFields()) {
                            String code = field.getCode();
                            StockQuote stockEntry = stockEntries.get(code);
                            if (stockEntry == null) {
                                continue;
                            }
                            stockEntry.setCode(code);
                            Map<String, Object> map = field.getValues();
                            // The name depends on the display language: tc takes key 2 and sc key
                            // 3, each falling back to key 4 when null, and en takes key 4. Any
                            // other language leaves the name unchanged.
                            if (map.containsKey("2")
                                    && MQS.isLanguage("tc")) {
                                stockEntry.setName((map
                                        .get("2") != null ? (String) map.get("2")
                                        : (map.get("4") == null ? ""
                                        : (String) map
                                        .get("4"))));

                            }
                            if (map.containsKey("3")
                                    && MQS.isLanguage("sc")) {
                                stockEntry.setName((map
                                        .get("3") != null ? (String) map.get("3")
                                        : (map.get("4") == null ? ""
                                        : (String) map
                                        .get("4"))));

                            }
                            if (map.containsKey("4")
                                    && MQS.isLanguage("en")) {
                                stockEntry.setName((map
                                        .get("4") == null ? ""
                                        : (String) map
                                        .get("4")));

                            }
                            // Each new nominal recomputes cost, then profit or loss from that
                            // cost, then ratio from both, then market value, in this order because
                            // each step reads the value set before it. A holding with no average
                            // price, no shares or shares of "0" gets empty profit, ratio and
                            // market value but keeps its cost.
                            if (map.containsKey("34")) {
                                stockEntry
                                        .setNominal((map.get("34") == null ? ""
                                                : StockFormatter
                                                .padToThreeDecimals(String
                                                        .valueOf(map
                                                                .get("34")))));

                                if (!stockEntry.avgPrice.equals("")
                                        && !stockEntry.holdingShares.equals("")
                                        && !stockEntry.holdingShares.equals("0")) {
                                    stockEntry
                                            .setCost(calcCost(
                                                    stockEntry.getHoldingShares(),
                                                    stockEntry.getAvgPrice()));
                                    stockEntry
                                            .setProfitLoss(calcProfitLoss(
                                                    stockEntry.getNominal(),
                                                    stockEntry.getCost(),
                                                    stockEntry.getHoldingShares(),
                                                    stockEntry.getFee()));
                                    stockEntry
                                            .setProfitLossRatio(calcRatio(
                                                    stockEntry.getProfitLoss(),
                                                    stockEntry.getCost()));
                                    stockEntry
                                            .setMarketValue(calcMarketValue(
                                                    stockEntry.getNominal(),
                                                    stockEntry.getHoldingShares()));

                                } else {
                                    stockEntry.setProfitLoss("");
                                    stockEntry.setProfitLossRatio("");
                                    stockEntry.setMarketValue("");
                                }

                            }
                            if (map.containsKey("36")) {
                                // The map value must be a Double because of the casts. A positive
                                // value gets a leading "+" and zero or a negative value has no
                                // sign; both are formatted to three decimals with "%" appended.
                                // Key 40 below follows the same rule without the "%".
                                stockEntry
                                        .setChangePercent((map
                                                .get("36") == null ? ""
                                                : ((Double) (map
                                                .get("36")) > 0 ? "+"
                                                + StockFormatter.formatFixedDecimals(3,
                                                ((Double) map.get("36")).doubleValue())
                                                + "%"
                                                : StockFormatter.formatFixedDecimals(3,
                                                ((Double) map.get("36")).doubleValue())
                                                + "%")));

                            }
                            if (map.containsKey("40")) {
                                stockEntry
                                        .setChange((map
                                                .get("40") == null ? ""
                                                : (((Double) map
                                                .get("40")).doubleValue() > 0 ? "+"
                                                + StockFormatter.formatFixedDecimals(3,
                                                ((Double) map.get("40")).doubleValue())
                                                : StockFormatter.formatFixedDecimals(3,
                                                ((Double) map.get("40")).doubleValue()))));
                            }
                        }
                    }
                    msgHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The totals are calculated off the main thread, and the result is delivered through message
     * msgSummaryReady. Every shown caller passes null for ignoreCodes.
     */
    public void computeSummary(final List<String> ignoreCodes) {
        new Thread() {
            @Override
            public void run() {
                summary = PortfolioCalculator.calculatePortfolio(codes, ignoreCodes, stockEntries);
                msgHandler.sendEmptyMessage(msgSummaryReady);
            }
        }.start();
    }

    /**
     * Empties every input and sets the date field to the calendar's date. The calendar itself is
     * not reset here; showAddPopup does that before opening.
     */
    void resetInputFields(InputHolder holder) {
        holder.codeInput.setText("");
        holder.nameText.setText("");

        holder.holdingInput.setText("");
        holder.avgPriceInput.setText("");
        holder.feeInput.setText("");

        Date time = calendar.getTime();

        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        holder.dateText.setText(format.format(time));
    }

    /**
     * Views of the add/edit popup, found once in showAddPopup and reused for every later opening.
     */
    class InputHolder {
        EditText codeInput;
        TextView nameText;
        EditText holdingInput;
        EditText avgPriceInput;
        EditText feeInput;
        TextView dateText;
        Button saveButton;
        Button closeButton;
    }

    /**
     * Cached views of one list row, stored as the row's tag so recycled rows skip findViewById.
     */
    private class RowHolder {
        LinearLayout container;
        ImageView deleteIcon;
        TransTextView codeText;
        TransTextView nameText;
        ImageView arrowIcon;
        TransTextView nominalText;
        TransTextView changeText;
        TransTextView changePerText;
        ImageView dragIcon;
        LinearLayout detailLayout;
        ImageView flagIcon;
        TransTextView plText;
        TransTextView plPerText;
        TransTextView avgPriceText;
        TransTextView costText;
        TransTextView holdShrText;
        TransTextView mvText;
    }

    /**
     * Returns the holder already set as the view's tag, or builds one by looking up every row
     * view; getView stores a new holder with setTag.
     */
    RowHolder getRowHolder(View view, final String code) {
        RowHolder entryRow = (RowHolder) view.getTag();
        if (entryRow == null) {
            entryRow = new RowHolder();
            entryRow.container = view.findViewById(R.id.stock);
            entryRow.deleteIcon = view.findViewById(R.id.delete_icon);
            entryRow.codeText = view.findViewById(R.id.code);
            entryRow.arrowIcon = view.findViewById(R.id.arrow_img);
            entryRow.nominalText = view.findViewById(R.id.nominal);
            entryRow.nameText = view.findViewById(R.id.name);
            entryRow.changeText = view.findViewById(R.id.change);
            entryRow.changePerText = view.findViewById(R.id.change_per);
            entryRow.dragIcon = view.findViewById(R.id.drag_icon);

            // portfolio summary
            entryRow.detailLayout = view.findViewById(R.id.layout4iq);
            entryRow.flagIcon = view.findViewById(R.id.iv_flag);
            entryRow.plText = view.findViewById(R.id.tv_pl);
            entryRow.plPerText = view.findViewById(R.id.tv_pl_per);
            entryRow.avgPriceText = view.findViewById(R.id.tv_avg_price);
            entryRow.costText = view.findViewById(R.id.tv_cost);
            entryRow.holdShrText = view.findViewById(R.id.tv_hld_shr);
            entryRow.mvText = view.findViewById(R.id.tv_mv);
        }
        return entryRow;
    }

    /**
     * Hands each pushed batch to MQS.threadPool1, so the recalculation runs off the calling
     * thread; views change only through the message QuoteUpdater posts.
     */
    @Override
    public void onDataReceived(List<QuoteItem> contentList) {

        QuoteUpdater updater = new QuoteUpdater(codes, contentList);
        MQS.threadPool1
                .execute(updater);

    }

    /**
     * Date shown in the popup and edited by the picker; showAddPopup replaces it with the current
     * date each time the popup opens.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * DatePicker months are zero-based like Calendar.MONTH, so the values are stored unchanged.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateLabel();
        }
    };

    /**
     * Holds the list position the popup was opened for, or newEntryFlag for a new holding.
     */
    abstract class BaseClickListener implements View.OnClickListener {

        int position = 0;

        public BaseClickListener(int pos) {
            this.position = pos;
        }
    }

    /**
     * Checks the popup inputs, then either adds a new holding on the server or edits an existing
     * one locally. The checks run in order: non-empty code, non-zero code, duplicate code for new
     * entries, which fields are filled, then zero values and upper limits. Each failed check shows
     * a toast and returns with the popup left open.
     */
    class SaveClickListener extends BaseClickListener {

        SaveClickListener(int pos) {
            super(pos);
        }

        @Override
        public void onClick(View v) {
            final String code = inputHolder.codeInput.getText()
                    .toString();
            final String name = inputHolder.nameText.getText()
                    .toString();
            final String shares = inputHolder.holdingInput.getText()
                    .toString();
            final String avgPrice = inputHolder.avgPriceInput.getText()
                    .toString();
            final String fee = inputHolder.feeInput.getText()
                    .toString();
            final String date = inputHolder.dateText.getText()
                    .toString();
            if (code != null && !code.equals("")) {
                // Integer.valueOf throws on non-digits or a value past int range; the code field's
                // watcher keeps it to five characters.
                if (Integer.valueOf(code) == 0) {
                    Toast.makeText(MQS.appContext,
                            MQS.appResources.getString(R.string.code_0),
                            Toast.LENGTH_SHORT).show();
                    inputHolder.codeInput.setText("");
                    inputHolder.codeInput.requestFocus();
                } else {
                    int codeClash = 0;
                    // A new entry whose code is already in the portfolio is refused at once while
                    // the code field is editable. When the field is locked, codeClash records the clash
                    // and it is reported after the saving dialog opens.
                    if (position == newEntryFlag
                            && selectionStates.containsKey(code)) {
                        if (inputHolder.codeInput.isEnabled()) {
                            Toast.makeText(
                                    MQS.appContext,
                                    MQS.appResources
                                            .getString(R.string.code_exist),
                                    Toast.LENGTH_SHORT).show();
                            resetInputFields(inputHolder);
                            inputHolder.codeInput.requestFocus();
                            return;
                        } else {
                            codeClash = 1;
                        }
                    }
                    // Shares, price and fee pass when all are filled or all are empty. Of the
                    // mixed cases, shares and price with no fee pass too; missing shares with a
                    // price or fee gives hld_empty, and shares without a price gives avg_empty.
                    // Example: shares 1000, empty price, fee 20 is refused with avg_empty.
                    if (shares.equals("") && avgPrice.equals("")
                            && fee.equals("")
                            || (!shares.equals("") && !avgPrice.equals("") && !fee.equals(""))) {
                    } else {
                        String errMsg = "";
                        if (shares.equals("")
                                && (!avgPrice.equals("") || !fee.equals(""))) {
                            inputHolder.holdingInput.requestFocus();
                            errMsg = MQS.appResources
                                    .getString(R.string.hld_empty);
                        } else if (!avgPrice.equals("")
                                || shares.equals("") && fee.equals("")) {
                            errMsg = "";
                        } else {
                            inputHolder.avgPriceInput.requestFocus();
                            errMsg = MQS.appResources
                                    .getString(R.string.avg_empty);
                        }
                        if (!errMsg.equals("")) {
                            Toast.makeText(MQS.appContext,
                                    errMsg,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if (!shares.equals("") && !avgPrice.equals("")) {
                        String errMsg = "";
                        // With shares and price present, a zero in either is refused, shares
                        // checked first; then a price above 9999999.999 or a fee above 99999999.99
                        // is refused.
                        if (Double.valueOf(shares) == 0d
                                || Double.valueOf(avgPrice) == 0d) {
                            if (Double.valueOf(shares) == 0d) {
                                inputHolder.holdingInput.requestFocus();
                                errMsg = MQS.appResources
                                        .getString(R.string.hld_0);
                            } else {
                                if (Double.valueOf(avgPrice) == 0d) {
                                    inputHolder.avgPriceInput.requestFocus();
                                    errMsg = MQS.appResources
                                            .getString(R.string.avg_0);
                                }
                            }
                        } else if (Double.valueOf(avgPrice) > 9999999.999d) {
                            inputHolder.avgPriceInput.requestFocus();
                            errMsg = MQS.appResources
                                    .getString(R.string.avg_big);
                        } else if (!fee.equals("") && Double.valueOf(fee) > 99999999.99d) {
                            inputHolder.feeInput.requestFocus();
                            errMsg = MQS.appResources
                                    .getString(R.string.fee_big);
                        }
                        if (!errMsg.equals("")) {
                            Toast.makeText(MQS.appContext,
                                    errMsg,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // save
                    msgHandler.sendEmptyMessage(msgShowSaving);
                    if (position == newEntryFlag) {
                        if (codeClash != 0) {
                            Toast.makeText(
                                    MQS.appContext,
                                    MQS.appResources
                                            .getString(R.string.code_exist),
                                    Toast.LENGTH_SHORT).show();
                            msgHandler.sendEmptyMessage(msgClosePopup);
                        } else {
                            // MQS.maxItems caps the number of holdings, counted as the size of
                            // stockEntries.
                            if (stockEntries.size() >= MQS.maxItems) {
                                Toast.makeText(
                                        MQS.appContext,
                                        MQS.appResources.getString(R.string.portfolio_full),
                                        Toast.LENGTH_SHORT).show();
                                msgHandler.sendEmptyMessage(msgClosePopup);
                            } else {
                                // When the name is still blank and no lookup result is held, the
                                // name is fetched before saving, off the main thread. Fewer than two
                                // returned values means the code is unknown and the save stops with
                                // msgCodeBad.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (name.equals("")
                                                && lookupPending) {
                                            lookupNames = PortfolioFragment2.fetchStockNames(
                                                    MQS.appContext,
                                                    code.toString());
                                            if (lookupNames == null
                                                    || lookupNames.size() < 2) {
                                                msgHandler.sendEmptyMessage(msgCodeBad);
                                                return;
                                            }
                                        }
                                        // Values are normalised before sending: Integer.valueOf
                                        // drops leading zeros from the code, so 00700 becomes 700,
                                        // Long.valueOf does the same for shares, and
                                        // Double.valueOf rewrites the price, so 12 becomes 12.0.
                                        String codeWithoutLeftZero = "";
                                        if (!code.equals("")) {
                                            codeWithoutLeftZero = Integer.valueOf(code)
                                                    .toString();
                                        } else {

                                            codeWithoutLeftZero = code;
                                        }
                                        String sharesWithoutLeftZero = "";
                                        if (!shares.equals("")) {
                                            sharesWithoutLeftZero = Long.valueOf(
                                                    shares).toString();
                                        } else {
                                            sharesWithoutLeftZero = shares;
                                        }
                                        String avgPriceWithoutLeftZero = "";
                                        if (!avgPrice.equals("")) {
                                            avgPriceWithoutLeftZero = Double.valueOf(
                                                    avgPrice).toString();
                                        } else {
                                            avgPriceWithoutLeftZero = avgPrice;
                                        }
                                        String feeWithoutLeftZero = "";
                                        if (!fee.equals("")) {
                                            // A fee may reach 10^8, so it is written plainly.
                                            feeWithoutLeftZero = new BigDecimal(Double.valueOf(fee)
                                                    .toString()).toPlainString();
                                        } else {
                                            feeWithoutLeftZero = fee;
                                        }
                                        // The add request runs on another thread. msgClosePopup is
                                        // posted at once, and msgSaveSuccess or msgSaveFailed
                                        // follows when the server answers.
                                        new AddOrUpdateThread(
                                                MQS.appContext, addUrl,
                                                authQuery, codeWithoutLeftZero,
                                                name, sharesWithoutLeftZero,
                                                avgPriceWithoutLeftZero,
                                                feeWithoutLeftZero, date, newEntryFlag)
                                                .start();
                                        msgHandler.sendEmptyMessage(msgClosePopup);
                                    }
                                }.start();
                            }
                        }
                    } else {

                        // Editing an existing row changes only local state. The figures are
                        // recomputed in the same order as QuoteUpdater and the code is queued in
                        // changedCodes. With sync on, the server gets the change only when editing
                        // finishes, through batchUpdateHoldings. An unknown code just closes the
                        // popup.
                        StockQuote entry = stockEntries.get(code);
                        if (entry != null) {
                            entry.setHoldingShares(shares);
                            entry.setAvgPrice(avgPrice);
                            entry.setFee(fee);
                            entry.setDate(date);
                            entry.setCost(calcCost(entry.getHoldingShares(), entry.getAvgPrice()));
                            entry.setProfitLoss(calcProfitLoss(entry.getNominal(), entry.getCost(), entry.getHoldingShares(), entry.getFee()));
                            entry.setProfitLossRatio(calcRatio(entry.getProfitLoss(), entry.getCost()));
                            entry.setMarketValue(calcMarketValue(entry.getNominal(), entry.getHoldingShares()));
                            changedCodes.add(code);
                            computeSummary(null);
                        }
                        msgHandler.sendEmptyMessage(msgClosePopup);
                    }
                }
            } else {

                Toast.makeText(MQS.appContext,
                        MQS.appResources.getString(R.string.code_empty),
                        Toast.LENGTH_SHORT).show();
                inputHolder.codeInput.requestFocus();
            }
        }
    }

    String placeholder = "--";
    private List<String> backupCodes = new ArrayList<String>();

    /**
     * Adapter over its own copy of the code list, refreshed through setCodes, with row data read
     * from the shared stockEntries and selectionStates by code. The copy must stay in step with
     * codes, since the delete handler removes the same position from both.
     */
    class PortfolioAdapter extends BaseAdapter {
        private List<String> codeList = new ArrayList<String>();

        public void setCodes(List<String> codes) {
            codeList.clear();
            codeList.addAll(codes);
        }

        @Override
        public int getCount() {
            return codeList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the position itself, not the code.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Clears every selected flag and redraws, so all rows show collapsed; selectAll sets them
         * all.
         */
        public void deselectAll() {
            for (String code : selectionStates.keySet()) {
                selectionStates.get(code).setSelected(false);
            }
            notifyDataSetChanged();
        }

        /**
         * Shows the detail panel and ascending arrow on the given row view, then fills it from the
         * entry for codes at pos, not from the adapter's copy. A pos past the end, or a code
         * without a selection state, leaves the figures as they were.
         */
        public void expandRow(View viewRow, int pos) {
            viewRow.findViewById(R.id.layout4iq).setVisibility(View.VISIBLE);
            ((ImageView) viewRow.findViewById(R.id.iv_flag)).setImageResource(R.drawable.sort_arrow_ascend);

            // update the display if necessary
            RowHolder entryRow = (RowHolder) viewRow.getTag();
            if (pos >= codes.size()) {
                return;
            }
            String code = codes.get(pos);
            StockQuote entry = null;
            if (PortfolioFragment2.selectionStates.containsKey(code)) {
                entry = PortfolioFragment2.stockEntries.get(code);
            }
            if ((entryRow != null) && (entry != null)) {
                bindRow(entryRow, entry);
            }

        }

        /**
         * Formats the holding figures for the detail panel. Profit or loss, cost and market value
         * go through StockFormatter.roundDownToInteger and then NumberParser.formatNumber. Profit
         * gets a "+" unless negative or "0". The ratio is multiplied by 100 before three-decimal
         * formatting, so 0.229 becomes 22.9 and is shown with a "+". Empty values stay empty.
         */
        void bindRow(RowHolder holder, StockQuote entry) {
            /* profit/loss */
            String pl = entry.getProfitLoss();
            pl = StockFormatter.roundDownToInteger(pl);
            // The colour is taken from the rounded value before the number is formatted, and the
            // same colour is used for the percentage below.
            int[] changeResStyle = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, pl, R.color.black);

            if (!pl.equals("")) {
                pl = NumberParser.formatNumber(Double.valueOf(pl), 3, false, 1000);
                if (!pl.startsWith("-") && !pl.equals("0")) {
                    pl = "+" + pl;
                }
            }
            holder.plText.setText(pl);
            holder.plText.setTextColor(changeResStyle[0]);
            holder.plPerText.setTextColor(changeResStyle[0]);
            /* profit/loss percentage */
            String plPer = entry.getProfitLossRatio();
            plPer = plPer.equals("") ? plPer : StockFormatter.formatFixedDecimals(3,
                    Double.valueOf(plPer) * 100);
            if (!plPer.equals("") && Double.valueOf(plPer) > 0) {
                plPer = "+" + plPer;
            }
            holder.plPerText.setText(plPer);

            /* average price */
            String avgPrice = entry.getAvgPrice();
            // A zero average price is shown as empty.
            avgPrice = (avgPrice.equals("") || (Double.valueOf(avgPrice) == 0)) ? ""
                    : StockFormatter.formatFixedDecimals(3, Double.valueOf(avgPrice));
            holder.avgPriceText.setText(avgPrice);
            /* cost */
            String cost = entry.getCost();
            cost = StockFormatter.roundDownToInteger(cost);
            cost = (cost.equals("") ? cost : NumberParser.formatNumber(Double.valueOf(cost), 3, false, 1000));
            holder.costText.setText(cost);
            /* holding shares */
            String holdingShares = entry.getHoldingShares();
            holdingShares = ((null == holdingShares) || holdingShares.equals("")) ? holdingShares
                    : NumberParser.formatShares(Long.valueOf(holdingShares));
            holder.holdShrText.setText(holdingShares);
            /* market value */
            String mv = entry.getMarketValue();
            mv = StockFormatter.roundDownToInteger(mv);
            mv = (mv.equals("") ? mv : NumberParser.formatNumber(Double
                    .valueOf(mv), 3, false, 1000));
            holder.mvText.setText(mv);
        }

        public void collapseRow(View viewRow) {
            viewRow.findViewById(R.id.layout4iq).setVisibility(View.GONE);
            ((ImageView) viewRow.findViewById(R.id.iv_flag)).setImageResource(R.drawable.sort_arrow_descend);

        }

        /**
         * isShown is false when the panel or any ancestor is not visible, so a detached row also
         * counts as collapsed.
         */
        public boolean isCollapsed(View viewRow) {
            return !viewRow.findViewById(R.id.layout4iq).isShown();
        }

        public void selectAll() {
            for (String code : selectionStates.keySet()) {
                selectionStates.get(code).setSelected(true);
            }
            notifyDataSetChanged();
        }

        /**
         * Reuses convertView and its RowHolder when given. The detail panel and arrow depend on
         * sync mode with currentTabIndex 1 and on the code's selected flag; in other cases both
         * are hidden. A code with no entry in stockEntries returns with only that panel state set.
         */
        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
            View row = convertView;
            RowHolder entryRow;
            final String code = codeList.get(position);

            if (row == null) {
                row = LayoutInflater.from(MQS.appContext).inflate(R.layout.portfolio_iqlist_item_relative, null);
                entryRow = getRowHolder(row, code);
                row.setTag(entryRow);
            } else {
                entryRow = (RowHolder) row.getTag();
            }
            if (AppSettings.pushMode.equals("1") && WatchlistStreamingFragment.currentTabIndex == 1) {
                entryRow.flagIcon.setVisibility(View.VISIBLE);
                if (selectionStates.containsKey(code)) {
                    if (selectionStates.get(code).isSelected()) {
                        entryRow.flagIcon.setImageResource(R.drawable.sort_arrow_ascend);
                        entryRow.detailLayout.setVisibility(View.VISIBLE);
                    } else {
                        entryRow.flagIcon.setImageResource(R.drawable.sort_arrow_descend);
                        entryRow.detailLayout.setVisibility(View.GONE);
                    }
                } else {
                    entryRow.flagIcon.setImageResource(R.drawable.sort_arrow_descend);
                    entryRow.detailLayout.setVisibility(View.GONE);
                }
            } else {
                entryRow.flagIcon.setImageResource(R.drawable.sort_arrow_descend);
                entryRow.flagIcon.setVisibility(View.GONE);
                entryRow.detailLayout.setVisibility(View.GONE);
            }
            row.getHeight();
            // if data does not exist, return the row anyway
            if (!stockEntries.containsKey(code)) {
                return row;
            }
            final StockQuote entry = stockEntries.get(code);
            entryRow.codeText
                    .setText(StockFormatter.padToFiveDigitsStr(entry.getCode()));
            entryRow.nameText.setText(entry.getName());

            if (entry.getNominal().equals("")) {
                entryRow.nominalText.setText("");
            } else {
                entryRow.nominalText.setText(entry.getNominal());
            }
            if (entry.getChange().equals("")) {
                entryRow.changeText.setText("");
            } else {
                entryRow.changeText.setText((entry.getChange()));
            }
            if (entry.getChangePercent().equals("")) {
                entryRow.changePerText.setText("");
            } else {
                entryRow.changePerText.setText("(" + entry.getChangePercent() + ")");
            }
            // The sign of the change string picks the styles through PriceColorHelper: index 0 is
            // the text colour, 1 the arrow background and 2 the arrow's visibility.
            if (entry.getChange() != null && !entry.getChange().equals("")) {

                if (entry.getChange() != null && !entry.getChange().equals("")) {

                    int changeResStyle[] = PriceColorHelper.getChangeStyleWithColor(MQS.appContext,
                            entry.getChange(), R.color.black);
                    entryRow.nominalText.setTextColor(changeResStyle[0]);
                    entryRow.changeText.setTextColor(changeResStyle[0]);
                    entryRow.changePerText.setTextColor(changeResStyle[0]);
                    entryRow.arrowIcon
                            .setBackgroundResource(changeResStyle[1]);
                    entryRow.arrowIcon.setVisibility(changeResStyle[2]);
                } else {
                    entryRow.nominalText.setTextColor(Color.BLACK);
                }
            } else {
                entryRow.nominalText.setTextColor(Color.BLACK);
                entryRow.arrowIcon.setVisibility(View.INVISIBLE);
            }
            /* switch to edit mode if required */
            if ((WatchlistStreamingFragment.editMode) && (WatchlistStreamingFragment.currentTabIndex == 1)) {
                entryRow.deleteIcon.setVisibility(View.VISIBLE);
                entryRow.dragIcon.setVisibility(View.VISIBLE);
                entryRow.flagIcon.setVisibility(View.GONE);
                entryRow.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With portfolio sync the code leaves both maps at once, kept aside for a
                        // failed deletion. Either way it is queued in removedCodes, and the server
                        // or watch list sees the removal only when editing finishes.
                        if (AppSettings.pushMode.equals("1")) {
                            removedStates.put(codes.get(position), selectionStates.remove(codes.get(position)));
                            removedEntries.put(codes.get(position), stockEntries.remove(codes.get(position)));
                            removedCodes.add(codes.get(position));
                        } else {
                            removedCodes.add(code);
                        }

                        // codes and the adapter's copy lose the same position, so both lists must
                        // share one order. notifyDataSetChanged runs getView again and rebinds
                        // every delete listener with its new position. When the last row goes, the
                        // totals show "---".
                        codes.remove(position);
                        codeList.remove(position);
                        adapter.notifyDataSetChanged();
                        if (codeList.size() == 0) {
                            totalMktValText.setText("---");
                            totalPlPerText
                                    .setText("---(---)");
                            totalPlPerText
                                    .setTextColor(Color.BLACK);
                        }

                        modified = true;

                    }
                });
            } else {
                entryRow.deleteIcon.setVisibility(View.GONE);
                entryRow.dragIcon.setVisibility(View.GONE);
            }
            if (AppSettings.pushMode.equals("1") && WatchlistStreamingFragment.currentTabIndex == 1) {
                if (selectionStates.containsKey(code) && selectionStates.get(code).isSelected()) {
                    bindRow(entryRow, entry);
                }

                // The row body opens the stock page, except in edit mode and for codes containing
                // "SH.".
                entryRow.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!WatchlistStreamingFragment.editMode && !code.contains("SH.")) {
                            MQS.currentStockCode = (code);
                            MenuFragment.switchMenu(22);
                        }
                    }
                });

            }

            return row;
        }

    }

    /**
     * Runs one add or update request and applies the result to the shared collections. In
     * newEntryFlag mode a successful add appends the code to codes, stores its StockQuote and a
     * SearchItem, and posts msgSaveSuccess; a refused add posts msgSaveFailed. The adapter's own
     * list gets the new code when message 1 next calls setCodes.
     */
    class AddOrUpdateThread extends Thread {

        Context context;
        String addUrl;
        String authQuery;
        String code;
        String name;
        String shares;
        String avgPrice;
        String fee;
        String date;
        int mode;

        public AddOrUpdateThread(Context context, String addUrl,
                                 String authQuery, String code, String name, String shares,
                                 String avgPrice, String fee, String date, int mode) {
            this.context = context;
            this.addUrl = addUrl;
            this.authQuery = authQuery;
            this.code = code;
            this.name = name;
            this.shares = shares;
            this.avgPrice = avgPrice;
            this.fee = fee;
            this.date = date;
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            switch (mode) {
                // newEntryFlag can be a case label because it is a final field with a constant
                // initializer.
                case newEntryFlag:
                    if (addHoldingRemote(MQS.appContext, addUrl, authQuery, code,
                            shares, avgPrice, fee, date)) {
                        codes.add(code);
                        StockQuote entry = new StockQuote();
                        entry.setCode(code);
                        entry.setName(name);
                        entry.setHoldingShares(shares);
                        entry.setAvgPrice(avgPrice);
                        entry.setFee(fee);
                        entry.setDate(date);
                        stockEntries.put(code, entry);
                        addedCodes.clear();
                        addedCodes.add(code);
                        SearchItem item = new SearchItem();
                        item.setName(code);
                        item.setSelected(false);
                        // The sort key is the new last index, so CodeComparator keeps the added
                        // code at the end.
                        item.setCode(String.valueOf(codes.size() - 1));
                        selectionStates.put(code, item);
                        msgHandler.sendEmptyMessage(msgSaveSuccess);
                    } else {
                        msgHandler.sendEmptyMessage(msgSaveFailed);
                    }
                    break;
                // Mode 0 updates an existing holding through updateUrl and recomputes cost,
                // profit or loss, ratio and market value in the same order as QuoteUpdater. An
                // unknown code changes nothing and sends no message.
                case 0:
                    if (updateHoldingRemote(MQS.appContext, updateUrl, authQuery,
                            code, shares, avgPrice, fee, date)) {
                        StockQuote entry = stockEntries.get(code);
                        if (entry != null) {
                            entry.setHoldingShares(shares);
                            entry.setAvgPrice(avgPrice);
                            entry.setFee(fee);
                            entry.setDate(date);
                            entry.setCost(calcCost(entry.getHoldingShares(),
                                    entry.getAvgPrice()));
                            entry.setProfitLoss(calcProfitLoss(entry.getNominal(),
                                    entry.getCost(), entry.getHoldingShares(), entry.getFee()));
                            entry.setProfitLossRatio(calcRatio(entry.getProfitLoss(), entry.getCost()));
                            entry.setMarketValue(calcMarketValue(entry.getNominal(), entry.getHoldingShares()));
                            msgHandler.sendEmptyMessage(msgUpdateSaved);
                        }
                    } else {
                        msgHandler.sendEmptyMessage(msgSaveFailed);
                    }
                    break;
            }

        }
    }

    /**
     * On first use it builds the popup and its input rules, and reuses them afterwards. Each call
     * binds a new SaveClickListener for the position and resets calendar to today. For a row, the
     * fields are filled from its entry with the code locked; for newEntryFlag they are cleared
     * with the code editable. The popup is shown at the bottom centre of the window that holds the
     * main activity's bottom bar.
     */
    void showAddPopup(int position) {
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(MQS.appContext.getApplicationContext()).inflate(R.layout.portfolio_iqlist_addview, null);
            inputHolder = new InputHolder();
            inputHolder.codeInput = contentView.findViewById(R.id.code);
            inputHolder.nameText = contentView.findViewById(R.id.name);
            inputHolder.holdingInput = contentView.findViewById(R.id.holdingshares);
            inputHolder.avgPriceInput = contentView.findViewById(R.id.avgprice);
            inputHolder.feeInput = contentView.findViewById(R.id.fee);
            inputHolder.dateText = contentView.findViewById(R.id.date);
            inputHolder.saveButton = contentView.findViewById(R.id.save);
            inputHolder.closeButton = contentView.findViewById(R.id.close);

            // Clearing and then requesting focus on each touch fires the focus listener again,
            // which moves the cursor to the end; returning false lets the EditText still handle
            // the touch.
            View.OnTouchListener touchListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.clearFocus();
                    v.requestFocus();
                    return false;
                }
            };
            inputHolder.codeInput.setOnTouchListener(touchListener);
            inputHolder.holdingInput.setOnTouchListener(touchListener);
            inputHolder.avgPriceInput.setOnTouchListener(touchListener);
            inputHolder.feeInput.setOnTouchListener(touchListener);
            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        EditText editText = (EditText) v;
                        editText.setSelection(editText.getText().length());
                    }
                }
            };
            inputHolder.holdingInput.setOnFocusChangeListener(focusListener);
            inputHolder.avgPriceInput.setOnFocusChangeListener(focusListener);
            inputHolder.feeInput.setOnFocusChangeListener(focusListener);
            inputHolder.holdingInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Holding shares are cut to ten characters; setText runs this watcher again,
                    // and it stops because the length is then ten.
                    if (s.length() > 10) {
                        inputHolder.holdingInput.setText(s.subSequence(0, 10));
                        inputHolder.holdingInput.setSelection(10);
                    }

                }
            });
            // Normalises the average price as typed: "00" becomes "0", a leading "." becomes "0.",
            // a leading zero before another digit is dropped (05 becomes 5), and more than three
            // decimals are cut (1.2345 becomes 1.234). Each rewrite calls setText, which runs the
            // watcher again on the new text, so each branch returns at once.
            inputHolder.avgPriceInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String avg = s.toString();
                    if (avg.startsWith("00")) {

                        inputHolder.avgPriceInput.setText("0");
                        inputHolder.avgPriceInput.setSelection(1);
                        return;
                    }
                    if (avg.startsWith(".")) {

                        inputHolder.avgPriceInput.setText("0.");
                        inputHolder.avgPriceInput.setSelection(2);
                        return;
                    }
                    if (avg.startsWith("0") && avg.length() >= 2
                            && !avg.startsWith("0.")) {
                        avg = avg.substring(1, avg.length());
                        inputHolder.avgPriceInput.setText(avg);
                        inputHolder.avgPriceInput.setSelection(avg.length());
                        return;
                    }

                    int dotIndex = avg.indexOf(".");

                    if (dotIndex != -1) {
                        String decimalPart = avg.substring(dotIndex,
                                avg.length());
                        if (decimalPart.length() > 4) {
                            avg = avg.substring(0, dotIndex + 4);
                            inputHolder.avgPriceInput.setText(avg);
                            inputHolder.avgPriceInput.setSelection(avg
                                    .length());
                            return;
                        }
                    }

                    // Length limits: a 10-character value ending in "." loses the dot, 11
                    // characters are cut to 10 when the value ends in "." or has no dot, and 12
                    // characters with a dot are cut to 11. Example: "12345678901" with no dot
                    // becomes "1234567890".
                    switch (avg.length()) {
                        case 10:
                            if (avg.endsWith(".")) {
                                avg = s.subSequence(0, 9).toString();
                                inputHolder.avgPriceInput.setText(avg);
                                inputHolder.avgPriceInput.setSelection(avg
                                        .length());
                            }
                            break;
                        case 11:
                            if (avg.endsWith(".") || dotIndex == -1) {
                                avg = s.subSequence(0, 10).toString();
                                inputHolder.avgPriceInput.setText(avg);
                                inputHolder.avgPriceInput.setSelection(avg
                                        .length());
                            }
                            break;
                        case 12:
                            if (dotIndex != -1) {
                                avg = s.subSequence(0, 11).toString();
                                inputHolder.avgPriceInput.setText(avg);
                                inputHolder.avgPriceInput.setSelection(avg
                                        .length());
                            }
                            break;
                    }
                }
            });
            // Same leading-zero rules as the price, but at most two decimals: "12.345" becomes
            // "12.34". The length rules keep 10 characters ending in "." to 9, and 11 characters
            // ending in "." or without a dot to 10.
            inputHolder.feeInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String fee = s.toString();
                    if (fee.startsWith("00")) {

                        inputHolder.feeInput.setText("0");
                        inputHolder.feeInput.setSelection(1);
                        return;
                    }
                    if (fee.startsWith(".")) {

                        inputHolder.feeInput.setText("0.");
                        inputHolder.feeInput.setSelection(2);
                        return;
                    }
                    if (fee.startsWith("0") && fee.length() >= 2
                            && !fee.startsWith("0.")) {
                        fee = fee.substring(1, fee.length());
                        inputHolder.feeInput.setText(fee);
                        inputHolder.feeInput.setSelection(fee.length());
                        return;
                    }

                    int dotIndex = fee.indexOf(".");

                    if (dotIndex != -1) {
                        String decimalPart = fee.substring(dotIndex,
                                fee.length());
                        if (decimalPart.length() > 3) {
                            // a third decimal after ".00" becomes ".01" instead of being cut to ".00"
                            if (fee.substring(dotIndex, dotIndex + 3).equals(
                                    ".00")) {
                                fee = fee.substring(0, dotIndex + 2) + "1";
                            } else {
                                fee = fee.substring(0, dotIndex + 3);
                            }

                            inputHolder.feeInput.setText(fee);
                            inputHolder.feeInput.setSelection(fee
                                    .length());
                            return;
                        }
                    }

                    switch (fee.length()) {
                        case 10:
                            if (fee.endsWith(".")) {
                                fee = s.subSequence(0, 9).toString();
                                inputHolder.feeInput.setText(fee);
                                inputHolder.feeInput.setSelection(fee
                                        .length());
                            }
                            break;
                        case 11:
                            if (fee.endsWith(".") || dotIndex == -1) {
                                fee = s.subSequence(0, 10).toString();
                                inputHolder.feeInput.setText(fee);
                                inputHolder.feeInput.setSelection(fee
                                        .length());
                            }
                            break;

                    }
                }
            });
            // The code field holds at most five characters: onTextChanged and afterTextChanged
            // both cut longer text, and beforeTextChanged shows the code_max5 toast when the text
            // is already longer. A leading zero clears the field with the code_0 toast, and an
            // emptied field also clears the looked-up name.
            inputHolder.codeInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (s.length() > 5) {
                        inputHolder.codeInput.setText(s.subSequence(0, 5));
                        inputHolder.codeInput
                                .setSelection(inputHolder.codeInput.length());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    if (s.length() > 5) {
                        inputHolder.codeInput
                                .setSelection(inputHolder.codeInput
                                        .getSelectionEnd());
                        Toast.makeText(
                                MQS.appContext,
                                MQS.appResources
                                        .getString(R.string.code_max5),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        inputHolder.nameText.setText("");
                    } else if (s.length() > 5) {
                        inputHolder.codeInput.setText(s.subSequence(0, 5));
                        inputHolder.codeInput
                                .setSelection(inputHolder.codeInput.length());
                    }
                    if (s.length() > 0 && s.charAt(0) == '0') {
                        inputHolder.codeInput.setText("");
                        Toast.makeText(
                                MQS.appContext,
                                MQS.appResources
                                        .getString(R.string.code_0),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // When the code field loses focus with a non-zero code and a blank name, a worker
            // fetches names. Two or more results post msgNameFound, exactly one (fetchStockNames'
            // unknown-code result) posts msgCodeBad, and null sets lookupPending.
            inputHolder.codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        final Editable text = ((EditText) v).getText();
                        if (text.length() != 0
                                && Integer.valueOf(text.toString()) != 0) {
                            if (inputHolder.nameText.getText().equals("")) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();

                                        lookupNames = PortfolioFragment2.fetchStockNames(
                                                MQS.appContext,
                                                text.toString());
                                        if (lookupNames != null && lookupNames.size() > 1) {
                                            msgHandler.sendEmptyMessage(msgNameFound);
                                        } else if (lookupNames != null) {
                                            if (lookupNames.size() == 1) {
                                                msgHandler.sendEmptyMessage(msgCodeBad);
                                            }
                                        } else {
                                            lookupPending = true;
                                        }
                                    }
                                }.start();
                            }

                        }
                    }

                }
            });
            inputHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetInputFields(inputHolder);
                    popupWindow.dismiss();
                }
            });
            inputHolder.dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

        }

        // The save listener is replaced on every opening, so the position it holds is the one the
        // popup was last opened for.
        inputHolder.saveButton.setOnClickListener(new SaveClickListener(position));

        calendar = Calendar.getInstance();
        Date time = calendar.getTime();
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        inputHolder.dateText.setText(format.format(time));
        // For an existing row the stored price is shown with three decimals and the fee with two,
        // and a zero or negative value shows as empty. A stored date that is empty or the text
        // "null" falls back to today.
        if (position != newEntryFlag) {
            String code = codes.get(position);
            StockQuote entry = stockEntries.get(code);
            if (entry != null) {
                String avgPrice = entry.getAvgPrice();
                String fee = entry.getFee();
                if (avgPrice != null && !avgPrice.equals("")) {
                    avgPrice = Double.valueOf(avgPrice) > 0 ? StockFormatter
                            .formatFixedDecimals(3, Double.valueOf(avgPrice)) : "";
                }
                if (fee != null && !fee.equals("")) {
                    fee = Double.valueOf(fee) > 0 ? StockFormatter
                            .formatFixedDecimals(2, Double.valueOf(fee)) : "";
                }
                inputHolder.codeInput.setText(code);
                inputHolder.codeInput.setEnabled(false);
                inputHolder.nameText.setText(entry.getName());
                inputHolder.holdingInput.setText(entry.getHoldingShares());
                inputHolder.avgPriceInput.setText(avgPrice);
                inputHolder.feeInput.setText(fee);
                if (!entry.getDate().equals("") && !entry.getDate().equals("null")) {
                    inputHolder.dateText.setText(entry.getDate());
                } else {
                    inputHolder.dateText.setText(format.format(time));
                }

            }
        } else {
            inputHolder.codeInput.setEnabled(true);
            resetInputFields(inputHolder);
        }

        // A background drawable lets the focusable popup close on an outside touch or the back
        // key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        popupWindow.showAtLocation((View) MQS.mainActivity.findViewById(R.id.bottomBar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);


    }

    /**
     * Handles the messages posted by worker threads, the timer and QuoteUpdater, so the view
     * updates from background work happen here.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Copies codes into the adapter, redraws, starts a totals calculation and leaves the
            // loading view if it is still shown.
            case 1:
                if (adapter != null) {
                    adapter.setCodes(codes);
                    adapter.notifyDataSetChanged();
                }
                computeSummary(null);
                if (listView.getVisibility() == View.GONE) {
                    showView(true);
                }
                break;
            // Posted by the refresh timer every period.
            case 201:
                sendQuoteRequest(codes, filterTypes, "1");
                break;
            // A total present value of zero shows "--" for both totals. Otherwise a value under
            // 1000 is rounded by adding 0.5 and truncating (999.6 shows as "1000"), and larger
            // values go through NumberParser.formatAmount. Profit gets a "+" when positive and is
            // "0" when exactly zero; the percentage is rounded to three decimals, coloured by the
            // profit's sign.
            case msgSummaryReady:
                if (summary.totalPresentValue == 0d) {
                    totalMktValText.setText("--");
                    totalPlPerText.setText("--");
                    totalPlPerText.setTextColor(Color.BLACK);
                } else {
                    String resultMarketValue = summary.totalPresentValue < 1000 ? ""
                            + (long) (summary.totalPresentValue + 0.5)
                            : NumberParser.formatAmount(summary.totalPresentValue);
                    totalMktValText.setText(resultMarketValue);

                    String pl = summary.totalPL > 0 ? "+"
                            + NumberParser.formatAmount(summary.totalPL)
                            : (summary.totalPL < 0 ? NumberParser
                            .formatAmount(summary.totalPL) : "0");
                    String plper = Double.valueOf(summary.totalPLPerc) > 0 ? "+"
                            + StockFormatter
                            .roundToThreeDecimals(summary.totalPLPerc + "")
                            : StockFormatter
                            .roundToThreeDecimals(summary.totalPLPerc
                                    + "");
                    totalPlPerText.setText(pl + "(" + plper + "%)");
                    totalPlPerText.setTextColor(PriceColorHelper.getPriceColor(summary.totalPL));
                }
                break;
            // After a server load, shows the list and requests quotes for the loaded codes,
            // choosing the request argument from AppSettings.refreshMode as onResume does.
            case msgListLoaded:
                showView(true);
                adapter.notifyDataSetChanged();
                if (AppSettings.refreshMode.equals("1")) {
                    sendQuoteRequest(codes, filterTypes, "2");
                } else if (AppSettings.refreshMode.equals("0")) {
                    WatchlistStreamingFragment.refreshIcon.setVisibility(View.VISIBLE);
                    sendQuoteRequest(codes, filterTypes, "1");
                }
                break;
            // The dialog is created once, reused and not cancellable, so it stays until a result
            // message dismisses it.
            case msgShowSaving:
                if (popupWindow != null)
                    popupWindow.dismiss();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(
                            MQS.mainActivity);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(MQS.appResources
                            .getString(R.string.saving));
                }
                progressDialog.show();
                break;
            case msgSaveSuccess:
                if (progressDialog != null)
                    progressDialog.dismiss();
                adapter.notifyDataSetChanged();
                Toast.makeText(MQS.appContext,
                        MQS.appResources.getString(R.string.save_success),
                        Toast.LENGTH_SHORT).show();
                if (AppSettings.refreshMode.equals("1")) {
                    sendQuoteRequest(addedCodes, filterTypes, "2");
                } else if (AppSettings.refreshMode.equals("0")) {
                    sendQuoteRequest(addedCodes, filterTypes, "1");
                }
                break;
            // Closes the progress dialog and the popup and clears the inputs. For a new holding
            // this arrives while the add request may still be running; its outcome then shows as a
            // toast.
            case msgClosePopup:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (popupWindow != null)
                    dismissPopup();
                resetInputFields(inputHolder);
                adapter.notifyDataSetChanged();
                break;
            // Unsubscribes removedCodes when a streaming client with a command sender exists;
            // removedCodes is then always emptied and the list redrawn, and an exception is logged
            // and the list view shown.
            case msgFlushRemovals:
                try {
                    if (StreamingManager.client != null
                            && StreamingManager.client.getCommandSender() != null) {
                        StreamingManager.client.getCommandSender()
                                .unsubscribe(removedCodes, filterTypes);
                    }
                } catch (Exception e) {
                    showView(true);
                    e.printStackTrace();
                } finally {
                    removedCodes.clear();
                    adapter.notifyDataSetChanged();
                }
                break;
            case msgSaveFailed:
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(MQS.appContext,
                        MQS.appResources.getString(R.string.save_failed),
                        Toast.LENGTH_SHORT).show();
                break;
            // English shows the second name and other languages the first; lookupNames needs at
            // least two items, which the focus lookup checks before posting.
            case msgNameFound:
                if (MQS.isLanguage("en"))
                    inputHolder.nameText.setText(lookupNames
                            .get(1));
                else
                    inputHolder.nameText.setText(lookupNames
                            .get(0));
                break;
            // Sent when a name lookup finds no stock: closes the dialog and popup, then clears the
            // code and name fields.
            case msgCodeBad:
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (popupWindow != null)
                    dismissPopup();
                inputHolder.codeInput.setText("");
                inputHolder.codeInput.requestFocus();
                inputHolder.nameText.setText("");
                Toast.makeText(MQS.appContext,
                        MQS.appResources.getString(R.string.code_bad),
                        Toast.LENGTH_SHORT).show();
                break;
            case msgUpdateSaved:
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(MQS.appContext,
                        MQS.appResources.getString(R.string.save_success),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Moves the dragged code from its old to its new index in codes and copies the list to the
     * adapter; a target at or past the end appends. Example: [A, B, C] dragged from 0 to 2 removes
     * A to give [B, C], and since 2 is not below the new size 2, A is appended: [B, C, A].
     * modified is set so finish sends the new order.
     */
    private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from == to) {
                return;
            }

            modified = true;
            String item = codes.get(from);
            codes.remove(from);
            if (to < codes.size()) {
                codes.add(to, item);
            } else {
                int size = codes.size();
                codes.add(size, item);
            }
            adapter.setCodes(codes);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Dispatches the toolbar and header clicks. Only the edit and finish cases reach the final
     * notifyDataSetChanged; the others return early, and open-all and close-all already redraw
     * inside the adapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starting edit mode expands every row through selectAll and clears the removal
            // bookkeeping and the modified flag.
            case R.id.edit_mywatch:
                adapter.selectAll();
                WatchlistStreamingFragment.setEditMode(true, false);
                removedCodes.clear();
                removedEntries.clear();
                removedStates.clear();
                this.modified = false;
                // This snapshot of the order at the start of editing, with the rows' removed
                // entries and states, is what a failed deletion restores.
                backupCodes.clear();
                backupCodes.addAll(codes);
                break;
            case R.id.edit_finish:
                // update the data
                WatchlistStreamingFragment.setEditMode(false, false);
                // With sync on, a changed order is sent from a snapshot of codes on a background
                // thread, so later edits leave that request unchanged. Without sync, removed
                // entries are dropped locally and the watch list is replaced through
                // MQS.replaceWatchList.
                if (this.modified) {
                    if (AppSettings.pushMode.equals("1")) {
                        // update the codes order when finish the ordering
                        // editting
                        if (codes.size() != 0) {
                            final List<String> orderCodes = new ArrayList<String>(codes);
                            new Thread() {
                                @Override
                                public void run() {
                                    String code = "?cpcode=";
                                    String codeList = "&ccode=";
                                    String corderno = "&corderno=";
                                    // Example: codes [5, 700] sends
                                    // "?cpcode=1,1&ccode=5,700&corderno=0,1", the list position of
                                    // each code being its new order.
                                    for (int i = 0; i < orderCodes.size(); i++) {
                                        String key = orderCodes.get(i);
                                        SearchItem item = PortfolioFragment2.selectionStates.get(key);
                                        if (i == orderCodes.size() - 1) {
                                            code += ("1");
                                            codeList += (key);
                                            corderno += (i);
                                        } else {
                                            code += ("1,");
                                            codeList += (key + ",");
                                            corderno += (i + ",");
                                        }
                                    }
                                    updateOrderRemote(code + codeList + corderno);

                                }
                            }.start();
                        } else {
                            totalMktValText.setText("---");
                            totalPlPerText
                                    .setText("---(---)");
                            totalPlPerText
                                    .setTextColor(Color.BLACK);
                        }
                    } else {
                        for (String code : removedCodes) {
                            stockEntries.remove(code);
                        }
                        MQS.replaceWatchList(codes, false);
                        this.modified = false;
                        if (codes.size() <= 0) {
                            msgHandler.sendEmptyMessage(10003);
                        }
                        unsubscribeQuotes(removedCodes, filterTypes);
                        removedCodes.clear();
                    }

                }

                // Deletions are sent whether or not modified is set. The worker thread reads
                // removedCodes, sends one delete request and clears the list afterwards.
                if (AppSettings.pushMode.equals("1")) {
                    // delete the portfolio items if any when finish the editting

                    if (removedCodes.size() > 0) {
                        new Thread() {
                            @Override
                            public void run() {

                                // On success, quotes for the deleted codes are unsubscribed and
                                // their entries dropped.
                                if (deletePortfolioCodes(removedCodes)) {
                                    unsubscribeQuotes(removedCodes, filterTypes);
                                    for (String code : removedCodes) {
                                        stockEntries.remove(code);
                                    }
                                    removedCodes.clear();

                                } else {
                                    // On failure this list is rebuilt off the main thread, and
                                    // message 1 gives the adapter its copy again.
                                    codes.clear();
                                    codes.addAll(backupCodes);
                                    stockEntries.putAll(removedEntries);
                                    selectionStates.putAll(removedStates);
                                    removedCodes.clear();
                                    msgHandler.sendEmptyMessage(msgSaveFailed);
                                    msgHandler.sendEmptyMessage(1);
                                }
                                // Totals are recalculated after either outcome.
                                computeSummary(null);
                            }
                        }.start();

                    }

                    // The edited holdings are copied into parallel arrays on the main thread from
                    // their current entries, then sent as one batch on a worker thread;
                    // changedCodes is cleared at once. An edited code whose entry is gone leaves
                    // null slots.
                    if (changedCodes.size() > 0) {
                        final String[] ccodes = new String[changedCodes.size()];
                        final String[] shrsList = new String[changedCodes.size()];
                        final String[] priceList = new String[changedCodes.size()];
                        final String[] feeList = new String[changedCodes.size()];
                        final String[] dateList = new String[changedCodes.size()];
                        for (int j = 0; j < ccodes.length; j++) {
                            StockQuote entry = stockEntries.get(changedCodes.get(j));
                            if (entry != null) {
                                ccodes[j] = entry.getCode();
                                shrsList[j] = entry.getHoldingShares();
                                priceList[j] = entry.getAvgPrice();
                                feeList[j] = entry.getFee();
                                dateList[j] = entry.getDate();
                            }

                        }

                        new Thread() {
                            @Override
                            public void run() {

                                batchUpdateHoldings(MQS.appContext,
                                        updateUrl, authQuery, ccodes, shrsList,
                                        priceList, feeList, dateList);
                            }
                        }.start();
                        changedCodes.clear();

                    }

                }

                break;
            // Toggles the add popup: a showing popup is closed, otherwise it opens for a new
            // holding.
            case R.id.add_protfolio:
                if (popupWindow != null) {
                    if (popupWindow.isShowing()) {
                        dismissPopup();
                    } else {
                        inputHolder.codeInput.requestFocus();
                        showAddPopup(newEntryFlag);
                    }
                } else {
                    showAddPopup(newEntryFlag);
                }
                return;
            case R.id.close_all:

                adapter.deselectAll();
                return;
            case R.id.open_all:

                adapter.selectAll();
                return;
            default:
                return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the picker at the calendar's current date; the chosen date comes back through
     * dateSetListener.
     */
    void showDatePicker() {
        new PortfolioDatePicker(MQS.mainActivity, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    class PortfolioDatePicker extends DatePickerDialog {

        public PortfolioDatePicker(Context context,
                                   OnDateSetListener callBack, int year, int monthOfYear,
                                   int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);

        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month,
                                  int day) {
            super.onDateChanged(view, year, month, day);
        }
    }

    /**
     * Shows the loading view and requests quotes for the current codes; the list comes back when
     * message 1 arrives from QuoteUpdater.
     */
    @Override
    public void onCodeChanged(String codes) {
        super.onCodeChanged(codes);
        showView(false);
        sendQuoteRequest(this.codes, this.filterTypes, "1");
    }

    /**
     * Orders codes by the numeric sort index in each code's SearchItem, so "3" comes before "10"
     * rather than after it as text would. A pair where either code has no state compares as equal.
     */
    class CodeComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            String key1 = (String) lhs;
            String key2 = (String) rhs;
            if (selectionStates.containsKey(key1) && selectionStates.containsKey(key2)) {
                int position1 = Integer.valueOf(selectionStates.get(key1).getCode());
                int position2 = Integer.valueOf(selectionStates.get(key2).getCode());
                return position1 - position2;
            }
            return 0;
        }
    }

    /**
     * Order matters: rootView must be inflated first, because bindViews does nothing without it,
     * and initUrls and initFilterTypes set the URLs, authQuery and filterTypes that the listeners
     * wired there use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.recent_search_layout, null);


        initUrls();
        initFilterTypes();
        bindViews();
        return rootView;
    }

    /**
     * Clears the expanded states, stops quote updates for the current codes and cancels the
     * refresh timer; in sync mode refreshList rebuilds the states on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        selectionStates.clear();
        unsubscribeQuotes(codes, filterTypes);
        cancelTimer();
    }

    /**
     * Refreshes the list, then starts quotes by refreshMode: "1" and "0" request once with
     * different arguments, and "0" also shows the refresh icon; "2" and "3" start the timer with
     * periods of 3000 and 5000 ms, beginning at once. In sync mode this request runs before the
     * worker has loaded codes, and msgListLoaded requests again once it has.
     */
    @Override
    public void onResume() {
        super.onResume();
        // load the list and start to fetch the quotes
        WatchlistStreamingFragment.refreshIcon.setVisibility(View.GONE);
        refreshList();
        if (AppSettings.refreshMode.equals("1")) {
            sendQuoteRequest(codes, filterTypes, "2");
        } else if (AppSettings.refreshMode.equals("0")) {
            WatchlistStreamingFragment.refreshIcon.setVisibility(View.VISIBLE);
            sendQuoteRequest(codes, filterTypes, "1");
        } else if (AppSettings.refreshMode.equals("2")) {
            startTimer();
            // startTimer only creates the timer and task; this line schedules them.
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
        } else if (AppSettings.refreshMode.equals("3")) {
            startTimer();
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
        }
    }

    /**
     * Display order of the codes, used by the adapter through setCodes, by the drag listener, by
     * deletion and by the order request. Worker threads in refreshList, AddOrUpdateThread and the
     * deletion rollback also change it.
     */
    private List<String> codes = new ArrayList<String>();
    private List<String> tempCodes = new ArrayList<String>();
    /**
     * Quote field keys sent with every quote request and unsubscribe, filled from filterCodes.
     */
    private List<String> filterTypes = new ArrayList<String>();
    ArrayList<HashMap<String, String>> tempRows;
    /**
     * Null until showAddPopup first runs; msgClosePopup, msgNameFound and msgCodeBad use it
     * without a check.
     */
    private InputHolder inputHolder;
}
