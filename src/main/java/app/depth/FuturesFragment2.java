/*
 * Shows a futures quote screen: a spinner picks one of the futures options, which sets the index
 * code (HSIS.HSI, HSIS.CEI or HSIS.VHS) and two contract codes, and a child page (FuturesFragment
 * for rows and charts, DepthFragment for depth) is swapped into R.id.future_content. onResume
 * reads the market status on a pool thread, chooses selectedIndex and posts message 1. onMessage
 * then either changes the spinner selection or calls subscribeFutures, which requests once, on
 * demand or from a timer, depending on AppSettings.refreshMode. onDataReceived forwards quotes to
 * the child page and updates the index header, the static prices and MQS.refreshInterval. onPause
 * unsubscribes and clears the quotes.
 */
package app.depth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.adapters.FuturesSpinnerAdapter;
import app.server.AppSettings;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import model.ItemEntry;
import model.ItemList;
import app.fragment.BaseFragment;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FuturesFragment2 extends BaseFragment {
    /**
     * Last done price (field "34") of the current index code; null after clearQuotes until the
     * next quote arrives.
     */
    public static Double price;
    /**
     * Field "49" of the index code; updatePriceText uses it instead of price when
     * MQS.refreshInterval is 0.
     */
    public static Double fallbackPrice;
    /**
     * Position in futuresOptions shared with other classes; positions above 4 select the smaller
     * contracts and the alternate spinner style, and onDestroyView resets it to 0.
     */
    public static int selectedIndex;
    public static String indexCode = "HSIS.HSI";
    public static boolean indexSelected = false;
    Spinner indexSpinner;
    TransTextView indexTitle, nominal, change, perchange;
    public static FuturesFragment2 instance;
    public static boolean spinnerChanged = true;
    public static boolean switchingContent;
    /** Set when the futures are resubscribed; FuturesFragment rebuilds its row charts on the next tick. */
    public static boolean needRowCharts;
    public static Button returnButton;
    private BaseDepthFragment contentPage;
    public Button depthButton;
    public static TransTextView futuresTitle;
    private ImageView  refreshButton, chartButton;
    /**
     * Copy of MQS.refreshInterval taken in initSymbols; onDataReceived compares incoming "292"
     * flags against it.
     */
    private int marketStatus;
    private View rootView;
    public Timer refreshTimer;
    public TimerTask refreshTask;
    /**
     * Symbol and field lists sent with every request and unsubscribe; subscribeFutures refills
     * futuresSymbols with the current index code only.
     */
    private List<String> indexSymbols = new ArrayList<>();
    private List<String> indexFields = new ArrayList<>();
    private List<String> futuresSymbols = new ArrayList<>();
    private List<String> futuresFields = new ArrayList<>();
    public static String[] futuresOptions;
    /**
     * The two contract codes for the current selection, copied into the child page's codes list.
     */
    List<String> contractCodes = new ArrayList<>();
    private final int pageType = 1;
    /**
     * Mode sent with each request: subscribeFutures sets "2" for the single-request setting and
     * "1" for the others.
     */
    public String refreshMode = "2";
    /**
     * Makes the first refreshQuotes after onCreateView return without sending anything;
     * onCreateView sets it again for each new view.
     */
    private boolean skipRefresh = true;
    public String priceText;
    private String currentSymbol;
    public boolean altIndex;
    public boolean firstResume = true;

    private void initSymbols() {
        // Takes the current market status before the first quote, so later flag changes can be
        // detected.
        marketStatus = MQS.refreshInterval;
        indexSymbols.clear();
        indexSymbols.add("HSI");
        indexFields.clear();
        indexFields.add("292");
        futuresFields.clear();
        futuresFields.add("34"); //last done price
        futuresFields.add("36"); //percentage change
        futuresFields.add("40"); //change
        futuresFields.add("49");
    }

    private void setupViews(){
        initSymbols();
        // Chart offsets are reset each time the view is rebuilt.
        ChartOffsets.offsetX = 0;
        ChartOffsets.offsetY = 0;
        indexCode = "HSIS.HSI";
        futuresOptions = MQS.appResources.getStringArray(R.array.futures_options);
        indexTitle = rootView.findViewById(R.id.index_hsi_title);
        nominal = rootView.findViewById(R.id.nominal);
        change = rootView.findViewById(R.id.change);
        perchange = rootView.findViewById(R.id.perchange);
        returnButton = rootView.findViewById(R.id.btn_return_futures);
        depthButton = rootView.findViewById(R.id.btn_depth);
        indexSpinner = rootView.findViewById(R.id.spinner1);
        ArrayAdapter<String> futuresAdapter = new FuturesSpinnerAdapter(MQS.mainActivity, R.layout.futures_spinner, futuresOptions);
        futuresAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        indexSpinner.setAdapter(futuresAdapter);

        // Each selection tears down the old subscription and clears the header first. It then maps
        // the position to an index: 0, 1, 5 and 6 give HSI; 2, 3, 7 and 8 give CEI; any other
        // position gives VHS. Positions above 4 also set altIndex.
        indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Selections made before onIndexChanged has created a child page are ignored.
                if(contentPage==null) {
                    return;
                }
                spinnerChanged = true;
                unsubscribeAll();
                String futuresTitleName = "";
                indexTitle.setText(futuresTitleName);
                // clearQuotes also empties contractCodes, so subscribeFutures rebuilds them for
                // the new position.
                clearQuotes();
                switch (position) {
                    case 0:
                    case 1:
                    case 5:
                    case 6:
                        indexCode = "HSIS.HSI";
                        indexTitle.setText(MQS.appResources.getString(R.string.index_hsi));
                        break;
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                        indexCode = "HSIS.CEI";
                        indexTitle.setText(MQS.appResources.getString(R.string.index_cei));
                        break;
                    default:
                        indexCode = "HSIS.VHS";
                        indexTitle.setText(MQS.appResources.getString(R.string.vhsString));
                        break;
                }
                altIndex = position > 4;
                indexSelected = true;
                applySpinnerStyle(position, selectedItemView);
                FuturesFragment2.selectedIndex = position;
                subscribeFutures();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        futuresTitle = rootView.findViewById(R.id.futures_title);
        refreshButton = rootView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshQuotes();
            }
        });
        chartButton = rootView.findViewById(R.id.btn_chart);
        chartButton.setVisibility(View.GONE);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches back to the rows page only when a different page is showing, so
                // repeated taps do not recreate it.
                if(contentPage!=null && !(contentPage instanceof FuturesFragment)){
                    switchingContent = true;
                    onIndexChanged(0);
                }
            }
        });

        depthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(contentPage!=null && !(contentPage instanceof DepthFragment)){
                    switchingContent = true;
                    onIndexChanged(1);
                }
            }
        });
        // Starts on the rows page; the orientation check below then overrides the depth button
        // visibility set by onIndexChanged, hiding it in landscape.
        onIndexChanged(0);

        if(!MQS.isPortrait) {
            depthButton.setVisibility(View.GONE);
        } else {
            depthButton.setVisibility(View.VISIBLE);
        }
    }

    private void refreshQuotes(){
        if(skipRefresh){
            skipRefresh = false;
            return;
        }
        sendQuoteRequest(indexSymbols, indexFields,refreshMode);
        sendQuoteRequest(futuresSymbols, futuresFields,refreshMode);
        // The child page is refreshed only after it reports dataLoaded; until then only the header
        // and futures requests are sent.
        if(contentPage!=null){
            if(!contentPage.dataLoaded){
                return;
            }
            contentPage.updateLabels(selectedIndex);
            contentPage.resetAndRequest(refreshMode);
        }
    }

    /**
     * Takes characters 1 to 3 of the selected option text as the contract code and adds the first
     * two months from MQS.codeGroupMap. For example, code "ABC" with months m0 and m1 gives
     * "ABC.m0" and "ABC.m1".
     */
    private void buildContractCodes(){
        String contractCodeStr = futuresOptions[selectedIndex].substring(1, 4);
        // When MQS.codeGroupMap is null or empty, contractCodes and the child page's codes stay
        // unchanged.
        if(MQS.codeGroupMap!=null && MQS.codeGroupMap.size()>0) {
            contractCodes.clear();
            // A smaller contract replaces the third character with "1", so "ABC" becomes "AB1".
            // Its own month list is used if present, otherwise the list for "ABC".
            if(selectedIndex > 4) {//subscribe to smaller contract
                String smallContractCode = contractCodeStr.substring(0, 2) + "1";
                List<String> contractMonthList = MQS.codeGroupMap.containsKey(smallContractCode) ? MQS.codeGroupMap.get(smallContractCode) : MQS.codeGroupMap.get(contractCodeStr);
                // With fewer than two months, contractCodes stays empty for the smaller contract.
                if (contractMonthList != null && contractMonthList.size() > 1) {
                    contractCodes.add(contractCodeStr.substring(0, 2) + "1." + contractMonthList.get(0));
                    contractCodes.add(contractCodeStr.substring(0, 2) + "1." + contractMonthList.get(1));
                }
            } else {
                contractCodes.add(contractCodeStr + "." + MQS.codeGroupMap.get(contractCodeStr).get(0));
                contractCodes.add(contractCodeStr + "." + MQS.codeGroupMap.get(contractCodeStr).get(1));
            }
            BaseDepthFragment page = contentPage;
            if(page != null){
                page.codes.clear();
                page.codes.addAll(contractCodes);
            }
        }
    }

    /**
     * Chooses fallbackPrice when MQS.refreshInterval is 0, otherwise price. It then passes the
     * text to the rows page as its previous close.
     */
    private void updatePriceText(){
        final String previousPriceText = priceText;
        priceText = String.valueOf((MQS.refreshInterval==0 || String.valueOf(price).equals("")) ? fallbackPrice:price);
        // Notifies only when the text differs from the previous call and the alternate (position
        // above 4) selection is active.
        if((priceText!=null? !priceText.equals(previousPriceText):previousPriceText!=null)){
            if(altIndex && contentPage!=null) {
                ((FuturesFragment) contentPage).setPreClose(priceText);
            }
        }
    }

    /**
     * Positions above 4 show white text on the alternate dropdown background; the others show
     * black text. The child page's labels are updated either way.
     */
    private void applySpinnerStyle(int position, View view){
        TextView selectedText = (TextView) view;
        if (selectedText == null) {
            return;
        }
        // The threshold 4 matches the one used for altIndex and buildContractCodes.
        if (position > 4) {
            selectedText.setTextColor(MQS.appResources.getColor(R.color.White));
            indexSpinner.setBackgroundResource(R.drawable.dropdown_fullt);
        } else {
            selectedText.setTextColor(MQS.appResources.getColor(R.color.black));
            indexSpinner.setBackgroundResource(R.drawable.dropdown_full);
        }
        if(contentPage!=null){
            contentPage.updateLabels(position);
        }
    }

    private void clearQuotes(){
        // Clears both prices, the contract codes, the header texts and both child rows.
        price = fallbackPrice = null;
        contractCodes.clear();
        nominal.setText("");
        change.setText("");
        perchange.setText("");
        if(contentPage!=null) {
            contentPage.clearRow(0);
            contentPage.clearRow(1);
        }
    }

    /**
     * Replaces any running timer with a new daemon Timer. Its task posts message 201, so
     * refreshQuotes runs through onMessage rather than on the timer thread. The caller schedules
     * the task.
     */
    public void startRefreshTimer(){
        stopRefreshTimer();
        refreshTimer = new Timer(true);
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(201);
            }
        };
    }

    /**
     * Unsubscribes the index and futures lists and stops the child page's own refresh.
     */
    public void unsubscribeAll(){
        unsubscribeQuotes(indexSymbols, indexFields);
        unsubscribeQuotes(futuresSymbols, futuresFields);
        if(contentPage!=null) {
            contentPage.onStopRefresh();
        }
    }

    /**
     * AppSettings.refreshMode "1" does a single request in mode "2". "2" and "3" poll every 3 s and 5 s in
     * mode "1". "0" shows the manual refresh button. Any other value requests nothing and leaves
     * the button hidden.
     */
    public void subscribeFutures(){
        needRowCharts = true;
        futuresSymbols.clear();
        futuresSymbols.add(indexCode);
        // Contract codes are rebuilt only when clearQuotes has emptied them; otherwise the
        // existing ones are pushed to the child page again.
        if(contractCodes.size()==0){
            buildContractCodes();
        }
        else{
            BaseDepthFragment page = contentPage;
            if(page != null){
                page.codes.clear();
                page.codes.addAll(contractCodes);
            }
        }
        // Hidden first; only the manual mode "0" shows it again.
        refreshButton.setVisibility(View.GONE);
        if(AppSettings.refreshMode.equals("1")) {
            refreshMode = "2";
            refreshQuotes();
        }
        else if(AppSettings.refreshMode.equals("2")){
            refreshMode = "1";
            startRefreshTimer();
            // A delay of 0 makes the first request fire at once, then every 3000 ms.
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000L);
        }
        else if(AppSettings.refreshMode.equals("3")){
            refreshMode = "1";
            startRefreshTimer();
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000L);
        }
        else if(AppSettings.refreshMode.equals("0")){
            refreshMode = "1";
            refreshButton.setVisibility(View.VISIBLE);
            refreshQuotes();
        }
    }

    public void stopRefreshTimer() {
        if(refreshTask!=null){
            refreshTask.cancel();
            refreshTask = null;
        }
        if(refreshTimer!=null){
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Empty batches are dropped before anything is forwarded or parsed.
     */
    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        if (quotes.size() == 0 )
            return;
        MQS.isQuoteDataPending = true;

        if(contentPage!=null){
            Handler uiHandler = contentPage.uiHandler;
            // forward the raw quotes to the content page
            uiHandler.sendMessage(Message.obtain(uiHandler, 756934658, quotes));
        }

        for (QuoteItem item : quotes) {
            if (item instanceof QuoteGroup) {
                Collection<QuoteField> group = ((QuoteGroup) item).getFields();
                for (QuoteField field : group) {
                    currentSymbol = field.getCode();
                    Map<String, Object> qf = field.getValues();
                    // The first entry of the HSI "292" list is read as an integer market status.
                    if(currentSymbol.equals("HSI") && qf.containsKey("292")){
                        MQS.currentPriceInfo = (ItemList) qf.get("292");
                        List<ItemEntry> feedItemsList = MQS.currentPriceInfo.getEntries();
                        String flagValue = feedItemsList.get(0).getValue();
                        if (flagValue != null && !flagValue.equals("")) {
                            try {
                                // When the status differs from the one taken in initSymbols, it is
                                // stored in MQS.refreshInterval, and on the rows page both row
                                // charts are rebuilt. A non-numeric flag throws, is caught and
                                // logged, and leaves MQS.refreshInterval unchanged.
                                if (marketStatus != Integer.parseInt(flagValue)) {
                                    MQS.refreshInterval = Integer.parseInt(flagValue);
                                    if (contentPage != null && contentPage instanceof FuturesFragment) {
                                        updatePriceText();
                                        ((FuturesFragment) contentPage).rebuildChart(0);
                                        ((FuturesFragment) contentPage).rebuildChart(1);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Either price field updates the depth view; a field missing from this update
                    // keeps its earlier value.
                    if (currentSymbol.equals(indexCode) && (qf.containsKey("34") || qf.containsKey("49"))) {
                        if(qf.containsKey("34")){
                            price = (Double) qf.get("34");
                        }
                        if(qf.containsKey("49")) {
                            fallbackPrice = (Double) qf.get("49");
                        }
                        if(contentPage!=null){
                            contentPage.updateDepth(price, fallbackPrice);
                        }
                        if(contentPage!=null && contentPage instanceof FuturesFragment) {
                            updatePriceText();
                        }
                    }
                    if (currentSymbol.equals(indexCode)) {
                        if (qf.containsKey("40")) {
                            // A positive change gets a "+" before its two-decimal form; zero and
                            // negative values are shown as formatted. The change's colour is
                            // applied to the nominal price.
                            change.setText(qf.get("40") == null ? "" : qf.get("40") != null ? (Double) qf.get("40") > 0 ? "+" + StockFormatter.formatFixedDecimals(2, (Double) qf.get("40")) : StockFormatter.formatFixedDecimals(2, (Double) qf.get("40")) : "");
                            int onChangeColor = PriceColorHelper.getColorForText(MQS.appContext, qf.get("40") + "");
                            nominal.setTextColor(onChangeColor);
                        }
                        // Field "49" is written first. If "36" is in the same update, it
                        // overwrites perchange.
                        if (qf.containsKey("49")) {
                            perchange.setText(qf.get("49") == null ? "" : StockFormatter.roundToTwoDecimals(String.valueOf(qf.get("49"))));
                        }
                        if (qf.containsKey("36")) {
                            String percentChange = qf.get("36") == null ? "" : StockFormatter.formatFixedDecimals(3, (Double) qf.get("36"));
                            try {
                                // Wraps the formatted percentage in brackets and prefixes "+" when
                                // it is positive, giving the form "(+x%)". A parse failure is
                                // logged and keeps the unwrapped text.
                                percentChange = percentChange.equals("") ? "" : "(" + (percentChange.equals("") ? "" : ((Double.valueOf(percentChange) > 0 ? "+" + percentChange : percentChange))) + "%)";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            perchange.setText(percentChange);
                        }
                        if (qf.containsKey("34")) {
                            nominal.setText(qf.get("34") != null ? StockFormatter.formatFixedDecimals(2, (Double) qf.get("34")) : "");
                        }
                    }
                }
            }
        }
    }

    /**
     * 201 comes from the refresh timer; 1 comes from onResume once selectedIndex is chosen.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what)
        {
            case 201:
                refreshQuotes();
                break;
            case 1:
                unsubscribeAll();
                // When the position changes, the spinner listener resubscribes. subscribeFutures
                // is called directly only when the position already matches.
                if (indexSpinner.getSelectedItemPosition() != selectedIndex) {
                    indexSpinner.setSelection(selectedIndex);
                } else {
                    subscribeFutures();
                }
                break;
        }
    }

    /**
     * Always unsubscribes first so the outgoing page stops refreshing. 0 creates a rows page and 1
     * creates a depth page; any other value keeps the current page but still switches to it.
     */
    @Override
    public void onIndexChanged(int indexType) {
        unsubscribeAll();
        switch (indexType) {
            case 0:
                contentPage = new FuturesFragment();
                depthButton.setVisibility(View.VISIBLE);
                returnButton.setVisibility(View.GONE);
                break;
            case 1:
                contentPage = new DepthFragment();
                returnButton.setVisibility(View.VISIBLE);
                depthButton.setVisibility(View.GONE);
                break;
        }
        MQS.switchChildFragment(this, R.id.future_content, contentPage);

    }

    @Override
    public void onCreate(Bundle instance) {
        super.onSaveInstanceState(instance);
        super.onCreate(instance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view needs a new skip of the first refresh, since setupViews runs the initial
        // flow again.
        rootView = inflater.inflate(R.layout.future_main_layout, null);
        skipRefresh = true;
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view starts from the first option unless onResume picks another.
        selectedIndex = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling and drops all subscriptions and shown quotes while hidden; onResume
        // subscribes again.
        stopRefreshTimer();
        unsubscribeAll();
        clearQuotes();
    }

    @Override
    public void onResume() {
        super.onResume();
        MQS.currentFragment = this;
        instance = this;
        // Network work runs on the pool thread; the result reaches the handler as message 1.
        MQS.threadPool20.submit(new Runnable() {
            @Override
            public void run() {
                MQS.refreshInterval = MarketStatusParser.parseMarketStatus(MQS.appContext.getString(R.string.futures_market_status));
                // A pending FHSI or FHHI request picks its option: 5 or 7 when the status is 1,
                // otherwise 0 or 2. It is then cleared so it applies once.
                if((MQS.pendingCode!=null) && (MQS.pendingCode.equals("futures_FHSI") || MQS.pendingCode.equals("futures_FHHI"))){
                    if(MQS.refreshInterval == 1){
                        FuturesFragment2.selectedIndex = MQS.pendingCode.equals("futures_FHSI") ? 5 : (MQS.pendingCode.equals("futures_FHHI") ? 7 : 0);
                    }
                    else{
                        FuturesFragment2.selectedIndex = MQS.pendingCode.equals("futures_FHSI") ? 0 : (MQS.pendingCode.equals("futures_FHHI") ? 2 : 0);
                    }
                    MQS.pendingCode = null;
                }
                else if(((FuturesFragment2) MQS.currentFragment).firstResume) {
                    if(MQS.refreshInterval == 1){
                        FuturesFragment2.selectedIndex = 5;
                    }
                    else{
                        FuturesFragment2.selectedIndex = 0;
                    }
                    ((FuturesFragment2) MQS.currentFragment).firstResume = false;
                }

                messageHandler.sendEmptyMessage(1);
            }
        });
    }
}
