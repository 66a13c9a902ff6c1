/*
 * Integer constants and attribute-id arrays, all assigned once in the static initializer. Because
 * they are not initialized in their declarations, none of them is a compile-time constant: callers
 * read them at run time, and the int fields cannot be switch case labels.
 */
package app.res2;

public final class StyleableIds {

    public static final int MODE_DEFAULT;

    public static final int MODE_SECOND;

    public static final int MODE_THIRD;

    public static final int ORIENTATION_DEFAULT;

    public static final int ORIENTATION_SECOND;

    public static final int[] STYLEABLE_BUTTON;

    public static final int[] STYLEABLE_CHART;

    public static final int[] STYLEABLE_FRAME;

    public static final int[] STYLEABLE_GRID;

    public static final int[] STYLEABLE_ITEM;

    public static final int[] STYLEABLE_LINE;

    public static final int[] STYLEABLE_TAB;

    static {
        // MODE values run 0 to 2 and ORIENTATION values 0 to 1, so the two groups overlap and one
        // cannot be told from the other by value.
        MODE_DEFAULT = 0;
        MODE_SECOND = 1;
        MODE_THIRD = 2;
        ORIENTATION_DEFAULT = 0;
        ORIENTATION_SECOND = 1;
        STYLEABLE_ITEM = new int[]{16843173, 16843551, 2130903079};
        STYLEABLE_TAB = new int[]{2130903179, 2130903180, 2130903181, 2130903182, 2130903183, 2130903184, 2130903185};
        STYLEABLE_GRID = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903177, 2130903186, 2130903187, 2130903188, 2130903379};
        STYLEABLE_FRAME = new int[]{16842755, 16842960, 16842961};
        // LINE holds FRAME's first and last entries without its middle one.
        STYLEABLE_LINE = new int[]{16842755, 16842961};
        STYLEABLE_CHART = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        STYLEABLE_BUTTON = new int[]{16843173, 16844052};
    }
}
