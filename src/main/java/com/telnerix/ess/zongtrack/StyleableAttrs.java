package com.telnerix.ess.zongtrack;

/**
 * Attribute arrays for custom views, as aapt generates them from res/values/attrs.xml.
 */
public final class StyleableAttrs {

    /** Index 0 buttonColor (normal colour), index 1 buttonColorDisabled. */
    public static final int[] ZongButton = R.styleable.ZongButton;
}
