package com.valritor.sp2;

import android.media.MediaPlayer;
import android.view.Menu;

import com.valritor.nuts.Director;
import com.valritor.nuts.Host;
import com.valritor.nuts.SoundFactory;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the options menu (MENU key) toggles sound and shows the credits over the paused game. */
public class OptionsMenuTest extends OnMap {

	/** What the host does when MENU opens the options panel. */
	private String soundTitle() {
		// A new menu is built and prepared each time, as the host does, so item 0's title shows
		// the current sound setting.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onPrepareOptionsMenu(menu));
		assertNotNull(menu.findItem(1));
		return menu.findItem(0).getTitle().toString();
	}

	@Test
	public void menuKeepsSoundOffAndCreditsPauseTheGame() throws Exception {
		game = Play.startMap(0, 0);
		activity.onScreenReady(); // the surface is ready: the game's frame rate is set
		final MediaPlayer[] music = new MediaPlayer[1];
		// The shadow player gets a 60 s track with no preparation delay, so the game's music can
		// be created and played without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Keeps the player the game creates, so its state can be checked after sound is turned
		// off.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = player);
		SoundFactory.playMusic(); // as when a robber runs
		assertTrue(music[0].isPlaying());

		assertEquals("Disable sounds", soundTitle());
		shadowOf(activity).clickMenuItem(0);
		// The default is true, so only a stored false passes. At 408 the default is false, so only
		// a stored true passes.
		assertFalse(activity.getPreferences(0).getBoolean("soundEnabled", true));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music[0]).getState()); // stopped, released
		assertEquals("Enable sounds", soundTitle());
		shadowOf(activity).clickMenuItem(0);
		assertTrue(activity.getPreferences(0).getBoolean("soundEnabled", false));
		assertEquals("Disable sounds", soundTitle());

		// Credits: modal over the game, Director paused (4 fps); OK, then BACK, close it and resume.
		int running = Director.getFPS();
		assertTrue(shadowOf(activity).clickMenuItem(1));
		assertTrue(Host.modal() instanceof CreditsDialog);
		assertEquals(4, Director.getFPS());
		Host.tap(400, 350); // OK
		assertFalse(Host.modal() instanceof CreditsDialog);
		assertEquals(running, Director.getFPS());
		assertTrue(shadowOf(activity).clickMenuItem(1));
		assertEquals(4, Director.getFPS());
		activity.onBackPressed();
		assertFalse(Host.modal() instanceof CreditsDialog);
		assertEquals(running, Director.getFPS());
		// The same scene instance is shown again, not a rebuilt one.
		assertTrue(Director.getScene() == game);
	}
}
