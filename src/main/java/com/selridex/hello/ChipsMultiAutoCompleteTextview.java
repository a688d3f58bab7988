package com.selridex.hello;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Recipient field: each comma-ended "Name<number>" is shown as a chip. The text itself is left as
 * it is, so the callers still read the recipients from it.
 */
public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {

	private static final int CHIP_COLOR = 0xFFB3D4FC;

	public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setChips(MultiAutoCompleteTextView view) {
		Editable text = view.getText();
		for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
			text.removeSpan(span);
		}
		String s = text.toString();
		int start = 0;
		int end;
		while ((end = s.indexOf(',', start)) != -1) {
			while (start < end && s.charAt(start) == ' ') {
				start++;
			}
			if (start < end) {
				text.setSpan(new BackgroundColorSpan(CHIP_COLOR), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = end + 1;
		}
	}
}
