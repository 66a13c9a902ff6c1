/*
 * Shows a bottom popup form for adding one stock holding (code, shares, average price, fee, date)
 * and saves it to a remote portfolio. showForCode must be called first: it sets the code and name,
 * picks the shared holdings map for the market, syncs that map when it is empty, then fills the
 * form and shows it. The save click validates the fields on the UI thread, may look up a name, and
 * sends the save on background threads. Those threads report back through the Handler's message
 * codes, which close the progress dialog and show a toast. On a successful save the code is also
 * added to the shared map.
 */
package app.quote2;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.model.StockQuote;
import app.quote4.StockFormatter;
import app.server.ServerSession;
import app.watchlist.PortfolioFragment;
import app.watchlist.PortfolioFragment2;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PortfolioAddPopup extends PopupWindow {
    /**
     * Message codes that the save threads post to the handler; each one is handled in a separate
     * branch of the switch.
     */
    final int msgStart = 1001;
    final int msgSuccess = 1002;
    final int msgFailed = 1005;
    final int msgInvalid = 1007;
    final int msgFull = 1009;
    private ViewHolder views;

    private String code;
    private String name;
    private boolean isUs = false;
    /**
     * This initial empty map is replaced at the end of initViews, because field initializers run
     * before the constructor body calls initViews.
     */
    private Map<String, StockQuote> holdings = new HashMap<>();
    ProgressDialog progressDialog;
    DatePickerDialog datePickerDialog;
    /**
     * The Handler() constructor binds to the Looper of the thread that builds the popup, so worker
     * threads can post these codes and the dialogs and toasts still run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case msgStart:
                    // Saving starts by closing the form itself; the progress dialog then stands in
                    // for it until a result code arrives.
                    dismiss();
                    // The dialog is built once and reused by later saves, and it cannot be
                    // cancelled, so only a result message closes it.
                    if (progressDialog == null){
                        progressDialog = new ProgressDialog(MQS.mainActivity);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(MQS.appResources.getString(R.string.saving));
                    }
                    progressDialog.show();
                    break;
                case msgSuccess:
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                    break;
                case msgInvalid:
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.invalid_cannot_add), Toast.LENGTH_SHORT).show();
                    break;
                case msgFailed:
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                    break;
                // The "portfolio full" toast was already shown by the click handler, so this
                // branch only closes the progress dialog opened by msgStart.
                case msgFull:
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Builds and wires the views only; nothing is shown until showForCode.
     */
    public PortfolioAddPopup() {
        initViews();
    }

    private void initViews(){
        View v = LayoutInflater.from(MQS.appContext).inflate(R.layout.portfolio_iqlist_addview, null);
        this.setContentView(v);
        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable and INPUT_METHOD_NEEDED let the EditTexts inside the popup get focus and bring
        // up the soft keyboard.
        this.setFocusable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        views = new ViewHolder();
        views.codeInput = v.findViewById(R.id.code);
        views.nameText = v.findViewById(R.id.name);
        views.sharesInput = v.findViewById(R.id.holdingshares);
        views.avgPriceInput = v.findViewById(R.id.avgprice);
        views.feeInput = v.findViewById(R.id.fee);
        views.dateText = v.findViewById(R.id.date);
        views.saveButton = v.findViewById(R.id.save);
        views.closeButton = v.findViewById(R.id.close);

        // Every touch on a field clears its focus and takes it again, so the focus listener below
        // runs even on a field that already had focus. Returning false lets the normal touch
        // handling go on.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.clearFocus();
                v.requestFocus();
                return false;
            }
        };
        views.codeInput.setOnTouchListener(onTouchListener);
        views.sharesInput.setOnTouchListener(onTouchListener);
        views.avgPriceInput.setOnTouchListener(onTouchListener);
        views.feeInput.setOnTouchListener(onTouchListener);

        // On gaining focus, the cursor jumps to the end of the text. The code field gets the touch
        // listener but not this one.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText) v;
                    et.setSelection(et.getText().length());
                }
            }
        };
        views.sharesInput.setOnFocusChangeListener(onFocusChangeListener);
        views.avgPriceInput.setOnFocusChangeListener(onFocusChangeListener);
        views.feeInput.setOnFocusChangeListener(onFocusChangeListener);

        views.sharesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the shares field at 10 characters: "12345678901" becomes "1234567890". The
                // setText call runs this watcher again, but the shorter text passes the check, so
                // there is no loop.
                int position = 10;
                if (s.length() > position) {
                    CharSequence csq = s.subSequence(0, position);
                    views.sharesInput.setText(csq);
                    views.sharesInput.setSelection(position);
                }
            }
        });
        views.avgPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // Each rewrite returns at once, because setText runs this watcher again on the new
                // text. For example, "00" becomes "0", and a leading "." becomes "0.".
                if (temp.startsWith("00")) {
                    String ignore = "0";
                    views.avgPriceInput.setText(ignore);
                    views.avgPriceInput.setSelection(ignore.length());
                    return;
                }
                if (temp.startsWith(".")) {
                    String ignore = "0.";
                    views.avgPriceInput.setText(ignore);
                    views.avgPriceInput.setSelection(ignore.length());
                    return;
                }
                // Drops a leading zero that is not followed by a dot, so "05" becomes "5" while
                // "0.5" stays as it is.
                if (temp.startsWith("0") && temp.length() >= 2 && !temp.startsWith("0.")) {
                    String ignore = temp.substring(1, temp.length());
                    views.avgPriceInput.setText(ignore);
                    views.avgPriceInput.setSelection(ignore.length());
                    return;
                }
                // s1 includes the dot, so a length over 4 means more than three decimals, and they
                // are cut, not rounded: "1.2345" becomes "1.234".
                if (posDot != -1) {
                    String s1 = temp.substring(posDot, temp.length());
                    if (s1.length() > 4) {
                        String s2;
                        s2 = temp.substring(0, posDot + 4);
                        views.avgPriceInput.setText(s2);
                        views.avgPriceInput.setSelection(s2.length());
                        return;
                    }
                }

                // Length caps by case: without a dot, at most 10 digits. A dot may follow at most
                // 8 digits ("123456789." loses its dot). With a dot, the text stays within 11
                // characters, so "12345678.123" becomes "12345678.12".
                int position = 12;
                int lenDot = position - 1;
                String ignore;
                // Drop the last character once the input grows past the allowed length
                switch (temp.length()) {
                    case 12:
                        if (posDot != -1) {
                            ignore = s.subSequence(0, lenDot).toString();
                            views.avgPriceInput.setText(ignore);
                            views.avgPriceInput.setSelection(ignore.length());
                        }
                        break;
                    case 11:
                        int len = 11 - 1;
                        if (temp.endsWith(".") || posDot == -1) {
                            ignore = s.subSequence(0, len).toString();
                            views.avgPriceInput.setText(ignore);
                            views.avgPriceInput.setSelection(ignore.length());
                        }
                        break;
                    // A trailing dot at length 10 is removed, which keeps a dot from coming after
                    // 9 integer digits.
                    case 10:
                        if (temp.endsWith(".")) {
                            ignore = s.subSequence(0, (10 - 1)).toString();
                            views.avgPriceInput.setText(ignore);
                            views.avgPriceInput.setSelection(ignore.length());
                        }
                        break;
                }
            }
        });
        views.feeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // Same leading-zero and leading-dot rules as the average price field.
                if (temp.startsWith("00")) {
                    String ignore = "0";
                    views.feeInput.setText(ignore);
                    views.feeInput.setSelection(ignore.length());
                    return;
                }
                if (temp.startsWith(".")) {
                    String ignore = "0.";
                    views.feeInput.setText(ignore);
                    views.feeInput.setSelection(ignore.length());
                    return;
                }
                if (temp.startsWith("0") && temp.length() >= 2 && !temp.startsWith("0.")) {
                    String ignore = temp.substring(1, temp.length());
                    views.feeInput.setText(ignore);
                    views.feeInput.setSelection(ignore.length());
                    return;
                }
                //.00 进1
                if (posDot != -1) {
                    // A fee keeps at most two decimals (s1 holds the dot plus the decimals). If
                    // the first two decimals are "00", the result becomes ".01" instead of being
                    // cut to ".00": "5.001" becomes "5.01" and "5.129" becomes "5.12".
                    String s1 = temp.substring(posDot, temp.length());
                    if (s1.length() > 3) {
                        String s2;
                        if (s1.substring(0, 3).equals(".00")) {
                            s2 = temp.substring(0, posDot + 2);
                            s2 += "1";
                        } else {
                            s2 = temp.substring(0, posDot + 3);
                        }

                        views.feeInput.setText(s2);
                        views.feeInput.setSelection(s2.length());
                        return;
                    }
                }
                String ignore;
                // Drop the last character once the input grows past the allowed length
                switch (temp.length()) {
                    // Without a dot, the fee holds at most 10 digits. A trailing dot at length 10
                    // or 11 is removed, so a dot can follow at most 8 digits.
                    case 11:
                        int len = 11 - 1;
                        if (temp.endsWith(".") || posDot == -1) {
                            ignore = s.subSequence(0, len).toString();
                            views.feeInput.setText(ignore);
                            views.feeInput.setSelection(ignore.length());
                        }
                        break;
                    case 10:
                        if (temp.endsWith(".")) {
                            ignore = s.subSequence(0, (10 - 1)).toString();
                            views.feeInput.setText(ignore);
                            views.feeInput.setSelection(ignore.length());
                        }
                        break;
                }
            }
        });

        views.saveButton.setOnClickListener(v1 -> {
            String strShare = views.sharesInput.getText().toString();
            String strAvg = views.avgPriceInput.getText().toString();
            String strFee = views.feeInput.getText().toString();
            String strDate = views.dateText.getText().toString();

            // An empty code or one already in the shared map ends the save with a toast and closes
            // the form, so the same code is never sent twice from this popup.
            if (code == null || code.equals("")) {
                String empty = MQS.appResources.getString(R.string.code_empty);
                Toast.makeText(MQS.appContext, empty, Toast.LENGTH_SHORT).show();
                dismiss();
                return;
            }

            if (holdings.containsKey(code)) {
                Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_exist), Toast.LENGTH_SHORT).show();
                PortfolioAddPopup.this.dismiss();
                return;
            }

            // The three numeric fields must be all empty or all filled, with one exception. When
            // shares and average price are given, the fee alone may be left empty, because that
            // case lands in the empty middle branch and leaves msg empty.
            if (strShare.equals("") && strAvg.equals("") && strFee.equals("")) {
                // pass through
            } else if (!(strShare.equals("") || strAvg.equals("") || strFee.equals(""))) {
                // pass through
            } else {
                String msg = "";
                // Shares missing while a price or fee is given: shares is flagged first. Shares
                // given, but average price missing: falls to the avg_empty branch below.
                if (strShare.equals("") && (!strAvg.equals("") || !strFee.equals(""))) {
                    views.sharesInput.requestFocus();
                    msg = MQS.appResources.getString(R.string.hld_empty);
                } else if (!strAvg.equals("") || (strShare.equals("") && strFee.equals(""))) {
                } else {
                    // Reached when shares is filled but average price is empty, for example shares
                    // "10" with both other fields empty.
                    views.avgPriceInput.requestFocus();
                    msg = MQS.appResources.getString(R.string.avg_empty);
                }

                if (!msg.equals("")) {
                    Toast.makeText(MQS.appContext, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Range checks run only when shares and average price are both present. Only the first
            // failing check, in the order zero, average too large, fee too large, gets its
            // message.
            if (!(strShare.equals("") || strAvg.equals("")) ) {
                String msg="";
                //其中任何一个值 ==0
                if (Double.valueOf(strShare) == 0 || Double.valueOf(strAvg) == 0) {
                    // Both fields may be zero, but only the shares message is shown then, because
                    // this check comes first.
                    if (Double.valueOf(strShare) == 0) {
                        views.sharesInput.requestFocus();
                        msg = MQS.appResources.getString(R.string.hld_0);
                    } else if (Double.valueOf(strAvg) == 0) {
                        views.avgPriceInput.requestFocus();
                        msg = MQS.appResources.getString(R.string.avg_0);
                    }
                } else if (Double.valueOf(strAvg) > 9999999.999) {
                    //输入的值超过范围
                    views.avgPriceInput.requestFocus();
                    msg = MQS.appResources.getString(R.string.avg_big);

                } else if ((!strFee.equals("")) && Double.valueOf(strFee) > 99999999.99) {
                    //输入的值超过范围
                    views.feeInput.requestFocus();
                    msg = MQS.appResources.getString(R.string.fee_big);
                }

                if (!msg.equals("")) {
                    Toast.makeText(MQS.appContext, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // msgStart is queued before the capacity check, so when the map is full the progress
            // dialog still opens and is then closed by msgFull, which follows it in the same
            // queue.
            handler.sendEmptyMessage(msgStart);
            // MQS.maxItems bounds the number of holdings; a map at or above that size refuses the
            // add.
            if (holdings.size() >= MQS.maxItems) {
                Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.portfolio_full), Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessage(msgFull);
                return;
            }
            //isValid
            // With no name given, the name is looked up, and the save goes on, on another thread, so
            // the click handler does not wait for the lookup.
            new Thread() {
                @Override
                public void run() {
                    // Only an empty name triggers the server lookup. An empty or missing result
                    // ends with msgInvalid, and nothing is saved.
                    if (name.equals("")) {
                        name = ServerSession.fetchLocalizedName(code);

                        if (TextUtils.isEmpty(name)) {
                            handler.sendEmptyMessage(msgInvalid);
                            return;
                        }
                    }

                    //save2Profile
                    String message = MQS.appResources.getString(R.string.add_porfolio);
                    // The user id and token are passed as query-string fragments that start with
                    // "&".
                    String auth = "&uid=" + ServerSession.accountId + "&token=" + ServerSession.accessToken;
                    // Numbers are normalised before sending. Long.valueOf drops leading zeros ("012"
                    // becomes "12"), and Double.toString always writes a decimal part ("5" becomes "5.0").
                    // Empty fields stay empty.
                    String shares = strShare.equals("") ? strShare : Long.valueOf(strShare).toString();
                    String avg = strAvg.equals("") ? strAvg : Double.valueOf(strAvg).toString();
                    // A fee may reach 10^7, so it is written plainly instead of in E notation.
                    String fee = strFee.equals("") ? strFee : new BigDecimal(Double.valueOf(strFee).toString()).toPlainString();

                    // The save itself runs on another thread, with the raw date label text passed
                    // as it was shown.
                    new SaveThread(MQS.appContext,message,auth,code,shares,avg,fee,strDate).start();
                }
            }.start();
        });
        views.closeButton.setOnClickListener(v13 -> {
            dismiss();
        });
        views.dateText.setOnClickListener(v12 -> {
            showDatePicker();
        });

        // isUs starts false, so the popup begins with PortfolioFragment2's map. The map is shared,
        // not copied: SaveThread adds to it, and showForCode swaps it when the market flag changes.
        holdings = isUs ? PortfolioFragment.stockEntries : PortfolioFragment2.stockEntries;
    }

    void fillFields(ViewHolder views){
        // The code is shown as formatted by StockFormatter with any "SH." prefix removed, and the
        // field is locked, because the code comes only from showForCode.
        views.codeInput.setText(StockFormatter.padToFiveDigitsStr(code).replace("SH.", ""));
        views.codeInput.setEnabled(false);
        views.nameText.setText(name);
        // The numeric fields are cleared on every show, so values from an earlier add do not carry
        // over.
        views.sharesInput.setText("");
        views.avgPriceInput.setText("");
        views.feeInput.setText("");

        // The date label shows the calendar field as day/month/four-digit year. Since the calendar
        // lives as long as the popup, a date picked earlier stays on later shows.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date = calendar.getTime();
        String formattedDate = sdf.format(date);
        views.dateText.setText(formattedDate);
    }

    /**
     * Initialised when the popup is built and changed only by the date picker listener, so it
     * starts at the creation time.
     */
    private Calendar calendar = Calendar.getInstance();
    private void updateDateField() {
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = sdf.format(date);
        views.dateText.setText(formattedDate);
    }

    /**
     * Entry point: sets the code and name that the save click uses. Pass an empty name to make the
     * save look it up on the server.
     */
    public void showForCode(String code, String name, boolean us){
        this.code = code;
        this.name = name;

        // The map reference is swapped only when the market flag changes, so it always matches the
        // fragment that SaveThread will add to.
        if (us != isUs){
            isUs = us;
            this.holdings = us ? PortfolioFragment.stockEntries : PortfolioFragment2.stockEntries;
        }

        // With an empty map, the portfolio is synced on a new thread. join() makes the caller wait
        // for it before the form is filled and shown. If that wait is interrupted, the trace is
        // printed and the popup is shown anyway.
        if (holdings.size() == 0) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String message = MQS.appResources.getString(R.string.sync_porfolio);
                    String auth = "&uid=" + ServerSession.accountId + "&token=" + ServerSession.accessToken;
                    if (us){
                        PortfolioFragment.loadSelectionStates(message,auth);
                    }else {
                        PortfolioFragment2.buildSelectionStates(message,auth);
                    }
                }
            };
            thread.start();

            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        fillFields(views);
        // The popup is anchored to the main activity's bottom bar, full width and centred at the
        // bottom.
        showAtLocation((View) MQS.mainActivity.findViewById(R.id.bottomBar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Carries one save request. Its fields hold the already normalised strings, and cost holds the
     * fee text.
     */
    class SaveThread extends Thread{
        Context context;
        String message;
        String auth;
        String code;
        String shares;
        String avgPrice;
        String cost;
        String date;

        public SaveThread(Context context, String message, String auth, String code, String shares, String avgPrice, String cost, String date) {
            this.context = context;
            this.message = message;
            this.auth = auth;
            this.code = code;
            this.shares = shares;
            this.avgPrice = avgPrice;
            this.cost = cost;
            this.date = date;
        }

        @Override
        public void run() {
           // isUs is read when the thread runs, not when it was created, to choose which
           // fragment's remote add is called. A true result counts as success.
           if (isUs ? PortfolioFragment.addStockRemote(MQS.appContext, message, auth, code.toString(), shares, avgPrice, cost, date) : PortfolioFragment2.addHoldingRemote(MQS.appContext, message, auth, code.toString(), shares, avgPrice, cost, date)){
                // A placeholder quote holding only the code goes into the shared map, so a later
                // save of the same code is stopped by the duplicate check and counts toward
                // maxItems.
                StockQuote stockQuote = new StockQuote();
                stockQuote.code = code;
                holdings.put(code, stockQuote);
                handler.sendEmptyMessage(msgSuccess);
            } else {
                handler.sendEmptyMessage(msgFailed);
            }
        }
    }

    void showDatePicker(){
        // The dialog is created once and starts at the calendar's date at that moment. Later calls
        // show the same dialog, which keeps whatever date it last had.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(
                    MQS.mainActivity,
                    dateSetListener,
                    // Set initial date to today
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
        }
        datePickerDialog.show();
    }

    /**
     * Writes the picked year, month (zero-based, as DatePicker gives it) and day into the shared
     * calendar, then refreshes the label.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateField();
        }
    };

    /**
     * Holds the form's views, looked up once in initViews, so listeners and fillFields need no
     * further findViewById calls.
     */
    class ViewHolder {
        EditText codeInput;
        TextView nameText;
        EditText sharesInput;
        EditText avgPriceInput;
        EditText feeInput;
        TextView dateText;
        Button saveButton;
        Button closeButton;
    }

}
