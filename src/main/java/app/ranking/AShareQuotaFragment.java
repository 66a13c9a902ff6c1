/*
 * Shows two panels, north and south, each with a daily and an aggregate balance, a bracketed total
 * and a share of that total, all fed by quote pushes into onDataReceived. Each push stores one
 * Long for its key, updates that key's text view and AShareQuotaTradeView, and recomputes the
 * share from whichever balance and total are stored at that moment, so the two halves of a pair
 * may arrive in either order. requestQuotes separately fetches market times for all eight keys on
 * a pool thread and posts msgTimeLoaded, which onMessage turns into the time label's suffix.
 * onCreateView must run initViews before any push or message, because both write into the views
 * found there.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotia.components.AShareQuotaTradeView;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.fragment.RefreshContentFragment;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.ServerSession;

import java.util.List;
import java.util.Map;

public class AShareQuotaFragment extends RefreshContentFragment {

	/**
	 * These eight codes are matched against QuoteField.getCode() in onDataReceived and joined with
	 * commas in requestQuotes. Each balance key pairs with a total key to form one share, e.g.
	 * northDailyKey with northDailyTotalKey.
	 */
	private String northDailyKey = "HSIS.SDQ";
	private String northDailyTotalKey = "GLOBAL.SDL";
	private String northAggKey = "GLOBAL.SAQ";
	private String northAggTotalKey = "GLOBAL.SAL";
	private String southDailyKey = "GLOBAL.HDQ";
	private String southDailyTotalKey = "GLOBAL.HDL";
	private String southAggKey = "GLOBAL.HAQ";
	private String southAggTotalKey = "GLOBAL.HAL";

	/**
	 * The only message value onMessage handles; the pool thread posts it after marketTimes has
	 * been assigned.
	 */
	private final int msgTimeLoaded = 1;

	private TransTextView timeView;
	private View rootView;
	private View northLayout;
	private View southLayout;
	private String title;
	private String[] marketTimes;
	private String refreshText;

	private TransTextView northDailyBalanceText;
	private TransTextView northDailyTotalText;
	private TransTextView northDailyOfTotal;

	private TransTextView northAggOfTotal;
	private TransTextView southDailyOfTotal;
	private TransTextView southAggOfTotal;
	private TransTextView northAggBalanceText;
	private TransTextView northAggTotalText;
	/**
	 * The Longs persist between pushes so a share can be recomputed when only one half of its pair
	 * changes. Before the other half has arrived, that half is still null when passed to
	 * formatPercent.
	 */
	private Long northDailyBalance;
	private Long northAggBalance;
	private Long northDailyTotal;
	private Long northAggTotal;
	private Long southDailyBalanceValue;
	private Long southAggBalanceValue;
	private Long southDailyTotalValue;
	private Long southAggTotalValue;
	private TransTextView southDailyBalance;
	private TransTextView southDailyTotal;
	private TransTextView southAggBalance;
	private TransTextView southAggTotal;
	/**
	 * Holds the code of the field currently being matched; it is overwritten on every loop pass.
	 */
	private String currentKey;
	
	private AShareQuotaTradeView northTradeView1;
	private AShareQuotaTradeView northTradeView2;
	private AShareQuotaTradeView southTradeView1;
	private AShareQuotaTradeView southTradeView2;

	/**
	 * The north and south panels reuse the same child ids, so each lookup goes through northLayout
	 * or southLayout; a lookup on rootView would return only one of the two sets.
	 */
	private void initViews() {

		if (rootView != null) {

			// title is passed as the first argument of fetchAllMarketTimes in requestQuotes, so it
			// must be set before any fetch.
			title = MQS.appResources
					.getString(R.string.ashare_quota);
			refreshText = MQS.appResources
					.getString(R.string.tip_submenu_refresh);

			timeView = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
			timeView.setVisibility(View.VISIBLE);
            
			// Scales the two images and the two panel titles before the panel views are read.
			QuoteHelper.scaleLayoutParams((ImageView) rootView.findViewById(R.id.greenImg));
			QuoteHelper.scaleLayoutParams((ImageView) rootView.findViewById(R.id.emptyImg));

			QuoteHelper.scaleTextSize((TextView) rootView.findViewById(R.id.northTitle));
			QuoteHelper.scaleTextSize((TextView) rootView.findViewById(R.id.southTitle));
			
			northLayout = rootView
					.findViewById(R.id.north_ly);
			southLayout = rootView
					.findViewById(R.id.south_ly);

			northDailyBalanceText = (TransTextView) northLayout
					.findViewById(R.id.dialy_banlance);
			northDailyTotalText = (TransTextView) northLayout
					.findViewById(R.id.dialy_total);
			northAggBalanceText = (TransTextView) northLayout
					.findViewById(R.id.agg_banlance);
			northAggTotalText = (TransTextView) northLayout
					.findViewById(R.id.agg_total);

			northDailyOfTotal = (TransTextView) northLayout
					.findViewById(R.id.dialy_of_total);
			northAggOfTotal = (TransTextView) northLayout
					.findViewById(R.id.agg_of_total);

			southDailyBalance = (TransTextView) southLayout
					.findViewById(R.id.dialy_banlance);
			southDailyTotal = (TransTextView) southLayout
					.findViewById(R.id.dialy_total);
			southAggBalance = (TransTextView) southLayout
					.findViewById(R.id.agg_banlance);
			southAggTotal = (TransTextView) southLayout
					.findViewById(R.id.agg_total);

			southDailyOfTotal = (TransTextView) southLayout
					.findViewById(R.id.dialy_of_total);
			southAggOfTotal = (TransTextView) southLayout
					.findViewById(R.id.agg_of_total);

			northTradeView1 = (AShareQuotaTradeView) northLayout.findViewById(R.id.aShareQuotaTradeView1);
			northTradeView2 = (AShareQuotaTradeView) northLayout.findViewById(R.id.aShareQuotaTradeView2);
			southTradeView1 = (AShareQuotaTradeView) southLayout.findViewById(R.id.aShareQuotaTradeView1);
			southTradeView2 = (AShareQuotaTradeView) southLayout.findViewById(R.id.aShareQuotaTradeView2);
			
		}
	}

	/**
	 * The fetch runs on a pool thread. marketTimes is assigned there before the message is posted,
	 * so the handler reads the result of this fetch.
	 */
	private void requestQuotes() {
		MQS.threadPool20.submit(new Runnable() {

			@Override
			public void run() {
				// Joins the keys in declaration order into one comma-separated string, for example
				// "HSIS.SDQ,GLOBAL.SDL,..." through to southAggTotalKey.
				marketTimes = ServerSession.fetchAllMarketTimes(title, northDailyKey + ","
						+ northDailyTotalKey + ","
						+ northAggKey + "," + northAggTotalKey + ","
						+ southDailyKey + "," + southDailyTotalKey + ","
						+ southAggKey + "," + southAggTotalKey);
				
				// The fetch runs off the UI thread; the handler carries the result back to
				// onMessage.
				msgHandler.sendEmptyMessage(msgTimeLoaded);
			}
		});
	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
		// Only QuoteGroup items with at least one field are read, and other items are skipped.
		// Each field is tested against all eight keys in turn. A matching field that has no "37"
		// entry leaves its stored value and views unchanged.
		for (QuoteItem item : items) {

			if (item instanceof QuoteGroup) {

				QuoteGroup quoteGroup = (QuoteGroup) item;
				if (quoteGroup.getCount() > 0) {

					for (QuoteField quoteField : quoteGroup.getFields()) {

						currentKey = quoteField.getCode();
						Map<String, Object> values = quoteField.getValues();

						if (currentKey.equals(northDailyKey)) {

							if (values.containsKey("37")) {

								// The value under "37" is cast to Long and kept as it is, so the
								// next share calculation can reuse it.
								northDailyBalance = (Long) values.get("37");
								northDailyBalanceText.setText(QuoteHelper
										.formatVolume(northDailyBalance));
								northTradeView1.setBalance(northDailyBalance);
								// The share is recomputed here as well as in the total branch, so
								// the percent text follows whichever half changed last.
								northDailyOfTotal.setText(QuoteHelper.formatPercent(northDailyBalance,northDailyTotal));
							}

						}

						if (currentKey.equals(northDailyTotalKey)) {

							if (values.containsKey("37")) {

								northDailyTotal = (Long) values.get("37");
								// The ternary checks the raw map value: a present but null entry
								// clears the text, and any other value is shown in parentheses,
								// e.g. "(" + formatVolume(total) + ")".
								northDailyTotalText
										.setText(values.get("37") == null ? ""
												: "("
														+ QuoteHelper
																.formatVolume(northDailyTotal)
														+ ")");
								northTradeView1.setTotalAmount(northDailyTotal);
								
								northDailyOfTotal.setText(QuoteHelper.formatPercent(northDailyBalance,northDailyTotal));
							}

						}

						// The aggregate pair follows the same steps as the daily pair but writes
						// to northTradeView2 and northAggOfTotal.
						if (currentKey.equals(northAggKey)) {

							if (values.containsKey("37")) {
								northAggBalance = (Long) values.get("37");
								northAggBalanceText.setText(QuoteHelper
										.formatVolume(northAggBalance));

								northTradeView2.setBalance(northAggBalance);

								
								northAggOfTotal.setText(QuoteHelper.formatPercent(northAggBalance,northAggTotal));
							}

						}

						if (currentKey.equals(northAggTotalKey)) {

							if (values.containsKey("37")) {
								northAggTotal = (Long) values.get("37");

								northAggTotalText
										.setText(values.get("37") == null ? ""
												: "("
														+ QuoteHelper
																.formatVolume(northAggTotal)
														+ ")");

								northTradeView2.setTotalAmount(northAggTotal);
								northAggOfTotal.setText(QuoteHelper.formatPercent(northAggBalance,northAggTotal));

							}

						}

						// The south side mirrors the north, using the ...Value fields,
						// southTradeView1 for the daily pair and southTradeView2 for the aggregate
						// pair.
						if (currentKey.equals(southDailyKey)) {

							if (values.containsKey("37")) {
								southDailyBalanceValue = (Long) values
										.get("37");
								southDailyBalance.setText(QuoteHelper
										.formatVolume(southDailyBalanceValue));
								southTradeView1.setBalance(southDailyBalanceValue);
								
								southDailyOfTotal.setText(QuoteHelper.formatPercent(southDailyBalanceValue,southDailyTotalValue));
							}

						}

						if (currentKey.equals(southDailyTotalKey)) {

							if (values.containsKey("37")) {
								southDailyTotalValue = (Long) values.get("37");
								southDailyTotal
										.setText(values.get("37") == null ? ""
												: "("
														+ QuoteHelper
																.formatVolume(southDailyTotalValue)
														+ ")");

								southTradeView1.setTotalAmount(southDailyTotalValue);
								southDailyOfTotal.setText(QuoteHelper.formatPercent(southDailyBalanceValue,southDailyTotalValue));

							}

						}

						if (currentKey.equals(southAggKey)) {

							if (values.containsKey("37")) {
								southAggBalanceValue = (Long) values.get("37");
								southAggBalance.setText(QuoteHelper
										.formatVolume(southAggBalanceValue));

								
								southTradeView2.setBalance(southAggBalanceValue);
								southAggOfTotal.setText(QuoteHelper.formatPercent(southAggBalanceValue,southAggTotalValue));
							}

						}

						if (currentKey.equals(southAggTotalKey)) {

							if (values.containsKey("37")) {
								southAggTotalValue = (Long) values.get("37");
								southAggTotal
										.setText(values.get("37") == null ? ""
												: "("
														+ QuoteHelper
																.formatVolume(southAggTotalValue)
														+ ")");

								
								southTradeView2.setTotalAmount(southAggTotalValue);
								southAggOfTotal.setText(QuoteHelper.formatPercent(southAggBalanceValue,southAggTotalValue));
							}

						}

					}

				}
			}
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case msgTimeLoaded:
			// Appends the fetched market times to timeView, with refreshText passed in alongside
			// them.
			QuoteHelper.setSuffixText(marketTimes, timeView, refreshText);
			break;

		}

	}

	@Override
	public void onCodeChanged(String code) {
		super.onCodeChanged(code);
		// A code change refetches only the market times; the panel values still come from pushes.
		requestQuotes();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; initViews then resolves every field from this root.
		rootView = inflater.inflate(R.layout.ashare_quota_mian, null);
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume refetches the market times, so the label is refreshed whenever the fragment
		// comes back into view.
		requestQuotes();
	}

}
