/*
 * Shows two stock quotes side by side, with pane 0 and pane 1 bound to the two entries of
 * updateCodes. reloadQuotes fixes the code pair, rebuilds the field list and sends a quote
 * request. onDataReceived passes each batch to a pooled QuoteDataTask, which under codesLock
 * formats the matching fields into one map per pane and posts it with what 10000 plus the pane
 * index. onMessage binds those maps through bindQuoteView and also handles code changes from
 * search and full refreshes. Order responses for the bid/ask ticket pass through the static
 * quoteQueue and are drained by handler.
 */
package app.quote2;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketForQuoteFM;

import app.adapters.AskBidDepthAdapter;
import app.adapters.LastTransAdapter;
import app.model.AskBidData;
import app.model.AskBidEntry;
import app.model.DepthArray;
import app.model.PriceLevel;
import app.fragment.RefreshContentFragment;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.quote4.NumberFormatter;
import app.quote4.PriceColorHelper;
import app.quote4.ProductTypeClassifier;
import app.quote4.StockFormatter;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.AppSettings;
import app.server.StreamingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DualQuoteFragment extends RefreshContentFragment implements QuoteListener{
	/**
	 * Field keys requested for each pane. buildCodeList copies them into subscribedCodes, and
	 * fillQuoteData and bindQuoteView read the same keys back out of the quote data.
	 */
	private String defaultCodes[] = new String[]{"2","3","4","11","12","16","20","28","34","36","37","38","39","40","41","42","43","49","52","53","54","55","64","85","241"};
    /**
     * Field groups that buildCodeList expands against the current code pair before appending them.
     * The key 82S1 is also read as ask/bid trade data in fillQuoteData.
     */
    private String extraCodes[] = new String[]{"82S1"};
	/**
	 * Code for the left pane. initViews replaces it from the current stock code or the search
	 * history, and a code change on the left pane rewrites it.
	 */
	private String currentCode = "1";// 默认加拉出来的对比码为"5"
	/**
	 * Code for the right pane. Being static, a value set by a code change outlives this fragment
	 * instance and is reused by the next one.
	 */
	private static String secondCode = "5";
	/**
	 * resetCodes reads this to decide which entry of the old pair to keep. onMessage sets it only
	 * for the duration of a code change and then returns it to -1.
	 */
	private int mode = -1; //记录是左窗还是右窗改变code
	/**
	 * The pane whose search box was tapped last; the code change message reads it to know which
	 * pane gets the new code.
	 */
	private int clickedIndex;
	private LinearLayout quote1Layout, quote2Layout;
	private DualQuoteHolder quoteHolders[];
	/**
	 * Per pane, true once fillQuoteData has seen a non-empty name for the code. It is
	 * package-visible so AddToWatchlistListener can refuse invalid codes; the stock bar, bid and
	 * ask taps do nothing while it is false.
	 */
	boolean validFlags[];
	private View rootView;
	private LayoutInflater inflater;
	/**
	 * QuoteDataTask posts pane i with what = i + 10000, so pane 0 arrives as 10000 and pane 1 as
	 * 10001. These constants must stay in step with that sum.
	 */
	private final int quote1What = 10000, quote2What = 10001;//handler message what
	View bankView;
	/**
	 * Created lazily by openOrderTicket and set back to null when its popup closes; handler
	 * compares responses against its request ids.
	 */
	BidAskTicketForQuoteFM ticketFragment;
    /**
     * One price popup shared by both panes; it is created on the first add tap in push mode and
     * reset to null in onCreateView.
     */
    public PortfolioAddPopup pricePopup;
	private int pendingIndex =-1;
	/**
	 * Guards updateCodes between the worker running QuoteDataTask and resetCodes, so each batch is
	 * matched against one consistent pair of codes.
	 */
	private final Object codesLock = new Object();
	/**
	 * Holds the view references and state for one pane. productType selects which data keys fill
	 * the two variable rows, and priceLevels keeps depth levels across updates.
	 */
	class DualQuoteHolder{
		RelativeLayout stockBar;
		LinearLayout searchLayout;
		TransTextView codeText, nameText;
		ImageView addButton, arrowImage;
		TransTextView nominalText, changePctText, changeText;
		TransTextView highText, openText, lowText, prevCloseText, turnoverText, volumeText, tradesText, currencyText, high52Text, peLabel, peText, low52Text, yieldLabel, yieldText;
		TransTextView askText, bidText;
		AskBidDepthAdapter askBidAdapter;
        LastTransAdapter lastTransAdapter;
		ListView askBidList, lastTransList;
		LinearLayout askLayout;
		LinearLayout bidLayout;
		String name = "";
		int productType = 0;
		/**
		 * Keys whose values go into the yieldText and peText rows. fillQuoteData switches them by
		 * product type, starting from the type 0 pair.
		 */
		String peField = "43", yieldField = "55";
		/**
		 * Depth levels by position 0 to 9, merged from each update, so a level missing from a new
		 * update keeps its earlier value.
		 */
		Map<Integer,PriceLevel> priceLevels = new HashMap<Integer,PriceLevel>();
	}

    /**
     * Drains every queued order response in one pass, so later messages posted for the same
     * responses find the queue empty and return at once.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(DualQuoteFragment.quoteQueue.size() == 0) return;
            while (DualQuoteFragment.quoteQueue.size() > 0) {
                ApiResponse response = DualQuoteFragment.quoteQueue.poll();
                BidAskTicketForQuoteFM tempFragment = ticketFragment;
                // A response whose id matches the pending buy request re-enables submit and goes
                // to the ticket as a new order result. A response matching neither id is dropped.
                if (tempFragment != null && tempFragment.getPendingBuyId() == response.getRequestId()) {
                    ticketFragment.setSubmitEnabled(true);
                    ticketFragment.handleNewOrderResult(response.getData());
                    continue;
                }
                tempFragment = ticketFragment;
                // A match on the last trade request instead has its charges fetched from the data
                // and shown in the order confirmation.
                if (tempFragment != null && tempFragment.getLastTradeId() == response.getRequestId()) {
                    ticketFragment.setSubmitEnabled(true);
                    ticketFragment.showOrderConfirm(ticketFragment.fetchOrderCharge(response.getData()));
                }
            }
        }
    };

	/**
	 * 初始化codelist
	 */
	private void buildCodeList(){
		// A new list is built on every reload, so fields from earlier reloads do not pile up.
		subscribedCodes = new ArrayList<String>();
		for (String code : defaultCodes)
            subscribedCodes.add(code);

        ArrayList<String> groupCodes = new ArrayList<String>();
        for (String code: extraCodes)
            groupCodes.add(code);
        // Groups expand relative to updateCodes, which is why reloadQuotes runs resetCodes before
        // this method.
        subscribedCodes.addAll(
                MQS.expandCodeGroups(groupCodes,
                false, updateCodes));
	}

	private void initViews(){
		quote1Layout = (LinearLayout) rootView.findViewById(R.id.quote1);
		quote2Layout = (LinearLayout) rootView.findViewById(R.id.quote2);
		bankView = rootView.findViewById(R.id.bank_view);
		LinearLayout[] layouts = new LinearLayout[]{quote1Layout, quote2Layout};

		// When isShMarket is false, the left pane follows the current stock code. Otherwise the
		// newest search history entry is used, unless it formats to the same code as secondCode,
		// in which case the entry after it is taken.
		if (!MQS.isShMarket) {
			currentCode = MQS.currentStockCode;
		} else {
			try {
				String history = MQS.searchHistory.get(0);

				if(StockFormatter.formatCode(history).equals(StockFormatter.formatCode(secondCode))) {
					history = MQS.searchHistory.get(1);
				}

				// An empty history entry leaves currentCode as it was, and any exception from the
				// lookup is printed with the same result.
				if (!history.equals("")) {
					currentCode = history;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int i=0;
		mode = -1; //判断左右button， -1 无， 0左， 1右
		// Holders and flags are created fresh on every view creation; both panes start invalid
		// until their first name arrives.
		quoteHolders = new DualQuoteHolder[]{new DualQuoteHolder(), new DualQuoteHolder()};
		validFlags = new boolean[]{false, false};
		for(View view : layouts){
			final int index = i;
			quoteHolders[i].stockBar = (RelativeLayout) view.findViewById(R.id.stockbar);
			quoteHolders[i].searchLayout = (LinearLayout) view.findViewById(R.id.search);// 搜索
			ViewGroup.LayoutParams params = quoteHolders[i].searchLayout.getLayoutParams();
			// The compound assignment truncates to int: a width of 45 at a scale of 1.5 becomes
			// 67.
			params.width *= MQS.defaultScale;
			params.height *= MQS.defaultScale;
			quoteHolders[i].searchLayout.setLayoutParams(params);
			quoteHolders[i].codeText = (TransTextView) view.findViewById(R.id.code);
			quoteHolders[i].nameText = (TransTextView) view.findViewById(R.id.name);
			quoteHolders[i].addButton = (ImageView) view.findViewById(R.id.dual_add2protfolio);
            // With pushMode "1" the add button toggles the shared price popup for this pane's
            // code; otherwise it runs the watchlist dialog flow.
            if(AppSettings.pushMode.equals("1")) {
                quoteHolders[i].addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pricePopup != null) {
                            // A showing popup is only closed, even if it was opened for the other
                            // pane; the next tap then shows it for this pane.
                            if (pricePopup.isShowing()) {
                                pricePopup.dismiss();
                            } else {
                                pricePopup.showForCode(updateCodes.get(index), quoteHolders[index].name, false);
                            }
                        } else {
                            pricePopup = new PortfolioAddPopup();
                            pricePopup.showForCode(updateCodes.get(index), quoteHolders[index].name, false);
                        }
                    }
                });
            }else{
                quoteHolders[i].addButton.setOnClickListener(new AddToWatchlistListener(this, i));
            }

			quoteHolders[i].arrowImage = (ImageView) view.findViewById(R.id.arrow_img);
			quoteHolders[i].nominalText = (TransTextView) view.findViewById(R.id.nominal);// 最新
			quoteHolders[i].changeText = (TransTextView) view.findViewById(R.id.updown_num);
			quoteHolders[i].changePctText = (TransTextView) view.findViewById(R.id.updown);// 升幅百分比
			quoteHolders[i].highText = (TransTextView) view.findViewById(R.id.high);
			quoteHolders[i].openText = (TransTextView) view.findViewById(R.id.open);
			quoteHolders[i].lowText = (TransTextView) view.findViewById(R.id.low) ;
			quoteHolders[i].prevCloseText = (TransTextView) view.findViewById(R.id.previousclose);// 前收
			quoteHolders[i].turnoverText = (TransTextView) view.findViewById(R.id.turnover);// 成交金额
			quoteHolders[i].volumeText = (TransTextView) view.findViewById(R.id.volume);// 成交股數

			quoteHolders[i].tradesText = (TransTextView) view.findViewById(R.id.NoofTr);
			quoteHolders[i].currencyText = (TransTextView) view.findViewById(R.id.currency);

			quoteHolders[i].high52Text = (TransTextView) view.findViewById(R.id.q52whigh);// 52周高
			quoteHolders[i].peLabel = (TransTextView) view.findViewById(R.id.peratio_t);
			quoteHolders[i].peText = (TransTextView) view.findViewById(R.id.peratio);
			quoteHolders[i].low52Text = (TransTextView) view.findViewById(R.id.q52wlow);  // 52周低
			
			quoteHolders[i].yieldLabel = (TransTextView) view.findViewById(R.id.yield_t);
			quoteHolders[i].yieldText = (TransTextView) view.findViewById(R.id.yield);
			
		
			quoteHolders[i].bidText = (TransTextView) view.findViewById(R.id.bid);// 買//最佳買入價
			quoteHolders[i].askText = (TransTextView) view.findViewById(R.id.ask);// 賣/最佳賣出價
			
			quoteHolders[i].bidLayout = (LinearLayout) view.findViewById(R.id.dual_bid_ll);
			quoteHolders[i].askLayout = (LinearLayout) view.findViewById(R.id.dual_ask_ll);
			quoteHolders[i].askBidList = (ListView) view.findViewById(R.id.askbid_list);
            quoteHolders[i].lastTransList = (ListView) view.findViewById(R.id.lasttrans_list);
			// Text size for both adapters, scaled by the display and text factors; for example 14
			// × 1.5 × 1.0 gives 21.
			int textSize = (int) (14*MQS.defaultScale*MQS.textScale);
			
			quoteHolders[i].askBidAdapter = new AskBidDepthAdapter(inflater, textSize);
            quoteHolders[i].lastTransAdapter = new LastTransAdapter(inflater, textSize);
			quoteHolders[i].askBidList.setAdapter(quoteHolders[i].askBidAdapter);
            quoteHolders[i].lastTransList.setAdapter(quoteHolders[i].lastTransAdapter);
			// 設定 搜索
			quoteHolders[i].searchLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The pane is recorded first because the code change message later reads
					// clickedIndex to decide which side takes the new code.
					clickedIndex = index;
					QuoteDualFragment.currentInstance.messageHandler.sendEmptyMessage(1010);
                }
			});
			// 設定 code & name
			quoteHolders[i].stockBar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Invalid codes do not open the detail page. Otherwise the pane's code becomes
					// the current stock code before QuoteMainFragment3 replaces the main content.
					if(!validFlags[index]) return;
						
						MQS.currentStockCode = updateCodes.get(index);
					
						MQS.replaceFragment(MQS.mainActivity, R.id.main_content, new QuoteMainFragment3());
				}
			});
			
			quoteHolders[i].bidLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!validFlags[index]) return;

                    // Needs a current stock code and a shown bid. The bid text is parsed back into
                    // the price, and text that is not a number is logged instead of opening a
                    // ticket.
                    if (!MQS.currentStockCode.equals("")
                            && !quoteHolders[index].bidText.getText().equals("")) {
                        try {
                            double bidPrice = Double.parseDouble(quoteHolders[index].bidText.getText().toString());
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("STOCK_CODE", quoteHolders[index].codeText.getText().toString());
                            dataBundle.putString("BID_ASK", "B");
                            dataBundle.putBoolean("SET_NOMINAL_PRICE", false);// 不自动帮你加nominal
                            dataBundle.putString("ALLOW_ACTION", "C");
                            dataBundle.putDouble("PRICE", bidPrice);
                            dataBundle.putBoolean("FLOAT_WIN", true);
                            dataBundle.putBoolean("RT_QUOTE", false);
                            dataBundle.putString("ORDER_ACTION", "N");
                            // The bundle carries side B, the parsed price and fixed ticket
                            // options; the pane index decides in openOrderTicket whether the left
                            // pane is hidden.
                            openOrderTicket(getView(), dataBundle, index);
                        } catch (NumberFormatException e) {
                            Log.e("Quote", "NumberFormatException, when click image_bid. _code=" + quoteHolders[index].codeText.getText().toString()
                                    + ", bid price =" + quoteHolders[index].bidText.getText());
                        }
                    }
                }
            });

            // Mirrors the bid handler for the ask side, sending side A with the shown ask price.
            quoteHolders[i].askLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!validFlags[index]) return;

                    if (!MQS.currentStockCode.equals("")
                            && !quoteHolders[index].askText.getText().equals("")) {
                        try {
                            double askPrice = Double.parseDouble(quoteHolders[index].askText.getText().toString());
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("STOCK_CODE", quoteHolders[index].codeText.getText().toString());
                            dataBundle.putString("BID_ASK", "A");
                            dataBundle.putBoolean("SET_NOMINAL_PRICE", false);// 不自动帮你加nominal
                            dataBundle.putString("ALLOW_ACTION", "C");
                            dataBundle.putDouble("PRICE", askPrice);
                            dataBundle.putBoolean("FLOAT_WIN", true);
                            dataBundle.putBoolean("RT_QUOTE", false);
                            dataBundle.putString("ORDER_ACTION", "N");
                            openOrderTicket(getView(), dataBundle, index);
                        } catch (NumberFormatException e) {
                            Log.e("Quote", "NumberFormatException, when click image_ask. _code=" + quoteHolders[index].codeText.getText().toString()
                                    + ", ask price =" + quoteHolders[index].askText.getText());
                        }
                    }
                }
            });

			i++;
		}
	}
	
	/**
	 * Blanks every text of one pane and empties both lists so old values are not shown while a new
	 * code loads. validFlags and the holder's name, product type and priceLevels are left as they
	 * were.
	 */
	private void clearHolder(int index){
		DualQuoteHolder holder = quoteHolders[index];
		holder.codeText.setText("");
		holder.nameText.setText("");
		holder.arrowImage.setVisibility(View.GONE);
		holder.nominalText.setText("");
		holder.changeText.setText("");
		holder.changePctText.setText("");
		holder.highText.setText("");
		holder.openText.setText("");
		holder.lowText.setText("");
		holder.prevCloseText.setText("");
		holder.turnoverText.setText("");
		holder.volumeText.setText("");
		holder.tradesText.setText("");
		holder.currencyText.setText("");
		holder.high52Text.setText("");
		holder.peText.setText("");
		holder.low52Text.setText("");
		holder.yieldText.setText("");
		holder.bidText.setText("");
		holder.askText.setText("");
		
		holder.askBidAdapter.clearDepths();
        holder.lastTransAdapter.clear();
	}

	/**
	 * Unsubscribes the current codes and fields. It needs both lists
	 * non-empty and a live connection; otherwise it does nothing.
	 */
	private void unsubscribeCodes(){
		// Uses the pair and field list of the last reload, so callers that change codes must call
		// this before reloadQuotes replaces them.
		if(DualQuoteFragment.this.updateCodes != null && DualQuoteFragment.this.updateCodes.size() > 0
				&& DualQuoteFragment.this.subscribedCodes != null && subscribedCodes.size() > 0){
			if(StreamingManager.client != null && StreamingManager.client.getConnection() != null) {
				StreamingManager.client.getConnection().unsubscribe(updateCodes, subscribedCodes);
			}
		}
	}

	/**
	 * A worker job that turns one batch of quote items into a display map per pane and posts each
	 * map to msgHandler.
	 */
	private class QuoteDataTask implements Runnable{

		private List<QuoteItem> items;

		public void setItems(List<QuoteItem> items) {
			// Copies the list so the caller may reuse or change its own list after handing it
			// over.
			this.items = new ArrayList<QuoteItem>(items);
		}

		@Override
		public void run() {
			// Holding the lock keeps resetCodes from swapping the pair while indices into
			// updateCodes are in use.
			synchronized (codesLock) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object>[] paneMaps = new HashMap[updateCodes.size()];
			boolean[] matched = new boolean[updateCodes.size()];

			for(int i=0; i< updateCodes.size(); i++){
				paneMaps[i] = new HashMap<String, Object>();
				matched[i] = false;
			}

			for (QuoteItem item : items) {
				// Only groups with at least one field are read; other item types are ignored.
				if (item instanceof QuoteGroup) {
					QuoteGroup group = (QuoteGroup) item;
					if(group.getCount() > 0) {
						for (QuoteField field : group.getFields()) {
							String fieldCode = field.getCode();
							for (int i = 0; i < updateCodes.size(); i++) {
								// Both codes go through StockFormatter.formatCode before
								// comparing. When both panes show the same code, each pane
								// receives the field.
								if (StockFormatter.formatCode(fieldCode).equals(StockFormatter.formatCode(updateCodes.get(i))) ) {
									// A pane counts as matched even when the field code is empty
									// and nothing is filled in, so it may still receive an empty
									// map.
									matched[i] = true;
									Map<String, Object> dataMap = field.getData();
									if(fieldCode != null && !"".equals(fieldCode)){
											fillQuoteData(i, paneMaps[i], dataMap);
									}
								}
							}
						}
					}
				}
			}

			// Panes with no matching field get no message and keep their current display.
			for(int i=0; i<updateCodes.size(); i++){
				if(matched[i]) {
                    Message msg = new Message();
                    msg.obj = paneMaps[i];
                    msg.what = i + 10000;
                    msgHandler.sendMessage(msg);
                }
			}
			}

		}

	}

	/**
	 * fill data from single quote data to map
	 * @param index
	 * @param displayMap  data map
	 * @param dataMap single quote data
	 */
	private void fillQuoteData(int index, HashMap<String, Object> displayMap, Map<String, Object> dataMap){
        // A name needs all three name fields in the same update. An empty pick marks the code
        // invalid; a non-empty one validates it and adds it to the search history once.
        if (dataMap.containsKey("2") && dataMap.containsKey("3") && dataMap.containsKey("4")) {
            String name = MQS.pickLocalizedNameThree(dataMap.get("2"), dataMap.get("3"), dataMap.get("4"));
            if(name.equals("")){
                validFlags[index] = false;
            }else {
                validFlags[index] = true;
                if (!MQS.searchHistory.contains(updateCodes.get(index))) {
                    MQS.addSearchHistory(updateCodes.get(index));

                }
            }
            // The name goes on the holder rather than the map, and bindQuoteView shows it on the
            // next bind of this pane.
            quoteHolders[index].name = name;
        }
            if (dataMap.containsKey("11")) {
                Object fieldValue = dataMap.get("11");
                displayMap.put("11", fieldValue == null ? "" : StockFormatter.formatNumber(fieldValue.toString()));
            }
            if (dataMap.containsKey("12")) {
                Object fieldValue = dataMap.get("12");
                displayMap.put("12", fieldValue == null ? "" : StockFormatter.formatNumber(fieldValue.toString()));
            }
            if (dataMap.containsKey("16")) {
                ProductTypeClassifier classifier = new ProductTypeClassifier();
                Object fieldValue = dataMap.get("16");
                // The classified type persists on the holder, so an update without field 16 keeps
                // the earlier type; a null value resets it to 0.
                quoteHolders[index].productType = fieldValue == null ? 0 : classifier.classify((String) dataMap.get("16"));
            }

		// For yield and P/E respectively, type 1 uses keys 20 and 64, type 2 uses 20 and 28, and
		// any other type uses 55 and 43. bindQuoteView relabels the rows to match.
		switch (quoteHolders[index].productType) {
			case 1:
				quoteHolders[index].yieldField = "20";
				quoteHolders[index].peField = "64";
				break;
			case 2:
				quoteHolders[index].yieldField = "20";
				quoteHolders[index].peField = "28";
				break;
			default:
				quoteHolders[index].yieldField = "55";
				quoteHolders[index].peField = "43";
				break;
		}

        if (dataMap.containsKey(quoteHolders[index].yieldField)) {
            Object fieldValue = dataMap.get(quoteHolders[index].yieldField);
            String text = "";
            // Type 0 shows the formatted value with a percent sign. Other types use formatDecimal
            // with 3, true and 1000 and no sign, and a null value becomes empty.
            if (quoteHolders[index].productType == 0) {
                text = fieldValue != null ? StockFormatter.formatNumber(fieldValue.toString()) + "%" : "";
            } else {
                text = NumberFormatter.formatDecimal((Double) dataMap.get(quoteHolders[index].yieldField), 3, true, 1000);
                text = fieldValue == null ? "" : text;
            }
            displayMap.put(quoteHolders[index].yieldField, text);
        }
        if (dataMap.containsKey(quoteHolders[index].peField)) {
            Object fieldValue = dataMap.get(quoteHolders[index].peField);
            String text = "";
            if (quoteHolders[index].productType == 0) {
                text = fieldValue != null ? StockFormatter.formatNumber(fieldValue.toString()) : "";
            } else {
                text = NumberFormatter.formatDecimal((Double) dataMap.get(quoteHolders[index].peField), 3, true, 1000);
                text = fieldValue == null ? "" : text;
            }
            displayMap.put(quoteHolders[index].peField, text);
        }
            if (dataMap.containsKey("34")) {
			Object fieldValue = dataMap.get("34");
			displayMap.put("34", fieldValue == null ? "" : StockFormatter.formatPrice(fieldValue.toString()));
            }
            if (dataMap.containsKey("36")) {
			Object fieldValue = dataMap.get("36");
			// The value is wrapped in brackets with a percent sign, and a plus sign is added only
			// above zero. For 1.5 the text is "(+", then formatNumber("1.5"), then "%)"; zero or a
			// negative value keeps only its own text.
			displayMap.put("36", fieldValue == null ? "" : "("+(((Double)dataMap.get("36")) > 0 ? "+"+StockFormatter.formatNumber(dataMap.get("36").toString()):StockFormatter.formatNumber(dataMap.get("36").toString()))+"%)");
            }
            if (dataMap.containsKey("37")) {
			Object fieldValue = dataMap.get("37");
			displayMap.put("37", fieldValue == null ? "" : NumberFormatter.formatAmount((Long) dataMap.get("37")));
            }
            if (dataMap.containsKey("38")) {
			Object fieldValue = dataMap.get("38");
			displayMap.put("38", fieldValue == null ? "" : NumberFormatter.formatAmount((Long) dataMap.get("38")));
            }
            if (dataMap.containsKey("39")) {
			Object fieldValue = dataMap.get("39");
			displayMap.put("39", fieldValue == null ? "" : String.valueOf(dataMap.get("39")));
            }
            if (dataMap.containsKey("40")) {
			Object fieldValue = dataMap.get("40");
			// Uses the same sign rule as the percentage but without brackets; bindQuoteView feeds
			// this text to PriceColorHelper for the colour and the arrow.
			displayMap.put("40", fieldValue == null ? "" : ((Double)dataMap.get("40")) > 0 ? "+"+StockFormatter.formatNumber(dataMap.get("40").toString()):StockFormatter.formatNumber(dataMap.get("40").toString()));
            }
            if (dataMap.containsKey("41")) {
			Object fieldValue = dataMap.get("41");
			displayMap.put("41", fieldValue == null ? "" : StockFormatter.formatNumber(dataMap.get("41").toString()));
            }
            if (dataMap.containsKey("42")) {
			Object fieldValue = dataMap.get("42");
			displayMap.put("42", fieldValue == null ? "" : StockFormatter.formatNumber(dataMap.get("42").toString()));
            }
            if (dataMap.containsKey("49")) {
			Object fieldValue = dataMap.get("49");
			displayMap.put("49", fieldValue == null ? "" : StockFormatter.formatNumber(dataMap.get("49").toString()));
            }
            if (dataMap.containsKey("52")) {
			Object fieldValue = dataMap.get("52");
			displayMap.put("52", fieldValue == null ? "" : StockFormatter.formatPrice(dataMap.get("52").toString()));
            }
            if (dataMap.containsKey("53")) {
			Object fieldValue = dataMap.get("53");
			displayMap.put("53", fieldValue == null ? "" :  StockFormatter.formatPrice(dataMap.get("53").toString()));
            }
            if (dataMap.containsKey("54")) {
			Object fieldValue = dataMap.get("54");
			displayMap.put("54", fieldValue == null ? "" :  StockFormatter.formatNumber(dataMap.get("54").toString()));
            }
		
		// Trade entries are read from the end of the vector, at most five. For example, 8 entries
		// give indices 7, 6, 5, 4, 3, and 3 entries give 2, 1, 0.
		if(dataMap.containsKey("82S1") && dataMap.get("82S1") != null && dataMap.get("82S1") instanceof AskBidData){
			AskBidData askBidData = (AskBidData)dataMap.get("82S1");
			if(askBidData != null && askBidData.getEntries() !=null){
					List<AskBidEntry> newestEntries = new ArrayList<AskBidEntry>();
					Vector<AskBidEntry> entries = askBidData.getEntries();
					if(entries != null){
					// newest five entries first
					int i= entries.size() - 1;
					int count = 0;
					while(i>=0){
						newestEntries.add(entries.get(i));
						i--;
						count++;
						if(count == 5) break;
					}
					displayMap.put("82S1", newestEntries);
				}
			}
		}

            if (dataMap.containsKey("85")) {
			Object fieldValue = dataMap.get("85");
			// Keeps the first three characters; a null value or one shorter than three characters
			// shows as empty.
			displayMap.put("85", fieldValue == null || ((String) dataMap.get("85")).length() < 3 ? "" : ((String) dataMap.get("85")).substring(0, 3));
            }
		// Stored as a list because one batch can bring several depth updates for the same pane;
		// the list is created on the first one.
		if(dataMap.containsKey("241") && dataMap.get("241") != null && dataMap.get("241") instanceof DepthArray) {
            // Kept in arrival order and put into holder.priceLevels on the UI thread.
            List<DepthArray> depths = (List<DepthArray>) displayMap.get("241");
            if (depths == null) {
                depths = new ArrayList<DepthArray>();
                displayMap.put("241", depths);
            }
            depths.add((DepthArray) dataMap.get("241"));
        }
	}

	/**
	 * Applies one pane's map to its views on the handler thread. Only keys present in the map
	 * change a view, so fields missing from a partial update keep their last text.
	 */
	private void bindQuoteView(int index, HashMap<String, Object> displayMap ){
		quoteHolders[index].codeText.setText(StockFormatter.formatCode(updateCodes.get(index)));
        if (quoteHolders[index].name != null) {
            quoteHolders[index].nameText.setText(quoteHolders[index].name);
        }

		if( displayMap.containsKey("34")){
			quoteHolders[index].nominalText.setText(displayMap.get("34").toString());
		}
		
		if( displayMap.containsKey("36")){
			quoteHolders[index].changePctText.setText(displayMap.get("36").toString());
		}
		
		if( displayMap.containsKey("40")){
			String change = displayMap.get("40").toString();
			quoteHolders[index].changeText.setText(change);
			
			// The change text decides the style: element 0 colours the nominal price, element 1 is
			// the arrow background resource and element 2 is the arrow visibility.
			int[] style = PriceColorHelper.getChangeStyle(MQS.appContext, change);
			quoteHolders[index].nominalText.setTextColor(style[0]);
			quoteHolders[index].arrowImage.setBackgroundResource(style[1]);
			quoteHolders[index].arrowImage.setVisibility(style[2]);
		}

		if( displayMap.containsKey("53")){
			quoteHolders[index].bidText.setText(displayMap.get("53").toString());
		}
		
		if( displayMap.containsKey("52")){
			quoteHolders[index].askText.setText(displayMap.get("52").toString());
		}
		
		if( displayMap.containsKey("54")){
			quoteHolders[index].openText.setText(displayMap.get("54").toString());
		}
		
		if( displayMap.containsKey("41")){
			quoteHolders[index].highText.setText(displayMap.get("41").toString());
		}
		
		if( displayMap.containsKey("42")){
			quoteHolders[index].lowText.setText(displayMap.get("42").toString());
		}
		
		if( displayMap.containsKey("49")){
			quoteHolders[index].prevCloseText.setText(displayMap.get("49").toString());
		}
		
		if( displayMap.containsKey("37")){
			quoteHolders[index].turnoverText.setText(displayMap.get("37").toString());
		}
		
		if( displayMap.containsKey("38")){
			quoteHolders[index].volumeText.setText(displayMap.get("38").toString());
		}
		
		if( displayMap.containsKey("39")){
			quoteHolders[index].tradesText.setText(displayMap.get("39").toString());
		}
		
		
		if(displayMap.containsKey(quoteHolders[index].yieldField)){
			quoteHolders[index].yieldText.setText(displayMap.get(quoteHolders[index].yieldField).toString());
		}
		
		if(displayMap.containsKey(quoteHolders[index].peField)){
			quoteHolders[index].peText.setText(displayMap.get(quoteHolders[index].peField).toString());
		}
		
		if( displayMap.containsKey("85")){
			quoteHolders[index].currencyText.setText(displayMap.get("85").toString());
		}
		
		if( displayMap.containsKey("11")){
			quoteHolders[index].high52Text.setText(displayMap.get("11").toString());
		}
		
		if( displayMap.containsKey("12")){
			quoteHolders[index].low52Text.setText(displayMap.get("12").toString());
		}

        Resources res = MQS.appResources;
        String yield = res.getString(R.string.dual_yield);
        String pe = res.getString(R.string.dual_peratio);


        // Types 1 and 2 relabel the two variable rows to match the keys chosen in fillQuoteData;
        // other types keep the yield and P/E labels.
        switch (quoteHolders[index].productType) {
            case 2:
                yield = res.getString(R.string.dual_periv);
                pe = res.getString(R.string.dual_callprice);
                break;
            case 1:
                yield = res.getString(R.string.dual_periv);
                pe = res.getString(R.string.dual_exercseprice);
                break;

        }
        quoteHolders[index].yieldLabel.setText(yield);
        quoteHolders[index].peLabel.setText(pe);


		
		// Compares the shown texts, so a colour is set only when both the day value and the
		// 52-week value are present. displayMode "0" decides which of the up and down colours a
		// new high or a new low gets.
		if(!quoteHolders[index].high52Text.getText().toString().equals("") && !quoteHolders[index].highText.getText().toString().equals("")){
			if(StockFormatter.isNewHigh(quoteHolders[index].highText.getText().toString(), quoteHolders[index].high52Text.getText().toString())){
				int color = res.getColor(AppSettings.displayMode.equals("0") ? R.color.up : R.color.down);
				quoteHolders[index].highText.setTextColor(color);
			}else{
				quoteHolders[index].highText.setTextColor(Color.BLACK);
			}
		}
		
		if(!quoteHolders[index].low52Text.getText().toString().equals("") && !quoteHolders[index].lowText.getText().toString().equals("")){
			if(StockFormatter.isNewLow(quoteHolders[index].lowText.getText().toString(), quoteHolders[index].low52Text.getText().toString())){
				int color = res.getColor(AppSettings.displayMode.equals("0") ? R.color.down : R.color.up);
				quoteHolders[index].lowText.setTextColor(color);
			}else{
				quoteHolders[index].lowText.setTextColor(Color.BLACK);
			}
		}

		// Arrays are applied in arrival order over positions 0 to 9. A later array overwrites an
		// earlier one at the same position, a null level becomes an empty PriceLevel, and the
		// adapter receives the whole merged map.
		if(displayMap.containsKey("241")){
			for (DepthArray depthArray : (List<DepthArray>) displayMap.get("241")) {
				for (int i = 0; i < 10; i++) {
					if (depthArray.has(i)) {
						quoteHolders[index].priceLevels.put(i, depthArray.get(i) == null ? new PriceLevel() : depthArray.get(i));
					}
				}
			}
			quoteHolders[index].askBidAdapter.setDepths(quoteHolders[index].priceLevels);
		}

        if(displayMap.containsKey("82S1")){
            quoteHolders[index].lastTransAdapter.setItems((List)displayMap.get("82S1"));
        }
	}

	/**
	 * 恢复code
	 */
	private void resetCodes(){
		// Builds the new pair from mode. -1 takes both stored codes; 0 takes the new left code and
		// keeps the shown right code; 1 keeps the shown left code and takes secondCode. Any other
		// value leaves updateCodes untouched.
		String[] result = null;
		switch(mode){
			case 0: {result = new String[]{currentCode, updateCodes.get(1)}; break;}
			case 1: {result = new String[]{updateCodes.get(0), DualQuoteFragment.secondCode}; break;}
			case -1: {
				result = new String[]{currentCode, secondCode};break;
            }
		}
		
		if(result != null) {
			// The list is cleared and refilled under codesLock so a running QuoteDataTask cannot
			// see it half built.
			synchronized (codesLock) {
			updateCodes.clear();
			updateCodes
					.add(result[0]);
			updateCodes
					.add(result[1]);
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pricePopup = null;
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.quote_dual_frag, null, false);
		initViews();
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops streaming for the current pair while the fragment is paused; onResume requests it
		// again.
		unsubscribeCodes();
	}

	@Override
	public void onResume() {
        super.onResume();

		// Both panes are blanked before the reload so old values do not show while new data
		// arrives.
		clearHolder(0);
		clearHolder(1);
		reloadQuotes();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		onStartRefresh();
	}
	
	@Override
	public void onMessage(Message msg) {
		// Pane data arrives as 10000 or 10001 from QuoteDataTask. 2014 carries a new code as a
		// String in obj for the pane last tapped in search, and 201 blanks and reloads both panes.
		switch(msg.what){
			case quote1What:{
				bindQuoteView(0, (HashMap<String, Object>)msg.obj);
				break;
			}
			case quote2What:{
				bindQuoteView(1, (HashMap<String, Object>)msg.obj);
				break;
			}
			case 2014:{//change code
				// The pane comes from clickedIndex, set by the search tap, not from the message
				// itself.
				mode = clickedIndex;
				clearHolder(mode);
				String code = (String) msg.obj;
				if(mode == 0){
					currentCode = code;
					// A new left code also becomes the current stock code.
					MQS.currentStockCode = currentCode;
				}else {
					secondCode = code;
				}

				// Unsubscribing must come before reloadQuotes, because after resetCodes
				// updateCodes holds the new pair and the old codes could no longer be
				// unsubscribed.
				unsubscribeCodes();
				reloadQuotes();
				// Returning to -1 makes later reloads, such as on resume, rebuild the pair from
				// currentCode and secondCode.
				mode = -1;

				break;
			}
			case 201:{
				clearHolder(0);
				clearHolder(1);
				reloadQuotes();
				break;
			}
		}
		
		MQS.isQuoteDataPending = false;
	}

	/**
	 *打开买卖盘按钮
	 * @param view
	 * @param dataBundle
	 * @param indexClicked
	 */
	public void openOrderTicket(View view, Bundle dataBundle, int indexClicked) {
		// Only the right pane hides the left pane with an animation and sets bankView invisible;
		// the dismiss listener undoes this whenever bankView is not gone.
		if(indexClicked > 0){
			bankView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in));
			bankView.setVisibility(View.INVISIBLE);
			quote1Layout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.title_push_up_out));
			quote1Layout.setVisibility(View.GONE);
		}


		Intent eventIntent = new Intent();
		eventIntent.putExtras(dataBundle);
		// One ticket is reused until its popup closes; the dismiss listener then nulls the field
		// so the next open builds a new one.
		if (ticketFragment == null) {
			ticketFragment = BidAskTicketForQuoteFM.newInstance(this);
		}
        ticketFragment.initFromIntent(eventIntent, getActivity());
		if(ticketFragment.mainPopup != null) {
			ticketFragment.mainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (bankView.getVisibility() != View.GONE) {
						bankView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out));
						bankView.setVisibility(View.GONE);
						quote1Layout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.title_push_up_in));
						quote1Layout.setVisibility(View.VISIBLE);
					}

					MQS.currentFragment = QuoteDualFragment.currentInstance;

					ticketFragment = null;
				}
			});
		}
	}
	
	/**
	 * resetCodes must run before buildCodeList, whose group expansion uses the new pair.
	 * refreshMode "1" sends the request with "2", and any other mode sends it with "1".
	 */
	public void reloadQuotes(){
		resetCodes();
		buildCodeList();
		if(AppSettings.refreshMode.equals("1")){
			sendQuoteRequest(updateCodes, subscribedCodes, "2");
		}else{
			sendQuoteRequest(updateCodes, subscribedCodes, "1");	
		}
	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
		// Processing moves to threadPool1; results come back as msgHandler messages built in
		// QuoteDataTask.
		QuoteDataTask task = new QuoteDataTask();
		task.setItems(items);
		MQS.threadPool1.execute(task);
	}

	@Override
	public void onStartRefresh() {
		if(ticketFragment !=null) {
			ticketFragment.dismissTicket();
		}
	}
	/**
	 * Static, so responses from every instance share one queue; onResponse fills it and handler
	 * drains it.
	 */
	public static TaskQueue quoteQueue = new TaskQueue();

    @Override
    public void onResponse(ApiResponse response) {
        // The response is pushed before posting, so the queue already holds it when handler runs.
        quoteQueue.push(response);
        handler.sendMessage(handler.obtainMessage());
    }
}
