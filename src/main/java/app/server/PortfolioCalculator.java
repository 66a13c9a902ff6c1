package app.server;

import android.text.TextUtils;

import app.model.StockQuote;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PortfolioCalculator {


    /**
     * Method for calc up down data.
     *
     * @param codes       the code list
     * @param ignoreCodes the invalid code list
     * @param stockQuotes the quote data map
     * @return the result of calc
     */

    public static PortfolioEntity calculatePortfolio(List<String> codes, List<String> ignoreCodes, Map<String, StockQuote> stockQuotes) {
        PortfolioEntity calculationResult = new PortfolioEntity();
        int upCount = 0, downCount = 0, noChangeCount = 0;
        double totalChangeRate = 0, initialBalance = 0, finalBalance = 0;
        for (int i = 0; i < codes.size(); i++) {
            String currentCode = codes.get(i);
            // A null ignore list means no code is skipped.
            if (ignoreCodes == null || !ignoreCodes.contains(currentCode)) {
                StockQuote quote = stockQuotes.get(currentCode);
                // Only quotes with a non-empty profit/loss count toward anything; cost and value
                // are summed for those quotes only.
                if (quote != null && quote.getProfitLoss() != null && !TextUtils.isEmpty(quote.getProfitLoss())) {

                    // A non-numeric value throws NumberFormatException, which leaves the method
                    // and aborts the whole calculation.
                    double change = Double.valueOf(quote.getProfitLoss());
                    if (change > 0) {
                        upCount += 1;
                    } else if (change == 0) {
                        noChangeCount += 1;
                    } else {
                        downCount += 1;
                    }


                    initialBalance += Double.valueOf(quote.getCost());
                    // The stored market value is preferred; when it is empty, price times quantity
                    // is used, e.g. "2.5" and "100" give "250.0".
                    String currentValue = TextUtils.isEmpty(quote.getMarketValue())
                            ? multiplyToString(quote.getPrice(), quote.getQuantity()) : quote.getMarketValue();
                    finalBalance += TextUtils.isEmpty(currentValue) ? 0 : Double.valueOf(currentValue);


                    // This sums profit/loss amounts, not rates.
                    totalChangeRate += Double.valueOf(quote.getProfitLoss());
                }
            }
        }

        // Index order is up, no change, down, matching PortfolioEntity.
        int[] ds = calculationResult.upDownCounts;
        ds[0] = upCount;
        ds[1] = noChangeCount;
        ds[2] = downCount;
        calculationResult.totalCost = initialBalance;
        calculationResult.totalPresentValue = finalBalance;
        // For example, a P/L of 50 on a cost of 1000 gives 5.0; with no counted quotes this is
        // 0/0, which is NaN.
        calculationResult.totalPLPerc = (totalChangeRate / initialBalance) * 100;
        calculationResult.totalPL = totalChangeRate;
        return calculationResult;
    }


    /**
     * Method for multiply String to String.
     *
     * @return the value, or an empty string if an input is empty or the price is zero
     */
    public static String multiplyToString(String price, String quantity) {
        // A zero price gives an empty string even when a quantity is set, and a non-numeric price
        // throws.
        if (TextUtils.isEmpty(quantity) || TextUtils.isEmpty(price) || Double.valueOf(price) == 0) {
            return "";
        } else {
            double priceDouble = Double.valueOf(price);
            double quantityDouble = Double.valueOf(quantity);
            return String.valueOf(quantityDouble * priceDouble);
        }
    }

    /**
     * Starts zero-filled with three counters, so a result with nothing counted still reads as all
     * zeros.
     */
    public static class PortfolioEntity {
        /**
         * the up down data
         * [0] up
         * [1] no change
         * [2] down
         */
        public int[] upDownCounts;

        /**
         * the total cost value
         */
        public double totalCost;

        /**
         * the total present value
         */
        public double totalPresentValue;

        /**
         * the total PL
         */
        public double totalPL;

        /**
         * the total PL Percentage
         */
        public double totalPLPerc;

        public PortfolioEntity() {
            upDownCounts = new int[3];
            totalCost = 0;
            totalPresentValue = 0;
            totalPL = 0;
            totalPLPerc = 0;
        }

        @Override
        public String toString() {
            return "PortfolioEntity:" + "upDownData=" + Arrays.toString(upDownCounts) + "|" + "totalCost=" + totalCost + "|" + "totalPresentValue="
                    + totalPresentValue + "|" + "totalPL=" + totalPL + "|" + "totalPL_Per=" + totalPLPerc;
        }

    }
}
