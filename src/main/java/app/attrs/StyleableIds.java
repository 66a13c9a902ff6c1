/*
 * Holds attribute identifier arrays together with index constants that name positions within them.
 * The arrays are grouped by the kind of view element they configure (cell, frame, label, padding,
 * row, table, text, depth). Each index constant is a zero-based position into the array of the
 * same prefix, such as cellIndex2 for cellAttrs. All members are compile-time constants or static
 * arrays set at class load, and nothing in this class reads them.
 */
package app.attrs;

public final class StyleableIds {
   /**
    * Six entries; cellIndex0 through cellIndex5 address them in order.
    */
   public static final int[] cellAttrs = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static final int cellIndex0 = 0;
   public static final int cellIndex1 = 1;
   public static final int cellIndex2 = 2;
   public static final int cellIndex3 = 3;
   public static final int cellIndex4 = 4;
   public static final int cellIndex5 = 5;
   /**
    * Holds the same six values in the same order as cellAttrs, so the cell index constants apply
    * to it as well.
    */
   public static final int[] compatCellAttrs = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static final int[] depthAttrs = {2130903179, 2130903180, 2130903181, 2130903182, 2130903183, 2130903184, 2130903185};
   /**
    * Indexed through the frameIndex constants.
    */
   public static final int[] frameAttrs = {16843173, 16843551, 2130903079};
   public static final int frameIndex0 = 0;
   public static final int frameIndex1 = 1;
   public static final int frameIndex2 = 2;
   public static final int frameIndex3 = 3;
   public static final int[] secondFrameAttrs = {16843173, 16844052};
   /**
    * Indexed through labelIndex0 and labelIndex1.
    */
   public static final int[] labelAttrs = {16842960, 16843161};
   public static final int labelIndex0 = 0;
   public static final int labelIndex1 = 1;
   public static final int[] paddingAttrs = {16843161};
   public static final int[] rowAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903177, 2130903186, 2130903187, 2130903188, 2130903379};
   public static final int[] tableAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static final int[] textAttrs = {16843161, 16843849, 16843850, 16843851};
}
