/*
 * Shows a strip of market index quotes and rotates which pair of rows is visible. onResume
 * rebuilds the fixed symbol and field lists, then either calls refresh once or starts a timer that
 * posts message 201, whose handler calls refresh. refresh requests three fixed symbols plus an
 * index query for field 292. When 292 arrives, onDataReceived stores it in MQS, sets
 * MQS.refreshInterval, and subscribes to two codes taken from MQS.codeGroupMap. A cycle timer
 * steps the shared MQS.pageSize through 1 to 3, and onMessage shows the matching layout; onPause
 * unsubscribes every list and stops every timer.
 */
package app.quote2;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import model.ItemEntry;
import model.ItemList;
import app.server.AppSettings;
import app.server.StreamingManager;
import app.fragment.RefreshContentFragment;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IndexBarFragment2 extends RefreshContentFragment
{
	private View itemView;
	/**
	 * hsiTitle is bound to the view with id index_qizhi_title, and hsiTitle2 is bound to
	 * index_hsi_title.
	 */
	TransTextView hsiTitle2,hsiNominal,hsiChange,aoiTitle,aoiTurnover,ceiTitle,ceiNominal,ceiChange,qizhiNominal,qizhiChange,hsiTitle,hqiTitle,hqiNominal,hqiChange;
	ImageView playButton;
	/**
	 * Toggled only by the play button; onResume starts the cycle only while this is false, so the
	 * choice survives a pause and resume.
	 */
	boolean paused=false;
	/**
	 * These values serve both as message what codes and as the range 1 to 3 that MQS.pageSize
	 * wraps through.
	 */
	public static final int LAYOUT1=1,LAYOUT2=2,LAYOUT3=3;
	String HQIstring,QizhiString,hhiCode,hsiCode;
	final int limit=100;
	LinearLayout hsiLayout,aoiLayout,ceiLayout,qizhiLayout,hqiLayout;
	/**
	 * Each symbols list is passed together with the fields list of the same prefix, both to
	 * sendQuoteRequest and to unsubscribeQuotes.
	 */
	List<String> hsiSymbols = new ArrayList<String>(), aoiSymbols = new ArrayList<String>(), ceiSymbols = new ArrayList<String>(),
			hsiSubscribe = new ArrayList<String>(), hhiSubscribe = new ArrayList<String>(), indexSymbols = new ArrayList<String>(),
			hsiFields = new ArrayList<String>(), aoiFields = new ArrayList<String>(), ceiFields = new ArrayList<String>(),
			hsiSubFields = new ArrayList<String>(), hhiSubFields = new ArrayList<String>(), indexFields = new ArrayList<String>();
	private String[] fieldKeys = {"34","37","40"};
	private List<String> pendingCodes = new ArrayList<String>();
	String aoiSymbol,ceiSymbol,hsiSymbol,marketId,hsiIndexCode,refreshMode;
	
	/**
	 * The hsiSubscribe and hhiSubscribe pairs stay empty until field 292 has been received.
	 */
	private void unsubscribeQuotes()
	{
		unsubscribeQuotes(hsiSymbols, hsiFields);
		unsubscribeQuotes(aoiSymbols, aoiFields);
		unsubscribeQuotes(ceiSymbols, ceiFields);
		unsubscribeQuotes(hsiSubscribe, hsiSubFields);
		unsubscribeQuotes(hhiSubscribe, hhiSubFields);
		unsubscribeQuotes(indexSymbols, indexFields);
	}
	
	
	/**
	 * The lists are cleared before adding, so calling this from both onCreateView and onResume
	 * leaves one entry per symbol instead of duplicates.
	 */
	private void initSymbols()
	{
		hsiSymbol = "HSIS.HSI";
		aoiSymbol = "HSIS.AOI";
		ceiSymbol = "HSIS.CEI";
		marketId = "13";
		hsiIndexCode = "HSI";
		
		hsiFields.clear();
		aoiFields.clear();
		ceiFields.clear();
		indexFields.clear();
		hsiSymbols.clear();
		aoiSymbols.clear();
		ceiSymbols.clear();
		indexSymbols.clear();
		hsiFields.add("34");
		hsiFields.add("40");
		aoiFields.add("37");
		ceiFields.add("34");
		ceiFields.add("40");
		indexFields.add("292");
		
		hsiSymbols.add(hsiSymbol);
		aoiSymbols.add(aoiSymbol);
		ceiSymbols.add(ceiSymbol);
		indexSymbols.add(hsiIndexCode);
	}
	
	
	/**
	 * Setting each reference to null lets the null checks make repeated calls harmless, for
	 * example onPause after scheduleRefresh already cancelled.
	 */
	private void cancelTimers()
	{
		if(refreshTask!=null)
		{
			refreshTask.cancel();
			refreshTask=null;
		}
		if(refreshTimer!=null)
		{
			refreshTimer.cancel();
			refreshTimer=null;
		}
		if(cycleTimer!=null)
		{
			cycleTimer.cancel();
			cycleTimer=null;
		}
	}
	
	
	private void initViews()
	{
		hsiTitle2 =(TransTextView) itemView.findViewById(R.id.index_hsi_title);
		hsiNominal =(TransTextView)itemView.findViewById(R.id.nominal);
        hsiChange =(TransTextView)itemView.findViewById(R.id.change);
		aoiTitle=(TransTextView)itemView.findViewById(R.id.index_aoi_title);
		aoiTurnover=(TransTextView)itemView.findViewById(R.id.turnover);
		ceiTitle=(TransTextView)itemView.findViewById(R.id.index_cei_title);
		ceiNominal=(TransTextView)itemView.findViewById(R.id.index_cei_nominal);
		ceiChange=(TransTextView)itemView.findViewById(R.id.index_cei_change);
		hsiTitle=(TransTextView)itemView.findViewById(R.id.index_qizhi_title);
		qizhiNominal=(TransTextView)itemView.findViewById(R.id.index_qizhi_nominal);
		qizhiChange=(TransTextView)itemView.findViewById(R.id.index_qizhi_change);
		hqiTitle=(TransTextView)itemView.findViewById(R.id.index_hqi_title);
		hqiNominal=(TransTextView)itemView.findViewById(R.id.index_hqi_nominal);
		
		hqiChange=(TransTextView)itemView.findViewById(R.id.index_hqi_change);
		playButton=(ImageView)itemView.findViewById(R.id.index_imageview);
		
		HQIstring=MQS.appResources.getString(R.string.index_hqi);
		QizhiString=MQS.appResources.getString(R.string.index_qizhi);
		hsiLayout =(LinearLayout)itemView.findViewById(R.id.hsi_linearlayout);
		aoiLayout =(LinearLayout)itemView.findViewById(R.id.aoi_linearlayout);
		ceiLayout =(LinearLayout)itemView.findViewById(R.id.cei_linearlayout);
		qizhiLayout =(LinearLayout)itemView.findViewById(R.id.qizhi_linearlayout);
		hqiLayout =(LinearLayout)itemView.findViewById(R.id.hqi_linearlayout);
		// Only the hsi and aoi rows start visible, which matches LAYOUT1.
		ceiLayout.setVisibility(View.GONE);
		qizhiLayout.setVisibility(View.GONE);
		hqiLayout.setVisibility(View.GONE);
		refreshMode = "1";
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The pause icon is shown while the cycle runs, and the play icon is shown while
				// it is stopped.
				if(paused)
				{
					paused=false;
					playButton.setImageResource(R.drawable.indexbar_pause);
					startCycle();
				}
				else
				{
					paused=true;
					playButton.setImageResource(R.drawable.indexbar_play);
					stopCycle();
				}
			}
		});
	}
	
	Timer refreshTimer,cycleTimer;
	private TimerTask refreshTask;
	
	/**
	 * Stays true until field 292 arrives, and decides whether refresh sends the index query or
	 * resubscribes the two index codes; onDestroyView sets it back to true.
	 */
	boolean useDefaultQuery = true;
	
	@Override
	public void onStopRefresh()
	{
		refresh("1");
	}
	
	private void subscribeIndexQuotes()
	{
		// If the map is not empty, it must hold both the HHI and HSI keys with at least one code
		// each, because these get(0) calls run outside the try.
		if (MQS.codeGroupMap != null && MQS.codeGroupMap.size() > 0)
		{
			hhiCode = MQS.codeGroupMap.get("HHI").get(0);
			hsiCode = MQS.codeGroupMap.get("HSI").get(0);
			hsiSubscribe.clear();
			hhiSubscribe.clear();
			hsiSubFields.clear();
			hhiSubFields.clear();
			// The prefix follows the interval: with interval 1 and hsiCode C the subscription is
			// "HS1.C", otherwise it is "HSI.C".
			if(MQS.refreshInterval == 1)
			{
				hsiSubscribe.add("HS1." + hsiCode);
				hhiSubscribe.add("HH1." + hhiCode);
			}
			else
			{
				hsiSubscribe.add("HSI." + hsiCode);
				hhiSubscribe.add("HHI." + hhiCode);
			}
			hsiSubFields.add("34");
			hsiSubFields.add("40");
			hhiSubFields.add("34");
			hhiSubFields.add("40");
			try
			{
				if (hsiCode != null && hsiSubscribe != null && hsiSubscribe.size() > 0)
				{
					// After subscribing, one request is sent so values appear before any streamed
					// update.
					StreamingManager.client.startClient().subscribe(hsiSubscribe, hsiSubFields);
					sendQuoteRequest(hsiSubscribe, hsiSubFields, refreshMode);
				}
				if (hhiCode != null && hhiSubscribe != null && hhiSubscribe.size() > 0)
				{
					StreamingManager.client.startClient().subscribe(hhiSubscribe, hhiSubFields);
					sendQuoteRequest(hhiSubscribe, hhiSubFields, refreshMode);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only QuoteGroup items with at least one field are handled. Each field is dispatched by its
	 * code, and the casts expect Double values for fields 34 and 40 and a Long for field 37.
	 */
	@Override
	public void onDataReceived(List<QuoteItem> quoteItems)
	{
		for(QuoteItem item: quoteItems)
		{
			if(item instanceof QuoteGroup)
			{
				if(((QuoteGroup) item).size() > 0)
				{
					for(QuoteField field: ((QuoteGroup) item).getFields())
					{
						String code = field.getCode();
						Map<String, ?> data = field.getData();
						if(code.equals("HSIS.HSI"))
						{
							if(data.containsKey("34"))
							{
								// The text colour comes from the field 40 value and falls back to
								// white when that is null; the colour changes only when field 34
								// is present.
								hsiNominal.setText(data.get("34") == null ? "" : StockFormatter.formatFixedDecimals(2,(Double)data.get("34")));
								int c = Color.WHITE;
								if(data.get("40")!=null) {
									c=PriceColorHelper.getColorForText(MQS.appContext,data.get("40").toString());
								}
								hsiNominal.setTextColor(c);
							}
							if(data.containsKey("40"))
							hsiChange.setText(data.get("40")==null?"":((Double)data.get("40")>0?"+":"")+StockFormatter.formatFixedDecimals(2,(Double)data.get("40")));
						}
						else if(code.equals("HSIS.AOI"))
						{
							// English uses the plain format, and every other language uses the
							// localized one.
							if(data.containsKey("37"))
							if(MQS.isLanguage("en"))
								aoiTurnover.setText(data.get("37")==null?"":NumberParser.formatPlain((Long)data.get("37")));
							else
								aoiTurnover.setText(data.get("37")==null?"":NumberParser.formatLocalized((Long) data.get("37"), MQS.appContext));
						}
						else if(code.equals("HSIS.CEI"))
						{
							if(data.containsKey("34"))
							{
								ceiNominal.setText(data.get("34") == null ? "" : StockFormatter.formatFixedDecimals(2,(Double)data.get("34")));
								int c = Color.WHITE;
								if(data.get("40")!=null) {
									c=PriceColorHelper.getColorForText(MQS.appContext,data.get("40").toString());
								}
								ceiNominal.setTextColor(c);
							}
							if(data.containsKey("40"))
							ceiChange.setText(data.get("40")==null?"":((Double)data.get("40")>0?"+":"")+StockFormatter.formatFixedDecimals(2,(Double)data.get("40")));
						}
						else if(code.equals("HSI"))
						{
							// field 292 tells which index codes to subscribe to
							if(data.containsKey("292"))
							{
								// Stored in shared MQS state. Only a first entry equal to "1" sets
								// the interval to 1; any other value, including null, sets it to
								// 0. This expects the list to have at least one entry.
								MQS.currentPriceInfo = (ItemList) data.get("292");
								String value = ((ItemEntry) MQS.currentPriceInfo.getEntries().get(0)).getValue();
								if(value != null && value.equals("1"))
									MQS.refreshInterval = 1;
								else
									MQS.refreshInterval = 0;
								
								// A "*" suffix on both titles marks interval 1.
								if(MQS.refreshInterval == 1)
								{
									hsiTitle.setText(MQS.appResources.getString(R.string.index_qizhi) + "*");
									hqiTitle.setText(MQS.appResources.getString(R.string.index_hqi) + "*");
								}
								else
								{
									hsiTitle.setText(MQS.appResources.getString(R.string.index_qizhi));
									hqiTitle.setText(MQS.appResources.getString(R.string.index_hqi));
								}
								// From here on, refresh resubscribes instead of sending the index
								// query again.
								useDefaultQuery = false;
								subscribeIndexQuotes();
							}
						}
						else if(hsiCode != null && (code.equals("HSI." + hsiCode) || code.equals("HS1." + hsiCode)))
						{
							if(data.containsKey("34"))
							{
								// These two rows are rounded to whole numbers, while the three
								// fixed symbols use two decimals.
								qizhiNominal.setText(data.get("34") == null ? "" : StockFormatter.roundToInteger(((Double)data.get("34")).toString()));
								int c = Color.WHITE;
								if(data.get("40")!=null) {
									c=PriceColorHelper.getColorForText(MQS.appContext,data.get("40").toString());
								}
								qizhiNominal.setTextColor(c);
							}
							if(data.containsKey("40"))
							qizhiChange.setText(data.get("40")==null ?"": ((Double)data.get("40")>0?"+":"")+ StockFormatter.roundToInteger(((Double)data.get("40")).toString()));
							// The title is set on every update so the "*" tracks the current
							// interval.
							hsiTitle.setText(MQS.refreshInterval == 1 ? MQS.appResources.getString(R.string.index_qizhi) + "*" : MQS.appResources.getString(R.string.index_qizhi));
						}
						else if(hhiCode != null && (code.equals("HHI." + hhiCode) || code.equals("HH1." + hhiCode)))
						{
							if(data.containsKey("34"))
							{
								hqiNominal.setText(data.get("34") == null ? "" : StockFormatter.roundToInteger(((Double)data.get("34")).toString()));
								int c = Color.WHITE;
								if(data.get("40")!=null) {
									c=PriceColorHelper.getColorForText(MQS.appContext,data.get("40").toString());
								}
								hqiNominal.setTextColor(c);
							}
							if(data.containsKey("40"))
							hqiChange.setText(data.get("40")==null ? "" : ((Double)data.get("40")>0?"+":"")+ StockFormatter.roundToInteger(((Double)data.get("40")).toString()));
							hqiTitle.setText(MQS.refreshInterval == 1 ? MQS.appResources.getString(R.string.index_hqi) + "*" : MQS.appResources.getString(R.string.index_hqi));
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Cases 1 to 3 come from the cycle timer and case 201 from the refresh task. LAYOUT1 shows hsi
	 * and aoi, LAYOUT2 shows hsi and qizhi, and LAYOUT3 shows cei and hqi.
	 */
	@Override
	public void onMessage(Message msg)
	{
		switch(msg.what)
		{
			case LAYOUT1:
				
				hsiLayout.setVisibility(View.VISIBLE);
				aoiLayout.setVisibility(View.VISIBLE);
				ceiLayout.setVisibility(View.GONE);
				qizhiLayout.setVisibility(View.GONE);
				hqiLayout.setVisibility(View.GONE);
				
				break;
			case LAYOUT2:
				hsiLayout.setVisibility(View.VISIBLE);
				aoiLayout.setVisibility(View.GONE);
				ceiLayout.setVisibility(View.GONE);
				qizhiLayout.setVisibility(View.VISIBLE);
				hqiLayout.setVisibility(View.GONE);

				break;
			case LAYOUT3:
				hsiLayout.setVisibility(View.GONE);
				aoiLayout.setVisibility(View.GONE);
				ceiLayout.setVisibility(View.VISIBLE);
				qizhiLayout.setVisibility(View.GONE);
				hqiLayout.setVisibility(View.VISIBLE);

				break;
			case 201:
				refresh("1");
				break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		itemView=inflater.inflate(R.layout.indexbar_main, null);
		// initSymbols must run before onResume's first refresh, and initViews needs itemView to be
		// inflated first.
		initSymbols();
		initViews();
		return itemView;
	}
	
	// rotates through the three layouts every two seconds
	private void startCycle()
	{
		cycleTimer=new Timer();
		cycleTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run()
			{
				// MQS.pageSize is static and shared, and it is advanced on the timer thread: 1
				// becomes 2, 2 becomes 3, and 3 becomes 4, which wraps to 1. The first tick comes
				// after one second. The timer only posts a message, and the views are changed in
				// onMessage.
				if(++MQS.pageSize>LAYOUT3){
					MQS.pageSize=LAYOUT1;
				}
				Message msg = new Message();
				msg.what=MQS.pageSize;
				msgHandler.sendMessage(msg);
			}
		}, 1000, 2000);
	}
	
	/**
	 * Unlike cancelTimers, this leaves the refresh timer running, so quotes keep updating while
	 * the rotation is paused.
	 */
	private void stopCycle()
	{
		if(cycleTimer!=null)
		{
			cycleTimer.cancel();
			cycleTimer=null;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Resetting these means a recreated view sends the index query again and restarts the
		// rotation count from 1.
		useDefaultQuery = true;
		MQS.pageSize = 1;
	
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Subscriptions are dropped first, then both timers are cancelled; stopCycle finds the
		// cycle timer already null.
		unsubscribeQuotes();
		cancelTimers();
		stopCycle();
	}
	
	private void refresh(String refreshmode)
	{
		// The mode passed here is kept in refreshMode and reused when subscribeIndexQuotes sends
		// its own requests.
		refreshMode = refreshmode;
		sendQuoteRequest(hsiSymbols, hsiFields, refreshMode);
		sendQuoteRequest(aoiSymbols, aoiFields, refreshMode);
		sendQuoteRequest(ceiSymbols, ceiFields, refreshMode);
		if(useDefaultQuery)
			sendQuoteRequest(indexSymbols, indexFields, refreshMode);
		else
			subscribeIndexQuotes();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		initSymbols();
		// Setting "1" refreshes once with mode "2", and "0" refreshes once with mode "1". Settings
		// "2" and "3" refresh immediately and then every 3 and 5 seconds. Any other value sends
		// nothing.
		if(AppSettings.refreshMode.equals("1"))
		{
			refresh("2");
		}
		else if(AppSettings.refreshMode.equals("0"))
		{
			refresh("1");
		}
		else if(AppSettings.refreshMode.equals("2"))
		{
			// scheduleRefresh must come first because it creates refreshTimer and refreshTask.
			scheduleRefresh();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
		}
		else if(AppSettings.refreshMode.equals("3"))
		{
			scheduleRefresh();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
		}
		// The cycle starts after the refresh setup, because scheduleRefresh cancels the cycle
		// timer.
		if(!paused)
			startCycle();
	}
	
	/**
	 * Cancels every timer, including the cycle timer, then builds a daemon timer and a task that
	 * onResume schedules.
	 */
	private void scheduleRefresh()
	{
		cancelTimers();
		refreshTimer = new Timer(true);
		refreshTask = new TimerTask()
		{
			public void run()
			{
				// Only posts message 201, so refresh runs in onMessage and not on the timer
				// thread.
				msgHandler.sendEmptyMessage(201);
			}
		};
	}
}
