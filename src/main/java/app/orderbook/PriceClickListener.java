package app.orderbook;

import android.view.View;
import android.widget.TextView;

import com.telvezo.struct.OrderStruct;
import com.telvezo.util.Util;

/**
 * Handles a tap on one price cell of an order row. priceType says which cell was tapped.
 */
class PriceClickListener implements View.OnClickListener{

	OrderBookAdapter adapter;

	OrderBookAdapter.OrderRowHolder rowHolder;
	
	OrderStruct order;
	
	int position;
	
	char priceType;//B,N,A,O

	public PriceClickListener(OrderBookAdapter adapter,char priceType, OrderBookAdapter.OrderRowHolder rowHolder, OrderStruct order, int position) {
		this.adapter = adapter;
		this.rowHolder = rowHolder;
		this.order = order;
		this.position = position;
		this.priceType = priceType;
	}

	@Override
	public void onClick(View v) {
		// Runs when either ticket is showing. The tapped cell's price goes to ticketFm for
		// HKG orders and to chinaTicketFm for other exchanges. Commas are stripped first, so
		// "1,234.500" becomes 1234.5; text that does not parse, such as "-", gives 0.
		if(adapter.ticketFm.isTicketShowing()||adapter.chinaTicketFm.isTicketShowing()){
			String priceText = "0";
			if(priceType == 'B'){//bid price
				priceText = rowHolder.bidPriceText.getText().toString();
			}else if(priceType == 'N'){
				priceText = rowHolder.nominalText.getText().toString();
			}else if(priceType == 'A'){
				priceText = rowHolder.askPriceText.getText().toString();
			}else if(priceType == 'O'){
				priceText = rowHolder.priceView.getText().toString();
			}
			
			double price = 0;
			try {
				price = Double.parseDouble(priceText.replaceAll(",",""));
			}catch (Exception e) {}

			if (order.getExchangeId().equals("HKG")) {
				adapter.ticketFm.onPriceUpdated(price);
			} else {
				adapter.chinaTicketFm.onPriceUpdated(price);
			}

		}else{
			// Otherwise the order price is used whichever cell was tapped. The modify ticket opens
			// only for orders that pass isEligibleForBuy.
			String priceText = rowHolder.priceView.getText().toString().replaceAll(",","");

			double price = 0;
			try {
				price = Double.parseDouble(priceText);
			}catch (Exception e) {}

			// If Order is not eligible to buy one, then stop execution.
			if (!Util.isEligibleForBuy(order.getStatus(), order.getQueueType(), order.getExchangeId())) {
				return;
			}
			adapter.updatePriceAndScroll(position, price);
		}

	}
}
