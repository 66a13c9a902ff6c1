/*
 * Manages a user's price alerts for stock codes: it loads the alerts from a server, shows them in
 * a list with two tabs, and lets the user add, modify or delete alerts through a popup window. The
 * network calls run on background threads (LoadAlertsThread, NameLoaderThread, StockNameThread,
 * the add thread, ModifyAlertThread and DeleteAlertThread). Each thread reports back by sending a
 * numbered message to messageHandler, and onMessage then updates alerts, names, the progress
 * dialog and toasts. The static fields instance, inflater, toast, popupWindow and typeNames are
 * shared with the static popup helpers, so onCreateView must run before any popup is shown.
 * tabType 0 is the tab behind the alerted button and 1 the tab behind the monitoring button, and
 * MQS.priceAlertCount is checked against a limit of 20.
 */
package app.pricealert;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.fragment.BaseFragment;
import app.model3.NewsItem;
import app.quote.parser.ResponseParser;
import quote.QuoteItem;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import app.quote4.NumberParser;
import app.quote4.StockFormatter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PriceAlertFragment extends BaseFragment implements OnClickListener {
	/**
	 * Set in onCreateView; the static listeners need it to create the inner thread classes with
	 * instance.new, because those threads need an enclosing fragment.
	 */
	private static PriceAlertFragment instance;
	/**
	 * Kept statically so that initList can pass it to the AlertAdapter.
	 */
	private static LayoutInflater inflater;
	private View rootView;
	Button returnButton;
	TransTextView titleView;
	LinearLayout loadingView;
	ProgressDialog progressDialog;
	ListView listView;

	Button newAlertButton;
	TransTextView monitoringButton;
	TransTextView alertedButton;

	/**
	 * Index 0 is the alerted button and index 1 the monitoring button, matching the tabType values
	 * passed to QuoteHelper.setTabSelected.
	 */
	private TransTextView[] tabButtons;
	/**
	 * Bundle keys: keyNames, keyMsg and keyPos carry the loaded names, the progress text and a
	 * list position from the worker threads to onMessage.
	 */
	final String keyNames = "names";
	final String keyMsg = "msg";
	final String keyPos = "pos";
	final String keyAlertId = "alertID";
	final String keyTime = "time";
	/**
	 * Starts on tab 1. The adapter, the item click listener and LoadAlertsThread all branch on
	 * this value.
	 */
	int tabType = 1;

	/**
	 * Changed only in setTab and onMessage; the worker threads build their own lists and hand them
	 * over through messages.
	 */
	ArrayList<NewsItem> alerts = new ArrayList<NewsItem>();

	/**
	 * Stock names matched to alerts by position. They arrive later from NameLoaderThread, so the
	 * adapter and the click listener use them only while both lists have the same size.
	 */
	ArrayList<String> names = new ArrayList<String>();

	TimeZone timeZone;
	/**
	 * Both formats are given the "Hongkong" zone in initList, so alert times show in that zone
	 * whatever the device setting.
	 */
	SimpleDateFormat timeFormat;
	SimpleDateFormat dateFormat;

	AlertAdapter adapter;

	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the same
	 * toast.
	 */
	static Toast toast;
	/**
	 * Kept across clicks so that showPopup can reuse the window when its layout style matches the
	 * one requested.
	 */
	static PopupWindow popupWindow;

	/**
	 * Turns display text back into a double by removing commas and scaling an uppercase K, M or B
	 * suffix. For example "1,234.5K" becomes "1234.5K" and then 1234.5 * 1E3 = 1234500.0. Null
	 * input, or text that is empty once the commas are gone, gives null; any other text that
	 * cannot be parsed makes Double.parseDouble throw NumberFormatException.
	 */
	public static Double parseNumber(String accNo) {
		if (accNo == null) {
			return null;
		} else {
			accNo = accNo.replaceAll(",", "");
			if ("".equals(accNo)) {
				return null;
			} else if (accNo.endsWith("K")) {
				return Double.parseDouble(accNo.substring(0, accNo.length() - 1)) * 1E3;
			} else if (accNo.endsWith("M")) {
				return Double.parseDouble(accNo.substring(0, accNo.length() - 1)) * 1E6;
			} else if (accNo.endsWith("B")) {
				return Double.parseDouble(accNo.substring(0, accNo.length() - 1)) * 1E9;
			} else {
				return Double.parseDouble(accNo);
			}
		}
	}

	/**
	 * Holds the views of one popup so that the listeners and onMessage can reach them. It is
	 * Serializable so StockNameThread can put it in a Bundle, and onMessage then updates the views
	 * of that same popup.
	 */
	static class AlertPopupHolder implements Serializable {
		TextView codeView;
		TextView nameView;

		/**
		 * Set only in 'N' and 'A' popups; they stay null in an 'M' popup.
		 */
		EditText bidView;
		EditText askView;
		EditText chgView;
		EditText chgPerView;
		EditText volumeView;
		/**
		 * Set only in 'M' popups, which show the label for the alert type and one editable value.
		 */
		TextView textView;
		EditText valueView;
		/**
		 * Row holding the call-price field. Save reads that field only while this row is shown,
		 * and messages 100, 101 and 102 hide or show the row.
		 */
		TableRow callPriceRow;
		EditText perChgToCallPriceView;

		Button saveButton;
		Button deleteButton;
		Button closeButton;
	}

	/**
	 * Moves the cursor to the end of the text whenever the field gains focus, so typing adds to
	 * the value instead of going in at the touch point.
	 */
	static class FocusSelectListener implements OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				EditText editText = ((EditText) v);
				editText.setSelection(editText.getText().length());
			}
		}

	}

	/**
	 * Clearing focus and then requesting it on every touch makes onFocusChange fire again, so
	 * FocusSelectListener moves the cursor to the end even if the field already had focus.
	 * Returning false lets the normal touch handling go on.
	 */
	static class TouchFocusListener implements OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.clearFocus();
			v.requestFocus();
			return false;
		}
	}

	/**
	 * Applies an input rule chosen by the id of the watched EditText after each edit. Every
	 * setText call here runs afterTextChanged again, so each rule must produce text that it then
	 * leaves unchanged.
	 */
	static class AlertTextWatcher implements TextWatcher {
		EditText editText;

		public AlertTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			switch (editText.getId()) {
				// Stock code: at most 5 characters, and it may not start with '0'. A leading zero
				// clears the field and shows a toast; "123456" is cut to "12345".
				case R.id.alert_code:
					if (s.length() > 5) {
						editText.setText(s.subSequence(0, 5));
					}
					if (s.length() > 0 && s.charAt(0) == '0') {
						editText.setText("");
						showToast(MQS.appResources.getString(R.string.code_0));
					}
					// setText puts the cursor back at the start, so it is moved to the end again
					// here.
					editText.setSelection(editText.getText().length());
					break;
				// Price and change fields all share the number rules below.
				case R.id.alert_value:
				case R.id.alert_chg_per:
				case R.id.alert_chg:
				case R.id.alert_bid:
				case R.id.alert_ask:
				case R.id.alert_perchgtocallprice:// perChgToCallPriceTag
					String text = s.toString();
					// "00" becomes "0", a leading "." becomes "0.", and a leading zero not
					// followed by a dot is dropped, so "05" becomes "5".
					if (text.startsWith("00")) {
						editText.setText("0");
						editText.setSelection(1);
					} else if (text.startsWith(".")) {
						editText.setText("0.");
						editText.setSelection(2);
					} else if (text.startsWith("0") && text.length() >= 2 && !text.startsWith("0.")) {
						String fixed = text.substring(1, s.length());
						editText.setText(fixed);
						editText.setSelection(fixed.length());
					} else {
						// Allows at most 3 decimals. The text from the dot onward, "." included,
						// may be at most 4 characters long, so "1.2345" is cut at dotIndex + 4 to
						// "1.234".
						int dotIndex = text.indexOf(".");
						if (dotIndex != -1) {
							if (text.substring(dotIndex, s.length()).length() > 4) {
								String fixed = text.substring(0, dotIndex + 4);
								editText.setText(fixed);
								editText.setSelection(fixed.length());
								return;
							}
						}
						CharSequence sequence;
						// Length caps. At length 10, text ending in "." loses the dot. At length
						// 11, text that ends in "." or has no dot is cut to 10, so "12345678901"
						// becomes "1234567890". At length 12, text that contains a dot is cut to
						// 11. Any other length is left as it is.
						switch (text.length()) {
							case 10:
								if (!text.endsWith(".")) return;
								sequence = s.subSequence(0, 9);
								break;
							case 11:
								if ((!text.endsWith(".") && (dotIndex != -1))) return;
								sequence = s.subSequence(0, 10);
								break;
							case 12:
								if (dotIndex == -1) return;
								sequence = s.subSequence(0, 11);
								break;
							default:
								return;
						}

						String fixed = sequence.toString();
						editText.setText(fixed);
						editText.setSelection(fixed.length());
					}
					break;
				case R.id.alert_volume:
					// Volume is capped at 10 characters, with the cursor placed at the end.
					if (s.length() > 10) {
						editText.setText(s.subSequence(0, 10));
						editText.setSelection(10);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Maps the alert type codes sent by the server to display labels. initList fills it; until
	 * then the adapter shows the raw code, because it checks containsKey first.
	 */
	static HashMap<String, String> typeNames = new HashMap<String, String>();

	/**
	 * Handles the save, delete and close buttons of one popup. It reads the alert id, list
	 * position and alert type from tags that showPopup set on the code view, and the popup style
	 * from the content view's tag set by createPopup. Save and delete start a background thread
	 * and then dismiss the popup.
	 */
	static class AlertButtonListener implements OnClickListener {
		AlertPopupHolder newView;
		PopupWindow popupWindow;

		public AlertButtonListener(PopupWindow popupWindow, AlertPopupHolder newView) {
			this.popupWindow = popupWindow;
			this.newView = newView;
		}

		@Override
		public void onClick(View v) {
			View popupView = popupWindow.getContentView();
			TextView codeView = newView.codeView;
			String code = codeView.getText().toString();
			String alertId = (String) codeView.getTag(R.id.alert_tag_id);
			// showPopup always sets this tag before the popup appears, so the unboxing finds a
			// value.
			int pos = (Integer) codeView.getTag(R.id.alert_tag_position);
			String alertType = (String) codeView.getTag(R.id.alert_tag_alert_type);
			String name = newView.nameView.getText().toString();
			Thread task;
			switch (v.getId()) {
				case R.id.alert_save:
					// The style character ('N', 'A' or 'M') that createPopup stored as the content
					// view's tag.
					char dataType = (Character) popupView.getTag();

					// The name stays empty until StockNameThread has resolved the code, so a code
					// with no name blocks saving.
					if (code == null || code.equals("") || name == null || name.equals("")) {
						showToast(MQS.appResources.getString(R.string.alert_msg_bad_code));
						return;
					}
					switch (dataType) {
						case 'N':
						case 'A':
							String bid = newView.bidView.getText().toString();
							String ask = newView.askView.getText().toString();
							String chg = newView.chgView.getText().toString();
							String chgPer = newView.chgPerView.getText().toString();
							String vol = newView.volumeView.getText().toString();
							String perchgtocallprice = "";// perChgToCallPriceTag
							if (newView.callPriceRow.isShown()) {
								perchgtocallprice = newView.perChgToCallPriceView.getText().toString();
							}
							// At least one field must be filled. The call-price field counts only
							// while its row is shown, so leftover text in a hidden row is ignored.
							if ((bid == null || bid.equals("")) && (ask == null || ask.equals("")) && (chg == null || chg.equals("")) && (chgPer == null || chgPer.equals("")) && (vol == null || vol.equals("")) && (perchgtocallprice == null || perchgtocallprice.equals(""))) {
								showToast(MQS.appResources.getString(R.string.alert_msg_data_empty));
								return;
							}
							// Copied to a final local because the anonymous thread reads it; the
							// thread reads the other fields from the views again when it runs.
							final String callPriceValue = perchgtocallprice;

							// The add request lists each filled field's type code and its value as
							// two comma-separated lists in the same order. For example, bid "1.5"
							// and volume "1000" give alerttype=53,38, and value=1.5,1000, with
							// trailing commas, which are absent only when the call-price entry
							// comes last. count is the number of alerts this request would add.
							task = new Thread() {
								@Override
								public void run() {
									// Going through Integer drops leading zeros, so "00005" is
									// sent as "5".
									String newCode = Integer.valueOf(newView.codeView.getText().toString()).toString();
									String addUrl = MQS.appResources.getString(R.string.alert_url_add) + "?pid=" + MQS.pushFcmKey + "&uid=" + ServerSession.accountId + "&code=" + newCode;
									String alertTypes = "&alerttype=";
									String alertValues = "&value=";
									int count = 0;
									String bidstr = newView.bidView.getText().toString();
									if (bidstr != null && !bidstr.equals("")) {
										alertTypes += "53,";
										alertValues += bidstr + ",";
										count++;
									}
									String askstr = newView.askView.getText().toString();
									if (askstr != null && !askstr.equals("")) {
										alertTypes += "52,";
										alertValues += askstr + ",";
										count++;
									}
									String chgstr = newView.chgView.getText().toString();
									if (chgstr != null && !chgstr.equals("")) {
										alertTypes += "40,";
										alertValues += chgstr + ",";
										count++;
									}
									String chgPerstr = newView.chgPerView.getText().toString();
									if (chgPerstr != null && !chgPerstr.equals("")) {
										alertTypes += "36,";
										alertValues += chgPerstr + ",";
										count++;
									}
									String volstr = newView.volumeView.getText().toString();
									if (volstr != null && !volstr.equals("")) {
										alertTypes += "38,";
										alertValues += volstr + ",";
										count++;
									}
									String perchgtocallpricestr = callPriceValue;
									if (perchgtocallpricestr != null && !perchgtocallpricestr.equals("")) {
										alertTypes += "202";// perChgToCallPriceTag
										alertValues += perchgtocallpricestr;
										count++;
									}
									int what = 0;
									// Each filled field becomes its own alert, so the limit
									// applies to the current count plus the new alerts. With 18
									// existing alerts and 3 filled fields the total is 21, so
									// message 1011 is sent and no request is made.
									if ((count + MQS.priceAlertCount) > 20) {
										// This listener is static and has no fragment of its own,
										// so results go through MQS.currentFragment.
										MQS.currentFragment.messageHandler.sendEmptyMessage(1011);
										return;
									} else {
										String fetchUrl = addUrl + alertTypes + alertValues;

										String result = ServerSession.fetchUrlWithBrace(fetchUrl);
										if (result == null || result.equals("")) {
											what = 1009;
											MQS.currentFragment.messageHandler.sendEmptyMessage(what);
											return;
										} else {
											// resultCode "0" counts as success and sends 1010,
											// which also reloads the tab. An empty response, a
											// missing code or any other code sends 1009.
											HashMap<String, String> hashResult = new ResponseParser().parseResultAndTotal(result);
											if (hashResult == null || hashResult.size() <= 0) hashResult = new HashMap<String, String>();
											String resultCode = hashResult.get("resultCode");
											if (resultCode == null || !resultCode.equals("0")) {
												what = 1009;
											} else {
												//成功时也默认去刷新下表格
												what = 1010;
											}
											MQS.currentFragment.messageHandler.sendEmptyMessage(what);
										}
									}
								}
							};
							break;
						case 'M':
							// 'M' popups have a single value field, and ModifyAlertThread sends it
							// with the alert's existing id, code and type.
							EditText textValue = (EditText) popupView.findViewById(R.id.alert_value);
							String value = textValue.getText().toString();
							task = instance.new ModifyAlertThread(alertId, code, alertType, value);
							break;
						default:
							return;
					}
					break;
				case R.id.alert_del:
					// Passing the list position lets onMessage remove the row directly after a
					// successful delete, without reloading.
					task = instance.new DeleteAlertThread(pos, alertId);
					break;
				case R.id.alert_close:
					popupWindow.dismiss();
					return;
				default:
					return;
			}
			// Every branch that does not return assigns task before this line.
			task.start();
			popupWindow.dismiss();
		}
	}

	/**
	 * Sorts newest first by comparing the numeric strings in descending order: tab 0 by timestamp,
	 * tab 1 by date. Values 200 and 100 sort as 200 then 100. Any other sortType makes all items
	 * compare equal. Long.valueOf throws on a null or non-numeric string.
	 */
	class AlertComparator implements Comparator<NewsItem> {
		int sortType;

		public AlertComparator(int sortType) {
			this.sortType = sortType;
		}

		@Override
		public int compare(NewsItem object1, NewsItem object2) {
			Long value1 = 0l;
			Long value2 = 0l;
			switch (sortType) {
				case 0:
					value1 = Long.valueOf(object1.getTimestamp());
					value2 = Long.valueOf(object2.getTimestamp());
					break;
				case 1:
					value1 = Long.valueOf(object1.getDate());
					value2 = Long.valueOf(object2.getDate());
					break;
				default:
					break;
			}
			if (value2 > value1) {
				return 1;
			} else if (value2 < value1) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Shows alerts by position and caches an AlertItemHolder in each row view's tag, so a recycled
	 * row skips the findViewById lookups.
	 */
	class AlertAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public AlertAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return alerts.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlertItemHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pricealert_listitem, null);
				// Minimum row height is 40 times MQS.defaultScale times MQS.textScale; with 2.0
				// and 1.0 that is 80 pixels.
				convertView.setMinimumHeight((int) (MQS.defaultScale * 40.0F * MQS.textScale));
				holder = new AlertItemHolder();
				holder.timeView = (TransTextView) convertView.findViewById(R.id.alert_item_time);
				holder.dateView = (TransTextView) convertView.findViewById(R.id.alert_item_date);
				holder.codeView = (TransTextView) convertView.findViewById(R.id.alert_item_code);
				holder.nameView = (TransTextView) convertView.findViewById(R.id.alert_item_name);
				holder.typeView = (TransTextView) convertView.findViewById(R.id.alert_item_type);
				holder.valueView = (TransTextView) convertView.findViewById(R.id.alert_item_value);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.alert_item_arrow);
				convertView.setTag(holder);
			} else {
				holder = (AlertItemHolder) convertView.getTag();
			}
			NewsItem item = alerts.get(position);
			String code = "";
			String time = "";
			String name = "";
			String type = "";
			String value = "";
			// Tab 0 rows show the trigger time and trigger value with the arrow hidden. Tab 1 rows
			// show the set time and the threshold with the arrow visible; clicking a tab 1 row
			// opens the modify popup.
			switch (tabType) {
				case 0:
					time = item.getTimestamp();
					value = item.getUrl();
					holder.arrowView.setVisibility(View.INVISIBLE);
					break;
				case 1:
					time = item.getDate();
					value = item.getSummary();
					holder.arrowView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			code = item.getTitle();
			// The name is shown only when names lines up with alerts; otherwise it stays blank
			// until the result from NameLoaderThread arrives.
			if (names != null && names.size() == alerts.size()) {
				name = names.get(position);
			}
			type = item.getType();
			// The time is a string of epoch milliseconds. A missing or non-numeric value is caught
			// and logged, and the time and date views are not set.
			try {
				Date alertDate = new Date(Long.valueOf(time));
				String timeStr = timeFormat.format(alertDate);
				holder.timeView.setText(timeStr);
				String dateStr = dateFormat.format(alertDate);
				holder.dateView.setText(dateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			code = StockFormatter.padToFiveDigitsStr(code);
			holder.codeView.setText(code);
			holder.nameView.setText(name);
			// name is reused here for the type label; a type with no entry in typeNames is shown
			// as the raw code.
			name = typeNames.containsKey(type) ? typeNames.get(type) : type;
			holder.typeView.setText(name);
			holder.valueView.setText(value);
			return convertView;
		}
	}

	class AlertItemHolder {
		TransTextView timeView;
		TransTextView dateView;
		TransTextView codeView;
		TransTextView nameView;
		TransTextView typeView;
		TransTextView valueView;
		ImageView arrowView;
	}

	/**
	 * Uses MQS.appContext so the static listeners can call it. The toast made on the first call is
	 * reused afterwards.
	 */
	static void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(MQS.appContext, msg, Toast.LENGTH_SHORT);
		}
		toast.setText(msg);
		toast.show();
	}

	/**
	 * Inflates the modify layout for 'M' and the new-alert layout for any other character. It
	 * stores the character as the content view's tag so that showPopup and AlertButtonListener can
	 * tell the popup's kind, and wires the listeners for that kind.
	 */
	static PopupWindow createPopup(char alertCategory) {
		int alertStyle = R.layout.price_new_alert_window;
		switch (alertCategory) {
			case 'M':
				alertStyle = R.layout.price_modify_alert_window;
				break;
			case 'N':
			case 'A':
			default:
		}
		AlertPopupHolder newView = new AlertPopupHolder();
		View view = LayoutInflater.from(MQS.appContext).inflate(alertStyle, null);

		// Stored as a boxed Character, which showPopup and AlertButtonListener cast back to char.
		view.setTag(alertCategory);
		//设为true，就可以在失去焦点时隐藏弹出框，点击返回键也可以隐藏弹出框
		final PopupWindow popup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		AlertButtonListener listener = new AlertButtonListener(popup, newView);
		FocusSelectListener focusListener = new FocusSelectListener();
		TouchFocusListener touchListener = new TouchFocusListener();

		newView.codeView = (TextView) view.findViewById(R.id.alert_code);
		newView.nameView = (TextView) view.findViewById(R.id.alert_name);
		newView.saveButton = (Button) view.findViewById(R.id.alert_save);
		newView.closeButton = (Button) view.findViewById(R.id.alert_close);
		newView.saveButton.setOnClickListener(listener);
		newView.closeButton.setOnClickListener(listener);

		// 'M' gets a fixed code, one value field and a delete button. 'N' gets an editable code
		// whose name is looked up when focus leaves it. 'A' gets a fixed code and makes the
		// call-price row visible. Other characters get only the save and close buttons.
		switch (alertCategory) {
			case 'M':
				newView.codeView.setEnabled(false);
				newView.codeView.setTextColor(Color.GRAY);

				newView.textView = (TextView) view.findViewById(R.id.alert_text);
				newView.valueView = (EditText) view.findViewById(R.id.alert_value);

				newView.deleteButton = (Button) view.findViewById(R.id.alert_del);
				newView.deleteButton.setOnClickListener(listener);

				newView.valueView.addTextChangedListener(new AlertTextWatcher(newView.valueView));
				newView.valueView.setOnFocusChangeListener(focusListener);
				newView.valueView.setOnTouchListener(touchListener);

				break;
			case 'N':
				newView.bidView = (EditText) view.findViewById(R.id.alert_bid);
				newView.askView = (EditText) view.findViewById(R.id.alert_ask);
				newView.chgView = (EditText) view.findViewById(R.id.alert_chg);
				newView.chgPerView = (EditText) view.findViewById(R.id.alert_chg_per);
				newView.volumeView = (EditText) view.findViewById(R.id.alert_volume);
				newView.callPriceRow = (TableRow) view.findViewById(R.id.tb_callprice);
				newView.perChgToCallPriceView = (EditText) view.findViewById(R.id.alert_perchgtocallprice);// perChgToCallPriceTag
				newView.codeView.setEnabled(true);

				newView.codeView.addTextChangedListener(new AlertTextWatcher((EditText) newView.codeView));
				newView.codeView.setOnTouchListener(touchListener);
				// The holder is stored as the code view's tag so that the focus listener below can
				// reach it from v.
				newView.codeView.setTag(newView);
				newView.codeView.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// When the code field loses focus with non-empty text, a background lookup
						// of the stock name starts, unless the shown name already equals the name
						// view's tag.
						if (!hasFocus) {
							try {
								EditText codeView = (EditText) v;
								CharSequence code = codeView.getText();
								if (code == null || code.toString().equals("")) return;
								else {
									if (code.length() == 0) {
										if (Integer.valueOf(code.toString()) == 0) return;
									}
								}
								AlertPopupHolder newView = (AlertPopupHolder) v.getTag();
								String name = (String) newView.nameView.getText();
								String oldCode = (String) newView.nameView.getTag();
								if (name == null || name.equals("") || oldCode == null || !name.equals(oldCode)) {
									// StockNameThread reports back with message 100, 101 or 102,
									// which onMessage uses to set the name and the call-price row.
									StockNameThread nameThread = instance.new StockNameThread(code.toString(), newView);
									nameThread.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				newView.bidView.addTextChangedListener(new AlertTextWatcher(newView.bidView));
				newView.bidView.setOnFocusChangeListener(focusListener);
				newView.bidView.setOnTouchListener(touchListener);

				newView.askView.addTextChangedListener(new AlertTextWatcher(newView.askView));
				newView.askView.setOnFocusChangeListener(focusListener);
				newView.askView.setOnTouchListener(touchListener);

				newView.chgView.addTextChangedListener(new AlertTextWatcher(newView.chgView));
				newView.chgView.setOnFocusChangeListener(focusListener);
				newView.chgView.setOnTouchListener(touchListener);

				newView.chgPerView.addTextChangedListener(new AlertTextWatcher(newView.chgPerView));
				newView.chgPerView.setOnFocusChangeListener(focusListener);
				newView.chgPerView.setOnTouchListener(touchListener);

				newView.volumeView.addTextChangedListener(new AlertTextWatcher(newView.volumeView));
				newView.volumeView.setOnFocusChangeListener(focusListener);
				newView.volumeView.setOnTouchListener(touchListener);

				//perChgToCallPriceTag
				newView.perChgToCallPriceView.addTextChangedListener(new AlertTextWatcher(newView.perChgToCallPriceView));
				newView.perChgToCallPriceView.setOnFocusChangeListener(focusListener);
				newView.perChgToCallPriceView.setOnTouchListener(touchListener);
				break;
			case 'A':
				newView.bidView = (EditText) view.findViewById(R.id.alert_bid);
				newView.askView = (EditText) view.findViewById(R.id.alert_ask);
				newView.chgView = (EditText) view.findViewById(R.id.alert_chg);
				newView.chgPerView = (EditText) view.findViewById(R.id.alert_chg_per);
				newView.volumeView = (EditText) view.findViewById(R.id.alert_volume);
				newView.callPriceRow = (TableRow) view.findViewById(R.id.tb_callprice);
				newView.callPriceRow.setVisibility(View.VISIBLE);
				newView.perChgToCallPriceView = (EditText) view.findViewById(R.id.alert_perchgtocallprice);// perChgToCallPriceTag
				newView.codeView.setEnabled(false);
				newView.codeView.setTextColor(Color.GRAY);

				newView.bidView.addTextChangedListener(new AlertTextWatcher(newView.bidView));
				newView.bidView.setOnFocusChangeListener(focusListener);
				newView.bidView.setOnTouchListener(touchListener);

				newView.askView.addTextChangedListener(new AlertTextWatcher(newView.askView));
				newView.askView.setOnFocusChangeListener(focusListener);
				newView.askView.setOnTouchListener(touchListener);

				newView.chgView.addTextChangedListener(new AlertTextWatcher(newView.chgView));
				newView.chgView.setOnFocusChangeListener(focusListener);
				newView.chgView.setOnTouchListener(touchListener);

				newView.chgPerView.addTextChangedListener(new AlertTextWatcher(newView.chgPerView));
				newView.chgPerView.setOnFocusChangeListener(focusListener);
				newView.chgPerView.setOnTouchListener(touchListener);

				newView.volumeView.addTextChangedListener(new AlertTextWatcher(newView.volumeView));
				newView.volumeView.setOnFocusChangeListener(focusListener);
				newView.volumeView.setOnTouchListener(touchListener);

				//perChgToCallPriceTag
				newView.perChgToCallPriceView.addTextChangedListener(new AlertTextWatcher(newView.perChgToCallPriceView));
				newView.perChgToCallPriceView.setOnFocusChangeListener(focusListener);
				newView.perChgToCallPriceView.setOnTouchListener(touchListener);
				break;
			default:
				break;
		}
		popup.setBackgroundDrawable(new BitmapDrawable());
		// INPUT_METHOD_NEEDED keeps the soft keyboard available for the edit fields in the popup.
		popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		return popup;
	}

	/**
	 * Reuses the given popup if its style tag equals pwUseStyle; otherwise it dismisses it and
	 * builds a new one. It then resets the fields for that style, stores the alert id, position
	 * and type as tags on the code view for AlertButtonListener, and shows the popup at the bottom
	 * of the main activity's bottom bar. The returned popup is kept by the caller for the next
	 * call.
	 */
	public static PopupWindow showPopup(PopupWindow popup, int position, String alertId, String code, String name, String value, String alertType, char pwUseStyle) {
		if (popup != null) {
			char curType = (Character) popup.getContentView().getTag();
			if (curType != pwUseStyle) {
				popup.dismiss();
				popup = createPopup(pwUseStyle);
			}
		} else {
			popup = createPopup(pwUseStyle);
		}
		View view = popup.getContentView();
		TextView codeView = (TextView) view.findViewById(R.id.alert_code);
		TextView nameView = (TextView) view.findViewById(R.id.alert_name);
		String typeName;
		TextView textView;
		EditText valueView;
		EditText bidView;
		EditText askView;
		EditText chgView;
		EditText chgPerView;
		EditText volumeView;
		switch (pwUseStyle) {
			case 'M':
				textView = (TextView) view.findViewById(R.id.alert_text);
				valueView = (EditText) view.findViewById(R.id.alert_value);

				// Volume alerts ("38") accept whole numbers only and the other types accept
				// decimals. The shown value is parsed and formatted again with US grouping, with
				// commas then removed, so "1.2K" becomes 1200.0, then "1,200", then "1200".
				if (alertType != null) {
					typeName = typeNames.get(alertType);
					valueView.setInputType(alertType.equals("38") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
					value = format.format(parseNumber(value)).replace(",", "");
				} else {
					typeName = "";
				}
				textView.setText(typeName == null ? "" : typeName);
				valueView.setText(value == null ? "" : value);
				break;
			case 'N':
			case 'A':
				((LinearLayout) view.findViewById(R.id.tb_callprice)).setVisibility(View.GONE);
				bidView = (EditText) view.findViewById(R.id.alert_bid);
				askView = (EditText) view.findViewById(R.id.alert_ask);
				chgView = (EditText) view.findViewById(R.id.alert_chg);
				chgPerView = (EditText) view.findViewById(R.id.alert_chg_per);
				volumeView = (EditText) view.findViewById(R.id.alert_volume);
				TextView perChgToCallPriceView = (EditText) view.findViewById(R.id.alert_perchgtocallprice);// perChgToCallPriceTag
				bidView.setText("");
				askView.setText("");
				chgView.setText("");
				chgPerView.setText("");
				volumeView.setText("");
				perChgToCallPriceView.setText("");
				break;
			default:
				break;
		}
		// The code is shown through StockFormatter.padToFiveDigitsStr; a null code, as for a new
		// alert, is shown as empty.
		code = code == null ? "" : StockFormatter.padToFiveDigitsStr(code);
		codeView.setText(code);
		codeView.setTag(R.id.alert_tag_id, alertId);
		codeView.setTag(R.id.alert_tag_position, position);
		codeView.setTag(R.id.alert_tag_alert_type, alertType);
		name = name == null ? "" : name;
		nameView.setText(name);

		popup.showAtLocation((View) MQS.mainActivity.findViewById(R.id.bottomBar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		return popup;
	}

	/**
	 * Looks up names for a comma-separated list of codes through MQS.getPortfolioNames and sends
	 * them as message 1003. Nothing is sent when the list is null or empty, so names keeps its old
	 * contents.
	 */
	class NameLoaderThread extends Thread {
		String code;

		public NameLoaderThread(String code) {
			this.code = code;
		}

		@Override
		public void run() {
			super.run();
			if (code == null || code.equals("")) return;
			ArrayList<String> names = MQS.getPortfolioNames(code);
			if (names != null && names.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList(keyNames, names);
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = 1003;
				messageHandler.sendMessage(msg);
			}
		}

	}

	class LoadAlertsThread extends Thread {
		/**
		 * Copied when the thread is created. onMessage looks up the result under the tabType
		 * current at that time, so a response built for another tab gives no list and clears
		 * alerts.
		 */
		int tabType = PriceAlertFragment.this.tabType;

		@Override
		public void run() {
			super.run();
			// Always requests search type 1; rows are sorted into tabs below by their status.
			int searchType = 1;
			String url = MQS.appResources.getString(R.string.alert_searchMsg) + "?uid=" + ServerSession.accountId + "&type=" + searchType;
			String response = ServerSession.fetchUrlWithBrace(url);
			int realCount = -1;
			String codes = "";
			if (response != null && !response.equals("")) {
				HashMap<String, Object> result = new ResponseParser().parseResultItems(response);
				if (result != null && result.size() > 0) {
					String resultCode = (String) result.get("resultCode");
					if (resultCode != null && !resultCode.equals("")) {
						if (resultCode.equals("0")) {
							ArrayList<?> list = (ArrayList<?>) result.get("list");
							if (list != null && list.size() > 0) {
								ArrayList<NewsItem> loadedAlerts = new ArrayList<NewsItem>();
								// number of alerts still being monitored
								int realIndex = 0;
								id:
								for (Object entry : list) {
									HashMap<String, String> row = (HashMap<String, String>) entry;
									// Tab 1 keeps at most 20 alerts.
									if (tabType == 1 && loadedAlerts.size() == 20) break id;
									if (row != null && row.size() > 0) {
										boolean listFull = false;
										NewsItem item = new NewsItem();
										String status = row.get("status");

										if (status != null && !status.equals("")) {
											switch (tabType) {
												case 0:
													// Tab 0 keeps rows with status SS, SF, NS, CM or PS
													// and counts the rest in realIndex. Tab 1 keeps rows
													// with status U or M, up to 20, and counts each one
													// it adds.
													if (status.equalsIgnoreCase("SS") || status.equalsIgnoreCase("SF") || status.equalsIgnoreCase("NS") || status.equalsIgnoreCase("CM") || status.equalsIgnoreCase("PS")) {
														loadedAlerts.add(item);
													} else {
														realIndex++;
													}
													break;
												case 1:
													if (status.equalsIgnoreCase("U") || status.equalsIgnoreCase("M")) {
														if (loadedAlerts.size() == 20) {
															listFull = true;
														} else {
															realIndex++;
															loadedAlerts.add(item);
														}
													}
													break;
												default:
													break;
											}
										}
										// A row not added because the list is full is skipped.
										// Added items are filled in below; they are the same
										// objects already in loadedAlerts, so the list sees the
										// values.
										if (listFull) continue id;
										String id = row.get("aid");
										item.setNewsId(id);
										String type = row.get("alerttype");
										item.setType(type);
										String code = row.get("stock");
										// Going through Integer drops leading zeros, so "00700" is
										// stored as "700".
										code = Integer.valueOf(code).toString();
										item.setTitle(code);
										String pid = row.get("pid");
										item.setSource(pid);
										item.setCategory(status);
										if (tabType == 0) {
											String time = row.get("triggerTime");
											item.setTimestamp(time);
											String triggerValue = row.get("triggerValue");
											// The trigger value keeps 3 fixed decimals for every
											// type except "38", which is kept as sent; a missing
											// value becomes empty.
											if (type != null && !type.equals("38")) {
												if (triggerValue != null && !triggerValue.equals("")) {
													triggerValue = StockFormatter.formatFixedDecimals(3, Double.valueOf(triggerValue));
												} else triggerValue = "";
											} else {
												if (type != null) {
													if (triggerValue == null || triggerValue.equals("")) {
														triggerValue = "";
													}
												}
											}
											item.setUrl(triggerValue);
										}
										String time = row.get("time");
										item.setDate(time);
										String value = row.get("value");
										// For the threshold, type "38" goes through
										// NumberParser.formatNumber and the other types get 3
										// fixed decimals; a missing value becomes empty.
										if (type != null) {
											if (type.equals("38")) {
												if (value != null && !value.equals("")) {
													value = NumberParser.formatNumber(Double.valueOf(value), 3, true, 10000);
												} else {
													value = "";
												}
											} else {
												if (value != null && !value.equals("")) {
													value = StockFormatter.formatFixedDecimals(3, Double.valueOf(value));
												} else {
													value = "";
												}
											}
										}
										item.setSummary(value);
									}
								}

								// Keyed by tab so that onMessage can pick out the list for the tab
								// it is showing.
								HashMap<Integer, ArrayList<NewsItem>> alertsByTab = new HashMap<>();
								// Codes follow the sorted order because the adapter pairs names
								// with alerts by position. A single alert needs no sort and
								// supplies its code directly.
								if (loadedAlerts.size() > 1) {
									Collections.sort(loadedAlerts, new AlertComparator(tabType));
									alertsByTab.put(tabType, loadedAlerts);
									for (NewsItem alert : loadedAlerts) {
										codes += "," + alert.getTitle();
									}
									if (codes != null && codes.startsWith(",")) codes = codes.substring(1);
								} else if (loadedAlerts.size() == 1) {
									alertsByTab.put(tabType, loadedAlerts);
									NewsItem alert = loadedAlerts.get(0);
									codes = alert.getTitle();
								}
								if (!alertsByTab.isEmpty()) {
									Bundle bundle = new Bundle();
									bundle.putSerializable("datas", alertsByTab);
									bundle.putString("codes", codes);
									Message msg = new Message();
									msg.setData(bundle);
									msg.what = 1001;
									messageHandler.sendMessage(msg);
								} else {
									messageHandler.sendEmptyMessage(1002);
								}
								// realCount is set only when the server returned code "0" with a
								// non-empty list; in every other case MQS.priceAlertCount keeps
								// its previous value.
								realCount = realIndex;
							}
						} else if (resultCode.equals("-1")) {
							messageHandler.sendEmptyMessage(1002);
						} else if (resultCode.equals("-3")) {
							messageHandler.sendEmptyMessage(1002);
						}
					}
				}
			}
			if (realCount != -1) {
				MQS.priceAlertCount = realCount;
			}
			// Sent on every path through run, so setLoading(true) always hides the loading view
			// when the request ends.
			messageHandler.sendEmptyMessage(1012);
		}
	}

	/**
	 * Fetches basic information for the code. The name uses "Name" unless MQS.isLanguage("en") is
	 * true and falls back to "NameEng" when empty. Type BULL or BEAR sends 101, which shows the
	 * call-price row; any other type sends 102, which hides it. No information sends 100, which
	 * clears the name and shows the bad-code toast. The holder travels in the bundle each time.
	 */
	class StockNameThread extends Thread {

		String code;
		AlertPopupHolder newView;

		public StockNameThread(String code, AlertPopupHolder newView) {
			this.code = code;
			this.newView = newView;
		}

		@Override
		public void run() {
			super.run();
			String freeQuoteUrl = MQS.appResources.getString(R.string.free_quote);
			freeQuoteUrl += "?code=" + code;
			String result = ServerSession.fetchUrlWithBrace(freeQuoteUrl);
			ResponseParser parser = new ResponseParser();
			HashMap<String, String> basicInfo = parser.parseBasicInfo(result);
			Bundle bundle;
			int what = 0;
			if (basicInfo != null && basicInfo.size() != 0) {
				String type = basicInfo.get("Type");
				String name = MQS.isLanguage("en") ? basicInfo.get("NameEng") : basicInfo.get("Name");
				name = (name == null || name.equals("")) ? basicInfo.get("NameEng") : name;
				bundle = new Bundle();
				bundle.putString("name", name);
				bundle.putSerializable("newmView", newView);
				if (type.equals("BULL") || type.equals("BEAR")) {
					what = 101;
				} else {
					what = 102;
				}
			} else {
				bundle = new Bundle();
				bundle.putSerializable("newmView", newView);
				what = 100;
			}

			Message msg = new Message();
			msg.setData(bundle);
			msg.what = what;
			messageHandler.sendMessage(msg);
		}

	}

	/**
	 * First sends 1004 to show a progress dialog, then asks the server to delete the alert by aid.
	 * A result of 0 sends 1006 with the list position; any other result or an empty response sends
	 * 1005.
	 */
	class DeleteAlertThread extends Thread {
		int position;
		String aid;

		public DeleteAlertThread(int position, String aid) {
			this.position = position;
			this.aid = aid;
		}

		@Override
		public void run() {
			super.run();
			Bundle bundle = new Bundle();
			bundle.putString(keyMsg, MQS.appResources.getString(R.string.alert_msg_deling));
			Message message = new Message();
			message.setData(bundle);
			message.what = 1004;
			messageHandler.sendMessage(message);
			String deleteUrl = MQS.appResources.getString(R.string.alert_url_del);
			deleteUrl += "?aid=" + aid;
			String response = ServerSession.fetchUrlWithBrace(deleteUrl);
			if (response != null && !response.equals("")) {
				ResponseParser parser = new ResponseParser();
				int result = parser.parseResultCodeInt(response);
				switch (result) {
					case 0:
						Bundle resultBundle = new Bundle();
						resultBundle.putInt(keyPos, position);
						Message msg = new Message();
						msg.setData(resultBundle);
						msg.what = 1006;
						messageHandler.sendMessage(msg);
						break;
					case -3:
						// Case -3 logs and then falls through to the shared failure message 1005.
						System.err.println("PriceAlert: fail to del alert,cause:url's aid is null");
					case -1:
					default:
						messageHandler.sendEmptyMessage(1005);
						break;
				}
			} else {
				messageHandler.sendEmptyMessage(1005);
			}
		}
	}

	/**
	 * Shows progress with 1004, then sends the new value together with the alert's id, code and
	 * type. resultCode "0" sends 1008, which reloads the tab; anything else sends 1007.
	 */
	class ModifyAlertThread extends Thread {
		String aid;
		String code;
		String alertType;
		String value;

		public ModifyAlertThread(String alertId, String code, String alertType, String value) {
			this.aid = alertId;
			// Going through Integer drops the padding that showPopup added to the code.
			this.code = Integer.valueOf(code).toString();
			this.alertType = alertType;
			this.value = value;
		}

		@Override
		public void run() {
			super.run();
			Bundle bundle = new Bundle();
			bundle.putString(keyMsg, MQS.appResources.getString(R.string.alert_msg_modifying));
			Message message = new Message();
			message.setData(bundle);
			message.what = 1004;
			messageHandler.sendMessage(message);

			String urlStr = MQS.appResources.getString(R.string.alert_url_modify);
			urlStr += "?aid=" + aid + "&uid=" + ServerSession.accountId + "&pid=" + MQS.pushFcmKey + "&alerttype=" + alertType + "&code=" + code + "&value=" + value;

			String backStr = ServerSession.fetchUrlWithBrace(urlStr);
			int what = 1007;
			if (backStr != null && !backStr.equals("")) {
				HashMap<String, String> hash = new ResponseParser().parseResultTime(backStr);
				if (hash != null && hash.size() > 0) {
					String resultCode = hash.get("resultCode");
					if (resultCode != null && resultCode.equals("0")) {
						what = 1008;
					}
				}
			}
			messageHandler.sendEmptyMessage(what);
		}
	}

	public PriceAlertFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Static listeners and the add thread send their results through
		// MQS.currentFragment.messageHandler, so this fragment must be registered before any popup is
		// used.
		MQS.currentFragment = this;
		// The static popup helpers reach this fragment through instance.
		instance = this;
		PriceAlertFragment.inflater = inflater;
		rootView = inflater.inflate(R.layout.pricealert_main, null, false);

		// initViews must run first because initList uses listView.
		initViews();
		initList();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the current tab from the server.
		setTab(tabType);
	}

	/**
	 * Clears the list, sets the title for the tab, shows the loading view and starts
	 * LoadAlertsThread; the results and the closing message 1012 arrive in onMessage.
	 */
	void setTab(int type) {
		tabType = type;
		alerts.clear();
		switch (tabType) {
			case 0:
				titleView.setText(MQS.appResources.getString(R.string.alert_title_triggeringvalue_one));
				break;
			case 1:
				titleView.setText(MQS.appResources.getString(R.string.alert_title_triggeringvalue_two));
				break;
			default:
				break;
		}
		// false shows the loading view and hides the list until message 1012 arrives.
		setLoading(false);
		new LoadAlertsThread().start();
	}

	@SuppressLint("SimpleDateFormat")
	void initList() {
		timeZone = TimeZone.getTimeZone("Hongkong");
		timeFormat = new SimpleDateFormat("HH:mm");
		timeFormat.setTimeZone(timeZone);
		dateFormat = new SimpleDateFormat("dd/MM");
		dateFormat.setTimeZone(timeZone);

		adapter = new AlertAdapter(inflater);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// A tab 0 click sets MQS.currentStockCode and calls MenuFragment.switchMenu(22). A
				// tab 1 click opens the 'M' popup, but only after the names have loaded and line
				// up with the alerts.
				switch (tabType) {
					case 0:
						MQS.currentStockCode = alerts.get(position).getTitle();
						MQS.refreshShFlag();
						MenuFragment.switchMenu(22);
						return;
					case 1:
						if (names.size() > 0 && names.size() == alerts.size()) {
							NewsItem item = alerts.get(position);
							popupWindow = showPopup(popupWindow, position, item.getNewsId(), item.getTitle(), names.get(position), item.getSummary(), item.getType(), 'M');
						}
						break;
					default:
						return;
				}
			}
		});
		// Runs on every onCreateView; put replaces the existing labels under the same keys.
		Resources resources = MQS.appResources;
		typeNames.put("52", resources.getString(R.string.alert_ask));
		typeNames.put("53", resources.getString(R.string.alert_bid));
		typeNames.put("38", resources.getString(R.string.alert_volume));
		typeNames.put("40", resources.getString(R.string.alert_chg));
		typeNames.put("36", resources.getString(R.string.alert_chg_per));
		typeNames.put("202", resources.getString(R.string.alert_perchgtocallprice));// perChgToCallPriceTag
	}

	void initViews() {
		titleView = (TransTextView) rootView.findViewById(R.id.alert_title_value);
		loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		returnButton = (Button) rootView.findViewById(R.id.return_morepage);
		returnButton.setVisibility(View.GONE);
		returnButton.setOnClickListener(this);
		listView = (ListView) rootView.findViewById(R.id.alert_listview);

		newAlertButton = (Button) rootView.findViewById(R.id.new_alert);
		newAlertButton.setOnClickListener(this);

		alertedButton = (TransTextView) rootView.findViewById(R.id.alerted_btn);
		alertedButton.setOnClickListener(this);
		monitoringButton = (TransTextView) rootView.findViewById(R.id.monitoring_btn);
		monitoringButton.setOnClickListener(this);

		tabButtons = new TransTextView[]{alertedButton, monitoringButton};
		// Highlights the button that matches the starting tabType.
		QuoteHelper.setTabSelected(tabButtons, tabType);

	}

	/**
	 * true shows the list and hides the loading view; false does the opposite.
	 */
	void setLoading(boolean shouldLoaded) {
		if (shouldLoaded) {
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
	}

	/**
	 * Applies the results that the worker threads send. 1001, 1002 and 1003 update the list and
	 * names; 1004 to 1011 handle progress, failures and successes for delete, modify and add; 1012
	 * ends loading; 100, 101 and 102 fill the name in the popup.
	 */
	@Override
	public void onMessage(Message msg) {
		int what = msg.what;
		String info = "";
		Resources res = MQS.appResources;
		Bundle bundle;
		String name;
		AlertPopupHolder newView;
		switch (what) {
			case 1001:
				bundle = msg.getData();
				HashMap<Integer, ArrayList<NewsItem>> all = (HashMap<Integer, ArrayList<NewsItem>>) bundle.getSerializable("datas");
				// A list is found only for the current tab. When alerts are loaded, the names are
				// fetched next with the codes built by LoadAlertsThread.
				ArrayList<NewsItem> list = all.get(tabType);
				alerts.clear();
				if (list != null && list.size() > 0) {
					alerts.addAll(list);
					String codes = bundle.getString("codes");
					new NameLoaderThread(codes).start();
				}
				adapter.notifyDataSetChanged();
				break;
			case 1002:
				alerts.clear();
				adapter.notifyDataSetChanged();
				break;
			case 1003:
				bundle = msg.getData();
				ArrayList<String> loadedNames = bundle.getStringArrayList(keyNames);
				if (loadedNames != null && loadedNames.size() > 0) {
					names.clear();
					names.addAll(loadedNames);
					adapter.notifyDataSetChanged();
				}
				break;
			case 1004:
				// One dialog is reused: an open dialog is dismissed, its message is changed and it
				// is shown again.
				if (progressDialog != null) {
					progressDialog.dismiss();
				} else {
					progressDialog = new ProgressDialog(MQS.mainActivity);
					progressDialog.setCancelable(false);
				}
				String progressText = msg.getData().getString(keyMsg);
				progressDialog.setMessage(progressText);
				progressDialog.show();
				break;
			case 1005:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				info = res.getString(R.string.alert_msg_fail_del);
				showToast(info);
				break;
			case 1006:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				int p = msg.getData().getInt(keyPos);
				// Removes the alert and its name at the same position and lowers the count, so the
				// limit check in onClick stays in step with the list.
				alerts.remove(p);
				names.remove(p);
				MQS.priceAlertCount -= 1;
				adapter.notifyDataSetChanged();
				break;
			case 1007:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				info = res.getString(R.string.alert_msg_fail_modify);
				showToast(info);
				break;
			case 1008:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// After a successful modify the tab reloads, so the list shows the values from the
				// server.
				setTab(tabType);
				break;
			case 1009:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				info = res.getString(R.string.alert_msg_fail_add);
				showToast(info);
				break;
			case 1010:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				info = res.getString(R.string.alert_msg_success_add);
				showToast(info);
				setTab(tabType);
				break;
			case 1011:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The limit message includes the current MQS.priceAlertCount.
				info = res.getString(R.string.alert_msg_limitnum, MQS.priceAlertCount);
				showToast(info);
				break;
			case 1012:
				setLoading(true);
				break;
			case 100:
				bundle = msg.getData();
				newView = (AlertPopupHolder) bundle.getSerializable("newmView");
				// The code could not be resolved, so the call-price row is hidden and the name
				// cleared; an empty name also blocks saving.
				newView.callPriceRow.setVisibility(View.GONE);
				newView.nameView.setText("");
				info = res.getString(R.string.alert_msg_bad_code);
				showToast(info);
				break;
			case 101:
				bundle = msg.getData();
				name = bundle.getString("name");
				newView = (AlertPopupHolder) bundle.getSerializable("newmView");
				// The type was BULL or BEAR, so the call-price field is offered and will be sent
				// on save.
				newView.callPriceRow.setVisibility(View.VISIBLE);
				newView.nameView.setText(name);
				break;
			case 102:
				bundle = msg.getData();
				name = bundle.getString("name");
				newView = (AlertPopupHolder) bundle.getSerializable("newmView");
				newView.callPriceRow.setVisibility(View.GONE);
				newView.nameView.setText(name);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
			case R.id.alerted_btn:
				// Clicking the tab already shown does nothing; otherwise the button is highlighted
				// and the tab reloads.
				if (tabType == 0) return;
				QuoteHelper.setTabSelected(tabButtons, 0);
				setTab(0);
				break;
			case R.id.monitoring_btn:
				if (tabType == 1) return;
				QuoteHelper.setTabSelected(tabButtons, 1);
				setTab(1);
				break;
			case R.id.new_alert:
				// Checked against the count from the last load. The add thread checks again with
				// the number of filled fields added.
				if (MQS.priceAlertCount >= 20) {
					showToast(MQS.appResources.getString(R.string.alert_msg_limit));
					return;
				} else {
					// Opens an empty 'N' popup with no id, code or type; saving it builds an add
					// request, which does not read the position.
					popupWindow = showPopup(popupWindow, 0, null, null, null, null, null, 'N');
					break;
				}
			default:
				break;
		}
	}
}
