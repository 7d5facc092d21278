package privirel.ng.mediamorph.data;

/**
 * Display styles of item blocks.
 */
public enum ItemBlockStyle {
    DEFAULT,
    GIANT,
    LANDSCAPE,
    EVENT
}
