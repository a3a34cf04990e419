/*
 * Returns the given text as a SpannableString with an underline over its whole length.
 */
package com.belmetix.mobile.utilities;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

public class TextHelper {

	public static SpannableString underlineText(String text) {
		SpannableString underlined = new SpannableString(text);
		// EXCLUSIVE_EXCLUSIVE means text inserted at either edge later is not underlined.
		underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return underlined;
	}
}
