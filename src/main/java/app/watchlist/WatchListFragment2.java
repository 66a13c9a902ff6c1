/*
 * Shows the user's watch list with quotes and lets the user reorder and delete entries. onResume
 * copies MQS.watchListHistory into codes, builds a "?code=" query and an empty StockQuote per
 * code, and fetchPortfolio downloads and parses the quotes on a background thread. That thread
 * keeps items that carry a name or nominal and posts 10000, or posts 10002 when the result is
 * short. On 10000 the handler drops the codes that had no data, copies the kept maps into quotes
 * and redraws. In edit mode rows show drag and delete icons, and tapping finish writes a changed
 * order back through MQS.replaceWatchList.
 */
package app.watchlist;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TouchInterceptor;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.fragment.RefreshContentFragment;
import app.model.StockQuote;
import app.quote.parser.FuturesJsonParser;
import quote.QuoteItem;
import app.server.ServerSession;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

public class WatchListFragment2 extends RefreshContentFragment implements View.OnClickListener {

	List<String> codes = new ArrayList<String>();
	/**
	 * Holds one StockQuote per watched code, created by loadWatchCodes, so getView can look up any
	 * listed code.
	 */
	Map<String, StockQuote> quotes = new HashMap<String, StockQuote>();
	List<String> removedCodes = new ArrayList<String>();
	private LinearLayout loadingView;
	private TouchInterceptor listView;
	private WatchListAdapter adapter;
	/**
	 * Set by loadWatchCodes and appended to the portfolio URL by fetchPortfolio.
	 */
	private String codeQuery = "";
	/**
	 * Written by the fetch thread under the quoteMaps lock and read on message 10000.
	 */
	String timestamp = "--";
	TransTextView timeView;
	ArrayList<Object> parsedResult;
	/**
	 * Also the lock shared by the fetch thread and updateWatchQuotes, so it must be created in
	 * initWatchViews before any fetch runs.
	 */
	ArrayList<HashMap<String, String>> quoteMaps;
	ArrayList<HashMap<String, String>> allItems;
	private FuturesJsonParser parser;
	String prefix = "";
	/**
	 * True when rows were moved or deleted since edit mode was entered, which tells the finish
	 * button to save.
	 */
	private boolean editing;

	/**
	 * Moves the dragged code; for [A,B,C,D], drop(0,2) removes A to give [B,C,D] and inserts it at
	 * index 2, giving [B,C,A,D]. A target at or past the new end appends.
	 */
	private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {

		@Override
		public void drop(int from, int to) {
			if (from == to)
				return;
			editing = true;
			String item = codes.get(from);
			codes.remove(from);
			if (to < codes.size()) {
				codes.add(to, item);
			} else {
				int last = codes.size();
				codes.add(last, item);
			}
			adapter.updateCodes(codes);
			adapter.notifyDataSetChanged();
		}
	};
	private View rootView;

	/**
	 * For history ["5","700"] the query becomes "?code=5,700" once the trailing comma is cut off;
	 * with an empty history it stays "?code=" and fetchPortfolio sends nothing.
	 */
	private void loadWatchCodes() {
		try {
			codes.clear();
			quotes.clear();
			this.codeQuery = "?code=";
			codes.addAll(MQS.watchListHistory);

			if (codes.size() > 0) {
				for (String code : codes) {
					this.codeQuery = this.codeQuery + code + ",";
					quotes.put(code, new StockQuote());
				}
				this.codeQuery = codeQuery.substring(0, codeQuery.length() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the kept quote maps into the StockQuote objects of codes still in the list, then
	 * shows the list if it was hidden.
	 */
	private void updateWatchQuotes() {
		synchronized (quoteMaps) {
			for (HashMap<String, String> item : quoteMaps) {
				// The code is passed through Integer.parseInt, so "00005" becomes "5" before it is
				// looked up.
				String code = item.get("code") == null ? "" : String.valueOf(Integer.parseInt(item.get("code")));
				if (quotes.containsKey(code)) {
					// An item counts as having data when any of the three names or the nominal is
					// present and is neither "-" nor "--".
					if ((item.get("stknametc") != null && !item.get("stknametc").equals("-") && !item.get("stknametc").equals("--"))
							|| (item.get("nominal") != null) && !item.get("nominal").equals("-") && !item.get("nominal").equals("--")
							|| (item.get("stknamesc") != null && !item.get("stknamesc").equals("-") && !item.get("stknamesc").equals("--"))
							|| (item.get("stknameeng") != null && !item.get("stknameeng").equals("-") && !item.get("stknameeng").equals("--"))) {
						StockQuote quote = quotes.get(code);
						quote.setCode(code);
						String nameEng = "";
						// Name order: sc picks simplified, then English; en picks English, then
						// traditional; tc and any other language pick traditional, then English.
						// An empty first choice falls through, and a missing second choice gives
						// "".
						if (MQS.isLanguage("sc")) {
							nameEng = item.get("stknamesc") != null && !item.get("stknamesc").equals("") ? item.get("stknamesc") : item.get("stknameeng") == null ? "" : item.get("stknameeng");
						} else if (MQS.isLanguage("en")) {
							nameEng = item.get("stknameeng") != null && !item.get("stknameeng").equals("") ? item.get("stknameeng") : item.get("stknametc") == null ? "" : item.get("stknametc");
						} else if (MQS.isLanguage("tc")) {
							nameEng = item.get("stknametc") != null && !item.get("stknametc").equals("") ? item.get("stknametc") : item.get("stknameeng") == null ? "" : item.get("stknameeng");
						} else {
							nameEng = item.get("stknametc") != null && !item.get("stknametc").equals("") ? item.get("stknametc") : item.get("stknameeng") == null ? "" : item.get("stknameeng");
						}

						quote.setName(nameEng);
						// Any of these fields that is absent becomes "" instead of being
						// formatted.
						quote.setNominal(item.get("nominal") == null ? "" : StockFormatter.padToThreeDecimals(item.get("nominal")));
						quote.setChange(item.get("chg") == null ? "" : StockFormatter.signPercentChange(item.get("chg")));
						quote.setChangePercent(item.get("perchg") == null ? "" : StockFormatter.signPercentChange(item.get("perchg")));
					}
				}
			}
		}
		if (listView.getVisibility() == View.GONE) {
			setListVisible(true);
		}
	}

	private void initWatchViews() {
		if (rootView != null) {
			// Resets the local and shared edit flags so a new view always starts outside edit
			// mode.
			editing = false;
			WatchlistFragment.editMode = false;
			prefix = MQS.appResources.getString(R.string.tip_submenu_refresh);
			this.loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
			this.timeView = (TransTextView) rootView.findViewById(R.id.time);
			this.listView = (TouchInterceptor) rootView.findViewById(R.id.listView);
			adapter = new WatchListAdapter();
			listView.setAdapter(adapter);
			quoteMaps = new ArrayList<HashMap<String, String>>();
			allItems = new ArrayList<HashMap<String, String>>();
			parser = new FuturesJsonParser();
			// The edit and finish controls belong to the parent fragment and are shared, so this
			// fragment becomes their click listener.
			WatchlistFragment.editWatchIcon.setOnClickListener(this);
			WatchlistFragment.editFinishText.setOnClickListener(this);
			listView.setDropListener(dropListener);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicks are ignored while the rows are in edit mode
					if (parent.getChildAt(0) != null) {
						// 0 is View.VISIBLE; every row follows the shared edit flag, so the first
						// child's drag icon shows whether the list is in edit mode.
						if (parent.getChildAt(0).findViewById(R.id.drag_icon).getVisibility() == 0)
							return;
					}
					// Reads the adapter's own copy so the position matches the row that was drawn.
					MQS.currentStockCode = adapter.codes.get(position);
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
		}
	}

	/**
	 * The time label is shown and hidden together with the list, and the loading view takes their
	 * place.
	 */
	private void setListVisible(boolean visible) {
		if (visible) {
			timeView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			timeView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing when there are no codes. The request runs on its own thread, and the list fill
	 * holds the quoteMaps lock so updateWatchQuotes cannot iterate while the list fills. Items with
	 * no name or nominal leave codes and go to removedCodes. A result with fewer than two entries posts
	 * 10002 instead of 10000.
	 */
	private void fetchPortfolio() {
		if (codes.size() > 0) {
			setListVisible(false);
			new Thread() {
				public void run() {
					// The download and parse run outside the lock; only the swap of the shared
					// lists holds it.
					ArrayList<Object> result = parser.parseTimestampedQuotes(ServerSession.fetchUrlWithBrace(MQS.appResources.getString(R.string.portfolio_dl) + codeQuery));
					List<String> gone = new ArrayList<String>();
					synchronized (quoteMaps) {
						parsedResult = result;
						// The result must hold both a timestamp and a quote list to be used.
						if (parsedResult.size() >= 2) {
							timestamp = parsedResult.get(0).toString();
							allItems.clear();
							quoteMaps.clear();
							allItems.addAll((ArrayList) parsedResult.get(1));
							for (HashMap<String, String> item : allItems) {
								if ((item.get("stknametc") != null && !item.get("stknametc").equals("-") && !item.get("stknametc").equals("--"))
										|| (item.get("nominal") != null) && !item.get("nominal").equals("-") && !item.get("nominal").equals("--")
										|| (item.get("stknamesc") != null && !item.get("stknamesc").equals("-") && !item.get("stknamesc").equals("--"))
										|| (item.get("stknameeng") != null && !item.get("stknameeng").equals("-") && !item.get("stknameeng").equals("--"))) {
									quoteMaps.add(item);
								} else {
									String code = item.get("code") == null ? "" : String.valueOf(Integer.parseInt(item.get("code")));
									gone.add(code);
									removedCodes.add(code);
								}
							}
							// The message carries only this fetch's dropped codes, which onMessage
							// removes from codes on the handler thread.
							Message done = Message.obtain();
							done.what = 10000;
							done.obj = gone;
							msgHandler.sendMessage(done);
						} else {
							msgHandler.sendEmptyMessage(10002);
						}
					}
				}
			}.start();
		}
	}

	@Override
	public void onDataReceived(List<QuoteItem> quotes) {
	}

// RefreshContentFragment

	@Override
	public void onCodeChanged(String str) {
		// Fetches again with the current codeQuery without reloading the history.
		super.onCodeChanged(str);
		fetchPortfolio();
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 10000:
			// For codes [5,700,9] and a dropped list [9], codes becomes [5,700] before the quotes
			// are applied and the adapter is refilled.
			if (msg.obj instanceof List)
				codes.removeAll((List<?>) msg.obj);
			timeView.setText(prefix + timestamp);
			updateWatchQuotes();
			adapter.updateCodes(codes);
			adapter.notifyDataSetChanged();
			break;
		// On a failed fetch both the list and the loading view are hidden, leaving the time label
		// with "--".
		case 10002:
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			timeView.setVisibility(View.VISIBLE);
			timeView.setText("--");
			break;
		default:
			break;
		}
	}

	// View.OnClickListener

	@Override
	public void onClick(View v) {
		// The edit button clears editing so only changes made in this session count; finish saves
		// only when something changed and posts 10003 when the saved list is empty.
		switch (v.getId()) {
		case R.id.edit_mywatch:
			WatchlistFragment.setEditMode(true);
			editing = false;
			break;
		case R.id.edit_finish:
			WatchlistFragment.setEditMode(false);
			if (editing) {
				MQS.replaceWatchList(codes, false);
				editing = false;
				if (codes.size() <= 0)
					msgHandler.sendEmptyMessage(10003);
			}
			break;
		default:
			// Other ids return without a redraw.
			return;
		}
		// The redraw makes every row show or hide its edit icons to match the new mode.
		adapter.updateCodes(codes);
		adapter.notifyDataSetChanged();
	}

// Fragment

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.recent_search_layout, null);
		initWatchViews();
		return rootView;
	}

	public void onResume() {
		super.onResume();
		// History is reloaded and fetched again on every resume, so edits saved elsewhere show up.
		loadWatchCodes();
		fetchPortfolio();
	}

// WatchListAdapter

	class WatchListAdapter extends BaseAdapter {
		/**
		 * The same list object is cleared and refilled by updateCodes, so it stays separate from
		 * the fragment's codes.
		 */
		List<String> codes = new ArrayList<String>();

		public void updateCodes(List<String> newCodes) {
			codes.clear();
			codes.addAll(newCodes);

		}

		@Override
		public int getCount() {
			return codes.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the code; clicks read adapter.codes directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			WatchListViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(MQS.appContext).inflate(R.layout.watch_list_adapter_layout, null);

				holder = new WatchListViewHolder();
				holder.stockRow = (LinearLayout) convertView.findViewById(R.id.stock);
				holder.imageView = (ImageView) convertView.findViewById(R.id.delete_icon);
				holder.codeView = (TransTextView) convertView.findViewById(R.id.code);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_img);
				holder.nominalView = (TransTextView) convertView.findViewById(R.id.nominal);
				holder.nameView = (TransTextView) convertView.findViewById(R.id.name);
				holder.changeView = (TransTextView) convertView.findViewById(R.id.change);
				holder.changePerView = (TransTextView) convertView.findViewById(R.id.change_per);
				holder.dragIcon = (ImageView) convertView.findViewById(R.id.drag_icon);
				convertView.setTag(holder);
			} else
				holder = (WatchListViewHolder) convertView.getTag();

			final String code = codes.get(position);
			// A new listener on every bind makes a recycled row open its current code, and it does
			// nothing in edit mode.
			holder.stockRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!WatchlistFragment.editMode) {
						MQS.currentStockCode = code;
						MQS.isAutoScroll = MQS.isDelayedUser();
						MenuFragment.switchMenu(22);
					}
				}
			});
			StockQuote quote = quotes.get(code);

			holder.codeView.setText(StockFormatter.padToFiveDigitsStr(quote.getCode()));

			holder.nameView.setText(quote.getName());

			// A nominal of exactly "0.000" blanks the price, change and percent fields.
			if (quote.getNominal().equals("0.000")) {
				holder.nominalView.setText("");
				holder.changeView.setText("");
				holder.changePerView.setText("");
			} else {
				holder.nominalView.setText(quote.getNominal());
				holder.changeView.setText(quote.getChange());

				if (quote.getChangePercent().equals(""))
					holder.changePerView.setText("");
				else
					holder.changePerView.setText("(" + quote.getChangePercent() + ")");

				if (quote.getChange() != null && !quote.getChange().equals("")) {
					int[] attrs = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, quote.getChange().replace("+", ""), R.color.black);
					holder.nominalView.setTextColor(attrs[0]);
					holder.changeView.setTextColor(attrs[0]);
					holder.changePerView.setTextColor(attrs[0]);
					holder.arrowView.setBackgroundResource(attrs[1]);
					holder.arrowView.setVisibility(attrs[2]);
				} else {
					holder.nominalView.setTextColor(Color.BLACK);
					holder.arrowView.setVisibility(View.INVISIBLE);
				}
			}

			if(WatchlistFragment.editMode) {
				holder.imageView.setVisibility(View.VISIBLE);
				holder.dragIcon.setVisibility(View.VISIBLE);
				// Deleting removes the position from both the fragment's list and the adapter's
				// copy, since they are separate lists; deleting row 1 of [5,700,9] leaves [5,9] in
				// both, and editing makes finish save it.
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WatchListFragment2.this.codes.remove(position);
						adapter.codes.remove(position);
						adapter.notifyDataSetChanged();
						editing = true;
					}
				});
			} else {
				// Outside edit mode both icons are removed from the layout.
				holder.imageView.setVisibility(View.GONE);
				holder.dragIcon.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's views so a recycled view is filled without looking them up again.
	 */
	private class WatchListViewHolder {
		LinearLayout stockRow;
		ImageView imageView;
		com.talrotia.components.TransTextView codeView;
		ImageView arrowView;
		com.talrotia.components.TransTextView nominalView;
		com.talrotia.components.TransTextView nameView;
		com.talrotia.components.TransTextView changeView;
		com.talrotia.components.TransTextView changePerView;
		ImageView dragIcon;
	}

}
