/*
 * Holds attribute id arrays passed to obtainStyledAttributes; the position of an attribute in its
 * array is the index used to read it back from the resulting TypedArray, so reordering an array
 * changes which value each index returns.
 */
package com.pelvivio.aps.onsite;

public final class Styleables {

	/**
	 * FontHelper reads pnFont at index 0, so it must stay the first entry.
	 */
	public static final int[] fontAttrs = {
		R.attr.pnFont
	};

    public static final int[] toolbarAttrs = {
            2130903446,
            2130903447,
            2130903448,
            2130903449,
            2130903450
    };

    public static final int[] viewAttrs = {
            android.R.attr.gravity,
            2130903441,
            2130903444,
            2130903445,
            2130903470,
            2130903471,
            2130903472,
            2130903473,
            2130903495
    };

    public static final int[] buttonAttrs = {
            2130903237,
            2130903291,
            2130903379,
            2130903385,
            2130903492
    };

    public static final int[] pickerAttrs = {
            2130903105,
            2130903106,
            2130903107
    };

    public static final int[] listAttrs = {
            2130903096,
            2130903236,
            2130903427,
            2130903428
    };
}
