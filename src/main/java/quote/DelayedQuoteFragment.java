/*
 * Shows one stock's bid, nominal and ask prices on three buttons in a floating quote panel;
 * tapping a price stores it and finishes the activity, and the close button finishes without
 * picking one. onCreateView inflates the layout, reads the stock code and flags from the fragment
 * arguments and wires the buttons. onResume subscribes to quotes for the code, and updateQuotes
 * fills the buttons and quote info labels from a matching quote. onDestroy unsubscribes and,
 * unless the auction flag is set, hands the selected price (-1 if none was tapped) to
 * Util.bidAskTicket.
 */
package quote;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import quote.QuoteItem2;
import app.quote3.AShareQuoteFragment;
import app.server.ServerSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class DelayedQuoteFragment extends AShareQuoteFragment {
	/**
	 * Static, so one count is shared by every instance; it goes up by one on each onCreateView
	 * call.
	 */
	public static int instanceCount = 0;

	/**
	 * Groups thousands and keeps three decimals, e.g. 12345.6 is shown as "12,345.600".
	 */
	private static final NumberFormat priceFormat = new DecimalFormat("#,###,##0.000");

	private TextView stockNameView;

	private Button askButton;
	private Button bidButton;
	private Button nominalButton;
	private Button closeButton;

	private double bidPrice;
	private double askPrice;
	private double nominalPrice;
	/**
	 * -1 marks that no price was tapped; onDestroy reports this value as it stands.
	 */
	private double selectedPrice = -1;

	private String stockCode;
	private String stockName;
	private String numericCode;
	View rootView;
	
	boolean isAuction = false;
	
	/**
	 * These lists keep the last subscription so it can be dropped before a new one is made and
	 * again in onDestroy.
	 */
	private List<String> requestCodes = new ArrayList<String>();
	private List<String> requestFields = new ArrayList<String>();

	@Override
	public void refreshView() {
	}

	private void finishActivity() {
		getActivity().finish();

	}

	/**
	 * Only records the price; it reaches the ticket later, when onDestroy runs after the activity
	 * finishes.
	 */
	private void selectPrice(double price) {
		selectedPrice = price;
		getActivity().finish();
	}

	/**
	 * A null or empty code skips subscribing. The code goes through Integer.parseInt and back, so
	 * "00700" is sent as "700", the same form numericCode holds.
	 */
	private void resubscribe() {
		if (numericCode == null || numericCode.equals(""))
			return;
		
		// The old lists are unsubscribed before being cleared and refilled; on the first call they
		// are still empty.
		unsubscribe(requestCodes, requestFields);

		requestFields.clear();
		requestFields.add("34");
		requestFields.add("52");
		requestFields.add("53");
		
		requestCodes.clear();
		requestCodes.add(String.valueOf(Integer.parseInt(numericCode)));
		requestQuotes(requestCodes, requestFields,true);
		
	}

	@Override
	public void updateQuotes(ArrayList<QuoteItem2> quotes) {

		// An empty batch changes nothing; only the first quote of a batch is used.
		if (quotes.size() <= 0)
			return;

		QuoteItem2 currentQuote = null;
		currentQuote = quotes.get(0);
		// ignore quotes that belong to another stock
		if (currentQuote != null && currentQuote.getCode() != null)
			if (!currentQuote.getCode().equals(numericCode))
				return;
		
		// An accepted quote clears an earlier pick unless the activity is already finishing.
		if (!getActivity().isFinishing())
			selectedPrice = -1;
		// A null field keeps the previous price, and text that cannot be parsed becomes 0.
		if (currentQuote.getNominal() != null) {
			try {
				nominalPrice = Double.parseDouble(currentQuote.getNominal());
			} catch (NumberFormatException nfe) {
				nominalPrice = 0;
			}
		}
		// A price of 0 leaves the button blank, yet a tap on it still selects 0.
		nominalButton.setText(nominalPrice == 0 ? "" : priceFormat
				.format(nominalPrice));

		if (currentQuote.getAsk() != null) {
			try {
				askPrice = Double.parseDouble(currentQuote.getAsk());
			} catch (NumberFormatException nfe) {
				askPrice = 0;
			}
		}
		askButton.setText(askPrice == 0 ? "" : priceFormat.format(askPrice));

		if (currentQuote.getBid() != null) {
			try {
				bidPrice = Double.parseDouble(currentQuote.getBid());
			} catch (NumberFormatException nfe) {
				bidPrice = 0;
			}
		}
		bidButton.setText(bidPrice == 0 ? "" : priceFormat.format(bidPrice));
		
			// The font and labels are set again on every accepted quote, not once at view
			// creation.
			Typeface italicFont = Typeface.createFromAsset(getContext().getAssets(),
					"helveticaneueitalic.ttf");
			TextView quoteInfoView = (TextView) rootView.findViewById(R.id.rt_text);
			FrameLayout.LayoutParams quoteInfoParams = (FrameLayout.LayoutParams) quoteInfoView.getLayoutParams();
			TextView delayNoticeView = (TextView) rootView.findViewById(R.id.rt_text2);
		    quoteInfoView.setTypeface(italicFont);
		    delayNoticeView.setTypeface(italicFont);
			
			// The productId value picks the label. "1" with snapshot flag "R" shows the real-time
			// label left-aligned plus the count row; "1" with any other flag centres the delayed
			// label; "3" shows the delayed label and the 15-minute notice; any other id shows the
			// real-time label.
			if (ServerSession.productId.equals("1")) {
				
				String snapshotFlag = ServerSession.getSnapshotFlag();
				
				if(snapshotFlag.equals("R")){
					// A count that cannot be read, or any exception while reading it, leaves 0.
					int quoteCount = 0;
					try{
						quoteCount = Integer.parseInt(ServerSession
							.getQuoteCount());}catch (Exception e) {
							// the count stays 0 when it cannot be read
						}
					quoteInfoView.setGravity(Gravity.LEFT);
					quoteInfoView.setText(R.string.OrdTicket_RTQuote);
					rootView.findViewById(R.id.linearLayout1).setVisibility(
							View.VISIBLE);

					final TextView cntView = (TextView) rootView
							.findViewById(R.id.tv_quote_cnt);
					cntView.setTypeface(italicFont);
					cntView.setText(Util.formatIntText(quoteCount));
					
				}else{
					quoteInfoParams.gravity = Gravity.CENTER;
					quoteInfoView.setLayoutParams(quoteInfoParams);
					quoteInfoView.setText(R.string.OrdTicket_DLQuote);
				}
				
				
			}else if(ServerSession.productId.equals("3")){
				quoteInfoView.setText(R.string.OrdTicket_DLQuote);	
				delayNoticeView.setText(R.string.OrdTicket_15MinDelayinfo);
			}
			else{
				quoteInfoView.setText(R.string.OrdTicket_RTQuote);
			}
			rootView.findViewById(R.id.quote_remark).setVisibility(View.VISIBLE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.initConfig();
		instanceCount++;

		// Inflated without a parent and kept in rootView so updateQuotes can find the labels
		// later.
		rootView = inflater.inflate(R.layout.ticket_rt_quote, null);

		this.stockNameView = (TextView) rootView.findViewById(R.id.tv_stock);

		bidButton = (Button) rootView.findViewById(R.id.btn_bidPrice);
		nominalButton = (Button) rootView.findViewById(R.id.btn_nominalPrice);
		askButton = (Button) rootView.findViewById(R.id.btn_askPrice);

		closeButton = (Button) rootView.findViewById(R.id.btn_close);

		// Prices start at 0 so the buttons stay blank until the first quote arrives.
		bidPrice = 0;
		nominalPrice = 0;
		askPrice = 0;

		bidButton.setText("");
		nominalButton.setText("");
		askButton.setText("");

		Bundle args = this.getArguments();
		if (args.containsKey("STOCK_CODE")) {
			stockCode = args.getString("STOCK_CODE");
			// An empty code leaves numericCode null, which resubscribe treats as having no code to
			// subscribe to.
			if (!stockCode.equals(""))
				numericCode = String.valueOf(Integer.parseInt(stockCode.toString()));
		} else {
			stockCode = "";
			numericCode = "";
		}
		stockName = (args.containsKey("STOCK_NAME")) ? args.getString("STOCK_NAME")
				: "";
		isAuction = (args.containsKey("IS_AUCTION")) ? args
				.getBoolean("IS_AUCTION") : false;

		stockNameView.setText(stockCode + " " + stockName);

		bidButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectPrice(bidPrice);
			}
		});

		nominalButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectPrice(nominalPrice);
			}
		});

		askButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectPrice(askPrice);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finishActivity();
			}
		});

		// The window's own attribute object is edited to anchor the panel at the bottom, with y
		// set to the ticket class's screen gap less 15.
		WindowManager.LayoutParams params = getActivity().getWindow()
				.getAttributes();
		params.x = 400;
		params.gravity = Gravity.BOTTOM;
		params.y = BidAskTicketForQuoteFM.screenBottomGap - 15;

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The lists are unsubscribed before being cleared and released.
		unsubscribe(requestCodes, requestFields);
		
		stockCode = null;
		requestCodes.clear();
		requestCodes = null;

		numericCode = null;
		
		// Auction tickets get no price back; others receive either the tapped price or -1.
		if(!isAuction){
			Util.bidAskTicket.onPriceUpdated(selectedPrice);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Resubscribing on each resume drops any earlier subscription and requests the same fields
		// again.
		resubscribe();
	}

}
