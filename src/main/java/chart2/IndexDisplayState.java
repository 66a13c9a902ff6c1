package chart2;

import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The colours of the technical chart: frame, price bars and each indicator's lines. ChartFragment
 * sets prefs (the "Chart" preferences) before it asks for the current state.
 */
public class IndexDisplayState {
    public static SharedPreferences prefs;
    private static IndexDisplayState current;

    public int backgroundColor = Color.BLACK, panelColor = 0xFF101418, gridLineColor = Color.DKGRAY,
            textColor = Color.LTGRAY;
    /** Rising and falling price bars, and the line/area shape. */
    public int primaryColor = 0xFFFF3B30, secondaryColor = 0xFF34C759, lineColor = 0xFF40C4FF;
    public int ma1Color = Color.WHITE, ma2Color = Color.YELLOW, ma3Color = Color.MAGENTA, ma4Color = 0xFF40C4FF;
    public int sarColor = Color.YELLOW, upperBollColor = 0xFFFF9500, middleBollColor = Color.WHITE;
    public int volSmaColor = Color.YELLOW, volPrimaryColor = 0xFFFF3B30, volSecondaryColor = 0xFF34C759;
    public int dmiPlusColor = Color.WHITE, dmiMinusColor = Color.YELLOW, dmiAdxColor = Color.MAGENTA,
            dmiAdxrColor = 0xFF40C4FF;
    public int macdColor = Color.WHITE, signalColor = Color.YELLOW, upColor = 0xFFFF3B30, downColor = 0xFF34C759;
    public int rocColor = Color.WHITE, rocBaseColor = Color.GRAY;
    public int rsiColor = Color.WHITE, rsiSmaColor = Color.YELLOW;
    public int obvColor = Color.WHITE;
    public int stcKColor = Color.WHITE, stcDColor = Color.YELLOW, smoothStcKColor = Color.WHITE,
            smoothStcDColor = Color.YELLOW;
    public int williamsColor = Color.WHITE, williamsSmaColor = Color.YELLOW;

    public static synchronized IndexDisplayState current() {
        if (current == null) {
            current = new IndexDisplayState();
        }
        return current;
    }
}
