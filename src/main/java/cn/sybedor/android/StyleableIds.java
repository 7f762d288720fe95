/*
 * Holds constant arrays of attribute IDs, one array per view or item kind, each followed by index
 * constants that name positions inside the array with the same prefix. A value looked up by
 * position lines up with its named index only while entry order and index values agree, so change
 * both together. Within each array the IDs run in ascending order.
 */
package cn.sybedor.android;

/**
 * Styleable attribute arrays and their indices.
 */
public final class StyleableIds {
    public static final int[] ActionBar = { 
            0x7f01004d, 0x7f01004e, 0x7f010051, 
            0x7f010052, 0x7f010053, 0x7f010054, 
            0x7f010055, 0x7f010056 };

    /**
     * ActionBar's index constants are not declared in positional order; ActionBar_title is 2, so
     * it names the third entry, 0x7f010051, while positions 0 and 1 hold the divider attributes.
     */
    public static final int ActionBar_title = 2;
    public static final int ActionBar_dividerDrawable = 0;
    public static final int ActionBar_dividerWidth = 1;
    public static final int ActionBar_type = 3;
    public static final int ActionBar_homeDrawable = 4;
    public static final int ActionBar_backDrawable = 5;
    public static final int ActionBar_logoDrawable = 6;
    public static final int ActionBar_maxItems = 7;

    public static final int[] AsyncImageView = { 0x7f010057, 0x7f010058, 0x7f010059 };
    public static final int AsyncImageView_defaultSrc = 0;
    public static final int AsyncImageView_url = 1;
    public static final int AsyncImageView_inDensity = 2;

    /**
     * DescriptionItem, like LongTextItem and SeparatorItem, is empty and has no index constants,
     * so no position can be read from it.
     */
    public static final int[] DescriptionItem = {};

    public static final int[] DrawableItem = { 0x7f010048 };
    public static final int DrawableItem_drawable = 0;

    public static final int[] Item = { 0x7f010045 };
    public static final int Item_enabled = 0;

    public static final int[] LongTextItem = {};

    public static final int[] PageIndicator = { 0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d, 0x7f01005e,
            0x7f01005f };

    /**
     * dotCount through dotType take positions 0 to 5, one per entry, in the same order as the six
     * IDs.
     */
    public static final int PageIndicator_dotCount = 0;
    public static final int PageIndicator_activeDot = 1;
    public static final int PageIndicator_dotDrawable = 2;
    public static final int PageIndicator_dotSpacing = 3;
    public static final int PageIndicator_gravity = 4;
    public static final int PageIndicator_dotType = 5;

    public static final int[] ProgressItem = { 0x7f010047 };
    public static final int ProgressItem_isInProgress = 0;

    /**
     * SegmentedBar repeats ActionBar's first two IDs at the same positions 0 and 1, so the divider
     * indices of both arrays name the same attributes.
     */
    public static final int[] SegmentedBar = { 0x7f01004d, 0x7f01004e };
    public static final int SegmentedBar_dividerDrawable = 0;
    public static final int SegmentedBar_dividerWidth = 1;

    /**
     * These two IDs fall numerically between ActionBar's second and third entries.
     */
    public static final int[] SegmentedHost = { 0x7f01004f, 0x7f010050 };
    public static final int SegmentedHost_segmentedBar = 0;
    public static final int SegmentedHost_segmentedContentView = 1;

    public static final int[] SeparatorItem = {};

    public static final int[] SubtextItem = { 0x7f01004a };
    public static final int SubtextItem_subtext = 0;

    public static final int[] SubtitleItem = { 0x7f010049 };
    public static final int SubtitleItem_subtitle = 0;

    public static final int[] TextItem = { 0x7f010046 };
    public static final int TextItem_text = 0;

    public static final int[] ThumbnailItem = { 0x7f01004b, 0x7f01004c };
    /**
     * ThumbnailItem_thumbnail at 0 maps to 0x7f01004b and ThumbnailItem_thumbnailURL at 1 maps to
     * 0x7f01004c.
     */
    public static final int ThumbnailItem_thumbnail = 0;
    public static final int ThumbnailItem_thumbnailURL = 1;
}
