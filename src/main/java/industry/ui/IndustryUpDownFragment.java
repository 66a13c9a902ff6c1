/*
 * Shows two lists of industries, an up list and a down list, each filled from a server request
 * whose string is picked by user type. onResume calls loadData, which shows the loading view and
 * fetches and parses both feeds on a background thread. It keeps the row lists in fields, then
 * sends message 1. onMessage reacts to what == 1 by hiding the loading view and giving each row
 * list to its adapter, or by showing that list's empty view. Tapping a row's left half opens an
 * industry page; tapping its right half opens a stock.
 */
package industry.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListView;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.fragment.RefreshContentFragment;
import quote.QuoteItem;
import app.quote.parser.TimestampedJsonParser;
import app.server.ServerSession;
import app.quote4.PriceColorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndustryUpDownFragment extends RefreshContentFragment {
	private ArrayList<Object> upData,downData;
	/**
	 * Written by the loader thread and read in onMessage. Stays null when the parsed content has
	 * fewer than two elements.
	 */
	private ArrayList<HashMap<String,String>> upRows,downRows;
	/**
	 * Strings passed to ServerSession.fetchUrlWithBrace. bindViews sets them before the first
	 * loadData call.
	 */
	private String upTitle,downTitle;
	
	private View rootView;
	private LayoutInflater inflater;
	private LinearLayout upEmpty,downEmpty,loadingView;
	private MyListView upList,downList;
	private IndustryAdapter upAdapter,downAdapter;
	private ScrollView dataScroll;
	
	
	/**
	 * Both fetches run off the main thread so network work does not block the UI. Views are
	 * touched again only in onMessage.
	 */
	private void loadData(){
		
		loadingView.setVisibility(View.VISIBLE);
		dataScroll.setVisibility(View.GONE);
		
		new Thread(){

			@Override
			public void run() {
				TimestampedJsonParser parser = new TimestampedJsonParser();
				upData = parser.parseTimestampedContent(ServerSession.fetchUrlWithBrace(upTitle));
				downData = parser.parseTimestampedContent(ServerSession.fetchUrlWithBrace(downTitle));
				// the rows are the second element of the parsed content
				upRows = null;
				downRows = null;
				// Content with one element or none leaves the rows null, which onMessage shows as
				// the empty view. The cast is unchecked.
				if(upData.size()>1){
					upRows =(ArrayList<HashMap<String,String>>)upData.get(1);
				}
				if(downData.size()>1){
					downRows =(ArrayList<HashMap<String,String>>)downData.get(1);
				}
				
				// Hands control back to onMessage; what == 1 is the only code it acts on.
				msgHandler.sendEmptyMessage(1);
			}
		}.start();
		
	}
	
	/**
	 * Must run before loadData, which needs both the views and the two request strings set here.
	 * Each list gets its own adapter.
	 */
	private void bindViews(){
		upList = (MyListView)rootView.findViewById(R.id.industry_up_list);
		downList = (MyListView)rootView.findViewById(R.id.industry_down_list);
		dataScroll =(ScrollView)rootView.findViewById(R.id.industry_updown_data);
		loadingView = (LinearLayout)rootView.findViewById(R.id.fullscreen_loading_style);
		upEmpty =(LinearLayout)rootView.findViewById(R.id.industry_up_nodata);
		downEmpty =(LinearLayout)rootView.findViewById(R.id.industry_down_nodata);
		
		upAdapter = new IndustryAdapter(inflater);
		downAdapter = new IndustryAdapter(inflater);
		
		upList.setAdapter(upAdapter);
		downList.setAdapter(downAdapter);
		// The user type decides which pair of string resources is fetched.
		if(MQS.isStreamingUser()){
			upTitle=MQS.appResources.getString(R.string.industry_rt_up);
			downTitle=MQS.appResources.getString(R.string.industry_rt_down);
		}else{
			upTitle=MQS.appResources.getString(R.string.industry_dl_up);
			downTitle=MQS.appResources.getString(R.string.industry_dl_down);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater =inflater;
		rootView = inflater.inflate(R.layout.industy_updown, null,false);
		bindViews();
		return rootView;
	}

	@Override
	public void onDataReceived(List<QuoteItem> paramList) {
		
	}

	@Override
	public void onMessage(Message msg) {
		if(msg.what==1){
			loadingView.setVisibility(View.GONE);
			dataScroll.setVisibility(View.VISIBLE);
			// A null or empty row list hides the list and shows its empty view. In that case the
			// adapter keeps whatever rows it held before.
			if(upRows!=null&&upRows.size()>0){
				upList.setVisibility(View.VISIBLE);
				upEmpty.setVisibility(View.GONE);
				upAdapter.updateRows(upRows);
			}else{
				upList.setVisibility(View.GONE);
				upEmpty.setVisibility(View.VISIBLE);
			}
			if(downRows!=null&&downRows.size()>0){
				downList.setVisibility(View.VISIBLE);
				downEmpty.setVisibility(View.GONE);
				downAdapter.updateRows(downRows);
			}else{
				downList.setVisibility(View.GONE);
				downEmpty.setVisibility(View.VISIBLE);
			}
			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}
	
	/**
	 * List adapter that works on its own copy of the row maps. updateRows replaces that copy and
	 * redraws the list.
	 */
	public class IndustryAdapter extends BaseAdapter{
		
		private ArrayList<HashMap<String,String>> rows =new ArrayList<HashMap<String,String>>();
		private LayoutInflater inflater;
		
		public IndustryAdapter(LayoutInflater inflater) {
			super();
			this.inflater = inflater;
		}
		/**
		 * Copies the entries, so later changes to the caller's list don't show until the next
		 * update.
		 */
		public void updateRows(ArrayList<HashMap<String,String>> rows){
			this.rows.clear();
			this.rows.addAll(rows);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int arg0) {
			return rows.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			
			ViewHolder holder;
			// A recycled row reuses the ViewHolder kept in its tag instead of searching for its
			// views again.
			if(convertView == null){
				convertView =inflater.inflate(R.layout.industry_updown_listitem, null);
				// The minimum height is 45 scaled by both MQS factors. For example, 2.0 and 1.0
				// give 90 pixels.
				convertView.setMinimumHeight((int) (MQS.defaultScale*45.0F*MQS.textScale));
				holder = new ViewHolder();
				holder.leftStock = (LinearLayout)convertView.findViewById(R.id.left_stock);
				holder.rightLead=(LinearLayout)convertView.findViewById(R.id.right_lead);
				holder.stockName = (TransTextView)convertView.findViewById(R.id.stock_name);
				holder.stockPercent = (TransTextView)convertView.findViewById(R.id.stock_percent);
				holder.leadName=(TransTextView)convertView.findViewById(R.id.lead_name);
				holder.leadPercent=(TransTextView)convertView.findViewById(R.id.lead_percent);
				convertView.setTag(holder);
			}else {
				holder =(ViewHolder)convertView.getTag();
			}
			final HashMap<String,String> row = rows.get(position);
			// A null row keeps whatever text the recycled view last showed.
			if(row ==null)
				return convertView;
			final String industryName = row.get("IndustryName");
			final String industryCode = row.get("IndustryCode");
			String average =row.get("Average");
			String leadName = row.get("LeadName");
			String percent =row.get("PercentChange");
			final String code =row.get("Code");
			holder.stockName.setText(industryName);
			holder.leadName.setText(leadName);
			holder.stockPercent.setText(average);
			// Percent signs are stripped before the colour lookup. A null Average throws here; the
			// exception is only logged and the previous colour stays.
			try {
				holder.stockPercent.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext,average.replace("%", ""),R.color.black));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A lead percent of 1.5% shows as (1.5%). Null or empty text clears the field, so a
			// recycled row shows no old value.
			if(percent!=null&&!percent.equals(""))
			holder.leadPercent.setText("("+percent+")");
			else
			holder.leadPercent.setText("");
			// industryName and industryCode are captured from this row when it is bound. They are
			// stored in MQS before IndustryFragment.instance shows page 1.
			holder.leftStock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					MQS.isFirstLaunch =true;
					MQS.tappedIndustryName=industryName;
					MQS.tappedIndustryCode =industryCode;
					industry.IndustryFragment.instance.showPage(1);
				}
			});
			// Opens menu 22 for the row's lead code.
			holder.rightLead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Integer.valueOf drops leading zeros, so "00700" becomes "700", and it throws
					// on a null or non-numeric code. The value is set before refreshShFlag and
					// isDelayedUser are called.
					MQS.currentStockCode = Integer.valueOf(code)+"";
					MQS.refreshShFlag();
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
			return convertView;
		}
		
		private class ViewHolder{
			LinearLayout leftStock,rightLead;
			TransTextView stockName,stockPercent,leadName,leadPercent;
		}
		
	}

}
