package com.valritor.nuts.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valritor.nuts.Node;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;

/**
 * <p>Uses FillBar class to grow from minValue to maxValue based on set value.</p><p>ProgressBars are not drawn instantly, but instead drawn at next onDraw check - lets gauge quickly be set
 * without needing to redraw the gauge for each value check - for example setValue(6); setValue(3); setValue(9); will not be drawn until just before next onDraw
 */
public class ProgressBarOld extends Node {
	public static final int LEFT_TO_RIGHT = 0;
	public static final int BOTTOM_TO_TOP = 1;
	
	private float value;
	private float minValue;
	private float maxValue;
	private boolean drawBgWhenFilled = false;
	private int orientation = LEFT_TO_RIGHT;
	
	private Sprite bgSprite;
	private FillBar fillBar;
	
	/**
	 * @param bgBitmap - can be null to use only the fillBitmap, otherwise it is a background for the fill sprite
	 * @param fillBitmap - the sprite that grows/shrinks into view based on the value
	 * @param orientation - use one of the defined constants like ProgressBar.LEFT_TO_RIGHT or ProgressBar.BOTTOM_TO_TOP
	 */
	public ProgressBarOld(float value, float minValue, float maxValue, Bitmap bgBitmap, Bitmap fillBitmap, int orientation) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.orientation = orientation;
		
		//create the gauge
		if (bgBitmap == null) {
			// Without a background, the fill bitmap sets the node size.
			setSize(fillBitmap.getWidth(), fillBitmap.getHeight());
		} else {
			bgSprite = new Sprite(bgBitmap);
			setSize(bgBitmap.getWidth(), bgBitmap.getHeight());
			// Sprites appear centred on their position, so placing them at half the size fills the
			// node.
			bgSprite.setPosition(getWidth()/2, getHeight()/2);
			addChild(bgSprite);
		}
		fillBar = new FillBar(fillBitmap);
		// Rounding avoids blurry half-pixel placement.
		fillBar.setPosition(Utilities.round(getWidth()/2.0f), Utilities.round(getHeight()/2.0f));
		addChild(fillBar);
		
		// fillBar must exist before this call, because setValue resizes it.
		setValue(value);
	}
	
	public void setRange(float minValue, float maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	public void setValue(float value) {
		this.value = Utilities.clampf(value, minValue, maxValue);
		
		//check if bg should be hidden
		if (bgSprite != null) {
			// At full value the background is hidden unless drawBgWhenFilled is set, and it
			// otherwise follows this node's visibility.
			if (this.value == maxValue) {
				bgSprite.visible = drawBgWhenFilled && visible;
			} else {
				bgSprite.visible = visible;
			}
		}
		fillBar.adjustFillSize();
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
	
	//Moves value by step, returns true if range is complete after step
	public boolean doneAfterStep(float step, boolean minInclusive, boolean maxInclusive) {
		boolean done = false;
		
		// The value is clamped here and clamped again by setValue. If max equals min, the min
		// branch runs last and sets the result.
		value += step;
		if (value >= maxValue) {
			value = maxValue;
			done = maxInclusive; 
		}
		if (value <= minValue) {
			value = minValue;
			done = minInclusive;
		}
		
		setValue(value);
		return done;
	}
	
	
	private class FillBar extends Sprite {
		private Rect dstRect = new Rect();
		private Rect srcRect = new Rect();
		
		public FillBar(Bitmap b) {
			super(b);
			srcRect.bottom = bitmap.getHeight();
			dstRect.bottom = bitmap.getHeight();
			srcRect.right = bitmap.getWidth();
			dstRect.right = bitmap.getWidth();
		}
		
		public void adjustFillSize() {
			float size;

			switch (orientation) {
			case LEFT_TO_RIGHT:
				// Same fraction rule as setValue: it assumes minValue is 0. Source and destination
				// use the same pixel size because the fill is drawn unscaled.
				size = Utilities.round((value/(maxValue - minValue))*bitmap.getWidth());
				
				dstRect.right = (int) (dstRect.left + size);
				srcRect.right = (int) (srcRect.left + size);
				break;
			case BOTTOM_TO_TOP:
				size = Utilities.round((value/(maxValue - minValue))*bitmap.getHeight());
				
				// The bottom edge stays fixed and the top moves up as the value grows.
				dstRect.top = (int) (dstRect.bottom - size);
				srcRect.top = (int) (srcRect.bottom - size);
				break;
			}
		}
		
		
		public void draw(Canvas c) {
			if (!visible) return;
			
			//NB: no scale value needed, since it is done automatically with camera
			Node viewport = scene.viewport;
			// Draws in viewport coordinates rather than through the parent transform.
			float x = getSceneX() - viewport.getSceneX();
			float y = getSceneY() - viewport.getSceneY();
			float drawX = x - (anchorX * bitmap.getWidth());
			float drawY = y - (anchorY * bitmap.getHeight());
			// The destination rect starts at 0, so it is moved down by the cropped top to keep the
			// fill bottom-aligned.
			if (orientation == BOTTOM_TO_TOP) drawY += srcRect.top;
			dstRect.offsetTo((int)drawX, (int)drawY);
			
			Paint p = ScreenManager.paint;
			// The shared paint's alpha is saved and restored so other draws are unaffected.
			int a = p.getAlpha();
			p.setAlpha(Utilities.round(getOpacity()));
			if (sceneAngle == 0) {
				c.drawBitmap(bitmap, srcRect, dstRect, p);
			} else {
				//rotate around the position, then draw, then restore to original coords
				c.save();
				// Rotates about the sprite position so the cropped fill turns with the node.
				c.rotate(sceneAngle, x, y);
				c.drawBitmap(bitmap, srcRect, dstRect, p);
				c.restore();
			}	
			p.setAlpha(a);
		}		
	}
}
