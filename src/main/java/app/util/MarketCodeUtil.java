package app.util;

/**
 * Reads a quote code's market from its prefix: 0 Hong Kong stock ("700"), 1 futures contract
 * ("HSI.<month>", "HS1.<month>"), 2 Hang Seng index ("HSIS.HSI"), 3 other index or rate
 * ("GLOBAL.", "NIKKEI.", "FOREX."), 10 A-share stock ("SH.", "SZ."), 11 China index ("CSI.").
 */
public class MarketCodeUtil {

    public static int getMarketCode(String code) {
        int dot = code == null ? -1 : code.indexOf('.');
        if (dot < 0) {
            return 0;
        }
        String prefix = code.substring(0, dot);
        if ("HSIS".equals(prefix)) {
            return 2;
        } else if ("SH".equals(prefix) || "SZ".equals(prefix)) {
            return 10;
        } else if ("CSI".equals(prefix)) {
            return 11;
        } else if ("GLOBAL".equals(prefix) || "NIKKEI".equals(prefix) || "FOREX".equals(prefix)) {
            return 3;
        }
        return 1;
    }

    public static int getExchangeCode(String code) {
        return getMarketCode(code);
    }

    /**
     * A-share codes follow the A-share trading days; the others the Hong Kong ones.
     */
    public static boolean isSessionMarket(String code) {
        int market = getMarketCode(code);
        return market == 10 || market == 11;
    }

    /**
     * Moves an HHmm time to the end of its bar of the given minutes (09:32 in 5-minute bars gives
     * 0935, 09:35 stays), keeping stock and index bars inside the sessions: a bar ending in the
     * lunch break ends at the morning close, one past the close at the close.
     */
    public static String alignMarketTime(String code, int exchangeCode, int minutes, String time) {
        int t = Integer.parseInt(time);
        int minuteOfDay = t / 100 * 60 + t % 100;
        if (minutes > 0 && minuteOfDay % minutes != 0) {
            minuteOfDay += minutes - minuteOfDay % minutes;
        }
        int aligned = minuteOfDay / 60 * 100 + minuteOfDay % 60;
        int lunch = -1, afternoon = -1, close = -1;
        if (exchangeCode == 0 || exchangeCode == 2) {
            lunch = 1200;
            afternoon = 1300;
            close = 1600;
        } else if (exchangeCode == 10 || exchangeCode == 11) {
            lunch = 1130;
            afternoon = 1300;
            close = 1500;
        }
        if (lunch > 0 && aligned > lunch && aligned <= afternoon) {
            aligned = lunch;
        } else if (close > 0 && aligned > close) {
            aligned = close;
        }
        return String.format(java.util.Locale.US, "%04d", aligned);
    }
}
