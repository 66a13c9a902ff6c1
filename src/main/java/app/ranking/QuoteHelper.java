/*
 * Static helpers for quote and ranking screens: they style tab rows, pick a window of codes around
 * a list's visible rows, fill StockQuote objects from result maps keyed by numeric field ids, and
 * format numbers for display. Resources, the current language and scale factors all come from MQS,
 * so MQS must be set up before any of these run. The only shared state is reminderTexts, which
 * getReminderText builds on first use. populateItemMap creates one QuoteRow per code, and a fill
 * method can then copy a result map's fields into a StockQuote; the private string-arithmetic
 * helpers support only fillQuoteFields.
 */
package app.ranking;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.QuoteRow;
import app.model.StockQuote;
import app.quote.MarketCodes;
import app.server.AppSettings;
import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import app.quote4.NumberParser;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class QuoteHelper {
    /**
     * Maps a reminder code to its localized text. It is null until initReminderMap runs, and
     * getReminderText runs it when the map is null or empty.
     */
    public static HashMap<String, String> reminderTexts;

    public static void setTabSelected(View[] transViews, int selectionIndex) {
        int selectedTextColor = MQS.appResources.getColor(R.color.green_selected_title);
        int unselectedTextColor = MQS.appResources.getColor(R.color.green_unselected_title);
        for (int i = 0; i < transViews.length; i++) {
            if (i == selectionIndex) {
                transViews[i].setBackgroundResource(R.drawable.tab_selected);
                if (transViews[i] instanceof TransTextView) {
                    ((TransTextView) transViews[i]).setTextColor(Color.BLACK);
                }
            } else {
                transViews[i].setBackgroundResource(R.drawable.tab_normal);
                if (transViews[i] instanceof TransTextView) {
                    ((TransTextView) transViews[i]).setTextColor(Color.BLACK);
                }
            }
        }
    }
    public static void setMarketTabSelected(View[] transViews, int selectionIndex) {
        int selectedTextColor = MQS.appResources.getColor(R.color.market_selected_title);
        int unselectedTextColor = MQS.appResources.getColor(R.color.market_unselected_title);
        // Every tab gets a background in each pass, so calling this again after a change fully
        // resets the row.
        for (int i = 0; i < transViews.length; i++) {
            if (i == selectionIndex) {
                // The selected tab's drawable depends on its place in the row: left at index 0,
                // right at the last index, middle otherwise. With one tab, index 0 also equals the
                // last index, and the left drawable wins.
                if (selectionIndex == 0 ){
                    transViews[i].setBackgroundResource(R.drawable.selected_left);
                }else if(selectionIndex == transViews.length - 1){
                    transViews[i].setBackgroundResource(R.drawable.selected_right);
                }else{
                    transViews[i].setBackgroundResource(R.drawable.selected_middle);
                }
                // The TextView check comes first, so the TransTextView branch runs only for a view
                // that is not a TextView.
                if (transViews[i] instanceof TextView) {
                    ((TextView) transViews[i]).setTextColor(selectedTextColor);
                }else if(transViews[i] instanceof TransTextView){
                    ((TransTextView) transViews[i]).setTextColor(selectedTextColor);
                }
            } else {
                // Unselected tabs use the same left, right or middle rule by position, with the
                // normal drawables.
                if(i == 0){
                    transViews[i].setBackgroundResource(R.drawable.normal_left);
                }else if ( i == transViews.length - 1){
                    transViews[i].setBackgroundResource(R.drawable.normal_right);

                }else{
                    transViews[i].setBackgroundResource(R.drawable.normal_middle);
                }
                if (transViews[i] instanceof TextView) {
                    ((TextView) transViews[i]).setTextColor(unselectedTextColor);
                }else if(transViews[i] instanceof TransTextView){
                    ((TransTextView) transViews[i]).setTextColor(unselectedTextColor);
                }
            }
        }
    }

    /**
     * The old tab is cleared before the new one is drawn, so when both indexes match, the tab
     * still ends up selected.
     */
    private static void switchMenuSelection(View[] tabViews, int selectionIndex, int lastSelectionIndex) {
        tabViews[lastSelectionIndex].setBackgroundColor(Color.TRANSPARENT);
        tabViews[selectionIndex].setBackgroundResource(R.drawable.company_info_menu_selected);
    }

    public static void setLimitArrow(String symbol,ImageView limit_flag){
        try{
            // The flag must be the integer text 1 (up arrow) or 2 (down arrow). Other numbers
            // leave the image untouched, and text that will not parse is caught and logged.
            if(symbol!=null && !"".equals(symbol) && !"null".equals(symbol)) {
                int symb = Integer.parseInt(symbol);
                if(symb == 1) {
                    // displayMode "1" and "0" choose between two drawable variants; any other mode
                    // sets no background.
                    if(AppSettings.displayMode.equals("1"))limit_flag.setBackgroundResource(R.drawable.arrow_up_limit_big_2);
                    else if(AppSettings.displayMode.equals("0"))limit_flag.setBackgroundResource(R.drawable.arrow_up_limit_big_1);
                } else if (symb == 2){
                    if(AppSettings.displayMode.equals("1"))limit_flag.setBackgroundResource(R.drawable.arrow_down_limit_big_2);
                    else if(AppSettings.displayMode.equals("0"))limit_flag.setBackgroundResource(R.drawable.arrow_down_limit_big_1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void setPrefixText(String[] sArr,TransTextView tv,String prefix){
        // Needs an array with at least two entries, since it reads index 1 without a length check.
        // For "a,b" the view shows prefix + "a,", which keeps the first comma.
        if(sArr != null && !TextUtils.isEmpty(sArr[1])) {
            if (sArr[1].contains(","))
                tv.setText(prefix + sArr[1].substring(0, sArr[1].indexOf(",") + 1));
            else
                tv.setText(prefix + sArr[1]);
        }
    }
    public static void setSuffixText(String[] sArr,TransTextView tv,String prefix){
        // Same preconditions as setPrefixText, but keeps only the text after the first comma:
        // "a,b,c" shows prefix + "b,c".
        if (sArr != null && !TextUtils.isEmpty(sArr[1])) {
            if (sArr[1].contains(","))
                tv.setText(prefix + sArr[1].substring(sArr[1].indexOf(",") + 1));
            else
                tv.setText(prefix + sArr[1]);
        }
    }
    public static String[] splitCsv(String message) {
        // Null or empty input gives an empty array. Otherwise the text is trimmed and split on
        // commas, and String.split drops trailing empty pieces, so "a,b," yields two items.
        if (message == null || message.equals(""))
            return new String[0];

        message = message.trim();
        return message.split(",");
    }
    public static String formatPercent(Long l1, Long l2) {
        if (l1 == null || l2 == null)
            return "";

        try {
            // Each Long holds the raw bit pattern of a double, not a whole number, so it is
            // decoded with longBitsToDouble before dividing.
            double d1 = Double.longBitsToDouble(l1);
            double d2 = Double.longBitsToDouble(l2);
            double d = (d1 / d2) * 100;
            // Values strictly between 0 and 1 show "1%" and values strictly between 99 and 100
            // show "99%". Everything else is rounded half up by adding just over 0.5 and
            // truncating: 42.5 becomes 43. A zero divisor gives NaN or Infinity, not an exception,
            // and the int cast turns these into 0 or Integer.MAX_VALUE.
            if (d > 0 && d < 1)
                return "1%";
            else if (d > 99 && d < 100)
                return "99%";
            else
                return ((int)(d + 0.5000000001)) + "%";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String formatVolume(Long volume) {
        if (volume == null)
            return "";
        boolean en = MQS.isLanguage("en");
        // English shows the plain formatted number; other languages use the unit-based form, which
        // needs the app context.
        return en ? NumberParser.formatLong(volume) : NumberParser.formatWithUnit(volume, MQS.appContext);
    }

    /**
     * The list passed in is cleared, and the result is built from
     * MarketCodes.getContractSymbols(). Each symbol is sorted by its field 2 in natural String
     * order. Symbols that share a field-2 value collapse in the map to the last one seen, so that
     * symbol appears once for each duplicate key.
     */
    public static List<String> sortByKey(List<String> keys){
        keys.clear();
        keys = MarketCodes.getContractSymbols();
        Map<String,String> map = new HashMap<String, String>();
        List<String> key = new ArrayList<String>();
        for(String item:keys){
            String contractKey = MarketCodes.getContractField(item, 2);
            map.put(contractKey, item);
            key.add(contractKey);
        }
        Collections.sort(key);
        keys.clear();
        for(String str:key){
            keys.add(map.get(str));
        }
        return keys;
    }

    // Returns the visible rows plus one screen of rows before and after them.
    public static List<String> getVisibleItems(MyListViewItemNoMove lView, List<String> codeList){
        List<String> temp = new ArrayList<String>();
        if (codeList == null || lView == null)
        	return temp;
        if(codeList.size() == 0)
        	return temp;
        List<String> codes = new ArrayList<String>();
        codes.addAll(codeList);
        List<String> subTemp = new ArrayList<String>();
        int firstVisibleIndex = lView.getFirstVisiblePosition();
        int lastVisibleIndex = lView.getLastVisiblePosition();
        // The padded window applies only once the list has scrolled past row 0 and shows more than
        // one row. Otherwise the first 20 codes, or all of them if fewer, are returned.
        if(lastVisibleIndex!=-1&& (firstVisibleIndex != lastVisibleIndex) && firstVisibleIndex != 0){
            int size = codes.size()-1;
            int distance = lastVisibleIndex-firstVisibleIndex;
            // The window extends one visible-span before and after. For example, with rows 10 to
            // 15 visible and 30 codes, distance is 5, startIndex is 5 and endIndex is 20, giving
            // codes 5 through 20 inclusive, 16 items.
            int startIndex = firstVisibleIndex - distance;
            if(startIndex > 0){
                startIndex = startIndex;
            }else{
                startIndex = 0;
            }
            int endIndex = lastVisibleIndex + distance;
            if(endIndex < size){
                endIndex = endIndex;
            }else{
                // size is the last valid index, so a clamped endIndex still points at a real
                // element; the subList call adds 1 to make it inclusive.
                endIndex = size;
            }
            if(codes.size() > endIndex && startIndex < endIndex){
                subTemp = codes.subList(startIndex, endIndex+1);
            } else if(codes.size() <= endIndex && startIndex < codes.size()){
                subTemp = codes.subList(startIndex, codes.size());
            }else{
                // A window that cannot be built returns an empty list, not a partial one.
                return temp;
            }
        }else{
        	if(codes.size()>20)
            subTemp = codes.subList(0, 20);
            else
            	subTemp = codes.subList(0, codes.size());
        }
        temp.addAll(subTemp);
        return temp;
    }
    public static List<String> getDisplayItems(MyListViewItemNoMove lView , List<String> codeList,boolean isInitial){
        List<String> temp = new ArrayList<String>();
        // Null or empty input, or a null list view, gives an empty list. The input is copied
        // first, so the returned list never shares storage with codeList.
        if(codeList !=null && codeList.size() != 0 && lView != null) {
            List<String> codes = new ArrayList<String>();
            codes.addAll(codeList);
            List<String> subTemp = new ArrayList<String>();
            // An initial load returns only the first 15 codes, or all of them if fewer, and
            // ignores the scroll position.
            if(isInitial) {
                if(codes.size() <= 15){
                    subTemp = codes.subList(0, codes.size());
                }else {
                    subTemp = codes.subList(0, 15);
                }
            }else{
                int firstVisibleIndex = lView.getFirstVisiblePosition();
                int lastVisibleIndex = lView.getLastVisiblePosition();
                if(lastVisibleIndex!=-1&& (firstVisibleIndex != lastVisibleIndex) && firstVisibleIndex != 0){
                    int startIndex,endIndex;
                    // The visible range is inclusive, so rows 3 to 8 of 20 codes give subList(3,
                    // 9), six items.
                    if(codes.size() > lastVisibleIndex){
                        startIndex = firstVisibleIndex;
                        endIndex = lastVisibleIndex + 1;
                        subTemp = codes.subList(startIndex, endIndex);
                    }else if(codes.size() <= (lastVisibleIndex) && firstVisibleIndex < codes.size()){
                        startIndex = firstVisibleIndex;
                        endIndex = codes.size();
                        subTemp = codes.subList(startIndex, endIndex);
                    }else if(firstVisibleIndex >= codes.size()){
                        // keep the same window length, ending at the last item
                        int dist =  lastVisibleIndex - firstVisibleIndex;
                        // For example, with rows 25 to 30 visible but only 20 codes, dist is 5 and
                        // the window is codes 15 to 19. The start never goes below 0.
                        startIndex = (codes.size() - dist) >= 0 ? (codes.size() - dist) : 0;
                        endIndex = codes.size();
                        subTemp = codes.subList(startIndex, endIndex);
                    }else{
                        return temp;
                    }
                }else{
                	// At the top of the list, or when the positions are not yet known (-1), this
                	// falls back to the first 15 codes.
                	if(codes.size() <= 15){
                        subTemp = codes.subList(0, codes.size());
                    }else {
                        subTemp = codes.subList(0, 15);
                    }
                }
            }
            temp.addAll(subTemp);
        }
        return temp;
    }
    public static String getReminderText(String reminder) {
        // Building the map lazily means the first lookup needs MQS.appResources to be ready. Codes
        // that are not in the map return null.
        if (reminderTexts == null || reminderTexts.size() == 0) {
            initReminderMap();
        }
        return reminderTexts.get(reminder);
    }

    public static void initReminderMap() {
        // The map is rebuilt from scratch on each call. Several risk codes (S*ST, SST, *ST, ST)
        // share one string.
        reminderTexts = new HashMap<String, String>();
        reminderTexts.put("N", MQS.appResources.getString(R.string.reminder_new_listing));
        reminderTexts.put("XR", MQS.appResources.getString(R.string.reminder_ex_date1));
        reminderTexts.put("XD", MQS.appResources.getString(R.string.reminder_ex_date2));
        reminderTexts.put("DR", MQS.appResources.getString(R.string.reminder_ex_date3));
        reminderTexts.put("PT", MQS.appResources.getString(R.string.reminder_transfer));
        reminderTexts.put("S*ST", MQS.appResources.getString(R.string.reminder_risk));
        reminderTexts.put("SST", MQS.appResources.getString(R.string.reminder_risk));
        reminderTexts.put("*ST", MQS.appResources.getString(R.string.reminder_risk));
        reminderTexts.put("ST", MQS.appResources.getString(R.string.reminder_risk));
        reminderTexts.put("S", MQS.appResources.getString(R.string.reminder_reforming));
        reminderTexts.put("NST", MQS.appResources.getString(R.string.reminder_new_risk));
        reminderTexts.put("退市", MQS.appResources.getString(R.string.reminder_delisting));
    }

    public static void setTabBackgrounds(View[] subMenuButtons, int selectionIndex) {
        for (int i = 0; i < subMenuButtons.length; i++) {
            if (i == selectionIndex) {
                subMenuButtons[i].setBackgroundResource(R.drawable.company_info_menu_selected);
            } else {
                subMenuButtons[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
    public static void scaleTextSize(TextView tv) {
        // The view's current size is divided by MQS.textScale and multiplied by MQS.defaultScale,
        // so calling this twice scales the text twice.
        tv.setTextSize((tv.getTextSize() / MQS.textScale) * MQS.defaultScale);
    }
    public static void scaleLayoutParams(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only positive sizes are scaled. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay as they
        // are, and the truncating cast rounds the scaled sizes down.
        if (lp.height > 0)
            lp.height = (int)(lp.height * MQS.defaultScale);

        if (lp.width > 0)
            lp.width = (int)(lp.width * MQS.defaultScale);

        v.setLayoutParams(lp);
    }

    public static Vector<String> toVector(String[] value) {
        Vector<String> v = new Vector<String>();

        // Keeps the array's order and its null entries; a null array throws.
        for (String s : value) {
            v.add(s);
        }

        return v;
    }
    public static void scrollToTab(CustomHorizontalScrollView scrollContainer,
                                    ImageView left, View[] tabs, int selectionIndex,
                                    int lastSelectionIndex) {
        switchMenuSelection(tabs, selectionIndex, lastSelectionIndex);
        View v = tabs[selectionIndex];
        // A tab that has not been laid out has width 0. Its selection still changes, but no scroll
        // is attempted.
        if (v.getWidth() <= 0)
            return;

        // visibleLeft and visibleRight bound the visible band. Both are in scroll-content
        // coordinates and shifted by the width of left.
        int visibleLeft = scrollContainer.getLeft()
                + scrollContainer.getScrollX() - left.getWidth();
        int visibleRight = scrollContainer.getRight()
                + scrollContainer.getScrollX() - left.getWidth();

        if (!(visibleLeft <= v.getLeft() && v.getRight() <= visibleRight)) {
            int scrollToDist = 0;
            // The content scrolls just far enough to bring the offending edge into view. For
            // example, with visibleLeft 100, visibleRight 400 and a tab spanning 420 to 500,
            // scrollToDist is 100, so the scroll moves 100 pixels right.
            if (v.getLeft() < visibleLeft) {
                scrollToDist = v.getLeft() - visibleLeft;
            } else if (v.getRight() > visibleRight) {
                scrollToDist = v.getRight() - visibleRight;
            } else {
                return;
            }

            int toScroll = scrollContainer.getScrollX() + scrollToDist;
            scrollContainer.scrollTo(toScroll, 0);
        }
    }
    public static void populateItemMap(List<String> codeList,Map<String, Object> map) {
        // A null or empty code list returns before the map is cleared, so the map keeps its old
        // entries.
        if (codeList == null || codeList.size() == 0)
            return;
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        map.clear();
        // Each code maps to a new, empty QuoteRow. A repeated code keeps only the last row created
        // for it.
        for (int i = 0; i < codeList.size(); i++) {
            String code = codeList.get(i);
            StockQuote sq = new QuoteRow(code);
            map.put(code, sq);
        }

    }
    public static void fillQuoteFields(String code,StockQuote sq,Map<String,Object> tempResult){
        sq.setCode(code);
        // The keys are numeric field ids. A key that is present with a null value writes an empty
        // string, while a missing key leaves the field unchanged.
        if (tempResult.containsKey("315")) {
            String value = tempResult.get("315") == null ? "" : tempResult.get(
                    "315").toString();
            sq.setQuantity(value);
        }
        // Only the display name for the current language is set: tc reads "2", sc reads "3" and en
        // reads "4". The tc branch falls back to "4" when its own value is null.
        if (tempResult.containsKey("2") && MQS.isLanguage("tc")) {
            String value = tempResult.get("2") == null ? (tempResult.get("4") == null ? "" : (String) tempResult.get("4")) : (String) tempResult.get("2");
            sq.setDisplayName(value);
        }
        if (tempResult.containsKey("3") && MQS.isLanguage("sc")) {
            // Here the sc name is used only when the value is a String. A null value fails
            // instanceof, so no name is set in that case.
            if (tempResult.get("3") instanceof String) {
                String value = tempResult.get("3") == null ? tempResult.get("4") == null ? "" : (String) tempResult.get("4") : tempResult.get("3").toString();
                sq.setDisplayName(value);
            }
        }

        if (tempResult.containsKey("4") && MQS.isLanguage("en")) {
            String value = tempResult.get("4") == null && tempResult.get("4") == null ? "" : (String) tempResult.get("4");
            sq.setDisplayName(value);
        }
        if (tempResult.containsKey("34")) {
            String value = tempResult.get("34") == null ? "" : StockFormatter.roundToThreeDecimals(tempResult.get("34").toString());
            sq.setChangePercent(value);
        }

        // The derived values need a price and a nonzero quantity. Otherwise profit/loss, return
        // ratio and market value are cleared, and turnover is left unchanged.
        if (!sq.price.equals("") && !sq.quantity.equals("") && !sq.quantity.equals("0")) {
            String value = multiplyStrings(sq.getQuantity(), sq.getPrice());
            sq.setTurnover(value);
            String profitLoss = calcProfitLoss(sq.getLastPrice(), sq.getCost(), sq.getQuantity(), sq.getFee());
            sq.setProfitLoss(profitLoss);
            // The return ratio is averageCost divided by cost, and is empty when either is missing
            // or cost is zero.
            String returnRatio = divideStrings(sq.getAverageCost(), sq.getCost());
            sq.setReturnRatio(returnRatio);
            String marketValue = multiplyValues(sq.getLastPrice(), sq.getQuantity());
            sq.setMarketValue(marketValue);
        } else {
            sq.setProfitLoss("");
            sq.setReturnRatio("");
            sq.setMarketValue("");
        }

        if (tempResult.containsKey("36")) {
            // Fields "36" and "40" are cast to Double, so any other non-null type throws
            // ClassCastException. Positive values get an explicit "+" before the three-decimal
            // formatting.
            String value = tempResult.get("36") == null ? "" : (((Double)tempResult.get("36"))>0 ? "+":"") + StockFormatter.formatFixedDecimals(3, ((Double)tempResult.get("36"))) + "%";
            sq.setChangeRatio(value);
        }

        if (tempResult.containsKey("40")) {
            String value = tempResult.get("40") == null ? "" : (((Double)tempResult.get("40")) > 0 ? "+" : "")+StockFormatter.formatFixedDecimals(3, ((Double)tempResult.get("40")));
            sq.setChange(value);
        }

        if (tempResult.containsKey("327")) {
            // Concatenation turns a null value into the text "null" rather than an empty string.
            String value = ""+tempResult.get("327");
            sq.setExtra(value);
        }
    }

    /**
     * Same quantity, name, "34" and "40" handling as fillQuoteFields, but nothing is derived, and
     * "107" fills the ratio text. In this method the sc branch casts "3" to String directly and
     * falls back to "4" when it is null.
     */
    public static void fillQuoteFieldsWithChange(String code, StockQuote sq, Map<String, Object> tempResult) {
        sq.setCode(code);

        if (tempResult.containsKey("315")) {
            String value = tempResult.get("315") == null ? "" : tempResult.get(
                    "315").toString();
            sq.setQuantity(value);
        }

        if (tempResult.containsKey("2") && MQS.isLanguage("tc")) {
            String value = tempResult.get("2") == null ? (tempResult.get("4") == null ? "" : (String)tempResult.get("4")) : (String)tempResult.get("2");
            sq.setDisplayName(value);
        }

        if (tempResult.containsKey("3") && MQS.isLanguage("sc")) {
            String value = tempResult.get("3") == null ? (tempResult.get("4") == null ? "" : (String)tempResult.get("4")) : (String)tempResult.get("3");
            sq.setDisplayName(value);
        }

        if (tempResult.containsKey("4") && MQS.isLanguage("en")) {
            String value = tempResult.get("4") == null && tempResult.get("4") == null ? "" : (String)tempResult.get("4");
            sq.setDisplayName(value);
        }


        if (tempResult.containsKey("34")) {
            String value = tempResult.get("34") == null ? "" : StockFormatter.roundToThreeDecimals(tempResult.get("34").toString());
            sq.setChangePercent(value);
        }

        if (tempResult.containsKey("40")) {
            String value = tempResult.get("40") == null ? "" : (((Double)tempResult.get("40")) > 0 ? "+" : "")+StockFormatter.formatFixedDecimals(3, ((Double)tempResult.get("40")));
            sq.setChange(value);
        }
        if (tempResult.containsKey("107")) {
            // A null value yields an empty string. Otherwise the Double gets a "+" when positive
            // and a trailing "%".
            String value = tempResult.get("107") == null ? "" : tempResult.get("107")!=null?(((Double)tempResult.get("107"))>0 ? "+":"") + StockFormatter.formatFixedDecimals(3, ((Double)tempResult.get("107"))) + "%":"";
            sq.setChangeRatioText(value);
        }
    }

    private static String multiplyStrings(String str1, String str2) {
    	if(str1.equals("")||str2.equals("")){
    		return "";
    	}else{
    		// str1 must be whole-number text because it is parsed as a Long. For example, "200"
    		// and "12.5" give "2500.0", the usual String form of a double.
    		double d1 = Long.valueOf(str1);
    		double d2 = Double.valueOf(str2);
    		return String.valueOf(d1 * d2);
    	}   	
    } 
    private static String multiplyValues(String str1, String str2) {
    	// The second argument is the quantity and must parse as a Long. A zero quantity gives an
    	// empty result rather than 0.
    	if(str1.equals("")||str2.equals("")||Long.valueOf(str2)==0){
    		return "";
    	}else{
    		double d1 = Double.valueOf(str1);
    		double d2 = Long.valueOf(str2);
    		return String.valueOf(d1 * d2);
    	}   	
    } 
    private static String calcProfitLoss(String lastPrice, String cost, String quantity, String fee) {
        // The result is lastPrice times quantity, minus cost, minus fee, and an empty cost or fee
        // counts as 0. For example, price "10", quantity "100", cost "800" and fee "5" give 1000 -
        // 800 - 5, which is "195.0".
        if (lastPrice.equals("") || quantity.equals("") || Long.valueOf(quantity)==0)
            return "";

        double price = Double.valueOf(lastPrice);
        double shares = Long.valueOf(quantity);
        
        double marketValue = price * shares;
        
        double costValue = cost.equals("") ? 0 : Double.valueOf(cost);
        double feeValue = fee.equals("") ? 0 : Double.valueOf(fee);
        
        return String.valueOf(marketValue - costValue - feeValue);
    }

    private static String divideStrings(String str1, String str2) {
    	// A zero or empty divisor returns an empty string, so the result is never Infinity or NaN.
    	if(str1.equals("")||str2.equals("")||Double.valueOf(str2)== 0){
    		return "";	
    	}else{
    		double d1 = Double.valueOf(str1);
    		double d2 = Double.valueOf(str2);
    		return String.valueOf(d1 / d2);
    	}
    }
}
