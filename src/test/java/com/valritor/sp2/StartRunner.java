package com.valritor.sp2;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valritor.nuts.BitmapSurfaceShadow;
import com.valritor.nuts.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game as a device would: the host creates GameApplication and GameActivity on an
 * 800x480 screen, the surface is created once and the game's own tick thread draws. Then the
 * scripted steps of the property "taps" run, separated by ';': "x,y" taps, "x,y>x2,y2" drags,
 * "back" presses BACK, "wait:ms" waits. What the screen shows after the start and after each step
 * is written to target/screen-NN.png. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	private BitmapSurfaceShadow.BitmapHolder holder;

	@Test
	public void run() throws Exception {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		holder = BitmapSurfaceShadow.createSurface();
		// Real time left after each scripted step, 1500 ms unless the stepMillis property is set.
		long stepMillis = Long.getLong("stepMillis", 1500);
		// Two seconds of real time so the first frame is drawn before screen-00 is written.
		run(2000);
		save(0);

		String taps = System.getProperty("taps", "").trim();
		int n = 0;
		// With no taps property only screen-00 is written.
		for (String step : taps.isEmpty() ? new String[0] : taps.split(";")) {
			step = step.trim();
			if (step.equals("back")) {
				activity.onBackPressed();
			} else if (step.startsWith("wait:")) {
				run(Long.parseLong(step.substring(5)));
			} else {
				String[] ends = step.split(">");
				float[] from = point(ends[0]);
				// A plain tap is a drag with no moves: down and up at the same point.
				float[] to = ends.length > 1 ? point(ends[1]) : from;
				touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
				run(100);
				for (int i = 1; i <= 10 && ends.length > 1; i++) {
					// Ten equal moves 30 ms apart.
					touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10);
					run(30);
				}
				touch(MotionEvent.ACTION_UP, to[0], to[1]);
			}
			run(stepMillis);
			save(++n);
		}
	}

	private static float[] point(String xy) {
		String[] p = xy.trim().split(",");
		return new float[] {Float.parseFloat(p[0]), Float.parseFloat(p[1])};
	}

	private static void touch(int action, float x, float y) {
		// Each event starts its own gesture time, with downTime equal to eventTime.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		ScreenManager.sharedInstance.onTouchEvent(event);
		// The event is recycled after dispatch, so the handler must not keep it.
		event.recycle();
	}

	/** Lets the tick thread and the work queue run while the UI thread handles its messages. */
	private static void run(long ms) throws InterruptedException {
		// Waits in wall-clock time, unlike Host.step. The game's own tick thread advances on its
		// own meanwhile.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void save(int n) throws Exception {
		Bitmap frame = holder.capture();
		// The target directory must exist, or the stream throws. Numbers are two digits, so step 7
		// is screen-07.png.
		File file = new File("target", String.format("screen-%02d.png", n));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless; the quality argument is ignored for it.
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written: " + file);
	}
}
