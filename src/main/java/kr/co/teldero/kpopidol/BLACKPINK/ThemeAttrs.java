package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * Raw literals do not follow resource regeneration; keep them in step with the attributes.
 */
public final class ThemeAttrs {
    // Attribute resource ids.
    public static final int[] themeIds = {2130969026, 2130969027, 2130969028};
}
