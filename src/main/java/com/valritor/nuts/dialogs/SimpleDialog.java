/*
 * Extends the dialog with text messages and a constructor that also adds a header. Each message
 * becomes a centred label inserted at the top of the content stack.
 */
package com.valritor.nuts.dialogs;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.valritor.nuts.Label;
import com.valritor.nuts.NineSliceDrawable;
import com.valritor.nuts.ScreenManager;

public class SimpleDialog extends Dialog {

	public SimpleDialog(int id, DialogCallback callback, NineSliceDrawable bg,
			Typeface font, int fontSize) {
		super(id, callback, bg, font, fontSize);
	}

	public SimpleDialog(int id, DialogCallback callback, NineSliceDrawable bg,
			Typeface font, int fontSize, NineSliceDrawable headerBg,
			String headerText, int headerTextColor) {
		super(id, callback, bg, font, fontSize);

		// The header is added at construction, before any content or buttons.
		addHeader(headerText, headerTextColor, headerBg);
	}

	public void addMessage(String message, int textcolor, boolean doLayout) {
		Label l = new Label(message, font, fontSize, textcolor,
				Math.max(ScreenManager.screenWidth, ScreenManager.screenHeight),
				Paint.Align.CENTER);
		// Index 0 places each new message above all existing content.
		insertContent(l, 0, doLayout);
	}
}
