package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: a holder whose canvas draws into an 800x480 bitmap, so the
 * game's tick thread renders real frames under Robolectric.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {

	public static class BitmapHolder extends FakeSurfaceHolder {
		public final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			// A new Canvas over the same bitmap each frame, so a frame draws on top of the last
			// one.
			return new Canvas(screen);
		}

		/** A copy of the last frame, taken between two frames. */
		public Bitmap capture() {
			// The copy is made while holding the holder's monitor, the same lock any frame drawn
			// under it holds.
			synchronized (this) {
				return screen.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	}

	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Tells the view's callbacks that the surface exists, once, as a device does. */
	public static BitmapHolder createSurface() {
		// The cast holds only while this shadow backs the engine's view, as the tests' @Config
		// sets it.
		BitmapHolder holder = (BitmapHolder) ScreenManager.sharedInstance.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return holder;
	}
}
