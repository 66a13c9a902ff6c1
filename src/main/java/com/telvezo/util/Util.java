/*
 * Static helpers for a trading client: they format and parse numbers and dates, step and check
 * order prices against tick-size ladders and quantities against lot sizes, choose the account code
 * shown in text views, parse quote and JSON responses, and probe the device for network, GPS,
 * cameras, storage and root. Price stepping depends on parseSpreadTable, which rebuilds
 * serverSpreadLadders from a server response, falls back to a copy cached in preferences, and last
 * of all sets useDefaultSpreadTable so the built-in table is read instead. The Cached price
 * methods read the fixed sehkTickSizeTable instead. Account and URL helpers read and write shared
 * ServerSession fields, and buildSecurityCode fills fullCodeMap, which fetchSecurityInfo later
 * uses to turn built codes back into exchange-dot-code form. Network work runs on new threads and
 * reports back through a Handler message, and the block of one-line methods near the end forwards
 * to these helpers under other names.
 */
package com.telvezo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.android.MyApplication;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Order;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.IPOStockStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.ticket.globalsearch.ResponseJson;
import com.telvezo.ticket.globalsearch.Securities;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import json.JsonArray;
import json.JsonObject;
import app.net.DownloadTask;
import app.net.HttpHelper;
import quote.QuoteItem2;
import app.server.ServerSession;
import app.trade.TradeStorage;
import ui.trade.RtnMessages;

import org.json.JSONException;

import app.quote4.AppLogger;
import app.quote4.Digest;
import app.quote4.TradeConfig;

/*
 * General helper functions.
 */
public class Util {

	/**
	 * Used only to compare BigDecimal remainders after rounding to three places; with no integer
	 * digit in the pattern, zero formats as ".000", and a remainder of 0.0004 also becomes ".000".
	 */
	private static final NumberFormat tickFormat = new DecimalFormat(".000");
	/**
	 * Built-in ladders, read by the non-Cached price methods only while useDefaultSpreadTable is
	 * true.
	 */
	private static final TickSizeTable defaultTickSizeTable = new TickSizeTable();
	/**
	 * Set to true by parseSpreadTable when neither the response nor the cached copy can be parsed,
	 * and set back to false by any successful parse.
	 */
	private static boolean useDefaultSpreadTable = false;
	/**
	 * Cleared and refilled by each parseSpreadTable call; a parse that fails part way can leave it
	 * holding only the rows read before the failure.
	 */
	private static final ArrayList<TickSizeLadder> serverSpreadLadders = new ArrayList<TickSizeLadder>();
	/**
	 * Keyed by the int code passed to getStockInfo and hasStockInfo; the int is autoboxed to
	 * Integer for the lookup.
	 */
	private static Map<Integer,StockInfoStruct> stockInfoMap = new HashMap<Integer, StockInfoStruct>();
	private static final String TAG = "Util";
	/**
	 * Two fixed decimals with grouping, e.g. 1234.5 gives "1,234.50".
	 */
	private static final NumberFormat priceFormat = new DecimalFormat("#,##0.00");
	/**
	 * Serves both as a formatter (1234.5 gives "1,234.500") and as the parser for grouped price
	 * strings in formatParsedPrice and parseGroupedDouble.
	 */
	private static final NumberFormat threeDecimalGroupedFormat = new DecimalFormat("#,##0.000");
	private static final NumberFormat threeDecimalFormat = new DecimalFormat("#0.000");
	/**
	 * Rounds to a whole number with DecimalFormat's default HALF_EVEN mode, so 2.5 gives "2" and
	 * 3.5 gives "4".
	 */
	private static final NumberFormat groupedWholeNumberFormat = new DecimalFormat("#,###");
	private static final NumberFormat integerFormat = new DecimalFormat("#,##0");
	private static final SimpleDateFormat dateWeekdayFormat = new SimpleDateFormat("yyyy/MM/dd(EEE) hh:mm");
	/**
	 * The fourteen-digit stamp layout parsed by convertTimestampDate and
	 * formatTimestampWithWeekday, e.g. "20130322125800".
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public static Map<String, DownloadTask> quoteDataMap = new HashMap<String, DownloadTask>();

	public static List<IPOStockStruct> ipoStocks = new ArrayList<IPOStockStruct>();

	public static BidAskTicketForQuoteFM bidAskTicket;

	public static BidAskChinaTicketForQuoteFM bidAskChinaTicket;

	public static Map<String, String> settingsMap = new HashMap<String, String>();
	/**
	 * Used only as a parser by the String-taking format helpers; the six digits in the pattern do
	 * not limit how many fraction digits parse reads.
	 */
	private static final NumberFormat sixDecimalFormat = new DecimalFormat("#0.000000");
	/**
	 * The percent pattern multiplies by 100, so 0.6312 gives "63.12%".
	 */
	private static final NumberFormat percentFormat = new DecimalFormat("#,##0.00%");
	private static final NumberFormat fourDecimalFormat = new DecimalFormat("#,##0.0000");
	private static final NumberFormat twoDecimalFormat = new DecimalFormat("#0.00");
	private static final NumberFormat wholeNumberFormat = new DecimalFormat("#,###");
	/**
	 * The fixed ladders read by getLowerTickPriceCached, isPriceOnTickGridCached and
	 * getHigherTickPriceCached, whatever parseSpreadTable has loaded.
	 */
	private static final SehkTickSizeTable sehkTickSizeTable = new SehkTickSizeTable();
	public static String cacheDirectory = "ngbss/Cache/";
	/**
	 * Filled by buildSecurityCode with built code to "exchange.secId" pairs and read by
	 * resolveFullCode.
	 */
	public static Map<String, String> fullCodeMap = new HashMap<String, String>();

	private static final String[] rootPaths = { "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/xbin/", "/cache", "/data", "/dev" };
	/**
	 * Mount points that hasWritableSystemPath checks for a read-write option.
	 */
	private static final String[] systemPaths = { "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc" };
	
	/**
	 * Looks the argument up as a string resource name and returns its localized text; when
	 * getIdentifier finds nothing it returns 0 and the name itself is returned.
	 */
	public static String getLocalizedString(String paramString, Context paramContext) {
		int resId = paramContext.getResources().getIdentifier(paramString, "string", paramContext.getPackageName());
		if (resId > 0) {
			return paramContext.getResources().getString(resId);
		} else {
			return paramString;
		}
	}

	/**
	 * A null context or no active network gives false; otherwise the active network's own
	 * availability flag is returned.
	 */
	public static boolean isNetworkAvailable(Context paramContext) {
		if (paramContext != null) {
			ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext.getSystemService("connectivity");
			NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
			if (localNetworkInfo != null) {
				return localNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Starts from the global exchange colour and replaces it only when a colour resource named
	 * "exchange_color_" plus the exchange exists, e.g. "HKG" looks for exchange_color_HKG.
	 */
	public static int getExchangeColor(String exchange, Context context) {
		int color = context.getResources().getColor(R.color.exchange_color_Global);//default
		int colorId = context.getResources().getIdentifier("exchange_color_"+ exchange, "color", context.getPackageName());
		if(colorId > 0) {
			color = context.getResources().getColor(colorId);
		}
		return color;
	}

	/**
	 * An order counts as active only when its status is in none of the three TradeConfig code
	 * sets; the same test as isActiveOrderStatus applied to getStatus().
	 */
	public static boolean isOrderActive(OrderStruct paramOrderStruct) {
		return (!TradeConfig.flagCodes.contains(paramOrderStruct.getStatus())) && (!TradeConfig.cnCodes.contains(paramOrderStruct.getStatus())) && (!TradeConfig.statusCodes.contains(paramOrderStruct.getStatus()));
	}

	/**
	 * Same lookup as getLocalizedString but with a "filter_" prefix on the resource name; the bare
	 * argument is returned when no such resource exists.
	 */
	public static String getFilterString(String str, Context paramContext) {
		int resId = paramContext.getResources().getIdentifier("filter_" + str, "string", paramContext.getPackageName());
		if (resId > 0) {
			return paramContext.getResources().getString(resId);
		} else {
			return str;
		}
	}

	/*
	 * Check whether the status code indicate an active order.
	 * 
	 * @param paramString status code
	 * 
	 * @return return true if it is an active order.
	 */
	public static boolean isActiveOrderStatus(String paramString) {
		return (!TradeConfig.flagCodes.contains(paramString)) && (!TradeConfig.cnCodes.contains(paramString)) && (!TradeConfig.statusCodes.contains(paramString));
	}

	/** Price format */
	public static String formatPrice(double paramDouble) {
		return priceFormat.format(paramDouble);
	}

	/**
	 * Is the code in the recent list?
	 * 
	 * @param paramString
	 * @return boolean
	 */
	public static boolean isSpecialStockCode(String paramString) {
		// Membership test against ServerSession.supportedExchanges; the whole argument is compared
		// as one string.
		return ServerSession.supportedExchanges.contains(paramString);
	}

	/** Reformat a grouped three-decimal number string as a price */
	public static String formatParsedPrice(String paramString) {
		// DecimalFormat.parse reads from the start of the string and stops at the first character
		// it cannot use, so "1,234.567" gives 1234.567 and is reformatted as "1,234.57".
		try {
			double value = threeDecimalGroupedFormat.parse(paramString).doubleValue();
			return formatPrice(value);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Reached only after a ParseException, e.g. for text that does not start with a number.
		return "";
	}

	/**
     * check whether the price is available according the spread table.
     *
     * Take 2 cases to be invalid:
     *    1. the price is outside the price range of the spread table
     *    2. the price is not on the tick grid
     *
     * @param type
     *            price spread table id
     * @param price
     *            the price to check.
     * @return boolean
     */
	public static boolean isPriceOnTickGrid(int type, double price) {
		boolean result = false;

		// Check for minimum tick size limits
		if (price < 0.01 || price >= 10000.0) {
			return false;
		}

		// Use the default table when the server spread table could not be loaded
		ArrayList<TickSizeLadder> spreadLadders;
		// The flag chooses the ladder set for this whole call, so a parseSpreadTable run on
		// another thread between two price calls can change which table they use.
		if (useDefaultSpreadTable){
			spreadLadders = defaultTickSizeTable.ladders;
		} else {
			spreadLadders = serverSpreadLadders;
		}
		
		// A non-positive spread code is logged and the price is accepted, so callers with no
		// spread code are not blocked.
		if (type <= 0) {
			result = true;
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "isValidPrice: Unable to found spread, spreadCode===" + type);
			}
			return result;
		}
		TickSizeLadder table = null;
		// get the spread table by its id
		for (TickSizeLadder ladder : spreadLadders) {
			if (ladder.tableId == type) {
				table = ladder;
				break;
			}
		}
		// Log error instead of crashing
		if (table == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "isValidPrice: table.type() != spreadCode(" + type + ")");
			}
			// An unknown spread code is accepted rather than rejected, matching the type <= 0
			// case.
			return true;
		}
		// check the price grid against the maximum price grid
		TickSizeBand band = null;
		// Bands are expected in ascending price order, since only the last band's upper bound and
		// the first band's lower bound are checked.
		if (price > table.bands.get(table.bands.size() - 1).upperPrice) {// >max grid
			result = false;
		} else if (price < table.bands.get(0).lowerPrice) {// < minimum grid
			result = false;
		} else {
            BigDecimal tickStep = new BigDecimal(Double.toString(table.bands.get(0).step));
            BigDecimal remainder = new BigDecimal(0);
			BigDecimal priceValue = new BigDecimal(Double.toString(price));
            // Pick the band where the price lies between its lower and upper bound.
            for (TickSizeBand candidate : table.bands) {
                if (candidate.lowerPrice <= price && price < candidate.upperPrice) {
                    band = candidate;
                    break;
                }
            }
            if (band != null) {
                tickStep = new BigDecimal(Double.toString(band.step));
                // BigDecimals are built from Double.toString so decimal steps stay exact; e.g.
                // band 10.00 to 20.00 with step 0.02: 10.04 minus 10.00 leaves 0.00 and passes,
                // while 10.03 leaves 0.01 and fails.
                remainder = priceValue.subtract(new BigDecimal(Double.toString(band.lowerPrice))).remainder(tickStep);
                // A remainder that rounds to the step at three places counts as zero, e.g. 0.0499
                // against step 0.05 both format as ".050".
                if (tickFormat.format(remainder.doubleValue()).equals(tickFormat.format(band.step)))
                    remainder = new BigDecimal("0.0");
            }
			// Apart from the case above, the remainder must be exactly zero, so a price such as
			// 10.0001 fails.
			result = remainder.doubleValue() == 0.0 ? true : false;
		}
		return result;
	}

	 /** Format integer */
    public static String formatInteger(double paramDouble) {
        return integerFormat.format(paramDouble);
    }
	/**
	 * Valid Quantity: the total quantity should be divisible by the lot size.
	 * @param totalVolume total quantity
	 * @param lot lot size
	 * @return true or false
	 */
	public static boolean isValidQty(int totalVolume, int lot) {
		// Zero or negative totals fail; a missing lot size (zero or below) is logged and any
		// positive total passes; otherwise the total must be a whole number of lots, e.g. 1500
		// with lot 500 passes and 1200 fails.
		boolean result = false;
		if (totalVolume <= 0) {
			result = false;
		} else if (lot <= 0) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "isValidQty: Invalid lot size:" + lot);
			}
			result = true;
		} else {
			result = totalVolume % lot == 0;
		}
		return result;
	}
	
	 /** Format whole number  */
    public static String formatWholeNumber(double paramDouble) {
        return wholeNumberFormat.format(paramDouble);
    }
    
	/**
     * Runs the "mount" command and returns its output, one mount point
     * per line.
     *
     * @return
     *    the lines of the output, or null if it could not be read.
     */
    private static String[] readMountLines() {
        // Runs the shell "mount" command; hasWritableSystemPath reads its output for mount
        // options.
        String mounts = "mount";
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec(mounts);
            InputStream inputStream = process.getInputStream();
            if (inputStream == null) {
                return null;
            }
            Scanner scanner = new Scanner(inputStream);
            // The "\A" delimiter makes the whole output a single token, which is then split into
            // lines.
            scanner.useDelimiter("\\A");
            try {
                // Empty output leaves no token, so next() throws NoSuchElementException, which
                // ends in a null return.
                return scanner.next().split("\n");
            } finally {
                scanner.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (NoSuchElementException ne) {
            ne.printStackTrace();
        } finally {
            if (process != null) {
                // The process is destroyed on every path, including after a successful read.
                process.destroy();
            }
        }
        return null;
    }

    /** Format Four Decimal  */
    public static String formatFourDecimals(double paramDouble) {
        return fourDecimalFormat.format(paramDouble);
    }

    /**
     * Set the security name for the current language. As some code, stock names are missing.
     *
     * @param paramStockSymbolStruct
     * @return boolean true if failed to get a stock name.
     */
    public static boolean ensureSecurityNameSet(QuoteItem2 item) {
        // Returns true (no name found) for a null item, a blank code after trimming, or no name in
        // the chosen language; getCode() must not be null because it is trimmed.
        String name = null;
        boolean result = true;
        if (item == null) return result;
        String symbol = item.getCode().trim();
        // "sc" is tested before "tc"; any other language uses the English name.
        if (MQS.isLanguage("sc")) {
            name = item.getScName();// Simplified Chinese name
        } else if (MQS.isLanguage("tc")) {
            name = item.getTcName();// Traditional Chinese name
        } else {
            name = item.getName();//English name
        }

        // An existing display name is left unchanged when the chosen language has no name.
        if (name != null) {
            item.setDisplayName(name);
        }
        result = (!symbol.equals("") && name != null) ? false : true;
        return result;
    }
    
    /** Format Four Decimal from string */
    public static String formatFourDecimalString(String paramString) {
        // "---" is returned when the text cannot be parsed, otherwise four rounded decimals, e.g.
        // "1.23456" gives "1.2346".
        String str = "---";
        try {
            double result = sixDecimalFormat.parse(paramString).doubleValue();
            str = fourDecimalFormat.format(result);
        } catch (ParseException localParseException) {
        }
        return str;
    }
    
	public static void restoreSelectedCodeText(TextView codeView, AtomicBoolean refreshFlag) {
        String codeText = "---";
        if (codeView == null)
            return;
        // With no view or no account list nothing changes, and refreshFlag is not set either.
        if ((ServerSession.accountIds == null) || (ServerSession.accountIds.size() <= 0))
            return;
        // The flag is set to true only once a non-empty account list exists, and before the view's
        // text changes.
        if (refreshFlag != null) {
            refreshFlag.set(true);
        }
        // Choice order: selectedAccount when it is in accountIds, else clientCode without a list
        // check; then clientCode when listed; then the only entry when there is exactly one;
        // otherwise "---".
        if (!Util.isEmptyOrPlaceholder(ServerSession.selectedAccount)) {
            codeText = ServerSession.selectedAccount;
            if (ServerSession.accountIds.indexOf(ServerSession.selectedAccount) < 0) {
                codeText = ServerSession.clientCode;
                ServerSession.accountIds.indexOf(ServerSession.clientCode);
            }
        } else if (!Util.isEmptyOrPlaceholder(ServerSession.clientCode) && ServerSession.accountIds.contains(ServerSession.clientCode)) {// default to clientCode
            codeText = ServerSession.clientCode;
        } else if (ServerSession.accountIds.size() == 1) {
            codeText = ServerSession.accountIds.get(0);
        }
        codeView.setText(codeText);
    }

    /** Format Two Decimal from String*/
    public static String formatTwoDecimalString(String paramString) {
        // "---" is returned for unparseable text, otherwise two rounded decimals, e.g. "12.3456"
        // gives "12.35".
        String str = "---";
        try {
            double result = sixDecimalFormat.parse(paramString).doubleValue();
            str = twoDecimalFormat.format(result);
        } catch (ParseException localParseException) {
        }
        return str;
    }
    
    /** Show Jailbroken dialog in Login page & SplashScreen */
    public static void showJailbrokenDialog(String errorText, String titleText, final Context paramContext) {
        // The dialog cannot be dismissed by back or outside touches; its only button ends the app.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(paramContext);
        dlgBuilder.setTitle(titleText);
        dlgBuilder.setMessage(errorText).setCancelable(false).setPositiveButton(paramContext.getResources().getText(R.string.Login_jailbroken_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                // Activities are finished first, then the process is killed; System.exit follows
                // in case the kill has not yet ended the process.
                MyApplication.getInstance().finishAllActivities();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }
    
    /**
     * Format to percent with 2 decimal points e.g. 63% is displayed as "63.00%"
     * @param real value, e.g. 0.005% should be 0.00005
     * @return formated %
     */
    public static String formatPercent(double paramDouble) {
        // The argument is a fraction, not a percentage: 0.6312 gives "63.12%" and 1234.5 gives
        // "123,450.00%".
        return percentFormat.format(paramDouble);
    }

    /** Reset the server urls to their templates */
    public static void resetServerUrls() {
        // Puts the "[DOMAIN]" templates back and empties brokerDomain; setDomain fills the same
        // fields with a real domain.
        ServerSession.brokerDomain = "";
        ServerSession.tradeSocketUrl = "wss://[DOMAIN].broker.example/api";
        ServerSession.imageBaseUrl = "https://[DOMAIN].broker.example/mobile/resources/[DOMAIN]/images/";
        ServerSession.registrationUrl = "https://[DOMAIN].broker.example/mobile/reg/";
        ServerSession.versionFileUrl = "https://[DOMAIN].broker.example/mobile/resources/[DOMAIN]/version.txt";
        ServerSession.imageVersionName = "[DOMAIN]_image_version";
        ServerSession.disclaimerBaseUrl = "https://[DOMAIN].broker.example/mobile/resources/[DOMAIN]/disclaimer/";
    }
    
    public static String formatPercentString(String paramString) {
        // Parses a fraction and shows it through formatPercent, e.g. "0.1234" gives "12.34%";
        // unparseable text gives "---".
        String disProfitAndLoss = "---";
        try {
            double profitAndLoss = sixDecimalFormat.parse(paramString).doubleValue();
            disProfitAndLoss = Util.formatPercent(profitAndLoss);
        } catch (ParseException localParseException) {
        }
        return disProfitAndLoss;
    }
    
    /**
     * Turns a code built by buildSecurityCode back into the "exchange.secId" form it recorded;
     * codes never recorded, including HKG and ASHG ones, come back unchanged.
     */
    private static String resolveFullCode(String originCode) {
        String fullCode = originCode;
        if (fullCodeMap.containsKey(originCode)) {
            fullCode = fullCodeMap.get(originCode);
        }
        return fullCode;
    }

    public static void fetchSecurityInfo(List<String> codeList, final Context context, final Handler handler) {
        String codes = "";
        String url = "";
        // Each code gets a leading comma, e.g. ["A", "B"] builds ",A,B"; the first comma is
        // removed below to give "A,B", and an empty list leaves "".
        for (String code : codeList) {
            String fullCode = Util.resolveFullCode(code);
            codes = codes + "," + fullCode;
        }
        if (codes.length() > 0) {
            codes = codes.replaceFirst(",", "");
        }
        // ServerSession.securityInfoUrl, when set, replaces the default endpoint.
        if (ServerSession.securityInfoUrl.length() == 0) {
            url = "https://api.broker.example/i/sec/info" ;
        } else {
            url = ServerSession.securityInfoUrl;
        }
        final String finalUrl = url;
        final String finalArgument = codes;
        // The token is read now, on the caller's thread, so a token change after this call does
        // not affect the request.
        final String authToken = ServerSession.sessionParams.get("authToken");

        // The HTTP post runs off the calling thread; the result is handed back through the
        // Handler, so handling runs on the Handler's looper thread.
        Thread thread = new Thread() {
            String apiResult;
            @Override
            public void run() {
                // The joined codes go in the form field s and the auth token in d.
                apiResult = HttpHelper.postMessage(finalUrl, "s=" + finalArgument + "&d=" + authToken);
                Message localMessage = Message.obtain();
                Bundle localBundle = new Bundle();
                localBundle.putString("Json", apiResult);
                localMessage.setData(localBundle);
                // Receivers tell this reply apart by what == 2202 and read the raw response from
                // the "Json" bundle key.
                localMessage.what = 2202;
                handler.sendMessageDelayed(localMessage, 0L);
            }
        };
        thread.start();
    }

    /** Format three decimal  */
    public static String formatThreeDecimals(double paramDouble) {
        return threeDecimalGroupedFormat.format(paramDouble);
    }
    
    /**
     * Check whether the client has an active order on the opposite side for the same security
     * that is an auction order or would cross the given price.
     *
     * @param exchange
     *            exchange
     * @param side
     *            order side, B or S
     * @param code
     *            stock code
     * @param price
     *            price
     * @param clientCode
     *            client id
     * @param orderType
     *            order type
     * @return true or false
     */
    public static boolean hasConflictingOrder(String exchange, String side, String code, double price,
                                       String clientCode, String orderType) {
        // For HKG the code is zero-padded to five digits so it matches stored order ids, e.g.
        // "700" gives "HKG00700"; a non-numeric HKG code makes Integer.valueOf throw
        // NumberFormatException.
        String key = exchange + (exchange.equals("HKG") ? String.format("%05d", Integer.valueOf(code)) : code);
        List<Order> tradeOrders = TradeStorage.getOrders();
        double minPrice = 0.0D;
        double maxPrice = 0.0D;

        // No stored orders means nothing can conflict.
        if (tradeOrders.size() == 0)
            return false;
        for (int i = 0; i < tradeOrders.size(); i++) {
            Order order = tradeOrders.get(i);
            String buysell = order.getOrderSide();// B or S
            String stockCode = order.getExchangeId() + order.getSecId();
            // Each order's price string must parse as a double, or NumberFormatException ends the
            // check.
            double orderPrice = Double.parseDouble(order.getPrice());
            String orderClientCode = order.getClientId();
            String orderStatus = order.getStatus();
            int quantity = order.getOsQty();
            String existingOrderType = order.getOrderType();// A or L;
            // Orders with status F, CN or Rej are skipped; every other status is treated as live.
            if ((orderStatus.equals("F")) || (orderStatus.equals("CN")) || (orderStatus.equals("Rej"))) {
                continue;
            }
            // When either the new order or a live opposite-side order of the same client and
            // security has type "A", the check stops at once with a conflict, whatever the prices.
            if ((clientCode.equals(orderClientCode)) && (key.equals(stockCode)) && (!side.equals(buysell)) && ((existingOrderType.equals("A")) || (orderType.equals("A")))) {
                return true;
            }
            // Otherwise the loop gathers the price range of opposite-side orders that still have
            // outstanding quantity; 0.0 in both bounds means no such order has been seen yet.
            if ((clientCode.equals(orderClientCode)) && (key.equals(stockCode)) && (!side.equals(buysell)) && (quantity > 0)) {
                if ((minPrice == 0.0D) && (maxPrice == 0.0D)) {
                    minPrice = orderPrice;
                    maxPrice = orderPrice;
                }
                if (orderPrice <= minPrice)
                    minPrice = orderPrice;
                if (orderPrice >= maxPrice)
                    maxPrice = orderPrice;
            }
        }
        // A buy conflicts when its price reaches the lowest opposite sell, and a sell when it is
        // at or below the highest opposite buy; e.g. sells at 10.2 and 10.4 give minPrice 10.2, so
        // a buy at 10.3 conflicts and a buy at 10.1 does not.
        return (side.equals("B") && (minPrice != 0.0D) && (price >= minPrice)) || (side.equals("S") && (maxPrice != 0.0D) && (price <= maxPrice));
    }

    public static String formatThreeDecimalsFromString(String paramString) {
        // Text that cannot be parsed becomes NaN, which DecimalFormat prints as its NaN symbol
        // rather than a number.
        double result = Util.parseGroupedDouble(paramString);
        return threeDecimalGroupedFormat.format(result);
    }

    /**
     * Whether the disclaimer should be shown to the logged-in user.
     *
     * @param activity
     * @return
     */
	public static boolean shouldShowDisclaimer(Activity activity) {
		// Defaults to showing the disclaimer.
		boolean result = true;
		// With no session, or when logged out, the answer is always true.
		if (ServerSession.sessionParams == null || !MQS.loginState)// not login
			return result;

		String userId = ServerSession.sessionParams.get("loginId");

		SharedPreferences sharedPreferences = activity.getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE);
		// The preference key joins brokerDomain, the literal "isShowDisclaimer" and the login id,
		// e.g. domain "x" and user "u1" give "xisShowDisclaimeru1"; a missing key reads as 0,
		// which means show.
		int shownFlag = sharedPreferences.getInt(ServerSession.brokerDomain + "isShowDisclaimer" + userId, 0);
		result = shownFlag == 0;

		return result;
	}

    public static String formatPercentage(double paramDouble) {
        return percentFormat.format(paramDouble);
    }

    public static double parseTwoDecimal(String paramString) throws ParseException {
        // Uses the ungrouped three-decimal pattern; parse errors propagate to the caller as
        // ParseException.
        return threeDecimalFormat.parse(paramString).doubleValue();
    }

    public static void showToast(Context context, int messageId) {
        Toast toast = new Toast(context);
        // makeText is static, so the toast shown is the one makeText builds, with the string
        // resource messageId and a long duration.
        toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    public static int spToPx(Context paramContext, float paramFloat) {
        float scaledDensity = paramContext.getResources().getDisplayMetrics().scaledDensity;
        // The cast truncates, e.g. 13sp at a scaled density of 1.5 is 19.5 and gives 19; dpToPx
        // rounds instead.
        return (int) (paramFloat * scaledDensity);
    }

    public static String formatPlainThreeDecimals(double paramDouble) {
        return threeDecimalFormat.format(paramDouble);
    }

    /** Strip leading zero */
    public static String stripLeadingZeros(String pStrValue) {
        // A null value gives an empty string instead of throwing.
        if (pStrValue == null)
            return "";

        StringBuffer sbStripZeros = new StringBuffer(pStrValue);
        // If have leading zeros
        for (int i = 0; i < sbStripZeros.length(); i++) {
            if (sbStripZeros.charAt(i) == '0') {
                sbStripZeros.setCharAt(i, ' ');
            } else {
                break;
            }
        }
        return sbStripZeros.toString().trim();
    }
    
    /** Format Whole number */
    public static String formatWholeNumberGrouped(double paramDouble) {
        return groupedWholeNumberFormat.format(paramDouble);
    }
    
    /**
     * Replace literal "\n" escape sequences with line breaks.
     *
     * @param paramString
     * @return
     */
    public static String unescapeNewlines(String paramString) {
        // Turns the two characters backslash and n into a real line break; a null argument throws
        // NullPointerException.
        if(paramString.contains("\\n")) {
            paramString = paramString.replace("\\n", "\n");
        }
        return paramString;
    }

    /** Format Integer text */
    public static String formatIntText(int paramInt) {
        return groupedWholeNumberFormat.format(paramInt);
    }

    /**
     * easy version of URLDecoder
     *
     * @param paramString
     * @return
     */
    public static String urlDecodeWithNewlines(String paramString) {
        try {
            // URL decoding also turns '+' into a space; a malformed '%' escape throws
            // IllegalArgumentException, which this method does not catch.
            paramString = URLDecoder.decode(paramString, "utf-8");
            if (paramString.contains("\\n")) {
                paramString = paramString.replace("\\n", "\n");
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return paramString;
    }

    public static int getResourceId(Context paramContext, String type, String name) {
        // Returns 0 when no resource of that type and name exists.
        return paramContext.getResources().getIdentifier(name, type, paramContext.getPackageName());
    }
    
    /**
     * Parse JSON array to array list of maps
     * @param JSONData
     * @param arrayName
     * @return ArrayList<HashMap<String, String>>
     */
    public static ArrayList<HashMap<String, String>> parseJsonArrayToMaps(String JSONData, String arrayName) {
        // A JSONException at any step is logged and the maps built before it are returned, so the
        // list can be empty or hold only the leading elements.
        ArrayList<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();
        try {
            JsonObject json = new JsonObject(JSONData);
            JsonArray array = json.getJsonArray(arrayName);
            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> localHashMap = new HashMap<String, String>();
                JsonObject tmpJson = array.getJsonObject(i);
                Iterator it = tmpJson.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = tmpJson.getString(key);
                    try {
                        // Each value is URL-decoded on its own; if decoding is refused, the raw
                        // value is kept instead.
                        localHashMap.put(key, URLDecoder.decode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        localHashMap.put(key, value);
                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            AppLogger.error(TAG, "JSONException:" + e.getMessage());
                        }
                    }
                }
                maps.add(localHashMap);
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                AppLogger.error(TAG, "JSONException:" + e.getMessage());
            }
        }
        return maps;
    }
    
    /** Parse a JSON object (without arrays) to map
     *
     * @param str JSON string;
     * @return HashMap<String, String>
     */
   public static HashMap<String, String> parseJsonToMap(String str) {
       HashMap<String, String> map = new HashMap<String, String>();
       try {
           // The whole string is URL-decoded before JSON parsing, so a percent-encoded response
           // parses; a literal '+' in the text becomes a space.
           str = URLDecoder.decode(str, "UTF-8");
       } catch (UnsupportedEncodingException e) {
           e.printStackTrace();
       }
       try {
           JsonObject jsonObject = new JsonObject(str);
           Iterator it = jsonObject.keys();
           while (it.hasNext()) {
               String key = (String) it.next();
               String value = jsonObject.getString(key);
               map.put(key, value);
           }
       } catch (JSONException e) {
           // Bad JSON is logged and an empty or partial map is returned, never null.
           if (Log.isLoggable(TAG, Log.ERROR)) {
               AppLogger.error(TAG, "JSONException:" + e.getMessage());
           }
       }
       return map;
   }
   
   /** Format whole number with round down  */
   public static String formatWholeRoundDown(double paramDouble) {
       // A new formatter per call because of the custom rounding mode; DOWN cuts toward zero, so
       // 1234.9 gives "1,234" and -1.7 gives "-1".
       NumberFormat decimalFormat = new DecimalFormat("#,###");
       decimalFormat.setRoundingMode(RoundingMode.DOWN);
       return decimalFormat.format(paramDouble);
   }
   
   public static double parseGroupedDouble(String paramString) {
       // NaN marks a failed parse; callers must test it with Double.isNaN, since NaN never
       // compares equal to itself.
       double result = Double.NaN;
       try {
           result = threeDecimalGroupedFormat.parse(paramString).doubleValue();
       } catch (ParseException localParseException) {
       }
       return result;
   }
   
   public static int parseWholeNumber(String paramString) throws ParseException {
       // parse also reads a fraction and intValue() truncates it, e.g. "1,234.9" gives 1234.
       return groupedWholeNumberFormat.parse(paramString).intValue();
   }

	public static String removeCommas(String paramString) {
		// replaceAll treats "," as a regex, which matches only literal commas.
		return paramString.replaceAll(",", "");
	}

   /**
    * get lower tick price
    */
	public static double getLowerTickPrice(int type, double price) {
		double result = 0.00D;
		BigDecimal bandLowerPrice = null;
		BigDecimal tickStep = new BigDecimal("0.0");
		BigDecimal remainder = new BigDecimal("0.0");
		// The price goes through Double.toString so the BigDecimal holds its short decimal form
		// rather than the binary expansion.
		BigDecimal recentPrice = new BigDecimal(Double.toString(price));
        ArrayList<TickSizeLadder> spreadLadders;
        if (useDefaultSpreadTable){
            spreadLadders = defaultTickSizeTable.ladders;
        }else{
            spreadLadders = serverSpreadLadders;
        }

		// A non-positive spread code, or one with no ladder below, leaves the price unchanged.
		if (type <= 0) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
                AppLogger.error(TAG, "getPriceDown: Unable to found spread, spreadCode==" + type);
            }
            return price;
		}
		TickSizeLadder table = null;
		// get the spread table by its id
		for (TickSizeLadder ladder : spreadLadders) {
			if (ladder.tableId == type) {
				table = ladder;
				break;
			}
		}
		// Log error instead of crashing
		if (table == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
                AppLogger.error(TAG, "getPriceDown: table.type() != spreadCode(" + type + ")");
            }
            return price;
		}
		TickSizeBand band = null;
		// Above the top of the grid the price clamps down to the last band's upper bound; at or
		// below the first band's lower bound it clamps to that bound.
		if (price > table.bands.get(table.bands.size() - 1).upperPrice) {
			result = table.bands.get(table.bands.size() - 1).upperPrice; //MAX Price Grid
		} else if (price <= table.bands.get(0).lowerPrice) {
			result = table.bands.get(0).lowerPrice;
		} else {
            // Pick the band where the price lies between its lower and upper bound.
            for (TickSizeBand candidate : table.bands) {
                // Stepping down treats bands as (lowerPrice, upperPrice], so a price on a boundary
                // uses the lower band's step; e.g. with bands 10 to 20 step 0.02 and 20 to 50 step
                // 0.05, 20.00 steps down to 19.98.
                if (candidate.lowerPrice < price && price <= candidate.upperPrice) {
                    band = candidate;
                    break;
                }
            }
            if (band != null) {
                tickStep = new BigDecimal(Double.toString(band.step));
                bandLowerPrice = new BigDecimal(Double.toString(band.lowerPrice));
                // The remainder is the distance above the last tick at or below the price within
                // the band.
                remainder = recentPrice.subtract(bandLowerPrice).remainder(tickStep);
                if (tickFormat.format(remainder.doubleValue()).equals(tickFormat.format(band.step)))
                    remainder = new BigDecimal("0.0");
            }

            // the result of recentPrice.subtract(bandLowerPrice).remainder(tickStep) may have .001 or  .0009XXX
            if (!tickFormat.format(remainder.doubleValue()).equals(".000"))
                result = recentPrice.subtract(remainder).doubleValue();
            else
                result = recentPrice.subtract(tickStep).doubleValue();
        }
		return result;
	}

	/** Is external storage mounted? */
	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage
		// counts as not mounted.
		if (Environment.getExternalStorageState().equals("mounted")) {
			return true;
		}
		return false;
	}

	public static double getHigherTickPrice(int type, double price) {
		double result = 0.00D;
		BigDecimal bandLowerPrice = null;
		BigDecimal tickStep = new BigDecimal("0.0");
		BigDecimal remainder = new BigDecimal("0.0");
		BigDecimal recentPrice = new BigDecimal(Double.toString(price));

        ArrayList<TickSizeLadder> spreadLadders;
        if (useDefaultSpreadTable){
            spreadLadders = defaultTickSizeTable.ladders;
        }else{
            spreadLadders = serverSpreadLadders;
        }

        // Non-positive spread codes and unknown ladders return the price unchanged, as in
        // getLowerTickPrice.
        if (type <= 0) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                AppLogger.error(TAG, "getPriceUp: Unable to found spread, spreadCode=" + type);
            }
            return price;
        }
        TickSizeLadder table = null;
		// get the spread table by its id
		for (TickSizeLadder ladder : spreadLadders) {
			if (ladder.tableId == type) {
				table = ladder;
				break;
			}
		}
		// Log error instead of crashing
		if (table == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
                AppLogger.error(TAG, "getPriceUp: table.type() != spreadCode(" + type + ")");
            }
            return price;
		}
		TickSizeBand band = null;

		// At or above the last band's upper bound the price clamps to that bound; below the first
		// lower bound it jumps straight to that bound, however far below it was.
		if (price >= table.bands.get(table.bands.size() - 1).upperPrice) {
				result = table.bands.get(table.bands.size() - 1).upperPrice; //MAX Price Grid
		} else if (price < table.bands.get(0).lowerPrice) {
			result = table.bands.get(0).lowerPrice;
		} else {
            // Pick the band where the price lies between its lower and upper bound.
            for (TickSizeBand candidate : table.bands) {
                // Stepping up treats bands as [lowerPrice, upperPrice), so a price on a boundary
                // uses the higher band's step, the mirror of getLowerTickPrice.
                if (candidate.lowerPrice <= price && price < candidate.upperPrice) {
                    band = candidate;
                    break;
                }
            }
            if ((band != null)) {
                tickStep = new BigDecimal(Double.toString(band.step));
                bandLowerPrice = new BigDecimal(Double.toString(band.lowerPrice));
                remainder = recentPrice.subtract(bandLowerPrice).remainder(tickStep);
                if (tickFormat.format(remainder.doubleValue()).equals(tickFormat.format(band.step)))
                    remainder = new BigDecimal("0.0");
            }
            // An off-grid price snaps up to the next tick and an on-grid price moves one step,
            // e.g. step 0.02 from 10.00: 10.05 gives 10.06, 10.04 gives 10.06, and 19.99 gives
            // 20.00.
            if (!tickFormat.format(remainder.doubleValue()).equals(".000"))
               result = recentPrice.subtract(remainder).add(tickStep).doubleValue();
            else
               result = recentPrice.add(tickStep).doubleValue();
        }
        return result;
    }

	/** Floor to lot integer */
	public static int floorToLotSize(int quantity, int lot) {
		// Without a lot size the quantity is returned as is; zero or negative quantities give 0.
		if (lot <= 0) {
			return quantity;
		} else if (quantity <= 0) {
			return 0;
		} else {
			// An off-lot quantity snaps down to a lot multiple and an exact multiple drops one
			// lot, e.g. lot 100: 1250 gives 1200, 1200 gives 1100 and 100 gives 0.
			int remainder = quantity % lot;
			if (remainder != 0) {
				return quantity - remainder;
			} else {
				return quantity - lot;
			}
		}
	}
	
	/** Ceil to lot integer */
	public static int ceilToLotSize(int quantity, int lot) {
		// Without a lot size the quantity is returned as is; only negative quantities give 0, so 0
		// steps up to one lot.
		if (lot <= 0) {
			return quantity;
		} else if (quantity < 0) {
			return 0;
		} else {
			// An off-lot quantity rounds up to the next multiple and an exact multiple adds one
			// lot, e.g. lot 100: 1250 gives 1300 and 1300 gives 1400; near Integer.MAX_VALUE the
			// addition wraps to a negative value.
			int remainder = quantity % lot;
			if (remainder != 0) {
				return quantity - remainder + lot;
			} else {
				return quantity + lot;
			}
		}
	}

    public static boolean isAllowedForOrder(String status, String tradeCode, String errorCode) {
        // The status must pass isActiveOrderStatus, the error code must not be in errorCodes and
        // the trade code must not be in hiddenCodes.
        return isActiveOrderStatus(status) && (!TradeConfig.errorCodes.contains(errorCode)) && (!TradeConfig.hiddenCodes.contains(tradeCode));
    }

    public static String buildSecurityCode(String paramString1, String paramString2) {
        String result = null;
        String code = paramString2;
        // HKG codes lose their leading zeros before the prefix is added, e.g. "00700" becomes
        // "700"; a null exchange throws here.
        if (paramString1.equals("HKG"))
            code = stripLeadingZeros(paramString2);
        // A broker group mapped to the exchange replaces the exchange as the prefix; otherwise the
        // exchange id itself is used.
        if (TradeConfig.brokerGroups.containsKey(paramString1)) {
            result = TradeConfig.brokerGroups.get(paramString1) + code;
        } else {
            result = paramString1 + code;
        }
        // Non-HKG, non-ASHG codes are recorded for resolveFullCode, e.g. ("US", "ABC") with no
        // group builds "USABC" and maps it to "US.ABC"; a later call with the same built code
        // overwrites the entry.
        if ((!("HKG".equals(paramString1))) && (!("ASHG".equals(paramString1)))) {
            fullCodeMap.put(result, paramString1 + "." + paramString2);
        }
        return result;
    }

    public static boolean isEligibleForBuy(String status, String tradeCode, String hkCode) {
        // The status must be active, hkCode must be listed in hkCodes and tradeCode must not be in
        // notifyCodes.
        return (isActiveOrderStatus(status)) && (TradeConfig.hkCodes.contains(hkCode)) && (!TradeConfig.notifyCodes.contains(tradeCode));
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

	/* Ensure the location is exists */
	public static void ensureDirectory(String paramString, Context paramContext) {
		File file = new File(paramString);
		if ((!file.exists())) {
			// mkdirs also creates missing parents; its result is not checked, so a failure passes
			// silently.
			file.mkdirs();
		}
	}

	public static String stripExchangePrefix(String exchangeId, String code) {
		String result = code;
		if (TradeConfig.brokerGroups.containsKey(exchangeId)) {
			String prefix = TradeConfig.brokerGroups.get(exchangeId);
			// The prefix is used as a regex and every match is removed, not only a leading one,
			// e.g. prefix "SH" on "SH600SH" gives "600".
			result = code.replaceAll(prefix, "");
		}
		return result;
	}
	
	public static String mapExchangeCode(String paramString) {
        String str = paramString;
        // Codes missing from currencyCodes are returned unchanged.
        if (TradeConfig.currencyCodes.containsKey(paramString)) {
        	str = TradeConfig.currencyCodes.get(paramString);
        }
        return str;
    }
	
	/**
	 * Determine if this android device has a camera with the given facing.
	 * 
	 * @return true or false
	 */
	private static boolean hasCameraFacing(int cameraIdx) {
		boolean result = false;
		// Camera.getNumberOfCameras and CameraInfo exist only from API 9 (Gingerbread), so older
		// devices report no camera.
		if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
			return false;
		}
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
			// One CameraInfo is reused and refilled for each camera index; the loop stops at the
			// first matching facing.
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraIdx == cameraInfo.facing) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static StockInfoStruct getStockInfo(int ppc) {
		// Returns null when no entry exists for the code.
		return stockInfoMap.get(ppc);
	}

	/* Get if file is exist */
	public static boolean fileExists(String paramString) {
		File localFile = new File(paramString);
		if (localFile.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	/* "yyyyMMdd" -> "yyyy-MM-dd" */
	public static String formatDateWithDashes(String localDate) {
		// Expects at least eight characters, e.g. "20130322" gives "2013-03-22"; shorter input
		// throws StringIndexOutOfBoundsException.
		return localDate.substring(0, 4) + "-" + localDate.substring(4, 6) + "-" + localDate.substring(6, 8);
	}
	
	/** Check whether GPS is open or not */
	public static boolean isGpsEnabled(Context paramContext) {
		boolean enabled = false;
		LocationManager localLocationManager = (LocationManager) paramContext.getSystemService("location");
		// A missing LocationManager counts as GPS off.
		if ((localLocationManager != null) && (localLocationManager.isProviderEnabled("gps"))) {
			enabled = true;
		}
		return enabled;
	}
	
	/* Format date string, e.g. "20130322125800" to "22-03-2013 12:58:00" */
    public static String formatDateTime(String paramString) {
        String dateTime = "";
        // An empty string is returned as is; any other input must have at least fourteen
        // characters or substring throws.
        if(paramString.equals("")) return paramString;
        // Fields are reordered day first, e.g. "20130322125800" gives "22-03-2013 12:58:00".
        dateTime = dateTime + paramString.substring(6, 8) + "-" + paramString.substring(4, 6) + "-" + paramString.substring(0, 4) + " " + paramString.substring(8, 10) + ":"
                + paramString.substring(10, 12) + ":" + paramString.substring(12, 14);
        return dateTime;
    }
    
    private static boolean hasWritableSystemPath() {
        String one = null;
        String second = null;
        String[] lines = readMountLines();
        boolean result = false;
        // No mount output means the check passes as not writable.
        if (lines == null) {
            return result;
        }
        for (String line : lines) {
            // Fields are split on single spaces with the mount point in field 1 and the options in
            // field 3, e.g. "/dev/block/x /system ext4 rw,seclabel" marks /system read-write;
            // lines with fewer than four fields are skipped.
            String[] args = line.split(" ");
            if (args.length < 4) {
                continue;
            }
            second = args[1];
            one = args[3];
            for (String path : systemPaths) {
                if (second.equalsIgnoreCase(path)) {
                    // The options must include exactly "rw" as one comma-separated entry; the
                    // break leaves only the option loop, and later lines cannot reset a true
                    // result.
                    for (String opt : one.split(",")) {
                        if (opt.equalsIgnoreCase("rw")) {
                            result = true;
                            break;
                        }
                    }
                }

            }
        }
        return result;
    }

    /** Format two decimal */
    public static String formatTwoDecimalPlain(double paramDouble) {
        return twoDecimalFormat.format(paramDouble);
    }
    
    /**
	 * Determine whether this android device is rooted.
	 */
	public static boolean isDeviceRooted() {
		boolean isRooted = false;
		
		// A read-write system mount counts as rooted without running the su lookup.
		if (hasWritableSystemPath()) {
			AppLogger.error(TAG, "check PathsRW failed");
			return true;
		}
		
        java.lang.Process p = null;
        try {
            // Runs "which su"; any line of output means an su binary is on the path.
            p = Runtime.getRuntime().exec(new String[] {"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            if (null != in.readLine()) {
            	AppLogger.error(TAG, "check su exists failed");
                isRooted = true;
            }
        } catch (Throwable t) {
        } finally {
            if (null != p) {
                p.destroy();
            }
        }
		
		return isRooted;
	}

	/* Parse JSON to a list of quote items */
	public static ArrayList<QuoteItem2> parseSecurities(String jsonStr){
		ArrayList<QuoteItem2> items = new ArrayList<QuoteItem2>();

		String currentSeconds = Long.toString(System.currentTimeMillis());
		// A missing or empty securities list gives an empty result, and nothing is registered with
		// ServerSession.
		List<Securities> localList = parseSecuritiesJson(jsonStr);
		if(localList == null) return items;

		for(Securities security : localList){
			QuoteItem2 item = new QuoteItem2();
			// buildSecurityCode also records the reverse mapping in fullCodeMap for non-HKG,
			// non-ASHG codes.
			item.setCode(Util.buildSecurityCode(security.exchangeId, security.secId));
			item.setCurrency(security.currency);
			item.setName(security.name);
			item.setNameEng(security.name);
			item.setScName(security.scName);
			item.setTcName(security.tcName);
			// Traditional Chinese is checked before Simplified Chinese; any other language shows
			// the English name.
			item.setDisplayName(MQS.isLanguage("tc") ? security.tcName : (
					MQS.isLanguage("sc") ? security.scName : security.name));
			// Numeric fields are stored as their Java string form, e.g. 0.5 becomes "0.5".
			item.setNominal(security.nominal + "");
			item.setPrevClose(security.prevClose + "");// prev close
			item.setLotSize(security.lotSize + "");// lot
			item.setSpreadType(security.spreadType + "");
			item.setDataType("D");
			if(security.lastUpdate!=null){
				// A new formatter per item, in day-first order with 24-hour time.
				String str = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(security.lastUpdate);
				item.setLastUpdate(str);
			}
			items.add(item);
		}
		// The whole batch is registered with ServerSession before it is returned.
		ServerSession.addQuoteEntries(items);
		return items;
	}

	public static List<Securities> parseSecuritiesJson(String response){
		Gson gson = new Gson();

		// Malformed JSON makes Gson throw JsonSyntaxException, which propagates to the caller.
		ResponseJson responseJson = gson.fromJson(response, ResponseJson.class);
		// A missing or empty securities array gives null, not an empty list.
		if (!(responseJson.securities != null && responseJson.securities.size() > 0)) {
			return null;
		}
		return responseJson.securities;
	}

	public static void parseSpreadTable(String response) {
		// MQS.appContext must be set before this runs, since the cached copy lives in its
		// "PrefAll" preferences.
		SharedPreferences preferences = MQS.appContext.getSharedPreferences("PrefAll",Context.MODE_PRIVATE);
		try {
			 String time = response.substring(0,response.indexOf("|"));
			 // The table text starts at the first double quote and every quote is removed; the
			 // part before the first '|' is read into time but not used.
			 String data = response.substring(response.indexOf("\"")).replace("\"", "");
			 ArrayList<TickSizeLadder> ladders = serverSpreadLadders;
			 if (ladders.size() > 0) {
				 ladders.clear();
			 }
			 // Rows are separated by '$'; each is "id:count,startPrice,end step&end step...", e.g.
			 // "0:2,0.01,0.25 0.001&0.5 0.005" gives table 1 with bands 0.01 to 0.25 step 0.001
			 // and 0.25 to 0.5 step 0.005.
			 String rows[] = data.split("\\$");

			 for (String row : rows ) {
				 int priceCloseIdx = 0;
				 int spreadCodeSplitCount = 0;
				 // Finds the second comma, which separates the header from the band list; a row
				 // with fewer than two commas leaves the index at 0 and the header parse below
				 // throws.
				 for ( int i=0; i < row.length(); i++) {
					 if (row.charAt(i) == ',') {
						 spreadCodeSplitCount++;
					 }
					 if (spreadCodeSplitCount == 2) {
						 priceCloseIdx = i;
						 break;
					 }
				 }
				 String spreadAndCode = row.substring(0,priceCloseIdx);
				 String prices = row.substring(priceCloseIdx + 1);

				 // The table id is the number before ':' plus one.
				 int spreadTableCode = Integer.parseInt(spreadAndCode.substring(0, spreadAndCode.indexOf(":"))) + 1;
				 int count = Integer.parseInt(spreadAndCode.substring(spreadAndCode.indexOf(":") + 1, spreadAndCode.indexOf(",")));
				 double startingPrice = Double.parseDouble(spreadAndCode.substring(spreadAndCode.indexOf(",") + 1).trim());

				 String bandInfo[] = prices.split("&");
				 //Add spread to cache;
				 ArrayList<TickSizeBand> bands = new ArrayList<TickSizeBand>();
				 for (String band : bandInfo) {
					 double endingPrice = Double.parseDouble(band.split(" ")[0]);
					 double step = Double.parseDouble(band.split(" ")[1]);
					 bands.add(new TickSizeBand(spreadTableCode, startingPrice, endingPrice, step, 3, "SEHK", false));
					 // Bands are chained: each band starts where the previous one ended, so only
					 // the first start price comes from the header.
					 startingPrice = endingPrice;
				 }
				 final TickSizeLadder spreadTableContent = new TickSizeLadder(spreadTableCode, bands);
				 ladders.add(spreadTableContent);
			 }

			 //Update storage
			 useDefaultSpreadTable = false;
			 preferences.edit().putString("spreadTableData",response).apply();
		} catch (Exception e) {
			AppLogger.error("Util", "handle spread table response error : " + e.toString());

			// Any exception, including a null response, falls back to the stored copy.
			String spreadCachedData = preferences.getString("spreadTableData", null);
			// The cached copy is retried only when it differs from the failing response, which
			// stops a bad cached copy from recursing forever; otherwise the built-in default table
			// is used.
			if (response != null && spreadCachedData != null && !response.equals(spreadCachedData)) {
				parseSpreadTable(spreadCachedData);
			} else {
				useDefaultSpreadTable = true;
			}
		}
	}
    
    /** Delete file by pathName */
    public static void deleteFile(String pathName) {
        File file = new File(pathName);
        // Missing files are ignored and the delete result is not checked.
        if (file.exists()) {
            file.delete();
        }
    }

	/**
	 * Determine if this android device has a back facing camera.
	 * 
	 * @return true or false
	 */
	public static boolean hasBackCamera() {
		// Delegates with the back-facing constant; hasFrontCamera does the same with the
		// front-facing one.
		return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}
	
	public static int dpToPx(Context paramContext, float paramFloat) {
		float density = paramContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 13dp at density 1.5 is 19.5
		// and gives 20.
		return (int) (0.5F + paramFloat * density);
	}

    public static String convertTimestampDate(String stringDate) {
        String retDateString = "";
        try {
            // E.g. "20130322125800" gives "2013/03/22"; unparseable text gives "".
            Date newDate = timestampFormat.parse(stringDate);
            retDateString = slashDateFormat.format(newDate);
        } catch (ParseException e) {
        	e.printStackTrace();
        }
        return retDateString;
    }

	public static void setViewEnabledIfHasCodes(TextView textView){
		if(textView == null) return;
		// The view is enabled only when at least one account id is loaded.
		textView.setEnabled(ServerSession.accountIds != null && ServerSession.accountIds.size() > 0);
	}
	
	public static String formatTimestampWithWeekday(String stringDate, Context paramContext) {
		String retDateString = "";
		try {
			Date newDate = timestampFormat.parse(stringDate);
			Locale locale = paramContext.getResources().getConfiguration().locale;
			// Only the weekday name uses the view's configuration locale, e.g. "20130322125800"
			// gives "2013/03/22(Fri) 12:58" with an English locale.
			retDateString = slashDateFormat.format(newDate) + "(" + String.format(locale, "%ta", newDate) + ") " + timeFormat.format(newDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return retDateString;
	}

	public static String toExchangeCode(String code) {
		String exchangeCode = "";
		// Blank codes ("" or one space) give an empty result.
		if (code.equals("") || code.equals(" ")) {
			return exchangeCode;
		}
		// The checks run in order, so "SH.600000" becomes "ASHG.600000", "600000" becomes
		// "SH.600000" because its first digit is tested before its length, "000001" becomes
		// "SZ.000001", and "00700" is returned unchanged.
		if (code.startsWith("SH.") || code.startsWith("SZ.")) {
			exchangeCode = "ASHG." + code.substring(3);
		} else if (code.startsWith("6") || code.startsWith("9") || code.startsWith("5")) {
			exchangeCode = "SH." + code ;
		} else if (code.length() == 6) {
			exchangeCode = "SZ." + code;
		} else {
			exchangeCode = code;
		}
		return exchangeCode;
	}

	public static void setDomain(String paramString) {
        ServerSession.brokerDomain = paramString;
        // Every "[DOMAIN]" occurrence is replaced, including the second one in the resource paths.
        // brokerDomain keeps the raw domain, which shouldShowDisclaimer uses in its preference
        // key.
        ServerSession.tradeSocketUrl = "wss://[DOMAIN].broker.example/api".replace("[DOMAIN]", paramString);
        ServerSession.imageBaseUrl = "https://[DOMAIN].broker.example/mobile/resources/[DOMAIN]/images/".replace("[DOMAIN]", paramString);
        ServerSession.registrationUrl = "https://[DOMAIN].broker.example/mobile/reg/".replace("[DOMAIN]", paramString);
        ServerSession.versionFileUrl = "https://[DOMAIN].broker.example/mobile/resources/[DOMAIN]/version.txt".replace("[DOMAIN]", paramString);
        // E.g. domain "abc" gives the image version key "abc_image_version".
        ServerSession.imageVersionName = "[DOMAIN]_image_version".replace("[DOMAIN]", paramString);
        ServerSession.disclaimerBaseUrl = "https://[DOMAIN].broker.example/mobile/resources/[DOMAIN]/disclaimer/".replace("[DOMAIN]", paramString);
    }
	
	/**
     * Format money with thousand separators. Values just below zero are shown as 0.00 instead of -0.00
     * @param paramDouble money
     * @return formated money
     */
    public static String formatMoney(double paramDouble) {
		double shown = paramDouble;
		// Only values strictly between -0.001 and 0 are clamped to zero, so values at or below
		// -0.001 keep their sign.
		if (paramDouble > -0.001 && paramDouble < 0.00) {
			shown = 0.00D;
		}
		// A new formatter per call; each value is rounded to two places with grouping.
		NumberFormat numberFormat = new DecimalFormat("#,##0.00");
		numberFormat.setMinimumFractionDigits(2);
		return numberFormat.format(shown);
	}

    /**
     * Refresh selected code display in textbox, default text is client code
     */
    public static void refreshCodeDisplay(TextView paramTextView) {

        // With several entries, a listed clientCode fills an empty selectedAccount and selectedAccount
        // is shown; otherwise an existing selectedAccount is shown; otherwise selectedAccount is reset
        // to null and "---" is shown. A single entry always becomes the selection. The view must
        // not be null.
        if (ServerSession.accountIds != null && ServerSession.accountIds.size() > 1) {
            if (!Util.isEmptyOrPlaceholder(ServerSession.clientCode) && ServerSession.accountIds.contains(ServerSession.clientCode)) {// default to clientCode
                if (Util.isEmptyOrPlaceholder(ServerSession.selectedAccount)) {// load selected code
                    ServerSession.selectedAccount = ServerSession.clientCode;

                }
                paramTextView.setText(ServerSession.selectedAccount);
                return;
            } else if (!Util.isEmptyOrPlaceholder(ServerSession.selectedAccount)) {
                paramTextView.setText(ServerSession.selectedAccount);
                return;
            }
            // Reached only when several accounts exist and neither clientCode nor selectedAccount
            // can be shown.
            ServerSession.selectedAccount = null;// reset
        } else if (ServerSession.accountIds != null && ServerSession.accountIds.size() == 1) {
            ServerSession.selectedAccount = ServerSession.accountIds.get(0);
            paramTextView.setText(ServerSession.selectedAccount);
            return;
        }
        // A null or empty account list also lands here, with selectedAccount left unchanged.
        paramTextView.setText("---");
    }

    public static String formatCompactTimestamp(final String stringDate){
		String retDateString = "";
		// New formatters per call; e.g. "20130322125800" gives "2013-03-22 12:58:00", and
		// unparseable text gives "".
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
			// rolls into January of the next year instead of failing.
			Date newDate = dateFormat.parse(stringDate);// Parse date
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			retDateString = dateFormat.format(newDate);// Format as yyyy-MM-dd HH:mm:ss
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return retDateString;
	}

    /**
     * Detect HK or A-Share activated
     * @param paramString HKG or ASHG
     * @return true or false
     */
    public static boolean isMarketAvailable(String paramString) {
        boolean result = false;
        // ASHG depends on the A-share type set in MQS; HKG is always available; any other value,
        // including null, is not.
        if ("ASHG".equals(paramString)) {
            result = MQS.getAShareType() != MQS.AShare_Type.ASHARE_NONE;
        } else if ("HKG".equals(paramString)) {
            result = true;
        }
        return result;
    }

	/**
	 * Get cache or file storage path
	 * 
	 * @param paramInt type
	 * @param paramContext application context
	 * @return path string
	 */
	public static String getStoragePath(int paramInt, Context paramContext) {
		// Falls back to internal app storage whenever external storage is not mounted; paramInt
		// does not change the result.
		if(!isExternalStorageMounted()) {
			return paramContext.getFilesDir().toString();
		} else {
			return paramContext.getExternalFilesDir(null).getAbsolutePath() ;
		}
	}

	/** Is the App process in the background? */
	public static boolean isAppInBackground(Context paramContext) {
		ActivityManager am = (ActivityManager) paramContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = paramContext.getApplicationContext().getPackageName();

        // A null process list counts as not in background, so isAppInForeground then reports true.
        final List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null) {
            return false;
        }

        for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            // Only the process named after the package with importance exactly
            // IMPORTANCE_BACKGROUND counts; other low-importance levels do not.
            if (processInfo.processName.equals(packageName)
                    && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                return true;
            }
        }
        return false;
	}

    private void sendRequestForKeepConnect(final boolean isLogin) {

        new Thread() {
            @Override
            public void run() {

                // A login call first refreshes loginTimestamp from the first element of the login
                // response, signed with a digest of the login id joined with the company code.
                if (isLogin) {
                    String loginId = ServerSession.sessionParams.get("iqLogin");
                    String camsDigest = Digest.compute(loginId + ServerSession.companyCode);
                    String loginResult = ServerSession.httpGetString(ServerSession.camsUrl + "?Company=" + ServerSession.companyCode + "&" + "Userid=" + loginId + "&" + "Digest=" + camsDigest + "&Lang=chi&StockCode=1&feed=true").toString();
                    try {
                        JsonArray json = new JsonArray(loginResult);
                        ServerSession.loginTimestamp = json.getJsonObject(0).getString("timestamp");
                    } catch (Exception e) {
                        AppLogger.error("PollingService", "retrieve loginStamp failed " + e.toString());
                    }
                }
                // "schi" is sent for Simplified Chinese and "chi" for every other language.
                String language = "chi";
                if (MQS.isLanguage("sc")) {
                    language = "schi";
                }

                // The quotation request carries the current loginTimestamp; its response is only
                // logged.
                String responseMsg = ServerSession.httpGetString("https://quote-uat.example/quotation/DLQuotationAction.do?" + "LOGIN_TIMESTAMP=" + ServerSession.loginTimestamp + "&"
                        + "code=0" + "&" + "lang=" + language + "&feed=true").toString();
                AppLogger.debug("PollingService", "keep connect request " + ServerSession.loginTimestamp + " : " + responseMsg);
            }
        }.start();
    }

    /**
     * Return if a string is null or any zero-length white-space.
     *
     * @param str The string to evaluate.
     * @return true if the string is null or any zero-length white-space. Otherwise return false.
     */
    public static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, e.g. "   " gives true.
        return str == null || str.trim().length() == 0;
    }

	public static double getLowerTickPriceCached(int type, double price) {
		double result = 0.00D;
		BigDecimal bandLowerPrice = null;
		BigDecimal tickStep = new BigDecimal("0.0");
		BigDecimal remainder = new BigDecimal("0.0");
		BigDecimal recentPrice = new BigDecimal(Double.toString(price));

		// Unlike getLowerTickPrice, spread code 0 is accepted here, so the range is 0 up to the
		// ladder count inclusive; codes outside it leave the price unchanged.
		if (type > sehkTickSizeTable.ladders.size() || (type < 0))  {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "getPriceDown: Unable to found spread, spreadCode==" + type);
			}
			return price;
		}
		TickSizeLadder table = null;
		// get the spread table by its id
		for (TickSizeLadder ladder : sehkTickSizeTable.ladders) {
			if (ladder.tableId == type) {
				table = ladder;
				break;
			}
		}
		// Log error instead of crashing
		if (table == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "getPriceDown: table.type() != spreadCode(" + type + ")");
			}
			return price;
		}
		TickSizeBand band = null;
		// Clamping, band choice and stepping follow getLowerTickPrice, but over
		// sehkTickSizeTable's ladders.
		if (price > table.bands.get(table.bands.size() - 1).upperPrice) {
			result = table.bands.get(table.bands.size() - 1).upperPrice; //MAX Price Grid
		} else if (price <= table.bands.get(0).lowerPrice) {
			result = table.bands.get(0).lowerPrice;
		} else {
			// Pick the band where the price lies between its lower and upper bound.
			for (TickSizeBand candidate : table.bands) {
				if (candidate.lowerPrice < price && price <= candidate.upperPrice) {
					band = candidate;
					break;
				}
			}
			if (band != null) {
				tickStep = new BigDecimal(Double.toString(band.step));
				bandLowerPrice = new BigDecimal(Double.toString(band.lowerPrice));
				remainder = recentPrice.subtract(bandLowerPrice).remainder(tickStep);
				if (tickFormat.format(remainder.doubleValue()).equals(tickFormat.format(band.step)))
					remainder = new BigDecimal("0.0");
			}

			// the result of recentPrice.subtract(bandLowerPrice).remainder(tickStep) may have .001 or  .0009XXX
			if (!tickFormat.format(remainder.doubleValue()).equals(".000"))
				result = recentPrice.subtract(remainder).doubleValue();
			else
				result = recentPrice.subtract(tickStep).doubleValue();
		}
		return result;
	}

	public static boolean isPriceOnTickGridCached(int type, double price) {
		boolean result = false;

		// Check for minimum tick size limits
		if (price < (type == 0 ? 0.01 : 0.001) || price >= 10000.0) {
			return false;
		}

		// Out-of-range codes are logged and accepted, like unknown codes in isPriceOnTickGrid.
		if (type > sehkTickSizeTable.ladders.size() || type < 0) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "isValidPrice: Unable to found spread, spreadCode===" + type);
			}
			return true;
		}
		TickSizeLadder table = null;
		// get the spread table by its id
		for (TickSizeLadder ladder : sehkTickSizeTable.ladders) {
			if (ladder.tableId == type) {
				table = ladder;
				break;
			}
		}
		// Log error instead of crashing
		if (table == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "isValidPrice: table.type() != spreadCode(" + type + ")");
			}
			return true;
		}
		// check the price grid against the maximum price grid
		if (price > table.bands.get(table.bands.size() - 1).upperPrice) {// >max grid
			result = false;
		} else if (price < table.bands.get(0).lowerPrice) {// < minimum grid
			result = false;
		} else {
			BigDecimal remainder = new BigDecimal(0);
			BigDecimal priceValue = new BigDecimal(Double.toString(price));
			TickSizeBand band = null;
			// Pick the band where the price lies between its lower and upper bound.
			for (TickSizeBand candidate : table.bands) {
				if (candidate.lowerPrice <= price && price < candidate.upperPrice) {
					band = candidate;
					break;
				}
			}
			if(band != null){
				BigDecimal tickStep = new BigDecimal(Double.toString(band.step));
				remainder = priceValue.subtract(new BigDecimal(Double.toString(band.lowerPrice))).remainder(tickStep);
				if (tickFormat.format(remainder.doubleValue()).equals(tickFormat.format(band.step)))
					remainder = new BigDecimal("0.0");
			}
			result = remainder.doubleValue() == 0.0 ? true : false;
		}
		return result;
	}

	public static double getHigherTickPriceCached(int type, double price) {
		double result = 0.00D;
		BigDecimal bandLowerPrice = null;
		BigDecimal tickStep = new BigDecimal("0.0");
		BigDecimal remainder = new BigDecimal("0.0");
		BigDecimal recentPrice = new BigDecimal(Double.toString(price));

		// Codes from 0 up to the ladder count are accepted; others leave the price unchanged.
		if (type > sehkTickSizeTable.ladders.size() || (type < 0))  {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "getPriceUp: Unable to found spread, spreadCode=" + type);
			}
			return price;
		}
		TickSizeLadder table = null;
		// get the spread table by its id
		for (TickSizeLadder ladder : sehkTickSizeTable.ladders) {
			if (ladder.tableId == type) {
				table = ladder;
				break;
			}
		}
		// Log error instead of crashing
		if (table == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLogger.error(TAG, "getPriceUp: table.type() != spreadCode(" + type + ")");
			}
			return price;
		}
		TickSizeBand band = null;

		// Clamping and stepping follow getHigherTickPrice over sehkTickSizeTable's ladders.
		if (price >= table.bands.get(table.bands.size() - 1).upperPrice) {
			result = table.bands.get(table.bands.size() - 1).upperPrice; //MAX Price Grid
		} else if (price < table.bands.get(0).lowerPrice) {
			result = table.bands.get(0).lowerPrice;
		} else {
			for (TickSizeBand candidate : table.bands) {
				if (candidate.lowerPrice <= price && price < candidate.upperPrice) {
					band = candidate;
					break;
				}
			}
			if ((band != null)) {
				tickStep = new BigDecimal(Double.toString(band.step));
				bandLowerPrice = new BigDecimal(Double.toString(band.lowerPrice));
				remainder = recentPrice.subtract(bandLowerPrice).remainder(tickStep);
				if (tickFormat.format(remainder.doubleValue()).equals(tickFormat.format(band.step)))
					remainder = new BigDecimal("0.0");
			}
			if (!tickFormat.format(remainder.doubleValue()).equals(".000"))
				result = recentPrice.subtract(remainder).add(tickStep).doubleValue();
			else
				result = recentPrice.add(tickStep).doubleValue();
		}
		return result;
	}

    /**
     * Check whether a string is null, length to 0 or equals to "---".
     *
     * @param value
     * @return True if value is null, length to 0 or equals to "---", otherwise returns False.
     */
    public static boolean isEmptyOrPlaceholder(String value) {
        // "---" is the placeholder written by refreshCodeDisplay and restoreSelectedCodeText, so
        // text read back from those views counts as empty; the value is not trimmed, so " " is not
        // empty.
        return value == null || value.length() == 0 || value.equals("---");
    }

    @Deprecated
    public static boolean isUnspecifiedExchange(String exchangeCode) {
        // True for null, "HKG" or "ASHG"; isNotTradable forwards here.
        return exchangeCode == null
            || "HKG".equals(exchangeCode)
            || "ASHG".equals(exchangeCode);
    }

    public static String[] splitDelimitedDecoded(String paramString) {
        // The pipe is escaped because split takes a regex; trailing empty fields are dropped, e.g.
        // "a|b||" gives two elements.
        String[] tmp = paramString.split("\\|");
        for (int i = 0; i < tmp.length; i++) {
            try {
                // A field that cannot be decoded keeps its raw text.
                tmp[i] = URLDecoder.decode(tmp[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    AppLogger.error(TAG, "getDELIMData: UnsupportedEncodingException:" + e.getMessage());
                }
            }
        }
        return tmp;
    }

    public static boolean hasStockInfo(int ppc) {
        return stockInfoMap.containsKey(ppc);
    }

    /**
     * Add a number of days to a date.
     *
     * @param date
     * @param days
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar is lenient, so overflowing days roll into later months, e.g. 30 January plus 5
        // gives 4 February; negative counts go back.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + days);
        return cal.getTime();
    }

    /**
     * Check if parameter is a numeric string.
     * @param code
     * @return Boolean expression (true/false)
     */
    public static boolean isNumericCode(String code) {
    	boolean isNumeric = false;
    	try {
    		// Any value parseInt accepts counts, such as "00700" or "-5"; values outside the int
    		// range do not.
    		Integer.parseInt(code);
    		isNumeric = true;
    	} catch(NumberFormatException e) {}
    	// Any code containing "HKG" counts as numeric as well.
    	if (code.contains("HKG")) {
    		isNumeric = true;
    	}
    	return isNumeric;
    }

    public static void showMessageDialog(String errorCode, String errorMessage, final Context ctx, int titleResId) {
    	Resources res = ctx.getResources();
    	try {
    		// Any decoding failure, such as a malformed '%' escape, leaves the message as it was.
    		errorMessage = urlDecodeWithNewlines(errorMessage);
    	} catch (Exception e) {}
    	
    	String msgContent = errorMessage;
    	// An empty message is replaced by the text RtnMessages holds for the error code.
    	if (msgContent == null || msgContent.equals("")) {
    		msgContent = RtnMessages.getMessage(errorCode, res);
    	}

    	msgContent = unescapeNewlines(msgContent);
    	// Literal "\n" sequences are turned into breaks a second time, and a trailing line break
    	// is appended.
    	msgContent = msgContent + "\n";
   		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
    	dlgBuilder.setTitle(titleResId);
    	// The dialog is not cancelable; its confirm button only dismisses it.
    	dlgBuilder.setMessage(msgContent)
    				.setCancelable(false)
    				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    					}    			
    				});  	 
    	AlertDialog dialog = dlgBuilder.create();
    	dialog.show();
    }
    
    /**
     * Determines whether a string is a JSON object.
     * @param str
     * @return
     */
    public static boolean isJsonObject(String str) {
    	boolean isJson = false;
    	if(str == null) {
    		isJson = false;
    	} else if(str.startsWith("{") && str.endsWith("}")) {
   			isJson = true;
   		}
    	return isJson;
    }

	/**
	 * Get the string resource name whose localized value equals the given string.
	 * @param value The string value
	 * @return The string resource name, or the same string if not found in the resources file.
     */
    public static String findStringResourceName(String value, Context ctx){
        String result = value;

        // Reverse of getLocalizedString over the supported exchanges: the first exchange name
        // whose string resource text equals the value is returned.
        for(String resName : ServerSession.getSupportedExchanges()) {
            int resId = ctx.getResources().getIdentifier(resName, "string", ctx.getPackageName());
            if(resId > 0 && value.equals(ctx.getResources().getString(resId))) {
                result = resName;
                break;
            }
        }
        return result;
    }

    // Names the ticket, IPO and quote pages call these helpers by.
    public static String buildQuoteCode(String exchange, String code) { return buildSecurityCode(exchange, code); }
    public static String buildSecId(String exchange, String code) { return buildSecurityCode(exchange, code); }
    public static String toSecId(String exchange, String code) { return stripExchangePrefix(exchange, code); }
    public static String decodeMessage(String s) { return urlDecodeWithNewlines(s); }
    public static String cleanMessage(String s) { return unescapeNewlines(s); }
    public static String formatMessage(String s) { return unescapeNewlines(s); }
    public static String formatErrorMessage(String s) { return unescapeNewlines(s); }
    public static String currencySymbol(String ccy) { return mapExchangeCode(ccy); }
    public static String formatCurrency(String ccy) { return mapExchangeCode(ccy); }
    public static String getCurrencyName(String ccy) { return mapExchangeCode(ccy); }
    public static void decorateAccountView(TextView v) { setViewEnabledIfHasCodes(v); }
    public static void styleAccountView(TextView v) { setViewEnabledIfHasCodes(v); }
    public static void styleAccountText(TextView v) { setViewEnabledIfHasCodes(v); }
    public static void fillAccountText(TextView v) { refreshCodeDisplay(v); }
    public static void initAccountView(TextView v) { refreshCodeDisplay(v); }
    public static void initAccountText(TextView v) { refreshCodeDisplay(v); }
    public static void refreshAccountText(TextView v, AtomicBoolean flag) { restoreSelectedCodeText(v, flag); }
    public static void updateAccountView(TextView v, AtomicBoolean flag) { restoreSelectedCodeText(v, flag); }
    /**
     * Four names for one step down the active tick ladder.
     */
    public static double decreasePrice(int type, double price) { return getLowerTickPrice(type, price); }
    public static double priceDown(int type, double price) { return getLowerTickPrice(type, price); }
    public static double stepPriceDown(int type, double price) { return getLowerTickPrice(type, price); }
    public static double spreadDown(int type, double price) { return getLowerTickPrice(type, price); }
    /**
     * Four names for one step up the active tick ladder.
     */
    public static double increasePrice(int type, double price) { return getHigherTickPrice(type, price); }
    public static double priceUp(int type, double price) { return getHigherTickPrice(type, price); }
    public static double stepPriceUp(int type, double price) { return getHigherTickPrice(type, price); }
    public static double spreadUp(int type, double price) { return getHigherTickPrice(type, price); }
    /**
     * Lot stepping aliases; the down forms floor and the up forms ceil, each moving a full lot
     * from an exact multiple.
     */
    public static int decreaseQty(int qty, int lot) { return floorToLotSize(qty, lot); }
    public static int qtyDown(int qty, int lot) { return floorToLotSize(qty, lot); }
    public static int stepQtyDown(int qty, int lot) { return floorToLotSize(qty, lot); }
    public static int prevLotQty(int qty, int lot) { return floorToLotSize(qty, lot); }
    public static int increaseQty(int qty, int lot) { return ceilToLotSize(qty, lot); }
    public static int qtyUp(int qty, int lot) { return ceilToLotSize(qty, lot); }
    public static int stepQtyUp(int qty, int lot) { return ceilToLotSize(qty, lot); }
    public static int nextLotQty(int qty, int lot) { return ceilToLotSize(qty, lot); }
    /**
     * Tick-grid validity checks, all against the ladders selected by useDefaultSpreadTable.
     */
    public static boolean isValidPrice(int type, double price) { return isPriceOnTickGrid(type, price); }
    public static boolean isValidPriceStep(int type, double price) { return isPriceOnTickGrid(type, price); }
    public static boolean isValidTickPrice(int type, double price) { return isPriceOnTickGrid(type, price); }
    public static boolean isValidLotQty(int qty, int lot) { return isValidQty(qty, lot); }
    public static String exchangeName(String code, Context ctx) { return getLocalizedString(code, ctx); }
    public static String getExchangeName(String code, Context ctx) { return getLocalizedString(code, ctx); }
    public static String getMarketName(String code, Context ctx) { return getLocalizedString(code, ctx); }
    public static String getMarketCode(String name, Context ctx) { return findStringResourceName(name, ctx); }
    public static String formatAmount(double v) { return formatMoney(v); }
    public static String formatConsideration(double v) { return formatMoney(v); }
    public static String formatPurchasePower(double v) { return formatMoney(v); }
    public static String formatTotalAmount(double v) { return formatMoney(v); }
    public static String formatPriceValue(double v) { return formatPrice(v); }
    public static String formatNumber(double v) { return formatPrice(v); }
    public static String formatDoubleMinText(double v) { return formatThreeDecimals(v); }
    public static String formatDecimal(double v) { return formatTwoDecimalPlain(v); }
    public static String formatRate(double v) { return formatPercent(v); }
    public static String formatQty(double v) { return formatWholeNumberGrouped(v); }
    public static String formatQuantity(double v) { return formatWholeNumberGrouped(v); }
    public static String formatCount(double v) { return formatWholeNumberGrouped(v); }
    public static String formatDays(double v) { return formatWholeNumberGrouped(v); }
    public static String formatShares(double v) { return formatWholeNumberGrouped(v); }
    public static String formatWithCommas(double v) { return formatWholeNumberGrouped(v); }
    public static String formatLong(double v) { return formatWholeNumberGrouped(v); }
    public static String formatLongNumber(double v) { return formatWholeNumberGrouped(v); }
    public static String formatLongText(double v) { return formatWholeNumberGrouped(v); }
    public static String formatOfferPrice(String v) { return formatParsedPrice(v); }
    public static String formatSubscriptionTime(String time, Context ctx) { return formatTimestampWithWeekday(time, ctx); }
    public static String formatCode(String code) { return toExchangeCode(code); }
    public static String toAShareCode(String code) { return toExchangeCode(code); }
    public static String toQuoteCode(String code) { return toExchangeCode(code); }
    public static String normalizeStockCode(String code) { return stripLeadingZeros(code); }
    public static StockInfoStruct getRecentStock(int ppc) { return getStockInfo(ppc); }
    public static boolean isRecentStock(int ppc) { return hasStockInfo(ppc); }
    public static boolean hasFrontCamera() { return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT); }
    public static boolean hasMarket(String market) { return isMarketAvailable(market); }
    public static boolean isMarketEnabled(String market) { return isMarketAvailable(market); }
    public static boolean isTradeType(String market) { return isMarketAvailable(market); }
    public static boolean isNotTradable(String market) { return isUnspecifiedExchange(market); }
    /**
     * Negation of isAppInBackground, so a null process list reports foreground.
     */
    public static boolean isAppInForeground(Context ctx) { return !isAppInBackground(ctx); }
    /**
     * Both names run the opposite-side order conflict check.
     */
    public static boolean isDirectTrade(String exchange, String side, String code, double price, String clientCode, String orderType) { return hasConflictingOrder(exchange, side, code, price, clientCode, orderType); }
    public static boolean needsDirectTradeConfirm(String exchange, String side, String code, double price, String clientCode, String orderType) { return hasConflictingOrder(exchange, side, code, price, clientCode, orderType); }
    public static boolean isEmpty(String s) { return isBlank(s); }
    public static boolean isNullOrEmpty(String s) { return isBlank(s); }
    public static boolean isJson(String s) { return isJsonObject(s); }
    public static boolean isKeyValueResponse(String s) { return isJsonObject(s); }
    public static HashMap<String, String> parseJson(String s) { return parseJsonToMap(s); }
    public static HashMap<String, String> jsonToMap(String s) { return parseJsonToMap(s); }
    public static HashMap<String, String> parseResponse(String s) { return parseJsonToMap(s); }
    public static HashMap<String, String> parseResponseMap(String s) { return parseJsonToMap(s); }
    public static ArrayList<HashMap<String, String>> parseJsonList(String json, String arrayName) { return parseJsonArrayToMaps(json, arrayName); }
    public static double parsePrice(String s) throws ParseException { return parseTwoDecimal(s); }
    public static double parseFormattedDouble(String s) throws ParseException { return parseTwoDecimal(s); }
    public static int parseQty(String s) throws ParseException { return parseWholeNumber(s); }
    public static int parseFormattedInt(String s) throws ParseException { return parseWholeNumber(s); }
    public static ArrayList<QuoteItem2> parseQuoteJson(String json) { return parseSecurities(json); }
    public static void requestQuoteJson(List<String> codes, Context ctx, Handler handler) { fetchSecurityInfo(codes, ctx, handler); }
    public static boolean isQuoteServerCode(String code) { return isNumericCode(code); }
    public static int scaleTextSize(Context ctx, float sp) { return spToPx(ctx, sp); }
    public static void setSpreadTableData(String data) { parseSpreadTable(data); }
    public static String[] splitResponse(String s) { return splitDelimitedDecoded(s); }
    public static boolean isRooted() { return isDeviceRooted(); }
    public static void showWarningDialog(String text, String title, Context ctx) { showJailbrokenDialog(text, title, ctx); }
    public static void showErrorDialog(String code, String message, Context ctx, int titleResId) { showMessageDialog(code, message, ctx, titleResId); }

    /**
     * The version is always checked at start, with the broker's trading server: the device
     * registration (PrefsETradeEp "reg_data") names the broker's domain, which is set here.
     */
    public static boolean shouldCheckVersion(Activity activity) {
        // A missing or blank registration leaves the current domain and URLs unchanged; a present
        // one is trimmed and applied through setDomain.
        String domain = activity.getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE).getString("reg_data", null);
        if (!isBlank(domain)) {
            setDomain(domain.trim());
        }
        // The answer is true in every case; the preference read above only updates the domain.
        return true;
    }
}
