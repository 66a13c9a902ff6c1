/*
 * Shows a live quote panel and a small five-minute chart for the code held in
 * MQS.currentStockCode. Subscription starts when the page becomes visible: subscribeQuote builds
 * the field list and requests quotes and chart data. Each update batch is formatted on
 * MQS.threadPool1 by DataUpdateTask into one map of display strings, and that map is handed to
 * onMessage as a dataMessage so that showPrimaryFields and showSecondaryFields set the views on
 * the handler's thread. Tapping the bid or ask arrow opens a ticket window, and order responses
 * reach that window through the static updateQueue and messageHandler.
 */
package app.quote2;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talrotia.android.ChartActivity;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.util.Util;

import app.chart.ChartHelper;
import app.chart.IndicatorSettings;
import app.chart.indicator.IndicatorUtils;
import app.fragment.RefreshContentFragment;
import app.quote.NullableTextRecord;
import app.ranking.QuoteHelper;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.AppSettings;
import chart2.MiniChartDrawable;
import fieldvalues.RateValue;
import fieldvalues.RatioValue;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quote panel for the code in MQS.currentStockCode. It subscribes to the fields listed below,
 * formats updates on a pool thread and applies them to the views through a message. It also opens
 * a bid/ask ticket when a price arrow is tapped.
 */
public class QuoteFragment2 extends RefreshContentFragment implements View.OnClickListener, QuoteListener {

	/**
	 * Text views for the price fields, filled by showPrimaryFields; each gets the display string
	 * from the formatted map entry whose key is the field code.
	 */
	private TransTextView updownNum;
	private TransTextView open;
	private TransTextView ask;
	private TransTextView bid;
	private TransTextView high;
	private TransTextView low;
	private TransTextView highTv;
	private TransTextView lowTv;
	private TransTextView previousClose;
	private TransTextView volume;
	private TransTextView turnover;
	private TransTextView noOfTrades;
	private TransTextView peRatio;
	private TransTextView oneMonthHigh;
	private TransTextView oneMonthLow;
	private TransTextView q52wHigh;
	private TransTextView q52wLow;
	private TransTextView boardLot;
	private TransTextView spread;
	private TransTextView currency;
	private TransTextView limitUp;
	private TransTextView limitDown;
	private TransTextView volumeRatio;
	private TransTextView order;
	private TransTextView turnoverRate;
	private TransTextView floatMarketCap;
	private TransTextView admissionFee;
	private TransTextView oneMonthChange;
	private TransTextView threeMonthChange;
	private TransTextView sixMonthChange;
	private TransTextView oneYearChange;
	private TransTextView sma10d;
	private TransTextView sma20d;
	private TransTextView sma50d;
	private TransTextView sma250d;

	/**
	 * Rotating hint shown under the chart when tapping the chart does not open it; its listener
	 * fades rotateImage in at start and out at the end.
	 */
	private Animation rotateAnimation;

	private View quoteMainView;
	private View ashareView;
	private Resources resources;
    private View chartView;
    private ImageView arrowImage;
	/**
	 * Chart subscription for the current code (symbol plus index id "I5A"). It is null until
	 * requestChart runs, and releaseRequest unsubscribes it.
	 */
	private IndicatorSettings chartRequest;
    private ImageView rotateImage;
	/**
	 * Chart key looked up for the current code and handed to chartPainter, both when loading and
	 * when applying live chart updates.
	 */
	private NullableTextRecord chartSpec;
    private ImageView bidImage;
    /**
     * Loads chart data into chartDrawable and applies later updates to it; created in bindViews
     * for chartView.
     */
    ChartLoader chartPainter;
    private ImageView askImage;
    /**
     * Ticket window opened from the bid or ask arrow; null while no ticket is open, and reset to
     * null when its popup is dismissed.
     */
    BidAskChinaTicketForQuoteFM ticketWindow;
    private ImageView enlargeImage;
    /**
     * Lot size from field "84". It is written on the pool thread in collectFields and read in
     * showSecondaryFields; while it is 0 no admission fee is shown.
     */
    long lotSize;
	private LinearLayout displayLayout;
	private TransTextView nominal;
	private TransTextView updown;
	/**
	 * Code currently subscribed, copied from MQS.currentStockCode in subscribeQuote; incoming
	 * fields for any other code are skipped.
	 */
	private String stockCode = "";

	/**
	 * Fields for the main price area; buildFieldList puts them first in subscribedCodes.
	 */
	private String[] primaryFields = { "34", "36", "40", "53", "52", "54", "41", "42", "49" };
	/**
	 * Fields for the A-share detail panel, added after the primary fields. "34" also appears here,
	 * so it is listed twice in subscribedCodes.
	 */
	private String[] secondaryFields = { "38", "37", "39", "43", "325", "326", "327", "59", "18", "9", "10", "11", "12", "84", "34",
			"86", "85", "5", "6", "7", "8", "237", "238", "239", "323" };
	/**
	 * Fields that are not sent as they are but expanded through MQS.expandCodeGroups together with
	 * updateCodes before being subscribed.
	 */
	private String[] extraFields = { "OrderRatioAH", "324S1" };

	/**
	 * msg.what values handled in onMessage: dataMessage carries a formatted field map, and
	 * releaseMessage drops the subscriptions.
	 */
	private final int dataMessage = 1000;
	private final int releaseMessage = 1001;

	/**
	 * Drawn as the background of chartView, so updating its series or previous close and then
	 * invalidating chartView repaints the chart.
	 */
	private MiniChartDrawable chartDrawable = new MiniChartDrawable();

	/**
	 * Blanks every quote text view and hides the change arrow, so the old code's values are gone
	 * before a new subscription fills the panel again (message 201 in onMessage).
	 */
	private void clearViews() {
		TransTextView[] views = { nominal, updown, this.updownNum, open, previousClose, ask, bid, high, low, volume, turnover, noOfTrades, peRatio, oneMonthHigh, oneMonthLow, q52wHigh, q52wLow, boardLot, spread, currency, limitUp, limitDown, volumeRatio, order, turnoverRate, floatMarketCap, admissionFee, oneMonthChange, threeMonthChange, sixMonthChange, oneYearChange, sma10d, sma20d, sma50d, sma250d };
		for (TransTextView view : views) {
			view.setText("");
		}
		arrowImage.setVisibility(View.GONE);
	}

	/**
	 * Build required field list
	 * 
	 */
	private void buildFieldList() {
		// A new list is built on each call, so resubscribing for another code does not keep the
		// fields from an earlier subscription.
		subscribedCodes = new ArrayList<String>();

		// Primary fields
		for (String field : this.primaryFields) {
			subscribedCodes.add(field);
		}

		// Secondary fields
		for (String field : this.secondaryFields) {
			subscribedCodes.add(field);
		}

		// Extra fields
		ArrayList<String> extra = new ArrayList<String>();

		for (String field : this.extraFields) {
			extra.add(field);
		}

		// The extra fields are expanded for the codes in updateCodes, so subscribeQuote must fill
		// updateCodes before calling this method.
		subscribedCodes.addAll(MQS.expandCodeGroups(extra, false, updateCodes));

	}

    /**
     * Looks up every view, sets up the rotating hint and the chart, and wires the click handlers.
     * onCreateView calls it once, after both layouts are inflated and before ashareView is added
     * to displayLayout.
     */
    private void bindViews() {
		displayLayout = (LinearLayout)quoteMainView.findViewById(R.id.display_ll);

		enlargeImage = (ImageView) quoteMainView.findViewById(R.id.enlargeImage);
        arrowImage = (ImageView) quoteMainView.findViewById(R.id.arrow_img);

        // ---- image bid / ask
        bidImage = (ImageView) quoteMainView.findViewById(R.id.image_bid);
        askImage = (ImageView) quoteMainView.findViewById(R.id.image_ask);

		nominal = (TransTextView) quoteMainView.findViewById(R.id.nominal);
		updown = (TransTextView) quoteMainView.findViewById(R.id.updown);
		updownNum = (TransTextView) quoteMainView.findViewById(R.id.updown_num);
		open = (TransTextView) quoteMainView.findViewById(R.id.open);
		ask = (TransTextView) quoteMainView.findViewById(R.id.ask);
		bid = (TransTextView) quoteMainView.findViewById(R.id.bid);
		high = (TransTextView) quoteMainView.findViewById(R.id.high);
		low = (TransTextView) quoteMainView.findViewById(R.id.low);
		this.highTv = (TransTextView) quoteMainView.findViewById(R.id.high_tv);
		this.lowTv = (TransTextView) quoteMainView.findViewById(R.id.low_tv);
		previousClose = (TransTextView) quoteMainView.findViewById(R.id.previousclose);

		// The detail fields live in the separately inflated A-share layout, so they are looked up
		// in ashareView and not in quoteMainView.
		bindSecondaryViews(ashareView);

		rotateImage = (ImageView) quoteMainView.findViewById(R.id.rotate);
		rotateImage.setVisibility(View.GONE);
		this.rotateAnimation = AnimationUtils.loadAnimation(MQS.mainActivity, R.anim.my_rotate_action);
		// Alpha goes to 200 when the animation starts and to 0 when it ends, so the hint shows
		// only while it is playing.
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				rotateImage.setAlpha(0);// 动画结束
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				rotateImage.setAlpha(200);
			}
		});

		// The chart has no view of its own to draw on; chartDrawable is painted as chartView's
		// background, with the layer type set to software first.
		chartView = quoteMainView.findViewById(R.id.fiveminutechart_main);
		chartPainter = new ChartLoader(chartView, chartDrawable);
		chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		chartView.setBackgroundDrawable(chartDrawable);

		// Both price arrows are handled in onClick, which opens a ticket at the price currently
		// shown beside that arrow.
		askImage.setOnClickListener(this);
		bidImage.setOnClickListener(this);

        // This only applies when logged in, on page 0. With landscapeChartMode "1", tapping the chart or
        // the enlarge icon opens ChartActivity. Otherwise the chart does not respond to taps and
        // the rotating hint plays.
        if(MQS.loginState && QuoteMainFragment3.instance.currentPage==0){
            // Only when landscapeChartMode is "1" does the chart open ChartActivity on a tap, and
            // the toast points this out each time the views are bound.
            if(AppSettings.landscapeChartMode.equals(String.valueOf(1))){
                rotateImage.setVisibility(View.GONE);
                Toast.makeText(MQS.appContext,R.string.jump_to_chart, Toast.LENGTH_SHORT).show();
                chartView.setOnClickListener(this);
                enlargeImage.setVisibility(View.VISIBLE);
                enlargeImage.setOnClickListener(QuoteFragment2.this);
            }else{
                chartView.setOnClickListener(null);
                enlargeImage.setVisibility(View.GONE);
                rotateImage.setVisibility(View.VISIBLE);
                rotateImage.startAnimation(rotateAnimation);
            }
        }

    }
	
	/**
	 * Finds the A-share detail views inside the given container, which is ashareView when called
	 * from bindViews.
	 */
	private void bindSecondaryViews(View container){
		this.volume = (TransTextView) container.findViewById(R.id.volume);
		this.turnover = (TransTextView) container.findViewById(R.id.turnover);
		this.noOfTrades = (TransTextView) container.findViewById(R.id.NoofTr);
		this.peRatio = (TransTextView) container.findViewById(R.id.peratio);
		this.oneMonthHigh = (TransTextView) container.findViewById(R.id.onemthhigh);
		this.oneMonthLow = (TransTextView) container.findViewById(R.id.onemthlow);
		this.q52wHigh = (TransTextView) container.findViewById(R.id.q52whigh);
		this.q52wLow = (TransTextView) container.findViewById(R.id.q52wlow);
		this.boardLot = (TransTextView) container.findViewById(R.id.boardlot);
		this.spread = (TransTextView) container.findViewById( R.id.spread);
		this.currency = (TransTextView) container.findViewById( R.id.currency);
		this.limitUp = (TransTextView) container.findViewById( R.id.limit_up);
		this.limitDown = (TransTextView) container.findViewById( R.id.limit_down);
		this.volumeRatio = (TransTextView) container.findViewById( R.id.volume_ratio);
		this.order = (TransTextView) container.findViewById( R.id.order);
		this.turnoverRate = (TransTextView) container.findViewById( R.id.turnover_rate);
		this.floatMarketCap = (TransTextView) container.findViewById( R.id.fr_float_mkt);
		this.admissionFee = (TransTextView) container.findViewById( R.id.admissionfee);
		this.oneMonthChange = (TransTextView) container.findViewById( R.id.one_month_chg);
		this.threeMonthChange = (TransTextView) container.findViewById( R.id.three_month_chg);
		this.sixMonthChange = (TransTextView) container.findViewById( R.id.six_month_chg);
		this.oneYearChange = (TransTextView) container.findViewById( R.id.one_year_chg);
		this.sma10d = (TransTextView) container.findViewById( R.id.s10d_sma);
		this.sma20d = (TransTextView) container.findViewById( R.id.s20d_sma);
		this.sma50d = (TransTextView) container.findViewById( R.id.s50d_sma);
		this.sma250d = (TransTextView) container.findViewById( R.id.s250d_sma);
	}
	
	
	/**
	 * Release subscription and request
	 */
	private void releaseRequest() {
		// Drops the quote subscription for every code in updateCodes and field in subscribedCodes,
		// then the chart subscription if one was made.
		unsubscribeQuotes(updateCodes, subscribedCodes);

		// chartRequest stays null until the first subscribeQuote, so a release before that skips
		// the chart.
		if (chartRequest != null) {
			ChartHelper.unsubscribeQuote(chartRequest.getSymbol(), chartRequest.getIndexId());
		}
	}

	/**
	 * Start chart request for real-time update
	 */
	private void requestChart(String codeType) {
		// Always subscribes the five-minute index "I5A", the same interval passed to ChartActivity
		// when the chart is tapped.
		chartRequest = new IndicatorSettings();
		chartRequest.setSymbol(stockCode);
		chartRequest.setIndexId("I5A");

		chartSpec = IndicatorUtils.getChartKey(stockCode);


		chartPainter.setConfig(chartSpec);

		// Series and previous close are cleared before loading, so the chart of a previous code is
		// not drawn while the new data is on its way.
		chartDrawable.setSeriesData(null);
		chartDrawable.setPrevClose(null);

		// codeType is the "1" or "2" chosen from AppSettings.refreshMode in subscribeQuote, the
		// same value given to sendQuoteRequest.
		chartPainter.loadChartData(chartRequest, codeType);

	}


	/**
	 * Formats the received field values into display strings
	 * 
	 * @param container
	 * @param fidValues
	 */
	private void collectFields(String stockCode, HashMap<String, Object> container, Map<String, Object> fidValues) {
		// Converts the raw values of one quote field into display strings and stores them in
		// container under the same field code. It runs on the pool thread inside DataUpdateTask,
		// and only keys present in fidValues are written, so showPrimaryFields updates just the
		// views whose fields came in this batch. A present but null value becomes "", which blanks
		// its view.
		if (fidValues.containsKey("34"))
			container.put("34", fidValues.get("34") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fidValues.get("34"))));
		// Positive values get a leading "+", and the result is wrapped as "(…%)"; e.g. 1.5 becomes
		// "(+" followed by the rounded text "%)". Zero and negatives get no sign.
		if (fidValues.containsKey("36"))
			container.put("36",
					fidValues.get("36") == null ? "" : "(" + (((Double) fidValues.get("36") > 0.0) ?
							("+" + StockFormatter.roundToThreeDecimals(fidValues.get("36").toString())) :
							(StockFormatter.roundToThreeDecimals(fidValues.get("36").toString()))) + "%)");
		// Same sign rule without brackets or percent sign: a value above 0 is prefixed with "+",
		// so a change of 0.25 shows as "+" plus the rounded text.
		if (fidValues.containsKey("40"))
			container.put("40", fidValues.get("40") == null ? "" : (((Double) fidValues.get("40")) > 0) ?
					("+" + StockFormatter.roundToThreeDecimals(fidValues.get("40").toString())) :
					(StockFormatter.roundToThreeDecimals(fidValues.get("40").toString())));

		if (fidValues.containsKey("53"))
			container.put("53", fidValues.get("53") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fidValues.get("53"))));
		if (fidValues.containsKey("52"))
			container.put("52", fidValues.get("52") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fidValues.get("52"))));
		if (fidValues.containsKey("41"))
			container.put("41", fidValues.get("41") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("41").toString()));
		if (fidValues.containsKey("42"))
			container.put("42", fidValues.get("42") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("42").toString()));
		// Besides the display string, the previous close goes into chartDrawable. Since this runs
		// off the UI thread, the repaint is posted to chartView instead of invalidating it
		// directly.
		if (fidValues.containsKey("49")) {
			String prevClose = fidValues.get("49") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("49").toString());
			if (chartView != null) {
				chartDrawable.setPrevClose(prevClose);
				chartView.post(new Runnable() {
					@Override
					public void run() {
						chartView.invalidate();
					}
				});
			}
			container.put("49", prevClose);
		}
		if (fidValues.containsKey("54"))
			container.put("54", fidValues.get("54") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("54").toString()));
		// Keeps only the first three characters, e.g. "ABCD" becomes "ABC"; a value shorter than
		// three characters shows as "".
		if (fidValues.containsKey("85"))
			container.put("85", fidValues.get("85") == null || ((String) fidValues.get("85")).length()<3 ? "" : ((String) fidValues.get("85")).substring(0, 3));

		if (fidValues.containsKey("11"))
			container.put("11", fidValues.get("11") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("11").toString()));
		if (fidValues.containsKey("12"))
			container.put("12", fidValues.get("12") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("12").toString()));
		if (fidValues.containsKey("9"))
			container.put("9", fidValues.get("9") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("9").toString()));
		if (fidValues.containsKey("10"))
			container.put("10", fidValues.get("10") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("10").toString()));

		// Both fields are expected as Long values and formatted by NumberParser.formatLong; a
		// value of any other type makes this cast throw.
		if (fidValues.containsKey("37"))
			container.put("37", fidValues.get("37") == null ? "" : NumberParser.formatLong((Long) (fidValues.get("37"))));
		if (fidValues.containsKey("38"))
			container.put("38", fidValues.get("38") == null ? "" : NumberParser.formatLong((Long) (fidValues.get("38"))));
		if (fidValues.containsKey("39"))
			container.put("39", fidValues.get("39") == null ? "" : String.valueOf(fidValues.get("39")));
		if (fidValues.containsKey("84"))
			container.put("84", fidValues.get("84") == null ? "" : String.valueOf(fidValues.get("84")));

		// Field "86" arrives as two values separated by "|" and is shown with the order swapped,
		// as second "/" first, each part rounded unless it is empty. For example "A|B" shows as B
		// rounded, "/", A rounded.
		if (fidValues.containsKey("86")) {
			if (fidValues.get("86") != null) {
				String valuePart = ((String) (fidValues.get("86")));
				// split drops trailing empty strings, so "5|" gives one part, while "|5" still
				// gives two parts, the first one empty.
				String[] parts = ((String) (fidValues.get("86"))).split("\\|");
                if (parts.length == 2) {
                    if (!parts[0].equals("")) {
                        parts[0] = StockFormatter.roundToThreeDecimals(parts[0]);
                    }
                    if (!parts[1].equals("")) {
                        parts[1] = StockFormatter.roundToThreeDecimals(parts[1]);
                    }
                    valuePart = parts[1] + "/" + parts[0];
                } else if (parts.length == 1) {
                    // With one part, the "|" lost in the split is put back as a "/": a trailing
                    // "|" such as "5|" becomes "/5".
                    if(valuePart.startsWith("|")){
                        valuePart = valuePart.substring(1, valuePart.length()).toString() + "/";
                    }else {
                        valuePart = "/" + valuePart.substring(0, valuePart.length() - 1).toString();
                    }
                } else {
					// An input that splits into no parts at all (for example "|" alone) is shown
					// as blank.
					valuePart = "";
				}
				container.put("86", valuePart);
			}
			else
				container.put("86", "");
		}

		if (fidValues.containsKey("325"))
			container.put("325", fidValues.get("325") == null ? "" : StockFormatter.roundToTwoDecimals(fidValues.get("325").toString()));
		if (fidValues.containsKey("326"))
			container.put("326", fidValues.get("326") == null ? "" : StockFormatter.roundToTwoDecimals(fidValues.get("326").toString()));
		// Unlike the other fields, a null "327" writes nothing, so the limit arrow keeps its last
		// state.
		if (fidValues.containsKey("327") && fidValues.get("327") != null)
			container.put("327", fidValues.get("327").toString());
		if (fidValues.containsKey("43"))
			container.put("43", fidValues.get("43") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("43").toString()));
		if (fidValues.containsKey("59"))
			container.put("59", fidValues.get("59") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("59").toString()));
		// The value is a RatioValue whose double is shown with the same "+" rule as the change
		// fields, without a percent sign.
		if (fidValues.containsKey("OrderRatioAH") && fidValues.get("OrderRatioAH")!=null) {
			double value = ((RatioValue) fidValues.get("OrderRatioAH")).getValue();
			container.put("OrderRatioAH", value > 0 ? ("+" + StockFormatter.roundToThreeDecimals(String.valueOf(value))) : StockFormatter.roundToThreeDecimals(String.valueOf(value)));
		}
		if (fidValues.containsKey("324S1")) {
			RateValue turnoverRateValue = (RateValue) fidValues.get("324S1");
			if (turnoverRateValue != null) {
				// The rate is held as a fraction and shown as a percentage: 0.0123 × 100 is about
				// 1.23, rounded and followed by "%".
				container.put("324S1", StockFormatter.roundToThreeDecimals("" + turnoverRateValue.getValue() * 100.0) + "%");
			}
		}
		// The double is rounded to a whole number with Math.round before formatLong, e.g. 1234.6
		// becomes 1235.
		if (fidValues.containsKey("18"))
			container.put("18", fidValues.get("18") == null ? "" : NumberParser.formatLong(Math.round((Double) fidValues.get("18"))));

		// The board lot is kept for the admission fee and shown as a number
		if (fidValues.containsKey("84") && fidValues.get("84") != null) {
			// This replaces the string written for "84" above with the Long itself, and keeps it
			// in lotSize for the admission fee computed in showSecondaryFields.
			container.put("84", this.lotSize = (Long) fidValues.get("84"));
		}

		if (fidValues.containsKey("5"))
			container.put("5", fidValues.get("5") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("5").toString()));
		if (fidValues.containsKey("6"))
			container.put("6", fidValues.get("6") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("6").toString()));
		if (fidValues.containsKey("7"))
			container.put("7", fidValues.get("7") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("7").toString()));
		if (fidValues.containsKey("8"))
			container.put("8", fidValues.get("8") == null ? "" : StockFormatter.roundToThreeDecimals(fidValues.get("8").toString()));
		// The four period changes all share one rule: a positive value gets "+", and every value
		// ends in "%".
		if (fidValues.containsKey("237"))
			container.put("237", fidValues.get("237") == null ? "" : (((Double) fidValues.get("237") > 0.0) ? ("+" + StockFormatter.roundToThreeDecimals(fidValues.get("237").toString())) : (StockFormatter.roundToThreeDecimals(fidValues.get("237").toString()))) + "%");
		if (fidValues.containsKey("323"))
			container.put("323", fidValues.get("323") == null ? "" : (((Double) fidValues.get("323") > 0.0) ? ("+" + StockFormatter.roundToThreeDecimals(fidValues.get("323").toString())) : (StockFormatter.roundToThreeDecimals(fidValues.get("323").toString()))) + "%");
		if (fidValues.containsKey("238"))
			container.put("238", fidValues.get("238") == null ? "" : (((Double) fidValues.get("238") > 0.0) ? ("+" + StockFormatter.roundToThreeDecimals(fidValues.get("238").toString())) : (StockFormatter.roundToThreeDecimals(fidValues.get("238").toString()))) + "%");
		if (fidValues.containsKey("239"))
			container.put("239", fidValues.get("239") == null ? "" : (((Double) fidValues.get("239") > 0.0) ? ("+" + StockFormatter.roundToThreeDecimals(fidValues.get("239").toString())) : (StockFormatter.roundToThreeDecimals(fidValues.get("239").toString()))) + "%");
	}

    /**
     * Shows the price fields of the main panel
     *
     * @param container
     */
    private void showPrimaryFields(HashMap<String, Object> container) {
        // Runs on the message handler with the map built by DataUpdateTask. Each view changes only
        // if its key is in this batch, so fields missing from an update keep their last text.
        if (container.containsKey("34")) {
            nominal.setText(container.get("34").toString());
        }
        if (container.containsKey("36")) {
            updown.setText(container.get("36").toString());
        }

        // Field "40" sets the text and also the style: PriceColorHelper returns the nominal text
        // colour, the arrow background resource and the arrow visibility, in that order, worked
        // out from the formatted change string.
        if (container.containsKey("40")) {
            String changedValue = container.get("40").toString();
            updownNum.setText(changedValue);
            int[] chStyle = PriceColorHelper.getChangeStyle(MQS.appContext, changedValue);
            nominal.setTextColor(chStyle[0]);
            arrowImage.setBackgroundResource(chStyle[1]);
            arrowImage.setVisibility(chStyle[2]);
        }
        if (container.containsKey("53")) {
            bid.setText(container.get("53").toString());
        }
        if (container.containsKey("52")) {
            ask.setText(container.get("52").toString());
        }
        if (container.containsKey("54")) {
            open.setText(container.get("54").toString());
        }
        if (container.containsKey("41")) {
            high.setText(container.get("41").toString());
        }
        if (container.containsKey("42")) {
            low.setText(container.get("42").toString());
        }
        if (container.containsKey("49")) {
            previousClose.setText(container.get("49").toString());
        }

        // The detail panel is filled from the same map, so one dataMessage updates both panels.
        showSecondaryFields(container);
    }


    /**
     * Shows the detail fields of the A-share panel
     *
     * @param container
     */
    private void showSecondaryFields(HashMap<String, Object> container) {
        // Sets the A-share detail views from the formatted map and then recolours the day's high
        // and low against the range high and low now showing.
        if (container.containsKey("37"))
            turnover.setText(container.get("37").toString());
        if (container.containsKey("38"))
            volume.setText(container.get("38").toString());
        if (container.containsKey("39"))
            noOfTrades.setText(container.get("39").toString());
        // The value under "84" is the Long stored in collectFields, so the board lot is shown as a
        // plain number.
        if (container.containsKey("84"))
            boardLot.setText(container.get("84").toString());
        if (container.containsKey("86"))
            spread.setText(container.get("86").toString());
        if (container.containsKey("85"))
            currency.setText(container.get("85").toString());

        if (container.containsKey("11"))
            q52wHigh.setText(container.get("11").toString());
        if (container.containsKey("12"))
            q52wLow.setText(container.get("12").toString());
        if (container.containsKey("9"))
            oneMonthHigh.setText(container.get("9").toString());
        if (container.containsKey("10"))
            oneMonthLow.setText(container.get("10").toString());

        if (container.containsKey("43"))
            peRatio.setText(container.get("43").toString());
        if (container.containsKey("325"))
            limitUp.setText(container.get("325").toString());
        if (container.containsKey("326"))
            limitDown.setText(container.get("326").toString());
        // Field "327" does not set any text; QuoteHelper.setLimitArrow changes arrowImage, the
        // same image also styled from field "40".
        if (container.containsKey("327"))
            QuoteHelper.setLimitArrow(container.get("327").toString(),arrowImage);

        if (container.containsKey("59"))
            volumeRatio.setText(container.get("59").toString());
        if (container.containsKey("OrderRatioAH"))
            order.setText(container.get("OrderRatioAH").toString());
        if (container.containsKey("324S1"))
            turnoverRate.setText(container.get("324S1").toString());
        if (container.containsKey("18"))
            floatMarketCap.setText(container.get("18").toString());
        // The fee is computed only when a lot size is known and this batch brought a non-empty
        // price; otherwise the fee keeps its last text.
        if (lotSize != 0 && container.containsKey("34") && !container.get("34").equals("")) {
            try {
                // Parses the padded price string; with lotSize 100 and a price of 12.5 the fee is
                // 1250, rounded to one decimal place. Any parse failure is printed and the fee is
                // left unchanged.
                double lastPrice = Double.valueOf(container.get("34").toString());
                admissionFee.setText(StockFormatter.roundToOneDecimal((lotSize * lastPrice) + ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (container.containsKey("237"))
            oneMonthChange.setText(container.get("237").toString());
        if (container.containsKey("323"))
            threeMonthChange.setText(container.get("323").toString());
        if (container.containsKey("238"))
            sixMonthChange.setText(container.get("238").toString());
        if (container.containsKey("239"))
            oneYearChange.setText(container.get("239").toString());
        if (container.containsKey("5"))
            sma10d.setText(container.get("5").toString());
        if (container.containsKey("6"))
            sma20d.setText(container.get("6").toString());
        if (container.containsKey("7"))
            sma50d.setText(container.get("7").toString());
        if (container.containsKey("8"))
            sma250d.setText(container.get("8").toString());

        // Colour the day's high/low when it passes the range high/low
		high.setTextColor(Color.BLACK);
        // The comparison uses the text now on screen, so it also covers batches that updated only
        // one of the two values. A day's high above the range high is coloured with R.color.up
        // when displayMode is "0", otherwise with R.color.down.
        if(!q52wHigh.getText().toString().equals("") && !high.getText().toString().equals("")) {
            if (StockFormatter.isGreater(high.getText().toString(), q52wHigh.getText().toString())) {
				int color = this.resources.getColor(AppSettings.displayMode.equals("0") ? R.color.up : R.color.down);
                high.setTextColor(color);
            }else{
				high.setTextColor(Color.BLACK);
			}
        }

		low.setTextColor(Color.BLACK);
        // The low uses the opposite pair: below the range low it takes R.color.down when
        // displayMode is "0", otherwise R.color.up. If either text is empty it stays black.
        if(!q52wLow.getText().toString().equals("") && !low.getText().toString().equals("")) {
            if (StockFormatter.isLess(low.getText().toString(), q52wLow.getText().toString())) {
				int color = this.resources.getColor(AppSettings.displayMode.equals("0") ? R.color.down : R.color.up);
				low.setTextColor(color);
			}else{
				low.setTextColor(Color.BLACK);
			}
        }

    }

    /**
     * Reuses an open ticket window instead of creating a second one. Dismissing it restores
     * MQS.currentFragment and clears the reference, so the next tap creates a new window.
     */
    public void openTicket(View v, Bundle bundle) {
        // The bundle built in onClick is passed to the ticket inside an Intent. The v argument is
        // not used here.
        Intent intent = new Intent();
        intent.putExtras(bundle);

        //如果Ticket已经打开，不再重复打开
        if (ticketWindow == null) {
            // A new window is created only when none is open; otherwise the same window gets the
            // new intent.
            ticketWindow = BidAskChinaTicketForQuoteFM.newInstance(this);
        }
        ticketWindow.openTicket(intent, getActivity());
        // The dismiss listener is set again on each open. Clearing ticketWindow in it is what lets
        // messageHandler stop sending order responses to a closed ticket.
        ticketWindow.ticketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MQS.currentFragment = QuoteMainFragment3.instance;
                ticketWindow = null;
            }
        });

    }

	public void subscribeQuote() {
		// Starts a fresh subscription for the current global code: updateCodes ends up holding
		// only that code, then the field list is rebuilt from it. It is called on a pool thread
		// from setUserVisibleHint and on the handler from message 201.
		stockCode = MQS.currentStockCode;
		updateCodes.clear();
		updateCodes.add(stockCode);

		buildFieldList();

		// The chart and quote requests always get the same mode argument: "2" when refreshMode is
		// "1", otherwise "1".
		if (AppSettings.refreshMode.equals("1")) {
			requestChart("2");
			sendQuoteRequest(updateCodes, subscribedCodes, "2");
		} else {
			requestChart("1");
			sendQuoteRequest(updateCodes, subscribedCodes, "1");

		}
	}

	@Override
	public void onQuoteEvent(ApiResponse response) {
		// Responses are queued first and the message only wakes the handler. Since the handler
		// empties the whole queue, later messages may find it empty and return at once.
		updateQueue.push(response);
		messageHandler.sendMessage(messageHandler.obtainMessage());
	}

	/**
	 * Receive real-time quotes update
	 *
	 * @param items
	 */
	@Override
	public void onDataReceived(List<QuoteItem> items) {
		// Quote batches are formatted off the UI thread. The task copies the list first, so the
		// caller can reuse its list.
		DataUpdateTask task = new DataUpdateTask();
		task.setItems(items);
		MQS.threadPool1.execute(task);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		// Formatted map from DataUpdateTask, built on the pool thread and applied here.
		case dataMessage:
			showPrimaryFields((HashMap<String, Object>) msg.obj);
			break;
		// Clears the panel and subscribes again to the current MQS.currentStockCode.
		case 201:
			clearViews();
			subscribeQuote();
			break;
		case releaseMessage:
			releaseRequest();
			break;
		default:
			break;
		}
		// The pending flag is cleared after every message, whatever its type.
		MQS.isQuoteDataPending = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the enlarge icon and the chart open the full chart for the current code at the same
		// "I5A" interval; bindViews sets these listeners only in the landscapeChartMode "1" case.
		case R.id.enlargeImage:
        case R.id.fiveminutechart_main:
			Intent i = new Intent(MQS.mainActivity,ChartActivity.class);
			i.putExtra("code", stockCode);
			i.putExtra("interval", "I5A");
			startActivity(i);
			break;
		case R.id.image_ask:
			// A ticket opens only for a real code, a non-empty ask price on screen, and when
			// Util.isSpecialStockCode("ASHG") holds.
			if (!Util.isEmptyOrPlaceholder(MQS.currentStockCode) && !ask.getText().equals("")
							&& Util.isSpecialStockCode("ASHG")) {
					try {
						// The price comes from the displayed text, so it is the value last
						// formatted by collectFields; text that does not parse is logged and no
						// ticket opens.
						double askPrice = Double.parseDouble(ask.getText().toString());
						Bundle bundle = new Bundle();
						// A leading "SH." is removed from the code before it is given to the
						// ticket.
						bundle.putString("STOCK_CODE",
										MQS.currentStockCode.startsWith("SH.") ? MQS.currentStockCode.replace("SH.", "") : MQS.currentStockCode);
						bundle.putString("BID_ASK", "A");
						bundle.putBoolean("SET_NOMINAL_PRICE", false);
						bundle.putString("ALLOW_ACTION", "C");
						bundle.putDouble("PRICE", askPrice);
						bundle.putBoolean("FLOAT_WIN", true);
						bundle.putBoolean("RT_QUOTE", false);
						bundle.putString("ORDER_ACTION", "N");
						bundle.putString("EXCHANGE_CODE", "ASHG");
						openTicket(getView(), bundle);
					} catch (NumberFormatException e) {
						Log.e("Quote", "NumberFormatException, when click image_ask. _code=" + MQS.currentStockCode + ", ask price =" + ask.getText());
					}
				}
			break;
		case R.id.image_bid:
			// Same checks and bundle as for the ask arrow, except BID_ASK is "B" and the price is
			// the bid shown on screen.
			if (!Util.isEmptyOrPlaceholder(MQS.currentStockCode) && !bid.getText().equals("")
							&& Util.isSpecialStockCode("ASHG")) {
					try {
						double bidPrice = Double.parseDouble(bid.getText().toString());
						Bundle bundle = new Bundle();
						bundle.putString("STOCK_CODE",
										MQS.currentStockCode.startsWith("SH.") ? MQS.currentStockCode.replace("SH.", "") : MQS.currentStockCode);
						bundle.putString("BID_ASK", "B");
						bundle.putBoolean("SET_NOMINAL_PRICE", false);
						bundle.putString("ALLOW_ACTION", "C");
						bundle.putDouble("PRICE", bidPrice);
						bundle.putBoolean("FLOAT_WIN", true);
						bundle.putBoolean("RT_QUOTE", false);
						bundle.putString("ORDER_ACTION", "N");
						bundle.putString("EXCHANGE_CODE", "ASHG");
						openTicket(getView(), bundle);
					} catch (NumberFormatException e) {
						Log.e("Quote", "NumberFormatException, when click image_bid. _code=" + MQS.currentStockCode + ", bid price =" + bid.getText());
					}
				}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// While enabled is false, the pool thread started by setUserVisibleHint waits and does not
		// subscribe, because subscribing and the incoming data need the views bound below.
		this.enabled = false;
		this.resources = MQS.appResources;
		// Both layouts are inflated without a parent; the A-share layout is added to displayLayout
		// after binding.
		quoteMainView = inflater.inflate(R.layout.quote_quote_main, null, false);
		ashareView = inflater.inflate(R.layout.quote_for_ashare_ss, null, false);

		bindViews();

		// MATCH_PARENT both ways, so the A-share panel fills displayLayout in both width and height.
		displayLayout.addView(ashareView,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

		// From here the waiting subscribe task in setUserVisibleHint may go on.
		this.enabled = true;
		return quoteMainView;
	}

	

	@Override
	public void onPause() {
		super.onPause();
		// Landscape is allowed only while this fragment is resumed.
		MQS.isLandscapeAllowed = false;
		// The stopped flag is true while the page is the visible one, so a visible page releases
		// its subscriptions when paused.
		if (stopped)
			releaseRequest();
	}

	@Override
	public void onResume() {
		super.onResume();
		MQS.isLandscapeAllowed = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping clears the stock shown in any open ticket window through onStartRefresh.
		this.onStartRefresh();
	}

    @Override
    public void onStartRefresh() {
        super.onStartRefresh();
        // The ticket window may stay open across refreshes; only its stock display is cleared.
        if (ticketWindow != null) {
            ticketWindow.clearStockDisplay();
        }
    }


    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Becoming visible sets stopped to true and subscribes on MQS.threadPool20, since the
			// views may not exist yet at this point.
			this.stopped = true;

			// Wait until the views exist before subscribing
			MQS.threadPool20.submit(new Runnable() {
				@Override
				public void run() {
					// Checks every 100 ms until onCreateView has finished, and gives up if the
					// page is hidden again in the meantime (stopped reset to false).
					while (!QuoteFragment2.this.enabled && QuoteFragment2.this.stopped) {
						try {
							Thread.currentThread().sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Checked again so a page hidden during the wait does not subscribe after it
					// was released.
					if (QuoteFragment2.this.stopped) {
						subscribeQuote();
					}
				}
			});
		} else {
			// Becoming hidden drops the quote and chart subscriptions and clears any open ticket's
			// stock display.
			stopped = false;
			releaseRequest();
			this.onStartRefresh();
		}
	}

	/**
	 * Static, so every instance of this fragment shares one queue of order responses; onQuoteEvent
	 * adds to it and messageHandler empties it.
	 */
	public static TaskQueue updateQueue = new TaskQueue();

	/**
	 * Passes queued order responses to the open ticket window
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

	        // Drains every queued response in one pass. A response is used only if it matches an
	        // id the open ticket is waiting for, and it is dropped otherwise, including when no
	        // ticket is open.
	        if (updateQueue.size() == 0) {
	        	return;
	        }

			while (updateQueue.size() > 0) {

				ApiResponse response = updateQueue.poll();
				// A matching new-order response turns bid/ask back on and passes the body to the
				// ticket; a matching charge response turns them back on and shows the order
				// confirmation built from the parsed charge.
				if (ticketWindow != null && ticketWindow.getNewOrderPendingId() == response.getCode()) {
					ticketWindow.setBidAskEnabled(true);
					ticketWindow.handleOrderResult(response.getBody());

				} else if (ticketWindow != null && ticketWindow.getChargePendingId() == response.getCode()) {
					ticketWindow.setBidAskEnabled(true);
					ticketWindow.showOrderConfirm(ticketWindow.parseOrderCharge(response.getBody()));
				}
			}

		}
	};

	/**
	 * Formats one batch of QuoteItems on a pool thread into a single map, feeds chart updates to
	 * chartPainter, and then posts the map as a dataMessage.
	 */
	private class DataUpdateTask implements Runnable {
		private List<QuoteItem> items;

		public void setItems(List<QuoteItem> items) {
			// A copy is taken, so the list the task iterates cannot change under it after
			// onDataReceived returns.
			this.items = new ArrayList<QuoteItem>(items);
		}

		@Override
		public void run() {
			QuoteField field;
			Map<String, Object> values;
			List<QuoteField> group;
			// One map collects every field in the batch; if the same field comes twice, the later
			// value wins.
			HashMap<String, Object> container = new HashMap<String, Object>();
			String code;
			for (QuoteItem item : items) {
				if (item instanceof QuoteGroup) {
					QuoteGroup dataGroup = (QuoteGroup) item;

					// Only non-empty QuoteGroup items are read; other item types are skipped.
					if (dataGroup.size()>0) {
						group = dataGroup.getItems();

						if (chartRequest != null && RefreshContentFragment.sharedSubscriptions.isEmpty()) {
							ArrayList<String> allUpdateCodes = new ArrayList<String>(1);
							ArrayList<String> expandUpdateCodes = new ArrayList<String>(1);
							allUpdateCodes.add(chartRequest.getSymbol());
							expandUpdateCodes.add(chartRequest.getIndexId());
							MQS.expandCodeGroups(expandUpdateCodes, false, allUpdateCodes);
						}
						for (int i = 0; i < group.size(); i++) {
							field = group.get(i);
							code = field.getCode();

							// Values for codes other than the subscribed one are ignored; both
							// codes are compared after passing through padToFiveDigitsStr.
							if (!StockFormatter.padToFiveDigitsStr(stockCode).equals(StockFormatter.padToFiveDigitsStr(code))) {
								continue;
							}

							values = field.getValues();

							// The same field values go both to the display map and, below, to the
							// chart.
							if (code != null && !"".equals(code)) {
								collectFields(code, container, values);
							}

							// Chart values are used only when this field's code is the chart
							// symbol and it carries a non-null value for the chart index.
							if (code != null && code.equals(chartRequest.getSymbol())) {
								if (values.containsKey("I5A")) {
									try {
										if (values.get(chartRequest.getIndexId()) != null) {
											// Locked on chartRequest to decide between the two
											// paths: once a series exists the values are applied
											// to the chart at once, and before that they are added
											// to chartRequest.records.
											synchronized (chartRequest) {
												if (chartRequest.getSeries() != null) {
													chartPainter.applyChartData(code, values, chartRequest, chartSpec, false);
												} else {
													chartRequest.records.add(values);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
			
			// Sent only when this batch produced at least one field for the subscribed code, so
			// batches for other codes never reach the UI.
			Message msg = new Message();
			msg.obj = container;
			msg.what = dataMessage;
			if (container.size() > 0)
				msgHandler.sendMessage(msg);
		}

	}


}
