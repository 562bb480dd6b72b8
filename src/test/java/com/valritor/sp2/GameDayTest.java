package com.valritor.sp2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;

import com.valritor.nuts.BitmapSurfaceShadow;
import com.valritor.nuts.Director;
import com.valritor.nuts.Host;
import com.valritor.nuts.dialogs.SimpleDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 11: a day of the game, fast-forward, pause, the first hint, losing and winning. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameDayTest {

	/**
	 * The hint arrow's colour, compared pixel for pixel.
	 */
	private static final int HINT_ARROW = 0xFFFFC800;
	private static final Integer SALES = Goal.makeGoalId(Goal.GOAL_SALES);

	private ActivityController<GameActivity> controller;

	@Before
	public void launch() throws Exception {
		Host.reset();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		// Overwrites any save left by an earlier test with a STATUS of 25 zeros.
		GameData.saveJSON(new JSONObject().put("STATUS", new JSONArray(new int[25])), "local");
		GameData.loadMapStatus("local"); // no map completed, XP 0
	}

	@After
	public void stop() {
		Host.reset();
	}

	/** A finished ice cream shop of the local player on the starter road of map 0, open for business. */
	private static void addStore(GameScene game) throws Exception {
		game.getIsoLayer().createFromJSON(new JSONObject("{STRUCTURES:[{structure_id:112,col:25,row:0,"
				+ "mirror:false,status:0,player_id:'local',inventory:100,EMPLOYEES:[1,0,0]}]}"));
	}

	@Test
	public void dayRunsTrainsShoppersAndEndsWithASave() throws Exception {
		GameScene game = Play.startMap(0, 0);
		// A new map opens with the day dialog before anything runs.
		assertTrue(Host.modal() instanceof DayEndDialog);
		addStore(game);
		Games.press(1); // Start
		assertNull(Host.modal());
		// Four trains for this day. By the day's end none is left.
		assertEquals(4, game.train.getTrainCount());
		assertTrue(game.train.getTimeLeft() > 70); // the first train comes after two intervals (80 s)

		Host.tap(38, 385); // the carousel's train button brings it at once
		assertEquals(0, game.train.getTimeLeft());
		Games.stepUntil(() -> game.localPlayer.getGoalValue(SALES) > 0, 60); // shoppers buy

		// Runs the rest of the day until the next dialog appears.
		Games.stepUntil(() -> Host.modal() != null, 900);
		assertTrue(Host.modal() instanceof DayEndDialog);
		assertEquals(0, game.train.getTrainCount());
		assertEquals(0, game.getIsoLayer().getShopperCount());
		assertEquals(10000 + game.localPlayer.getGoalValue(SALES) - 25, game.localPlayer.getCash()); // less the cashier's pay
		JSONObject save = GameData.loadJSON("00_00_0", false);
		assertEquals(1, save.getJSONObject("HEADER").getInt("day_count"));
	}

	@Test
	public void fastForwardCyclesTimeByOneTwoThree() throws Exception {
		GameScene game = Play.startMap(0, 0);
		Games.press(1);
		// Each tap of the fast-forward button moves the accelerator through 1, 2, 3 and back to 1.
		Host.tap(760, 445);
		assertEquals(2, game.getTimeAccelerator(), 0);
		Host.tap(760, 445);
		assertEquals(3, game.getTimeAccelerator(), 0);
		int left = game.train.getTimeLeft();
		Host.step(5000);
		// At ×3, 5 s of frames take 15 off the train timer, give or take 1.
		assertEquals(left - 15, game.train.getTimeLeft(), 1);
		Host.tap(760, 445);
		assertEquals(1, game.getTimeAccelerator(), 0);
	}

	@Test
	public void backOrLeavingTheAppPausesWithTheExitDialog() throws Exception {
		Play.startMap(0, 0);
		Games.press(1);
		// Back goes through the activity, which must open the exit dialog and pause the scene.
		controller.get().onBackPressed();
		assertTrue(Host.modal() instanceof SimpleDialog);
		assertTrue(Host.paused());
		Games.press(0); // Resume
		assertNull(Host.modal());
		assertFalse(Host.paused());

		// Leaving the app opens the same dialog.
		controller.pause();
		assertTrue(Host.modal() instanceof SimpleDialog);
		controller.resume();
		assertTrue(Host.paused()); // still paused behind the dialog
		Games.press(1); // Exit
		assertTrue(Director.getScene() instanceof MapSelectorScene);
	}

	@Test
	public void hintShowsUntilTheBuildButtonIsFirstPressed() throws Exception {
		Play.startMap(0, 0);
		Games.press(1);
		// Checked on the drawn frame, near the Build button.
		assertEquals(HINT_ARROW, Games.pixel(60, 110));
		Host.tap(33, 33); // Build
		assertTrue(Director.getScene() instanceof StructureSelectorScene);
		// The first Build press stores that the hint was shown.
		assertTrue(GameActivity.sharedPreferences.getBoolean(GameData.HINT_SHOWN, false));

		// A new game on the same map reads the stored flag and shows no arrow.
		Play.startMap(0, 0);
		Games.press(1);
		assertFalse(Games.pixel(60, 110) == HINT_ARROW);
	}

	@Test
	public void pastTheLastDayTheGameIsLost() throws Exception {
		Play.startMap(0, 0); // three days
		int days = 0;
		// One pass per day: each day ends in a DayEndDialog until the last, which ends the game
		// instead.
		while (Host.modal() instanceof DayEndDialog) {
			days++;
			Games.press(1);
			Games.stepUntil(() -> Host.modal() != null, 900);
		}
		assertEquals(3, days);
		assertTrue(Games.isModal("EndGameLayer"));
		assertTrue(redText());
		assertFalse(GameData.isCompleted(0, 0));

		Thread.sleep(510); // the end layer ignores taps in its first half second
		Host.tap(400, 240);
		assertTrue(Director.getScene() instanceof MapSelectorScene);
	}

	/** "Out of time" is written in red across the middle of the screen. */
	private static boolean redText() {
		Bitmap screen = Games.screen();
		for (int x = 200; x < 600; x++)
			for (int y = 200; y < 280; y += 2)
				if (Color.red(screen.getPixel(x, y)) > 200 && Color.green(screen.getPixel(x, y)) < 60)
					return true;
		return false;
	}

	@Test
	public void meetingAllGoalsWinsTheMap() throws Exception {
		// XP 11 (6 + 3 + 2) and two wins so far: winning on hard gives 14 XP, unlocks the items
		// of 12 and 13 XP, and as the third win asks for a rating.
		GameData.saveJSON(new JSONObject("{STATUS:[0,7,3,2]}"), "local");
		// commit() writes at once, so the game reads two wins already.
		GameActivity.prefEditor.putInt(GameData.WIN_COUNT, 2).commit();
		((AudioManager) Host.soundFactory("audioManager")).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Map 0 on hard, with the store that will make the sales.
		GameScene game = Play.startMap(0, 2);
		addStore(game);
		Games.press(1);
		Games.stepUntil(() -> Host.modal() != null, 900); // day 1: less than $1,000 of sales
		// A finished day leaves a save for map 0 on hard.
		assertTrue(GameData.hasSavedMap(0, 0, 2));
		// Sales set to 999, one short of the $1,000 goal.
		game.changeGoalValue(Goal.GOAL_SALES, 0, 999, game.localPlayer, false);
		Games.press(1);
		Games.stepUntil(() -> Games.isModal("EndGameLayer"), 300); // the next sale wins

		// Winning removes the save and marks the map completed.
		assertFalse(GameData.hasSavedMap(0, 0, 2));
		assertTrue(GameData.isCompleted(0, 2));
		assertEquals(14, GameData.getPlayerXP());
		assertEquals(4, GameData.loadJSON("local", false).getJSONArray("STATUS").getInt(0));
		int trains = game.train.getTrainCount();
		// 200 s of frames. A finished game must start no train and send no shopper.
		Host.step(200000); // no more trains nor shoppers
		assertEquals(trains, game.train.getTrainCount());
		assertEquals(0, game.getIsoLayer().getShopperCount());
		assertTrue(shadowOf((SoundPool) Host.soundFactory("soundPool")).wasResourcePlayed(R.raw.you_won));

		// Past the half second in which the end layer ignores taps.
		Thread.sleep(510);
		Host.tap(400, 240); // the first popup goes, the second shows
		assertTrue(Games.isModal("EndGameLayer"));
		Host.tap(400, 240);
		assertTrue(Host.modal() instanceof SimpleDialog); // rate?
		Games.press(0);
		assertTrue(GameActivity.sharedPreferences.getBoolean(GameData.HAS_RATED, false));
		// Option 0 accepts: the flag is stored and an outside activity is started.
		assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
		assertTrue(Director.getScene() instanceof MapSelectorScene);
		Host.step(500);
		// The selector's tick for map 0 on hard, checked by its colour after a few frames.
		assertEquals(0xFFA0DC8C, Games.pixel(606, 103)); // map 0, hard: ticked
	}

	@Test
	public void winningErasesTheSaveOfTheMapsOwnGroup() throws Exception {
		JSONObject save = Games.template(1);
		save.getJSONObject("HEADER").put("map_group", 1).put("difficulty", 1);
		GameData.saveJSON(save, "00_01_1"); // where the selector finds it
		GameData.saveJSON(save, "01_01_1"); // where the game saves its days
		GameScene game = Play.loadSavedMap(1, 1);
		game.changeGoalValueBy(Goal.GOAL_SALES, 1000, game.localPlayer);
		// Both goals are met here, so the game ends on this call without stepping.
		game.changeGoalValueBy(Goal.GOAL_STRUCTURES, StructureDictionary.SHOP_ICECREAM, 2, game.localPlayer);
		assertTrue(Games.isModal("EndGameLayer"));
		assertFalse(GameData.hasSavedMap(1, 1, 1));
	}

	@Test
	public void onlyTheLocalPlayerMeetingEveryGoalWinsAndOnlyTheFirstWinGivesXP() throws Exception {
		// Two rounds on the same map. The second win must add no XP.
		for (int round = 0; round < 2; round++) {
			GameScene game = Play.startMap(1, 1); // two ice cream shops and $1,000 of sales
			game.changeGoalValueBy(Goal.GOAL_SALES, 1000, game.localPlayer);
			// Coffee shops do not count towards the ice cream goal.
			game.changeGoalValueBy(Goal.GOAL_STRUCTURES, StructureDictionary.SHOP_COFFEE, 2, game.localPlayer);
			// The AI meeting the shop goal does not win it for the local player.
			game.changeGoalValueBy(Goal.GOAL_STRUCTURES, StructureDictionary.SHOP_ICECREAM, 2, game.autoPlayer);
			assertTrue(Host.modal() instanceof DayEndDialog);
			game.changeGoalValueBy(Goal.GOAL_STRUCTURES, StructureDictionary.SHOP_ICECREAM, 2, game.localPlayer);
			assertTrue(Games.isModal("EndGameLayer"));
			assertEquals(2, GameData.getPlayerXP()); // normal gives 2, once
		}
	}
}
