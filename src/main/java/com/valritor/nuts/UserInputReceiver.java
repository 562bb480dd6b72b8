package com.valritor.nuts;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives the touch and key events that the current Scene passes to the top of its input
 * receiver stack. Each method returns whether the event was consumed.
 */
public interface UserInputReceiver {
	boolean onTouchEvent(MotionEvent event);
	boolean onKeyDown(int keyCode, KeyEvent event);
	boolean onKeyUp(int keyCode, KeyEvent event);
	/**
	 * Same parameters as View.onKeyMultiple, so a view can pass its arguments on unchanged.
	 */
	boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);
}
