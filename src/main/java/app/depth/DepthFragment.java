/*
 * Shows a two-column price-depth view, one column per position in codes, for the first two
 * contract codes. onCreateView inflates the layout and binds each column's views into a DepthRow;
 * requestData hands quote items to QuoteGrouper on a pool thread, which groups field maps by code
 * and posts them as message 100, and onQuoteMessage then writes each field into that code's
 * column. The nominal prices stored per column are reused by updateDepth, which recomputes the
 * "water level" difference against a base or fallback price through updateWaterLevel. Several
 * values (price, lastPrice, trades, changeText) are single fields shared by both columns, so the
 * last message processed wins. onResume and resetAndRequest clear both columns before subscribing
 * again.
 */
package app.depth;

import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import model.DepthLevel;
import model.DepthSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

public class DepthFragment extends BaseDepthFragment {
   private View rootView;
   /**
    * Two entries; index 0 is the left column, index 1 the right, matching positions 0 and 1 of
    * codes.
    */
   DepthRow[] rows;
   LinearLayout[] topCells;
   RelativeLayout[] bottomCells;
   private String leftPrice = "";
   private String rightPrice = "";
   /**
    * Last nominal price that parsed, from either column; a positive value decides whether the
    * nominal text is shown.
    */
   float lastPrice;
   String changeText;
   /**
    * Last depth snapshot received for any column.
    */
   DepthSnapshot depthData;
   int[] leftColors = null;
   int[] rightColors = null;
   /**
    * Trade count from the latest message of either column, used for the average per trade.
    */
   String trades = "";
   String price = "";
   final int maxRows = 5;
   /**
    * Field codes subscribed for each contract; onQuoteMessage reads "40", "36", "34", "38", "120",
    * "49", "54", "41", "42" and "39" from each field map.
    */
   String[] fieldCodes = new String[]{"1", "40", "34", "38", "36", "49", "54", "41", "42", "39", "120"};

   /**
    * Formatting depends only on the first code: with a "VHS" prefix the value is rounded to two
    * decimals, otherwise to a whole number, and when that code is null or empty the value is
    * returned as given. Null or empty input yields "". When formatting applies, codes must be
    * non-empty and its first entry at least three characters long, or get and substring throw.
    */
   public String formatPrice(String value) {
      if(value != null && !value.equals("")) {
         if(this.codes.get(0) != null && !this.codes.get(0).equals("")) {
            // VHS codes use their own price format
            if(this.codes.get(0).substring(0, 3).equals("VHS")) {
               return StockFormatter.roundToTwoDecimals(value);
            }

            value = StockFormatter.roundToWholeNumber(value);
         }

         return value;
      }

      return "";
   }

   @Override
   public void clearRow(int index) {
      rows[index].monthText.setText("");
      rows[index].arrowImage.setBackgroundDrawable(null);
      rows[index].nominalText.setText("");
      rows[index].quoteText.setText("");
      rows[index].volumeText.setText("");
      rows[index].prevCloseText.setText("");
      rows[index].openText.setText("");
      rows[index].highText.setText("");
      rows[index].lowText.setText("");
      rows[index].tradesText.setText("");
      rows[index].eachText.setText("");
      rows[index].changeView.setText("");

      for(int level = 0; level < 5; ++level) {
         rows[index].bidNumTexts[level].setText("");
         rows[index].bidTexts[level].setText("");
         rows[index].askNumTexts[level].setText("");
         rows[index].askTexts[level].setText("");
      }

   }

   /**
    * Example: price "0" with count "3" gives "A.O."; price "0" with count "" or "0", or a
    * non-numeric count, falls through to formatPrice. A non-empty price that is not a number makes
    * parseDouble throw, and nothing here catches it.
    */
   public String formatPriceOrAO(String priceText, String brokerCount) {
      Double value;
      if(priceText != null && !priceText.equals("")) {
         value = Double.parseDouble(priceText);
      } else {
         value = null;
      }

      // a zero price with a positive count is shown as "A.O."
      if(value != null && value == 0.0D && brokerCount != null && brokerCount.length() > 0 && NumberParser.isNumeric(brokerCount) && Long.parseLong(brokerCount) > 0L) {
         return "A.O.";
      }

      return this.formatPrice(priceText);
   }

   /**
    * Rebuilds fieldIds from fieldCodes; subscribe, unsubscribe and resubscribe all pass this list.
    */
   private void initKeys() {
      this.fieldIds = new ArrayList<>();

      for(String fieldCode : this.fieldCodes) {
         this.fieldIds.add(fieldCode);
      }

   }

   /**
    * Sizes the four cells and binds each column's views. Level 0 of the bid and ask arrays lives
    * in the top cell and levels 1 to 4 in the bottom cell, so array index equals depth level.
    */
   private void initViews() {
      this.topCells = new LinearLayout[2];
      this.topCells[0] = (LinearLayout)this.rootView.findViewById(R.id.include_left_cell);
      this.topCells[1] = (LinearLayout)this.rootView.findViewById(R.id.include_right_cell);
      this.bottomCells = new RelativeLayout[2];
      this.bottomCells[0] = (RelativeLayout)this.rootView.findViewById(R.id.include_left_bottom);
      this.bottomCells[1] = (RelativeLayout)this.rootView.findViewById(R.id.include_right_bottom);
      // Every cell gets its own copy of this half-screen-width template, because rules added to
      // one params object would apply to every view sharing it.
      RelativeLayout.LayoutParams halfWidth = new RelativeLayout.LayoutParams(MQS.screenWidth / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(halfWidth);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      this.topCells[0].setLayoutParams(params);
      params = new RelativeLayout.LayoutParams(halfWidth);
      // Placing the right cell by the left cell's id relies on that included view having an id.
      params.addRule(RelativeLayout.RIGHT_OF, this.topCells[0].getId());
      this.topCells[1].setLayoutParams(params);
      params = new RelativeLayout.LayoutParams(halfWidth);
      params.addRule(RelativeLayout.BELOW, this.topCells[0].getId());
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      this.bottomCells[0].setLayoutParams(params);
      params = new RelativeLayout.LayoutParams(halfWidth);
      params.addRule(RelativeLayout.BELOW, this.topCells[1].getId());
      params.addRule(RelativeLayout.RIGHT_OF, this.bottomCells[0].getId());
      this.bottomCells[1].setLayoutParams(params);
      // Exactly two rows; onQuoteMessage, updateDepth and updateLabels all index rows by 0 and 1.
      this.rows = new DepthRow[]{new DepthRow(), new DepthRow()};

      for(int index = 0; index < 2; ++index) {
         DepthRow row = this.rows[index];
         // Starts the cached strings at "" because later code calls equals on them.
         row.changeValue = "";
         row.changePercent = "";
         row.waterLevel = "";
         ((LinearLayout)this.topCells[index].findViewById(R.id.qkgd1)).setVisibility(View.GONE);
         ((LinearLayout)this.topCells[index].findViewById(R.id.qkgd2)).setVisibility(View.GONE);
         row.labelText = (TransTextView)this.bottomCells[index].findViewById(R.id.text_pre);
         row.monthText = (TransTextView)this.topCells[index].findViewById(R.id.month);
         row.arrowImage = (ImageView)this.topCells[index].findViewById(R.id.arrow_img);
         row.nominalText = (TransTextView)this.topCells[index].findViewById(R.id.nominal);
         row.quoteText = (TransTextView)this.topCells[index].findViewById(R.id.quote);
         row.changeView = (TransTextView)this.topCells[index].findViewById(R.id.change_changepre);
         row.volumeText = (TransTextView)this.topCells[index].findViewById(R.id.volume);
         row.bidNumTexts[0] = (TransTextView)this.topCells[index].findViewById(R.id.bid_num);
         row.bidNumTexts[1] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_left_1);
         row.bidNumTexts[2] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_left_2);
         row.bidNumTexts[3] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_left_3);
         row.bidNumTexts[4] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_left_4);
         row.askNumTexts[0] = (TransTextView)this.topCells[index].findViewById(R.id.ask_num);
         row.askNumTexts[1] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_right_1);
         row.askNumTexts[2] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_right_2);
         row.askNumTexts[3] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_right_3);
         row.askNumTexts[4] = (TransTextView)this.bottomCells[index].findViewById(R.id.num_right_4);
         row.bidTexts[0] = (TransTextView)this.topCells[index].findViewById(R.id.bid);
         row.bidTexts[1] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_left_1);
         row.bidTexts[2] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_left_2);
         row.bidTexts[3] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_left_3);
         row.bidTexts[4] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_left_4);
         row.askTexts[0] = (TransTextView)this.topCells[index].findViewById(R.id.ask);
         row.askTexts[1] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_right_1);
         row.askTexts[2] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_right_2);
         row.askTexts[3] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_right_3);
         row.askTexts[4] = (TransTextView)this.bottomCells[index].findViewById(R.id.value_right_4);
         row.prevCloseText = (TransTextView)this.bottomCells[index].findViewById(R.id.previousclose_depth);
         row.openText = (TransTextView)this.bottomCells[index].findViewById(R.id.open_depth);
         row.highText = (TransTextView)this.bottomCells[index].findViewById(R.id.high_depth);
         row.lowText = (TransTextView)this.bottomCells[index].findViewById(R.id.low_depth);
         row.tradesText = (TransTextView)this.bottomCells[index].findViewById(R.id.nooftr);
         row.eachText = (TransTextView)this.bottomCells[index].findViewById(R.id.each);
         // The level-0 count views are shown explicitly, whatever their layout visibility.
         this.rows[index].bidNumTexts[0].setVisibility(View.VISIBLE);
         this.rows[index].askNumTexts[0].setVisibility(View.VISIBLE);
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FuturesFragment2.futuresTitle.setText(MQS.appResources.getString(R.string.price_depth));
      this.rootView = inflater.inflate(R.layout.futures_depth_relative, null);
      this.initKeys();
      this.initViews();
      return this.rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onQuoteMessage(Message message) {
      if(message.what == 100) {
         for(Map.Entry entry : (Set<Map.Entry>)((Map)message.obj).entrySet()) {
            String key = (String)entry.getKey();
            if(this.codes != null && this.codes.contains(key)) {
               for(Map values : (ArrayList<Map>)entry.getValue()) {
                  for(int index = 0; index < this.codes.size(); ++index) {
                     String code = this.codes.get(index);
                     if(key.equals(code)) {
                        // contract month from the last two digits of the code
                        try {
                           String month;
                           TransTextView monthView;
                           if(MQS.isLanguage("en")) {
                              month = code.length() > 4 ? MQS.appResources.getStringArray(R.array.months)[Integer.valueOf(code.substring(code.length() - 2)) - 1] : "";
                              monthView = this.rows[index].monthText;
                           } else {
                              monthView = this.rows[index].monthText;
                              month = code.length() > 4 ? Integer.valueOf(code.substring(code.length() - 2)) + "月" : "";
                           }

                           monthView.setText(month);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }

                        DepthRow row = this.rows[index];
                        // Reset on every message so that a message without "40" and "36" leaves
                        // both empty and the change text below is not rewritten.
                        row.changeValue = "";
                        row.changePercent = "";
                        if(values.containsKey("40")) {
                           String change;
                           if(values.get("40") == null) {
                              change = "";
                           } else {
                              change = String.valueOf(values.get("40"));
                           }

                           this.changeText = change;

                           try {
                              // Positive changes get a "+" prefix, e.g. "12.5" becomes "+"
                              // followed by formatPrice("12.5"); a non-numeric value is logged and
                              // changeValue stays "".
                              row.changeValue = change.equals("") ? "" : Double.valueOf(this.changeText) > 0.0D ? "+" + this.formatPrice(this.changeText) : this.formatPrice(this.changeText);
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }

                        if(values.containsKey("36")) {
                           String percent;
                           if(values.get("36") == null) {
                              percent = "";
                           } else {
                              // The value under "36" is cast to Double outside the try, so it must
                              // be a Double whenever it is non-null.
                              percent = StockFormatter.formatFixedDecimals(3, (Double)values.get("36"));
                           }

                           try {
                              String percentText;
                              if(percent.equals("")) {
                                 percentText = "";
                              } else {
                                 StringBuilder builder = new StringBuilder().append("(");
                                 if(Double.valueOf(percent) > 0.0D) {
                                    percent = "+" + percent;
                                 }

                                 // Example: a formatted percent "1.234" becomes "(+1.234%)";
                                 // negatives keep their own sign.
                                 percentText = builder.append(percent).append("%)").toString();
                              }

                              row.changePercent = percentText;
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }

                        if(!row.changeValue.equals("") || !row.changePercent.equals("")) {
                           // When only the percent is present the text starts with a space,
                           // because formatPrice("") returns "".
                           row.changeView.setText(this.formatPrice(row.changeValue) + " " + row.changePercent);
                        }

                        if(values.containsKey("34")) {
                           String nominal;
                           if(values.get("34") == null) {
                              nominal = "";
                           } else {
                              nominal = this.formatPrice(String.valueOf(values.get("34")));
                           }

                           // price and lastPrice are shared by both columns. lastPrice holds the
                           // last price that parsed, even one from the other column.
                           this.price = nominal;
                           if(index == 0) {
                              this.leftPrice = nominal;
                           } else {
                              this.rightPrice = nominal;
                           }

                           if(nominal != null && !nominal.equals("")) {
                              try {
                                 this.lastPrice = Float.parseFloat(this.price);
                              } catch (Exception e) {
                                 // an unparsable price keeps the previous value
                              }
                           }

                           // Because lastPrice is shared and an empty price leaves it untouched, a
                           // column with an empty price still ends up with empty nominal text
                           // here, since formatPrice("") is "".
                           if(this.lastPrice > 0.0F) {
                              row.nominalText.setText(this.formatPrice(this.price));
                           } else {
                              row.nominalText.setText("");
                           }

                           String change;
                           // Re-read without a containsKey check; a missing "40" gives null and so
                           // a zero change, which picks the neutral style.
                           if(values.get("40") == null) {
                              change = "";
                           } else {
                              change = String.valueOf(values.get("40"));
                           }

                           double changeValue;

                           try {
                              String formattedChange = change.equals("") ? "" : this.formatPrice(change);
                              if(!"".equals(formattedChange)) {
                                 changeValue = Double.valueOf(formattedChange);
                              } else {
                                 changeValue = 0.0D;
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                              changeValue = 0.0D;
                           }

                           // The style array is used as text colour at [0], arrow background
                           // resource at [1] and arrow visibility at [2]; the colour follows the
                           // change, not the price.
                           int[] style = PriceColorHelper.getChangeStyle(MQS.appContext, changeValue);
                           row.nominalText.setTextColor(style[0]);
                           row.arrowImage.setBackgroundResource(style[1]);
                           row.arrowImage.setVisibility(style[2]);
                           if(!this.price.equals("")) {
                              this.updateWaterLevel(this.price, FuturesFragment2.price, FuturesFragment2.fallbackPrice, index);
                           } else {
                              row.quoteText.setText("");
                           }
                        }

                        if(values.containsKey("38")) {
                           String volumeValue;
                           if(values.get("38") == null) {
                              volumeValue = "";
                           } else {
                              volumeValue = String.valueOf(values.get("38"));
                           }

                           // Kept on the row because the per-trade average below reads it,
                           // possibly from an earlier message.
                           row.volume = volumeValue;
                           row.volumeText.setText(volumeValue);
                        }

                        if(values.containsKey("120")) {
                           DepthSnapshot snapshot;
                           if(values.get("120") == null) {
                              snapshot = null;
                           } else {
                              snapshot = (DepthSnapshot)values.get("120");
                           }

                           this.depthData = snapshot;
                           if(snapshot != null && snapshot.getLevelCount() > 0) {
                              // Keys with "B" after the first character are bid levels and keys
                              // with "A" after the first character are ask levels; a key can match
                              // both. Levels missing from a snapshot keep their previous text,
                              // since nothing clears them here.
                              for(String levelKey : this.depthData.getLevels().keySet()) {
                                 DepthLevel level = this.depthData.getLevel(levelKey);
                                 if(levelKey.indexOf("B") > 0) {
                                    int levelIndex;
                                    try {
                                       levelIndex = Integer.valueOf(level.getLevelIndex());
                                    } catch (NumberFormatException e) {
                                       e.printStackTrace();
                                       // A non-numeric level index falls back to 0, so that level
                                       // is written into the top-cell slot.
                                       levelIndex = 0;
                                    }

                                    TransTextView[] bidNums = row.bidNumTexts;
                                    if(levelIndex >= bidNums.length) {
                                       // Skipping an out-of-range index also skips the ask check
                                       // for the same key.
                                       continue;
                                    }

                                    // A count such as "3" is shown as "(3)"; an empty or null
                                    // count shows nothing.
                                    bidNums[levelIndex].setText(level.getBidCount() != null && !level.getBidCount().equals("") ? "(" + level.getBidCount() + ")" : "");
                                    String bidPrice = level.getBidPrice() == null ? "" : level.getBidPrice();
                                    row.bidTexts[levelIndex].setText(this.formatPriceOrAO(bidPrice, level.getBidCount()));
                                 }

                                 if(levelKey.indexOf("A") > 0) {
                                    int levelIndex;
                                    try {
                                       levelIndex = Integer.valueOf(level.getLevelIndex());
                                    } catch (NumberFormatException e) {
                                       e.printStackTrace();
                                       levelIndex = 0;
                                    }

                                    TransTextView[] askNums = row.askNumTexts;
                                    if(levelIndex >= askNums.length) {
                                       continue;
                                    }

                                    askNums[levelIndex].setText(level.getAskCount() != null && !level.getAskCount().equals("") ? "(" + level.getAskCount() + ")" : "");
                                    String askPrice = level.getAskPrice() == null ? "" : level.getAskPrice();
                                    row.askTexts[levelIndex].setText(this.formatPriceOrAO(askPrice, level.getAskCount()));
                                 }
                              }
                           }
                        }

                        if(values.containsKey("49")) {
                           row.prevCloseText.setText(values.get("49") == null ? "" : this.formatPrice(String.valueOf(values.get("49"))));
                        }

                        if(values.containsKey("54")) {
                           row.openText.setText(values.get("54") == null ? "" : this.formatPrice(String.valueOf(values.get("54"))));
                        }

                        if(values.containsKey("41")) {
                           row.highText.setText(values.get("41") == null ? "" : this.formatPrice(String.valueOf(values.get("41"))));
                        }

                        if(values.containsKey("42")) {
                           row.lowText.setText(values.get("42") == null ? "" : this.formatPrice(String.valueOf(values.get("42"))));
                        }

                        if(values.containsKey("39")) {
                           String tradesValue;
                           if(values.get("39") == null) {
                              tradesValue = "";
                           } else {
                              // The trade count goes through formatPrice as well, so it gets the
                              // same rounding as prices.
                              tradesValue = this.formatPrice(String.valueOf(values.get("39")));
                           }

                           this.trades = tradesValue;
                           row.tradesText.setText(tradesValue);
                        }

                        // average volume per trade
                        if(values.containsKey("39")) {
                           // The average needs a volume and a non-zero trade count; trades is
                           // compared with "0" and with formatPrice("0") to catch either form of
                           // zero. Example: volume "1200" and trades "40" give 1200 / 40 = 30.0,
                           // formatted to three decimals. Zero or missing trades clear the text.
                           if(!row.volume.equals("") && !this.trades.equals("") && !this.trades.equals("0") && !this.trades.equals(this.formatPrice("0"))) {
                              String average;

                              try {
                                 average = StockFormatter.formatFixedDecimals(3, Double.valueOf(row.volume) / Double.valueOf(this.trades));
                              } catch (NumberFormatException e) {
                                 e.printStackTrace();
                                 average = "";
                              }

                              row.eachText.setText(average);
                           } else {
                              row.eachText.setText("");
                           }
                        }
                     }
                  }
               }
            }
         }
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      if(FuturesFragment2.switchingContent) {
         FuturesFragment2.switchingContent = false;
         this.clearRow(0);
         this.clearRow(1);
         FuturesFragment2.instance.subscribeFutures();
      }

   }

   @Override
   public void refreshSubscribed() {
      super.refreshSubscribed();
      this.subscribe(this.codes, this.fieldIds);
   }

   @Override
   public void onStopRefresh() {
      super.onStopRefresh();
      this.unsubscribeQuotes(this.codes, this.fieldIds);
   }

   @Override
   public void requestData(List<QuoteItem> quoteItems) {
      DepthFragment.QuoteGrouper grouper = new DepthFragment.QuoteGrouper();
      grouper.setKeys(this.codes);
      grouper.setQuotes(quoteItems);
      MQS.threadPool1.execute(grouper);
   }

   @Override
   public void resetAndRequest(String value) {
      this.clearRow(0);
      this.clearRow(1);
      this.resubscribe(this.codes, this.fieldIds, value);
   }

   @Override
   public void updateDepth(Double basePrice, Double fallbackPrice) {
      super.updateDepth(basePrice, fallbackPrice);
      String[] prices = new String[]{this.leftPrice, this.rightPrice};

      for(int index = 0; index < 2; ++index) {
         String rowPrice = prices[index];
         if(rowPrice != null && !"".equals(rowPrice)) {
            this.updateWaterLevel(prices[index], basePrice, fallbackPrice, index);
         }
      }

   }

   @Override
   public void updateLabels(int mode) {
      for(int index = 0; index < 2; ++index) {
         String label;
         TransTextView labelView;
         if(mode > 4) {
            labelView = this.rows[index].labelText;
            label = "T";
         } else {
            labelView = this.rows[index].labelText;
            label = MQS.appResources.getString(R.string.previousclose_depth);
         }

         labelView.setText(label);
      }

   }

   /**
    * Picks the reference price and writes the signed difference to the column's quote text. With
    * selectedIndex below 5, or a non-zero refreshInterval, basePrice is used and fallbackPrice
    * only when basePrice is null; with selectedIndex 5 or more and refreshInterval 0, only
    * fallbackPrice is used. With no usable reference the quote text is hidden and the difference
    * taken as 0.
    */
   private void updateWaterLevel(String priceText, Double basePrice, Double fallbackPrice, int index) {
      // Made visible at the start of each call, so a hide from an earlier call does not persist
      // once a reference exists again.
      this.rows[index].quoteText.setVisibility(View.VISIBLE);
      double difference;

      try {
         if(FuturesFragment2.selectedIndex < 5) {
            if(basePrice != null) {
               difference = Double.valueOf(priceText) - basePrice;
            } else if(fallbackPrice == null) {
               this.rows[index].quoteText.setVisibility(View.INVISIBLE);
               difference = 0.0D;
            } else {
               difference = Double.valueOf(priceText) - fallbackPrice;
            }
         } else if(MQS.refreshInterval == 0) {
            if(fallbackPrice == null) {
               this.rows[index].quoteText.setVisibility(View.INVISIBLE);
               difference = 0.0D;
            } else {
               difference = Double.valueOf(priceText) - fallbackPrice;
            }
         } else if(basePrice != null) {
            difference = Double.valueOf(priceText) - basePrice;
         } else if(fallbackPrice == null) {
            this.rows[index].quoteText.setVisibility(View.INVISIBLE);
            difference = 0.0D;
         } else {
            difference = Double.valueOf(priceText) - fallbackPrice;
         }
      } catch (NumberFormatException e) {
         e.printStackTrace();
         // A price that does not parse is treated as no difference.
         difference = 0.0D;
      }

      // The difference is formatted before its sign is tested, so sign and zero are judged on the
      // formatted value. Example: price "25010" against base 25000.0 gives 10.0, which is positive
      // and leads to the water_high text.
      String differenceText = this.formatPrice(String.valueOf(difference));
      double value;

      try {
         if(!"".equals(differenceText)) {
            value = Double.valueOf(differenceText);
         } else {
            value = 0.0D;
         }
      } catch (Exception e) {
         e.printStackTrace();
         value = 0.0D;
      }

      int[] style = PriceColorHelper.getChangeStyle(MQS.appContext, value);
      StringBuilder builder;
      if(value > 0.0D) {
         DepthRow highRow = this.rows[index];
         builder = new StringBuilder().append(MQS.appResources.getString(R.string.water_high)).append(" ");
         // English always shows the sign, e.g. "+10"; other languages drop a leading "+" and let
         // the water_high wording carry the direction.
         if(MQS.isLanguage("en")) {
            if(!differenceText.startsWith("+")) {
               differenceText = "+" + differenceText;
            }
         } else if(differenceText.startsWith("+")) {
            differenceText = differenceText.substring(1);
         }

         highRow.waterLevel = builder.append(differenceText).toString();
      } else if(value < 0.0D) {
         DepthRow lowRow = this.rows[index];
         builder = new StringBuilder().append(MQS.appResources.getString(R.string.water_low)).append(" ");
         // Same sign handling as above, with "-" and the water_low wording.
         if(MQS.isLanguage("en")) {
            if(!differenceText.startsWith("-")) {
               differenceText = "-" + differenceText;
            }
         } else if(differenceText.startsWith("-")) {
            differenceText = differenceText.substring(1);
         }

         lowRow.waterLevel = builder.append(differenceText).toString();
      } else {
         // Exactly zero after formatting shows the water_premium text with " 0".
         this.rows[index].waterLevel = MQS.appResources.getString(R.string.water_premium) + " 0";
      }

      if(!this.rows[index].waterLevel.equals("") && style != null) {
         SpannableString span;
         if(!this.rows[index].waterLevel.equals("")) {
            span = new SpannableString(this.rows[index].waterLevel);
         } else {
            span = null;
         }

         // The span covers the whole string, since its start is length minus length, i.e. 0.
         span.setSpan(new ForegroundColorSpan(style[0]), span.length() - this.rows[index].waterLevel.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         // Codes starting with "VHS" never show the water level text; this needs the first code to
         // be at least three characters.
         if(this.codes.get(0).substring(0, 3).equals("VHS")) {
            this.rows[index].quoteText.setText("");
         } else {
            // Only the span's plain text is set, so the colour comes from setTextColor on the next
            // line.
            this.rows[index].quoteText.setText(span.toString());
         }

         this.rows[index].quoteText.setTextColor(style[0]);
      } else {
         this.rows[index].quoteText.setText(this.rows[index].waterLevel);
      }

   }

   /**
    * Views and cached strings of one column. The four arrays hold depth levels 0 to 4, level 0
    * sitting in the top cell.
    */
   class DepthRow {
      TransTextView[] bidNumTexts = new TransTextView[5];
      TransTextView[] bidTexts = new TransTextView[5];
      TransTextView[] askNumTexts = new TransTextView[5];
      TransTextView[] askTexts = new TransTextView[5];
      TransTextView labelText;
      TransTextView monthText;
      TransTextView nominalText;
      TransTextView quoteText;
      TransTextView changeView;
      TransTextView volumeText;
      TransTextView prevCloseText;
      TransTextView openText;
      TransTextView highText;
      TransTextView lowText;
      TransTextView tradesText;
      TransTextView eachText;
      ImageView arrowImage;
      String changeValue;
      String changePercent;
      String waterLevel;
      /**
       * Starts as "" so the average check in onQuoteMessage can call equals before any volume
       * arrives.
       */
      String volume = "";
   }

   // Groups the quote fields by code and posts them to the handler.
   class QuoteGrouper implements Runnable {
      private List<String> keys;
      private List<QuoteItem> quotes;

      /**
       * Copies the list so the pool thread works on a snapshot.
       */
      private void setKeys(List<String> list) {
         this.keys = new ArrayList<>(list);
      }

      private void setQuotes(List<QuoteItem> list) {
         this.quotes = new ArrayList<>(list);
      }

      @Override
      public void run() {
         Map grouped = new HashMap<>();

         for(QuoteItem item : this.quotes) {
            if(item instanceof QuoteGroup) {
               for(QuoteField field : ((QuoteGroup)item).getFields()) {
                  Map<String, Object> fieldValues = field.getValues();
                  String code = field.getCode();
                  if(this.keys.contains(code)) {
                     ArrayList list = null;
                     // Either appends to an existing list or, when the code is new, starts one, so
                     // each matching field is stored once.
                     if(grouped.containsKey(code)) {
                        list = (ArrayList)grouped.get(code);
                        list.add(fieldValues);
                     }

                     if(list == null) {
                        ArrayList newList = new ArrayList<>();
                        newList.add(fieldValues);
                        grouped.put(code, newList);
                     }
                  }
               }
            }
         }

         Message message = Message.obtain();
         // 100 is the only what value onQuoteMessage handles.
         message.what = 100;
         message.obj = grouped;
         DepthFragment.this.handler.sendMessage(message);
      }
   }
}
