package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Renders every character of a charset once into a single bitmap (glyphSet), one cell per
 * character side by side, and records each cell in glyphs. makeLabel then copies the cells of a
 * text next to each other into a new bitmap and returns it as a Sprite; characters missing from
 * the charset are skipped.
 */
public class BitmapFont {
	private Hashtable<Character, Rect> glyphs = new Hashtable<Character, Rect>();
	private Bitmap glyphSet;
	
	private void makeGlyphs(String charset, Typeface typeface, int size, int color, boolean addShadow, int shadowColor) {
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		paint.setColor(color);
		paint.setAntiAlias(true);
		// Same extra room as Label: twice the scale factor with a shadow, else 1 px.
		int shadowOffset = addShadow ? (int) (ScreenManager.scaleFactor * 2f) : 1;
		int h = Math.max(1, (int)Math.ceil(paint.descent() - paint.ascent()) + shadowOffset);
		// First pass: one cell per distinct character, placed left to right.
		int x = 0;
		for (int i = 0; i < charset.length(); i++) {
			char ch = charset.charAt(i);
			if (glyphs.containsKey(ch)) continue;
			int w = (int)Math.ceil(paint.measureText(String.valueOf(ch))) + shadowOffset;
			glyphs.put(ch, new Rect(x, 0, x + w, h));
			x += w;
		}
		glyphSet = Bitmap.createBitmap(Math.max(1, x), h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(glyphSet);
		// Second pass: draw each character in its cell, clipped so no ink spills into a neighbour.
		for (Character ch : glyphs.keySet()) {
			Rect r = glyphs.get(ch);
			String s = String.valueOf(ch);
			float baseline = r.top - paint.ascent();
			c.save();
			c.clipRect(r);
			if (addShadow) {
				paint.setColor(shadowColor);
				// The shadow is drawn first, one pixel down and right, so the text covers it.
				c.drawText(s, r.left + 1f, baseline + 1f, paint);
				paint.setColor(color);
			}
			c.drawText(s, r.left, baseline, paint);
			c.restore();
		}
	}
	
	public BitmapFont(String charset, Typeface typeface, int size, int color) {
		super();
		makeGlyphs(charset, typeface, size, color, false, 0);
	}
	
	public BitmapFont(String charset, Typeface typeface, int size, int color, int shadowColor) {
		super();
		makeGlyphs(charset, typeface, size, color, true, shadowColor);
	}
	
	public Node makeLabel(String text) {
		// Width is the sum of the known glyphs; at least 1x1, because createBitmap rejects zero
		// sizes for empty text.
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			Rect r = glyphs.get(text.charAt(i));
			if (r != null) w += r.width();
		}
		Bitmap b = Bitmap.createBitmap(Math.max(1, w), glyphSet.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Rect dst = new Rect();
		int x = 0;
		for (int i = 0; i < text.length(); i++) {
			Rect r = glyphs.get(text.charAt(i));
			if (r == null) continue;
			dst.set(x, 0, x + r.width(), r.height());
			c.drawBitmap(glyphSet, r, dst, null);
			x += r.width();
		}
		return new Sprite(b);
	}

}
