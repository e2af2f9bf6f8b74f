package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * The text-stroke attributes that OutlineTextView reads, in the order its index reads expect.
 */
public final class ThemeAttrs {
    // Attribute resource ids.
    public static final int[] textStrokeAttrs = {R.attr.textStroke, R.attr.textStrokeColor, R.attr.textStrokeWidth};
}
