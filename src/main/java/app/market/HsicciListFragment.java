/*
 * Fetches the constituent list for one index and shows it as a tappable list of code, localised
 * name, nominal, change and arrow. onResume and onCodeChanged both turn MQS.lastCode into a
 * subtype through buildSubtype and call loadList. loadList hides the list, shows the loading view
 * and starts a worker thread that fetches one line from the server, parses it into row maps and
 * collects their codes. The worker posts updateMessage, and onMessage then builds a fresh
 * HsicciAdapter from items. The click listener indexes codes by row position, so codes and items
 * must keep the same order.
 */
package app.market;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.google.firebase.R;

import app.fragment.RefreshContentFragment;
import app.quote.parser.IndexParser;
import quote.QuoteItem;
import app.quote4.PriceColorHelper;
import app.server.ServerSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the constituent list of the index picked by MQS.lastCode. The list is fetched once per
 * resume or code change on a worker thread and shown when updateMessage arrives. Tapping a row
 * sets MQS.currentStockCode and switches to menu 22.
 */
public class HsicciListFragment extends RefreshContentFragment {

	/**
	 * Inflated once in onCreateView; initViews does nothing while it is null, so every view field
	 * stays null.
	 */
	private View rootView;
	String placeholder = "--";
	/**
	 * Codes of the rows in row order, swapped for a new list by the worker thread, so a tap at
	 * position n reads the code of row n.
	 */
	private List<String> codes = new ArrayList<String>();
	/**
	 * Parsed rows, one map per constituent, read by the adapter under the keys "code", "namesc",
	 * "nameeng", "nametc", "nominal", "turnover", "percentagechange" and "changecolor".
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	/**
	 * Sent by loadList when the parsed list is ready; onMessage then shows the list.
	 */
	private int updateMessage = 70002;
	TransTextView timeView;
	ListView listView;
	private LinearLayout loadingView;
	/**
	 * Localised title string, passed as the first argument of every fetch.
	 */
	String indexTitle;
	IndexParser parser;
	/**
	 * Holds the last value built by buildSubtype.
	 */
	String subtype;

	/**
	 * Binds the views, loads the title and creates the parser; this must run before loadList or
	 * onMessage, which both use these fields directly.
	 */
	private void initViews() {
		if(null != rootView){
			timeView = (TransTextView)rootView.findViewById(R.id.time);
			listView = (ListView)rootView.findViewById(com.telvezo.ssplus.android.huajin.R.id.market_hsicci_listview);
			loadingView = (LinearLayout) rootView.findViewById(com.telvezo.ssplus.android.huajin.R.id.fullscreen_loading_style);
			indexTitle = MQS.appResources.getString(com.telvezo.ssplus.android.huajin.R.string.hsicci);
			parser = new IndexParser();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Reads the fragment's codes list, so the tapped position must lie within the
					// last loaded list.
					MQS.currentStockCode = codes.get(position);
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
		}
	}
	

	/**
	 * This screen takes its rows from loadList rather than from the streaming quote feed.
	 */
	@Override
	public void onDataReceived(List<QuoteItem> quoteList) {
		// do nothing
	}

	@Override
	public void onMessage(Message msg) {
		if (msg.what == updateMessage) {
			timeView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// A new adapter is built on each update; passing 2 as selected makes the last column
			// show "percentagechange" rather than "turnover".
			listView.setAdapter(new HsicciAdapter(MQS.appContext, items, MQS.screenWidth, 2));
		}
	}

	@Override
	public void onCodeChanged(String newCode) {
		super.onCodeChanged(newCode);
		// Reloads with MQS.lastCode rather than newCode.
		loadList(buildSubtype(MQS.lastCode));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(com.telvezo.ssplus.android.huajin.R.layout.market_hsicci, null);
		initViews();
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts a fresh fetch, so coming back to the screen shows the loading view
		// first.
		loadList(buildSubtype(MQS.lastCode));
	}


	/**
	 * The fetch and parse run off the main thread. Views are touched only in onMessage, after
	 * updateMessage is handled on the handler's thread.
	 */
	public void loadList(final String subtype) {
		listView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				// Blocking server call, so it has to stay on this worker thread.
				String content = ServerSession.fetchFirstLine(indexTitle, subtype);
				// items and codes get new objects here instead of being edited in place.
				items = parser.parseContent(content);
				List<String> newCodes = new ArrayList<String>();
				for (HashMap<String, Object> map : items) {
					newCodes.add((String) map.get("code"));
				}
				codes = newCodes;
				msgHandler.sendEmptyMessage(updateMessage);
			}
		};
		t.start();
	}

	/**
	 * Copies each row's values into parallel lists at construction, so it keeps showing the rows
	 * as they were when it was built.
	 */
	public class HsicciAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> codes = new ArrayList<String>();
		private List<String> names = new ArrayList<String>();
		private List<String> nominals = new ArrayList<String>();
		private List<String> changes = new ArrayList<String>();
		private List<Integer> colors = new ArrayList<Integer>();
		/**
		 * Each entry is the array from getArrowIcons: [0] is an image resource and [1] a
		 * visibility value, as getView uses them.
		 */
		private List<int[]> icons = new ArrayList<int[]>();
		private int width;

		/**
		 * A selected value of 1 picks "turnover" for the last column; any other value picks
		 * "percentagechange".
		 */
		public HsicciAdapter(Context context, ArrayList<HashMap<String, Object>> list, int width, int selected) {
			super();
			this.inflater = LayoutInflater.from(context);
			for (HashMap<String, Object> map : list) {
				this.codes.add((String) map.get("code"));
				// If the language lookup throws, the row gets an empty name and the rest of the
				// list still loads.
				try {
					if (MQS.isLanguage("sc"))
						this.names.add((String) map.get("namesc"));
					else if (MQS.isLanguage("en"))
						this.names.add((String) map.get("nameeng"));
					else
						this.names.add((String) map.get("nametc"));
				} catch (Exception e) {
					this.names.add("");
					e.printStackTrace();
				}
				this.nominals.add((String) map.get("nominal"));
				this.changes.add(selected == 1 ? (String) map.get("turnover") : (String) map.get("percentagechange"));
				this.colors.add(PriceColorHelper.getDirectionColor(context, (String) map.get("changecolor")));
				this.icons.add(PriceColorHelper.getArrowIcons(context, (String) map.get("changecolor")));
			}
			this.width = width;
		}

		@Override
		public int getCount() {
			return codes.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Only a freshly inflated row gets its height set and a new ViewHolder; recycled rows
			// reuse both through the tag.
			if (convertView == null) {
				convertView = inflater.inflate(com.telvezo.ssplus.android.huajin.R.layout.market_hhiccistk_list, parent, false);
				ViewGroup.LayoutParams params = convertView.getLayoutParams();

				// Row height is the product of label size, text scale and default scale; for
				// example 30 × 1.2 × 1.5 gives 54 pixels after truncation.
				params.height = (int) (MQS.labelSize * MQS.textScale * MQS.defaultScale);
				convertView.setLayoutParams(params);
				convertView.requestLayout();

				holder = new ViewHolder();
				holder.codeView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.huajin.R.id.market_top_list_code);
				holder.nominalView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.huajin.R.id.market_top_list_nominal);
				holder.nameView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.huajin.R.id.market_top_list_name);
				holder.turnoverView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.huajin.R.id.market_top_list_turnover);
				holder.arrowView = (ImageView) convertView.findViewById(com.telvezo.ssplus.android.huajin.R.id.market_top_updown);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Column widths are fractions of the screen: 1/6 for code, 2.3/6 for name, 1/6 for
			// nominal and 1.2/6 for change. On a 1080-pixel screen that is 180, 414, 180 and 216
			// pixels.
			holder.codeView.applySize(MQS.screenWidth * 1 / 6, 0);
			holder.codeView.setText(codes.get(position).toString());
			holder.nameView.applySize((int) (MQS.screenWidth * 2.3 / 6), 0);
			holder.nameView.setText(names.get(position).toString());
			holder.nominalView.applySize(MQS.screenWidth * 1 / 6, 0);
			holder.nominalView.setText(nominals.get(position).toString());
			holder.nominalView.setTextColor(colors.get(position));
			holder.turnoverView.applySize((int) (MQS.screenWidth * 1.2 / 6), 0);
			holder.turnoverView.setText(changes.get(position).toString());
			holder.arrowView.setImageResource(icons.get(position)[0]);
			holder.arrowView.setVisibility(icons.get(position)[1]);
			return convertView;
		}

		private class ViewHolder {
			TransTextView codeView, nominalView, nameView, turnoverView;
			ImageView arrowView;
		}
	}

	/**
	 * Maps "cci" to the CCI subtype, "hfi" to CEI and anything else to HSI, and also stores the
	 * result in subtype. type must not be null because equals is called on it.
	 */
	public String buildSubtype(String type) {
		if (type.equals("cci")) {
			this.subtype = "subtype=CCI";
		} else if (type.equals("hfi")) {
			this.subtype = "subtype=CEI";
		} else {
			this.subtype = "subtype=HSI";
		}
		return subtype;
	}

}
