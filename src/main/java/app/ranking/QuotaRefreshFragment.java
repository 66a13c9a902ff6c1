/*
 * Shows the same north and south balance panels as a QuoteListPage that subscribes to its eight
 * keys rather than only receiving pushes. onResume runs registerKeys to fill updateCodes, then
 * sends a request through sendQuoteRequest once or on a repeating timer, depending on
 * AppSettings.refreshMode. initViews sets subscribedCodes to the single value "37", which is the
 * only value onDataReceived reads. Each push stores one Long per key and recomputes that pair's
 * share from the values currently held. onPause unsubscribes with the same two lists.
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
import com.telvezo.ssplus.android.huajin.R;

import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuotaRefreshFragment extends QuoteListPage {

	/**
	 * updateCodes is filled with these codes, and they are matched against QuoteField.getCode() in
	 * onDataReceived.
	 */
	private String northDailyKey = "HSIS.SDQ";
	private String northDailyTotalKey = "GLOBAL.SDL";
	private String northAggKey = "GLOBAL.SAQ";
	private String northAggTotalKey = "GLOBAL.SAL";
	private String southDailyKey = "GLOBAL.HDQ";
	private String southDailyTotalKey = "GLOBAL.HDL";
	private String southAggKey = "GLOBAL.HAQ";
	private String southAggTotalKey = "GLOBAL.HAL";

	private View rootView;
	private View northLayout;
	private View southLayout;

	private TransTextView northDailyBalanceText;
	private TransTextView northDailyTotalText;
	private TransTextView northDailyOfTotal;

	private TransTextView northAggOfTotal;
	private TransTextView southDailyOfTotal;
	private TransTextView southAggOfTotal;
	private TransTextView northAggBalanceText;
	private TransTextView northAggTotalText;
	private Long northDailyBalance;
	private Long northAggBalance;
	private Long northDailyTotal;
	private Long northAggTotal;
	/**
	 * These Longs persist between pushes so that a share can be recomputed when only its balance
	 * or only its total changes.
	 */
	private Long southDailyBalance;
	private Long southAggBalance;
	private Long southDailyTotal;
	private Long southAggTotal;
	private TransTextView southDailyBalanceText;
	private TransTextView southDailyTotalText;
	private TransTextView southAggBalanceText;
	private TransTextView southAggTotalText;
	private String currentKey;

	private AShareQuotaTradeView northTradeView1;
	private AShareQuotaTradeView northTradeView2;
	private AShareQuotaTradeView southTradeView1;
	private AShareQuotaTradeView southTradeView2;


	/**
	 * Clears the list first, so repeated resumes do not add the eight keys again.
	 */
	private void registerKeys() {
		updateCodes.clear();
		updateCodes.add(northDailyKey);
		updateCodes.add(northDailyTotalKey);
		updateCodes.add(northAggKey);
		updateCodes.add(northAggTotalKey);
		updateCodes.add(southDailyKey);
		updateCodes.add(southDailyTotalKey);
		updateCodes.add(southAggKey);
		updateCodes.add(southAggTotalKey);
	}

	/**
	 * The panels reuse the same child ids, so each lookup goes through northLayout or southLayout.
	 */
	private void initViews() {

		if (rootView != null) {

			QuoteHelper.scaleLayoutParams((ImageView) rootView
					.findViewById(R.id.greenImg));
			QuoteHelper.scaleLayoutParams((ImageView) rootView
					.findViewById(R.id.emptyImg));

			QuoteHelper.scaleTextSize((TextView) rootView
					.findViewById(R.id.northTitle));
			QuoteHelper.scaleTextSize((TextView) rootView
					.findViewById(R.id.southTitle));

			northLayout = rootView.findViewById(R.id.north_ly);
			southLayout = rootView.findViewById(R.id.south_ly);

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

			southDailyBalanceText = (TransTextView) southLayout
					.findViewById(R.id.dialy_banlance);
			southDailyTotalText = (TransTextView) southLayout
					.findViewById(R.id.dialy_total);
			southAggBalanceText = (TransTextView) southLayout
					.findViewById(R.id.agg_banlance);
			southAggTotalText = (TransTextView) southLayout
					.findViewById(R.id.agg_total);

			southDailyOfTotal = (TransTextView) southLayout
					.findViewById(R.id.dialy_of_total);
			southAggOfTotal = (TransTextView) southLayout
					.findViewById(R.id.agg_of_total);

			northTradeView1 = (AShareQuotaTradeView) northLayout
					.findViewById(R.id.aShareQuotaTradeView1);
			northTradeView2 = (AShareQuotaTradeView) northLayout
					.findViewById(R.id.aShareQuotaTradeView2);
			southTradeView1 = (AShareQuotaTradeView) southLayout
					.findViewById(R.id.aShareQuotaTradeView1);
			southTradeView2 = (AShareQuotaTradeView) southLayout
					.findViewById(R.id.aShareQuotaTradeView2);

			// Only "37" is requested, which matches the single entry that onDataReceived reads for
			// every key.
			subscribedCodes = new ArrayList<String>();
			subscribedCodes.add("37");

		}
	}

	private void refreshQuotes() {
		// sortType must be set before this runs; onResume sets it before each request.
		sendQuoteRequest(updateCodes, subscribedCodes, sortType);
	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
		// Only non-empty QuoteGroup items are read. A matching field that has no "37" entry leaves
		// its stored value and views unchanged.
		for (QuoteItem item : items) {

			if (item instanceof QuoteGroup) {

				QuoteGroup quoteGroup = (QuoteGroup) item;
				if (quoteGroup.getCount() > 0) {

					for (QuoteField quoteField : quoteGroup.getFields()) {

						currentKey = quoteField.getCode();
						Map<String, Object> values = quoteField.getValues();

						if (currentKey.equals(northDailyKey)) {

							if (values.containsKey("37")) {

								northDailyBalance = (Long) values.get("37");
								northDailyBalanceText.setText(QuoteHelper
										.formatVolume(northDailyBalance));
								northTradeView1.setBalance(northDailyBalance);
								// The share is recomputed on both the balance and the total
								// branches, so it follows whichever half arrived last.
								northDailyOfTotal.setText(QuoteHelper
										.formatPercent(northDailyBalance,
												northDailyTotal));
							}

						}

						if (currentKey.equals(northDailyTotalKey)) {

							if (values.containsKey("37")) {

								northDailyTotal = (Long) values.get("37");
								// A present but null entry clears the text; any other value is
								// shown in parentheses around the formatted total.
								northDailyTotalText
										.setText(values.get("37") == null ? ""
												: "("
														+ QuoteHelper
																.formatVolume(northDailyTotal)
														+ ")");
								northTradeView1.setTotalAmount(northDailyTotal);

								northDailyOfTotal.setText(QuoteHelper
										.formatPercent(northDailyBalance,
												northDailyTotal));
							}

						}

						if (currentKey.equals(northAggKey)) {

							if (values.containsKey("37")) {
								northAggBalance = (Long) values.get("37");
								northAggBalanceText.setText(QuoteHelper
										.formatVolume(northAggBalance));

								northTradeView2.setBalance(northAggBalance);

								northAggOfTotal.setText(QuoteHelper
										.formatPercent(northAggBalance,
												northAggTotal));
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
								northAggOfTotal.setText(QuoteHelper
										.formatPercent(northAggBalance,
												northAggTotal));

							}

						}

						// The south side mirrors the north, using southTradeView1 for the daily
						// pair and southTradeView2 for the aggregate pair.
						if (currentKey.equals(southDailyKey)) {

							if (values.containsKey("37")) {
								southDailyBalance = (Long) values.get("37");
								southDailyBalanceText.setText(QuoteHelper
										.formatVolume(southDailyBalance));
								southTradeView1.setBalance(southDailyBalance);

								southDailyOfTotal.setText(QuoteHelper
										.formatPercent(southDailyBalance,
												southDailyTotal));
							}

						}

						if (currentKey.equals(southDailyTotalKey)) {

							if (values.containsKey("37")) {
								southDailyTotal = (Long) values.get("37");
								southDailyTotalText
										.setText(values.get("37") == null ? ""
												: "("
														+ QuoteHelper
																.formatVolume(southDailyTotal)
														+ ")");

								southTradeView1.setTotalAmount(southDailyTotal);
								southDailyOfTotal.setText(QuoteHelper
										.formatPercent(southDailyBalance,
												southDailyTotal));

							}

						}

						if (currentKey.equals(southAggKey)) {

							if (values.containsKey("37")) {
								southAggBalance = (Long) values.get("37");
								southAggBalanceText.setText(QuoteHelper
										.formatVolume(southAggBalance));

								southTradeView2.setBalance(southAggBalance);
								southAggOfTotal.setText(QuoteHelper
										.formatPercent(southAggBalance,
												southAggTotal));
							}

						}

						if (currentKey.equals(southAggTotalKey)) {

							if (values.containsKey("37")) {
								southAggTotal = (Long) values.get("37");
								southAggTotalText
										.setText(values.get("37") == null ? ""
												: "("
														+ QuoteHelper
																.formatVolume(southAggTotal)
														+ ")");

								southTradeView2.setTotalAmount(southAggTotal);
								southAggOfTotal.setText(QuoteHelper
										.formatPercent(southAggBalance,
												southAggTotal));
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

		// Message 201 resends the quote request with the current keys and sortType.
		case 201:
			refreshQuotes();
			break;
		}

	}

	@Override
	public void onCodeChanged(String code) {
		super.onCodeChanged(code);
		// Resends using the keys that registerKeys placed in updateCodes during onResume.
		sendQuoteRequest(updateCodes, subscribedCodes, sortType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ashare_quota_mian, null);
		initViews();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unsubscribes with the same key and field lists that the requests used.
		unsubscribeQuotes(updateCodes, subscribedCodes);
	}

	/**
	 * AppSettings.refreshMode picks the update mode. "1" sets sortType "2" with one request. "2" and "3" set
	 * sortType "1" and repeat every 3000 or 5000 ms. "0" sets sortType "1" with one request. Any
	 * other value sends nothing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs before any request so updateCodes holds all eight keys.
		registerKeys();

		if (!AppSettings.refreshMode.equals("1")) {

			if (AppSettings.refreshMode.equals("2")) {
				sortType = "1";

				// startTimers is called before refreshTimer is used; the zero delay sends the
				// first request immediately, then one every 3000 ms.
				startTimers();
				refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
			} else if (AppSettings.refreshMode.equals("3")) {
				sortType = "1";
				startTimers();
				// Same as mode "2" but with a 5000 ms period.
				refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
			} else if (AppSettings.refreshMode.equals("0")) {
				sortType = "1";
				refreshQuotes();
			}

		} else {
			sortType = "2";
			refreshQuotes();
		}
	}

}
