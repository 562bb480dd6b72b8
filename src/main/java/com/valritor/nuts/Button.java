/*
 * Makes a Sprite act as a touch button. receivedDownEventAt presses it when the point hits a
 * visible, enabled button within its padding-enlarged bounds. receivedUpEventAt reports a click
 * only when the button was pressed and the release is still inside it. Pressing plays the button's
 * sound and shifts the sprite 2 px right and down, and releasing shifts it back. The text
 * constructors render the string into the sprite's bitmap.
 */
package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Button extends Sprite {

	public Button() {
		super();
	}
	
	public Button(Bitmap bitmap) {
		super();
		setBitmap(bitmap);
	}
	
	public Button(String s, Typeface typeface, int textSizeInPx, int color) {
		super();
		// The paint field has no initializer, so it is still null when this constructor body runs.
		if (paint == null)
			paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textSizeInPx);
		paint.setColor(color);
		paint.setAntiAlias(true);
		setString(s);
	}
	
	public Button(float x, float y, Bitmap bitmap) {
		this(bitmap);
		setPosition(x, y);
	}
	
	public Button(float x, float y, String s, Typeface typeface, int textSizeInPx, int color) {
		this(s, typeface, textSizeInPx, color);
		setPosition(x, y);
	}
	
	private Paint paint;
	
	public void setString(String s) {
		Bitmap b;
		int w, h;
		// The +1 keeps the width at least 1 px for an empty string, because createBitmap rejects
		// zero sizes.
		w = (int) (paint.measureText(s) + 1);
		h = (int) (paint.descent() - paint.ascent() + 1);
		b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// A baseline at -ascent puts the tops of the tallest glyphs at row 0.
		c.drawText(s, 0, -paint.ascent(), paint);
		setBitmap(b);
	}
	
	private boolean enabled = true;
	private boolean pressed = false;
	private float padding = 0f;
	private static final float pressOffset = 2f;
	
	public void setTouchPadding(float pad) {
		this.padding = pad;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Disabled buttons are drawn at half opacity, 127 of 255.
		this.setOpacity(enabled ? 255f : 127f);
	}
	
	private boolean isTouched(float x, float y) {
		return this.visible && this.enabled && this.containsPoint(x, y, this.padding);
	}
	
	/**
	 * Read when each Button's sound field is initialized, so setDefaultSound affects only buttons
	 * created afterward.
	 */
	private static int DEFAULT_SOUND = -1;
	public static final int NO_SOUND = -1;
	
	public static void setDefaultSound(int soundResId) {
		Button.DEFAULT_SOUND = soundResId;
	}
	
	private int sound = DEFAULT_SOUND;
	
	public void setSound(int soundResId) {
		this.sound = soundResId;
	}
	
	public void setPressed(boolean pressed) {
		// The guard keeps a repeated press or release from shifting the sprite twice or replaying
		// the sound.
		if (pressed == this.pressed)
			return;
		if (pressed) {
			if (sound != NO_SOUND)
				SoundFactory.playSound(sound);
		}
		this.pressed = pressed;
		float pressOffset = pressed ? Button.pressOffset : -Button.pressOffset;
		// A press at (100, 50) moves the sprite to (102, 52), and the release moves it back.
		this.setPosition(this.x + pressOffset, this.y + pressOffset);
	}
	
	public boolean receivedDownEventAt(float x, float y) {
		boolean handled = this.isTouched(x, y);
		// A down event outside the button releases it if it was pressed.
		this.setPressed(handled);
		return handled;
	}
	
	public boolean receivedUpEventAt(float x, float y) {
		boolean handled = this.pressed && this.isTouched(x, y);
		// The release runs even outside the button, so the press offset is always undone.
		if (this.pressed)
			this.setPressed(false);
		return handled;
	}
}
