/*
 * Fetches quotes for a list of stock codes and turns each reply into a list of QuoteItem2 that a
 * subclass shows through updateQuotes. requestQuotes splits the codes three ways. SH./SZ. codes go
 * to a search servlet over HTTP. Codes accepted by Util.isQuoteServerCode are either subscribed on
 * the streaming client or fetched over HTTP, depending on streamEnabled. All remaining codes go
 * through Util.requestQuoteJson. The request threads post their replies to handler, which picks a
 * parser by message code, while streamed data arrives through onDataReceived. Each parser
 * registers its items with ServerSession.addQuoteEntries before returning them.
 */
package app.quote3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.fragment.BaseFragment;
import app.net.HttpHelper;
import app.quote2.QuoteJsonParser;
import app.quote4.AppLogger;
import app.quote4.StockFormatter;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.watchlist.QuoteParser;

import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import quote.QuoteItem2;

import message.AppLog;

/**
 * Until initConfig runs, streamEnabled stays false, so every quote-server code is fetched over
 * HTTP and unsubscribe does nothing.
 */
public abstract class AShareQuoteFragment extends BaseFragment {
	/**
	 * Built on the calling thread and read later by the worker thread; each multi-code HTTP
	 * request overwrites it.
	 */
	String requestQuery = "";
	private QuoteJsonParser quoteMapParser = new QuoteJsonParser();
	private QuoteParser quoteListParser = new QuoteParser();
	private String title;
	/**
	 * Replaced wholesale by each message 0 before parseSingleSnapshot reads it.
	 */
	HashMap<String, String> quoteMap = new HashMap<String, String>();
	/**
	 * Read by parseSnapshotList: element 0 is the exchange text, element 1 a list of per-code
	 * maps.
	 */
	ArrayList<Object> quoteList = new ArrayList<Object>();
	private String[] codeParts;
	String lang;
	/**
	 * Holds the last JSON text of a 2202 message, or "" when the bundle has no "Json" entry.
	 */
	String responseJson;
	protected boolean streamEnabled=false;

	/**
	 * Parses the bar-separated text reply of the A-share search. The text is cut from its tail:
	 * every segment after the third is a data record, the third is the comma list of field ids,
	 * and whatever is left before it, with bars removed, becomes the update time. Example:
	 * "T|X|F|R1|R2" has four bars, so R2 and then R1 are stored as records (reverse order), F
	 * gives the field ids, and obj ends as "TX".
	 */
	private ArrayList<QuoteItem2> parseAShareResponse(String obj) {
	    ArrayList<QuoteItem2> list = new ArrayList<>();
	    ArrayList<String[]> totalRecord = new ArrayList<>();
	    String[] valueArr = {};
	    int find = 0;
	    for (int i = 0; i < obj.length(); i++) {
	        if (obj.charAt(i) == '|') {
	            find++;
	        } else if (i == obj.length() - 1 && find == 0) {
	            AppLogger.log("QuoteIntegrate", "AShareResponse is null");
	            return list;
	        }
	    }
	    // 从尾部依次取出：数据行、字段编号行，剩下的首段作为时间
	    for (int i = find; i >= 0; i--) {
	        // i equals the number of bars still left in obj.
	        if (i <= 2) {
	            if (i <= 1) {
	                // With one bar or fewer left, the remaining segments are joined without
	                // separators and kept in obj as the update time.
	                obj = obj.replace("|", "");
	                break;
	            }
	            // With exactly two bars left, the last segment is the field-id row; split with -1
	            // keeps trailing empty entries so positions match the record columns.
	            valueArr = obj.substring(obj.lastIndexOf("|")).replace("|", "")
	                    .split(",", -1);
	        } else {
	            totalRecord.add(obj.substring(obj.lastIndexOf("|")).replace("|", "")
	                    .split(",", -1));
	        }
	        // Drops the segment just taken, so the next pass sees one bar fewer.
	        obj = obj.substring(0, obj.lastIndexOf("|"));
	    }
	    for (int k = 0; k < totalRecord.size(); k++) {
	        QuoteItem2 item = new QuoteItem2();
	        String[] recordValues = totalRecord.get(k);
	        HashMap<String, String> responseMap = new HashMap<String, String>();
	        for (int i = 0; i < recordValues.length; i++) {
	            // Each column value is keyed by the field id at the same position, e.g. ids "1,34"
	            // and record "600000,10.5" give {"1"="600000","34"="10.5"}.
	            responseMap.put(valueArr[i], recordValues[i]);
	        }
	        // Every record from one reply gets the same update time.
	        item.setUpdateTime(obj);
	        if (responseMap.containsKey("1")) {
	            item.setCode(Util.formatCode(responseMap.get("1")));
	        }
	        if (responseMap.containsKey("2")) {
	            item.setNameTc(responseMap.get("2") == null ? "" : responseMap.get("2"));
	            // The displayed name is chosen by MQS.pickLocalizedNameThree from fields 2, 3 and
	            // 4, and only when field 2 is present.
	            item.setName(MQS.pickLocalizedNameThree(responseMap.get("2"), responseMap.get("3"), responseMap.get("4")));
	        }
	        if (responseMap.containsKey("3")) {
	            item.setNameSc(responseMap.get("3") == null ? "" : responseMap.get("3"));
	        }
	        if (responseMap.containsKey("4")) {
	            item.setNameEng(responseMap.get("4") == null ? "" : responseMap.get("4"));
	        }
	        if (responseMap.containsKey("84")) {
	            item.setLotSize(responseMap.get("84") == null ? "" : responseMap.get("84"));
	        }
	        if (responseMap.containsKey("85")) {
	            String currency = " ";
	            if (responseMap.get("85") == null || responseMap.get("85").equals("")) {
	                AppLogger.log("QuoteIntegrate", "it is a valid stock");
	            } else {
	                // Keeps the first three characters, e.g. "HKD1" gives "HKD"; a null, empty or
	                // shorter value leaves a single space.
	                currency = responseMap.get("85").length() >= 3 ? responseMap.get("85").substring(0, 3) : " ";
	            }
	            item.setCurrency(currency);
	        }
	        if (responseMap.containsKey("34")) {
	            // A blank value gives ""; any other value must parse as a double, since a
	            // NumberFormatException here is not caught.
	            item.setNominal(Util.isBlank(responseMap.get("34")) ? "" : StockFormatter.formatDecimal(3, Double.parseDouble(responseMap.get("34"))));
	        }
	        if (responseMap.containsKey("52")) {
	            item.setAsk(Util.isBlank(responseMap.get("52")) ? "" : StockFormatter.formatDecimal(3, Double.parseDouble(responseMap.get("52"))));
	        }
	        if (responseMap.containsKey("53")) {
	            item.setBid(Util.isBlank(responseMap.get("53")) ? "" : StockFormatter.formatDecimal(3, Double.parseDouble(responseMap.get("53"))));
	        }
	        if (responseMap.containsKey("40")) {
	            item.setChange(StockFormatter.formatChange(responseMap.get("40") == null ? "" : responseMap.get("40")));
	        }
	        if (responseMap.containsKey("36")) {
	            String percchg = StockFormatter.formatChange(responseMap.get("36") == null ? "" : responseMap.get("36"));
	            if ( !percchg.equals("") ) {
	                // A non-empty formatted change is wrapped with a percent sign, e.g. "1.2"
	                // becomes "(1.2%)"; an empty one stays empty.
	                percchg = "(" + percchg + "%)";
	            }
	            item.setChangePercent(percchg);
	        }
	        if (responseMap.containsKey("49")) {
	            item.setPrevClose(responseMap.get("49") == null ? "" : responseMap.get("49"));
	        }
	        if (responseMap.containsKey("201")) {
	            // Null values of fields 201 and 311 default to "0".
	            item.setSpreadType(responseMap.get("201") == null ? "0" : responseMap.get("201"));
	        }
	        if (responseMap.containsKey("311")) {
	            item.setField311Value(responseMap.get("311") == null ? "0" : responseMap.get("311"));
	        }
	        // Marks items from this text path; the snapshot paths use "D" or the snapshot letter,
	        // the streaming path "B" or "S".
	        item.setQuoteType("A");
	        list.add(item);
	    }
	    ServerSession.addQuoteEntries(list);
	    return list;
	}

	private boolean isAShareCode(String code){
		// Example: "SH.600000" passes; "SH.12" fails on length, and "HK.00700" fails on prefix.
		return code.length()>=6&&(code.startsWith("SH.")||code.startsWith("SZ."));
	}
	protected void initConfig() {
		// Streaming is used only for a streaming user; otherwise quotes are fetched over
		// HTTP.
		streamEnabled = MQS.isStreamingUser();
		title=MQS.appResources.getString(R.string.ashare_quote);
	}
	/**
	 * Maps the placeholders "-" and "--" to ""; any other value, null included, comes back
	 * unchanged.
	 */
	private String blankIfDash(String s) {
		if (s != null && (s.equals("-") || s.equals("--"))) {
			return "";
		}
		return s;
	}

	/**
	 * 返回codeParts[1]中第一个逗号之后的部分，没有逗号时返回整段
	 */
	private String getDisplayName() {
		// Returns "" when codeParts is null or its second entry is empty; parseQuoteResponse uses
		// the result as the update time of BMP A-share items.
		if (codeParts != null && !TextUtils.isEmpty(codeParts[1])) {
			if (codeParts[1].contains(",")) {
				return codeParts[1].substring(codeParts[1].indexOf(",") + 1);
			} else {
				return codeParts[1];
			}
		}
		return "";
	}

	/**
	 * This handler is bound to the looper of the thread that created the fragment. Worker threads
	 * hand each reply over in its message (obj), so parsing and updateQuotes run on that
	 * thread. Codes: 0 is a single snapshot for quoteMap, 1 a list for quoteList, 2 A-share text,
	 * and 2202 JSON in the "Json" bundle entry. Any other code is ignored.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ArrayList<QuoteItem2> list = null;
			switch (msg.what) {
				case 0:
					// The parsers read quoteMap and quoteList from the fields, so each payload is
					// stored before parsing.
					quoteMap = (HashMap<String, String>) msg.obj;
					list = parseSingleSnapshot();
					break;
				case 1:
					quoteList = (ArrayList<Object>) msg.obj;
					list = parseSnapshotList();
					break;
				case 2:

					list = parseAShareResponse((String) msg.obj);
					break;
				case 2202:
					Bundle bundle = msg.getData();
					responseJson = bundle.getString("Json", "");
					list = Util.parseQuoteJson(responseJson);
					break;
				default:
					// Unknown codes return here, so updateQuotes is not called for them.
					return;
			}
			// list can be empty, e.g. when a snapshot list holds fewer than two entries.
			updateQuotes(list);
		}
	};
	@Override
	public void onDataReceived(List<QuoteItem> newData) {
		for (QuoteItem item : newData) {
			if (item instanceof QuoteGroup) {
				QuoteGroup group = (QuoteGroup) item;
				ArrayList<QuoteItem2> quoteItemList = parseQuoteResponse(group);
				updateQuotes(quoteItemList);
			}
		}
	}

	/**
	 * Left empty; HTTP replies are handled by handler instead.
	 */
	@Override
	public void onMessage(Message msg) {
	}

	/**
	 * Builds items from a multi-code HTTP reply. With fewer than two entries in quoteList the
	 * result is empty but is still passed to addQuoteEntries. Each item gets quote type "D" and
	 * the exchange text as its update time.
	 */
	private ArrayList<QuoteItem2> parseSnapshotList() {
		ArrayList<QuoteItem2> result = new ArrayList<QuoteItem2>();

		if (quoteList.size() > 1) {
			String exchange = (String) quoteList.get(0);
			ArrayList<HashMap> response = (ArrayList<HashMap>) quoteList.get(1);

			for (HashMap<String, String> tempMap : response) {
				QuoteItem2 quote = new QuoteItem2();

				if (tempMap.containsKey("code") && tempMap.get("code") != null)
					try {
						// Integer.parseInt drops leading zeros, e.g. "00700" becomes "700"; codes
						// that are not plain integers are kept as given.
						String removePrefix = Integer.parseInt(tempMap.get("code")) + "";
						quote.setCode(removePrefix);
					} catch (NumberFormatException e) {
						quote.setCode(tempMap.get("code"));
					}

				if (tempMap.containsKey("nominal") && tempMap.get("nominal") != null) {
					try {
						// Thousands separators are removed first, so "1,234.5" parses as 1234.5;
						// text that still fails to parse is stored raw.
						String n = tempMap.get("nominal").replaceAll(",", "");
						quote.setNominal(StockFormatter.formatDecimal(3, Double.parseDouble(n)));
					} catch (NumberFormatException e) {
						quote.setNominal(tempMap.get("nominal"));
					}
				}

				if (tempMap.containsKey("previousclose") && tempMap.get("previousclose") != null) {
					try {
						String prevcls = tempMap.get("previousclose").replaceAll(",", "");
						quote.setPrevClose(StockFormatter.formatDecimal(3, Double.parseDouble(prevcls)));
					} catch (NumberFormatException e) {
						quote.setPrevClose(tempMap.get("previousclose"));
					}
				}

				if (tempMap.containsKey("stknametc") || tempMap.containsKey("stknamesc") || tempMap.containsKey("stknameeng"))
					quote.setName(blankIfDash(MQS.pickLocalizedNameThree(tempMap.get("stknametc"), tempMap.get("stknamesc"), tempMap.get("stknameeng"))));


				if (tempMap.containsKey("stknametc")) {
					quote.setNameTc(blankIfDash(tempMap.get("stknametc")));
				}

				if (tempMap.containsKey("stknamesc")) {
					quote.setNameSc(blankIfDash(tempMap.get("stknamesc")));
				}

				if (tempMap.containsKey("stknameeng")) {
					quote.setNameEng(blankIfDash(tempMap.get("stknameeng")));
				}

				if (tempMap.containsKey("currency")) {
					quote.setCurrency(blankIfDash(tempMap.get("currency")));
				}
				if (tempMap.containsKey("lotsize")) {
					quote.setLotSize(blankIfDash(tempMap.get("lotsize")));
				}
				if (tempMap.containsKey("spreadtbltype")) {
					quote.setSpreadType(blankIfDash(tempMap.get("spreadtbltype")));
				}

				if (tempMap.containsKey("perchg")) {
					String perchg = StockFormatter.formatChange(tempMap.get("perchg"));

					// The formatted text is wrapped only in parentheses, with no "%" added, unlike
					// the A-share and streaming paths.
					if (!perchg.equals(""))
						perchg = "(" + perchg + ")";

					quote.setChangePercent(perchg);
				}

				if (tempMap.containsKey("chg")) {
					quote.setChange(StockFormatter.formatChange(tempMap.get("chg")));
				}
				quote.setQuoteType("D");
				quote.setUpdateTime(exchange);
				result.add(quote);
			}
		}
		ServerSession.addQuoteEntries(result);
		return result;
	}

	/**
	 * Builds a one-item list from quoteMap. Unlike parseSnapshotList, numbers that fail to parse
	 * become "" rather than the raw text, and the snapshot letter and quote count are also written
	 * to ServerSession.
	 */
	private ArrayList<QuoteItem2> parseSingleSnapshot() {
		ArrayList<QuoteItem2> result = new ArrayList<QuoteItem2>();
		QuoteItem2 quote = new QuoteItem2();

		if (quoteMap.containsKey("code") && quoteMap.get("code") != null) {
			try {
				// Leading zeros are dropped as in parseSnapshotList, but a non-integer code
				// becomes "".
				String removePrefix = Integer.parseInt(quoteMap.get("code")) + "";
				quote.setCode(removePrefix);
			} catch (NumberFormatException e) {
				quote.setCode("");
			}
		}

		if (quoteMap.containsKey("nominal") && quoteMap.get("nominal") != null) {
			try {
				quote.setNominal(StockFormatter.formatDecimal(3, Double.parseDouble(quoteMap.get("nominal"))));
			} catch (NumberFormatException e) {
				quote.setNominal("");
			}
		}

		if (quoteMap.containsKey("prevcls") && quoteMap.get("prevcls") != null) {
			try {
				quote.setPrevClose(StockFormatter.formatDecimal(3, Double.parseDouble(quoteMap.get("prevcls"))));
			} catch (NumberFormatException e) {
				quote.setPrevClose("");
			}
		}

		if (quoteMap.containsKey("ask") && quoteMap.get("ask") != null) {
			try {
				quote.setAsk(StockFormatter.formatDecimal(3, Double.parseDouble(quoteMap.get("ask"))));
			} catch (NumberFormatException e) {
				quote.setAsk("");
			}
		}

		if (quoteMap.containsKey("bid") && quoteMap.get("bid") != null) {
			try {
				quote.setBid(StockFormatter.formatDecimal(3, Double.parseDouble(quoteMap.get("bid"))));
			} catch (NumberFormatException e) {
				quote.setBid("");
			}
		}

		if (quoteMap.containsKey("name") || quoteMap.containsKey("nameeng"))
			quote.setName(blankIfDash(MQS.pickLocalizedNameTwo(quoteMap.get("name"), quoteMap.get("nameeng"))));

		if (quoteMap.containsKey("name")) {
			// Only the second test decides: any language other than sc stores the name as
			// traditional, and sc stores it as simplified.
			if (MQS.isLanguage("tc") || (!MQS.isLanguage("sc"))) {
				quote.setNameTc(blankIfDash(quoteMap.get("name")));
			} else {
				quote.setNameSc(blankIfDash(quoteMap.get("name")));
			}
		}

		if (quoteMap.containsKey("nameeng")) {
			quote.setNameEng(blankIfDash(quoteMap.get("nameeng")));
		}

		if (quoteMap.containsKey("currency")) {
			quote.setCurrency(blankIfDash(quoteMap.get("currency")));
		}
		if (quoteMap.containsKey("lot")) {
			quote.setLotSize(blankIfDash(quoteMap.get("lot")));
		}
		if (quoteMap.containsKey("spreadtype")) {
			quote.setSpreadType(blankIfDash(quoteMap.get("spreadtype")));
		}
		if (quoteMap.containsKey("perchg")) {
			String perchg = StockFormatter.formatChange(quoteMap.get("perchg"));

			if (!perchg.equals(""))
				perchg = "(" + perchg + ")";
			quote.setChangePercent(perchg);
		}
		String snapshot = quoteMap.get("snapshot");
		// Only the first letter of snapshot is kept, upper-cased, e.g. "delay" gives "D"; without
		// a snapshot value the item's type is null while the session flag falls back to "D".
		quote.setQuoteType(snapshot != null && snapshot.length() > 0 ? snapshot.substring(0, 1).toUpperCase() : null);
		ServerSession.setSnapshotFlag(snapshot != null && snapshot.length() > 0 ? snapshot.substring(0, 1).toUpperCase() : "D");
		if (quoteMap.containsKey("quotecount")) {
			// The count is stored both on the item and in the session.
			quote.setQuoteCount(quoteMap.get("quotecount"));
			ServerSession.setQuoteCount(quoteMap.get("quotecount"));
		}
		if (quoteMap.containsKey("chg")) {
			quote.setChange(StockFormatter.formatChange(quoteMap.get("chg")));
		}

		if (quoteMap.containsKey("timestamp")) {
			quote.setUpdateTime(StockFormatter.formatTimestamp(quoteMap.get("timestamp")));
		}

		result.add(quote);
		ServerSession.addQuoteEntries(result);

		return result;
	}

	/**
	 * Turns a streamed QuoteGroup into one item per field entry. Values arrive typed: the lot size
	 * as Long, prices and changes as Double, names, currency and fields 201 and 311 as String; a
	 * value of another type makes its cast throw ClassCastException.
	 */
	private ArrayList<QuoteItem2> parseQuoteResponse(QuoteGroup group) {
		ArrayList<QuoteItem2> result = new ArrayList<>();

		for (QuoteField field : group.getFields()) {
			String code = field.getCode();
			Map<String, Object> fieldData = field.getValues();

			QuoteItem2 quote = new QuoteItem2();
			quote.setCode(code);

			if (fieldData.containsKey("2"))
				quote.setName(MQS.pickLocalizedNameThree(
						(String) fieldData.get("2") ,
						(String) fieldData.get("3") ,
						(String) fieldData.get("4")));

			if (fieldData.containsKey("2")) {
				quote.setNameTc(fieldData.get("2") == null ? "" : (String) fieldData.get("2"));
			}
			if (fieldData.containsKey("3")) {
				quote.setNameSc(fieldData.get("3") == null ? "" : (String) fieldData.get("3"));
			}
			if (fieldData.containsKey("4")) {
				quote.setNameEng(fieldData.get("4") == null ? "" : (String) fieldData.get("4"));
			}
			if (fieldData.containsKey("84")) {
				quote.setLotSize(fieldData.get("84") == null ? "" : String.valueOf((Long) fieldData.get("84")));
			}
			if (fieldData.containsKey("85")) {
				// Unlike the text path, a short or null currency gives "" rather than a space.
				quote.setCurrency((fieldData.get("85") == null || ((String) fieldData.get("85")).length() < 3) ? "" : ((String) fieldData.get("85")).substring(0,3));
			}
			// Spread type is the streamed value plus one, e.g. "0" becomes "1"; the text path
			// stores field 201 unchanged, and a non-integer value throws NumberFormatException.
			if (fieldData.containsKey("201") && fieldData.get("201") != null) quote.setSpreadType((1 + Integer.parseInt((String) fieldData.get("201"))) + "");
			if (fieldData.containsKey("311")) {
				quote.setField311Value(fieldData.get("311") == null ? "0" : (String) fieldData.get("311"));
			}

			if (fieldData.containsKey("34")) {
				quote.setNominal(fieldData.get("34") == null ? "" : StockFormatter.formatDecimal(3, (double) fieldData.get("34")));
			}
			if (fieldData.containsKey("52")) {
				quote.setAsk(fieldData.get("52") == null ? "" : StockFormatter.formatDecimal(3, (double) fieldData.get("52")));
			}
			if (fieldData.containsKey("53")) {
				quote.setBid(fieldData.get("53") == null ? "" : StockFormatter.formatDecimal(3, (double) fieldData.get("53")));
			}
			if (fieldData.containsKey("40")) {
				// A positive change gets a leading "+" before the formatted number; zero and
				// negatives get no added sign.
				quote.setChange(fieldData.get("40") == null ? "" : (double) fieldData.get("40") > 0 ? "+" + StockFormatter.formatDecimal(3, (double) fieldData.get("40")) : StockFormatter.formatDecimal(3, (double) fieldData.get("40")));
			}
			if (fieldData.containsKey("36")) {
				quote.setChangePercent(fieldData.get("36") == null ? "" : "(" + StockFormatter.formatDecimal(3, (Double) fieldData.get("36")) + "%)");
			}
			// SH./SZ. codes get type "B" and the display name as update time only when the A-share
			// type is ASHARE_BMP; all other codes get "S" and no update time.
			if (isAShareCode(code)&& MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP) {
			    quote.setQuoteType("B");
				quote.setUpdateTime(getDisplayName());
			}else{
				quote.setQuoteType("S");
			}
			result.add(quote);
		}
		ServerSession.addQuoteEntries(result);

		return result;
	}

	//直接查询A股
	private void sendSearchRequest(final List<String> codeList,final List<String> fieldIdList) {
		// Host, token and domain are read on the calling thread, before the worker starts.
		String serverHost = ServerSession.sessionParams.get("ccds");
		String token    = ServerSession.sessionParams.get("authToken");
		String domain = ServerSession.brokerDomain;
		// Fields 201 and 311 are appended to the caller's own list, so the list passed in grows by
		// two on each call and keeps them afterwards.
		fieldIdList.add("201");
		fieldIdList.add("311");
		new Thread() {
			@Override
			public void run() {
				String codes = joinCodes(codeList);
				String fieldids = joinCodes(fieldIdList);
				// This runs off the calling thread. Each reply travels in its own message 2.
				handler.obtainMessage(2, HttpHelper.getLines("https://"+serverHost+"/"+domain+"/StreamServer/QuoteSearchServlet?code="+ codes+"&fieldid="+fieldids+"&token="+token).toString()).sendToTarget();
			}
		}.start();

	}
	/**
	 * Handles codes accepted by Util.isQuoteServerCode. Without streaming it fetches over HTTP on
	 * a new thread, posting a single code's reply as message 0 and several codes' reply as message
	 * 1. With streaming it subscribes instead; fieldIdList is used only for that, and isSingle
	 * only on the HTTP path.
	 */
	private void sendQuoteRequest4(List<String> codeList,final List<String> fieldIdList,final boolean isSingle) {
		if (!streamEnabled) {
			if (isSingle){
				// When isSingle is true only the first code is requested; any others are ignored.
				final String singleCode = codeList.get(0);
				lang = "";
				// The worker thread reads this field: "schi" for simplified Chinese, "chi"
				// otherwise.
				lang = MQS.isLanguage("sc") ? "schi" : "chi";
				new Thread() {
					public void run() {
						StringBuffer sb = ServerSession.httpGetString(ServerSession.quoteUrl + "?LOGIN_TIMESTAMP=" + ServerSession.loginTimestamp + "&code=" + singleCode + "&lang=" + lang + "&feed=true");
						handler.obtainMessage(0, quoteMapParser.parseStringMap(sb.toString())).sendToTarget();
					}
				}.start();
			}else {
				requestQuery = "?code=";

				for (String symbol : codeList) {
					requestQuery += symbol + ",";
				}
				// Drops the trailing comma, e.g. codes ["1","5"] give "?code=1,5".
				requestQuery = requestQuery.substring(0, requestQuery.length() - 1);
				new Thread() {
					@Override
					public void run() {
						handler.obtainMessage(1, quoteListParser.parseMultiQuote(ServerSession.fetchUrlWithBrace(MQS.appResources.getString(R.string.portfolio_dl) + requestQuery))).sendToTarget();
					}
				}.start();
			}
		} else{
			// Nothing is subscribed while the session is not ready; the call is only logged.
			if (!ServerSession.isSessionReady()) {
				AppLog.debug(1,this + "sendRequest()");
				return;
			}
			// This fragment is recorded as MQS.currentFragment before the subscription is made.
			MQS.currentFragment=this;

			StreamingManager.client.getQuoteService().subscribe("1",codeList,fieldIdList,"2");
		}
	}


	/**
	 * Does nothing without streaming or without a ready session; any exception from the
	 * unsubscribe call is printed and swallowed.
	 */
	public void unsubscribe(List<String> codeList,List<String> fieldIdList){
		if (streamEnabled) {
			if (!ServerSession.isSessionReady()) {
				AppLog.debug(1, this + "removeRequest()");
				return;
			}

			try {
				StreamingManager.client.getQuoteService().unsubscribe(codeList,fieldIdList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//将代码分为三组：0 行情服务器代码，1 A股代码，2 其余代码
	private List<List<String>> splitByMarket(List<String> codeList){
		List<List<String>> list = new ArrayList<>();
		List<String> tmpList = new ArrayList<>();
		List<String> aShareList = new ArrayList<>();
		List<String> hkList = new ArrayList<>();
		if (codeList != null) {
			for (String code : codeList) {
				// The A-share test runs first, so an SH./SZ. code never reaches
				// Util.isQuoteServerCode.
				if (isAShareCode(code)){
					aShareList.add(code);
				}else if (Util.isQuoteServerCode(code)){
					tmpList.add(code);
				}else{
					hkList.add(code);
				}
			}
		}
		// The order is fixed because requestQuotes reads the groups by index; a null codeList
		// yields three empty lists.
		list.add(tmpList);
		list.add(aShareList);
		list.add(hkList);
		return list;
	}

	/**
	 * Each non-empty group is sent on its own, so one call can bring up to three asynchronous
	 * replies and as many updateQuotes calls, in no fixed order. The same fieldIdList goes to the
	 * first two groups, and sendSearchRequest then adds 201 and 311 to it.
	 */
	public void requestQuotes(List<String> codeList,List<String> fieldIdList,boolean isSingle) {
		List<List<String>> codes = splitByMarket(codeList);
		List<String> tmpCodes = codes.get(0);
		List<String> aShareCodes = codes.get(1);
        List<String> hkList = codes.get(2);
		if (tmpCodes.size()>0) {
			sendQuoteRequest4(tmpCodes,fieldIdList,isSingle);
		}
		if (aShareCodes.size()>0) {
			sendSearchRequest(aShareCodes,fieldIdList);
		}
		// The handler is passed along so this group's reply can be posted back to it.
		if (hkList.size()>0) Util.requestQuoteJson(hkList, getActivity(), handler);
	}
	/**
	 * 将传递过来的list集合转换成字符并用逗号分割
	 */
	private String joinCodes(List<String> codeList){
		// Example: ["a","b","c"] gives "a,b,c", with no separator before the first code; a null or
		// empty list gives "".
		String codes="";
		if (codeList!=null&&codeList.size()>0){
			for (int i = 0; i < codeList.size(); i++) {
				codes = (i == 0 ? new StringBuilder().append(codes) : new StringBuilder().append(codes).append(",")).append(codeList.get(i)).toString();
			}
		}
		return codes;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public abstract void refreshView();
	/**
	 * Called from handler and from onDataReceived with each parsed list, which may be empty.
	 */
	public abstract void updateQuotes(ArrayList<QuoteItem2> result);
}
