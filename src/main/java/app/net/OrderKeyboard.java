/*
 * Shows a popup numeric keypad that edits a caller-supplied EditText in one of several input
 * modes. For quantity modes it also offers a second tab of buy and sell amounts, worked out from
 * the account's purchase power and sellable holdings. show() records the target field, mode and
 * stock id that every other method reads, then opens the popup and sets up the spinner row and tab
 * row for that mode. Key presses arrive through onClick, which edits the target text and, in
 * quantity modes, reformats it with thousands separators. Closing reports back through
 * KeyboardListener.onClosed, which tells a close-key dismissal apart from the return key or a
 * chosen amount.
 */
package app.net;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talrotia.components.TransTextView;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.util.Util;
import app.server.ServerSession;
import app.trade.TradeStorage;
import app.quote4.AppLogger;
import app.quote4.TradeConfig;
import quote.QuoteItem2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance holds one popup and one view tree, built once in inflateView. The key views must
 * exist before setClickListeners runs, so both constructors call the two in that order.
 */
public class OrderKeyboard implements View.OnClickListener {
    /**
     * This field is static, so the tab last chosen (0 keypad, 1 quantity presets) is shared by
     * every keyboard instance, and show() restores it for quantity modes.
     */
    private static int lastTab = 0;
    Context context;
    LayoutInflater inflater;
    View root;
    EditText targetInput;
    // input mode: 1 price, 2 quantity, 4 pegged price, 5 iceberg quantity
    int mode = 0;
    /**
     * Spinner label texts are built on first use by getModeLabel and then cached, so a later
     * change to the step counts would not show in them.
     */
    private String qtyLabel = null;
    private String priceLabel = null;
    /**keySpinner step*/
    private int qtySteps = 50;
    /**
     * Number of tick steps listed on each side of the current price in the spinner; qtySteps does
     * the same for lot steps.
     */
    private int priceSteps = 50;

    /**
     * When false, fillSpinner and fillSpinnerForMarket reverse their ascending lists so the
     * highest value appears at the top.
     */
    private boolean ascending = false;
    View key1, key2, key3, key4, key5, key6, key7, key8, key9, key0,
            key20, key30, keyReturn, dotKey, deleteKey , closeKey;
    TableRow spinnerRow;
    TextView keyLabel;
    Spinner keySpinner;
    KeyboardListener listener;
    PopupWindow popup;
    boolean landscape = false;
    /**
     * When true, tapping the label builds the spinner through fillSpinnerForMarket, which prefixes
     * a broker group and pads the stock id. market also picks the security-code scheme in
     * refreshQtyModes.
     */
    boolean marketKeyed = false;
    String market = "HKG";

    // Quantity mode related
    private EditText priceInput;
    /**
     * Stock identifier passed to show(). It becomes a quote key through String.valueOf, or through
     * "%06d", and that format accepts only an integral value.
     */
    Object stockId;
    private LinearLayout modeRow;
    private TextView defaultModeTab;
    private TextView qtyModeTab;
    private ViewSwitcher modeSwitcher;
    private TextView purchasePowerView;
    private TextView sellAllView;
    private TableLayout buyTable;
    private TableLayout sellTable;
    private String[] buyLabels;
    private String[] sellLabels;
    /**
     * Fractions of the full buyable or sellable amount shown in the quantity tab. Entry i pairs
     * with buyLabels[i] and sellLabels[i], so all three arrays must keep the same length.
     */
    private double[] ratios = new double[] {1, 0.75, 0.5, 0.25};

    /**
     * Posting a message with what == 0 opens the spinner's dropdown on the thread that owns this
     * handler; other message codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                keySpinner.performClick();
            }
        }
    };

    /**
     * Keeps the default market "HKG" with marketKeyed false.
     */
    public OrderKeyboard(Context context, boolean landscape) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.landscape = landscape;
        inflateView();
        setClickListeners();
    }

    /**
     * Sets marketKeyed and market, which decide how the quote key is built for the spinner and for
     * the quantity tab.
     */
    public OrderKeyboard(Context context, boolean landscape, boolean marketKeyed, String market) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.landscape = landscape;
        this.marketKeyed = marketKeyed;
        this.market = market;
        inflateView();
        setClickListeners();
    }

    /**
     * Empty price text counts as "0" so refreshQtyModes can parse it. priceInput must have been
     * set through setPriceField first, or this call fails on a null field.
     */
    private String getPriceText() {
        if (this.priceInput.getText().toString().equals("")) {
            return "0";
        } else {
            return this.priceInput.getText().toString();
        }
    }

    /**
     * Returns the price label for mode 1, the quantity label for mode 2 and an empty string for
     * any other mode. The spinner row that shows the label is visible only in modes 1 and 2.
     */
    private String getModeLabel() {
        if (mode == 1) {
            if (priceLabel == null) {
                priceLabel = context.getResources().getString(R.string.orderSpinnerValue_left)
                        + " "
                        + priceSteps
                        + " "
                        + context.getResources().getString(
                                R.string.orderSpinnerValue_price_right);
            }
            return priceLabel;
        } else if (mode == 2) {
            if (qtyLabel == null) {
                qtyLabel = context.getResources().getString(R.string.orderSpinnerValue_left)
                        + " "
                        + qtySteps
                        + " "
                        + context.getResources()
                                .getString(R.string.orderSpinnerValue_qty_right);
            }
            return qtyLabel;
        }
        return "";
    }

    /**
     * Rebuilds the spinner as a ladder around the value typed in newTarget: up to priceSteps or
     * qtySteps values below it, the value itself, then steps above it, with the typed value
     * preselected. The quote, found by the plain stock id, supplies the spread code used for tick
     * prices and the lot size used for quantities.
     */
    private void fillSpinner(Spinner keySpinner, EditText newTarget) {
        QuoteItem2 quote = ServerSession.findQuote(String.valueOf(stockId));

        List<String> spinnerList = new ArrayList<String>();
        // Without a quote there is nothing to step by, so the list holds only "0" and no selection
        // is made; in a mode other than 1 or 2 the adapter is left empty.
        if (quote == null) { // no quote: a single zero entry
            String promptStr = "";
            if (mode == 2) {
                spinnerList.add("0");
                promptStr = context.getResources().getString(R.string.OrdTicket_Qty);
                keySpinner.setPrompt(promptStr);
            } else if (mode == 1) {
                spinnerList.add("0");
                promptStr = context.getResources().getString(R.string.OrdTicket_Price);
                keySpinner.setPrompt(promptStr);
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    this.context, android.R.layout.simple_spinner_item, spinnerList);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.myspinner_item);
            keySpinner.setAdapter(spinnerArrayAdapter);
            return;
        }
        // The text may carry thousands separators. The Util parsers are tried first and a plain
        // Integer or Double parse is the fallback; a NumberFormatException from the fallback is
        // not caught here.
        String text = newTarget.getText().toString();
        int spreadCode = Integer.parseInt(quote.getSpreadCode());
        int lotSize = Integer.parseInt(quote.getLotSize());
        int position = -1;
        if (mode == 2) {
            int qty;
            if (!"".equals(text)) {
                try {
                    qty = Util.parseWholeNumber(text);
                } catch (ParseException ex) {
                    qty = Integer.parseInt(text);
                }
            } else {
                qty = 0;
            }
            // A quantity that is not a valid lot multiple is raised with ceilToLotSize before it
            // becomes the ladder's centre entry.
            if (!Util.isValidQty(qty, lotSize)) {
                qty = Util.ceilToLotSize(qty, lotSize);
            }
            spinnerList.add(0, Util.formatIntText(qty));

            // Lower values are inserted at index 0 so the list stays ascending. The loop stops
            // early once flooring reaches zero or below, so a small quantity gets fewer than
            // qtySteps lower entries.
            int lowerQty = qty;
            for (int i = 0; i < qtySteps; i++) {
                lowerQty = Util.floorToLotSize(lowerQty, lotSize);
                if (lowerQty <= 0) {
                    break;
                }
                spinnerList.add(0, Util.formatIntText(lowerQty));
            }
            // At this point the centre entry is last, so its index equals the number of lower
            // entries added. For example, two lower entries give a list of three and position 2.
            position = spinnerList.size() - 1;
            // Higher entries are appended with no early stop, so the list always gains exactly
            // qtySteps entries above the centre.
            for (int i = 0; i < qtySteps; i++) {
                qty = Util.ceilToLotSize(qty, lotSize);
                spinnerList.add(Util.formatIntText(qty));
            }

            keySpinner.setPrompt(context.getResources().getString(R.string.OrdTicket_Qty));
        } else if (mode == 1) {
            double price;
            if (!"".equals(text)) {
                try {
                    price = Util.parseTwoDecimal(text);
                } catch (ParseException ex) {
                    price = Double.parseDouble(text);
                }
            } else {
                price = 0.0;
            }
            // The price is moved up onto the spread-code tick grid when it is not already on it.
            if (!Util.isPriceOnTickGrid(spreadCode, price)) {
                price = Util.getHigherTickPrice(spreadCode, price);
            }
            spinnerList.add(0, Util.formatPlainThreeDecimals((price)));

            double currentPrice = price;
            // The loop stops when getLowerTickPrice returns the same price, which marks the bottom
            // of the grid, so fewer than priceSteps lower entries may be listed.
            for (int i = 0; i < priceSteps; i++) {
                double lowerPrice = Util.getLowerTickPrice(spreadCode, currentPrice);
                if (currentPrice == lowerPrice) {
                    break;
                }
                spinnerList.add(0, Util.formatPlainThreeDecimals((lowerPrice)));
                currentPrice = lowerPrice;
            }
            position = spinnerList.size() - 1;
            for (int i = 0; i < priceSteps; i++) {
                price = Util.getHigherTickPrice(spreadCode, price);
                spinnerList.add(Util.formatPlainThreeDecimals((price)));
            }
            keySpinner.setPrompt(context.getResources().getString(R.string.OrdTicket_Price));
        }

        // Reversing the list also mirrors the preselected index. With two lower entries and 50
        // higher ones the list has 53 items, and position 2 becomes 53 - 2 - 1 = 50, which still
        // points at the typed value.
        if (!ascending) {
            List<String> spinnerListDesc = new ArrayList<String>();
            for (int x = spinnerList.size() - 1; x >= 0; x--) {
                spinnerListDesc.add(spinnerList.get(x));
            }
            spinnerList = spinnerListDesc;
            position = spinnerList.size() - position - 1;
        }
        ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item,
                    spinnerList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.myspinner_item);
        keySpinner.setAdapter(spinnerArrayAdapter);
        keySpinner.setSelection(position);
    }

    /**
     * Builds the same ladder as fillSpinner, but the quote key depends on marketKeyed and the tick
     * lookups use the cached Util variants.
     */
    private void fillSpinnerForMarket(Spinner keySpinner, EditText newTarget, boolean marketKeyed) {
        String targetSecId;
        if (marketKeyed) {
            // The key is the broker group for market followed by the stock id padded to six
            // digits; for example, stock 5 becomes "000005" after the prefix.
            targetSecId = TradeConfig.brokerGroups.get(market) + String.format("%06d", stockId);
        } else {
            targetSecId = String.valueOf(stockId);
        }
        QuoteItem2 quote = ServerSession.findQuote(targetSecId);

        List<String> spinnerList = new ArrayList<String>();
        if (quote == null) { // no quote: a single zero entry
            String promptStr = "";
            if (mode == 2) {
                spinnerList.add("0");
                promptStr = context.getResources().getString(R.string.OrdTicket_Qty);
                keySpinner.setPrompt(promptStr);
            } else if (mode == 1) {
                spinnerList.add("0");
                promptStr = context.getResources().getString(R.string.OrdTicket_Price);
                keySpinner.setPrompt(promptStr);
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    this.context, android.R.layout.simple_spinner_item, spinnerList);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.myspinner_item);
            keySpinner.setAdapter(spinnerArrayAdapter);
            return;
        }
        String text = newTarget.getText().toString();
        int spreadCode = Integer.parseInt(quote.getSpreadCode());
        int lotSize = Integer.parseInt(quote.getLotSize());
        int position = -1;
        if (mode == 2) {
            int qty;
            if (!"".equals(text)) {
                try {
                    qty = Util.parseWholeNumber(text);
                } catch (ParseException ex) {
                    qty = Integer.parseInt(text);
                }
            } else {
                qty = 0;
            }
            if (!Util.isValidQty(qty, lotSize)) {
                qty = Util.ceilToLotSize(qty, lotSize);
            }
            spinnerList.add(0, Util.formatIntText(qty));

            int lowerQty = qty;
            for (int i = 0; i < qtySteps; i++) {
                lowerQty = Util.floorToLotSize(lowerQty, lotSize);
                if (lowerQty <= 0) {
                    break;
                }
                spinnerList.add(0, Util.formatIntText(lowerQty));
            }
            position = spinnerList.size() - 1;
            for (int i = 0; i < qtySteps; i++) {
                qty = Util.ceilToLotSize(qty, lotSize);
                spinnerList.add(Util.formatIntText(qty));
            }

            keySpinner.setPrompt(context.getResources().getString(R.string.OrdTicket_Qty));
        } else if (mode == 1) {
            double price;
            if (!"".equals(text)) {
                try {
                    price = Util.parseTwoDecimal(text);
                } catch (ParseException ex) {
                    price = Double.parseDouble(text);
                }
            } else {
                price = 0.0;
            }

            // For the "ASHG" market the typed price is kept even when it is off the tick grid;
            // every other market moves it up onto the grid.
            if (!Util.isPriceOnTickGridCached(spreadCode, price) && !market.equals("ASHG")) {
                price = Util.getHigherTickPriceCached(spreadCode, price);
            }
            spinnerList.add(0, Util.formatPlainThreeDecimals((price)));

            double currentPrice = price;
            for (int i = 0; i < priceSteps; i++) {
                double lowerPrice = Util.getLowerTickPriceCached(spreadCode, currentPrice);
                if (currentPrice == lowerPrice) {
                    break;
                }
                spinnerList.add(0, Util.formatPlainThreeDecimals(lowerPrice));
                currentPrice = lowerPrice;
            }
            position = spinnerList.size() - 1;
            for (int i = 0; i < priceSteps; i++) {
                price = Util.getHigherTickPriceCached(spreadCode, price);
                spinnerList.add(Util.formatPlainThreeDecimals(price));
            }
            keySpinner.setPrompt(context.getResources().getString(R.string.OrdTicket_Price));
        }

        // Reverses the list and mirrors the index as in fillSpinner; the worked index example
        // there applies here too.
        if (!ascending) {
            List<String> spinnerListDesc = new ArrayList<String>();
            for (int x = spinnerList.size() - 1; x >= 0; x--) {
                spinnerListDesc.add(spinnerList.get(x));
            }
            spinnerList = spinnerListDesc;
            position = spinnerList.size() - position - 1;
        }
        ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item,
                    spinnerList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.myspinner_item);
        keySpinner.setAdapter(spinnerArrayAdapter);
        keySpinner.setSelection(position);
    }

    /**
     * Wires the label and spinner for the current mode. Selecting an item writes it into
     * targetInput and puts the caret at the end. The field is read at selection time, so it
     * follows whichever input show() last set.
     */
    private void bindSpinner(TextView keyLabel, final Spinner keySpinner) {
        keyLabel.setText(getModeLabel());
        keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view,
                    int position, long id) {
                Object value = parent.getItemAtPosition(position);
                String valueStr = value.toString();

                // set it to text fields
                targetInput.setText(valueStr);
                targetInput.setSelection(valueStr.length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Each tap rebuilds the list from the field's current text before opening the dropdown, so
        // the ladder is centred on what the user has typed since the last tap.
        keyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marketKeyed) {
                    fillSpinnerForMarket(keySpinner, targetInput, marketKeyed);
                } else {
                    fillSpinner(keySpinner, targetInput);
                }
                keySpinner.performClick();
            }
        });
    }

    /**
     * Switches the tab body and the highlight colours, and stores tab in the shared lastTab.
     * Generated quantity rows are cleared first, so the quantity tab stays empty until
     * refreshQtyModes rebuilds it.
     */
    private void showTab(int tab) {
        clearQtyRows();

        lastTab = tab;
        if (modeSwitcher.getDisplayedChild() != tab) {
            modeSwitcher.setDisplayedChild(tab);
        }
        if (tab == 0) {
            defaultModeTab.setBackgroundColor(context.getResources().getColor(
                    R.color.keyboard_tab_selected));
            defaultModeTab.setTextColor(context.getResources().getColor(
                    R.color.market_selected_title));

            qtyModeTab.setBackgroundColor(Color.TRANSPARENT);
            qtyModeTab.setTextColor(context.getResources().getColor(R.color.market_unselected_title));
        } else {
            defaultModeTab.setBackgroundColor(Color.TRANSPARENT);
            defaultModeTab.setTextColor(context.getResources().getColor(
                    R.color.market_unselected_title));

            qtyModeTab.setBackgroundColor(
                    context.getResources().getColor(R.color.keyboard_tab_selected));
            qtyModeTab.setTextColor(
                    context.getResources().getColor(R.color.market_selected_title));

        }
    }

    /**
     * Removes the generated buy and sell rows. refreshQtyModes adds new rows without removing old
     * ones, so this must run before each rebuild or the rows would pile up.
     */
    public void clearQtyRows() {
        if (buyTable.getChildCount() > 0) buyTable.removeAllViews();
        if (sellTable.getChildCount() > 0) sellTable.removeAllViews();
    }

    /**
     * Handles the close key. The listener is told with isTouchClose true, even when the popup was
     * not showing.
     */
    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            clearQtyRows();
            popup.dismiss();
        }

        if (listener != null)
            listener.onClosed(mode, true);
    }

    /**
     * Used by the return key and by picking a quantity preset. The popup closes only in mode 2
     * while showing, or in mode 5, so in price modes it stays open. The listener is always told,
     * with isTouchClose false.
     */
    void dismissFromKey() {
        if ((popup != null && popup.isShowing() && mode == 2)
              || (mode == 5)) {
            clearQtyRows();
            popup.dismiss();
        }

        if (listener != null) {
            listener.onClosed(mode, false);
        }
    }

    /**
     * Reads the target text as an int after stripping commas. Empty text is written back as "0".
     * Text that does not parse, such as a value above Integer.MAX_VALUE, yields 0 and is logged
     * when the "MyKeyboard" tag allows errors.
     */
    protected int getIntValue() {
        int value = 0;
        String str = targetInput.getText().toString().replaceAll(",", "");
        if (str.equals("")) {
            targetInput.setText("0");
            str = "0";
        }
        try {
            value = Integer.valueOf(str);
        } catch (Exception e) {
            if (Log.isLoggable("MyKeyboard", Log.ERROR)) {
                AppLogger.error("MyKeyboard", e.toString());
            }
            value = 0;
        }
        return value;
    }
    
    /*--------------------------------------------------------------------------------
     * Event handling
     *--------------------------------------------------------------------------------*/

    void setClickListeners() {
        // Every key and both tabs route to onClick, which tells them apart by view id.
        key1.setOnClickListener(this);
        key2.setOnClickListener(this);
        key3.setOnClickListener(this);
        key4.setOnClickListener(this);
        key5.setOnClickListener(this);
        key6.setOnClickListener(this);
        key7.setOnClickListener(this);
        key8.setOnClickListener(this);
        key9.setOnClickListener(this);
        key0.setOnClickListener(this);
        key20.setOnClickListener(this);
        key30.setOnClickListener(this);
        keyReturn.setOnClickListener(this);
        dotKey.setOnClickListener(this);
        deleteKey.setOnClickListener(this);
        closeKey.setOnClickListener(this);

        defaultModeTab.setOnClickListener(this);
        qtyModeTab.setOnClickListener(this);
    }

    /**
     * Must be called before the quantity tab is shown, because refreshQtyModes reads the price
     * from this field.
     */
    public void setPriceField(EditText priceField) {
        priceInput = priceField;
    }

    /**
     * Fills the quantity tab with one buy row and one sell row per ratio. Buy amounts come from
     * purchase power divided by the cost of one lot at the price in priceInput, scaled by
     * multiplier and exchange rate. Sell amounts come from the sellable quantity held for this
     * security. Tapping a row writes its amount into targetInput and closes through
     * dismissFromKey; clearQtyRows must run first, as showTab does.
     */
    public void refreshQtyModes() {
        final String targetSecId;

        // The quote key follows the market: HKG uses buildSecurityCode on the plain id, ASHG uses
        // it on the six-digit padded id, and other markets join the market and the id.
        if (market.equals("HKG")) {
            targetSecId = Util.buildSecurityCode(market, String.valueOf(stockId));
        } else if (market.equals("ASHG")) {
            targetSecId = Util.buildSecurityCode(market, String.format("%06d", stockId));
        } else {
            targetSecId = market + stockId;
        }
        QuoteItem2 currentQuote = ServerSession.findQuote(targetSecId);
        // The selected account is used when set, otherwise the client code.
        String acctId = ServerSession.selectedAccount != null ? ServerSession.selectedAccount : ServerSession.clientCode;
        Account currentAccount = TradeStorage.getAccount(acctId, "ALL");
        purchasePowerView.setText(currentAccount == null ? "HKD ---" : "HKD " + Util.formatMoney(currentAccount.getPurchasePower()));

        final double purchasePower;
        final long sellAble;
        final int lotSize;
        final double price;
        final int multiplier;
        final double exRate;
        // Without an account or a quote every input is zero. The formulas below then divide zero
        // by zero in double arithmetic, which gives NaN rather than an exception, and the zero
        // checks keep each row at "0".
        if (currentAccount == null || currentQuote == null) {
            sellAllView.setText(context.getResources().getString(R.string.keyboard_shares, "---"));
            purchasePower = price = exRate = 0;
            lotSize = multiplier = 0;
            sellAble = 0;
        } else {
            // Negative purchase power counts as zero
            purchasePower = (currentAccount.getPurchasePower() < 0.0) ? 0.0 : currentAccount.getPurchasePower();

            price = Double.parseDouble(getPriceText());
            lotSize = Integer.parseInt(currentQuote.getLotSize());


            long tmpSellAble = 0;
            // Takes the sellable quantity from the first portfolio entry of this account whose
            // rebuilt security code matches the quote's code; with no match it stays 0.
            Iterator<Portfolio> portfolios = TradeStorage.getPortfolios().iterator();
            while (portfolios.hasNext()) {
                Portfolio portfolio = portfolios.next();
                if (currentAccount.getAccId().equals(portfolio.getAccId())) {
                    // The code is rebuilt with the same HKG/ASHG rule as targetSecId so that it
                    // can compare equal to the quote's security code.
                    String secId = portfolio.getExchangeId().equals("HKG") || portfolio.getExchangeId().equals("ASHG") ? Util
                            .buildSecurityCode(portfolio.getExchangeId(), portfolio.getSecId())
                            : portfolio.getExchangeId() + portfolio.getSecId();
                    if (currentQuote.getSecCode().equals(secId)) {
                        tmpSellAble = portfolio.getSellableQty();
                        break;
                    }
                }
            }

            sellAble = tmpSellAble;

            // JPY prices are scaled by 1000 in the lot cost; every other currency uses 1.
            final String currency = currentQuote.getCurrency();
            if (currency.equals("JPY")) {
                multiplier = 1000;
            } else {
                multiplier = 1;
            }
            // The rate multiplies the lot cost in the buy formula below, next to the price and
            // multiplier.
            exRate = TradeStorage.getExRate(currency);

            sellAllView.setText(context.getResources().getString(R.string.keyboard_shares,
                    Util.formatLongText(sellAble)));
        }

        TableLayout.LayoutParams buyRowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams qtyAmountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        qtyAmountParams.gravity = Gravity.CENTER_VERTICAL;

        // Row i uses ratios[i] together with buyLabels[i] and sellLabels[i]. Row 0 shows the
        // full-amount label; the other rows show a fraction followed by a unit text.
        for (int i = 0; i < ratios.length; i++) {
            // Create buy row
            LinearLayout buyRow = new LinearLayout(context);
            TextView buyLabel = new TextView(context);
            buyLabel.setTextColor(context.getResources().getColor(R.color.white));
            buyLabel.setTextSize(16);

            if (i == 0) { // all can buy
                buyLabel.setText(buyLabels[i]);
                buyRow.addView(buyLabel);
            } else { // 3/4, 1/2, 1/4 can buy
                buyLabel.setText(Html.fromHtml("<font><big><big>" + buyLabels[i] + "</big></big></font>"));
                buyRow.addView(buyLabel);

                TextView buyAbleUnit = new TextView(context);
                buyAbleUnit.setTextColor(context.getResources().getColor(R.color.white));
                buyAbleUnit.setTextSize(16);
                buyAbleUnit.setText("\b" + context.getString(R.string.buy_able_unit));
                buyRow.addView(buyAbleUnit, labelParams);
            }

            final TransTextView buyAmount = new TransTextView(context, null);
            buyAmount.setTextColor(context.getResources().getColor(R.color.white));
            buyAmount.setTextSize(Util.scaleTextSize(context, 16));
            buyAmount.setLocation("right|center_vertical");
            String buyableStr = "0";
            // Gives the whole lots affordable, times the lot size. For example, purchase power
            // 10000, ratio 0.5, lot size 100, price 2.5, multiplier 1 and rate 1 give 5000 / 250 =
            // 20 lots, so 2000 shares.
            double buyableQty = Math.floor((purchasePower * ratios[i]) / (lotSize * price * multiplier * exRate)) * lotSize;
            // The quotient above is computed even when a divisor is zero; this check discards the
            // resulting NaN or infinity and leaves "0".
            if (price != 0 && lotSize != 0 && exRate != 0) {
                buyableStr = Util.formatWholeRoundDown(buyableQty);
            }
            buyAmount.setText(context.getResources().getString(R.string.keyboard_shares,
                    buyableStr));
            buyRow.addView(buyAmount, qtyAmountParams);
            buyRow.setPadding(Util.dpToPx(context, 12), Util.dpToPx(context, 6),
                    Util.dpToPx(context, 12), Util.dpToPx(context, 4));
            buyRow.setBackground(context.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
            // The amount is copied into a final local so the click listener captures this row's
            // value.
            final String buyStr = buyableStr;
            buyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // set it to text fields
                    targetInput.setText(buyStr);
                    targetInput.setSelection(buyStr.length());
                    dismissFromKey();
                }
            });
            buyTable.addView(buyRow, buyRowParams);

            // Create sell row
            LinearLayout sellRow = new LinearLayout(context);
            TextView sellLabel = new TextView(context);
            sellLabel.setTextColor(context.getResources().getColor(R.color.white));
            sellLabel.setTextSize(16);

            if (i == 0) { // all can sell
                sellLabel.setText(sellLabels[i]);
                sellRow.addView(sellLabel);
            } else { // 3/4, 1/2, 1/4 can sell
                sellLabel.setText(Html.fromHtml("<font><big><big>" + sellLabels[i] + "</big></big></font>"));
                sellRow.addView(sellLabel);

                TextView sellAbleUnit = new TextView(context);
                sellAbleUnit.setTextColor(context.getResources().getColor(R.color.white));
                sellAbleUnit.setTextSize(16);
                sellAbleUnit.setText("\b" + context.getString(R.string.sell_able_unit));
                sellRow.addView(sellAbleUnit, labelParams);
            }

            final TransTextView sellAmount = new TransTextView(context, null);
            sellAmount.setTextColor(context.getResources().getColor(R.color.white));
            sellAmount.setTextSize(Util.scaleTextSize(context, 16));
            sellAmount.setLocation("right|center_vertical");
            String sellableStr = "0";
            // Rounds down to whole lots: sellable 1000 at ratio 0.75 with lot size 100 gives
            // floor(7.5) = 7 lots, so 700. The product with ratios[i] is a double, so a zero lot
            // size gives NaN or infinity instead of throwing, and the next check shows "0".
            double sellableQty = Math.floor((sellAble * ratios[i]) / lotSize) * lotSize;
            if (lotSize != 0) {
                sellableStr = Util.formatWholeRoundDown(sellableQty);
            }
            sellAmount.setText(context.getResources().getString(R.string.keyboard_shares,
                    sellableStr));
            sellRow.addView(sellAmount, qtyAmountParams);
            sellRow.setPadding(Util.dpToPx(context, 12), Util.dpToPx(context, 6),
                    Util.dpToPx(context, 12), Util.dpToPx(context, 4));
            sellRow.setBackground(context.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
            final String sellStr = sellableStr;
            sellRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // set it to text fields
                    targetInput.setText(sellStr);
                    targetInput.setSelection(sellStr.length());
                    dismissFromKey();
                }
            });

            // Add the sell row to its table layout
            sellTable.addView(sellRow, buyRowParams);
        }
    }


    /*--------------------------------------------------------------------------------
     * Show/hide
     *--------------------------------------------------------------------------------*/

    /** create view and bind to the object */
    void inflateView() {
        // Builds the view tree only once per instance, and landscape picks the layout. Every key,
        // spinner, tab and table view is looked up here, so no other method that touches views may
        // run before this one.
        if (root == null) {
            if (landscape) {
                root = inflater.inflate(R.layout.keyboard2_land, null);
            } else {
                root = inflater.inflate(R.layout.keyboard2, null);
            }
            key1 = root.findViewById(R.id.dig1);
            key2 = root.findViewById(R.id.dig2);
            key3 = root.findViewById(R.id.dig3);
            key4 = root.findViewById(R.id.dig4);
            key5 = root.findViewById(R.id.dig5);
            key6 = root.findViewById(R.id.dig6);
            key7 = root.findViewById(R.id.dig7);
            key8 = root.findViewById(R.id.dig8);
            key9 = root.findViewById(R.id.dig9);
            key0 = root.findViewById(R.id.dig0);
            key20 = root.findViewById(R.id.dig20);
            key30 = root.findViewById(R.id.dig30);
            keyReturn = root.findViewById(R.id.keyreturn);
            dotKey = root.findViewById(R.id.bt_dot);
            deleteKey = root.findViewById(R.id.bt_del);
            closeKey = root.findViewById(R.id.bt_close);

            spinnerRow = (TableRow) root.findViewById(R.id.tableRowSpinner);
            keyLabel = (TextView) root.findViewById(R.id.tv_key);
            keySpinner = (Spinner) root.findViewById(R.id.keySpinner);

            modeRow = (LinearLayout) root.findViewById(R.id.modeRow);
            defaultModeTab = (TextView) root.findViewById(R.id.keyboardMode_default);
            qtyModeTab = (TextView) root.findViewById(R.id.keyboardMode_qty);
            modeSwitcher = (ViewSwitcher) root.findViewById(R.id.viewSwitcher);

            purchasePowerView = (TextView) root.findViewById(R.id.keyboard_pp);
            sellAllView = (TextView) root.findViewById(R.id.keyboard_sell_all);

            buyTable = (TableLayout) root.findViewById(R.id.buyTable);
            sellTable = (TableLayout) root.findViewById(R.id.sellTable);
            // Index 0 is the full-amount label from resources; the remaining entries are fraction
            // characters that line up with ratios.
            buyLabels = new String[] {context.getString(R.string.buy_able_all), "\u00BE", "\u00BD", "\u00BC"};
            sellLabels = new String[] {context.getString(R.string.sell_able_all), "\u00BE", "\u00BD", "\u00BC"};

            TfaCommonUtils.setTextSizeScaled(root.findViewById(R.id.buy_able_title), 14);
            TfaCommonUtils.setTextSizeScaled(root.findViewById(R.id.sell_able_title), 14);
            TfaCommonUtils.setTextSizeScaled(purchasePowerView, 14);
            TfaCommonUtils.setTextSizeScaled(sellAllView, 14);

            // The popup is full width and as tall as its content; show() anchors it at the bottom
            // of the window.
            popup = new PopupWindow(root, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public boolean isShowing() {
        if (popup == null) {
            return false;
        }
        return popup.isShowing();
    }

    /**
     * Dispatches by view id. While mode is 0 every key is ignored, including close and the tabs.
     */
    @Override
    public void onClick(View v) {
        // Ignore keys while no input mode is set
        if (mode == 0) {
            return;
        }
        EditText text = targetInput; // for more convenience

        if (v.getId() == R.id.bt_close) {
            // close the keyboard
            dismiss();
            return;
        } else if (v.getId() == R.id.bt_del) {
            // delete selected charactor
            int originalLength = text.getText().toString().length();
            int start = text.getSelectionStart();
            int end = text.getSelectionEnd();
            if (start == end) { // no selection range
                if (start > 0) {
                    // In quantity modes the text holds separators, so a backspace just after a
                    // comma removes the comma and the digit before it. For example, "1,000" with
                    // the caret at 2 becomes "000" before it is reformatted.
                    if (String.valueOf(text.getText().charAt(start - 1)) != null
                            && !String.valueOf(text.getText().charAt(start - 1)).equals("")
                            && String.valueOf(text.getText().charAt(start - 1)).equals(",")) {
                        // text == ","
                        text.getText().delete(start - 2, end);
                    } else {
                        text.getText().delete(start - 1, end);
                    }
                }
            } else {
                // delete selection range
                text.getText().delete(start, end);
            }
            // After a delete in a quantity mode, the text is stripped of commas and reformatted,
            // and the caret moves by the change in length. Deleting the last digit of "10,000"
            // (length 6, end 6) leaves "1,000" of length 5, so the caret goes to 6 + (5 - 6) = 5;
            // a negative result is clamped to 0.
            if ((mode == 2 || mode == 5)
                    && !targetInput.getText().toString().equals("")) {
                String str = text.getText().toString().replaceAll(",", "");
                targetInput.setText(Util.formatLongText(Long.valueOf(str)));
                int currentPosition = end + (text.getText().toString().length() - originalLength);
                if (currentPosition >= 0) {
                    targetInput.setSelection(currentPosition);
                } else {
                    targetInput.setSelection(0);
                }
            }
        } else if (v.getId() == R.id.bt_dot) {
            String k = (String) ((TextView) v).getText();
            // The decimal point is accepted only in price modes 1 and 4, and only when the text
            // has none yet; any selection is replaced by it.
            if ((mode == 1 || mode == 4) && text.getText().toString().indexOf('.') < 0) {
                int start = text.getSelectionStart();
                int end = text.getSelectionEnd();
                if (end != start) {
                    text.getText().delete(start, end);
                }
                text.getText().insert(start, k);
            }
        } else if (v.getId() == R.id.keyreturn) {
            dismissFromKey();
            return;
        } else if (v.getId() == R.id.keyboardMode_default) {
            // Tapping the tab that is already visible does nothing.
            if (modeSwitcher.getDisplayedChild() != 0) {
                showTab(0);
            }
        } else if (v.getId() == R.id.keyboardMode_qty) {
            // Every switch to the quantity tab recomputes its rows, because showTab has just
            // cleared them.
            if (modeSwitcher.getDisplayedChild() != 1) {
                showTab(1);
                refreshQtyModes();
            }
        } else {
            // Digit keys insert their label text at the caret, replacing any selection. In
            // quantity modes the whole text is then reparsed through getIntValue and reformatted
            // with separators.
            int originalLength = text.getText().toString().length();
            String k = (String) ((TextView) v).getText();
            int start = text.getSelectionStart();
            int end = text.getSelectionEnd();
            if (end != start) {
                text.getText().delete(start, end);
            }
            text.getText().insert(start, k);
            if (mode == 2 || mode == 5) {
                int value = getIntValue();
                targetInput.setText(Util.formatIntText(value));

                // Uses the same caret shift as the delete key. Typing "0" at the end of "1,000"
                // (end 5) and getting "10,000" back moves the caret to 5 + (6 - 5) = 6; a result
                // of 0 or less puts it at 1.
                int currentPosition = end + (text.getText().toString().length() - originalLength);
                if (currentPosition > 0) {
                    targetInput.setSelection(currentPosition);
                } else {
                    targetInput.setSelection(1);
                }
            }
        }

    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /** make the view showing on the target */
    public void show(EditText targetInput, int mode, Object stockId) {
        // Stores the state every other method reads, then shows the popup if it is hidden. The
        // spinner row appears only in modes 1 and 2 and the tab row only in quantity modes 2 and
        // 5. Other modes are forced back to the keypad view without changing lastTab.
        this.targetInput = targetInput;
        this.mode = mode;
        this.stockId = stockId;

        // A popup that is already showing is left in place, so calling show again only retargets
        // it to the new field, mode and stock.
        if (popup != null && !popup.isShowing()) {
            popup.setAnimationStyle(R.style.AnimationPopupWindow);
            popup.showAtLocation(targetInput, Gravity.BOTTOM, 0, 0);
        }

        if (mode == 1 || mode == 2) {
            spinnerRow.setVisibility(View.VISIBLE);
            bindSpinner(keyLabel, keySpinner);
        } else {
            spinnerRow.setVisibility(View.GONE);
        }

        // Restores the remembered tab. Quantity presets are recomputed when that tab is the
        // quantity tab, because showTab cleared them.
        if (mode == 2 || mode == 5) {
            modeRow.setVisibility(View.VISIBLE);
            showTab(lastTab);

            if (lastTab == 1) {
                refreshQtyModes();
            }
        } else {
            modeRow.setVisibility(View.GONE);
            if (modeSwitcher.getDisplayedChild() != 0) {
                modeSwitcher.setDisplayedChild(0);
            }
        }

    }

    /**
     * Affects only later spinner rebuilds and quantity presets; values already shown are not
     * recomputed.
     */
    public void setMarket(String market) {
        this.market = market;
    }

    /*--------------------------------------------------------------------------------
     * Listener definition
     *--------------------------------------------------------------------------------*/

    /** Event listener: public */
    public static interface KeyboardListener {
        /**
         * isTouchClose is true when the close key dismissed the keyboard and false for the return
         * key or a chosen quantity preset.
         */
        public void onClosed(int mode, boolean isTouchClose);
    }

}
