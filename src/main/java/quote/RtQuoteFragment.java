/*
 * Shows one stock's bid, nominal and ask prices as buttons in a floating quote panel for a second
 * ticket type; a tap stores that price and finishes the activity, and the close button finishes
 * without one. onCreateView reads the stock code, name, auction flag and exchange code from the
 * arguments and wires the buttons; onResume subscribes through Util.toExchangeCode. updateQuotes
 * accepts only a quote whose code equals the broker group prefix for the exchange plus the raw
 * code, then refreshes the buttons and the delay notice. onDestroy unsubscribes and, unless the
 * auction flag is set, passes the selected price (-1 when none was tapped) to
 * Util.bidAskChinaTicket.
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

import com.talrotia.global.MQS;
import com.telvezo.components.AutoTextView;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.util.Util;

import app.quote4.TradeConfig;
import quote.QuoteItem2;
import app.quote3.AShareQuoteFragment;
import app.server.ServerSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RtQuoteFragment extends AShareQuoteFragment {
	/**
	 * Static and shared by all instances; onCreateView raises it by one each time it runs.
	 */
	public static int instanceCount = 0;

	/**
	 * No grouping separator, three decimals: 12345.6 is shown as "12345.600".
	 */
	private static final NumberFormat priceFormat = new DecimalFormat("####0.000");

	/**
	 * Label above the nominal button; onCreateView sets it once to the latest-price string.
	 */
	private TextView nominalView;

	private Button askButton;
	private Button bidButton;
	private Button nominalButton;
	private Button closeButton;

	private double bidPrice;
	private double askPrice;
	private double nominalPrice;
	private double selectedPrice = -1;

	private AutoTextView stockNameView;
	private String stockCode;
	private String stockName;
	// exchange
	String exchangeCode;
	/**
	 * The stock code exactly as given in the arguments, leading zeros kept, used both for
	 * subscribing and for matching quotes.
	 */
	private String quoteCode;
	View rootView;

	boolean isAuction = false;

	private List<String> requestCodes = new ArrayList<String>();
	private List<String> requestFields = new ArrayList<String>();
	
	@Override
	public void refreshView() {
	}
	private void finishActivity() {
		getActivity().finish();

	}

	private void selectPrice(double price) {
		selectedPrice = price;
		getActivity().finish();
	}

	private void resubscribe() {
		// An empty code means no subscription. The old lists are unsubscribed first, then refilled
		// with the same three fields and the code converted by Util.toExchangeCode.
		if (quoteCode.equals(""))
			return;
		
		unsubscribe(requestCodes, requestFields);
		requestFields.clear();
		requestFields.add("34");
		requestFields.add("52");
		requestFields.add("53");
		
		requestCodes.clear();
		requestCodes.add(Util.toExchangeCode(quoteCode));
		requestQuotes(requestCodes, requestFields,true);
			
	}

	@Override
	public void updateQuotes(ArrayList<QuoteItem2> quotes) {
		
		
		// An empty batch is ignored. With exchangeCode "HKG" and code "00700", a quote is accepted
		// only if its code equals the "HKG" entry of TradeConfig.brokerGroups followed by "00700".
		if (quotes.size() <= 0)
			return;

		QuoteItem2 currentQuote = null;
		currentQuote = quotes.get(0);
		// ignore quotes that belong to another stock
		if (currentQuote != null && currentQuote.getCode() != null)
			if (!currentQuote.getCode().equals(TradeConfig.brokerGroups
					.get(exchangeCode)
					+ quoteCode))
				return;
		// A price picked by a tap is kept until the picker closes.
		// A null field keeps the previous price. An unparsable or negative value becomes 0, which
		// blanks the button, but a tap then still selects 0.
		if (currentQuote.getNominal() != null) {
			try {
				nominalPrice = Double.parseDouble(currentQuote.getNominal());
				// A negative value is thrown into the same catch as a parse error, so "-1.5" ends
				// as 0 and the button goes blank.
				if (nominalPrice < 0)
					throw new NumberFormatException("nomial less than 0");
			} catch (NumberFormatException nfe) {
				nominalPrice = 0;
			}
		}
		
		nominalButton.setText(nominalPrice == 0 ? "" : priceFormat
				.format(nominalPrice));

		if (currentQuote.getAsk() != null) {
			try {
				askPrice = Double.parseDouble(currentQuote.getAsk());
				if (askPrice < 0)
					throw new NumberFormatException("ask less than 0");
			} catch (NumberFormatException nfe) {
				askPrice = 0;
			}
		}
		askButton.setText(askPrice == 0 ? "" : priceFormat.format(askPrice));

		if (currentQuote.getBid() != null) {
			try {
				bidPrice = Double.parseDouble(currentQuote.getBid());
				if (bidPrice < 0)
					throw new NumberFormatException("bid less than 0");
			} catch (NumberFormatException nfe) {
				bidPrice = 0;
			}
		}
		bidButton.setText(bidPrice == 0 ? "" : priceFormat.format(bidPrice));
		
			{
			// The font and notice are reapplied on every accepted quote.
			Typeface italicFont = Typeface.createFromAsset(getContext()
					.getAssets(), "helveticaneueitalic.ttf");
			TextView quoteInfoView = (TextView) rootView.findViewById(R.id.rt_text);
			FrameLayout.LayoutParams quoteInfoParams = (FrameLayout.LayoutParams) quoteInfoView.getLayoutParams();
			quoteInfoView.setTypeface(italicFont);
			
			// Only productId "1" with a snapshot flag other than "R" gets the centred Delayinfo
			// text; flag "R" and every other product get the right-aligned Delayinfo2 text.
			if (ServerSession.productId.equals("1")) {
				
					String snapshotFlag = ServerSession.getSnapshotFlag();
					if(!snapshotFlag.equals("R")){
						quoteInfoParams.gravity = Gravity.CENTER;
						quoteInfoView.setLayoutParams(quoteInfoParams);
						quoteInfoView.setText(R.string.OrdTicket_Delayinfo);
					}else{
						quoteInfoParams.gravity = Gravity.RIGHT;
						quoteInfoView.setLayoutParams(quoteInfoParams);
						quoteInfoView.setText(R.string.OrdAShareTicket_Delayinfo2);
					}
			}else{
				quoteInfoParams.gravity = Gravity.RIGHT;
				quoteInfoView.setLayoutParams(quoteInfoParams);
				quoteInfoView.setText(R.string.OrdAShareTicket_Delayinfo2);
			} 
			// For these two A-share types the notice text is emptied afterwards, while the gravity
			// chosen above stays.
			if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP
	    			||MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING){
				quoteInfoView.setText("");
			}
			
			// The remark view is shown once a matching quote has been handled.
			rootView.findViewById(R.id.quote_remark).setVisibility(
					View.VISIBLE);
		}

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

		rootView = inflater.inflate(R.layout.ticket_rt_quote, null);

		this.stockNameView = (AutoTextView) rootView
				.findViewById(R.id.tv_stock);

		nominalView = ((TextView) rootView.findViewById(R.id.rt_quote_nominal));

		bidButton = (Button) rootView.findViewById(R.id.btn_bidPrice);
		nominalButton = (Button) rootView.findViewById(R.id.btn_nominalPrice);
		askButton = (Button) rootView.findViewById(R.id.btn_askPrice);

		closeButton = (Button) rootView.findViewById(R.id.btn_close);

		// Prices start at 0 so all three buttons are blank until a quote arrives.
		bidPrice = 0;
		askPrice = 0;
		nominalPrice = 0;

		bidButton.setText("");
		nominalButton.setText("");
		askButton.setText("");

		Bundle args = this.getArguments();
		if (args.containsKey("STOCK_CODE")) {

			stockCode = args.getString("STOCK_CODE");
			// quoteCode keeps the argument unchanged; no numeric conversion is done here.
			quoteCode = stockCode;
		} else {
			stockCode = "";
			quoteCode = "";
		}
		stockName = (args.containsKey("STOCK_NAME")) ? args.getString("STOCK_NAME")
				: "";
		isAuction = (args.containsKey("IS_AUCTION")) ? args
				.getBoolean("IS_AUCTION") : false;
		// A missing exchange code falls back to "HKG", which then serves as the key into
		// TradeConfig.brokerGroups when matching quotes.
		exchangeCode = (args.containsKey("EXCHANGE_CODE")) ? args
				.getString("EXCHANGE_CODE") : "HKG";

		stockNameView.setText(stockCode + " " + stockName);
		nominalView
				.setText(R.string.OrdTicket_LatestPrice);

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

		// The window attributes are edited to anchor the panel at the bottom, with y set to the
		// China ticket's keyboard offset less 15.
		WindowManager.LayoutParams params = getActivity().getWindow()
				.getAttributes();
		params.x = 400;
		params.gravity = Gravity.BOTTOM;
		params.y = BidAskChinaTicketForQuoteFM.keyboardTopOffset - 15;
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The last subscription is dropped before the lists are cleared and released.
		unsubscribe(requestCodes, requestFields);
		
		stockCode = null;
		requestCodes.clear();
		requestCodes = null;

		quoteCode = null;

		// Non-auction tickets get the tapped price, or -1 when the panel closed without a pick.
		if (!isAuction) {
			Util.bidAskChinaTicket.onPriceUpdated(selectedPrice);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume rebuilds the subscription, dropping the earlier one first.
		resubscribe();
	}

}
