package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * makeGlyphs has no body, so the glyph table stays empty and makeLabel returns null.
 */
public class BitmapFont {
	private Hashtable<Character, Rect> glyphs = new Hashtable<Character, Rect>();
	private Bitmap glyphSet;
	
	private void makeGlyphs(String charset, Typeface typeface, int size, int color, boolean addShadow, int shadowColor) {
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
		return null;
	}

}
