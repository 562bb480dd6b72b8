/*
 * Drives the map selector and saved games through Host taps, drags and steps, then checks single
 * screen pixels, open dialogs, player cash and the JSON files that GameData writes. Every test
 * starts from Host.reset and a zeroed static scroll position, so fixed tap and pixel coordinates
 * land on the same rows each time. Saved games are built from a map template, written under the
 * name the selector looks up, loaded by tapping, and compared after the reload with canonical,
 * which ignores key order and the order of lists where order carries no meaning.
 */
package com.valritor.sp2;

import android.view.MotionEvent;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 5: the map selector and saved games; a save loads back into the same state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {

	/**
	 * Exact ARGB colours of a ticked difficulty cell, an unticked one and the scroll arrow, each
	 * compared with one pixel, so any palette or layout change breaks these assertions.
	 */
	private static final int CHECKED = 0xFFA0DC8C, UNCHECKED = 0xFFE8DEC6, ARROW = 0xFFFFD73C;

	private GameActivity activity;

	@Before
	public void launch() throws Exception {
		Host.reset();
		// scrollPosition is static, so it outlives a test; setting it to 0 through reflection puts
		// the first row at the top again before the activity starts.
		Field scroll = MapSelectorScene.class.getDeclaredField("scrollPosition");
		scroll.setAccessible(true);
		scroll.set(null, 0f);
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@After
	public void stop() {
		Host.reset();
	}

	@Test
	public void selectorShowsTicksScrollsAndStartsTheTappedDifficulty() throws Exception {
		GameData.saveJSON(new JSONObject("{STATUS:[0,4]}"), "local"); // map 1 done on hard
		Host.start(new MapSelectorScene());
		Host.step(500);
		// BACK on the selector returns to the main menu; the selector is then started again for
		// the pixel checks.
		activity.onBackPressed();
		assertTrue(Director.getScene() instanceof MenuScene);

		Host.start(new MapSelectorScene());
		Host.step(500);
		assertEquals(CHECKED, Games.pixel(606, 164));   // map 1, hard
		assertEquals(UNCHECKED, Games.pixel(302, 164)); // map 1, easy
		assertEquals(ARROW, Games.pixel(775, 458));     // more rows below
		assertFalse(Games.pixel(775, 36) == ARROW);

		// Each pass drags 300 px upward in 20 px moves with 16 ms steps, then waits 2 s for the
		// list to settle; five passes reach the end, where the arrow moves from the bottom edge to
		// the top.
		for (int i = 0; i < 5; i++) { // drag the list up to its end
			Host.touch(MotionEvent.ACTION_DOWN, 200, 400);
			for (int y = 380; y >= 80; y -= 20) {
				Host.step(16);
				Host.touch(MotionEvent.ACTION_MOVE, 200, y);
			}
			Host.touch(MotionEvent.ACTION_UP, 200, 80);
			Host.step(2000);
		}
		assertEquals(ARROW, Games.pixel(775, 36));
		assertFalse(Games.pixel(775, 458) == ARROW);

		// With the list at its end this point falls on the second-to-last row in the hard column.
		Host.tap(656, 345); // the 24th of 25 rows, hard
		GameScene game = Play.waitForGame();
		assertEquals(16000, game.localPlayer.getCash());
		assertEquals(80000, game.autoPlayer.getCash());

		// The injected header names the save: map 23, difficulty 2.
		Games.press(1);
		// Start the day with button 1, then step one second at a time, up to 900, until the
		// day-end dialog appears; the save file exists by then.
		Games.stepUntil(() -> Host.modal() instanceof DayEndDialog, 900);
		JSONObject header = GameData.loadJSON("00_23_2", false).getJSONObject("HEADER");
		assertEquals(23, header.getInt("map_index"));
		assertEquals(2, header.getInt("difficulty"));
		assertEquals(1, header.getInt("day_count"));
	}

	@Test
	public void savedGameOffersLoadNewAndCancel() throws Exception {
		// Written as "00_00_0", the name that map 0 on easy looks up, so the tap at (352, 103),
		// Play's point for map 0 and difficulty 0, asks Load, New or Cancel instead of starting.
		JSONObject save = Games.template(0);
		save.getJSONObject("HEADER").put("day_count", 1);
		save.getJSONArray("PLAYERS").getJSONObject(0).put("dollars", 4321);
		GameData.saveJSON(save, "00_00_0");

		Host.start(new MapSelectorScene());
		Host.step(500);
		Host.tap(352, 103);
		assertTrue(Host.modal() instanceof SimpleDialog);
		Games.press(2); // Cancel
		assertNull(Host.modal());
		assertTrue(Director.getScene() instanceof MapSelectorScene);

		Host.tap(352, 103);
		Games.press(0); // Load
		assertEquals(4321, Play.waitForGame().localPlayer.getCash());

		Games.press(0); // Exit from the day dialog
		assertTrue(Director.getScene() instanceof MapSelectorScene);
		Host.step(500);
		Host.tap(352, 103);
		// New starts from the template's cash and deletes the old save, which the final assertion
		// confirms.
		Games.press(1); // New
		assertEquals(10000, Play.waitForGame().localPlayer.getCash());
		assertFalse(GameData.hasSavedMap(0, 0, 0));
	}

	@Test
	public void savedMapLoadsBackIntoTheSameState() throws Exception {
		JSONObject save = Games.template(1);
		save.getJSONObject("HEADER").put("day_count", 2);
		save.put("PLAYERS", new JSONArray("[{player_id:'local',name:'',type:0,dollars:4321,"
				+ "GOALS:[{goal_id:100000,goal_value:250},{goal_id:200112,goal_value:1}]},"
				+ "{player_id:'auto',name:'',type:1,dollars:77,"
				+ "GOALS:[{goal_id:100000,goal_value:0},{goal_id:200112,goal_value:0}]}]"));
		String store = "inventory:37,EMPLOYEES:[1,1,0],store_condition:0.75,has_sale_event:false,"
				+ "is_for_sale:false,total_served:5,total_earned:25,total_stolen:0,total_inv_cost:40,total_salary:50}";
		save.put("STRUCTURES", new JSONArray("["
				+ "{structure_id:112,col:21,row:0,mirror:false,status:0,player_id:'local'," + store + ","
				+ "{structure_id:207,col:16,row:4,mirror:true,status:0,player_id:'local'},"
				+ "{structure_id:107,col:21,row:8,mirror:true,status:0,player_id:'auto'," + store + "]"));
		for (int row = 4; row < 11; row++) // a second road, across the columns
			save.getJSONArray("ROADS").put(new JSONObject().put("col", 20).put("row", row));
		// A copy carrying an extra WRITTEN_BY key is stored while save stays unmarked; the
		// equality check can only pass if the game wrote the file again.
		GameData.saveJSON(new JSONObject(save.toString()).put("WRITTEN_BY", "test"), "00_01_0");

		Play.loadSavedMap(1, 0); // the new day saves the loaded map again, without the test's mark
		// canonical lets key order, number form and the order of roads, goals and players differ
		// between the two files.
		assertEquals(canonical(save), canonical(GameData.loadJSON("00_01_0", false)));
	}

	@Test
	public void savedGameWithAnAppealGoalAnOwnerlessStoreAndTwoBushesOnOneTileLoads() throws Exception {
		JSONObject save = Games.template(1);
		save.getJSONArray("GOALS").put(new JSONObject("{type:7,goal_target:10}"));
		save.put("STRUCTURES", new JSONArray("["
				+ "{structure_id:303,col:25,row:5,mirror:false,status:0,player_id:'local'},"
				+ "{structure_id:303,col:25,row:5,mirror:false,status:0,player_id:'local'},"
				+ "{structure_id:112,col:20,row:4,mirror:false,status:0,player_id:'gone',has_sale_event:true}]"));
		GameData.saveJSON(save, "00_01_0");

		GameScene game = Play.loadSavedMap(1, 0);
		assertEquals(3, game.localPlayer.getGoalValue(Goal.makeGoalId(Goal.GOAL_APPEAL))); // one bush
	}

	/** The JSON as text with keys sorted and the lists whose order means nothing sorted too. */
	private static String canonical(Object value) throws Exception {
		// Recursive: an object becomes a TreeMap of key to canonical value, so keys print sorted;
		// for example {b:1, a:[2]} gives "{a=[2.0], b=1.0}".
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			TreeMap<String, String> map = new TreeMap<>();
			for (String key : iterable(o.keys())) {
				String s = canonical(o.get(key));
				// For these keys the value computed above is replaced by the sorted form of the
				// same array.
				if (key.equals("ROADS") || key.equals("GOALS") || key.equals("PLAYERS"))
					s = sorted((JSONArray) o.get(key));
				map.put(key, s);
			}
			return map.toString();
		}
		if (value instanceof JSONArray) {
			List<String> items = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) value).length(); i++)
				items.add(canonical(((JSONArray) value).get(i)));
			return items.toString();
		}
		// Numbers are printed as doubles, so an int 1 and a double 1.0 both give "1.0".
		return value instanceof Number ? String.valueOf(((Number) value).doubleValue()) : String.valueOf(value);
	}

	private static String sorted(JSONArray array) throws Exception {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			items.add(canonical(array.get(i)));
		// Items are sorted as strings, lexicographically, not by their numeric values.
		Collections.sort(items);
		return items.toString();
	}

	private static <T> Iterable<T> iterable(java.util.Iterator<T> it) {
		// The Iterable returns the same iterator each time, so it can be walked only once.
		return () -> it;
	}
}
