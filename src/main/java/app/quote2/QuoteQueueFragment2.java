/*
 * Shows live quote data for the one stock in MQS.currentStockCode: nominal price, change, bid and
 * ask, a depth list, the latest trades and a percent bar, with bid and ask buttons that open an
 * order ticket. Quote batches from onDataReceived are filtered and converted off the calling
 * thread by QuoteDataTask into a display map, which is sent as msgUpdate, and onMessage applies it
 * with updateViews. Depth updates are merged field by field into depthMap, which keeps its
 * contents until resetViews. Order responses from onQuoteUpdate go through the static updateQueue
 * and are drained by uiHandler into the open ticket. Subscription follows visibility:
 * setUserVisibleHint subscribes or unsubscribes, and message 201 resets the views and subscribes
 * again.
 */
package app.quote2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketForQuoteFM;

import app.adapters.AskBidDepthAdapter;
import app.adapters.LastTransAdapter;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;
import app.model.AskBidData;
import app.model.AskBidEntry;
import app.model.DepthArray;
import app.model.PercentBar;
import app.model.PriceLevel;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.AppSettings;
import app.quote4.CurtainAnimator;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Order queue fragment
 */
public class QuoteQueueFragment2 extends RefreshContentFragment implements View.OnClickListener, QuoteListener {
    /**
     * Static, so the queue is shared by every instance: onQuoteUpdate pushes responses and
     * uiHandler removes them.
     */
    public static TaskQueue updateQueue = new TaskQueue();
	
    private TransTextView nominalText, updownText, updownNumText;
    private TransTextView askText, bidText;
    private ImageView arrowImage, bidButton, askButton;
    
    private ImageView queueMoreImage;
    private TextView queueMoreText;
    private TextView percentView3, percentView4, percentView5, percentView6, percentView7, percentView8;
    
    private ListView askBidList;
    private ListView lastTransList;
    
    
    private RelativeLayout belowFiveLinesLayout;
    /**
     * Keyed by depth level index, 0 to 9 as walked in updateViews. Entries persist between updates
     * so partial depth updates can be merged into them, and only resetViews clears it.
     */
    private Map<Integer, PriceLevel> depthMap = new HashMap<Integer, PriceLevel>();
    
    private AskBidDepthAdapter askBidAdapter;
    private LastTransAdapter lastTransAdapter;
    
    private CurtainAnimator queueController;
    
    private int rowHeight;
    
    private LayoutInflater inflater;

    /**
     * Values for Message.what. onMessage also handles 201, which is not one of these.
     */
    private final int msgUpdate = 1000, msgRefresh = 1001;
    private int lastIndex = -1;
    
    private View rootView;
    /**
     * Non-null only while a ticket opened by openTicket has not been dismissed, and uiHandler
     * routes order responses only while it is set.
     */
    BidAskTicketForQuoteFM ticket;
    
    /**
     * Subscribed as they are, ahead of the expanded extraFields. copyQuoteFields turns "34", "36",
     * "40", "52" and "53" into strings, while "88" and "241" carry objects.
     */
    private String[] askBidFields = {
    	"34",
    	"36",
    	"40",
    	"53",
    	"52",
    	"88",
    	"241"
    };
    
    /**
     * Not subscribed directly: buildFieldList first passes these through MQS.expandCodeGroups
     * together with updateCodes.
     */
    private String[] extraFields = {
    	"82S1"
    };
    
    /**
     * Turns raw field values into display strings in displayMap. A key that is present with a null
     * value becomes "" so the view is cleared. An absent key leaves that view unchanged. Values
     * for "36" and "40" must be Double or the cast throws.
     */
    private void copyQuoteFields(String code, HashMap<String, Object> displayMap, Map<String, Object> values) {
    	if(values.containsKey("34")) {
    		String closeStr = values.get("34")==null?"":StockFormatter.padToThreeDecimals(String.valueOf(values.get("34")));
    		displayMap.put("34", closeStr);
    	}

    	if(values.containsKey("36")) {
			String percentStr = "";
			if(values.get("36") != null) {
				StringBuilder ptBuffer = new StringBuilder();
				ptBuffer.append("(");
				Double value = (Double)values.get("36");
				// Only a positive value gets an explicit "+", so a zero value has no sign and a
				// negative one keeps the minus from its own text. The string is then wrapped as
				// "(" + value + "%)".
				String valueStr = value > 0 ? "+" + StockFormatter.roundToThreeDecimals(values.get("36").toString()) : StockFormatter.roundToThreeDecimals(values.get("36").toString());
				ptBuffer.append(valueStr);
				ptBuffer.append("%)");
				percentStr = ptBuffer.toString();
			}
    		displayMap.put("36", percentStr);
    	}
    	
    	if(values.containsKey("40")) {
    		String valueStr = "";
    		if(values.get("40") != null) {
    			Double value = (Double)values.get("40");
    			// Same sign rule as "36" but without the brackets or percent sign.
    			valueStr = value > 0 ? "+" + StockFormatter.roundToThreeDecimals(values.get("40").toString()) : StockFormatter.roundToThreeDecimals(values.get("40").toString());
    		}
    		displayMap.put("40", valueStr);
    	}
    	if(values.containsKey("53")) {
    		String bidPriceStr = values.get("53")==null?"":StockFormatter.padToThreeDecimals(String.valueOf(values.get("53")));
    		displayMap.put("53", bidPriceStr);
    	}
    	if(values.containsKey("52")) {
    		String askPriceStr = values.get("52")==null?"":StockFormatter.padToThreeDecimals(String.valueOf(values.get("52")));
    		displayMap.put("52", askPriceStr);
    	}

    	// Unlike the other keys, "241" collects a list in displayMap, because one batch can hold
    	// several depth updates for the code and each must be merged in arrival order.
    	if(values.containsKey("241") && values.get("241") != null) {
    		if(values.get("241") instanceof DepthArray) {
    			// The unchecked cast holds because this method is the only place that puts "241"
    			// into the map, and it always puts a List there.
    			List<DepthArray> depths = (List<DepthArray>) displayMap.get("241");
    			if (depths == null) {
    				depths = new ArrayList<DepthArray>();
    				displayMap.put("241", depths);
    			}
    			depths.add((DepthArray) values.get("241"));
    			// The collected updates are merged into depthMap by updateViews, which then pushes
    			// the whole merged depthMap to the adapter.
    		}
    	}

    	if(values.containsKey("82S1") && values.get("82S1") != null) {
    		if(values.get("82S1") instanceof AskBidData) {
				AskBidData l = (AskBidData) values.get("82S1");

    			if(l!=null && l.getEntries()!=null) {
    				List<AskBidEntry> lt5Items = new ArrayList<>();
    				int i=0;
    				Vector<AskBidEntry> askBidItems = l.getEntries();
    				if(askBidItems!=null) {
    					// Keep the latest five entries, newest first.
    					for(int index = askBidItems.size()-1 ; index>=0 ; index --){
    						lt5Items.add(askBidItems.get(index));
    						if(++i==5) break;
    					}
    					displayMap.put("82S1", lt5Items);
    				}
    			}
			}
		}
    	if(values.containsKey("88") && values.get("88") != null) {
    		if(values.get("88") instanceof PercentBar) {
    			// Stored unchanged. updateViews turns it into the weights of the bar segments.
    			displayMap.put("88", (PercentBar)values.get("88"));
    		}
    	}
    }

	/**
	 * Runs on the thread that handles the message and touches only the views for keys present in
	 * data. The values for "34" through "52" are already display strings, so toString returns them
	 * unchanged.
	 */
	private void updateViews(HashMap<String, Object> data) {
    	if(data.containsKey("34")) {
    		nominalText.setText(data.get("34").toString());
    	}
    	

    	if(data.containsKey("36")) {
    		updownText.setText(data.get("36").toString());
		}

		if(data.containsKey("40")) {
			String text = data.get("40").toString();
			updownNumText.setText(text);
			// The change text decides the style, read as text colour, arrow background resource
			// and arrow visibility. The nominal price colour therefore changes only when a "40"
			// value arrives, even when "34" arrives alone.
			int[] arr = PriceColorHelper.getChangeStyle(MQS.appContext, text);
			nominalText.setTextColor(arr[0]);
			arrowImage.setBackgroundResource(arr[1]);
			arrowImage.setVisibility(arr[2]);
		}
		
		if(data.containsKey("53")) {
			bidText.setText(data.get("53").toString());
		}
		if(data.containsKey("52")) {
			askText.setText(data.get("52").toString());
		}
		// Each DepthArray is applied in arrival order, one level at a time, so a later array
		// overrides an earlier one only for the fields it carries. The adapter then receives the
		// whole merged map, not just the changed levels.
		if(data.containsKey("241")) {
			for (DepthArray d : (List<DepthArray>) data.get("241")) {
				for(int i = 0; i < 10; i++) {
					if (d.hasLevel(i)) {
						this.mergeDepth(i, d.getLevel(i));
					}
				}
			}
			askBidAdapter.setDepths(depthMap);
		}
		
		if(data.containsKey("82S1")) {
			lastTransAdapter.setItems((List) data.get("82S1"));
		}
		
		if(data.containsKey("88")) {
			PercentBar percentBar = (PercentBar)data.get("88");
			
			LinearLayout.LayoutParams para3 = (LinearLayout.LayoutParams) percentView3.getLayoutParams();
			// Each segment weight is a side value times its row ratio. For example, topLeft 0.6
			// with topRatio 0.5 gives a weight of 0.3. The double product is turned into a float
			// through its string form.
			para3.weight = Float.valueOf("" + percentBar.getTopLeft().doubleValue() * percentBar.getTopRatio().doubleValue());
			percentView3.setLayoutParams(para3);
			
			LinearLayout.LayoutParams para4 = (LinearLayout.LayoutParams) percentView4.getLayoutParams();
			para4.weight = Float.valueOf("" + percentBar.getTopRight().doubleValue() * percentBar.getTopRatio().doubleValue());
			percentView4.setLayoutParams(para4);
			
			LinearLayout.LayoutParams para5 = (LinearLayout.LayoutParams) percentView5.getLayoutParams();
			para5.weight = Float.valueOf("" + percentBar.getBottomLeft().doubleValue() * percentBar.getBottomRatio().doubleValue());
			percentView5.setLayoutParams(para5);
			
			LinearLayout.LayoutParams para6 = (LinearLayout.LayoutParams) percentView6.getLayoutParams();
			para6.weight = Float.valueOf("" + percentBar.getBottomRight().doubleValue() * percentBar.getBottomRatio().doubleValue());
			percentView6.setLayoutParams(para6);
			
			percentView3.setVisibility(View.VISIBLE);
			percentView4.setVisibility(View.VISIBLE);
			percentView5.setVisibility(View.VISIBLE);
			percentView6.setVisibility(View.VISIBLE);
			
			// The ratio is shown as a rounded percentage, so 0.456 becomes Math.round(45.6) = 46
			// and the text "46%".
			percentView7.setText(String.valueOf(Math.round(percentBar.getTopRatio().doubleValue() * 100.0)) + "%");
			percentView8.setText(String.valueOf(Math.round(percentBar.getBottomRatio().doubleValue() * 100.0)) + "%");
			
		}
	}

    /**
     * Fields of val that are non-null overwrite the stored level, and null fields keep the
     * previous value, so a partial update changes only what it carries. A new level stores val
     * itself, so later merges write into that same object, and a null val is stored as an empty
     * PriceLevel.
     */
    private void mergeDepth(int i, PriceLevel val) {
        PriceLevel pl = depthMap.get(i);
        if (pl != null) {
            if (val.getBidPrice() != null) pl.setBidPrice(val.getBidPrice());
            if (val.getAskPrice() != null) pl.setAskPrice(val.getAskPrice());
            if (val.getBidVolume() != null) pl.setBidVolume(val.getBidVolume());
            if (val.getAskVolume() != null) pl.setAskVolume(val.getAskVolume());
            if (val.getBidOrders() != null) pl.setBidOrders(val.getBidOrders());
            if (val.getAskOrders() != null) pl.setAskOrders(val.getAskOrders());
        } else {
            depthMap.put(i, val == null ? new PriceLevel() : val);
        }
    }
	
	/**
	 * Clears the shown values and depthMap so that merges for a new code do not build on the old
	 * code's levels. The percent bars stay hidden until the next "88" value.
	 */
	private void resetViews() {
		arrowImage.setVisibility(View.GONE);
		nominalText.setText("");
    	updownText.setText("");
		updownNumText.setText("");
		askText.setText("");
		bidText.setText("");
		
		depthMap.clear();
		askBidAdapter.clearDepths();
		lastTransAdapter.clear();
		
		percentView3.setVisibility(View.INVISIBLE);
		percentView4.setVisibility(View.INVISIBLE);
		percentView5.setVisibility(View.INVISIBLE);
		percentView6.setVisibility(View.INVISIBLE);
		
		percentView7.setText("");
		percentView8.setText("");
	}

    /**
     * Rebuilds subscribedCodes from scratch on each call. The expansion reads updateCodes, so
     * updateCodes must be filled first, as subscribeQuote does.
     */
    private void buildFieldList() {
        subscribedCodes = new ArrayList<String>();
        for (String sa : askBidFields) {
        	subscribedCodes.add(sa);
        }
        ArrayList<String> tempList=new ArrayList<>();
        for(String sa:extraFields){
        	tempList.add(sa);
        }
        subscribedCodes.addAll(MQS.expandCodeGroups(tempList, false, updateCodes));
    }

    /**
     * Needs rootView and inflater set, as onCreateView does before calling it. It also creates
     * both adapters and the curtain animator, so it must finish before updateViews or resetViews
     * run.
     */
    private void findViews() {
    	arrowImage = (ImageView) rootView.findViewById(R.id.arrow_img);
    	bidButton = (ImageView) rootView.findViewById(R.id.image_bid);
    	askButton = (ImageView) rootView.findViewById(R.id.image_ask);
    	
    	nominalText = (TransTextView) rootView.findViewById(R.id.nominal);
    	updownText = (TransTextView) rootView.findViewById(R.id.updown);
    	updownNumText = (TransTextView) rootView.findViewById(R.id.updown_num);
    	askText = (TransTextView) rootView.findViewById(R.id.ask);
    	bidText = (TransTextView) rootView.findViewById(R.id.bid);
    
        
    	belowFiveLinesLayout = (RelativeLayout) rootView.findViewById(R.id.below5lines);
    	queueMoreImage = (ImageView) rootView.findViewById(R.id.queue_moreimg);
    	queueMoreText = (TextView) rootView.findViewById(R.id.queue_more);
    	// Scales the current text size by defaultScale / textScale, and sets the width to 1.2/5 of
    	// the screen, so a 1080-pixel screen gives (int) 259.2 = 259.
    	queueMoreText.setTextSize(queueMoreText.getTextSize()*MQS.defaultScale/MQS.textScale);
    	queueMoreText.setWidth(((int) (MQS.screenWidth * 1.2 / 5.0)));
    	
    	askBidList = (ListView) rootView.findViewById(R.id.askbid_list);
    	lastTransList = (ListView) rootView.findViewById(R.id.lasttrans_list);
    	
    	// One row height is shared by the list height, both adapters and the curtain animation.
    	rowHeight = QuoteMainFragment3.titleTextSize;
    	
    	// Limit the list height to six rows.
    	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				rowHeight*6);
    	askBidList.setLayoutParams(rlp);
    	
    	askBidAdapter = new AskBidDepthAdapter(inflater, rowHeight);
    	lastTransAdapter = new LastTransAdapter(inflater, rowHeight);
    	
    	askBidList.setAdapter(askBidAdapter);
    	lastTransList.setAdapter(lastTransAdapter);
    	
    	percentView3 = (TextView) rootView.findViewById(R.id.pecent3);
    	percentView4 = (TextView) rootView.findViewById(R.id.pecent4);
    	percentView5 = (TextView) rootView.findViewById(R.id.pecent5);
    	percentView6 = (TextView) rootView.findViewById(R.id.pecent6);
    	percentView7 = (TextView) rootView.findViewById(R.id.pecent7);
    	percentView8 = (TextView) rootView.findViewById(R.id.pecent8);
		

    	bidButton.setOnClickListener(this);
    	askButton.setOnClickListener(this);

    	queueController = new CurtainAnimator();
    	queueController.scaleCurtainImage(queueMoreImage);
    	queueController.setupCurtainAnimations(rowHeight,
        		queueMoreImage, queueMoreText, askBidList, belowFiveLinesLayout, lastTransList);
		// onCreateView hid the root view before this point, so it appears only after every view
		// and adapter has been set up.
		rootView.setVisibility(View.VISIBLE);
	}

    /**
     * updateCodes is replaced with the single current code before subscribing. AppSettings.refreshMode "1"
     * sends mode "2", and anything else sends "1".
     */
    public void subscribeQuote() {
    	updateCodes.clear();
    	updateCodes.add(MQS.currentStockCode);
    	
    	// Must come after updateCodes is refilled, because the field expansion depends on it.
    	buildFieldList();
    	if(AppSettings.refreshMode.equals("1")){
    		sendQuoteRequest(updateCodes, subscribedCodes, "2");
    	}else{
    		sendQuoteRequest(updateCodes, subscribedCodes, "1");
    	}
    }

	/**
	 * Only queues the response and posts an empty message. uiHandler drains the whole queue, so
	 * one message can handle several responses, and a later message that finds the queue empty
	 * just returns.
	 */
	@Override
    public void onQuoteUpdate(ApiResponse data) {
		updateQueue.push(data);
		uiHandler.sendMessage(uiHandler.obtainMessage());
    }


    /**
     * setData copies the list, so later changes by the caller do not affect the task, and the
     * conversion runs on MQS.threadPool1.
     */
    @Override
    public void onDataReceived(List<QuoteItem> items) {
        QuoteDataTask task = new QuoteDataTask();
        task.setData(items);
        MQS.threadPool1.execute(task);
    }


    /**
     * 201 clears the screen and subscribes again for the current code. After any message,
     * including unknown codes, MQS.isQuoteDataPending is cleared.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 201:
    		resetViews();
    		subscribeQuote();
        	break;
        case msgUpdate:
        	HashMap<String, Object> valueMap = (HashMap<String, Object>) msg.obj;
        	updateViews(valueMap);
        	break;
        case msgRefresh:
            unsubscribeQuotes(updateCodes, subscribedCodes);
            break;
        }
        MQS.isQuoteDataPending = false;
    }

	/**
	 * Opens a ticket prefilled with the displayed ask ("A") or bid ("B") price, so the price is
	 * the formatted screen text parsed back into a double. If there is no current code, the price
	 * is empty or the text does not parse, only a log line is written and no ticket opens.
	 */
	@Override
	public void onClick(View v) {
	    switch(v.getId()) {
	        case R.id.image_ask: 
	            if (!MQS.currentStockCode.equals("") && !askText.getText().equals("")) {
	                try {
	                    double d = Double.parseDouble(askText.getText().toString());
	                    
	                    Bundle bundle = new Bundle();
	                    bundle.putString("STOCK_CODE", MQS.currentStockCode);
	                    bundle.putString("BID_ASK", "A");
	                    bundle.putBoolean("SET_NOMINAL_PRICE", false);
	                    bundle.putString("ALLOW_ACTION", "C");
	                    bundle.putDouble("PRICE", d);
	                    bundle.putBoolean("FLOAT_WIN", true);
	                    bundle.putBoolean("RT_QUOTE", false);
	                    bundle.putString("ORDER_ACTION", "N");
	                    
	                    openTicket(this.getView(), bundle);
	                    break;
	                }catch(NumberFormatException e) {
	                    Log.e("Quote", "NumberFormatException, when click image_ask. _code=" + MQS.currentStockCode + 
	                            ", ask price =" + askText.getText());
	                }
	            }
	            break;
	        case R.id.image_bid: 
	            if (!MQS.currentStockCode.equals("") && !bidText.getText().equals("")) {
	                try {
	                    double d = Double.parseDouble(bidText.getText().toString());
	                    
	                    Bundle bundle = new Bundle();
	                    bundle.putString("STOCK_CODE", MQS.currentStockCode);
	                    bundle.putString("BID_ASK", "B");
	                    bundle.putBoolean("SET_NOMINAL_PRICE", false);
	                    bundle.putString("ALLOW_ACTION", "C");
	                    bundle.putDouble("PRICE", d);
	                    bundle.putBoolean("FLOAT_WIN", true);
	                    bundle.putBoolean("RT_QUOTE", false);
	                    bundle.putString("ORDER_ACTION", "N");
	                    
	                    openTicket(this.getView(), bundle);
	                    break;
	                }catch(NumberFormatException e) {
	                    Log.e("Quote", "NumberFormatException, when click image_bid. _code=" + MQS.currentStockCode + 
	                            ", bid price =" + bidText.getText());
	                }
	            }
	            break;
	    }
	}

	/**
	 * enabled stays false while the views are built. QuoteDataTask waits on it, so no update can
	 * reach updateViews before findViews has created the views and adapters.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		this.enabled = false;

		rootView = inflater.inflate(R.layout.quote_queue, null, false);
		rootView.setVisibility(View.INVISIBLE);
		findViews();
		this.enabled = true;
		
		return rootView;
	}

	/**
	 * Unsubscribes only when stopped is true, which setUserVisibleHint sets when the fragment
	 * becomes visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (this.stopped) {
			unsubscribeQuotes(updateCodes, subscribedCodes);
		}
	}
	
	/**
	 * Reuses onStartRefresh so that stopping also dismisses any open ticket.
	 */
	@Override
	public void onStop() {
		super.onStop();
		onStartRefresh();
	}
	
	@Override
	public void onStartRefresh() {
		super.onStartRefresh();
		if (ticket != null) {
			ticket.dismissTicket();
		}
	}

	/**
	 * Becoming visible sets stopped and subscribes for the current code. Becoming hidden clears
	 * stopped, unsubscribes and dismisses any ticket.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser) {
			this.stopped = true;
			subscribeQuote();
		} else {
			this.stopped = false;
			this.unsubscribeQuotes(updateCodes, subscribedCodes);
			this.onStartRefresh();
		}
	}
	
	/**
	 * The bundle reaches the ticket as intent extras through initFromIntent. The dismiss listener
	 * is set again on every call.
	 */
	public void openTicket(View view, Bundle b) {
		Intent intent = new Intent();
		intent.putExtras(b);
		
		// An open ticket is reused. onDismiss clears the reference, so the next click builds a new
		// one, and it restores MQS.currentFragment.
		if(ticket==null) ticket = BidAskTicketForQuoteFM.newInstance(QuoteQueueFragment2.this);
		ticket.initFromIntent(intent, getActivity());
		
    	ticket.mainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MQS.currentFragment = QuoteMainFragment3.instance;
				ticket = null;
			}
    	});
    }
	
	/**
	 * Drains updateQueue on the handler's thread. A response whose code matches neither of the
	 * ticket's ids, or any response while no ticket is open, is dropped.
	 */
	public Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(updateQueue.size() == 0) {
				return; 
			}
			
			// Route each queued response to the open ticket by request id.
			while(updateQueue.size() > 0) {
				ApiResponse data = updateQueue.poll();

				// A pending-buy match passes the body to handleNewOrderResult. A last-trade match
				// shows the order charge read from the body. Both first re-enable submitting.
				if( ticket!=null && ticket.getPendingBuyId() == data.getCode()) {
					ticket.setSubmitEnabled(true);
					ticket.handleNewOrderResult(data.getBody());
				} else if(ticket!=null && ticket.getLastTradeId() == data.getCode()) {
					ticket.setSubmitEnabled(true);
					ticket.showOrderConfirm(ticket.fetchOrderCharge(data.getBody()));
				}
			}
		}
	};
	
	/**
	 * Turns one received batch into one display map and hands it to the handler as msgUpdate. It
	 * works on its own copy of the items.
	 */
	private class QuoteDataTask implements Runnable {

        private List<QuoteItem> items;
        
        public void setData(List<QuoteItem> data) {
            this.items = new ArrayList<QuoteItem>(data);
        }

        @Override
        public void run() {
            HashMap<String, Object> dataMap = new HashMap<String, Object>();
            
            for (QuoteItem item : items) {
                if (item instanceof QuoteGroup) {
                    QuoteGroup qg = (QuoteGroup) item;
                    if (qg.getFieldCount() > 0) {
                        for (QuoteField f : qg.getFields()) {
                        	
                            String code = f.getCode();
                            
                            // Only fields for MQS.currentStockCode are copied. Both codes go
                            // through the same padding before they are compared.
                            if(!StockFormatter.padToFiveDigitsStr(MQS.currentStockCode).equals(StockFormatter.padToFiveDigitsStr(code))){
                        		continue;
                        	}
                            
                            Map<String, Object> data = f.getValues();

                            // A null or empty code is not copied.
                            if (code != null && !"".equals(code)) {
                            	copyQuoteFields(code, dataMap, data);
                            } 
                        }
                    }
                }
            }

            // Wait until the views have been created.
            while (!QuoteQueueFragment2.this.enabled) {
                try {
                    Thread.currentThread();
					Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The map is sent even when empty, and updateViews then changes nothing.
            final Message mm = new Message();
            mm.obj = dataMap;
            mm.what = msgUpdate;
            msgHandler.sendMessage(mm);
        }
    }

}
