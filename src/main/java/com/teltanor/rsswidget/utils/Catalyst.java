package com.teltanor.rsswidget.utils;

import android.content.Context;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Small checks and conversions shared by the screens and the widget.
 */
public class Catalyst {

	/**
	 * Blank text counts as empty.
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNullOrEmpty(EditText txt) {
		return txt == null || isNullOrEmpty(txt.getText().toString());
	}

	/**
	 * Converts density-independent pixels to whole screen pixels.
	 */
	public static int convertDpToPixel(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
}
