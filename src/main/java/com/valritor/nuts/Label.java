/*
 * Shows text as a Sprite whose bitmap setString renders. When maxWidth is positive the text is
 * wrapped with Utilities.wrapText; then every line is measured, a bitmap tall enough for all lines
 * is created, and each line is drawn, with an optional shadow, before setBitmap installs the
 * result. The constructors set the shadow and wrapping fields before makeLabel, because setString
 * reads them; a later setString call reuses the same paint.
 */
package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Vector;

public class Label extends Sprite {
	private Paint paint = new Paint();
	private boolean withShadow = false;
	private int shadowColor;
	/**
	 * Any value of 0 or less turns wrapping off.
	 */
	private float maxWidth = -1;
	/**
	 * Null leaves the paint's own alignment in place.
	 */
	private Paint.Align align;
	
	public Label(String s, Typeface typeface, int textSizeInPx, int color) {
		makeLabel(s, typeface, textSizeInPx, color);
	}
	
	public Label(String s, Typeface typeface, int textSizeInPx, int color,
			float maxWidth, Paint.Align align
			) {
		this.maxWidth = maxWidth;
		this.align = align;
		makeLabel(s, typeface, textSizeInPx, color);
	}
	
	public Label(String s, Typeface typeface, int textSizeInPx, int color, int shadowColor) {
		this.withShadow = true;
		this.shadowColor = shadowColor;
		makeLabel(s, typeface, textSizeInPx, color);
	}
	
	public Label(String s, Typeface typeface, int textSizeInPx, int color, int shadowColor,
			float maxWidth, Paint.Align align
			) {
		this.maxWidth = maxWidth;
		this.align = align;
		this.withShadow = true;
		this.shadowColor = shadowColor;
		makeLabel(s, typeface, textSizeInPx, color);
	}
	
	private void makeLabel(String s, Typeface typeface, int textSizeInPx, int color) {
		paint.setTypeface(typeface);
		paint.setTextSize(textSizeInPx);
		paint.setColor(color);
		paint.setAntiAlias(true);
		setString(s);
	}
	
	public void setString(String s) {
		Bitmap b;
		int w, h;
		// Extra room for the shadow: with scaleFactor 1.5 it is 3 px, and without a shadow it is 1
		// px.
		int shadowOffset = this.withShadow ? (int) (ScreenManager.scaleFactor * 2f) : 1;
		Vector<String> lines;
		if (this.maxWidth > 0) {
			lines = Utilities.wrapText(s, paint.getTypeface(), paint.getTextSize(), this.maxWidth);
		} else {
			lines = new Vector<String>();
			lines.add(s);
		}
		float actualHeight = paint.descent() - paint.ascent();
		float actualLineHeight = actualHeight + shadowOffset;
		float actualMaxWidth = 0;
		float actualWidth = 0;
		for (int i = 0; i < lines.size(); i++) {
			actualWidth = paint.measureText(lines.get(i)) + shadowOffset;
			if (actualWidth > actualMaxWidth)
				actualMaxWidth = actualWidth;
		}
		// At least 1 px, because createBitmap rejects zero sizes for empty text.
		w = Math.max(1, (int)Math.ceil(actualMaxWidth));
		// A line height of 20 plus a 3 px offset gives 23, so two lines make a bitmap 46 px tall.
		h = Math.max(1, (int)Math.ceil(actualLineHeight * lines.size()));
		b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		float x = 0f, y = -paint.ascent();
		if (this.align != null) {
			paint.setTextAlign(this.align);
			// With CENTER, drawText centers each line on x; w of 101 gives x = 50 by integer
			// division.
			if (this.align.equals(Paint.Align.CENTER)) x = w / 2;
			// RIGHT alignment ends each line at the bitmap's last pixel column.
			if (this.align.equals(Paint.Align.RIGHT)) x = w - 1;
		}
		for (int i = 0; i < lines.size(); i++) {
			if (this.withShadow) {
				int pc = paint.getColor();
				paint.setColor(this.shadowColor);
				// The shadow is drawn first, 1 px right and down, so the main text covers it; the
				// text color is restored afterward.
				c.drawText(lines.get(i), x + 1f,  y + 1f, paint);
				paint.setColor(pc);
			}
			c.drawText(lines.get(i), x,  y, paint);
			y += actualLineHeight;
		}
		setBitmap(b);
	}
}
