/*
 * Helper for building styled text piece by piece in a SpannableStringBuilder, giving each appended
 * piece its own color, size and style.
 */
package com.dranevel.guru.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;

public final class SpannableUtils {
	/**
	 * Appends styled text to a [SpannableStringBuilder]
	 */
	public static final void appendStyledText(
			SpannableStringBuilder builder,
			Context context,
			CharSequence text,
			@ColorInt int color,
			@DimenRes int textSize,
			int style
	) {
		// Recording the end before appending keeps the spans on the new text only; with 5
		// characters already held, "abc" gets spans 5 to 8.
		int start = builder.length();
		builder.append(text);

		builder.setSpan(new ForegroundColorSpan(color), start, start + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// textSize is a dimension resource id, converted here to whole pixels.
		builder.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(textSize)), start, start + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// INCLUSIVE_EXCLUSIVE means text inserted at the start picks up these styles, but text
		// appended after does not.
		builder.setSpan(new StyleSpan(style), start, start + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	}
}
