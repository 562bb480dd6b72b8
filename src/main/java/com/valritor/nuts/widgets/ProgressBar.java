package com.valritor.nuts.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;

public class ProgressBar extends Sprite {
	public static final int LEFT_TO_RIGHT = 0;
	public static final int BOTTOM_TO_TOP = 1;
	
	private float value;
	private float minValue;
	private float maxValue;
	private int orientation = LEFT_TO_RIGHT;
	
	private Canvas graphics;
	private Bitmap bg;
	private Bitmap fill;
	private Rect dstRect = new Rect();
	private Rect srcRect = new Rect();
	
	/**
	 * Creates a progress bar where filled portion is calculated as a fraction of value/(max-min)
	 * @param bgBitmap - the background for the fill sprite, also sets the size of the bar
	 * @param fillBitmap - the sprite that grows/shrinks into view based on the value
	 * @param orientation - use one of the defined constants like ProgressBar.LEFT_TO_RIGHT or ProgressBar.BOTTOM_TO_TOP
	 */
	public ProgressBar(float value, float minValue, float maxValue, Bitmap bgBitmap, Bitmap fillBitmap, int orientation) {
		super();
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.orientation = orientation;
		this.bg = bgBitmap;
		this.fill = fillBitmap;
		
		// Drawing goes into a private bitmap sized like the background, so bg and fill are
		// combined into one image.
		setBitmap(Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig()));
		graphics = new Canvas(getBitmap());
		srcRect.bottom = fillBitmap.getHeight();
		dstRect.bottom = bgBitmap.getHeight();
		srcRect.right = fillBitmap.getWidth();
		dstRect.right = bgBitmap.getWidth();
		
		// Forces the first draw even when the value equals the initial field value.
		setValue(value, false);
	}
		
	/**
	 * Changing the range does not re-clamp or redraw; the bar updates on the next changed
	 * setValue.
	 */
	public void setRange(float minValue, float maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	public void setValue(float value) {
		setValue(value, true);
	}
	
	private void setValue(float value, boolean skipIfUnchanged) {
		value = Utilities.clampf(value, minValue, maxValue);
		
		// Skipping unchanged values avoids redrawing the bitmap for repeated sets.
		if (this.value != value || !skipIfUnchanged) {
			this.value = value;
			updateBitmap();
		}
	}
	
	private void updateBitmap() {
		// Clearing first keeps parts of a previous longer fill from showing through.
		graphics.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		//draw bg
		graphics.drawBitmap(bg, 0, 0, null);
		
		switch (orientation) {
		case LEFT_TO_RIGHT:
			// Fraction uses value over the span, not (value - min) over the span, so it is correct
			// only when minValue is 0. Example: 5 in 0..10 gives 0.5.
			float xFrac = value/(maxValue - minValue);
			// Scaled separately for bg and fill so the fill stretches to the background when sizes
			// differ.
			dstRect.right = Math.round(dstRect.left + (bg.getWidth() * xFrac));
			srcRect.right = Math.round(srcRect.left + (fill.getWidth() * xFrac)); 
			break;
		case BOTTOM_TO_TOP:
			float yFrac = value/(maxValue - minValue);
			// Grows upward from the bottom edge by moving the top.
			dstRect.top = Math.round(dstRect.bottom - (bg.getHeight() * yFrac));
			srcRect.top = Math.round(srcRect.bottom - (fill.getHeight() * yFrac));
			break;
		}
		
		//draw the fill
		graphics.drawBitmap(fill, srcRect, dstRect, null);
	}
	
	public final float getValue() {
		return this.value;
	}
	public final float getMinValue() {
		return this.minValue;
	}
	public final float getMaxValue() {
		return this.maxValue;
	}
	
	/**
	 * Moves value by step, returns true if range is complete after step
	 * @param step - the value to add to the current fillpercent of the gauge
	 * @param minInclusive - returns true if range out from or down to minValue will return true (start at max value)
	 * @param maxInclusive - returns true if range up from or down to maxValue will return true (start at min value)
	 */
	public boolean doneAfterStep(float step, boolean minInclusive, boolean maxInclusive) {
		boolean done = false;
		
		float newValue = value + step;
		// Both tests use the unclamped new value. If max equals min, the min test runs last and
		// its result wins.
		if (newValue >= maxValue) {
			done = maxInclusive;
		}
		if (newValue <= minValue) {
			done = minInclusive;
		}
		
		// Clamps the value and redraws only if it changed.
		setValue(newValue);  //do this to have the minValue test, etc happen
		return done;
	}
}
