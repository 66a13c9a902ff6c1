/*
 * Shows a live quote for the stock code held in QuoteMainFragment2 and MQS: price fields from the
 * "hs" map in QuoteMainFragment2.quoteData, a five-minute mini chart loaded on a worker thread, a
 * holdings row valued at nominal price times quantity on hand, and bid/ask buttons that open an
 * order ticket. When the fragment becomes visible, a thread waits for onCreateView to set enabled
 * and then sends message 201; onMessage routes 201 to refreshQuote, which clears the views, posts
 * 1000 for renderQuote and starts the chart load. Holdings come from three sources: portfolio and
 * tradeUpdate messages via processMessage, and API responses pushed through onQuoteEvent into the
 * static messageQueue and drained by handler. The holding row needs both holdingStruct and
 * nominalPrice, so it fills in only once both a quote and a portfolio match have arrived.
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

import com.talrotia.android.ChartActivity;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import app.chart.ChartHelper;
import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;
import app.quote.NullableTextRecord;
import quote.QuoteItem;
import quote.QuoteItem2;
import app.fragment.RefreshContentFragment;
import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import client.portfolio.ClientPortfolioFragment;
import chart2.MiniChartDrawable;
import app.quote4.AppLogger;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for "Quote" fragment.
 */
public class QuoteRealtimeFragment extends RefreshContentFragment implements View.OnClickListener, QuoteListener {

    /**
     * Log tag that AppLogger.error receives when a portfolio secId or the stock code is not
     * numeric.
     */
    private final String tag = "QuoteQuoteRTFrag";
    private View mainView, chartView;
    private TransTextView nominalText, updownText, updownNumText, openText, bidText, askText, highText, lowText
            , yieldText, previousCloseText,peRatioText, turnoverText, volumeText, boardLotText, noOfTransText
            , currencyText, week52HighText, week52LowText, spreadText, marketCapText, shortSellText, spareTextA, spareTextB, spareTextC, spareTextD
            , yieldLabelText,peRatioLabelText, shortSellLabelText, marketCapLabelText, onHandText, marketVolumeText
            ,stockCodeText,stockOnHandText,dtdcStockCodeText,dtdcStockOnHandText;
    private ImageView rotateImage, enlargeImage, bidImage, askImage, arrowImage;
    private Animation rotateAnimation;
    /**
     * Carries the last "type" seen in a quote across renders, so a later quote without "type"
     * keeps the previous labels; renderQuote turns an empty value into "Stock".
     */
    private String stockType = "";
    /**
     * Drawable used as chartView's background; loadChartData's worker thread sets its config and
     * series, and renderQuote sets its previous close.
     */
    private MiniChartDrawable chartData = new MiniChartDrawable();
    private final int chartMode = 1;
    private LinearLayout displayLayout;
    private LinearLayout holdingLayout, dtdcLayout;

    /**
     * Static, so every instance shares one queue; onQuoteEvent pushes responses and handler polls
     * them off.
     */
    public static TaskQueue messageQueue = new TaskQueue();
    /**
     * -1 means no holdings response is awaited; handler compares each response code against it and
     * resets it to -1 once its response arrives.
     */
    private int pendingRequestId = -1;
    private View hkQuoteView;
    /**
     * Created lazily by showBidAskTicket and set back to null when its popup is dismissed; handler
     * checks it first so order responses reach the open ticket.
     */
    BidAskTicketForQuoteFM bidAskTicket;
    String exchangeId = "HKG";
    /**
     * holdingStruct and nominalPrice are filled from different sources (portfolio data and quote
     * data), and updateHolding shows a value only when both are non-null, so whichever arrives
     * second completes the row.
     */
    ClientPortfolioStruct holdingStruct = null;
    String nominalPrice = null;
    

    /**
     * Order matters: views are cleared first so fields missing from the new quote don't keep old
     * text, then holdings are reset, then the cached quote is rendered, and finally the chart
     * loads in the background. With no current code it does nothing.
     */
    private void refreshQuote() {
        if (QuoteMainFragment2.currentCode == null) return;
        clearQuoteViews();
        if(MQS.loginState)
        	clearHolding();
        // 1000 is the code that onMessage maps to renderQuote.
        msgHandler.sendEmptyMessage(1000);
        loadChartData(QuoteMainFragment2.currentCode);
    }
    
    /**
     * When logged in this registers again for "portfolio" messages, which processMessage routes
     * to handlePortfolioResponse.
     */
    private void clearHolding(){
    	dtdcLayout.setVisibility(View.GONE);
    	holdingLayout.setVisibility(View.GONE);
    	// Clearing both values makes updateHolding show "---" until a new quote and a new
    	// portfolio match have both arrived.
    	holdingStruct = null;
    	nominalPrice = null;
    	if(MQS.loginState){
    		TradeConnection.register2("portfolio", this);
    	}
    }

    /**
     * Hides the holding row first; it is shown again only by updateHolding once a matching
     * portfolio and a nominal price both exist.
     */
    private void handlePortfolioResponse(final PortfolioResponse response) {
    	holdingLayout.setVisibility(View.GONE);
    	
    	if (!(MessageRegistry.checkSuccess(response))) {
    		String returnCode = response.getReturnCode();
    		Resources res = MQS.appResources;
    		// The duration argument 0 is Toast.LENGTH_SHORT; the message text comes from
    		// ReturnCodeMessages using the return code and the server's return message.
    		Toast.makeText(
    				MQS.appContext,
    				ReturnCodeMessages.getNoTradeMessage(returnCode,
    						res, response.getReturnMsg()), 0).show();
    		return;
    	}
    	// Holdings are shown only while there is at most one account; with more, the response
    	// is ignored.
    	if(ServerSession.accountIds.size()>1){
    		return;
    	}
    	
    	// Only "HKG" portfolios whose numeric secId equals the current stock code are used. Each
    	// match overwrites holdingStruct, so the last match wins. If either id is not numeric, the
    	// error is logged and the entry is still used.
    	for(int i = 0, t= response.getPortfolios().size(); i<t;i++){
    		Portfolio portfolio = (Portfolio) response.getPortfolios().get(i);
    		if(portfolio.getExchangeId().equals("HKG")){
    			try {
    				int portSecId = Integer.valueOf(portfolio.getSecId());
    				// The ids are compared as integers, so leading zeros don't matter: secId "5"
    				// and stock code "00005" both parse to 5 and match.
    				int marketType = Integer.valueOf(MQS.currentStockCode);
    				if(portSecId != marketType){
    					continue;
    				}
				} catch (NumberFormatException e) {
					AppLogger.error(tag, e.getMessage());
				}
    			
    			// Only the first struct of a matching portfolio is used.
    			holdingStruct = portfolio.getClientPortfolioStruct(0);
    			updateHolding(holdingStruct,nominalPrice);
    		}
    	}
    }

    /**
     * A pushed update is applied only if it is for the logged-in account, for "HKG", for the
     * current stock code, and while at most one account exists. A non-numeric secId is logged
     * and does not block the update.
     */
    private void handlePortfolioUpdate(UpdateResponse response) {
    	Portfolio portfolio = response.getPortfolio();
    	if(portfolio == null)
    		return;
    	if(!portfolio.getAccId().equals(ServerSession.clientCode))
    		return;
    	
    	if(ServerSession.accountIds.size()>1){
    		return;
    	}
    	if(!portfolio.getExchangeId().equals("HKG"))
    		return;
    	
    	// When parsing throws, the code falls through past the catch and applies the update, as it
    	// does for a match.
    	int portSecId = 0;
    	try {
    		portSecId = Integer.valueOf(portfolio.getSecId());
    		int marketType = Integer.valueOf(MQS.currentStockCode);
    		if(portSecId != marketType){
				return;
			}
		} catch (NumberFormatException e) {
			AppLogger.error(tag, e.getMessage());
		}
    	holdingStruct = portfolio.getClientPortfolioStruct(0);
    	updateHolding(holdingStruct,nominalPrice);
    
    }

    @SuppressLint("NewApi")
    private void initViews() {
        displayLayout = (LinearLayout) mainView.findViewById(R.id.display_ll);
        enlargeImage = (ImageView) mainView.findViewById(R.id.enlargeImage);
        arrowImage = (ImageView) mainView.findViewById(R.id.arrow_img);
        nominalText = (TransTextView) mainView.findViewById(R.id.nominal);
        updownText = (TransTextView) mainView.findViewById(R.id.updown);
        updownNumText = (TransTextView) mainView.findViewById(R.id.updown_num);
        openText = (TransTextView) mainView.findViewById(R.id.open);
        previousCloseText = (TransTextView) mainView.findViewById(R.id.previousclose);
        highText = (TransTextView) mainView.findViewById(R.id.high);
        lowText = (TransTextView) mainView.findViewById(R.id.low);
        askText = (TransTextView) mainView.findViewById(R.id.ask);
        bidText = (TransTextView) mainView.findViewById(R.id.bid);
        askImage = (ImageView) mainView.findViewById(R.id.image_ask);
        bidImage = (ImageView) mainView.findViewById(R.id.image_bid);
        rotateImage = (ImageView) mainView.findViewById(R.id.rotate);
        rotateAnimation = AnimationUtils.loadAnimation(MQS.mainActivity, R.anim.my_rotate_action);
        // The rotate overlay is partly opaque while the animation runs and fully transparent once
        // it ends, so it disappears by itself.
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
        // Detail fields live in hkQuoteView, which onCreateView adds into displayLayout only after
        // this method returns, so they must be looked up in that view, not in mainView.
        initDetailViews(hkQuoteView);
        chartView = mainView.findViewById(R.id.fiveminutechart_main);
        chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        chartView.setBackgroundDrawable(chartData);
        // This applies only when the active mode's chart setting is 0. landscapeChartMode "1" makes the
        // chart and enlarge icon open the full chart; otherwise a spinning overlay is shown and
        // taps are ignored.
        if ((!MQS.loginState && QuoteMainFragment2.instance.currentPage == 0)
        		||(MQS.loginState && QuoteMainFragment2.instance.currentPage == 0)) {
        	if(AppSettings.landscapeChartMode.equals("1")){
        		rotateImage.setVisibility(View.GONE);
        		Toast.makeText(MQS.appContext, R.string.jump_to_chart, Toast.LENGTH_SHORT).show();
        		chartView.setOnClickListener(this);
				enlargeImage.setVisibility(View.VISIBLE);
				enlargeImage.setOnClickListener(this);
        	} else {
        		chartView.setOnClickListener(null);
        		enlargeImage.setVisibility(View.GONE);
        		rotateImage.setVisibility(View.VISIBLE);
        		rotateImage.startAnimation(rotateAnimation);
        	}
        } 
        // Only when MQS.isShSymbol is set are the bid/ask images live buttons; otherwise they get
        // the "_dl" drawables and no listener, so onClick's image_ask and image_bid cases cannot
        // be reached.
        if (MQS.isShSymbol) {
            bidImage.setImageResource(R.drawable.btn_bid);
            askImage.setImageResource(R.drawable.btn_ask);
            bidImage.setOnClickListener(this);
            askImage.setOnClickListener(this);
        } else {
            bidImage.setImageResource(R.drawable.btn_bid_dl);
            askImage.setImageResource(R.drawable.btn_ask_dl);
            bidImage.setOnClickListener(null);
            askImage.setOnClickListener(null);
        }
    }

    /**
     * initialize the detail stock's values.
     * 
     * @param viewForDetail
     *            - the {@link View} object which was inflated by
     *            {@link LayoutInflater}.
     */
    private void initDetailViews(View viewForDetail) {
        noOfTransText = (TransTextView) viewForDetail.findViewById(R.id.NoofTr);
        boardLotText = (TransTextView) viewForDetail.findViewById(R.id.boardlot);
        peRatioText = (TransTextView) viewForDetail.findViewById(R.id.peratio);
        week52HighText = (TransTextView) viewForDetail.findViewById(R.id.q52whigh);
        week52LowText = (TransTextView) viewForDetail.findViewById(R.id.q52wlow);
        spreadText = (TransTextView) viewForDetail.findViewById(R.id.spread);
        turnoverText = (TransTextView) viewForDetail.findViewById(R.id.turnover);
        volumeText = (TransTextView) viewForDetail.findViewById(R.id.volume);
        yieldText = (TransTextView) viewForDetail.findViewById(R.id.yield);
        currencyText = (TransTextView) viewForDetail.findViewById(R.id.currency);
        shortSellText = (TransTextView) viewForDetail.findViewById(R.id.shortsell);
        marketCapText = (TransTextView) viewForDetail.findViewById(R.id.marketcap);
        yieldLabelText = (TransTextView) viewForDetail.findViewById(R.id.yield_t);
        peRatioLabelText = (TransTextView) viewForDetail.findViewById(R.id.peratio_t);
        shortSellLabelText = (TransTextView) viewForDetail.findViewById(R.id.shortsell_t);
        marketCapLabelText = (TransTextView) viewForDetail.findViewById(R.id.marketcap_t);
        
        holdingLayout = (LinearLayout) viewForDetail.findViewById(R.id.tr_holding);
        onHandText = (TransTextView) viewForDetail.findViewById(R.id.onHand);
        marketVolumeText = (TransTextView) viewForDetail.findViewById(R.id.marketvolume);
        holdingLayout.setVisibility(View.GONE);
        
        // The dtdc row is bound here and, in the code shown, is only ever hidden, by clearHolding.
        dtdcLayout = (LinearLayout) viewForDetail.findViewById(R.id.tr_dtdc);
        stockCodeText = (TransTextView) viewForDetail.findViewById(R.id.stock_code);
        stockOnHandText = (TransTextView) viewForDetail.findViewById(R.id.stock_onHand);
        dtdcStockCodeText = (TransTextView) viewForDetail.findViewById(R.id.dtdc_stock_code);
        dtdcStockOnHandText = (TransTextView) viewForDetail.findViewById(R.id.dtdc_stock_onHand);
        
        shortSellLabelText.setVisibility(View.GONE);
        marketCapLabelText.setVisibility(View.GONE);
    }


    /**
     * Runs the chart fetch on a new thread and fills the shared chartData there; only the
     * invalidate is posted back through chartView so the redraw happens on the UI thread. The code
     * is passed in, so a later change of QuoteMainFragment2.currentCode doesn't affect a load
     * already running.
     */
    private void loadChartData(final String code) {
        new Thread() {
            @Override
            public void run() {
                // A null chartView means the views were never bound, so there is nothing to draw
                // into.
                if (chartView == null) {
                    return;
                }
                // Uses the "I5" interval, the same one onClick passes to ChartActivity, so the
                // mini chart and the full chart match.
                List<String> timeList = ChartHelper.buildChartRequest(code, "I5", HTTPConnectController.ReqTypeOfChart.Stock, true);
                NullableTextRecord json = IndicatorUtils.getChartKey(code);
                PriceSeries series = IndicatorUtils.buildSeries(code, timeList, "I5");
                chartData.setConfig(json);
                chartData.setSeriesData(series);
                chartView.post(new Runnable() {
                    @Override
                    public void run() {
                        chartView.invalidate();
                    }
                });
            }
        }.start();

    }
    
    /**
     * Both parameters shadow the fields of the same name, and every caller passes those fields.
     * The null branch shows "---" and clears the highlight but leaves visibility as it is, so a
     * hidden row stays hidden.
     */
    private void updateHolding(ClientPortfolioStruct holdingStruct,String nominalPrice){
    	
    	if(holdingStruct == null || nominalPrice == null){
    		onHandText.setText("---");
        	marketVolumeText.setText("---");
        	holdingLayout.setBackgroundColor(Color.TRANSPARENT);
    		return;
    	}
    		
    	holdingLayout.setVisibility(View.VISIBLE);
    	onHandText.setText(holdingStruct.getStockOnHand());
    	
    	float priceFloat = 0f;
    	float onHandFloat = 0f;
		// Example: nominal "12.34" and on hand "1,000" become 12.34 and 1000 once commas are
		// removed, giving 12340 for formatInteger. If the price parses and the quantity doesn't,
		// onHandFloat stays 0 and the result is 0.
		try {
			priceFloat = Float.valueOf(nominalPrice);
			onHandFloat = Float.valueOf(holdingStruct.getStockOnHand().replaceAll(",",""));
		} catch (Exception e) {
			// unparsable values leave the market value at zero
		}
    	
    	marketVolumeText.setText(Util.formatInteger(priceFloat*onHandFloat));
    	holdingLayout.setBackgroundColor(Color.YELLOW);
    	
    }

    /**
     * Renders the quote data.
     **/
    private void renderQuote() {
        HashMap<String, Object> mapData = null;
        HashMap<String, String> hsMap = null;
        mapData = QuoteMainFragment2.quoteData;
        if(mapData!=null){
            hsMap = (HashMap<String, String>) mapData.get("hs");
        }
        if (null == hsMap || hsMap.size() < 2) {
            return;
        }
        Resources res = MQS.appResources;
        // The timestamp line is written to the parent fragment's view, not to a view of this
        // fragment.
        QuoteMainFragment2.quoteUpdateDateView.setText("* "+StockFormatter.emptyIfNull(hsMap.get("timestamp"))+", "+MQS.appResources.getString(R.string.tip_submenu_datafrometnet2));
        QuoteItem2 q = new QuoteItem2();
        q.setCode(MQS.currentStockCode);
        if (MQS.isLanguage("sc")) {
            q.setNameSc(StockFormatter.emptyIfNull(hsMap.get("name")));
        } else {
            q.setNameTc(StockFormatter.emptyIfNull(hsMap.get("name")));
        }

        q.setNameEn(StockFormatter.emptyIfNull(hsMap.get("nameeng")));
        q.setLot(StockFormatter.emptyIfNull(hsMap.get("lot")));
        // The registered currency is cut to its first three characters, and anything shorter
        // becomes empty: "HKD$" gives "HKD", "HK" gives "". currencyText further down shows the
        // untruncated value.
        q.setCurrency(StockFormatter.emptyIfNull(hsMap.get("currency") == null ||hsMap.get("currency").length()<3? null : hsMap.get("currency").substring(0, 3)));
        q.setSpreadType(StockFormatter.emptyIfNull(hsMap.get("spreadtype")));
        // The snapshot flag is reduced to its first character in upper case, so "yes" gives "Y";
        // absent or empty becomes null, not "".
        q.setSnapshot(hsMap.get("snapshot") == null ||hsMap.get("snapshot").length()<=0?null : hsMap.get("snapshot").substring(0, 1).toUpperCase());
        ServerSession.addQuoteEntry(q);
        if (hsMap.containsKey("nominal")) {
            nominalText.setText(StockFormatter.padToThreeDecimals(hsMap.get("nominal")));
            // Index 0 of the returned array is the text colour, 1 the arrow's background resource
            // and 2 the arrow's visibility, all derived from the "chg" value.
            int[] arr = PriceColorHelper.getChangeStyle(MQS.mainActivity, hsMap.get("chg"));
            nominalText.setTextColor(arr[0]);
            arrowImage.setBackgroundResource(arr[1]);
            arrowImage.setVisibility(arr[2]);
            // The raw nominal string, not the padded display text, is kept for the holding
            // valuation, and the holding row is recomputed right away with the new price.
            nominalPrice = hsMap.get("nominal");
            updateHolding(holdingStruct,nominalPrice);
        }
        if (hsMap.containsKey("perchg")) {
            // The "%" is stripped before signing and added back inside parentheses; an empty or
            // null result leaves the previous text as it was.
            String text = StockFormatter.formatWithSign(hsMap.get("perchg").replaceAll("%", ""));
            if(text != null && !text.equals("")){
            	text = "(" + text + "%)";
                updownText.setText(text);
            }
        }
        if (hsMap.containsKey("chg")) {
            updownNumText.setText(StockFormatter.formatWithSign(hsMap.get("chg")));
        }
        if (hsMap.containsKey("high")) {
            highText.setText(StockFormatter.roundToThreeDecimals(hsMap.get("high")));
        }
        if (hsMap.containsKey("low")) {
            lowText.setText(StockFormatter.roundToThreeDecimals(hsMap.get("low")));
        }
        if (hsMap.containsKey("prevcls")) {
            previousCloseText.setText(StockFormatter.roundToThreeDecimals(hsMap.get("prevcls")));
            // The previous close also goes to the chart drawable, and the invalidate redraws the
            // chart against it.
            chartData.setPrevClose(hsMap.get("prevcls"));
            chartView.invalidate();
        }
        if (hsMap.containsKey("open")) {
            openText.setText(StockFormatter.roundToThreeDecimals(hsMap.get("open")));
        }
        if (hsMap.containsKey("bid")) {
            bidText.setText(StockFormatter.padToThreeDecimals(StockFormatter.emptyIfNull(hsMap.get("bid"))));
        }
        if (hsMap.containsKey("ask")) {
            askText.setText(StockFormatter.padToThreeDecimals(StockFormatter.emptyIfNull(hsMap.get("ask"))));
        }
        if (hsMap.containsKey("turnover")) {
            turnoverText.setText(StockFormatter.emptyIfNull(hsMap.get("turnover")));
        }
        if (hsMap.containsKey("volume")) {
            volumeText.setText(StockFormatter.formatCompactLong(hsMap.get("volume")));
        }
        if (hsMap.containsKey("NoOfTrans")) {
            noOfTransText.setText(StockFormatter.emptyIfNull(hsMap.get("NoOfTrans")));
        }
        if (hsMap.containsKey("lot")) {
            boardLotText.setText(StockFormatter.emptyIfNull(hsMap.get("lot")));
        }
        // Example: bid "0.01" and ask "0.02" give "0.01/0.02"; only ask gives "/0.02"; only bid
        // gives "0.01"; both present but empty give "/", which is then blanked.
        String spreadValue = "";
        if (hsMap.containsKey("spreadbid")) {
            spreadValue += StockFormatter.emptyIfNull(hsMap.get("spreadbid"));
        }
        if (hsMap.containsKey("spreadask")) {
            spreadValue += "/" + StockFormatter.emptyIfNull(hsMap.get("spreadask"));
        }
        if(spreadValue.equals("/"))
        	spreadValue = "";
        spreadText.setText(spreadValue);
        if(hsMap.containsKey("type"))
			stockType = StockFormatter.emptyIfNull(hsMap
					.get("type"));
		if (stockType.equals(""))
			stockType = "Stock";
		String yieldLabel;
		String peRatioLabel;
		String shortSellLabel;
		String marketCapLabel;
		// Warrants and CBBCs reuse the yield and P/E slots for IV or call price and for strike
		// price, while the labels are swapped to match. In all three branches the short-sell and
		// market-cap values are blanked.
		if (stockType.equals("Warrant")) {
			yieldLabel = res.getString(R.string.periv);
			peRatioLabel = res.getString(R.string.exercseprice);
			shortSellLabel = res.getString(R.string.availabletradingday);
			marketCapLabel = res.getString(R.string.effectivegearingratio);
			if (hsMap.containsKey("IV")) {
				yieldText.setText(StockFormatter
						.roundToThreeDecimals(hsMap.get("IV")));
			}
			if (hsMap.containsKey("strike")) {
				peRatioText.setText(StockFormatter
						.roundToThreeDecimals(hsMap.get("strike")));
			}
			shortSellText.setText("");
			marketCapText.setText("");
		} else if (stockType.equals("CBBC")) {
			yieldLabel = res.getString(R.string.callprice);
			peRatioLabel = res.getString(R.string.exercseprice);
			shortSellLabel = res.getString(R.string.availabletradingday);
			marketCapLabel = res.getString(R.string.gearingratio);
			if (hsMap.containsKey("callprice")) {
				yieldText.setText(StockFormatter
						.roundToThreeDecimals(hsMap.get("callprice")));
			}
			if (hsMap.containsKey("strike")) {
				peRatioText.setText(StockFormatter
						.roundToThreeDecimals(hsMap.get("strike")));
			}
			shortSellText.setText("");
			marketCapText.setText("");
		} else {
			yieldLabel = res.getString(R.string.yield);
			peRatioLabel = res.getString(R.string.peratio);
			shortSellLabel = res.getString(R.string.listprice);
			marketCapLabel = res.getString(R.string.marketcap);
			if (hsMap.containsKey("p/er")) {
				String text = StockFormatter
						.roundToThreeDecimals(hsMap
								.get("p/er"));
				peRatioText.setText(text);
			}
			if (hsMap.containsKey("peryield")) {
				String text = StockFormatter
						.roundToThreeDecimals(hsMap
								.get("peryield"));
				// The "%" is appended only to a non-empty value, so a missing yield stays blank
				// rather than showing a bare "%".
				if(!text.equals(""))
					text += "%";
				yieldText.setText(text);
			}
			shortSellText.setText("");
			marketCapText.setText("");
		}
		yieldLabelText.setText(yieldLabel);
		peRatioLabelText.setText(peRatioLabel);
		shortSellLabelText.setText(shortSellLabel);
		marketCapLabelText.setText(marketCapLabel);
        
        if (hsMap.containsKey("currency")) {
            currencyText.setText(StockFormatter.emptyIfNull(hsMap.get("currency")));
        }
        if (hsMap.containsKey("52weekhigh")) {
            if(hsMap.get("52weekhigh") == null){
                week52HighText.setText("");
            }else{
                week52HighText.setText(StockFormatter.roundToThreeDecimals(hsMap.get("52weekhigh")));
            }
        }
        if (hsMap.containsKey("52weeklow")) {
            if(hsMap.get("52weeklow") == null){
                week52LowText.setText("");
            }else{
                week52LowText.setText(StockFormatter.roundToThreeDecimals(hsMap.get("52weeklow")));
            }
        }
        // The high and low are compared using the rounded text in the views, so values left from
        // earlier renders count too. A high above the 52-week high takes the "up" colour when
        // displayMode is "0" and "down" otherwise; the low branch below mirrors this. Otherwise
        // the text is black.
        int highColor = res.getColor(R.color.black);
        highText.setTextColor(highColor);
        if (!week52HighText.getText().toString().equals("") && !highText.getText().toString().equals("")) {
            if (StockFormatter.isGreater(highText.getText().toString(), week52HighText.getText().toString())) {
                highColor = res.getColor(AppSettings.displayMode.equals("0") ? R.color.up : R.color.down);
                highText.setTextColor(highColor);
            } else {
                highColor = res.getColor(R.color.black);
                highText.setTextColor(highColor);
            }
        }

        int lowColor = res.getColor(R.color.black);
        lowText.setTextColor(lowColor);
        if (!week52LowText.getText().toString().equals("") && !lowText.getText().toString().equals("")) {
            if (StockFormatter.isLess(lowText.getText().toString(), week52LowText.getText().toString())) {
                lowColor = res.getColor(AppSettings.displayMode.equals("0") ? R.color.down : R.color.up);
                lowText.setTextColor(lowColor);
            } else {
                lowColor = res.getColor(R.color.black);
                lowText.setTextColor(lowColor);
            }
        }
    }
    
    /**
     * Returns the first holding parsed from the body, or null. A body of "RTN00001", a body that
     * isn't a JSON object, or one lacking any of returnCode, totalRecord or portfolioHoldingList
     * gives null. The body must not be null, since equals is called on it.
     */
    private ClientPortfolioStruct parseFirstPortfolio(String responseBody) {
     	List<ClientPortfolioStruct> portfolioList = new ArrayList<ClientPortfolioStruct>();
     	String handleResp = responseBody;
 	    if(!handleResp.equals("RTN00001") && Util.isJsonObject(handleResp)){
	    	Map<String, String> map = Util.parseJsonToMap(handleResp);
	    	if(map.containsKey("returnCode") && map.containsKey("totalRecord") && map.containsKey("portfolioHoldingList")){
	    		portfolioList = ClientPortfolioFragment.parseHoldings(handleResp, false);
	    	}
	        	
     	 }
 	    if(portfolioList != null && portfolioList.size() >0){
             return portfolioList.get(0);
         }
         return null;
 }
    
    /**
     * The null checks let this run before the views are bound. Only value fields and the arrow are
     * cleared; labels keep their text.
     */
    public 	void clearQuoteViews() {
		// Clear out all textViews
    	TransTextView[] textViews = { nominalText,updownText,updownNumText,
    			openText, peRatioText, askText, bidText,previousCloseText,
    			noOfTransText, boardLotText, highText, lowText,week52HighText,
    			week52LowText,spreadText,turnoverText,volumeText,yieldText,currencyText,shortSellText,marketCapText,spareTextA,spareTextB,spareTextC,spareTextD};

		for (TransTextView v : textViews) {
			if(v!=null)
				v.setText("");
		}
		if(arrowImage != null)
			arrowImage.setVisibility(View.GONE);
	}
	


    /**
     * Reuses an open ticket and re-initialises it with the new arguments. On dismiss the current
     * fragment is pointed back at QuoteMainFragment2.instance and the reference is dropped, so the
     * next tap builds a new ticket.
     */
    public void showBidAskTicket(View anchor, final Bundle args) {
        final Intent tradeIntent = new Intent();
        tradeIntent.putExtras(args);
        
        if (bidAskTicket == null) {
        	bidAskTicket = BidAskTicketForQuoteFM.newInstance(this);
        }
        
        bidAskTicket.initFromIntent(tradeIntent, getActivity());
        bidAskTicket.mainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MQS.currentFragment=QuoteMainFragment2.instance;
				bidAskTicket =  null;
			}
		});
    }
    
    /**
     * Cancels whatever request pendingRequestId names and marks none as pending, so a late
     * response no longer matches in handler.
     */
    public void cancelPendingRequest(){
    	ApiMessageThread.cancelRequest(pendingRequestId);
    	pendingRequestId = -1;
    }
    
    /**
     * A no-argument Handler is bound to the Looper of the thread that creates the fragment. Each
     * message drains the whole queue, routing each response in turn to the ticket's pending buy,
     * then its last trade query, then the holdings request; responses that match none are dropped.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            ApiResponse response;
            
            // Because one message drains everything, the later messages from several quick pushes
            // find the queue empty and return here.
            if(messageQueue.size() == 0){
            	return;
            }
                
            while (messageQueue.size() > 0){
                response = messageQueue.poll();
                if(bidAskTicket != null && bidAskTicket.getPendingBuyId() == response.getCode()){
                	// Submitting is enabled again before the result is handled, so the user can
                	// act once a response has arrived.
                	bidAskTicket.setSubmitEnabled(true);
    				bidAskTicket.handleNewOrderResult(response.getBody());
                }else if(bidAskTicket != null && bidAskTicket.getLastTradeId() == response.getCode()){
                	bidAskTicket.setSubmitEnabled(true);
                	String[] charge = bidAskTicket.fetchOrderCharge(response.getBody());
                	bidAskTicket.showOrderConfirm(charge);
                }else if(pendingRequestId == response.getCode()){
                	pendingRequestId = -1;
                	holdingStruct = parseFirstPortfolio(response.getBody());
                	updateHolding(holdingStruct,nominalPrice);
                }
            }
        }
    };
	
	/**
	 * May be called from any thread; the response is only queued here and handled on handler's
	 * thread.
	 */
	@Override
	public void onQuoteEvent(ApiResponse response) {
		messageQueue.push(response);
		handler.sendMessage(handler.obtainMessage());
	}
	
	@Override
    public void onDataReceived(List<QuoteItem> quoteItems) {
    }
    
    /**
     * 1000 renders the cached quote and 201 runs a full refresh; exceptions are printed, not
     * rethrown, so one bad quote doesn't escape this method.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 1000:
            try {
                renderQuote();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            break;
        case 201:
            try {
                refreshQuote();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        default:
            break;
        }
    }


	/**
	 * Matches the type case-insensitively and casts on that basis, so the type string must agree
	 * with the object's class; other types are ignored.
	 */
	@Override
	public void processMessage(MsgBase base) {
    	String type = base.getMsgType();
        if (type.equalsIgnoreCase("portfolio")) {
            PortfolioResponse portfolioResponse = (PortfolioResponse) base;
            handlePortfolioResponse(portfolioResponse);
        }else if(type.equalsIgnoreCase("tradeUpdate")){
            UpdateResponse portfolioUpdate = (UpdateResponse) base;
            handlePortfolioUpdate(portfolioUpdate);
        }
	}

    /**
     * The chart and enlarge icon open ChartActivity for the current code at "I5". Bid and ask open
     * the ticket with "B" or "A" and the displayed price, where an empty price becomes 0.
     * Displayed text that doesn't parse, such as one containing a comma, is logged and no ticket
     * opens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fiveminutechart_main:
			case R.id.enlargeImage:
                Intent i = new Intent(MQS.mainActivity, ChartActivity.class);
                i.putExtra("code", QuoteMainFragment2.currentCode);
                i.putExtra("interval", "I5");
                startActivity(i);
                break;
            case R.id.image_ask:
                if (!Util.isEmptyOrPlaceholder(QuoteMainFragment2.currentCode)) {
                    try {
                        String priceText = askText.getText().equals("") ? "0" : askText.getText();
                        double price = Double.parseDouble(priceText);

                        Bundle bundle = new Bundle();
                        bundle.putString("STOCK_CODE", QuoteMainFragment2.currentCode);
                        bundle.putString("BID_ASK", "A");
                        bundle.putBoolean("SET_NOMINAL_PRICE", false);
                        bundle.putString("ALLOW_ACTION", "C");
                        bundle.putDouble("PRICE", price);
                        bundle.putBoolean("FLOAT_WIN", true);
                        bundle.putBoolean("RT_QUOTE", false);
                        bundle.putString("ORDER_ACTION", "N");
                        showBidAskTicket(getView(), bundle);

                    } catch (NumberFormatException e) {
                        Log.e("Quote", "NumberFormatException, when click image_ask. _code=" + QuoteMainFragment2.currentCode + ", ask price =" + askText.getText());
                    }
                }
                break;
            case R.id.image_bid:
                if (!Util.isEmptyOrPlaceholder(QuoteMainFragment2.currentCode)) {
                    try {
                        String priceText = bidText.getText().equals("") ? "0" : bidText.getText();
                        double price = Double.parseDouble(priceText);

                        Bundle bundle = new Bundle();
                        bundle.putString("STOCK_CODE", QuoteMainFragment2.currentCode);
                        bundle.putString("BID_ASK", "B");
                        bundle.putBoolean("SET_NOMINAL_PRICE", false);
                        bundle.putString("ALLOW_ACTION", "C");
                        bundle.putDouble("PRICE", price);
                        bundle.putBoolean("FLOAT_WIN", true);
                        bundle.putBoolean("RT_QUOTE", false);
                        bundle.putString("ORDER_ACTION", "N");

                        showBidAskTicket(getView(), bundle);
                    } catch (NumberFormatException e) {
                        Log.e("Quote", ("NumberFormatException, when click image_bid. _code=" + QuoteMainFragment2.currentCode + ", bid price =" + bidText.getText()));
                    }
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * enabled stays false while the layouts are inflated and bound; the visibility thread in
     * setUserVisibleHint waits for it to become true before sending its refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        enabled = false;
        mainView = inflater.inflate(R.layout.quote_quote_main, null, false);

        hkQuoteView = inflater.inflate(R.layout.quote_for_hk_dl, null, false);
        initViews();
        displayLayout.addView(hkQuoteView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        enabled = true;
        return mainView;
    }
    
    /**
     * Stopping dismisses any open bid/ask ticket through onStartRefresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        onStartRefresh();
    }
    
    @Override
    public void onStartRefresh() {
        super.onStartRefresh();
        if (bidAskTicket != null) {
        	bidAskTicket.dismissTicket();
        }
    }
    
    /**
     * When the fragment becomes visible, a thread checks enabled every 100 ms and then sends 201,
     * which onMessage turns into refreshQuote, so a refresh never runs before the views exist.
     * When it is hidden, the pending holdings request is cancelled and any ticket is dismissed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            stopped = true;
            new Thread() {
                @Override
                public void run() {
                    // wait until the views have been created
                    while (!enabled)
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    msgHandler.sendEmptyMessage(201);
                }
            }.start();
        } else {
            stopped = false;
            cancelPendingRequest();
            onStartRefresh();
        }

    }
}
