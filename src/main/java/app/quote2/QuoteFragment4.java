/*
 * Shows a live quote for the stock in MQS.currentStockCode, with an I5 mini chart and, when logged
 * in, the user's holding, and opens a bid or ask order ticket from the two price images. Becoming
 * visible posts message 201, which clears the views, subscribes quote and chart data, and
 * registers for portfolio messages. Each quote batch from onDataReceived is formatted into a
 * field-id-to-text map by QuoteFormatTask on MQS.threadPool1, sent back through msgHandler as
 * quoteMessageWhat, and written into the views by onMessage and displayQuote. Trade responses go
 * through the static eventQueue to uiHandler, which routes each one to the open ticket or to the
 * holding lookup.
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
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import app.chart.ChartHelper;
import app.chart.IndicatorSettings;
import app.chart.indicator.IndicatorUtils;
import app.quote.NullableTextRecord;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import chart2.MiniChartDrawable;
import client.portfolio.ClientPortfolioFragment;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.fragment.RefreshContentFragment;
import app.quote4.AppLogger;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.ProductTypeClassifier;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the inherited enabled, stopped, msgHandler, updateCodes and subscribedCodes members as the
 * shared state between the lifecycle callbacks, the worker task and the handlers.
 */
public class QuoteFragment4 extends RefreshContentFragment
  implements View.OnClickListener, QuoteListener
{
  private ImageView askImage;
  private View chartView;
  private ImageView enlargeImage;;
  private LinearLayout dtdcLayout;
  private IndicatorSettings chartParams;
  private NullableTextRecord chartSpec;
  private LinearLayout displayLayout;
  private LinearLayout holdingLayout;
  /**
   * Shared with chartDrawer and set as the chart view's background, so chart data and the previous
   * close that formatQuoteFields stores on it are drawn by that view.
   */
  private MiniChartDrawable backgroundDrawable  = new MiniChartDrawable();;
  private Animation rotateAnimation;
  private ImageView rotateImage; 
  private ImageView bidImage;
  private TransTextView currency;
  private TransTextView marketCap;
  /**
   * Field ids shown in the yield, PE, short-sell and market-cap views; formatQuoteFields picks
   * them from priceMode on the worker thread.
   */
  String dynamicKey1;
  String dynamicKey2;
  String dynamicKey3;
  String dynamicKey4;
  private TransTextView dtdcStockCode;
  private TransTextView dtdcStockOnHand;
  private ImageView arrowImage;
  /**
   * Portfolio entries and trade updates whose exchange id differs from this value are ignored.
   */
  String exchangeId = "HKG";
  private View hkView;
  private TransTextView nominal;		//latest price
  private TransTextView updown;
  private TransTextView updownNum;
  private TransTextView open;			//opening price
  private TransTextView ask;
  private TransTextView bid;
  private TransTextView high;			//highest price
  private TransTextView low;			//lowest price
  private TransTextView highTv;		//highest price's label
  private TransTextView lowTv;		//lowest price's label
  private TransTextView previousClose;	//last closing price
  private TransTextView peRatio;
  private TransTextView noOfTrades;
  private TransTextView boardLot;
  private TransTextView q52wHigh;		//annual high
  private TransTextView q52wLow;		//annual low
  private TransTextView spread;
  private TransTextView turnover;
  private TransTextView volume;
  private TransTextView yield;
  private TransTextView shortSell;
  private TransTextView yieldT;
  private TransTextView peRatioT;
  private TransTextView shortSellT;
  private TransTextView marketCapT;
  private TransTextView onHand;
  private TransTextView marketVolume;
  private TransTextView stockCode;
  private TransTextView stockOnHand;
  String yieldLabel;
  String peRatioLabel;
  String shortSellLabel;
  String marketCapLabel;
  private final String tag = "QuoteQuoteSSFrag";
	/**
	 * Header and detail ids together form subscribedCodes; the detail list holds every dynamic key
	 * of modes 0, 1 and 2, so a mode change needs no new subscription.
	 */
	private String[] headerFieldIds = new String[]{"34", "36", "40", "53", "52", "54", "41", "42", "49"};
  private String[] detailFieldIds = new String[]{"37", "38", "39", "84", "86", "16", "57", "56", "64", "20", "80", "28", "68", "67", "55", "43", "78", "18", "85", "11", "12", "9", "10"};

  /**
   * Mode from ProductTypeClassifier: 1 and 2 pick their own dynamic keys and labels, and any other
   * value falls to the mode 0 set.
   */
  private int priceMode;
  private View rootView;
  /**
   * Static, so every instance pushes into and drains the same queue.
   */
  public static TaskQueue eventQueue = new TaskQueue();
  private Resources resources;
  public Handler uiHandler;
  
  /**
   * quoteMessageWhat carries a formatted page map; unsubscribeMessageWhat only triggers
   * unsubscribeQuote. Both are handled in onMessage beside code 201.
   */
  private final int quoteMessageWhat = 1000;
  private final int unsubscribeMessageWhat = 1001;
  
  /**
   * Request id of an awaited holding lookup, or -1; uiHandler sets it back to -1 once a response
   * matches, so a second response with that id is not applied.
   */
  private int pendingRequestId = -1;
  BidAskTicketForQuoteFM bidAskTicket;

  /**
   * updateHolding needs both the holding and the last price, so whichever of the two arrives later
   * triggers the redraw of the holding row.
   */
  ClientPortfolioStruct holdingStruct = null;
  String lastPrice = null;
  ChartLoader chartDrawer;
  
  /**
   * Blanks every quote value, puts "---" in the holding cells and hides the holding row and price
   * arrow, so the previous stock's data is not shown while new data loads.
   */
  private void clearDisplay()
  {
	    TransTextView[] textViews = { this.nominal, this.updown, this.updownNum, this.open, this.previousClose, this.ask, this.bid, this.high, this.low, this.peRatio, this.noOfTrades, this.boardLot, this.q52wHigh, this.q52wLow, this.spread, this.turnover, this.volume, this.yield, this.currency, this.shortSell, this.marketCap };
	    // The bound of 21 equals the array's length; a view added to the array is only cleared if
	    // this bound grows with it.
	    for (int i = 0; i < 21; i++)
	      textViews[i].setText("");
	    this.onHand.setText("---");
	    this.marketVolume.setText("---");
	    this.holdingLayout.setBackgroundColor(Color.TRANSPARENT);
	    this.holdingLayout.setVisibility(View.GONE);
	    this.arrowImage.setVisibility(View.GONE);
  }
  
  /**
   * Hides both holding rows and drops the stored holding and price, so a holding from the previous
   * stock cannot be redrawn against the new one.
   */
  private void resetPortfolio() {
	  this.dtdcLayout.setVisibility(View.GONE);
	  this.holdingLayout.setVisibility(View.GONE);
	  this.holdingStruct = null;
	  this.lastPrice = null;
	  // Only when logged in does this fragment register for portfolio messages, which arrive in
	  // processMessage.
	  if (MQS.loginState)
		  TradeConnection.register2("portfolio", this);
  }
 
  /**
   * Reads the quantity back from the on-hand view, e.g. "1,000" gives 1000; the "---" placeholder
   * or any non-numeric text logs the error and returns 0.
   */
  private long getOnHandValue() {
	  long quantity = 0;
	  try {
		  quantity = Long.parseLong(Util.removeCommas(onHand.getText()));
	  } catch (NumberFormatException e) {
		  AppLogger.error(tag, "getOnhandValue: " + e.getMessage());
	  }
	  return quantity;
  }
  
  /**
   * A failed response shows a toast built from its return code and message. A successful one, with
   * at most one account, applies the holding of each entry on exchangeId whose security id equals
   * the current stock code.
   */
  private void onPortfolioResponse(PortfolioResponse rsp) {
	    // Hidden first; updateHolding shows the row again only when both a holding and a last
	    // price are present.
	    this.holdingLayout.setVisibility(View.GONE);
	    if (!MessageRegistry.checkSuccess(rsp))
	    {
	      final Resources r = MQS.appResources;
	      String msg = ReturnCodeMessages.getNoTradeMessage(rsp.getReturnCode(), r, rsp.getReturnMsg());
	      Toast.makeText(MQS.appContext, msg,Toast.LENGTH_SHORT).
	      show();
	    } else {
	      // With more than one account the holding row stays hidden and no holding is applied.
	      if (ServerSession.accountIds.size() > 1)
	      {
	        return;
	      }
	      for (int i = 0; i < rsp.getPortfolios().size(); i++)
	      {
	        Portfolio p = rsp.getPortfolios().get(i);

	        if (p.getExchangeId().equals(exchangeId)) {
	          try {
	            // Codes are compared as integers, so "00700" and "700" match; if either code is
	            // not numeric the error is logged and the entry is still applied below.
	            if (Integer.valueOf(p.getSecId()).intValue() != 
	                Integer.valueOf(MQS.currentStockCode).intValue())
	              continue;
	          } catch (NumberFormatException e) {
	            AppLogger.error(tag, e.getMessage());
	          }
	       	  // Only the first struct of the matching portfolio is used; each later match replaces
	       	  // the earlier one.
	       	  holdingStruct = p.getClientPortfolioStruct(0);
	      	  updateHolding(holdingStruct, lastPrice);
	        }
	      }
	    }
	  }
  
  /**
   * Applies a pushed trade update only when it has a portfolio, belongs to
   * ServerSession.clientCode, there is at most one account, the exchange matches and the numeric
   * security id equals the current stock code.
   */
  private void onPortfolioUpdate(UpdateResponse rsp) {
    Portfolio p = rsp.getPortfolio();
    if (p == null) return;
    if (!p.getAccId().equals(ServerSession.clientCode))
      return;
    if (ServerSession.accountIds.size() > 1)
      return;
    if (!p.getExchangeId().equals(exchangeId))
    	return;
    try {
    	if (Integer.valueOf(p.getSecId()).intValue() != Integer.valueOf(MQS.currentStockCode).intValue())
    		return;
    } catch (NumberFormatException e) {
    	AppLogger.error(tag, e.getMessage());
    }
    holdingStruct = p.getClientPortfolioStruct(0);
    updateHolding(holdingStruct, lastPrice);
  }
  
  /**
   * Makes a new list each call, header ids first and then detail ids, 9 plus 23 giving 32 codes.
   */
  private void buildCodeList() {
	    subscribedCodes = new ArrayList<String>();
	    for (String id: headerFieldIds)
	      subscribedCodes.add(id);
	    for (String id: detailFieldIds)
	      subscribedCodes.add(id);
	  }
  
  /**
   * Needs rootView and hkView already inflated; looks up the header views in rootView and the
   * trading views in hkView, and wires the chart and the price images to onClick.
   */
  private void initViews()
  {
    this.enlargeImage = ((ImageView)this.rootView.findViewById(R.id.enlargeImage));
    this.displayLayout = ((LinearLayout)this.rootView.findViewById(R.id.display_ll));
    this.arrowImage = ((ImageView)this.rootView.findViewById(R.id.arrow_img));
    this.bidImage = ((ImageView)this.rootView.findViewById(R.id.image_bid));
    this.askImage = ((ImageView)this.rootView.findViewById(R.id.image_ask));
    this.nominal = ((TransTextView)this.rootView.findViewById(R.id.nominal));
    this.updown = ((TransTextView)this.rootView.findViewById(R.id.updown));
    this.updownNum = ((TransTextView)this.rootView.findViewById(R.id.updown_num));
    this.open = ((TransTextView)this.rootView.findViewById(R.id.open));
    this.ask = ((TransTextView)this.rootView.findViewById(R.id.ask));
    this.bid = ((TransTextView)this.rootView.findViewById(R.id.bid));
    this.high = ((TransTextView)this.rootView.findViewById(R.id.high));
    this.low = ((TransTextView)this.rootView.findViewById(R.id.low));
    this.highTv = ((TransTextView)this.rootView.findViewById(R.id.high_tv));
    this.lowTv = ((TransTextView)this.rootView.findViewById(R.id.low_tv));
    this.previousClose = ((TransTextView)this.rootView.findViewById(R.id.previousclose));
    
    // Runs before any other step here, because clearDisplay and updateHolding use the views it
    // finds.
    initTradingViews(this.hkView);
    rotateImage = (ImageView)this.rootView.findViewById(R.id.rotate);
    
    // The listener makes the rotate icon half-visible at alpha 200 while the animation runs and
    // invisible at alpha 0 when it ends.
    this.rotateAnimation = AnimationUtils.loadAnimation(MQS.mainActivity, R.anim.my_rotate_action);
    this.rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        QuoteFragment4.this.rotateImage.setAlpha(0);
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        QuoteFragment4.this.rotateImage.setAlpha(200);
      }
    });
    
    this.chartView = this.rootView.findViewById(R.id.fiveminutechart_main);
    this.chartView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    // The loader gets the same drawable that becomes the view background, so data it loads is
    // drawn in this view.
    chartDrawer = new ChartLoader(chartView, backgroundDrawable);
    this.chartView.setBackgroundDrawable(backgroundDrawable);
    this.askImage.setOnClickListener(this);
    this.bidImage.setOnClickListener(this);
        
    // The else below pairs with the inner landscapeChartMode test, so when logged out, or when
    // currentPage is not 0, neither branch runs and the chart click, enlarge icon and rotate
    // icon keep their layout state.
    if (MQS.loginState && (QuoteMainFragment3.instance.currentPage == 0))
        if (AppSettings.landscapeChartMode.equals("1"))
        {
          this.rotateImage.setVisibility(View.GONE);
          Toast.makeText(MQS.appContext, R.string.jump_to_chart, Toast.LENGTH_SHORT).show();
          this.chartView.setOnClickListener(this);
          this.enlargeImage.setVisibility(View.VISIBLE);
          this.enlargeImage.setOnClickListener(this);
        }
        else
        {
          this.chartView.setOnClickListener(null);
          this.enlargeImage.setVisibility(View.GONE);
          this.rotateImage.setVisibility(View.VISIBLE);
          this.rotateImage.startAnimation(this.rotateAnimation); 
        }     
  }
  
  /**
   * Finds the trading and holding views inside the given view rather than rootView, and starts
   * with the holding row hidden until a holding and a price are both known.
   */
  private void initTradingViews(View viewGroup)
  {
	this.noOfTrades = ((TransTextView)viewGroup.findViewById(R.id.NoofTr));
	this.boardLot = ((TransTextView)viewGroup.findViewById(R.id.boardlot));
    this.peRatio = ((TransTextView)viewGroup.findViewById(R.id.peratio));
    this.q52wHigh = ((TransTextView)viewGroup.findViewById(R.id.q52whigh));
    this.q52wLow = ((TransTextView)viewGroup.findViewById(R.id.q52wlow));
    this.spread = ((TransTextView)viewGroup.findViewById(R.id.spread));
    this.turnover = ((TransTextView)viewGroup.findViewById(R.id.turnover));
    this.volume = ((TransTextView)viewGroup.findViewById(R.id.volume));
    this.yield = ((TransTextView)viewGroup.findViewById(R.id.yield));
    this.currency = ((TransTextView)viewGroup.findViewById(R.id.currency));
    this.shortSell = ((TransTextView)viewGroup.findViewById(R.id.shortsell));
    this.marketCap = ((TransTextView)viewGroup.findViewById(R.id.marketcap));
    this.yieldT = ((TransTextView)viewGroup.findViewById(R.id.yield_t));
    this.peRatioT = ((TransTextView)viewGroup.findViewById(R.id.peratio_t));
    this.shortSellT = ((TransTextView)viewGroup.findViewById(R.id.shortsell_t));
    this.marketCapT = ((TransTextView)viewGroup.findViewById(R.id.marketcap_t));
    this.holdingLayout = ((LinearLayout)viewGroup.findViewById(R.id.tr_holding));
    this.onHand = ((TransTextView)viewGroup.findViewById(R.id.onHand));
    this.marketVolume = ((TransTextView)viewGroup.findViewById(R.id.marketvolume));
    this.holdingLayout.setVisibility(View.GONE);

    // dtdc data
    this.dtdcLayout = ((LinearLayout)viewGroup.findViewById(R.id.tr_dtdc));
    this.stockCode = ((TransTextView)viewGroup.findViewById(R.id.stock_code));
    this.stockOnHand = ((TransTextView)viewGroup.findViewById(R.id.stock_onHand));
    this.dtdcStockCode = ((TransTextView)viewGroup.findViewById(R.id.dtdc_stock_code));
    this.dtdcStockOnHand = ((TransTextView)viewGroup.findViewById(R.id.dtdc_stock_onHand));
  }
  
  /**
   * Cancels the quote fields for updateCodes and, once a chart has been subscribed, the chart
   * stream for its symbol and index; before the first subscribeChart call chartParams is null and
   * only the quote part runs.
   */
  private void unsubscribeQuote() {
    unsubscribeQuotes(updateCodes, subscribedCodes);
    if (this.chartParams != null)
    	ChartHelper.unsubscribeQuote(this.chartParams.getSymbol(), this.chartParams.getIndexId());

  }

  /**
   * Replaces chartParams with settings for the current stock at index I5 and clears the drawable's
   * series and previous close, so the old stock's chart is not drawn while data for the new one
   * loads in the given refresh mode.
   */
  private void subscribeChart(String updateCode) {
	  this.chartParams = new IndicatorSettings();
	  this.chartParams.setSymbol(MQS.currentStockCode);
	  this.chartParams.setIndexId("I5");
	  this.chartSpec = IndicatorUtils.getChartKey(MQS.currentStockCode);
	  this.chartDrawer.setConfig(this.chartSpec);
	  backgroundDrawable.setSeriesData(null);
	  backgroundDrawable.setPrevClose(null);
	  chartDrawer.loadChartData(chartParams, updateCode);
  }
  
  /**
   * Formats one quote batch on a worker thread and hands the result to the UI thread as a message;
   * it never touches views itself apart from posting a chart redraw.
   */
  private class QuoteFormatTask implements Runnable {
	    private List<QuoteItem> items;
	    
	    public void setItems(List<QuoteItem> items) {
	        // The list is copied, so the caller may reuse or change its own list after handing it
	        // over.
	        this.items = new ArrayList<QuoteItem>(items);
	    }
	    
		@Override
		public void run() {
			// A fresh map per batch; after it is sent the worker no longer touches it, so the UI
			// thread reads it alone.
			HashMap<String, Object> pageMap = new HashMap();
			for (QuoteItem item: items) {
				if (item instanceof QuoteGroup) {
					QuoteGroup group = (QuoteGroup)item;
					// Groups without fields add nothing to the map.
					if (group.getFieldCount() <= 0) {
						continue;
					}
					
					List<QuoteField> fields = group.getFields();
					if (QuoteFragment4.this.chartParams != null && sharedSubscriptions.isEmpty()) {
						ArrayList<String> subscriptions = new ArrayList<String>(1);
						ArrayList<String> indexIds = new ArrayList<String>(1);
						subscriptions.add(QuoteFragment4.this.chartParams.getSymbol());
						indexIds.add(QuoteFragment4.this.chartParams.getIndexId());
						MQS.expandCodeGroups(indexIds, false, subscriptions);
					}
					for (QuoteField field: fields) {
						String code = field.getCode();
						// Codes are compared after normalization, so fields for any code other
						// than the current stock are skipped, such as late updates after a stock
						// change.
						if (!StockFormatter.normalizeCode(MQS.currentStockCode).equals(StockFormatter.normalizeCode(code))) continue;
						Map<String, Object> fieldValueMap = field.getValues();
						if (code != null && !"".equals(code))
							QuoteFragment4.this.formatQuoteFields(code, pageMap, fieldValueMap);
						// Chart data is used only for the chart symbol and when the I5 key is
						// present.
						if (code != null && QuoteFragment4.this.chartParams != null && code.equals(QuoteFragment4.this.chartParams.getSymbol()) && fieldValueMap.containsKey("I5")) {
							try {
								if (fieldValueMap.get(QuoteFragment4.this.chartParams.getIndexId()) != null) {
									// The series check and the append are done while holding
									// chartParams, so they happen as one step against any other
									// code that locks the same object.
									synchronized(QuoteFragment4.this.chartParams) {
										if (QuoteFragment4.this.chartParams.getSeries() != null) {
											// Once a series exists new values are applied to it at
											// once; before that they are kept in records.
											QuoteFragment4.this.chartDrawer.applyChartData(code, fieldValueMap,
													QuoteFragment4.this.chartParams, QuoteFragment4.this.chartSpec, false);
										} else
											QuoteFragment4.this.chartParams.records.add(fieldValueMap);
									}
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}
					}
				}
			}
			// The message is sent even when no field matched; the map is then empty and
			// displayTradingData only resets labels and colors.
			Message msg = new Message();
			msg.obj = pageMap;
			msg.what = quoteMessageWhat;
			msgHandler.sendMessage(msg);
		}
  }

  /**
   * A missing holding or price shows "---" with a transparent row and leaves the row's visibility
   * as it was. Otherwise it shows the on-hand text and price times quantity, e.g. price "12.5" and
   * on hand "1,000" give 12500 before Util.formatNumber.
   */
  private void updateHolding(ClientPortfolioStruct holding, String lastPrice)
  {
    if ((holding == null) || (lastPrice == null))
    {
      this.onHand.setText("---");
      this.marketVolume.setText("---");
      this.holdingLayout.setBackgroundColor(Color.TRANSPARENT);
    }
    else {
      this.holdingLayout.setVisibility(View.VISIBLE);
      this.onHand.setText(holding.getStockOnHand());
      float price = 0.0F;
      float onHandValue = 0.0F;
      // If parsing fails, the factor that failed and any after it stay 0, so the market value
      // shown is 0.
      try {
        price = Float.valueOf(lastPrice).floatValue();
        onHandValue = Float.valueOf(holding.getStockOnHand().replaceAll(",", "")).floatValue();
      }
      catch (Exception e)
      {
      }
      this.marketVolume.setText(Util.formatNumber(price * onHandValue));
      // Yellow is set whenever a holding is shown.
      this.holdingLayout.setBackgroundColor(Color.YELLOW);
    }
  }
  
  /**
   * For each known id present in data it stores display text under the same id; a present key with
   * a null value stores "" so the view is blanked, and an absent key leaves the view as it was.
   * Runs on the worker thread.
   */
  private void formatQuoteFields(String code, HashMap<String, Object> pageMap, Map<String, Object> data) {
	    if (data.containsKey("34")) {
	        String value = (data.get("34") == null) ? "" : StockFormatter.formatPrice(String.valueOf(data.get("34")));
	        pageMap.put("34", value);
	      }

	      if (data.containsKey("36")) {
	        // Expects a Double; a positive value gets a plus sign, and the result is wrapped in
	        // parentheses with a percent sign, e.g. 1.5 gives "(+" + formatDecimal("1.5") + "%)".
	        // Zero and negative values get no added sign.
	        String value = (data.get("36") == null) ? "" : "(" + ((((Double) data.get("36")).doubleValue() > 0.0D) ? "+" + StockFormatter.formatDecimal(data.get("36").toString()) : StockFormatter.formatDecimal(data.get("36").toString())) + "%)";
	        pageMap.put("36", value);
	      }
	      if (data.containsKey("40")) {
	        // Same sign rule as field 36, without parentheses or percent sign.
	        String value = (data.get("40") == null) ? "" : ((((Double) data.get("40")).doubleValue() > 0.0D) ? "+" + StockFormatter.formatDecimal(data.get("40").toString()) : StockFormatter.formatDecimal(data.get("40").toString()));
	        pageMap.put("40", value);
	      }
	      if (data.containsKey("53")) {
	        String value = (data.get("53") == null) ? "" : StockFormatter.formatPrice(String.valueOf(data.get("53")));
	        pageMap.put("53", value);
	      }

	      if (data.containsKey("52")) {
	        String value = (data.get("52") == null) ? "" : StockFormatter.formatPrice(String.valueOf(data.get("52")));
	        pageMap.put("52", value);
	      }

	      if (data.containsKey("41")) {
	        String value = (data.get("41") == null) ? "" : StockFormatter.formatDecimal(data.get("41").toString());
	        pageMap.put("41", value);
	      }

	      if (data.containsKey("42")) {
	        String value = (data.get("42") == null) ? "" : StockFormatter.formatDecimal(data.get("42").toString());
	        pageMap.put("42", value);
	      }

	      if (data.containsKey("49")) {
	        String value = (data.get("49") == null) ? "" : StockFormatter.formatDecimal(data.get("49").toString());
	        // The previous close also goes to the chart drawable, and the redraw is posted to the
	        // view's thread because this code runs on the worker.
	        if (this.chartView != null) {
	        	backgroundDrawable.setPrevClose(value);
		      	this.chartView.post(new Runnable() {
					@Override
					public void run() {
						QuoteFragment4.this.chartView.invalidate();
						
					}
		      	});
	        }
	        pageMap.put("49", value);
	      }
	      if (data.containsKey("54")) {
	        String value = (data.get("54") == null) ? "" : StockFormatter.formatDecimal(data.get("54").toString());
	        pageMap.put("54", value);
	      }

	      if (data.containsKey("85")) {
	        // Keeps the first three characters, e.g. "ABCDE" gives "ABC"; null or anything shorter
	        // than three characters gives "".
	        String value = (data.get("85") == null) || (((String) data.get("85")).length() < 3) ? "" : ((String) data.get("85")).substring(0, 3);
	        pageMap.put("85", value);
	      }

	      if (data.containsKey("11")) {
	        String value = (data.get("11") == null) ? "" : StockFormatter.formatDecimal(data.get("11").toString());
	        pageMap.put("11", value);
	      }

	      if (data.containsKey("12")) {
	        String value = (data.get("12") == null) ? "" : StockFormatter.formatDecimal(data.get("12").toString());
	        pageMap.put("12", value);
	      }
	      if (data.containsKey("9")) {
	        String value = (data.get("9") == null) ? "" : StockFormatter.formatDecimal(data.get("9").toString());
	        pageMap.put("9", value);
	      }
	      if (data.containsKey("10")) {
	        String value = (data.get("10") == null) ? "" : StockFormatter.formatDecimal(data.get("10").toString());
	        pageMap.put("10", value);
	      }

	      if (data.containsKey("37")) {
	        // Fields 37 and 38 are expected to hold Long values.
	        String value = (data.get("37") == null) ? "" : NumberParser.formatLong((Long)data.get("37"));
	        pageMap.put("37", value);
	      }

	      if (data.containsKey("38")) {
	        String value = (data.get("38") == null) ? "" : NumberParser.formatLong((Long)data.get("38"));
	        pageMap.put("38", value);
	      }
	      if (data.containsKey("39")) {
	    	String value = (data.get("39") == null) ? "" : String.valueOf(data.get("39"));
	        pageMap.put("39", value);
	      }
	      if (data.containsKey("84")) {
	        String value = (data.get("84") == null) ? "" : String.valueOf(data.get("84"));
	        pageMap.put("84", value);
	      }
	      if (data.containsKey("86")) {
	        String value = "";
	        if (data.get("86") != null) {
	          String valueUnprocessed = (String)data.get("86");
	          // Two parts come out reversed, each formatted unless empty, e.g. "a|b" gives
	          // formatted b + "/" + formatted a, and "|b" gives formatted b + "/". One part, as
	          // from "a|", gives "/a" unformatted; any other count gives "".
	          String[] spreadValues = ((String)data.get("86")).split("\\|");
	          if (spreadValues.length == 2) {
	            if (!spreadValues[0].equals(""))
	            	spreadValues[0] = StockFormatter.formatDecimal(spreadValues[0]);
	            if (!spreadValues[1].equals(""))
	            	spreadValues[1] = StockFormatter.formatDecimal(spreadValues[1]);
	            value = spreadValues[1] + "/" + spreadValues[0];
	          }
	          else if (spreadValues.length == 1) {
	            if (valueUnprocessed.startsWith("|"))
	            	value = valueUnprocessed.substring(1, valueUnprocessed.length()).toString() + "/";
	            else
	            	value = "/" + valueUnprocessed.substring(0, valueUnprocessed.length() - 1).toString();
	          }
	          else {
	            value = "";
	          }
	        }
	        pageMap.put("86", value);
	      }
	      
	      if (data.containsKey("16")) {
	    	  // A null product type counts as mode 0; the result is also copied to
	    	  // QuoteMainFragment3.instance.quoteLevel. Batches without field 16 keep the previous
	    	  // mode.
	    	  ProductTypeClassifier classifier = new ProductTypeClassifier();
	    	  int productKind = 0;
	    	  if (data.get("16") != null)
	    		  productKind = classifier.classify((String)data.get("16"));
	    	  this.priceMode = productKind;
	    	  QuoteMainFragment3.instance.quoteLevel = productKind;
	      }
	      if (data.containsKey("57")) {
	        String value = (data.get("57") == null) ? "" : StockFormatter.formatDecimal(data.get("57").toString());
	        pageMap.put("57", value);
	      }
	      if (data.containsKey("56")) {
	        String value = (data.get("56") == null) ? "" : StockFormatter.formatDecimal(data.get("56").toString());
	        pageMap.put("56", value);
	      }

	      // Modes 1 and 2 reuse the yield, PE, short-sell and market-cap views for other fields.
	      // displayTradingData reads the keys and mode stored in pageMap below to pick matching
	      // labels, so a later update on the worker thread cannot change them.
	      switch(this.priceMode) {
	      case 1:
	    	  dynamicKey1 = "20";
	    	  dynamicKey2 = "64";
	    	  dynamicKey3 = "80";
	    	  dynamicKey4 = "68";
	    	  break;
	      case 2:
	    	  dynamicKey1 = "20";
	    	  dynamicKey2 = "28";
	    	  dynamicKey3 = "80";
	    	  dynamicKey4 = "67";
	    	  break;
	      case 0:
	      default:
	    	  dynamicKey1 = "55";
	    	  dynamicKey2 = "43";
	    	  dynamicKey3 = "78";
	    	  dynamicKey4 = "18";
	      }
	      // Mode and keys are saved in the map so displayTradingData labels the values with the
	      // mode they were formatted for.
	      pageMap.put("priceMode", Integer.valueOf(this.priceMode));
	      pageMap.put("dynamicKeys", new String[]{dynamicKey1, dynamicKey2, dynamicKey3, dynamicKey4});
	      if (data.containsKey(dynamicKey1)) {
	    	  String value;
	    	  // Only mode 0 appends "%" to the first dynamic value.
	    	  if (priceMode == 0)
	    		  value = (data.get(dynamicKey1) == null) ? "" : StockFormatter.formatDecimal(data.get(dynamicKey1).toString()) + "%";
	    	  else
	    		  value = (data.get(dynamicKey1) == null) ? "" : StockFormatter.formatDecimal(data.get(dynamicKey1).toString());
	          pageMap.put(dynamicKey1, value);
	      }
	      if (data.containsKey(dynamicKey2)) {
	    	  String value = (data.get(dynamicKey2) == null) ? "" : StockFormatter.formatDecimal(data.get(dynamicKey2).toString());
	          pageMap.put(dynamicKey2, value);
	      }
	      if (data.containsKey(dynamicKey3)) {
	    	  // Mode 0 formats through formatAmount; other modes show the raw value as text.
	    	  String value = (data.get(dynamicKey3) == null) ? "" : (priceMode == 0 ? StockFormatter.formatAmount(data.get(dynamicKey3).toString()) : "" + data.get(dynamicKey3));
	          pageMap.put(dynamicKey3, value);
	      }
	      if (data.containsKey(dynamicKey4)) {
	    	  String value = "";
	    	  if (data.get(dynamicKey4) != null) {
	    		  // Mode 0 expects a Double and rounds it to the nearest whole number, e.g. 1234.6
	    		  // shows as formatLong(1235); other modes use formatDecimal.
	    		  if (priceMode == 0)
	    			  value = NumberParser.formatLong(Long.valueOf(Math.round(((Double)data.get(dynamicKey4)).doubleValue())));
	    		  else
	    			  value = StockFormatter.formatDecimal(data.get(dynamicKey4).toString());
	    	  }
	          pageMap.put(dynamicKey4, value);
	      }

  }
  
  /**
   * Runs on the handler thread and does nothing while enabled is false, as during onCreateView.
   * Only keys present in the map change their views.
   */
  private void displayQuote(HashMap<String, Object> pageMap) {
		if (!this.enabled)
			return;
		if (pageMap.containsKey("34")) {
			this.nominal.setText(pageMap.get("34").toString());
			if (this.onHand != null)
				this.onHand.getText();
			// Storing the price and calling updateHolding keeps the holding's market value in step
			// with each new price.
			this.lastPrice = pageMap.get("34").toString();
			updateHolding(holdingStruct, this.lastPrice);
		}

		if (pageMap.containsKey("36")) {
			this.updown.setText(pageMap.get("36").toString());
		}

		if (pageMap.containsKey("40")) {
			String updownNumber = pageMap.get("40").toString();
			this.updownNum.setText(updownNumber);
			// The helper returns the text color, the arrow background resource and the arrow
			// visibility for the change value, in that order.
			final int[] props = PriceColorHelper.getColorProps(MQS.appContext, updownNumber);
			this.nominal.setTextColor(props[0]);
			this.arrowImage.setBackgroundResource(props[1]);
			this.arrowImage.setVisibility(props[2]);
		}
		if (pageMap.containsKey("53")) {
			this.bid.setText(pageMap.get("53").toString());
		}

		if (pageMap.containsKey("52")) {
			this.ask.setText(pageMap.get("52").toString());
		}

		if (pageMap.containsKey("54")) {
			this.open.setText(pageMap.get("54").toString());
		}

		if (pageMap.containsKey("41")) {
			this.high.setText(pageMap.get("41").toString());
		}

		if (pageMap.containsKey("42")) {
			this.low.setText(pageMap.get("42").toString());
		}

		if (pageMap.containsKey("49"))
			this.previousClose.setText(pageMap.get("49").toString());
		displayTradingData(pageMap);
	}
  
  private void displayTradingData(HashMap<String, Object> pageMap) {
	  int color;
	  // A map from a batch with no matching field lacks these keys, so the fields' current values
	  // are used instead.
	  int mode = pageMap.containsKey("priceMode") ? ((Integer) pageMap.get("priceMode")).intValue() : this.priceMode;
	  String[] keys = pageMap.containsKey("dynamicKeys") ? (String[]) pageMap.get("dynamicKeys") : new String[]{dynamicKey1, dynamicKey2, dynamicKey3, dynamicKey4};
      if (pageMap.containsKey("37")) {
    	  this.turnover.setText(pageMap.get("37").toString());
      }
      if (pageMap.containsKey("38")) {
    	  this.volume.setText(pageMap.get("38").toString());
      }
      if (pageMap.containsKey("39")) {
    	  this.noOfTrades.setText(pageMap.get("39").toString());
      }
      if (pageMap.containsKey("84")) {
    	  this.boardLot.setText(pageMap.get("84").toString());
      }
      if (pageMap.containsKey("86"))
    	  this.spread.setText(pageMap.get("86").toString());
      if (pageMap.containsKey(keys[0])) {
    	  this.yield.setText(pageMap.get(keys[0]).toString());
      }
      if (pageMap.containsKey(keys[1])) {
    	  this.peRatio.setText(pageMap.get(keys[1]).toString());
      }
      if (pageMap.containsKey(keys[2])) {
    	  this.shortSell.setText(pageMap.get(keys[2]).toString());
      }
      if (pageMap.containsKey(keys[3])) {
    	  this.marketCap.setText(pageMap.get(keys[3]).toString());
      }
      if (pageMap.containsKey("85")) {
    	  this.currency.setText(pageMap.get("85").toString());
      }
      if (pageMap.containsKey("11")) {
    	  this.q52wHigh.setText(pageMap.get("11").toString());
      }
      if (pageMap.containsKey("12")) {
    	  this.q52wLow.setText(pageMap.get("12").toString());
      }

	  // Labels are chosen from the map's mode, so they match the dynamic values written just
	  // above.
	  this.resources = MQS.appResources;

      switch(mode) {
      case 1:
    	  this.peRatioLabel = this.resources.getString(R.string.exercseprice_login);
    	  this.yieldLabel = this.resources.getString(R.string.periv);
    	  this.shortSellLabel = this.resources.getString(R.string.availabletradingday_login);
    	  this.marketCapLabel = this.resources.getString(R.string.effectivegearingratio);
    	  break;
      case 2:
    	  this.yieldLabel = this.resources.getString(R.string.periv);
    	  this.peRatioLabel = this.resources.getString(R.string.callprice);
    	  this.shortSellLabel = this.resources.getString(R.string.availabletradingday_login);
    	  this.marketCapLabel = this.resources.getString(R.string.gearingratio);
    	  break;
      case 0:
      default:
    	  this.yieldLabel = this.resources.getString(R.string.yield);
    	  this.peRatioLabel = this.resources.getString(R.string.peratio);
    	  this.shortSellLabel = this.resources.getString(R.string.shortsell);
    	  this.marketCapLabel = this.resources.getString(R.string.marketcap);
      }

      this.yieldT.setText(yieldLabel);
      this.peRatioT.setText(peRatioLabel);
      this.shortSellT.setText(shortSellLabel);
      this.marketCapT.setText(marketCapLabel);
      // The high is reset to black, then colored when both texts are non-empty and the high is at
      // or above the 52-week high; displayMode "0" uses the up color here and the down color for a
      // new low, and other modes swap them.
      this.high.setTextColor(Color.BLACK);
      if ((!this.q52wHigh.getText().toString().equals("")) && (!this.high.getText().toString().equals(""))) {
        if (StockFormatter.isAtOrAbove(this.high.getText().toString(), this.q52wHigh.getText().toString())) {
          if (AppSettings.displayMode.equals("0"))
        	  color = this.resources.getColor(R.color.up);
          else
        	  color = this.resources.getColor(R.color.down);
          this.high.setTextColor(color);
        }
        else {
        	this.high.setTextColor(Color.BLACK);
        }
      }
      this.low.setTextColor(Color.BLACK);
      if ((!this.q52wLow.getText().toString().equals("")) && (!this.low.getText().toString().equals(""))) {
        if (StockFormatter.isAtOrBelow(this.low.getText().toString(), this.q52wLow.getText().toString())) {
          if (AppSettings.displayMode.equals("0"))
        	  color = this.resources.getColor(R.color.down);
          else
        	  color = this.resources.getColor(R.color.up);
          this.low.setTextColor(color);
        }
        else {
        	this.low.setTextColor(Color.BLACK);
        }
      }

  }
  
  /**
   * Returns the first holding parsed from the response body, or null when the body is the literal
   * RTN00001, is not JSON, lacks returnCode, totalRecord or portfolioHoldingList, or yields no
   * holdings.
   */
  private ClientPortfolioStruct parsePortfolio(String response) {
		ArrayList<ClientPortfolioStruct> portfolios = new ArrayList();
		
		if (!response.equals("RTN00001") && Util.isJson(response)) {
			Map map = Util.parseJson(response);
			if (map.containsKey("returnCode") && map.containsKey("totalRecord") && map.containsKey("portfolioHoldingList")) {
				portfolios = ClientPortfolioFragment.parseHoldings(response, false);
			}
		}

		return (portfolios != null && portfolios.size() > 0) ? portfolios.get(0) : null;
		
}
  
  /**
   * Reuses the open ticket if there is one, otherwise creates one; the ticket reads the bundle
   * from an Intent's extras, and its dismiss listener clears the field so the next click builds a
   * new ticket.
   */
  public void openTicket(View view, Bundle bundle){

      Intent intent = new Intent();       
      intent.putExtras(bundle);
      
		if (bidAskTicket == null)
			bidAskTicket = BidAskTicketForQuoteFM.newInstance(this);
		bidAskTicket.initFromIntent(intent, this.getActivity());
		bidAskTicket.mainPopup.setOnDismissListener(new PopDismissListener());  
  }

  /**
   * Runs when the ticket popup closes: restores MQS.currentFragment and drops the ticket
   * reference.
   */
  public class PopDismissListener  implements PopupWindow.OnDismissListener{
  		  @Override
  		  public void onDismiss() {
			  	// Copies QuoteMainFragment3.instance back into MQS.currentFragment when the ticket closes.
			  	MQS.currentFragment = QuoteMainFragment3.instance;
				bidAskTicket = null;
              }           
  }
   
  /**
   * enabled stays false while the layouts are inflated and the views found, so displayQuote and
   * the visibility wait in setUserVisibleHint hold off until the views exist.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  this.enabled = false;
	  this.rootView = inflater.inflate(R.layout.quote_quote_main, null, false);
	  this.hkView = inflater.inflate(R.layout.quote_for_hk_dl, null, false);
	  initViews();
	  // hkView is attached only after initViews has already found its child views.
	  this.displayLayout.addView(this.hkView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	  this.enabled = true;
	  return this.rootView;
  }
  
  /**
   * Unsubscribes with the old lists before they are replaced; after that updateCodes holds only
   * the current stock and subscribedCodes is rebuilt from the id arrays.
   */
  public void subscribeQuote() {
	  /*Specific codes to be retrieved, case of single or multiple codes*/
	  unsubscribeQuote();
	  this.updateCodes.clear();
	  this.updateCodes.add(MQS.currentStockCode);
	  buildCodeList();
	  // AppSettings.refreshMode "1" requests mode "2", and anything else requests mode "1"; quote and chart
	  // subscriptions always use the same mode.
	  if (AppSettings.refreshMode.equals("1")) {  	  
		sendQuoteRequest(this.updateCodes, this.subscribedCodes, "2");
		subscribeChart("2");
		} else {
		sendQuoteRequest(this.updateCodes, subscribedCodes, "1");
		subscribeChart("1");
		}
		}
  
	@Override
	public void onMessage(Message message) {
		// Code 201 comes from setUserVisibleHint: clear the old display, subscribe the current
		// stock, then reset the holding state and register for portfolio messages.
		switch (message.what) {
	    case 201:
	      clearDisplay();
	      subscribeQuote();
	      resetPortfolio();
	      break;
	    case quoteMessageWhat:
	    	@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>)message.obj;
	    	displayQuote(map);
	    	break;
	    case unsubscribeMessageWhat:
	    	unsubscribeQuote();
	    	break;
	  }
	  // Cleared after any message, including codes not handled above.
	  MQS.isQuoteDataPending = false;	}

	@Override
	public void processMessage(MsgBase msg) {
	    String msgType = msg.getMsgType();
	    if (msgType.equalsIgnoreCase("portfolio"))
	      onPortfolioResponse((PortfolioResponse)msg);
	    else if (msgType.equalsIgnoreCase("tradeUpdate"))
	      onPortfolioUpdate((UpdateResponse)msg);
	}
	
	@Override
	public void onQuoteEvent(ApiResponse object) {
	    eventQueue.push(object);
	    this.uiHandler.sendMessage(this.uiHandler.obtainMessage());
	}
	
	@Override
	public void onDataReceived(List<QuoteItem> items) {
		QuoteFormatTask formatTask = new QuoteFormatTask();
		formatTask.setItems(items);
		MQS.threadPool1.execute(formatTask);
	}
	
	@Override
    public void onClick(View view) {
	    switch (view.getId()) {
	      // The enlarge icon and the chart both open the full chart for the current stock at
	      // interval I5.
	      case R.id.enlargeImage:
	      case R.id.fiveminutechart_main:
	        Intent intent = new Intent(MQS.mainActivity, ChartActivity.class);
	        intent.putExtra("code", MQS.currentStockCode);
	        intent.putExtra("interval", "I5");
	        startActivity(intent);
	        break;
	      case R.id.image_ask:
	    	if (!Util.isNotTradable(MQS.currentStockCode)) {
		        try {
		          // An empty ask is sent as price 0; non-numeric text is logged and no ticket
		          // opens. Stocks that Util.isNotTradable rejects ignore the click.
		          double askPrice = Double.parseDouble(this.ask.getText().equals("") ? "0" : this.ask.getText());
		          Bundle bundle = new Bundle();
		          bundle.putString("STOCK_CODE", MQS.currentStockCode);
		          bundle.putString("BID_ASK", "A");
		          bundle.putBoolean("SET_NOMINAL_PRICE", false);
		          bundle.putString("ALLOW_ACTION", "C");
		          bundle.putDouble("PRICE", askPrice);
		          bundle.putBoolean("FLOAT_WIN", true);
		          bundle.putBoolean("RT_QUOTE", false);
		          bundle.putString("ORDER_ACTION", "N");
		          // The ask ticket is pre-filled with the on-hand quantity, which is 0 when no
		          // holding is shown.
		          bundle.putLong("QTY", this.getOnHandValue());
		          this.openTicket(this.getView(), bundle);
		        }
	            catch (NumberFormatException e) {
	            	Log.e("Quote", "NumberFormatException, when click image_ask. _code=" + MQS.currentStockCode + ", ask price =" + this.ask.getText());
	            }
	        }
	        break;
	      case R.id.image_bid:
	    	if (!Util.isNotTradable(MQS.currentStockCode)) {
		        try {
		          // Same as the ask branch with BID_ASK "B", but no quantity is put in the bundle.
		          double bidPrice = Double.parseDouble(this.bid.getText().equals("") ? "0" : this.bid.getText());
		          Bundle bundle = new Bundle();
		          bundle.putString("STOCK_CODE", MQS.currentStockCode);
		          bundle.putString("BID_ASK", "B");
		          bundle.putBoolean("SET_NOMINAL_PRICE", false);
		          bundle.putString("ALLOW_ACTION", "C");
		          bundle.putDouble("PRICE", bidPrice);
		          bundle.putBoolean("FLOAT_WIN", true);
		          bundle.putBoolean("RT_QUOTE", false);
		          bundle.putString("ORDER_ACTION", "N");
		          this.openTicket(this.getView(), bundle);
		        } catch (NumberFormatException e) {
	               Log.e("Quote", "NumberFormatException, when click image_bid. _code=" + MQS.currentStockCode + ", bid price =" + this.bid.getText());
		        }
	        }
	        break;
	      default:
		        break;
	    }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// stopped is true only after the page has become visible, so pausing a page that was never
		// shown leaves subscriptions alone.
		if (this.stopped)
			this.unsubscribeQuote();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Closes any open ticket when the fragment stops.
		onStartRefresh();
	}
	
	@Override
	public void onStartRefresh() {
		// Dismisses an open ticket; onStop and hiding the page both come through here.
		super.onStartRefresh();
		if (bidAskTicket != null)
			bidAskTicket.dismissTicket();
	}	 
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if(isVisibleToUser) {
			// Polls every 100 ms on threadPool20 until onCreateView has finished, then posts 201
			// to resubscribe and reset the display, unless the page was hidden meanwhile.
			stopped = true;
	        MQS.threadPool20.submit(new Runnable(){
	        	@Override
	        	public void run() {
	        		while (!enabled && stopped) {
	        			try {
	        				Thread.currentThread();
							Thread.sleep(100L);
						} catch (Exception e) {
							e.printStackTrace();
						}
	        		}
	        		if (stopped)
	        			msgHandler.sendEmptyMessage(201);
	        	}
	        });
	    } else {
	        stopped = false;
	        unsubscribeQuote();
	        onStartRefresh();
	    }
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * queued responses are handled on that thread.
	 */
	public QuoteFragment4() {
	    this.bidAskTicket = null;
	    // dispatches queued responses to the open ticket or to the holding lookup
	    this.uiHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message message) {
	    		super.handleMessage(message);
	    		if (eventQueue.size() == 0)
	    			return;
	    		while (eventQueue.size() > 0) {
	    			ApiResponse response = eventQueue.pop();
	    			// Matching order is the ticket's order request, then the ticket's order-charge
	    			// request, then this fragment's own holding request. A response matching none
	    			// is dropped.
	    			if (bidAskTicket != null && bidAskTicket.getPendingBuyId() == response.getRequestId()) {
	    				bidAskTicket.setSubmitEnabled(true);
	    				bidAskTicket.handleNewOrderResult(response.getBody());
	    				continue;
	    			}
	    			if (bidAskTicket != null && bidAskTicket.getLastTradeId() == response.getRequestId()) {
	    				bidAskTicket.setSubmitEnabled(true);
	    				bidAskTicket.showOrderConfirm(bidAskTicket.fetchOrderCharge(response.getBody()));
	    				continue;
	    			}
	    			// A holding response clears the pending id, replaces the stored holding with
	    			// the parsed one, possibly null, and redraws the row with the last known
	    			// price.
	    			if (pendingRequestId == response.getRequestId()) {
	    				pendingRequestId = -1;
	    				holdingStruct = parsePortfolio(response.getBody());
	    				updateHolding(holdingStruct, lastPrice);
	    			}
	    		}
	    	}
	    };
  }
}
