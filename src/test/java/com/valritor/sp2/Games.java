package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valritor.nuts.Button;
import com.valritor.nuts.Director;
import com.valritor.nuts.Host;
import com.valritor.nuts.Scene;
import com.valritor.nuts.dialogs.Dialog;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Test helpers for the map and day tests: dialog buttons, screen pixels, map files. */
final class Games {

	private Games() {}

	/** Taps the centre of button i of the dialog that has the input now. */
	static void press(int i) {
		// Host.tap takes screen points, so the button's scene centre is shifted by the viewport's
		// origin. The modal must be a Dialog, or the cast throws.
		Button b = ((Dialog) Host.modal()).getButton(i);
		Scene s = Director.getScene();
		Host.tap(b.getSceneCenterX() - s.viewport.getSceneX(), b.getSceneCenterY() - s.viewport.getSceneY());
	}

	/** The colour at (x, y) of the current scene. */
	static int pixel(int x, int y) {
		return screen().getPixel(x, y);
	}

	/** The current scene drawn on an 800x480 screen. */
	static Bitmap screen() {
		// 800x480 is the screen the tests' qualifiers set, w800dp-h480dp at mdpi, so one pixel is
		// one dp.
		Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Director.getScene().draw(new Canvas(screen));
		return screen;
	}

	/** Steps the current scene a second at a time until the condition holds (at most maxSeconds). */
	static void stepUntil(BooleanSupplier condition, int maxSeconds) {
		// The condition is checked before each step, so nothing is stepped when it already holds.
		// If it still fails after maxSeconds, the assertion below fails the test.
		for (int i = 0; i < maxSeconds && !condition.getAsBoolean(); i++)
			Host.step(1000);
		assertTrue(condition.getAsBoolean());
	}

	static JSONObject template(int mapIndex) {
		return GameData.loadJSON(GameData.makeTemplateFileName(0, mapIndex), true);
	}

	static boolean isModal(String simpleName) {
		// With no modal this returns false rather than throwing.
		return Host.modal() != null && Host.modal().getClass().getSimpleName().equals(simpleName);
	}
}
