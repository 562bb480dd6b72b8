package com.valritor.sp2;

import android.os.Looper;

import com.valritor.nuts.Director;
import com.valritor.nuts.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: reaches a running map the way a player does, from the map selector. */
final class Play {

	private Play() {}

	/** Taps a difficulty (0-2) of one of the six maps first shown and waits for its GameScene. */
	static GameScene startMap(int mapIndex, int difficulty) throws InterruptedException {
		tapMap(mapIndex, difficulty);
		return waitForGame();
	}

	/** As startMap, where a save exists: answers Load in the dialog the tap asks. */
	static GameScene loadSavedMap(int mapIndex, int difficulty) throws InterruptedException {
		tapMap(mapIndex, difficulty);
		Games.press(0); // Load
		return waitForGame();
	}

	private static void tapMap(int mapIndex, int difficulty) {
		Host.start(new MapSelectorScene());
		Host.step(500);
		// Cells are 152 px apart by difficulty from x 352 and 62 px apart by map from y 103, with
		// the list scrolled to its top. Map 1, hard is (656, 165).
		Host.tap(352 + 152 * difficulty, 103 + 62 * mapIndex);
	}

	/** Waits until the work queue has built the GameScene and the Director shows it. */
	static GameScene waitForGame() throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 s of real time. The main looper is drained each
		// round so the posted scene change can run.
		for (int i = 0; i < 400 && !(Director.getScene() instanceof GameScene); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(Director.getScene() instanceof GameScene);
		return (GameScene) Director.getScene();
	}
}
