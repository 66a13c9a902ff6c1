/*
 * Checks the add and edit popup when Save is pressed and starts the save. The code must be present
 * and nonzero; if any of shares, price and fee is filled, shares and price must both be filled and
 * nonzero, and price and fee must stay under their caps. A new entry is normalized and sent
 * through AddOrUpdateTask, first waiting on a FetchNameThread lookup when no name is shown, while
 * an edit only changes the local StockQuote and adds it to modifiedCodes for edit_finish to send.
 * Messages to the fragment's msgHandler open and close the progress dialog and popup.
 */
package app.watchlist;

import android.view.View;
import android.widget.Toast;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.math.BigDecimal;

import app.model.StockQuote;

/**
 * Carries the list position it was built for; NEW_POSITION means a new entry.
 */
class SaveClickListener extends PortfolioFragment.PositionClickListener {
    final PortfolioFragment fragment;

    SaveClickListener(PortfolioFragment fragment, int position) {
        // PositionClickListener is an inner class, so fragment.super supplies the enclosing
        // PortfolioFragment it needs.
        fragment.super(position);
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String name;
        String code = this.fragment.addForm.codeField.getText().toString();
        final String stockName = this.fragment.addForm.nameView.getText().toString();
        String holdingshares = this.fragment.addForm.sharesField.getText().toString();
        String avgprice = this.fragment.addForm.avgPriceField.getText().toString();
        String fee = this.fragment.addForm.feeField.getText().toString();
        final String date = this.fragment.addForm.dateView.getText().toString();
        if(code == null || code.equals("")) {
            Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_empty), Toast.LENGTH_SHORT).show();
            this.fragment.addForm.codeField.requestFocus();
            return;
        }

        // "SH." is stripped first; a code that is not a whole number makes Integer.valueOf throw.
        int codeInt = Integer.valueOf(code.replace("SH.", ""));
        if(codeInt == 0) {
            Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_0), Toast.LENGTH_SHORT).show();
            this.fragment.addForm.codeField.setText("");
            this.fragment.addForm.codeField.requestFocus();
            return;
        }

        boolean alreadyExists = false;
        // A new code already in selectionStates is rejected and the form cleared while the code
        // field is enabled; with the field disabled, alreadyExists stops the save after the
        // progress dialog opens.
        if(this.position == this.fragment.NEW_POSITION && PortfolioFragment.selectionStates.containsKey(code)) {
            if(this.fragment.addForm.codeField.isEnabled()) {
                Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_exist), Toast.LENGTH_SHORT).show();
                this.fragment.clearAddForm(this.fragment.addForm);
                this.fragment.addForm.codeField.requestFocus();
                return;
            }

            alreadyExists = true;
        }

        // Some, but not all, of shares / average price / fee were filled in
        boolean partlyFilled = (!holdingshares.equals("") || !avgprice.equals("") || !fee.equals(""))
                && (holdingshares.equals("") || avgprice.equals("") || fee.equals(""));
        if(partlyFilled) {
            // Example: price filled with shares empty asks for shares, shares filled with price
            // empty asks for price, and a missing fee alone gives an empty message and passes.
            if(holdingshares.equals("") && (!avgprice.equals("") || !fee.equals(""))) {
                this.fragment.addForm.sharesField.requestFocus();
                name = MQS.appResources.getString(R.string.hld_empty);
            }
            else if(avgprice.equals("") && (!holdingshares.equals("") || !fee.equals(""))) {
                this.fragment.addForm.avgPriceField.requestFocus();
                name = MQS.appResources.getString(R.string.avg_empty);
            }
            else {
                name = "";
            }

            if(!name.equals("")) {
                Toast.makeText(MQS.appContext, name, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Both zero checks parse as doubles, so "0.000" also counts as zero.
        if(!holdingshares.equals("") && !avgprice.equals("")) {
            if(Double.valueOf(holdingshares).doubleValue() == 0.0 || Double.valueOf(avgprice).doubleValue() == 0.0) {
                if(Double.valueOf(holdingshares).doubleValue() == 0.0) {
                    this.fragment.addForm.sharesField.requestFocus();
                    name = MQS.appResources.getString(R.string.hld_0);
                }
                else if(Double.valueOf(avgprice).doubleValue() == 0.0) {
                    this.fragment.addForm.avgPriceField.requestFocus();
                    name = MQS.appResources.getString(R.string.avg_0);
                }
                else {
                    name = "";
                }

                if(!name.equals("")) {
                    Toast.makeText(MQS.appContext, name, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else if(Double.valueOf(avgprice).doubleValue() > 9999999.999) {
                this.fragment.addForm.avgPriceField.requestFocus();
                Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.avg_big), Toast.LENGTH_SHORT).show();
                return;
            }
            else if(!fee.equals("") && Double.valueOf(fee).doubleValue() > 99999999.99) {
                this.fragment.addForm.feeField.requestFocus();
                Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.fee_big), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The progress dialog opens before the remaining checks, so each exit below posts a
        // message that dismisses it, either here or from the waiting thread.
        this.fragment.msgHandler.sendEmptyMessage(this.fragment.MSG_SAVE_START);
        if(this.position == this.fragment.NEW_POSITION) {
            if(alreadyExists) {
                Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_exist), Toast.LENGTH_SHORT).show();
                this.fragment.msgHandler.sendEmptyMessage(this.fragment.MSG_CLOSE_ADD);
                return;
            }

            // The number of entries in stockEntries is what counts against MQS.maxItems.
            if(PortfolioFragment.stockEntries.size() >= MQS.maxItems) {
                Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.portfolio_full), Toast.LENGTH_SHORT).show();
                this.fragment.msgHandler.sendEmptyMessage(this.fragment.MSG_CLOSE_ADD);
                return;
            }

            // Values are normalized before sending: the code becomes "SH." plus its integer form,
            // shares parse as a long and price as a double, e.g. shares "0100" give "100" and
            // price "12" gives "12.0".
            final String codeStr = code.equals("") ? code : "SH." + Integer.valueOf(code).toString();
            final String holdingStr = holdingshares.equals("") ? holdingshares : Long.valueOf(holdingshares).toString();
            final String avgPriceStr = avgprice.equals("") ? avgprice : Double.valueOf(avgprice).toString();
            // A fee may reach 10^8, so it is written plainly instead of in E notation.
            final String feeStr = fee.equals("") ? fee : new BigDecimal(Double.valueOf(fee).toString()).toPlainString();

            // Waits for the name lookup off the UI thread; fewer than two candidates means the
            // code is unknown.
            if(stockName.equals("") && this.fragment.needsNameLookup) {
                name = "SH." + code;
                final Thread nameFetchThread = new FetchNameThread(this, name);
                nameFetchThread.start();
                // A second thread joins the lookup so onClick returns at once; a failed lookup
                // posts MSG_CODE_BAD, which clears the code field, and a good one starts the add
                // and closes the popup.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            nameFetchThread.join();
                        }
                        catch(InterruptedException e) {
                            e.printStackTrace();
                        }

                        if(fragment.nameCandidates == null || fragment.nameCandidates.size() < 2) {
                            fragment.msgHandler.sendEmptyMessage(fragment.MSG_CODE_BAD);
                            return;
                        }

                        fragment.new AddOrUpdateTask(MQS.appContext, fragment.addUrl, fragment.authParams, codeStr, stockName, holdingStr, avgPriceStr, feeStr, date, fragment.NEW_POSITION).start();
                        fragment.msgHandler.sendEmptyMessage(fragment.MSG_CLOSE_ADD);
                    }
                }.start();
                // Returns here because the waiting thread posts MSG_CLOSE_ADD itself.
                return;
            }

            this.fragment.new AddOrUpdateTask(MQS.appContext, this.fragment.addUrl, this.fragment.authParams, codeStr, stockName, holdingStr, avgPriceStr, feeStr, date, this.fragment.NEW_POSITION).start();
        }
        else {
            // The form shows the code without "SH.", so the prefix is added back to find the
            // entry; values are stored as typed, not normalized as for a new entry.
            StockQuote localStockQuote = PortfolioFragment.stockEntries.get("SH." + code);
            if(localStockQuote != null) {
                localStockQuote.setShares(holdingshares);
                localStockQuote.setAvgPrice(avgprice);
                localStockQuote.setFee(fee);
                localStockQuote.setDate(date);
                localStockQuote.setCost(this.fragment.calcCost(localStockQuote.getShares(), localStockQuote.getAvgPrice()));
                localStockQuote.setPl(this.fragment.calcPlValue(localStockQuote.getLast(), localStockQuote.getCost(), localStockQuote.getShares(), localStockQuote.getFee()));
                localStockQuote.setPlPer(this.fragment.calcPlRatio(localStockQuote.getPl(), localStockQuote.getCost()));
                localStockQuote.setMarketValue(this.fragment.calcMarketValue(localStockQuote.getLast(), localStockQuote.getShares()));
                // Nothing is sent now; edit_finish sends modifiedCodes in one batch.
                this.fragment.modifiedCodes.add("SH." + code);
                this.fragment.computeSummaryAsync(null);
            }
        }

        // Closes the popup and clears the form for both the direct add and the edit.
        this.fragment.msgHandler.sendEmptyMessage(this.fragment.MSG_CLOSE_ADD);
    }
}
