/*
 * Shows two futures contracts side by side, each in its own scrolling panel with quote fields and
 * a mini chart of the future drawn against an index. On each refresh tick the contract labels are
 * reset. Row charts are built once after FuturesFragment2.needRowCharts is set, both charts are
 * reloaded on threadPool20, and a quote request goes out for fieldIdList. Incoming quote items are
 * copied into a QuoteUpdateTask on quoteExecutor. That task merges chart ticks into each row's
 * series, groups field maps by code and posts them as message 100, which onMessage writes into the
 * row views. Selection, index code, altIndex and priceText are shared through static fields on
 * FuturesFragment2 and MQS rather than passed as arguments.
 */
package app.depth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import app.chart.ChartHelper;
import app.chart.IndicatorSettings;
import com.talrotia.network.http.HTTPConnectController;
import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;
import app.model.QuoteDetail;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;
import app.parser.PairParser;
import app.quote.NullableTextRecord;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import com.talrotia.android.ChartActivity;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class for codes, handler, ready-state callbacks and the subscribe,
 * unsubscribe and sendQuoteRequest calls. rows is only created by initViews during onCreateView,
 * and ready only turns true in onResume, so the refresh and message paths depend on that lifecycle
 * order.
 */
public class FuturesFragment extends BaseDepthFragment implements View.OnClickListener {
	private View rootView;
	/**
	 * Scratch values reused by onMessage for the raw change and the formatted change percentage;
	 * being fields, they carry over from one map and one row to the next.
	 */
	String changeValue;
	String changePercentValue;

	private PairParser pairParser;

	/**
	 * Quote detail taken from field 119
	 */
	private QuoteDetail quoteDetail;

	/**
	 * Filled from fieldIds by initFieldIds during onCreateView. This list, not the array, is what
	 * the subscribe, unsubscribe and request calls receive. initFieldIds appends without clearing,
	 * so each call adds the ids again.
	 */
	List<String> fieldIdList = new ArrayList<String>();
	/**
	 * "119" is read by onMessage as a QuoteDetail whose ask and bid values decide when a zero ask
	 * or bid is shown as "A.O.".
	 */
	String[] fieldIds = { "1", "40", "34", "38", "36", "52", "53",
			"49", "54", "41", "42", "39", "119" };

	/**
	 * Set from R.string.futures in initViews and placed inside every month label that onMessage
	 * builds.
	 */
	public String title;
	String[] summaryFieldIds = { "34", "36", "40", "49" };
	/**
	 * The two row panels; scrolls indexes them by row number, 0 for the left panel and 1 for the
	 * right, and the same index is used for rows and codes.
	 */
	ScrollView firstScroll, secondScroll;
	ScrollView[] scrolls;
	LinearLayout firstTabLayout, secondTabLayout;
	/**
	 * Rotation hint shown by selectTab when landscape chart mode is not "1"; the animation
	 * listener raises its alpha only while the animation runs.
	 */
	ImageView rotateImage;
	Animation rotateAnimation;

	private void initFieldIds() {
		for (String fieldId : fieldIds) {
			fieldIdList.add(fieldId);
		}
	}
	/**
	 * Last formatted prices of row 0 and row 1, kept so onPremiumChanged can recompute both
	 * premiums when the reference prices change without waiting for a new quote.
	 */
	private String firstPrice = "";
	private String secondPrice = "";
	String firstSymbol = "";
	String secondSymbol = "";
	String selectedSymbol = "";

	/**
	 * onMessage copies firstRowFlag into FuturesFragment2.indexSelected for rows 0 and 1 and
	 * otherRowFlag for any later code. indexSelected then chooses two-decimal or integer rounding
	 * of the premium in updatePremium.
	 */
	private boolean firstRowFlag = false;
	public boolean otherRowFlag = false;

	/**
	 * View holders and chart state for one panel. futureSymbol and indexSymbol each hold a symbol,
	 * an interval id, a loaded series and a buffer of ticks that arrived before the series loaded.
	 */
	class RowViews {
		PremiumChartView chartView;
		IndicatorSettings futureSymbol;
		IndicatorSettings indexSymbol;
		
		/**
		 * Chart keys from IndicatorUtils.getChartKey, handed to PremiumChartView when a row chart
		 * is built or rebuilt.
		 */
		NullableTextRecord futureSpec;
		NullableTextRecord indexSpec;
		TransTextView expiryLabel, contractLabel, monthLabel, lastPriceText,
				diffText, changeText, prevCloseLabel;
		/**
		 * Per-row text built by onMessage and reset by onRefreshTick and before each map, so one
		 * row's change text never comes from the other row.
		 */
		String changeValueText;
		String changePercentText;
		String diffValue;
		ImageView arrowImage, enlargeImage;
		TransTextView volumeText, bidText, askText, prevCloseFuturesText;
		TransTextView openText, highText, lowText, noOfTradesText,
				eachValuesText;
		LinearLayout miniChartLayout;
		LinearLayout fiveMinuteChartLayout;

		RelativeLayout miniRelativeLayout;
	}

	/**
	 * Shared by both rows; lastPrice is copied into firstPrice or secondPrice, and volumeValue
	 * stays null until the first map carrying field 38.
	 */
	String lastPrice = "", tradesValue = "";
	String volumeValue = null;

	/**
	 * Always two entries once initViews has run and null before that; refreshChart and
	 * QuoteUpdateTask return early while it is null.
	 */
	RowViews[] rows;

	@Override
	public void onStartRefresh() {
		super.onStartRefresh();

		// Chart quotes are released here and refreshChart subscribes them again on each tick; the
		// field list for all codes is subscribed at once.
		unsubscribeChartQuotes();
		subscribeQuotes(codes, fieldIdList);
	}

	@Override
	public void onStopRefresh() {
		super.onStopRefresh();

		// Releases both the chart subscriptions and the field subscriptions for the current codes.
		unsubscribeChartQuotes();
		unsubscribeQuotes(codes, fieldIdList);
	}
	
	/**
	 * When AppSettings.refreshMode is "1", chart quote subscriptions for both rows are dropped before
	 * onStartRefresh subscribes again. Index subscriptions are dropped only when altIndex is
	 * false. Errors are printed so the refresh still goes ahead.
	 */
	private void unsubscribeChartQuotes() {
		if (AppSettings.refreshMode.equals("1")) {
			try {
				if (rows != null && rows.length > 1) {
					if (rows[0] != null && rows[0].futureSymbol != null) {
						ChartHelper.unsubscribeQuote(rows[0].futureSymbol.getSymbol(), rows[0].futureSymbol.getIndexId());
					}
					if (rows[1] != null && rows[1].futureSymbol != null) {
						ChartHelper.unsubscribeQuote(rows[1].futureSymbol.getSymbol(), rows[1].futureSymbol.getIndexId());
					}
					// When altIndex is true refreshChart never subscribes the index symbols, so
					// there is nothing of theirs to drop.
					if (!FuturesFragment2.instance.altIndex) {
						if (rows[0] != null && rows[0].indexSymbol != null) {
							ChartHelper.unsubscribeQuote(rows[0].indexSymbol.getSymbol(), rows[0].indexSymbol.getIndexId());
						}
						if (rows[1] != null && rows[1].indexSymbol != null) {
							ChartHelper.unsubscribeQuote(rows[1].indexSymbol.getSymbol(), rows[1].indexSymbol.getIndexId());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRefreshTick(String requestId) {
		// ready only turns true in onResume, so ticks that arrive before the first resume are
		// ignored.
		if (!ready) return;
		// reset the row values and labels
		for (int i = 0; i < 2; i++) {
			rows[i].changeValueText = "";
			rows[i].changePercentText = "";
			rows[i].diffValue = "";
			// Shows characters five to seven of indexCode, so indexCode must be at least eight
			// characters long or substring throws.
			rows[i].expiryLabel.setText(" -" + FuturesFragment2.indexCode.substring(5, 8));
			// The contract label is the first four characters of the selected option, with "*"
			// added for selections above 4; an option "ABCDEF" at selection 6 gives " -ABCD*".
			String futureCode = FuturesFragment2.futuresOptions[FuturesFragment2.selectedIndex]; 			
			if(FuturesFragment2.selectedIndex > 4)
				futureCode = futureCode.substring(0,4) + "*";
			else futureCode = futureCode.substring(0,4);
			
			rows[i].contractLabel.setText(" -" + futureCode);
		}

		// Both rows need a code; with fewer than two codes no chart is refreshed and no quote
		// request is sent.
		if (codes != null && codes.size() >= 2) {
			// The chart footer follows the selected tab, or the first code while no tab is
			// selected (-1).
			MQS.chartFooter = selectedPosition != -1 ?  codes.get(selectedPosition) : codes.get(0);

			// onResume sets needRowCharts after a content switch. Clearing it before the build
			// means the row charts are rebuilt once per switch, not on every tick.
			if (FuturesFragment2.needRowCharts) {
				FuturesFragment2.needRowCharts = false;
				
				initRowChart(0, codes.get(0), FuturesFragment2.indexCode);
				initRowChart(1, codes.get(1), FuturesFragment2.indexCode);
			}
			refreshChart(0, requestId);
			refreshChart(1, requestId);

			// Uses the same requestId as the chart subscriptions made inside refreshChart.
			sendQuoteRequest(codes, fieldIdList, requestId);
		}

	}

	/**
	 * Runs on threadPool20. Subscribes and loads the row's future series, loads the index series
	 * too when altIndex is false, then hands both series and the previous close to the chart and
	 * schedules a redraw. When altIndex is true the index series already held by indexSymbol is
	 * used.
	 */
	public void refreshChart(final int index, final String seqId) {
		MQS.threadPool20.execute(new Runnable() {
			
			@Override
			public void run() {
				if (rows == null) return;
				// futureSymbol stays null until initRowChart runs on the first tick after
				// needRowCharts is set.
				if (rows[index].futureSymbol == null) return;
				
				final String qCode = rows[index].futureSymbol.getSymbol();
				final String qIndexCode = rows[index].futureSymbol.getIndexId();
				
				PriceSeries futureSeries = null;
				PriceSeries indexSeries = null;
				// A null or empty future code skips loading, but the chart is still redrawn with
				// whatever data it holds.
				if (qCode != null && !"".equals(qCode)) {
					ChartHelper.subscribeQuote(qCode, qIndexCode, seqId);
					fetchChartData(rows[index].futureSymbol, rows[index].futureSpec);
					futureSeries = rows[index].futureSymbol.getSeries();
	
					if (!FuturesFragment2.instance.altIndex) {
						ChartHelper.subscribeQuote(rows[index].indexSymbol.getSymbol(), qIndexCode, seqId);
						fetchChartData(rows[index].indexSymbol, rows[index].indexSpec);
						// Because priceText is cleared after an index load, the previous close
						// passed to the chart below is null whenever the index line was loaded
						// here.
						FuturesFragment2.instance.priceText = null;
					}
					indexSeries = rows[index].indexSymbol.getSeries();
					rows[index].chartView.setFutureChartData(futureSeries);
					rows[index].chartView.setIndexChartData(indexSeries);
					rows[index].chartView.setPreClose(FuturesFragment2.instance.priceText);
				}
				
				rows[index].chartView.scheduleDraw();
			}
		});
	}

	/**
	 * Highlights panel key (0 left, 1 right) with a border background, padding and a small
	 * negative top margin, after restoring the previously selected panel. Selecting the panel
	 * already chosen returns at once. The other tab's tap counter is set back to 0, so its next
	 * tap selects it rather than switching page.
	 */
	void selectTab(int key) {
		if (this.selectedPosition == key) return;

		RelativeLayout.LayoutParams param;
		MQS.chartFooter = codes.get(key);
		if (!"1".equals(AppSettings.landscapeChartMode)) {
			rotateImage.setVisibility(View.VISIBLE);
			rotateImage.startAnimation(rotateAnimation);
		} else {
			rotateImage.setVisibility(View.GONE);
		}
		
		if(selectedPosition != -1)
			resetTabStyles(selectedPosition);
		selectedPosition = key;
		ScrollView target = scrolls[key];
		// Half the screen wide, the same width resetTabStyles gives an unselected panel, so the
		// two panels keep sharing the screen.
		param = new RelativeLayout.LayoutParams(MQS.screenWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
	 
		
		switch (key) {
		case 0:
			secondTabLayout.setTag(0);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case 1:
			firstTabLayout.setTag(0);
			param.addRule(RelativeLayout.RIGHT_OF, firstScroll.getId());
			break;
		}
		if (param.getRules().length > 0) {
			param.setMargins(0, -6, 0, 0);
			target.setPadding(0, 3, 0, 3);
			target.setBackgroundResource(R.drawable.rectangle4futureflow);
			target.setLayoutParams(param);
		}
	}

	@Override
	public void onMessage(Message msg) {
		// Message 100 carries the map that QuoteUpdateTask built, from a code to its field maps in
		// arrival order.
		if (msg.what == 100) {
			Map<String, Object> map;
			Map<String, ArrayList<Map<String, Object>>> result = (Map<String, ArrayList<Map<String, Object>>>) msg.obj;
			Iterator<Map.Entry<String, ArrayList<Map<String, Object>>>> iterator = result.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ArrayList<Map<String, Object>>> entry = iterator.next();
				String code = entry.getKey();
				// data list for the given code
				if (codes.contains(code)) {
					ArrayList<Map<String, Object>> dataList = entry.getValue();
					for (Iterator iterator2 = dataList.iterator(); iterator2
							.hasNext();) {
						map = (Map<String, Object>) iterator2.next();
						// The position of the matching code in codes is also the row index used
						// for rows.
						for (int i = 0; i < codes.size(); i++) {
							// indexSelected is set for every i before the code check, so the value
							// left in place is the one for the matching row.
							if(i==0 || i==1)
								FuturesFragment2.indexSelected = firstRowFlag ? true : false;
							else 
								FuturesFragment2.indexSelected = otherRowFlag ? true : false;

							String currentCode = null;
							if(codes != null && codes.size()>0){
								currentCode = codes.get(i);
							}
							
							if (currentCode == null || !code.equals(currentCode)) {
								continue;
							}
							
							// contract label with month
							if(MQS.isLanguage("en")){
								String month = "";
								String codeInit = "";
								try {
									if(currentCode.length()>4){
										month = (MQS.appResources.getStringArray(R.array.months))[Integer.valueOf(currentCode.substring(currentCode.length()-2))-1];
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								

								// Needs a code of at least three characters.
								String initFut = currentCode.substring(0, 3);
								
								// Selections below 5 label the row "F", the first three code
								// characters and the row number. Others replace the third
								// character with "H" for selection 8 or "I" for the rest and add
								// "*". For example, code "ABC2403" in row 0 at selection 8 gives
								// "FABH1* - " plus the title and the month.
								if(FuturesFragment2.selectedIndex < 5)
									rows[i].monthLabel.setText("F" + initFut + (i+1) + " - "+ title + " (" + month + ")");
								else{
									if(FuturesFragment2.selectedIndex == 8)
										codeInit = initFut.substring(0, initFut.length()-1) + "H";
									else codeInit = initFut.substring(0, initFut.length()-1) + "I";
									
									rows[i].monthLabel.setText("F" + codeInit + (i+1) + "* - "+ title + " (" + month + ")");
								}
							}
							else{
								// Other languages show the month as a number followed by a fixed
								// suffix character; Integer.valueOf drops a leading zero, so "03"
								// becomes "3".
								String month = "";
								String initFut = currentCode.substring(0, 3);
								try {
									if(currentCode.length()>4){
										month = Integer.valueOf(currentCode.substring(currentCode.length()-2)) + "\u6708";
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if(FuturesFragment2.selectedIndex < 5)
									rows[i].monthLabel.setText("F" + initFut + (i+1) + " - "+ title + " (" + month + ")");
								else {
									String codeInit = "";
									if(FuturesFragment2.selectedIndex == 8)
										codeInit = initFut.substring(0, initFut.length()-1) + "H";
									else codeInit = initFut.substring(0, initFut.length()-1) + "I";
									rows[i].monthLabel.setText("F" + codeInit + (i+1) + "* - "+ title + " (" + month + ")");
								}
							}
							// Cleared per map so that a map without fields 40 and 36 leaves both
							// empty and the change text untouched.
							rows[i].changeValueText = "";
							rows[i].changePercentText = "";
							
							// change value
							if (map.containsKey("40")) {
	 
								// A positive change gets a "+" prefix and any other value is shown
								// as formatPrice returns it. Text that Double.valueOf cannot parse
								// is printed and leaves the change empty.
								changeValue = map.get("40") == null ? ""	: String.valueOf(map.get("40"));
								try {							
									rows[i].changeValueText = changeValue
											.equals("") ? ""
											: Double.valueOf(changeValue) > 0.0 ? "+"
													+ (!FuturesFragment2.indexSelected ? formatPrice(changeValue) : (FuturesFragment2.indexSelected ? formatPrice(changeValue): formatPrice(changeValue)))
													: (!FuturesFragment2.indexSelected ? formatPrice(changeValue) : (FuturesFragment2.indexSelected ? formatPrice(changeValue) : formatPrice(changeValue)));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// change percentage
							if (map.containsKey("36")) {

								// Field 36 must arrive as a Double; it is cast before the try
								// block, so another type is not caught here.
								changePercentValue = map.get("36") == null ? "": StockFormatter.formatFixedDecimals(3,
												(Double) map.get("36"));
								try {
									// A positive percentage is wrapped as "(+value%)" and any
									// other value as "(value%)".
									rows[i].changePercentText = changePercentValue
											.equals("") ? ""
											: "("
													+ (changePercentValue
															.equals("") ? ""
															: Double.valueOf(changePercentValue) > 0.0 ? "+"
																	+ changePercentValue
																	: changePercentValue)
													+ "%)";
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// Only written when there is something to show, so a map with neither
							// field keeps the previous change text.
							if (!rows[i].changeValueText.equals("")
									|| !rows[i].changePercentText.equals("")) {
								rows[i].changeText.setText(rows[i].changeValueText+"  "
										+ rows[i].changePercentText);
							}

							// The price is also stored per row for onPremiumChanged. Its colour,
							// arrow drawable and arrow visibility come from PriceColorHelper as
							// styles 0, 1 and 2, keyed on the sign of the change in field 40.
							if (map.containsKey("34")) {
								lastPrice = FuturesFragment2.indexSelected ? (map.get("34") == null ? "": formatPrice(String.valueOf(map.get("34")))): (map.get("34") == null ? "": formatPrice(String.valueOf(map.get("34"))));
								if (i == 0) {
									firstPrice = lastPrice;
								} else {
									secondPrice =  lastPrice;
								}

								String rawChange = map.get("40") == null ? "" :String.valueOf(map.get("40"));
																
								rows[i].lastPriceText.setText(lastPrice);
								double changeAmount = 0.0;
								try {
									// An empty or unparseable change leaves changeAmount at 0.0,
									// which picks the unchanged style.
									String formattedChange = FuturesFragment2.indexSelected ? (rawChange.equals("") ? "" : formatPrice(rawChange))
															: (rawChange.equals("") ? "" : formatPrice(rawChange));
									if(!"".equals(formattedChange))
										changeAmount = Double.valueOf(formattedChange);
								} catch (Exception e) {
									e.printStackTrace();
								}

								int[] styles = PriceColorHelper.getChangeStyle(MQS.appContext, changeAmount);
								rows[i].lastPriceText.setTextColor(styles[0]);
								rows[i].arrowImage.setBackgroundResource(styles[1]);
								rows[i].arrowImage.setVisibility(styles[2]);
	
								// The premium compares this price with FuturesFragment2.price,
								// falling back to fallbackPrice; an empty price hides the premium
								// text.
								if (!lastPrice.equals("")) {
									updatePremium(lastPrice, FuturesFragment2.price, FuturesFragment2.fallbackPrice, i);
								} else {
									rows[i].diffText.setVisibility(View.INVISIBLE);
								}
							}

							// volume
							if (map.containsKey("38")) {
								// volumeValue and tradesValue are fields shared by both rows and by later
								// messages. The average below may therefore use a value left from
								// an earlier map when this map lacks field 38.
								volumeValue = map.get("38") == null ? "" : String.valueOf(map.get("38"));
								rows[i].volumeText.setText(map.get("38") == null ? "" : String.valueOf(map.get("38")));
							}

							// number of trades
							if (map.containsKey("39")) {
								// The trade count goes through formatPrice, so for codes not
								// starting with "VHS" it is rounded to a whole number before the
								// average below divides by it.
								tradesValue = map.get("39") == null ? "" : formatPrice(String.valueOf(map.get("39")));
								rows[i].noOfTradesText.setText(tradesValue);
							}

							// average value per trade
							if(map.containsKey("39")){
								// The average is field 38 divided by the formatted field 39; for
								// example, "1500" / "3" gives 500 at three decimals. A trade count of
								// "0" is skipped to avoid dividing by zero.
								if (volumeValue != null && !volumeValue.equals("") && !tradesValue.equals("") && !tradesValue.equals("0") ) {
									String eachVal = "";
									try {
										double volumeNum = Double.valueOf(volumeValue);
										double tradesNum = Double.valueOf(tradesValue);
										eachVal = StockFormatter.formatFixedDecimals(3, volumeNum/tradesNum);	
									} catch (Exception e) {
										e.printStackTrace();
									}
	
									rows[i].eachValuesText.setText(eachVal);
								} else {
									rows[i].eachValuesText.setText("");
								}
							}
							// quote detail
							if (map.containsKey("119")) {
								// Read before fields 52 and 53, so a map that carries both its
								// detail and its prices uses its own detail. Otherwise the detail
								// left from an earlier map is used.
								quoteDetail = map.get("119") == null ? new QuoteDetail(): (QuoteDetail) map.get("119");
							}
							// ask
							if (map.containsKey("52")) {
								String askPrice = map.get("52") == null ? ""
										: String.valueOf(map.get("52"));
								// formatFieldValue shows "A.O." for a zero ask while the detail's
								// ask value is a positive whole number.
								rows[i].askText.setText(formatFieldValue(askPrice, quoteDetail == null ? null : quoteDetail.getAskValue()));
							}

							// bid
							if (map.containsKey("53")) {
								String bidPrice = map.get("53") == null ? ""	: String.valueOf(map.get("53"));
								rows[i].bidText.setText(formatFieldValue(bidPrice, quoteDetail == null ? null : quoteDetail.getBidValue()));
							}

							// previous close
							if (map.containsKey("49")) {
								// Open, high, low and previous close are all passed through
								// formatPrice, so their decimals follow the market prefix of the
								// first code.
								String prevPrice = FuturesFragment2.indexSelected ? (map.get("49") == null ? ""
										: formatPrice(String.valueOf(map.get("49")))): (map.get("49") == null ? "" : formatPrice(String.valueOf(map.get("49"))));
								rows[i].prevCloseFuturesText.setText(prevPrice);
							}

							// open
							if (map.containsKey("54")) {
								if(FuturesFragment2.indexSelected)
									rows[i].openText.setText(map.get("54") == null ? "" : formatPrice(String.valueOf(map.get("54"))));
								else
									rows[i].openText.setText(map.get("54") == null ? "" : formatPrice(String.valueOf(map.get("54"))));
							}

							// high
							if (map.containsKey("41")) {
								if(FuturesFragment2.indexSelected)
									rows[i].highText.setText(map.get("41") == null ? "" : formatPrice(String.valueOf(map.get("41"))));
								else
									rows[i].highText.setText(map.get("41") == null ? "" : formatPrice(String.valueOf(map.get("41"))));
							}

							// low
							if (map.containsKey("42")) {
								if(FuturesFragment2.indexSelected){
									rows[i].lowText.setText(map.get("42") == null ? "" : formatPrice(String.valueOf(map.get("42"))));
								} else
									rows[i].lowText.setText(map.get("42") == null ? "" : formatPrice(String.valueOf(map.get("42"))));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The rounding depends on the first three characters of codes.get(0), not on the code the
	 * value belongs to. "VHS" gives two decimals and any other prefix a whole number. Null or
	 * empty input returns "", and a null or empty first code returns the price unchanged.
	 */
	public String formatPrice(String price) {
		if (price != null && !price.equals("")) {
			if (codes.get(0) != null && !codes.get(0).equals("")) {
				String markettype = codes.get(0).substring(0, 3);
				if (markettype.equals("VHS")) {
					price = StockFormatter.roundToTwoDecimals(price);
				} else
					price = StockFormatter.roundToWholeNumber(price);
			}
			return price;
		} else
			return "";
	}

	/**
	 * Parses str as a double. When it is zero and val is a numeric string whose long value is
	 * above 0, returns "A.O."; otherwise formatPrice handles str. For example str "0" with val
	 * "25" gives "A.O.", and str "0" with val "0" gives formatPrice("0"). Text that is not a
	 * number throws from parseDouble to the caller.
	 */
	public String formatFieldValue(String str, String val) {
		Double dblStr = null;
		if (str != null && !str.equals("")) {
			dblStr = Double.parseDouble(str);
		}
		if (dblStr != null && (dblStr == 0.0 || dblStr == 0.00 || dblStr == 0.000)) {
			if (val != null && val.length() > 0 && NumberParser.isNumeric(val)) {
				if (Long.parseLong(val) > 0) {
					return "A.O.";
				}
			}
		}
		return formatPrice(str);
	}
	
	/**
	 * -1 means no tab is selected; selectTab and miniChartClickListener change it.
	 */
	int selectedPosition = -1;

	/**
	 * Puts each listed panel back to a plain half-screen layout with no margin, padding or
	 * background and sets its tag to 0. Panel 1 stays to the right of panel 0, and keys other than
	 * 0 and 1 are ignored.
	 */
	void resetTabStyles(int... key) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(MQS.screenWidth / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);

		for (int i : key) {
			RelativeLayout.LayoutParams tabParam;
			switch (i) {
			case 0:
				tabParam = new RelativeLayout.LayoutParams(param);
				tabParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tabParam.setMargins(0, 0, 0, 0);
				firstScroll.setPadding(0,0,0,0);
				firstScroll.setBackgroundDrawable(null);
				firstScroll.setLayoutParams(tabParam);
				firstScroll.setTag(0);
				break;
			case 1:
				tabParam = new RelativeLayout.LayoutParams(param);
				tabParam.addRule(RelativeLayout.RIGHT_OF,firstScroll.getId());
				tabParam.setMargins(0, 0, 0, 0);
				secondScroll.setPadding(0,0,0,0);
				secondScroll.setBackgroundDrawable(null);
				secondScroll.setLayoutParams(tabParam);
				secondScroll.setTag(0);
				break;
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sets the shared title on FuturesFragment2 before the layout is inflated.
		FuturesFragment2.futuresTitle.setText(MQS.appResources
				.getString(R.string.futures));

		rootView = inflater.inflate(R.layout.futures_relative, null);

		// initFieldIds must run before any refresh so the subscriptions carry the field list;
		// initViews creates rows, which the loop below reads.
		initFieldIds();
		initViews();

		for (int i = 0; i < rows.length; i++) {
			final int index = i;
			// Posted to the view's message queue, so the scaling runs after onCreateView has
			// returned.
			rows[0].fiveMinuteChartLayout.post(new Runnable() {
	            public void run() {
	            	QuoteHelper.scaleLayoutParams(rows[index].fiveMinuteChartLayout);
	              }
	        });
		}
		
		return rootView;
	}

	/**
	 * Both panels include the same layout, so each lookup runs inside its own scroll view to reach
	 * the right row's view. Bid and ask are sized to a quarter of the screen width, half of each
	 * panel.
	 */
	private void initViews() {
		pairParser = PairParser.getInstance();

		title = MQS.appResources.getString(R.string.futures).toString();

		firstScroll = (ScrollView)rootView.findViewById(R.id.include1);
		secondScroll = (ScrollView)rootView.findViewById(R.id.include2);
		
		scrolls = new ScrollView[]{firstScroll, secondScroll};
		
		firstTabLayout = (LinearLayout) rootView.findViewById(R.id.include_one_onclick);
		secondTabLayout = (LinearLayout) rootView.findViewById(R.id.include_two_onclick);
		// Both panels start unselected, with no border and no margin.
		resetTabStyles(0, 1);
		
		rotateImage = (ImageView) rootView.findViewById(R.id.rotate);
		// Alpha 0 keeps the hint invisible until the animation starts; the listener raises it to
		// 200 for the run and drops it back to 0 when it ends.
		rotateImage.setAlpha(0);
		rotateAnimation = AnimationUtils.loadAnimation(MQS.mainActivity, R.anim.my_rotate_action);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				rotateImage.setAlpha(200);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				rotateImage.setAlpha(0);
			}
		});
		
		rows = new RowViews[2];
		rows[0] = new RowViews();
		rows[1] = new RowViews();
		for (int i = 0; i < 2; i++) {
			rows[i].changeValueText = "";
			rows[i].changePercentText = "";
			// A single space, which updatePremium treats as no text to wrap in a span.
			rows[i].diffValue = " ";
			rows[i].contractLabel = (TransTextView) scrolls[i].findViewById(R.id.five_fhsi);
			rows[i].expiryLabel = (TransTextView) scrolls[i].findViewById(R.id.five_hsi);
			rows[i].changeText = (TransTextView) scrolls[i].findViewById(R.id.change_changeper);
			rows[i].prevCloseLabel = (TransTextView) scrolls[i].findViewById(R.id.previousclose);
			rows[i].enlargeImage = (ImageView) scrolls[i].findViewById(R.id.enlargeImage);
			rows[i].monthLabel = (TransTextView) scrolls[i].findViewById(R.id.month);
			rows[i].arrowImage = (ImageView) scrolls[i].findViewById(R.id.arrow_img);
			rows[i].lastPriceText = (TransTextView) scrolls[i].findViewById(R.id.nominal);
			rows[i].diffText = (TransTextView) scrolls[i].findViewById(R.id.quote);
			rows[i].volumeText = (TransTextView) scrolls[i].findViewById(R.id.volume);
			rows[i].bidText = (TransTextView) scrolls[i].findViewById(R.id.bid);
			rows[i].askText = (TransTextView) scrolls[i].findViewById(R.id.ask);
			rows[i].prevCloseFuturesText = (TransTextView) scrolls[i].findViewById(R.id.previousclose_futures);
			rows[i].openText = (TransTextView) scrolls[i].findViewById(R.id.open_futures);
			rows[i].highText = (TransTextView) scrolls[i].findViewById(R.id.high_futures);
			rows[i].lowText = (TransTextView) scrolls[i].findViewById(R.id.low_futures);
			rows[i].noOfTradesText = (TransTextView) scrolls[i].findViewById(R.id.nooftrchart_values);
			rows[i].eachValuesText = (TransTextView) scrolls[i].findViewById(R.id.each_values);
			rows[i].miniChartLayout = (LinearLayout) scrolls[i].findViewById(R.id.mini_chart);
			rows[i].miniRelativeLayout = (RelativeLayout) scrolls[i].findViewById(R.id.mini_relat);
			rows[i].fiveMinuteChartLayout = (LinearLayout) scrolls[i].findViewById(R.id.fiveminutechart_main);
			rows[i].bidText.applySize(MQS.screenWidth/4, 0);
			rows[i].askText.applySize(MQS.screenWidth/4, 0);
		}

		LinearLayout rowMiniChart = (LinearLayout) firstScroll.findViewById(R.id.mini_chart);
		LinearLayout parentRowView = (LinearLayout) firstScroll.findViewById(R.id.include_up);
		LinearLayout rowMiniChart2 = (LinearLayout) secondScroll.findViewById(R.id.mini_chart);

		LinearLayout parentRowView2 = (LinearLayout) secondScroll.findViewById(R.id.include_up);
		
		// Chart shortcuts are wired only when landscapeChartMode is "1". They open ChartActivity for the
		// row's future at interval "I5".
		if ("1".equals(AppSettings.landscapeChartMode)) {

			rows[0].enlargeImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row's own future symbol becomes the chart footer, so the chart opens on
					// the tapped row and not on the selected tab.
					if(rows[0].futureSymbol.getSymbol() != null)
						MQS.chartFooter = rows[0].futureSymbol.getSymbol();
					if ("1".equals(AppSettings.landscapeChartMode)) {
						Intent intent = new Intent(MQS.mainActivity, ChartActivity.class);
						intent.putExtra("code", MQS.chartFooter);
						intent.putExtra("interval", "I5");
						intent.putExtra("isForFuture", true);
						startActivity(intent);
					}

				}

			});
			rowMiniChart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(rows[0].futureSymbol.getSymbol() != null)
						MQS.chartFooter = rows[0].futureSymbol.getSymbol();
					if ("1".equals(AppSettings.landscapeChartMode)) {
						Intent intent = new Intent(MQS.mainActivity, ChartActivity.class);
						intent.putExtra("code", MQS.chartFooter);
						intent.putExtra("interval", "I5");
						intent.putExtra("isForFuture", true);
						startActivity(intent);
					}
				}

			});

			rows[1].enlargeImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(rows[1].futureSymbol.getSymbol() != null)
						MQS.chartFooter = rows[1].futureSymbol.getSymbol();
					if ("1".equals(AppSettings.landscapeChartMode)) {
						Intent intent = new Intent(MQS.mainActivity, ChartActivity.class);
						intent.putExtra("code", MQS.chartFooter);
						intent.putExtra("interval", "I5");
						intent.putExtra("isForFuture", true);
						startActivity(intent);
					}

				}

			});
			// The whole row area uses miniChartClickListener, whose include_up case switches to
			// page 1 in portrait.
			parentRowView.setOnClickListener(miniChartClickListener);
			rowMiniChart2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(rows[1].futureSymbol.getSymbol() != null)
						MQS.chartFooter = rows[1].futureSymbol.getSymbol();
					if ("1".equals(AppSettings.landscapeChartMode)) {
						Intent intent = new Intent(MQS.mainActivity, ChartActivity.class);
						intent.putExtra("code", MQS.chartFooter);
						intent.putExtra("interval", "I5");
						intent.putExtra("isForFuture", true);
						startActivity(intent);
					}

				}

			});
			parentRowView2.setOnClickListener(miniChartClickListener);

			}

		// the tag counts taps: the first selects the tab, the second switches content
		firstTabLayout.setTag(0);
		secondTabLayout.setTag(0);

		firstTabLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In landscape chart mode the tabs ignore taps, since the chart shortcuts take
				// over.
				if("1".equals(AppSettings.landscapeChartMode))
					return;
				
				// First tap selects the tab and raises its counter to 1. A later tap in portrait
				// saves the spinner position, sets switchingContent for onResume and switches to
				// page 1. The counter stays at 1 until selectTab on the other tab sets it back to
				// 0.
				int count = (Integer)v.getTag();
				if (count == 0) {
					selectTab(0);
					v.setTag(++count);
				} else if (count == 1 && MQS.isPortrait){
					FuturesFragment2.selectedIndex = FuturesFragment2.instance.indexSpinner.getSelectedItemPosition();
					FuturesFragment2.switchingContent = true;
					MQS.currentFragment.switchPage(1);
				}
					
			}

		});

		secondTabLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if("1".equals(AppSettings.landscapeChartMode)) 
					return;
				
				int count = (Integer)v.getTag();
				if (count == 0) {
					selectTab(1);
					v.setTag(++count);
				} else if (count == 1 && MQS.isPortrait) {
					FuturesFragment2.selectedIndex = FuturesFragment2.instance.indexSpinner.getSelectedItemPosition();
					FuturesFragment2.switchingContent = true;
					MQS.currentFragment.switchPage(1);
				}
					
			}

		});
	}

	/**
	 * Turned on by onResume and read by onRefreshTick to skip ticks that arrive before the views
	 * are ready.
	 */
	public boolean ready = false;
	/**
	 * For the mini chart, tag 3 picks row 0 and tag 4 row 1, and any other tag keeps the current
	 * selectedPosition. The tag must hold an Integer for the cast to work. The include_up case
	 * switches to page 1 in portrait.
	 */
	View.OnClickListener miniChartClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mini_chart:
				int count = (Integer)v.getTag();
				if (count == 3)
				{
					selectedPosition = 0;
				}else if(count == 4){
					selectedPosition = 1;
				}
				if(codes != null && codes.size()>0){
					MQS.chartFooter = codes.get(selectedPosition);
				}
				if ("1".equals(AppSettings.landscapeChartMode)) {
					Intent intent = new Intent(MQS.mainActivity, ChartActivity.class);
					intent.putExtra("code", MQS.chartFooter);
					intent.putExtra("interval", "I5");
					intent.putExtra("isForFuture", true);
					startActivity(intent);
				}
				break;
			case R.id.include_up:
				if (MQS.isPortrait) {
					FuturesFragment2.switchingContent = true;
					MQS.currentFragment.switchPage(1);
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Landscape is allowed only while this fragment is resumed; onPause turns it off again.
		MQS.isLandscapeAllowed = true;
		 
		ready = true;
		// After a tab tap switched content, both rows are cleared. needRowCharts is set before
		// subscribeFutures so the next tick builds charts for the new codes.
		if (FuturesFragment2.switchingContent) {
			FuturesFragment2.switchingContent = false;
			FuturesFragment2.needRowCharts = true;
			clearRow(0);
			clearRow(1);
			FuturesFragment2.instance.subscribeFutures();
		}
		 
		// Enlarge icons and the hint toast appear only in landscape chart mode, matching the
		// listeners that initViews wires in that mode.
		if ("1".equals(AppSettings.landscapeChartMode)) {
			Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.jump_to_chart), Toast.LENGTH_LONG).show();
			rows[0].enlargeImage.setVisibility(View.VISIBLE);
			rows[1].enlargeImage.setVisibility(View.VISIBLE);
		} else {
			rows[0].enlargeImage.setVisibility(View.GONE);
			rows[1].enlargeImage.setVisibility(View.GONE);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MQS.isLandscapeAllowed = false;
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Premium is the last price minus a reference price. Selections below 5, or any selection
	 * while MQS.refreshInterval is non-zero, prefer basePrice and fall back to fallbackPrice.
	 * Otherwise only fallbackPrice is used. With no reference, the text is hidden and the difference
	 * stays 0.
	 */
	private void updatePremium(String lastPrice, Double basePrice,Double fallbackPrice, int rowNo) {
		// Made visible first; the branches below hide it again when no reference price exists.
		rows[rowNo].diffText.setVisibility(View.VISIBLE);
		double lastPriceDbl = 0.0;
		double diffVal = 0.0;
		String diffValue = "";
		try {
			// Example: last price "100.5" with basePrice 98.0 gives diffVal 2.5, a positive
			// premium.
			if (FuturesFragment2.selectedIndex < 5) {
				if (basePrice != null){
					lastPriceDbl = Double.valueOf(lastPrice);
					diffVal = lastPriceDbl - basePrice;
				}
				else if (fallbackPrice != null) {
					lastPriceDbl = Double.valueOf(lastPrice);
					diffVal = lastPriceDbl - fallbackPrice;
				} else
					rows[rowNo].diffText.setVisibility(View.INVISIBLE);
			} 
			else
			{
				// With selections of 5 and above and a zero refresh interval, basePrice is
				// ignored.
				if (MQS.refreshInterval == 0) {

					if (fallbackPrice == null) {
						rows[rowNo].diffText.setVisibility(View.INVISIBLE);
						diffVal = 0.0;
					} else {
						lastPriceDbl = Double.valueOf(lastPrice);
						diffVal = lastPriceDbl - fallbackPrice;
					}

				} else {
					if (basePrice != null){
						lastPriceDbl = Double.valueOf(lastPrice);
						diffVal = lastPriceDbl - basePrice;
					}
					else if (fallbackPrice != null) {
						lastPriceDbl = Double.valueOf(lastPrice);
						diffVal = lastPriceDbl - fallbackPrice;
					} else
						rows[rowNo].diffText.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
		}
		// Two-decimal rounding when indexSelected is true, integer rounding otherwise. A last
		// price that fails to parse leaves diffVal at 0 and shows a zero premium.
		diffValue = FuturesFragment2.indexSelected ? StockFormatter.roundToTwoDecimals(String.valueOf(diffVal)) : StockFormatter.roundToInteger(String.valueOf(diffVal));
		double diffDbl = 0.0;
		try {
			diffDbl = diffValue.equals("") ? 0.0 : Double.valueOf(diffValue);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		int[] styles = PriceColorHelper.getChangeStyle(MQS.appContext, diffDbl);

		// English shows the sign explicitly after the high or low label. Other languages strip the
		// sign and rely on the label alone.
		if (diffDbl > 0) {
			rows[rowNo].diffValue = (MQS.appResources
					.getString(R.string.water_high)) + " "
					+ (MQS.isLanguage("en") ? (diffValue.startsWith("+") ? diffValue : "+"+diffValue) : (diffValue.startsWith("+") ? diffValue
							.substring(1) : diffValue));
		} else if (diffDbl < 0) {
			rows[rowNo].diffValue = (MQS.appResources
					.getString(R.string.water_low))
					+ " "
					+ (MQS.isLanguage("en") ? (diffValue.startsWith("-") ? diffValue : "-"+diffValue) : (diffValue
							.startsWith("-") ? diffValue.substring(1)
							: diffValue));
		} else {
			// A zero difference shows the premium label followed by " 0".
			rows[rowNo].diffValue = MQS.appResources
					.getString(R.string.water_premium) + " 0";
		}

		SpannableString spannableString = null;
		// The colour seen on screen is set through setTextColor with styles[0], because the text
		// is passed as a plain string.
		if (!rows[rowNo].diffValue.equals("") && styles != null) {
			if (!rows[rowNo].diffValue.equals(" ")) {
				spannableString = new SpannableString(rows[rowNo].diffValue);
			}

			spannableString.setSpan(
					new ForegroundColorSpan(styles[0]),
					spannableString.length() - rows[rowNo].diffValue.length(),
					spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			rows[rowNo].diffText.setText(spannableString.toString());
			rows[rowNo].diffText.setTextColor(styles[0]);
		} else {
			rows[rowNo].diffText.setText(rows[rowNo].diffValue);
		}

	}

	@Override
	public void onDataReceived(List<QuoteItem> data) {
		// Copies of codes and data go to the task, so changes the caller makes to those lists
		// afterwards do not reach the running task.
		QuoteUpdateTask task = new QuoteUpdateTask();
		task.setCodes(codes);
		task.setData(data);
		MQS.quoteExecutor.execute(task);
	}
	
	/**
	 * Runs on quoteExecutor. Merges each field map into the matching chart series, groups the maps
	 * for codes in its copy of codes, redraws the rows that got chart data and posts the grouped
	 * maps to handler for the view update.
	 */
	class QuoteUpdateTask implements Runnable {
    	private List<String> codes;
    	private List<QuoteItem> data;
    	
    	private void setCodes(List<String> codes) {
    		this.codes = new ArrayList<String>(codes);
    	}
    	
    	private void setData(List<QuoteItem> data) {
    		this.data = new ArrayList<QuoteItem>(data);
    	}
    	

		@Override
		public void run() {
			// One flag per row and line, so only charts whose series received a tick are redrawn.
			boolean firstFutureUpdated = false;
			boolean firstIndexUpdated = false;
			boolean secondFutureUpdated = false;
			boolean secondIndexUpdated = false;
			
			Map<String, ArrayList<Map<String, Object>>> result = new HashMap<String, ArrayList<Map<String, Object>>>();
			for (QuoteItem qi : data) {
				if (qi instanceof QuoteGroup) {
					QuoteGroup qg = (QuoteGroup) qi ;
					List<QuoteField> fields = qg.getFields();
					
					// Returning here also skips message 100, so no quote text is updated for this
					// batch.
					if (rows == null) return;
					
					// Repeated for every group; subscribeSymbol acts only while the shared
					// subscription set is empty.
					subscribeSymbol(rows[0].futureSymbol);
					subscribeSymbol(rows[1].futureSymbol);
					subscribeSymbol(rows[0].indexSymbol);
					subscribeSymbol(rows[1].indexSymbol);
					
					for (QuoteField qf : fields) {
						Map<String, Object> map = qf.getValues();
						String code = qf.getCode();
						
						// |= keeps a flag true once any field in the batch reached that series.
						firstFutureUpdated |= tryPushRecord(code, map, rows[0].futureSymbol, rows[0].futureSpec);
						secondFutureUpdated |= tryPushRecord(code, map, rows[1].futureSymbol, rows[1].futureSpec);
						
						// Index ticks are merged only when altIndex is false, matching
						// refreshChart, which loads the index series only then.
						if (!FuturesFragment2.instance.altIndex) {
							firstIndexUpdated |= tryPushRecord(code, map, rows[0].indexSymbol, rows[0].indexSpec);
							secondIndexUpdated |= tryPushRecord(code, map, rows[1].indexSymbol, rows[1].indexSpec);
						}
						
						// Maps are grouped per code in arrival order, so onMessage applies later
						// maps after earlier ones; two maps for one code give a list of two.
						if (codes.contains(code)) {
							ArrayList<Map<String, Object>> collected = null;
							if (result.containsKey(code)) {
								collected = result.get(code);
								collected.add(map);
							}
							if (collected == null) {
								collected = new ArrayList<Map<String, Object>>();
								collected.add(map);
								result.put(code, collected);
							}
						}
						
					}
				}
			}
			
			// The index series is handed over again only when it changed; the future series is
			// always handed over before the redraw.
			if (firstFutureUpdated || firstIndexUpdated) {
				if (rows[0].chartView != null) {
					if (firstIndexUpdated) {
						rows[0].chartView.setIndexChartData(rows[0].indexSymbol.getSeries());
					}
					rows[0].chartView.setFutureChartData(rows[0].futureSymbol.getSeries());
					rows[0].chartView.scheduleDraw();
				}
			}
			if (secondFutureUpdated || secondIndexUpdated) {
				if (rows[1].chartView != null) {
					if (secondIndexUpdated) {
						rows[1].chartView.setIndexChartData(rows[1].indexSymbol.getSeries());
					}
					rows[1].chartView.setFutureChartData(rows[1].futureSymbol.getSeries());
					rows[1].chartView.scheduleDraw();
				}
			}
			
			
			// Sent even when result is empty; onMessage then finds no code to update.
			Message msg = Message.obtain();
			msg.what = 100;
			msg.obj = result;
			handler.sendMessage(msg);
		}
		
		
	}

	/**
	 * Selections above 4 label the previous close "T"; others use the futures previous-close
	 * string.
	 */
	@Override
	public void updatePreCloseLabel(int selectedIndex) {
		for (int i = 0; i < 2; i++) {
			rows[i].prevCloseLabel.setText(selectedIndex > 4 ? "T" : MQS.appResources.getString(R.string.previousclose_futures) );
		}
	}
	
	@Override
	public void clearRow(int rowNo) {
		// Sends the empty message 100002 through the shared handler before blanking the row's text
		// and arrow. The premium text is emptied but its visibility is left as it was.
		handler.sendEmptyMessage(100002);
		rows[rowNo].monthLabel.setText("");
		rows[rowNo].arrowImage.setBackgroundDrawable(null);
		rows[rowNo].lastPriceText.setText("");
		rows[rowNo].diffText.setText("");
		rows[rowNo].volumeText.setText("");
		rows[rowNo].bidText.setText("");
		rows[rowNo].askText.setText("");
		rows[rowNo].prevCloseFuturesText.setText("");
		rows[rowNo].openText.setText("");
		rows[rowNo].highText.setText("");
		rows[rowNo].lowText.setText("");
		rows[rowNo].noOfTradesText.setText("");
		rows[rowNo].eachValuesText.setText("");
		rows[rowNo].changeText.setText("");
		
	}

	@Override
	public void onPremiumChanged(Double premium, Double uiPrice) {
		super.onPremiumChanged(premium, uiPrice);
		String[] rowPrices = {firstPrice, secondPrice};
		
		for (int i = 0; i < 2; i++) {
			if (rowPrices[i] == null || "".equals(rowPrices[i])) continue;
			
			updatePremium(rowPrices[i], premium, uiPrice, i); 
		}
	}
	
	/**
	 * Only rows that already have a chart view are updated.
	 */
	public void setPreClose(String price) {
		if(rows[0]!=null && rows[0].chartView!=null){
			rows[0].chartView.setPreClose(price);
			rows[0].chartView.scheduleDraw();
		}
		if(rows[1]!=null && rows[1].chartView!=null){
			rows[1].chartView.setPreClose(price);
			rows[1].chartView.scheduleDraw();
		}
	}

	/**
	 * Replaces the row's chart view on the calling thread, then loads the future series on
	 * threadPool20. The index line is not given data here; only ticks merged by QuoteUpdateTask
	 * can set it.
	 */
	public void rebuildChart(final int index) {
		rows[index].chartView = new PremiumChartView(MQS.appContext, rows[index].futureSpec, rows[index].indexSpec, null, null, FuturesFragment2.instance.priceText);
		rows[index].miniChartLayout.removeAllViews();
		rows[index].miniChartLayout.addView(rows[index].chartView);
		
		MQS.threadPool20.submit(new Runnable() {
			
			@Override
			public void run() {
				fetchChartData(rows[index].futureSymbol, rows[index].futureSpec);
				rows[index].chartView.setFutureChartData(rows[index].futureSymbol.getSeries());
				rows[index].chartView.setPreClose(FuturesFragment2.instance.priceText);
				rows[index].chartView.scheduleDraw();
			}
		});
	}
	
	/**
	 * Clears the buffered ticks, loads the series and sets it, then replays under the same lock
	 * tryPushRecord takes. Ticks that arrived during the load are merged in arrival order. Ticks
	 * arriving while an older series is still set go straight into that older series.
	 */
	private void fetchChartData(IndicatorSettings setup, NullableTextRecord rawSpec) {
		String symbol = setup.getSymbol();
		String index = setup.getIndexId();
		HTTPConnectController.ReqTypeOfChart cacheKey = ChartHelper.getChartType(symbol);
		
		setup.records.clear();
		// cacheKey comes from ChartHelper.getChartType for the symbol. buildSeries can return
		// null, and non-streaming users keep that null, so later ticks are buffered.
		PriceSeries data = IndicatorUtils.buildSeries(symbol, ChartHelper.buildChartRequest(symbol, index, cacheKey, true), index);
		// For a streaming user, a missing series becomes an empty one. tryPushRecord then merges
		// later ticks directly instead of buffering them against a null series.
		if (MQS.isStreamingUser() && data == null) {
			data = new PriceSeries();
			data.setDates(new ArrayList<>());
			data.setOpen(new ArrayList<>());
			data.setHigh(new ArrayList<>());
			data.setLow(new ArrayList<>());
			data.setClose(new ArrayList<>());
			data.setVolumes(new ArrayList<>());
		}
		setup.setSeries(data);
		// apply the tick records that arrived before the series was loaded
		synchronized (setup) {
			// With no series the buffered ticks are kept, but the next call clears them before
			// loading.
			if (data != null && !setup.records.isEmpty()) {
				for (int i = 0; i < setup.records.size(); i++) {
					pushToChart(symbol, setup.records.get(i), setup, rawSpec);
				}
				setup.records.clear();
			}
		}
	}
	
	/**
	 * Both rows use the same indexCode for their index line, and both symbols use "I5" as their
	 * interval id. The series stay null until refreshChart loads them, so ticks until then are
	 * buffered.
	 */
	private void initRowChart(int i, String futureCode, String indexCode) {
		rows[i].futureSymbol = new IndicatorSettings();
		rows[i].futureSymbol.setSymbol(futureCode);
		rows[i].futureSymbol.setIndexId("I5");
		rows[i].futureSpec = IndicatorUtils.getChartKey(futureCode);
		rows[i].indexSymbol = new IndicatorSettings();
		rows[i].indexSymbol.setSymbol(indexCode);
		rows[i].indexSymbol.setIndexId("I5");
		rows[i].indexSpec = IndicatorUtils.getChartKey(indexCode);
		
		rows[i].chartView = new PremiumChartView(MQS.appContext, rows[i].futureSpec, rows[i].indexSpec, null, null, FuturesFragment2.instance.priceText);
		rows[i].miniChartLayout.removeAllViews();
		rows[i].miniChartLayout.addView(rows[i].chartView);
	}
	
	public void pushToChart(String symbol, Map<String, Object> map, IndicatorSettings setup, NullableTextRecord spec) {
		// Merges the tick into the setup's loaded series under its interval id.
		IndicatorUtils.mergeHistory(map, setup.getIndexId(), symbol, setup.getSeries(), false);
	}

	/**
	 * Merges a tick into the chart only when the code matches this symbol and the map carries an
	 * "I5" entry. If the series is not loaded yet, the tick is buffered in records instead. The
	 * lock on settings is the same one fetchChartData takes, so buffering and replay never overlap.
	 * Returns true only when the tick reached a live series.
	 */
	private boolean tryPushRecord(String code, Map<String, Object> map, IndicatorSettings settings, NullableTextRecord spec) {
		boolean updated = false;
		// initRowChart sets every interval id to "I5", so both checks look at the same key and
		// require a non-null value under it.
		if (code != null && settings != null && code.equals(settings.getSymbol()) && map.containsKey("I5") && map.get(settings.getIndexId()) != null ) {
			synchronized (settings) {
				if (settings.getSeries() != null) {
					pushToChart(code, map, settings, spec);
					updated = true;
				} else {
					// series not loaded yet, keep the record for later
					settings.records.add(map);
				}
			}
		}
		return updated;
	}

	private void subscribeSymbol(IndicatorSettings settings) {
		// Acts only while RefreshContentFragment.sharedSubscriptions is empty. It then expands a
		// one-element group holding the symbol and its interval id; the local codes list hides the
		// field of the same name.
		if (settings != null && RefreshContentFragment.sharedSubscriptions.isEmpty()) {
			ArrayList<String> group = new ArrayList<String>(1);
			ArrayList<String> codes = new ArrayList<String>(1);
			group.add(settings.getSymbol());
			codes.add(settings.getIndexId());
			MQS.expandCodeGroups(codes, false, group);
		}
	}
}
