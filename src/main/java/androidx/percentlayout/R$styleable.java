/*
 * Holds the generated styleable tables for this package: six attribute-id arrays and ten index
 * constants that address entries inside PercentLayout_Layout, all filled once by the static
 * initializer.
 */
package androidx.percentlayout;

public abstract class R$styleable {

    // static initializer
    static {
        // Each PercentLayout_Layout_* constant is an index into the PercentLayout_Layout array,
        // not an attribute id; the values run 0 to 9, matching that array's ten entries, so index
        // 9 selects its last entry.
        PercentLayout_Layout_layout_aspectRatio = 0;
        PercentLayout_Layout_layout_heightPercent = 1;
        PercentLayout_Layout_layout_marginBottomPercent = 2;
        PercentLayout_Layout_layout_marginEndPercent = 3;
        PercentLayout_Layout_layout_marginLeftPercent = 4;
        PercentLayout_Layout_layout_marginPercent = 5;
        PercentLayout_Layout_layout_marginRightPercent = 6;
        PercentLayout_Layout_layout_marginStartPercent = 7;
        PercentLayout_Layout_layout_marginTopPercent = 8;
        PercentLayout_Layout_layout_widthPercent = 9;
        // These arrays list attribute ids in a fixed order; there are no index constants for them
        // in this class, so callers must address their entries by position.
        ColorStateListItem = new int[] {16843173, 16843551, 16844359, 2130968624, 2130969263};
        FontFamily = new int[] {2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161};
        FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130969153, 2130969162, 2130969163, 2130969164, 2130969988};
        GradientColor = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        GradientColorItem = new int[] {16843173, 16844052};
        // The order of entries here must stay in step with the index constants above, since a
        // value read at index N is interpreted by whichever constant equals N.
        PercentLayout_Layout = new int[] {2130969276, 2130969336, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969351};
    }

    public R$styleable() {
    }

    // field declarations
    public static final int ColorStateListItem[];
    public static final int FontFamily[];
    public static final int FontFamilyFont[];
    public static final int GradientColor[];
    public static final int GradientColorItem[];
    public static final int PercentLayout_Layout_layout_aspectRatio;
    public static final int PercentLayout_Layout_layout_heightPercent;
    public static final int PercentLayout_Layout_layout_marginBottomPercent;
    public static final int PercentLayout_Layout_layout_marginEndPercent;
    public static final int PercentLayout_Layout_layout_marginLeftPercent;
    public static final int PercentLayout_Layout[];
    public static final int PercentLayout_Layout_layout_marginPercent;
    public static final int PercentLayout_Layout_layout_marginRightPercent;
    public static final int PercentLayout_Layout_layout_marginStartPercent;
    public static final int PercentLayout_Layout_layout_marginTopPercent;
    public static final int PercentLayout_Layout_layout_widthPercent;
}
