/*
 * Shows a live quote panel for the current stock code: price fields, extra detail fields, a
 * five-minute mini chart and bid/ask buttons that open an order ticket. A refresh starts when the
 * page becomes visible. setUserVisibleHint waits on a pool thread until the views are bound, then
 * sends 201. onMessage then calls refresh, which clears the views, rebuilds the subscription code
 * lists and loads chart data on background threads. Incoming quote items go through QuoteDataTask
 * on a thread pool, which formats the fields for the current code with fillQuoteMap and posts the
 * map as message refreshWhat. onMessage then writes it into the views through updateBasicViews and
 * updateDetailViews. Ticket responses arrive through enqueue, wait in a static queue and are
 * drained on uiHandler.
 */
package app.quote2;

import android.annotation.SuppressLint;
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

import app.chart.ChartHelper;
import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;
import app.depth.OrderRatioValue;
import app.depth.ShareRatio;
import app.fragment.RefreshContentFragment;
import app.quote.NullableTextRecord;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.ranking.QuoteHelper;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.AppSettings;
import app.server.ServerSession;
import chart2.MiniChartDrawable;
import com.talrotia.android.ChartActivity;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as click listener for the chart, the enlarge icon and the bid/ask images, and as
 * QuoteListener for quote data and ticket responses. msgHandler, updateCodes, subscribedCodes and
 * enabled are not declared here and are inherited.
 */
public class QuoteFragment extends RefreshContentFragment implements View.OnClickListener, QuoteListener {
	private final int mode = 1;
	
	private LinearLayout displayLayout;
	private TransTextView nominal, updown, updownNum, open, previousClose, ask, bid, high, low, highTv, lowTv;
	private TransTextView volume, turnover, peRatio;
	private TransTextView oneMthHigh, oneMthLow, q52wHigh, q52wLow;
	private TransTextView boardLot, spread, limitUp, limitDown;
	private TransTextView volumeRatio, order, turnoverRate, frFloatMkt;
	private TransTextView oneMonthChg, threeMonthChg, sixMonthChg, oneYearChg;
	private TransTextView s10dSma, s20dSma,  s50dSma, s250dSma;
	/**
	 * Last formatted previous close. It is also handed to the chart drawable each time it changes.
	 */
	private String previousCloseText;
	/**
	 * Prefix for the admission fee text: the first three characters of field "85" plus a space.
	 * For example "HKD dollars" gives "HKD ". A null or shorter value gives just " ".
	 */
	String currencyPrefix = "";
	private ImageView rotateImage, arrowImage, enlargeImage;
	private ImageView askImage, bidImage;
	/**
	 * Background drawable of the chart view. It is filled from worker threads, so each change is
	 * followed by an invalidate posted to the view.
	 */
	private MiniChartDrawable chartDrawable = new MiniChartDrawable();

	private View chartView;
	private View mainView;
	private View ashareView;
	private Animation rotateAnim;
	private TransTextView admissionFee;
	/**
	 * Message code with which QuoteDataTask hands a formatted map to onMessage. Code 201 triggers
	 * refresh instead.
	 */
	private final int refreshWhat = 100008;
	
	private String stockCode = "";
	private Resources resources;

	/**
	 * Static, so every instance shares it. enqueue fills it from any thread, and uiHandler empties
	 * it.
	 */
	public static TaskQueue pendingQueue = new TaskQueue();
	/**
	 * Created lazily in showTicket and set back to null when its popup is dismissed, so the next
	 * tap builds a fresh ticket.
	 */
	BidAskChinaTicketForQuoteFM ticket;
	private String ashareQuoteName;
	/**
	 * Set by the background thread in refresh and read in onMessage, which sees whatever value is
	 * there at that moment.
	 */
	private String [] relatedCodes ;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the fragment must
	 * be built on a thread that has one for handleMessage to run.
	 */
	public QuoteFragment() {
		// drains the queued ticket responses and hands them to the open ticket
		uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// One message can drain several queued responses, so the messages that follow may
				// find the queue already empty and return here.
				if (pendingQueue.size() == 0)
					return;

				while (pendingQueue.size() > 0) {
					ApiResponse resp = pendingQueue.poll();
					// A response is matched against the ticket's pending new-order id first, then
					// against its pending charge id. A response matching neither, or arriving with
					// no ticket open, is polled and dropped.
					if (ticket != null && ticket.getNewOrderPendingId() == resp.getCode()) {
						// Bid/ask stays disabled while a request is pending and is re-enabled
						// before the result is shown.
						ticket.setBidAskEnabled(true);
						ticket.handleOrderResult(resp.getBody());
					} else if (ticket != null && ticket.getChargePendingId() == resp.getCode()) {
						ticket.setBidAskEnabled(true);
						// A charge response is parsed into charge details and shown as the order
						// confirmation.
						ticket.showOrderConfirm(ticket.parseOrderCharge(resp.getBody()));
					}
				}
			}
		};
	}

	public Handler uiHandler;

	/**
	 * stockCode is copied from MQS.currentStockCode before anything else, so the views,
	 * subscriptions and chart all use the same code even if the global changes meanwhile. Chart
	 * loading starts in parallel and does not wait for the subscription thread.
	 */
	private void refresh() {
		stockCode = MQS.currentStockCode;
		clearViews();
		new Thread(){
			public void run(){
				updateCodes.clear();
				updateCodes.add(stockCode);
				
				// Besides the stock itself, the two keys "324S1" and "OrderRatioAH" are
				// subscribed. They come back as field keys handled in fillQuoteMap.
				subscribedCodes = new ArrayList<String>();
				subscribedCodes.add("324S1");
				subscribedCodes.add("OrderRatioAH");
				
				MQS.expandCodeGroups(subscribedCodes,false, updateCodes);
				
				// Runs off the UI thread because it goes through ServerSession. The result is only
				// used for the refresh suffix text.
				relatedCodes = ServerSession.fetchAllMarketTimes(ashareQuoteName,stockCode);
			}
		}.start();
		loadChartData(stockCode);
	}

	@SuppressLint("NewApi")
	private void initViews() {
		this.ashareQuoteName = MQS.appResources.getString(R.string.ashare_quote);

		enlargeImage = (ImageView) mainView.findViewById(R.id.enlargeImage);

		this.displayLayout = (LinearLayout)this.mainView.findViewById(R.id.display_ll);

		this.arrowImage = (ImageView) mainView.findViewById(R.id.arrow_img);

		this.nominal = (TransTextView) mainView.findViewById(R.id.nominal);
		this.updown = (TransTextView) mainView.findViewById(R.id.updown);
		this.updownNum = (TransTextView) mainView.findViewById(R.id.updown_num);
		this.ask = (TransTextView) mainView.findViewById(R.id.ask);
		this.bid = (TransTextView) mainView.findViewById(R.id.bid);

		this.askImage = (ImageView) mainView.findViewById(R.id.image_ask);
		this.bidImage = (ImageView) mainView.findViewById(R.id.image_bid);

		this.open = (TransTextView) mainView.findViewById(R.id.open);
		this.previousClose = (TransTextView) mainView.findViewById(R.id.previousclose);
		this.high = (TransTextView) mainView.findViewById(R.id.high);
		this.low = (TransTextView) mainView.findViewById(R.id.low);
		this.highTv = (TransTextView) mainView.findViewById(R.id.high_tv);
		this.lowTv = (TransTextView) mainView.findViewById(R.id.low_tv);

		this.rotateImage = (ImageView) mainView.findViewById(R.id.rotate);
		// The listener shows the rotate image at alpha 200 while the animation plays and makes it
		// fully transparent when the animation ends.
		this.rotateAnim = AnimationUtils.loadAnimation(MQS.mainActivity, R.anim.my_rotate_action);
		this.rotateAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rotateImage.setAlpha(200);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				rotateImage.setAlpha(0);
			}
		});

		// The detail fields live in the separately inflated ashareView, which onCreateView adds
		// into displayLayout afterwards.
		bindExtraViews(ashareView);

		this.chartView = mainView.findViewById(R.id.fiveminutechart_main);

		// Forces software rendering for the chart view, which draws through chartDrawable.
		this.chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.chartView.setBackgroundDrawable(this.chartDrawable);

		// When landscapeChartMode is "1", tapping the chart or the enlarge icon opens ChartActivity.
		// Otherwise the chart is not clickable and the rotate image animates instead.
		if(isChartEnabled()){
			if (AppSettings.landscapeChartMode.equals("1") ) {
				rotateImage.setVisibility(View.GONE);
				Toast.makeText(MQS.appContext, R.string.jump_to_chart, Toast.LENGTH_SHORT).show();
				this.chartView.setOnClickListener(this);
				enlargeImage.setVisibility(View.VISIBLE);
				enlargeImage.setOnClickListener(this);
			} else {
				chartView.setOnClickListener(null);
				enlargeImage.setVisibility(View.GONE);
				rotateImage.setVisibility(View.VISIBLE);
				rotateImage.startAnimation(rotateAnim);
			}
		}

		// Bid/ask images are tappable only for SH symbols. Otherwise the alternate images are
		// shown and any listener is removed.
		if (MQS.isShSymbol) {
			this.bidImage.setImageResource(R.drawable.btn_bid);
			this.askImage.setImageResource(R.drawable.btn_ask);
			this.bidImage.setOnClickListener(this);
			this.askImage.setOnClickListener(this);
		} else {
			this.bidImage.setImageResource(R.drawable.btn_bid_dl);
			this.askImage.setImageResource(R.drawable.btn_ask_dl);
			this.bidImage.setOnClickListener(null);
			this.askImage.setOnClickListener(null);
		}
	}

	private void bindExtraViews(View view){
		this.volume = (TransTextView) view.findViewById(R.id.volume);
		this.turnover = (TransTextView) view.findViewById(R.id.turnover);
		this.peRatio = (TransTextView) view.findViewById(R.id.peratio);

		this.oneMthHigh = (TransTextView) view.findViewById(R.id.onemthhigh);
		this.oneMthLow = (TransTextView) view.findViewById(R.id.onemthlow);
		this.q52wHigh = (TransTextView) view.findViewById(R.id.q52whigh);
		this.q52wLow = (TransTextView) view.findViewById(R.id.q52wlow);

		this.boardLot = (TransTextView) view.findViewById(R.id.boardlot);
		this.spread = (TransTextView) view.findViewById(R.id.spread);
		this.limitUp = (TransTextView) view.findViewById(R.id.limit_up);
		this.limitDown = (TransTextView) view.findViewById(R.id.limit_down);
		this.volumeRatio = (TransTextView) view.findViewById(R.id.volume_ratio);
		this.order = (TransTextView) view.findViewById(R.id.order);
		this.turnoverRate = (TransTextView) view.findViewById(R.id.turnover_rate);
		this.frFloatMkt = (TransTextView) view.findViewById(R.id.fr_float_mkt);
		this.admissionFee = (TransTextView) view.findViewById(R.id.admissionfee);
		this.oneMonthChg = (TransTextView) view.findViewById(R.id.one_month_chg);
		this.threeMonthChg = (TransTextView) view.findViewById(R.id.three_month_chg);
		this.sixMonthChg = (TransTextView) view.findViewById(R.id.six_month_chg);
		this.oneYearChg = (TransTextView) view.findViewById(R.id.one_year_chg);
		this.s10dSma = (TransTextView) view.findViewById(R.id.s10d_sma);
		this.s20dSma = (TransTextView) view.findViewById(R.id.s20d_sma);
		this.s50dSma = (TransTextView) view.findViewById(R.id.s50d_sma);
		this.s250dSma = (TransTextView) view.findViewById(R.id.s250d_sma);
	}

	// the chart is only active while the current market page is on its first index
	private boolean isChartEnabled(){
		if(MQS.loginState){
			if(MQS.isDelayedUser()){
				if(QuoteMainFragment2.instance.currentPage != 0)
					return false;
			}else if(MQS.isStreamingUser()){
				if(QuoteMainFragment3.instance.currentPage != 0)
					return false;
			}else{
				if(QuoteMainFragment.currentInstance.currentPage != 0)
					return false;
			}
		}else{
			if(QuoteMainFragment.currentInstance.currentPage != 0)
				return false;
		}

		return true;
	}

	/**
	 * On a new thread, it requests interval "I5A" chart data for the code and builds a chart
	 * config record and a price series from it. Both go onto the drawable, and the redraw is
	 * posted to the chart view so it happens on the UI thread.
	 */
	private void loadChartData(final String code) {
		new Thread() {
			public void run() {
				List<String> data = ChartHelper.buildChartRequest(code, "I5A", HTTPConnectController.ReqTypeOfChart.Stock, true);
				NullableTextRecord record = IndicatorUtils.getChartKey(code);
				PriceSeries priceSeries = IndicatorUtils.buildSeries(code, data, "I5A");
				
				chartDrawable.setConfig(record);
				chartDrawable.setSeriesData(priceSeries);

				chartView.post(new Runnable() {
					@Override
					public void run() {
						chartView.invalidate();
					}
				});
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private void fillQuoteMap(String code, HashMap<String, Object> quoteMap, Map<String, Object> fieldMap) {
		if (fieldMap.containsKey("34"))
			quoteMap.put("34", fieldMap.get("34") == null ? "" : StockFormatter.roundToFourDecimals(String.valueOf(fieldMap.get("34"))));
		// The value must be a Double, or the cast throws ClassCastException. Only values above
		// zero get a "+". For example 2.5 becomes "(+" plus its three-decimal form plus "%)",
		// while 0 and negatives keep their own sign.
		if (fieldMap.containsKey("36"))
			quoteMap.put("36", fieldMap.get("36") == null ? "" : "(" + (((Double) fieldMap.get("36")).doubleValue() > 0 ? "+" + StockFormatter.roundToThreeDecimals(fieldMap.get("36").toString()) : StockFormatter.roundToThreeDecimals(fieldMap.get("36").toString())) + "%)");
		if (fieldMap.containsKey("40"))
			quoteMap.put("40", fieldMap.get("40") == null ? "" : (((Double) fieldMap.get("40")).doubleValue() > 0 ? "+" + StockFormatter.roundToThreeDecimals(fieldMap.get("40").toString()) : StockFormatter.roundToThreeDecimals(fieldMap.get("40").toString())));
		if (fieldMap.containsKey("41"))
			quoteMap.put("41", fieldMap.get("41") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("41").toString()));
		if (fieldMap.containsKey("42"))
			quoteMap.put("42", fieldMap.get("42") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("42").toString()));
		// Besides the text, the previous close is passed to the chart through setPrevClose and the
		// chart view is redrawn.
		if (fieldMap.containsKey("49")) {
			previousCloseText = fieldMap.get("49") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("49").toString());
			quoteMap.put("49", previousCloseText);
			if (chartDrawable != null) {
				chartDrawable.setPrevClose(previousCloseText);
				chartView.post(new Runnable() {
					public void run() {
						chartView.invalidate();
					}
				});
			}
		}
		if (fieldMap.containsKey("54"))
			quoteMap.put("54", fieldMap.get("54") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("54").toString()));
		if (fieldMap.containsKey("53"))
			quoteMap.put("53", fieldMap.get("53") == null ? "" : StockFormatter.roundToFourDecimals(String.valueOf(fieldMap.get("53"))));
		if (fieldMap.containsKey("52"))
			quoteMap.put("52", fieldMap.get("52") == null ? "" : StockFormatter.roundToFourDecimals(String.valueOf(fieldMap.get("52"))));
		// Only currencyPrefix changes here. Nothing is put into quoteMap for "85".
		if (fieldMap.containsKey("85")) {
			currencyPrefix = fieldMap.get("85") == null || ((String)fieldMap.get("85")).length() < 3 ? "" : ((String)fieldMap.get("85")).substring(0, 3);
			currencyPrefix +=  " ";
		}
		if (fieldMap.containsKey("11"))
			quoteMap.put("11", fieldMap.get("11") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("11").toString()));
		if (fieldMap.containsKey("12"))
			quoteMap.put("12", fieldMap.get("12") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("12").toString()));
		if (fieldMap.containsKey("9"))
			quoteMap.put("9", fieldMap.get("9") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("9").toString()));
		if (fieldMap.containsKey("10"))
			quoteMap.put("10", fieldMap.get("10") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("10").toString()));
		// Fields "37" and "38" must be Long values. They are shown in compact form through
		// NumberParser.
		if (fieldMap.containsKey("37"))
			quoteMap.put("37", fieldMap.get("37") == null ? "" : NumberParser.formatCompactLong((Long)fieldMap.get("37")));
		if (fieldMap.containsKey("38"))
			quoteMap.put("38", fieldMap.get("38") == null ? "" : NumberParser.formatCompactLong((Long)fieldMap.get("38")));
		if (fieldMap.containsKey("84"))
			quoteMap.put("84", fieldMap.get("84")==null? "" : String.valueOf(fieldMap.get("84")));
		// The raw value is split on "|", and the output puts the second part before the first.
		// "1.2|1.3" gives the rounded "1.3" + "/" + the rounded "1.2". "1.2|" splits to one part
		// because Java drops trailing empty strings, so it takes the else branch and gives "/1.2".
		// A lone "|" yields no parts and becomes "".
		if (fieldMap.containsKey("86")){
			if(fieldMap.get("86") != null){
				String rawSpread = (String)fieldMap.get("86");
				String [] str = ((String)fieldMap.get("86")).split("\\|");
				if(str.length == 2){
					if(!str[0].equals(""))
						str[0] = StockFormatter.roundToThreeDecimals(str[0]);
					if(!str[1].equals(""))
						str[1] = StockFormatter.roundToThreeDecimals(str[1]);
					quoteMap.put("86", str[1] + "/" + str[0]);
				}else if(str.length == 1){
					if(rawSpread.startsWith("|"))
						quoteMap.put("86", rawSpread.substring(1, rawSpread.length()).toString() + "/" );
					else
						quoteMap.put("86", "/" +rawSpread.substring(0, rawSpread.length()-1).toString());
				}else{
					quoteMap.put("86", "");
				}

			}else{
				quoteMap.put("86", "");
			}
		}

		if (fieldMap.containsKey("325"))
			quoteMap.put("325", fieldMap.get("325") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("325").toString()));
		if (fieldMap.containsKey("326"))
			quoteMap.put("326", fieldMap.get("326") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("326").toString()));
		// Unlike the other keys, a null "327" writes nothing. A present value is stored raw and
		// later drives the limit arrow.
		if (fieldMap.containsKey("327"))
			if(fieldMap.get("327") != null)
				quoteMap.put("327",fieldMap.get("327").toString() );
		if (fieldMap.containsKey("43"))
			quoteMap.put("43", fieldMap.get("43") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("43").toString()));
		if (fieldMap.containsKey("59"))
			quoteMap.put("59", fieldMap.get("59") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("59").toString()));
		// The value must be an OrderRatioValue. Its number gets a "+" only when above zero.
		if(fieldMap.containsKey("OrderRatioAH") && fieldMap.get("OrderRatioAH") != null){
			double value = ((OrderRatioValue)fieldMap.get("OrderRatioAH")).getValue();
			quoteMap.put("OrderRatioAH",
							value > 0 ?
									"+" + StockFormatter.roundToThreeDecimals(String.valueOf(value)) :
									StockFormatter.roundToThreeDecimals(String.valueOf(value)));
		}
		// The ratio is multiplied by 100 before rounding, so a ratio near 0.02 shows as about "2"
		// followed by "%". A null ShareRatio writes nothing.
		if(fieldMap.containsKey("324S1")){
			ShareRatio shareRatio = (ShareRatio)fieldMap.get("324S1");
			if(shareRatio != null){
				quoteMap.put("324S1", StockFormatter.roundToThreeDecimals((shareRatio.getRatio()*100.0)+"")+"%");
			}
		}
		// The Double is rounded to a long with Math.round before compact formatting.
		if (fieldMap.containsKey("18"))
			quoteMap.put("18", fieldMap.get("18") == null ? "" : NumberParser.formatCompactLong(Math.round((Double) fieldMap.get("18"))));
		
		
		// This second "84" block replaces the string stored above with the Long itself and keeps
		// it in lotSize for the admission fee. For a null value, the earlier "" stays.
		if (fieldMap.containsKey("84")){
			if(fieldMap.get("84") != null ){
				lotSize = (Long)fieldMap.get("84");
				quoteMap.put("84", lotSize);
				
			}
		}
		if (fieldMap.containsKey("5"))
			quoteMap.put("5", fieldMap.get("5") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("5").toString()));
		if (fieldMap.containsKey("6"))
			quoteMap.put("6", fieldMap.get("6") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("6").toString()));
		if (fieldMap.containsKey("7"))
			quoteMap.put("7", fieldMap.get("7") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("7").toString()));
		if (fieldMap.containsKey("8"))
			quoteMap.put("8", fieldMap.get("8") == null ? "" : StockFormatter.roundToThreeDecimals(fieldMap.get("8").toString()));
		// The four change fields share one format: sign only when above zero, three decimals, then
		// "%".
		if (fieldMap.containsKey("237"))
			quoteMap.put("237", fieldMap.get("237") == null ? "" : ((Double) fieldMap.get("237")).doubleValue() > 0 ? "+" + StockFormatter.roundToThreeDecimals(fieldMap.get("237").toString()) + "%" : StockFormatter.roundToThreeDecimals(fieldMap.get("237").toString()) + "%");
		if (fieldMap.containsKey("323"))
			quoteMap.put("323", fieldMap.get("323") == null ? "" : ((Double) fieldMap.get("323")).doubleValue() > 0 ? "+" + StockFormatter.roundToThreeDecimals(fieldMap.get("323").toString()) + "%" : StockFormatter.roundToThreeDecimals(fieldMap.get("323").toString()) + "%");
		if (fieldMap.containsKey("238"))
			quoteMap.put("238", fieldMap.get("238") == null ? "" : ((Double) fieldMap.get("238")).doubleValue() > 0 ? "+" + StockFormatter.roundToThreeDecimals(fieldMap.get("238").toString()) + "%" : StockFormatter.roundToThreeDecimals(fieldMap.get("238").toString()) + "%");
		if (fieldMap.containsKey("239"))
			quoteMap.put("239", fieldMap.get("239") ==null ? "" : ((Double) fieldMap.get("239")).doubleValue() > 0 ? "+" + StockFormatter.roundToThreeDecimals(fieldMap.get("239").toString()) + "%" : StockFormatter.roundToThreeDecimals(fieldMap.get("239").toString()) + "%");

	}

	/**
	 * Only keys present in the map touch their views. It always finishes with updateDetailViews,
	 * so the detail fields and the high/low colouring follow every update.
	 */
	private void updateBasicViews(HashMap<String, Object> quoteMap){
		if (quoteMap.containsKey("34"))
			this.nominal.setText(quoteMap.get("34").toString());
		if (quoteMap.containsKey("36"))
			this.updown.setText(quoteMap.get("36").toString());
		if (quoteMap.containsKey("40")) {
			String updown = quoteMap.get("40").toString();
			this.updownNum.setText(updown);
			// The change text picks the style. Index 0 is the nominal text colour, 1 the arrow
			// background and 2 the arrow visibility.
			int styles[] = PriceColorHelper.getChangeStyle(MQS.appContext, updown);
			this.nominal.setTextColor(styles[0]);
			this.arrowImage.setBackgroundResource(styles[1]);
			this.arrowImage.setVisibility(styles[2]);
		}
		if (quoteMap.containsKey("54"))
			this.open.setText(quoteMap.get("54").toString());
		if (quoteMap.containsKey("41"))
			this.high.setText(quoteMap.get("41").toString());
		if (quoteMap.containsKey("42"))
			this.low.setText(quoteMap.get("42").toString());
		if (quoteMap.containsKey("49"))
			this.previousClose.setText(quoteMap.get("49").toString());
		if (quoteMap.containsKey("53"))
			this.bid.setText(quoteMap.get("53").toString());
		if (quoteMap.containsKey("52"))
			this.ask.setText(quoteMap.get("52").toString());

		updateDetailViews(quoteMap);
	}

	/**
	 * Kept across updates once field "84" arrives. Zero means no lot size is known yet, and the
	 * admission fee is then skipped.
	 */
	long lotSize;
	
	/**
	 * enabled is false until onCreateView has bound every view, so early calls return here without
	 * touching null fields.
	 */
	private void updateDetailViews(HashMap<String, Object> quoteMap) {
		if(!enabled)
			return;
		
		if (quoteMap.containsKey("37")){
			turnover.setText(quoteMap.get("37").toString());
		}
		
		if (quoteMap.containsKey("38"))
			volume.setText(quoteMap.get("38").toString());
		if(quoteMap.containsKey("84"))
			boardLot.setText(quoteMap.get("84").toString());
		if (quoteMap.containsKey("86"))
			spread.setText(quoteMap.get("86").toString());
		if (quoteMap.containsKey("11"))
			q52wHigh.setText(quoteMap.get("11").toString());
		if (quoteMap.containsKey("12"))
			q52wLow.setText(quoteMap.get("12").toString());
		if (quoteMap.containsKey("9"))
			oneMthHigh.setText(quoteMap.get("9").toString());
		if (quoteMap.containsKey("10"))
			oneMthLow.setText(quoteMap.get("10").toString());
		if (quoteMap.containsKey("43"))
			peRatio.setText(quoteMap.get("43").toString());
		if (quoteMap.containsKey("325"))
			limitUp.setText(quoteMap.get("325").toString());
		if (quoteMap.containsKey("326"))
			limitDown.setText(quoteMap.get("326").toString());
		// This runs after updateBasicViews has set the arrow from the change style, so a "327"
		// value can override that arrow.
		if(quoteMap.containsKey("327"))
			QuoteHelper.setLimitArrow(quoteMap.get("327").toString(), arrowImage);
		if (quoteMap.containsKey("59"))
			volumeRatio.setText(quoteMap.get("59").toString());
		if (quoteMap.containsKey("OrderRatioAH"))
			order.setText(quoteMap.get("OrderRatioAH").toString());
		if (quoteMap.containsKey("324S1"))
			turnoverRate.setText(quoteMap.get("324S1").toString());
		if (quoteMap.containsKey("18"))
			frFloatMkt.setText(quoteMap.get("18").toString());
		
		// admission fee = board lot * nominal price
		if(lotSize != 0 && quoteMap.containsKey("34") && !quoteMap.get("34").equals("")){
			try{
				double price = Double.valueOf( quoteMap.get("34").toString());
				admissionFee.setText(currencyPrefix + StockFormatter.roundToOneDecimal(lotSize * price +""));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		
		if (quoteMap.containsKey("237"))
			oneMonthChg.setText(quoteMap.get("237").toString());
		if (quoteMap.containsKey("323"))
			threeMonthChg.setText(quoteMap.get("323").toString());
		if (quoteMap.containsKey("238"))
			sixMonthChg.setText(quoteMap.get("238").toString());
		if (quoteMap.containsKey("239"))
			oneYearChg.setText(quoteMap.get("239").toString());
		if (quoteMap.containsKey("5"))
			s10dSma.setText(quoteMap.get("5").toString());
		if (quoteMap.containsKey("6"))
			s20dSma.setText(quoteMap.get("6").toString());
		if (quoteMap.containsKey("7"))
			s50dSma.setText(quoteMap.get("7").toString());
		if (quoteMap.containsKey("8"))
			s250dSma.setText(quoteMap.get("8").toString());

		// The colour is reset to black on every update. High and the 52-week high are compared as
		// the texts the views now show, including values from earlier updates, and nothing is
		// coloured while either is blank.
		high.setTextColor(Color.BLACK);
		if(!q52wHigh.getText().toString().equals("") &&
				!high.getText().toString().equals("")){
			if(StockFormatter.isGreater(high.getText().toString(), q52wHigh.getText().toString())){
				// colour depends on the up/down display setting
				int color = AppSettings.displayMode.equals("0") ? resources.getColor(R.color.up) : 
					resources.getColor(R.color.down);
				high.setTextColor(color);
			}
			else{
				high.setTextColor(Color.BLACK);
			}
		}

		// Mirrors the high check. A low below the 52-week low gets the opposite colour pair, again
		// chosen by AppSettings.displayMode.
		low.setTextColor(Color.BLACK);
		if(!q52wLow.getText().toString().equals("") &&
				!low.getText().toString().equals("")){
			if(StockFormatter.isLess(low.getText().toString(), q52wLow.getText().toString())){
				// colour depends on the up/down display setting
				int color = AppSettings.displayMode.equals("0") ? resources.getColor(R.color.down) : 
					resources.getColor(R.color.up);
				low.setTextColor(color);
			}
			else{
				low.setTextColor(Color.BLACK);
			}
		}


	}
	
	/**
	 * Blanks every quote field and hides the arrow. It needs the views bound by initViews, so it
	 * must only run after onCreateView.
	 */
	public void clearViews(){
		TransTextView [] objs = {nominal, updown, updownNum, open, previousClose, 
				ask, bid, high, low, 
				volume, turnover, peRatio, 
				oneMthHigh, oneMthLow, q52wHigh, q52wLow, 
				boardLot, spread, limitUp, limitDown, 
				volumeRatio, order, turnoverRate, frFloatMkt, 
				admissionFee, 
				oneMonthChg, threeMonthChg, sixMonthChg, oneYearChg, 
				s10dSma,s20dSma,s50dSma,s250dSma};
		
		for(TransTextView obj : objs)
			obj.setText("");
		
		this.arrowImage.setVisibility(View.GONE);
		
	}

	/**
	 * An open ticket is reused and only given the new bundle. On dismiss, the listener points
	 * MQS.currentFragment at QuoteMainFragment3.instance and drops the ticket.
	 */
	public void showTicket(View v, Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		if(ticket==null)
			ticket = BidAskChinaTicketForQuoteFM.newInstance(this);
		ticket.openTicket(intent, getActivity());
		ticket.ticketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				MQS.currentFragment = QuoteMainFragment3.instance;
				ticket = null;
			}
		});
	}

	@Override
	public void enqueue(ApiResponse response) {
		pendingQueue.push(response);
		uiHandler.sendMessage(uiHandler.obtainMessage());
	}

	@Override
	public void onDataReceived(List<QuoteItem> quoteDataList) {
		QuoteDataTask task = new QuoteDataTask();
		task.setItems(quoteDataList);
		MQS.threadPool1.execute(task);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 201:
			refresh();
			break;
		case refreshWhat:
			if(!MQS.loginState)
				QuoteHelper.setSuffixText(relatedCodes,QuoteMainFragment.updateDateView,MQS.appResources.getString(R.string.tip_submenu_refresh));
			else
				QuoteHelper.setSuffixText(relatedCodes,QuoteMainFragment3.quoteUpdateDateText,MQS.appResources.getString(R.string.tip_submenu_refresh));
			updateBasicViews((HashMap<String, Object>)msg.obj);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fiveminutechart_main:
		case R.id.enlargeImage:
			Intent inChart = new Intent(MQS.mainActivity,ChartActivity.class);
			inChart.putExtra("code", stockCode);
			inChart.putExtra("interval", "I5A");
			startActivity(inChart);
			break;
		case R.id.image_ask:
			if(!Util.isEmptyOrPlaceholder(MQS.currentStockCode) && !ask.getText().equals("")){
				if(Util.isSpecialStockCode("ASHG")){
					try{
						// The price comes from the text shown on screen. Text that is not a number
						// is logged and no ticket opens.
						double askPrice = Double.parseDouble(ask.getText().toString().trim());
						Bundle bundle = new Bundle();
						bundle.putString("STOCK_CODE", (MQS.currentStockCode.startsWith("SH.")?MQS.currentStockCode.replace("SH.",""):MQS.currentStockCode));
						bundle.putString("BID_ASK", "A");
						bundle.putBoolean("SET_NOMINAL_PRICE", false);
						bundle.putString("ALLOW_ACTION", "C");
						
						bundle.putDouble("PRICE", askPrice);
						bundle.putBoolean("FLOAT_WIN", true);
						bundle.putBoolean("RT_QUOTE", false);
						bundle.putString("ORDER_ACTION", "N");
						bundle.putString("EXCHANGE_CODE", "ASHG");
						showTicket(getView(), bundle);
					}
					catch(NumberFormatException npex){
						Log.e("Quote", "NumberFormatException, when click image_ask. _code="+MQS.currentStockCode+", ask price ="+ask.getText());
					}
				}
			}
			break;
		case R.id.image_bid:
			if(!Util.isEmptyOrPlaceholder(MQS.currentStockCode) && !bid.getText().equals("")){
				if(Util.isSpecialStockCode("ASHG")){
					try{
						double bidPrice = Double.parseDouble(bid.getText().toString().trim());
						Bundle bundle = new Bundle();
						bundle.putString("STOCK_CODE", (MQS.currentStockCode.startsWith("SH.")?MQS.currentStockCode.replace("SH.",""):MQS.currentStockCode));
						bundle.putString("BID_ASK", "B");
						bundle.putBoolean("SET_NOMINAL_PRICE", false);
						bundle.putString("ALLOW_ACTION", "C");
						
						bundle.putDouble("PRICE", bidPrice);
						bundle.putBoolean("FLOAT_WIN", true);
						bundle.putBoolean("RT_QUOTE", false);
						bundle.putString("ORDER_ACTION", "N");
						bundle.putString("EXCHANGE_CODE", "ASHG");
						showTicket(getView(), bundle);
					}
					catch(NumberFormatException nppex){
						Log.e("Quote", "NumberFormatException, when click image_bid. _code="+MQS.currentStockCode+", bid price ="+bid.getText());
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		resources=MQS.appResources;
		this.enabled=false;
		this.mainView = inflater.inflate(R.layout.quote_quote_main, null, false);
		this.ashareView = inflater.inflate(R.layout.quote_for_ashare, null, false);

		initViews();

		displayLayout.addView(ashareView,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.enabled=true;
		return this.mainView;
	}

	@Override
	public void onStop() {
		super.onStop();
		onStartRefresh();
	}

	@Override
	public void onStartRefresh() {
		super.onStartRefresh();
		if(ticket!=null)
			ticket.clearStockDisplay();
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			MQS.threadPool20.submit(new Runnable() {
				public void run() {
					// wait until the views have been created
					while(enabled==false){
						try{
							Thread.currentThread().sleep(100);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					msgHandler.sendEmptyMessage(201);
				}
			});
		}else{
			onStartRefresh();
		}
	}

	/**
	 * Runs on MQS.threadPool1. It turns one batch of quote items into a single display map.
	 */
	private class QuoteDataTask implements Runnable{
		private List<QuoteItem> items ;
		
		public  void setItems(List<QuoteItem> items){
			// Copies the list so the caller can change its own list after handing it over.
			this.items = new ArrayList<QuoteItem>(items);
		}
		
		@Override
		public void run() {
			HashMap<String, Object> quoteMap = new HashMap<String, Object>();
			for (QuoteItem quote : items){
				if (quote instanceof QuoteGroup) {
					QuoteGroup group = (QuoteGroup) quote;
					if(group.size() > 0){
						List<QuoteField> quoteDataList = group.getFields();
						for(QuoteField quoteData : quoteDataList){
							String code = quoteData.getCode();
							if(!StockFormatter.padToFiveDigitsStr(stockCode).equals(StockFormatter.padToFiveDigitsStr(code)))
								continue;
							Map<String, Object> fieldMap = quoteData.getValues();
							if(code == null || "".equals(code))
								continue;
							fillQuoteMap(code, quoteMap, fieldMap);
						}
					}
				}
			}
			// The map is sent even when empty. onMessage then still updates the suffix text and
			// reruns the high/low colouring.
			Message msg = new Message();
			msg.obj = quoteMap;
			msg.what = refreshWhat;
			msgHandler.sendMessage(msg);
		}
		
		
	}

}
