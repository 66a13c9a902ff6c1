/*
 * Lists upcoming IPOs with their terms, from the same resource and parser the calendar page uses.
 * Each onResume fetches the records on a background thread and posts message 0. onMessage hands
 * them to NewsAdapter, which shows each record's code, name with industry, and its appperiod,
 * listdate, offerp, boardlot and admissionfee values. Any tap on a row or on the content area
 * switches IPOMainFM to page 0.
 */
package ui.ipo;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.parser.JsonHashMapParser;
import app.server.ServerSession;
import app.fragment.RefreshContentFragment;

import quote.QuoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsFragment extends RefreshContentFragment {
	private ArrayList<HashMap<String, Object>> items;
	private View rootView;
	private LayoutInflater inflater;
	private ListView listView;
	private NewsAdapter adapter;
	private LinearLayout loadingLayout, contentLayout;

	private void loadData() {
		loadingLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		Thread t = new Thread() {
			@Override
			public void run() {
				JsonHashMapParser jh = new JsonHashMapParser();
				// Set off the UI thread; onMessage reads it only after message 0 arrives.
				items = jh.parseContentMaps(ServerSession
						.fetchUrlWithBrace(MQS.appResources.getString(R.string.upcomingipo)));
				msgHandler.sendEmptyMessage(0);
			}
		};
		t.start();
	}

	private void initViews() {
		loadingLayout = (LinearLayout) rootView
				.findViewById(R.id.fullscreen_loading_style);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.data_ll);
		listView = (ListView) rootView.findViewById(R.id.data_list);

		IPOMainFM.returnButton.setVisibility(View.GONE);
		IPOMainFM.functionButtons.setVisibility(View.GONE);

		adapter = new NewsAdapter(inflater);
		listView.setAdapter(adapter);
		// A transparent selector keeps pressed rows from showing a highlight.
		listView.setSelector(R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IPOMainFM.instance.switchPage(0);
			}
		});

		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IPOMainFM.instance.switchPage(0);
			}
		});
	}

	@Override
	public void onMessage(Message msg) {
		loadingLayout.setVisibility(View.GONE);
		switch (msg.what) {
			case 0:
				// Only null keeps the content hidden; an empty list still shows the content area,
				// with no rows.
				if (items != null) {
					contentLayout.setVisibility(View.VISIBLE);
					adapter.setItems(items);
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.news, null, false);
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
	}

	public class NewsAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		private LayoutInflater inflater;

		public NewsAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		/**
		 * Same copy into the adapter's own list; a null argument would throw, which the null check
		 * in onMessage prevents.
		 */
		public void setItems(ArrayList<HashMap<String, Object>> items) {
			this.items.clear();
			this.items.addAll(items);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.ipo_list_listitem2, null);
				holder.codeView = (TransTextView) view
						.findViewById(R.id.ipo_code);
				holder.nameView = (TransTextView) view
						.findViewById(R.id.ipo_name);
				holder.timeView = (TransTextView) view
						.findViewById(R.id.ipo_time);
				holder.dateView = (TransTextView) view
						.findViewById(R.id.ipo_date);
				holder.offerView = (TransTextView) view
						.findViewById(R.id.ipo_offerp);
				holder.boardLotView = (TransTextView) view
						.findViewById(R.id.ipo_boardlot);
				holder.admissionFeeView = (TransTextView) view
						.findViewById(R.id.ipo_admissionfee);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// A failure skips the remaining setText calls, so part or all of the row can keep a
			// recycled view's text.
			try {
				HashMap<String, Object> item = items.get(position);

				// A missing name or industry still builds a string, since concatenation writes
				// null as "null". Name "ABC" and industry "Tech" give "ABC (label:Tech)", where
				// label is the localized industry label.
				String nameDescription = item.get("name")
						+ " ("
						+ MQS.appResources.getString(R.string.industry)
						+ ":"
						+ item.get("industry")
						+ ")";
				String applicationTime = (String) item.get("appperiod");
				// Outside English every space is removed from the period; a null appperiod then
				// throws and is caught below.
				if (!MQS.isLanguage("en")) applicationTime = applicationTime.replaceAll(" ", "");

				holder.codeView.setText((String) item.get("code"));
				holder.nameView.setText(nameDescription);
				holder.timeView.setText(applicationTime);
				holder.dateView.setText((String) item.get("listdate"));
				holder.offerView.setText((String) item.get("offerp"));
				holder.boardLotView.setText((String) item.get("boardlot"));
				holder.admissionFeeView.setText((String) item.get("admissionfee"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		private class ViewHolder {
			/**
			 * Caches one row's seven text views.
			 */
			TransTextView codeView, nameView, timeView, dateView, offerView, boardLotView, admissionFeeView;
		}
	}
}
