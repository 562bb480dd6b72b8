/*
 * Checks the start of the game and the main menu: the application class, the first frame drawn
 * once a surface exists, and the menu's Help, Play and Exit buttons.
 */
package com.valritor.sp2;

import android.os.Looper;
import android.os.Process;

import com.valritor.nuts.BitmapSurfaceShadow;
import com.valritor.nuts.Director;
import com.valritor.nuts.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start, and the main menu. */
public class StartTest extends OnMap {

	@Test
	public void surfaceCreatedDrawsTheMainMenu() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		BitmapSurfaceShadow.BitmapHolder holder = BitmapSurfaceShadow.createSurface();
		assertTrue(Director.getScene() instanceof MenuScene);

		// The tick thread draws the background: the main menu's colour fills the screen.
		int background = 0;
		// The tick thread draws on its own schedule, so the pixel is polled every 50 ms for up to
		// 5 s; 0 means nothing has been drawn yet.
		for (int i = 0; i < 100 && background == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			background = holder.capture().getPixel(400, 300);
		}
		assertEquals(0xFF4682B4, background);
	}

	@Test
	public void menuButtonsOpenMapsHelpAndExit() {
		Host.start(new MenuScene());
		// Taps before the panel finishes sliding would miss the buttons.
		Host.step(1200); // the button panel slides in

		Host.tap(170, 438); // Help
		assertTrue(Host.modal() instanceof HelpLayer);
		activity.onBackPressed();
		Host.step(600);
		assertNull(Host.modal());

		Host.tap(400, 438); // Play
		assertTrue(Director.getScene() instanceof MapSelectorScene);

		Host.start(new MenuScene());
		Host.step(1200);
		Host.tap(628, 438); // Exit
		assertTrue(activity.isFinishing());
		// Exit both finishes the activity and kills the process, which the Robolectric process
		// shadow records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
