/*
 * Shows a live quote panel for one stock: nominal price, change, best bid/ask, up to ten merged
 * depth levels, the latest trades and two weighted percent bars. onDataReceived hands incoming
 * items to an UpdateTask on MQS.threadPool1, which keeps only fields for stockCode, formats them
 * through copyQuoteFields into one map and posts it as message 1000. onMessage then applies that
 * map on the handler thread through applyQuoteData, which merges depth rows into priceLevels.
 * refreshQuote and setUserVisibleHint drive subscription, message 201 wipes state and
 * resubscribes, and taps on the bid/ask images open a trade ticket popup.
 */
package app.quote2;

import android.content.Intent;
import android.os.Bundle;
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
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.util.Util;

import app.adapters.AskBidPriceAdapter;
import app.adapters.LastTransAdapter;
import app.fragment.RefreshContentFragment;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.AskBidData;
import app.model.AskBidEntry;
import app.model.DepthArray;
import app.model.PercentBar;
import app.model.PriceLevel;
import app.quote4.CurtainAnimator;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Quote page showing the queue (up to 10 bid/ask levels), the five latest trades and two percent
 * bars for MQS.currentStockCode. Data is parsed on a pool thread and applied on the handler
 * thread.
 */
public class QuoteQueueFragment extends RefreshContentFragment implements View.OnClickListener{

   	private View rootView;
	private LayoutInflater inflater;
	private ListView askBidList;
	private ListView lastTransList;
	private AskBidPriceAdapter askBidAdapter;
	private LastTransAdapter lastTransAdapter;
	/**
	 * Copied from QuoteMainFragment3.titleTextSize in bindViews and passed to both adapters and to
	 * the curtain animator.
	 */
	private int queueMode;
	private ImageView askImage;
	private ImageView bidImage;
	private ImageView arrowImage;
	private TransTextView askText;
	private TransTextView bidText;
	private TransTextView upDownNumText;
   	private TransTextView upDownText;
   	private LinearLayout askBidTitleLayout;
   	private CurtainAnimator queueController;
   	private ImageView moreImage;
	private TextView moreText;
	private RelativeLayout belowFiveLinesLayout;
	private TransTextView nominalText;
	private TextView percent3View;
	private TextView percent4View;
	private TextView percent5View;
	private TextView percent6View;
	private TextView percent7View;
	private TextView percent8View;
	/**
	 * Level index to merged depth row. Updated on the handler thread and handed to
	 * askBidAdapter when a "318" update is applied.
	 */
	private Map<Integer, PriceLevel> priceLevels = new HashMap<Integer, PriceLevel>();
	/**
	 * Posted by UpdateTask with the formatted field map in msg.obj.
	 */
	private final int dataMessageWhat = 1000;
	/**
	 * Handled by onMessage as a request to unsubscribe; message 201 is handled there as a literal.
	 */
	private final int refreshMessageWhat = 1001;
	
	/**
	 * Set only by refreshQuote and read on the pool thread to filter incoming fields; empty until
	 * the first refresh.
	 */
	private String stockCode = "";
	/**
	 * Subscribed as given; extraFieldIds are first expanded by MQS.expandCodeGroups.
	 */
	private String[] quoteFieldIds = { "34", "36", "40", 
			  "53", "52",  "88", "318", "327" };
	private String[] extraFieldIds = { "82S1"};
	
	/**
	 * Writes only keys present in fields, so within one batch a later field overwrites earlier
	 * scalar values, while "318" accumulates and "82S1" is replaced.
	 */
	private void copyQuoteFields(String code, HashMap<String, Object> data, Map<String, Object> fields) {
		if (fields.containsKey("34")) {
			// A null value is stored as an empty string, so applyQuoteData blanks the view rather
			// than skipping it.
			data.put("34", fields.get("34") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fields.get("34"))));
		}
		if (fields.containsKey("36")) {
		    // Positive values get a leading "+", negatives keep their own minus sign and zero gets
		    // no sign because the test is strictly greater than zero; the result is wrapped as
		    // "(…%)".
		    data.put("36", fields.get("36") == null ? "" : "(" +(((Double)fields.get("36")) > 0 ? "+" + StockFormatter.roundToThreeDecimals(fields.get("36").toString()) : StockFormatter.roundToThreeDecimals(fields.get("36").toString()))+"%)");
		}
		if (fields.containsKey("40")) {
		    // Same sign rule as "36", but without brackets or percent sign.
		    data.put("40", fields.get("40") == null ? "" : ((Double)fields.get("40")) > 0 ? "+" + StockFormatter.roundToThreeDecimals(fields.get("40").toString()) : StockFormatter.roundToThreeDecimals(fields.get("40").toString()));
		}
		if (fields.containsKey("53")) {
			data.put("53", fields.get("53") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fields.get("53"))));
		}
		if (fields.containsKey("52")) {
			data.put("52", fields.get("52") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fields.get("52"))));
		}
		// The instanceof test also rejects null, so non-depth values under "318" are ignored.
		if (fields.containsKey("318") && fields.get("318") != null && (fields.get("318") instanceof DepthArray)) {
			DepthArray da = (DepthArray)fields.get("318");
			// Kept in arrival order and merged into priceLevels on the handler thread.
			@SuppressWarnings("unchecked")
			List<DepthArray> depths = (List<DepthArray>) data.get("318");
			if (depths == null) {
				depths = new ArrayList<DepthArray>();
				data.put("318", depths);
			}
			depths.add(da);
		}
		if (fields.containsKey("82S1") && fields.get("82S1") != null && (fields.get("82S1") instanceof AskBidData)) {
			AskBidData askBidData = (AskBidData)fields.get("82S1");
			if(null != askBidData && null != askBidData.getEntries()){
				List<AskBidEntry> askBidEntries = new ArrayList<AskBidEntry>();
				Vector<AskBidEntry> askBidVector = askBidData.getEntries();
				if (null != askBidVector) {
					// newest entries first, at most five
					int count = 0;
					// Walks from the end of the vector, e.g. size 8 yields indices 7, 6, 5, 4, 3;
					// an empty vector stores an empty list, which clears the trade list.
					for (int i = askBidVector.size() -1; i >= 0; i--) {
						AskBidEntry entry = askBidVector.get(i);
						askBidEntries.add(entry);
						count++;
						if (count == 5) {
							break;
						}
					}
					data.put("82S1", askBidEntries);
				}
			}
		}
		if (fields.containsKey("88") && fields.get("88") != null && (fields.get("88") instanceof PercentBar)) {
			data.put("88", (PercentBar) fields.get("88"));
		}
		if (fields.containsKey("327") && fields.get("327") != null) {
			data.put("327", fields.get("327").toString());
		}
	}

	

	/**
	 * Runs on the handler thread; views whose key is absent from the map keep their previous
	 * content, so partial updates are safe.
	 */
	private void applyQuoteData(HashMap<String, Object> data) {
		if (data.containsKey("34")) {
			nominalText.setText(data.get("34").toString());
		}
		if (data.containsKey("36")) {
			upDownText.setText(data.get("36").toString());
		}
		if (data.containsKey("40")) {
			String updown = data.get("40").toString();
			upDownNumText.setText(updown);
			// Result slots 0, 1 and 2 are used as the nominal text colour, the arrow background
			// resource and the arrow visibility.
			int[] resInt = PriceColorHelper.getChangeStyle(MQS.appContext,updown);
		    nominalText.setTextColor(resInt[0]);
			arrowImage.setBackgroundResource(resInt[1]);
			arrowImage.setVisibility(resInt[2]);
		}
		if (data.containsKey("53")) {
			bidText.setText(data.get("53").toString());
		}
		if (data.containsKey("52")) {
			askText.setText(data.get("52").toString());
		}
		if (data.containsKey("318")) {
			// Snapshots are merged in arrival order across levels 0 to 9, so the newest non-null
			// value for each field wins.
			for (DepthArray da : (List<DepthArray>) data.get("318")) {
				for (int i = 0; i < 10; i++) {
					if (da.hasLevel(i)) {
						mergePriceLevel(i, da.getLevel(i));
					}
				}
			}
			// Passes the whole accumulated map, not just the levels touched by this update.
			askBidAdapter.setDepths(priceLevels);
		}
		if (data.containsKey("327")) {
			// Called after the "40" branch, so within one update it is the last code here to touch
			// arrowImage.
			QuoteHelper.setLimitArrow(data.get("327").toString(), arrowImage);
		}
		if (data.containsKey("82S1")) {
			lastTransAdapter.setItems((List<AskBidEntry>) data.get("82S1"));
		}
		if (data.containsKey("88")) {
			PercentBar bar = (PercentBar) data.get("88");
			android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)percent3View.getLayoutParams();
			// Each weight is side share times bar ratio, e.g. left 0.6, right 0.4, ratio 0.5 gives
			// weights 0.3 and 0.2.
			params.weight = Float.valueOf(""+bar.getBarOneLeft()*bar.getBarOneRatio());
			percent3View.setLayoutParams(params);
			params = (android.widget.LinearLayout.LayoutParams)percent4View.getLayoutParams();
			params.weight = Float.valueOf(""+bar.getBarOneRight()*bar.getBarOneRatio());
			percent4View.setLayoutParams(params);
			params = (android.widget.LinearLayout.LayoutParams)percent5View.getLayoutParams();
			params.weight = Float.valueOf(""+bar.getBarTwoLeft()*bar.getBarTwoRatio());
			percent5View.setLayoutParams(params);
			params = (android.widget.LinearLayout.LayoutParams)percent6View.getLayoutParams();
			params.weight = Float.valueOf(""+bar.getBarTwoRight()*bar.getBarTwoRatio());
			percent6View.setLayoutParams(params);
			
			percent3View.setVisibility(View.VISIBLE);
			percent4View.setVisibility(View.VISIBLE);
			percent5View.setVisibility(View.VISIBLE);
			percent6View.setVisibility(View.VISIBLE);
			// Ratio shown as a rounded percentage, e.g. 0.5 becomes "50%".
			percent7View.setText(String.valueOf(Math.round(bar.getBarOneRatio()*100))+"%");
			percent8View.setText(String.valueOf(Math.round(bar.getBarTwoRatio()*100))+"%");
		}
	}
	
	/**
	 * Existing levels are updated field by field, skipping nulls: base bid 10.0, ask 10.1 merged
	 * with only ask 10.2 gives bid 10.0, ask 10.2. A new level stores pl itself, so later merges
	 * change that same object.
	 */
	private void mergePriceLevel(int index, PriceLevel pl) {
		PriceLevel base = priceLevels.get(index);
		if (base != null) {
			if (pl.getBidPrice() != null) {
				base.setBidPrice(pl.getBidPrice());   
			} 
			if (pl.getAskPrice() != null) {
				base.setAskPrice(pl.getAskPrice());
			} 
			if (pl.getBidVolume() != null) {
				base.setBidVolume(pl.getBidVolume()); 
			}
			if (pl.getAskVolume() != null) {
				base.setAskVolume(pl.getAskVolume());
			} 
			if (pl.getBidOrders() != null) {
				base.setBidOrders(pl.getBidOrders());
			} 
			if (pl.getAskOrders() != null) {
				base.setAskOrders(pl.getAskOrders());
			} 
		} else {
			priceLevels.put(index, pl == null ? new PriceLevel() : pl);
		}
	}

	/**
	 * Does not touch priceLevels; the 201 handler clears it first so old depth cannot merge into
	 * the next stock.
	 */
	private void resetViews() {
		arrowImage.setVisibility(View.GONE);
		nominalText.setText("");
		upDownText.setText("");
		upDownNumText.setText("");
		askText.setText("");
		bidText.setText("");
		askBidAdapter.clearDepths();
		lastTransAdapter.clear();
		// INVISIBLE keeps the bars' layout space, unlike the GONE used for the arrow.
		percent3View.setVisibility(View.INVISIBLE);
		percent4View.setVisibility(View.INVISIBLE);
		percent5View.setVisibility(View.INVISIBLE);
		percent6View.setVisibility(View.INVISIBLE);
		percent7View.setText("");
		percent8View.setText("");
	}
	

	
	/**
	 * Rebuilt from scratch on every refresh; the extra ids are expanded against updateCodes, so
	 * refreshQuote fills updateCodes before calling this.
	 */
	private void prepareFieldList() {
		subscribedCodes = new ArrayList<String>();
		for (String id : quoteFieldIds) {
			subscribedCodes.add(id);
		}
		
		ArrayList<String> li = new ArrayList<String>();
		for (String id : extraFieldIds) {
			li.add(id);
		}
		subscribedCodes.addAll(MQS.expandCodeGroups(li, false, this.updateCodes));
	}
	
	/**
	 * Needs rootView and inflater already set; the adapters and lists must exist before the
	 * curtain animator is given them.
	 */
	private void bindViews(){

		arrowImage = (ImageView)rootView.findViewById(R.id.arrow_img);
		bidImage = (ImageView)rootView.findViewById(R.id.image_bid);
		askImage = (ImageView)rootView.findViewById(R.id.image_ask);
		nominalText = (TransTextView)rootView.findViewById(R.id.nominal);
		upDownText = (TransTextView)rootView.findViewById(R.id.updown);
		upDownNumText = (TransTextView)rootView.findViewById(R.id.updown_num);
		askText = (TransTextView)rootView.findViewById(R.id.ask);
		bidText = (TransTextView)rootView.findViewById(R.id.bid);
    	askBidTitleLayout = (LinearLayout)rootView.findViewById(R.id.ashare_askbid_title);
    	askBidTitleLayout.setVisibility(View.GONE);
    	belowFiveLinesLayout = (RelativeLayout) rootView.findViewById(R.id.below5lines);
		moreImage = (ImageView)rootView.findViewById(R.id.queue_moreimg);
		moreText = (TextView) rootView.findViewById(R.id.queue_more);
		// Rescales the current text size by MQS.defaultScale over MQS.textScale.
		moreText.setTextSize(moreText.getTextSize()*MQS.defaultScale/MQS.textScale);
		// Width is 1.2/5 of the screen width, e.g. 1080 gives 259.
		moreText.setWidth((int) (MQS.screenWidth*1.2/5));
		askBidList = (ListView)rootView.findViewById(R.id.askbid_list);
		lastTransList = (ListView)rootView.findViewById(R.id.lasttrans_list);
		queueMode = QuoteMainFragment3.titleTextSize;
		// Ten rows, matching the ten depth levels merged in applyQuoteData.
		askBidAdapter = new AskBidPriceAdapter(inflater,queueMode,10);
		lastTransAdapter = new LastTransAdapter(inflater,queueMode);
		askBidList.setAdapter(askBidAdapter);
		lastTransList.setAdapter(lastTransAdapter);
		percent3View = (TextView) rootView.findViewById(R.id.pecent3);
		percent4View = (TextView) rootView.findViewById(R.id.pecent4);
		percent5View = (TextView) rootView.findViewById(R.id.pecent5);
		percent6View = (TextView) rootView.findViewById(R.id.pecent6);
		percent7View = (TextView) rootView.findViewById(R.id.pecent7);
		percent8View = (TextView) rootView.findViewById(R.id.pecent8);
		
		bidImage.setOnClickListener(this);
		askImage.setOnClickListener(this);
		queueController = new CurtainAnimator();
    	queueController.scaleCurtainImage(moreImage);
    	queueController.setupCurtainAnimations(queueMode, moreImage, moreText, askBidList, belowFiveLinesLayout, lastTransList);
		rootView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reuses an open ticket instance; on dismiss MQS.currentFragment goes back to
	 * QuoteMainFragment3.instance and the field is cleared, so the next tap builds a new one.
	 */
	public void openTicket(View v,Bundle bundle){
		Intent intent = new Intent();
		intent.putExtras(bundle);
		if(ticketFragment == null){
			this.ticketFragment =  BidAskChinaTicketForQuoteFM.newInstance(this);
		}
		ticketFragment.openTicket(intent,getActivity());
		ticketFragment.ticketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				MQS.currentFragment = QuoteMainFragment3.instance;
				ticketFragment = null;
			}
		});
			
	}
	
	@Override
	public void onDataReceived(List<QuoteItem> items) {
		// Parsing runs on the pool thread; setItems copies the list so the caller may reuse its
		// own.
		UpdateTask task = new UpdateTask();
		task.setItems(items);
		MQS.threadPool1.execute(task);
	}

	@Override
	public void onMessage(Message msg) {
		switch(msg.what){
		case dataMessageWhat:
			@SuppressWarnings("unchecked")
			HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
			applyQuoteData(data);
			break;
		case refreshMessageWhat:
			unsubscribeQuotes(updateCodes, subscribedCodes);
			break;
		// Clears merged depth before blanking views, then resubscribes for the current
		// MQS.currentStockCode.
		case 201:
			priceLevels.clear();
			resetViews();
			refreshQuote();
			break;
		}
		// Cleared after every message, including ones with an unhandled what value.
		MQS.isQuoteDataPending = false;
	}
	
	private class UpdateTask implements Runnable {
		private List<QuoteItem> items;
		
		public void setItems(List<QuoteItem> items) {
			// Copy taken at hand-off so later changes to the caller's list do not reach the
			// running task.
			this.items = new ArrayList<QuoteItem>(items);
		}

		@Override
		public void run() {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (QuoteItem item : items) {
				if (item instanceof QuoteGroup) {
					QuoteGroup group = (QuoteGroup) item;
					if (group.getFieldCount() > 0) {
						for (QuoteField field : group.getFields()) {
							String code = field.getCode();
							// Both codes go through the same five-digit padding before comparing;
							// fields for other codes are dropped.
							if(StockFormatter.padToFiveDigitsStr(stockCode).equals(StockFormatter.padToFiveDigitsStr(code))){
								Map<String, Object> fields = field.getValues();
								if (code == null || "".equals(code)) {
									continue;
								}
								copyQuoteFields(code, map, fields);
							}
						}
					}
				}
			}
			// wait until the views have been bound
			while (!enabled) {
				try {
					Thread.currentThread().sleep(100);;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.obj = map;
			msg.what = dataMessageWhat;
			msgHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.image_bid:
			// Needs a current code, non-empty bid text and Util.isSpecialStockCode("ASHG") to be
			// true; unparsable text is logged and opens no ticket.
			if(!MQS.currentStockCode.equals("") && !bidText.getText().equals("") && (Util.isSpecialStockCode("ASHG"))){
		    	try{
					double bidPrice = Double.parseDouble(bidText.getText().toString().trim());
					Bundle bundle = new Bundle();
					// Strips an "SH." prefix, e.g. "SH.600000" becomes "600000".
					bundle.putString("STOCK_CODE", (MQS.currentStockCode.startsWith("SH.")?MQS.currentStockCode.replace("SH.", ""):MQS.currentStockCode));
					// "B" marks the bid image; the ask branch sends "A" with the ask price.
					bundle.putString("BID_ASK", "B");
					bundle.putBoolean("SET_NOMINAL_PRICE", false);
					bundle.putString("ALLOW_ACTION", "C");
					bundle.putDouble("PRICE", bidPrice);
					bundle.putBoolean("FLOAT_WIN", true);
					bundle.putBoolean("RT_QUOTE", false);
					bundle.putString("ORDER_ACTION", "N");
					bundle.putString("EXCHANGE_CODE", "ASHG");
					openTicket(getView(),bundle);
		    	}
		    	catch(NumberFormatException e){
		    		Log.e("Quote","NumberFormatException, when click image_bid. _code="+MQS.currentStockCode+", bid price ="+bidText.getText());		
		    	}	
			}
			break;
		case R.id.image_ask:
			if(!MQS.currentStockCode.equals("") && !askText.getText().equals("") && (Util.isSpecialStockCode("ASHG"))){
		    	try{
					double askPrice = Double.parseDouble(askText.getText().toString().trim());
					Bundle bundle = new Bundle();
					bundle.putString("STOCK_CODE", (MQS.currentStockCode.startsWith("SH.")?MQS.currentStockCode.replace("SH.", ""):MQS.currentStockCode));
					bundle.putString("BID_ASK", "A");
					bundle.putBoolean("SET_NOMINAL_PRICE", false);
					bundle.putString("ALLOW_ACTION", "C");
					bundle.putDouble("PRICE", askPrice);
					bundle.putBoolean("FLOAT_WIN", true);
					bundle.putBoolean("RT_QUOTE", false);
					bundle.putString("ORDER_ACTION", "N");
					bundle.putString("EXCHANGE_CODE", "ASHG");
					openTicket(getView(),bundle);
		    	}
		    	catch(NumberFormatException e){
		    		Log.e("Quote","NumberFormatException, when click image_ask. _code="+MQS.currentStockCode+", ask price ="+askText.getText());		
		    	}	
			}
			break;
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState ) {
		this.inflater = inflater;
		// Held false while binding so any UpdateTask already running waits instead of posting to
		// unbound views.
		enabled = false;
		rootView = inflater.inflate(R.layout.quote_queue, null,false);
		bindViews();
		enabled = true;
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// stopped is set true when the page becomes visible, so pausing while visible
		// unsubscribes.
		if(stopped)
			unsubscribeQuotes(updateCodes, subscribedCodes);
	}

	@Override
	public void onResume() {
		super.onResume();
	}



	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			stopped = true;
			refreshQuote();
			
		}
		else{
			stopped = false;
			unsubscribeQuotes(updateCodes, subscribedCodes);
		}
	}

	public void refreshQuote(){
		// Captures MQS.currentStockCode so incoming data is filtered against the code that was
		// requested.
		stockCode = MQS.currentStockCode;
		updateCodes.clear();
		updateCodes.add(stockCode);
		prepareFieldList();
		// AppSettings.refreshMode "1" sends request type "2". Any other value sends "1".
		if(AppSettings.refreshMode.equals("1"))
			sendQuoteRequest(updateCodes, subscribedCodes,"2");
		else
			sendQuoteRequest(updateCodes, subscribedCodes,"1");
	}
	
	/**
	 * Null when no ticket popup is open; set in openTicket and cleared by its dismiss listener.
	 */
	BidAskChinaTicketForQuoteFM ticketFragment;
}
