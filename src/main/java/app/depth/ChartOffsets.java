package app.depth;

/** Offsets of the futures page's charts; FuturesFragment2 resets them when it sets up. */
public class ChartOffsets {
    public static int offsetX;
    public static int offsetY;
}
