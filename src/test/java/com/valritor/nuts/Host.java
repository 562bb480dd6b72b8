package com.valritor.nuts;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper with access to the engine's package-private parts: resets the statics that outlive
 * an activity, steps a scene without the tick thread, and sends input as the view receives it.
 */
public final class Host {

	private static long clock;

	private Host() {}

	/** Forgets the previous program's director, scenes and view. */
	public static void reset() {
		// Guarded so that a reset before any activity has run stops no tick thread.
		if (Director.sharedInstance != null && MainActivity.wakeLock != null)
			Director.sharedInstance.stopTickThread();
		Director.sharedInstance = null;
		Director.scene = null;
		Director.sceneStack.clear();
		ScreenManager.scene = null;
		MainActivity.screenManager = null;
		clock = 0; // scenes schedule their events from the real time
	}

	/** Starts a scene as Director.initWithScene does, but with no tick thread. */
	public static void start(Scene scene) {
		Director.sharedInstance = new Director();
		Director.replaceScene(scene);
	}

	/** The modal input receiver that gets the scene's input now, or null. */
	public static UserInputReceiver modal() {
		Scene scene = Director.getScene();
		return scene.inputReceiverStack.isEmpty() ? null : scene.inputReceiverStack.lastElement();
	}

	/** Whether the current scene is paused (the tick thread then stops advancing it). */
	public static boolean paused() {
		return Director.getScene().paused;
	}

	/** Runs the current scene like the tick thread does, with no thread: for ms milliseconds. */
	public static void step(long ms) {
		// The clock never runs backwards: a later step carries on from the last one, or from now
		// if that is later.
		clock = Math.max(clock, System.currentTimeMillis());
		for (long end = clock + ms; clock < end; ) {
			// One frame per 16 ms. step(50) gives four frames (16, 32, 48, 64), because the clock
			// passes the end.
			clock += 16;
			Director.getScene().visit(clock);
			// Runs main-looper work posted during this frame before the next frame.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A tap (down, then up) at screen coordinates, with a few frames after each. */
	public static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		step(50);
		touch(MotionEvent.ACTION_UP, x, y);
		step(50);
	}

	public static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		ScreenManager.sharedInstance.onTouchEvent(event);
		// MotionEvent.obtain takes the event from a pool, so it is handed back after dispatch.
		event.recycle();
	}

	public static void key(int keyCode) {
		ScreenManager.sharedInstance.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		step(50);
	}

	/** One of SoundFactory's private statics (its audio manager, sound pool or music player). */
	public static Object soundFactory(String name) throws Exception {
		Field field = SoundFactory.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
