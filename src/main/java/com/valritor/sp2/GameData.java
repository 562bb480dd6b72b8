/*
 * Holds the game's tuning constants and per-map tables indexed by map and difficulty, and keeps
 * each map's completion bitmask in memory. Screen-dependent scale factors are computed once, when
 * the class loads. loadMapStatus and saveMapStatus move the masks to and from a per-user JSON file
 * in app storage, using loadJSON and saveJSON. Player XP is rebuilt from those masks on load and
 * raised in memory on each win. Helpers build the file names for map templates and saved-game
 * slots.
 */
package com.valritor.sp2;

import android.content.Context;

import com.valritor.nuts.ScreenManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global game constants, map tables and the persisted map completion state.
 */
public class GameData {

	public static final int BATCH_SIZE = 75;
    public static final String HINT_SHOWN = "hint_shown";
    public static final String HAS_RATED = "has_rated";

	/**
	 * Starts as dpi/200 and is raised by the static block to at least the screen's ratio to
	 * 1280x800; for example, dpi 320 gives 1.6, and on a 1920x1200 screen the floor is max(1.5,
	 * 1.5) = 1.5, so 1.6 stays.
	 */
	public static float terrainScale = ScreenManager.dpi / 200.0f;
    public static float buttonScale;
	static {
        // Static initializers run in source order, so terrainScale already holds dpi/200 here.
        float buttonHeightMin = Math.max(ScreenManager.screenWidth / 1280.0f, ScreenManager.screenHeight / 800.0f);
        if(terrainScale < buttonHeightMin) {
            terrainScale = buttonHeightMin;
        }
        // Takes the larger of 80% of the terrain scale and a scale s where 80·s equals 8% of the
        // screen width; at 1920 wide with terrainScale 1.6 that is max(1.28, 1.92) = 1.92.
        buttonScale = Math.max(terrainScale * 0.8f, ((ScreenManager.screenWidth * 0.08f) / 80.0f));

	}
    /**
     * Must stay below the static block; placed above it, it would use the unclamped dpi/200 value.
     */
    public static float bubbleScale = terrainScale * 0.8f;
	public static final float STORE_PURCHASE_PENALTY = 0.20f;
	public static final float STORE_CAPACITY_MULTIPLIER = 1.5f;

    public static final int GRID_WIDTH = 80;
    public static final int GRID_HEIGHT = 80;
    public static final int GRID_0_COL = 0;
    public static final int GRID_0_ROW = 40;

	public static final int CASHIER_CAPACITY_INCREASE = 1;  // +1 customer per cashier
	public static final float WAREHOUSE_COST_REDUCTION = 0.10f;  // 10% discount
	public static final float MANAGER_COST_REDUCTION = 0.20f;  // 20% discount
	public static final int MAX_SHOPPERS = 100;

	public static final int HAPPINESS_SHOPPING = 1;
	public static final int HAPPINESS_SALE_SHOPPING = 2;
	public static final int HAPPINESS_EMPTY_HANDS = -5;
	public static final int HAPPINESS_BUSY_STORE = -3;   // little bit of damage for shoppers in crowded store

	public static final float WAREHOUSE_INVENTORY_MULTIPLIER = 0.05f;

	public static final int REPAIR_TIME = 30;
	public static final float REPAIR_COST_MULTIPLIER = 0.10f;
	public static final float WORKSHOP_REPAIR_COST_MULTIPLIER = 0.10f;

	public static final String NEUTRAL_PLAYER_ID = "none";
    public static final String LOCAL_PLAYER_ID = "local";
	public static final String AUTO_PLAYER_ID = "auto";

	public static final int POLICE_MIN_SHOPPING_BASKET = 200;
	
	public static final int SALE_CROWD_MULTIPLIER = 5;

	public static final int[] AI_MOVE_PERIOD = new int[] { 20000, 10000, 5000};

	public static final float CLERK_PRICE_INCREASE = 0.15f;

	public static final int SALE_EVENT_DURATION = 60000;   // 60 secs

	public static final float STORE_WEAR_AND_TEAR = 0.01f;
	public static final float STORE_CONDITION_TRIGGER = 0.25f;

	public static final float SALE_DISCOUNT = 0.5f;  // 1/2 off

    public static final int DEMOLITION_SITE_LIFESPAN = 30000;
    public static final int DEMOLITION_COST = 500;


	private static final String MAP_FOLDER_NAME = "maps";   // folder where templates are stored
	private static final String MAP_FILE_NAME = "map.json";   // default file when no name is given

	public static final int MAP_COUNT = 25;
	/**
	 * mapName, mapDayCount and the cash and train tables below each hold 25 rows in the same map
	 * order, so one map index selects the matching row in every table.
	 */
	public static final String[] mapName = {
		"Easyville", "Tinyville", "Pharmacity", "Snake Road", "Gate Towers",  
		"No Way", "Happy Valley", "Casual Lane", "Job Fair", "Easy Money", 
		"Islands", "Harmony", "Security", "Top Notch", "Food Square", 
		"Anthill", "Crown Jewel", "Good Night", "Police State", "Night Life", 
		"One Quarter", "Bones", "Labyrinth", "Buyout", "Millionaire"
	};
	public static final int[] mapDayCount = {
		3, 4, 4, 4, 4, 
		3, 4, 4, 4, 4, 
		4, 4, 3, 4, 4, 
		2, 4, 3, 1, 4, 
		3, 4, 3, 4, 2
	};
	// difficulty levels: Easy / Normal / Hard
	public static final int[][] mapHumanStartingCash = {{ 10000, 8000, 6000 }, { 10000, 8000, 6000 }, { 12000, 9000, 7000 }, { 9000, 7500, 6500 }, { 9000, 7500, 6500 }, 
			    { 14000, 10000, 8500 }, { 15000, 13000, 11000 }, { 12000, 11000, 10000 }, { 9000, 8000, 7000 }, { 11000, 8500, 6500 },
			    { 25000, 21000, 15000 }, { 14000, 10000, 8000 }, { 20000, 18000, 16000 }, { 20000, 18000, 16000 }, { 16000, 14000, 12000 }, 
			    { 0, 0, 0}, { 24000, 22000, 18000 }, { 24000, 21000, 18000}, { 12000, 8000, 6000}, { 24000, 18000, 15000},
			    { 100000, 100000, 80000 }, { 110000, 90000, 70000 }, { 45000, 30000, 15000 }, { 20000, 18000, 16000 }, { 150000, 120000, 100000 }};  
	public static final int[][] mapAiStartingCash = {{ 10000, 8000, 6000 }, { 10000, 8000, 6000 }, { 10000, 7000, 5000 }, { 9000, 7500, 6500 }, { -16000, -16000, -16000 }, 
				{ 14000, 10000, 8500 }, { 15000, 13000, 11000 }, { 12000, 11000, 10000 }, { 7000, 6000, 5000 }, { 11000, 8500, 6500 },
				{ 20000, 18000, 15000 }, { 12000, 10000, 8000 }, { 10000, 8000, 6000 }, { 12000, 10000, 8000 }, { 16000, 14000, 12000 }, 
				{ 0, 0, 0 }, { 24000, 21000, 18000 }, { 24000, 21000, 18000}, { 0, 0, 0}, { 24000, 18000, 15000},
				{ 100000, 100000, 80000 }, { 0, 0, 0 }, { 0, 0, 0 }, { 100000, 100000, 80000 }, { 150000, 120000, 100000 }};

	// per-map train count adjustment for each difficulty level
	public static final int[][] mapTrainCountAdjustment = {
				{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 1, 0 }, { 0, 0, 0 }, 
				{ 0, 0, 0 }, { 0, 0, 0}, { 2, 1, 0 }, { 2, 1, 0 }, { 2, 1, 0 }, 
				{ 1, 0, 0 }, { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 }, 
				{ 3, 2, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 3, 2, 0 }, { 1, 0, 0 }, 
				{ 1, 0, 0 }, { 0, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 }, {0, 0, 0 }};
	
	private static final int LEVEL_EASY_MASK = 0x01;
	private static final int LEVEL_NORMAL_MASK = 0x02;
	private static final int LEVEL_HARD_MASK = 0x04;
	/**
	 * One mask per map, with bit 0x01, 0x02 or 0x04 set once Easy, Normal or Hard is completed.
	 */
	private static int[] mapStatusMask = new int[MAP_COUNT];

	/**
	 * Turns a difficulty index 0..2 into its bit; any other index throws
	 * ArrayIndexOutOfBoundsException in the methods below.
	 */
	private static final int[] difficultyLevelMask = { LEVEL_EASY_MASK, LEVEL_NORMAL_MASK, LEVEL_HARD_MASK };

	/**
	 * Kept only in memory: saveMapStatus doesn't write it, and loadMapStatus recomputes it.
	 */
	private static int playerXP;

	/**
	 * Key names shared by the JSON readers and writers, such as Goal; renaming one means files
	 * written with the old key no longer match.
	 */
	public static final String JSON_PLAYER_ARRAY = "PLAYERS";
	public static final String JSON_NAME = "name";
	public static final String JSON_ROW = "row";
	public static final String JSON_COL = "col";
	public static final String JSON_DAYS_MAX = "days_max";
	public static final String JSON_PLAYER_ID = "player_id";
	public static final String JSON_DIFFICULTY = "difficulty";
	public static final String JSON_HAS_SALE_EVENT = "has_sale_event";
	public static final String JSON_DOLLARS = "dollars";
	public static final String JSON_INVENTORY = "inventory";
	public static final String JSON_DAY_COUNT = "day_count";
	public static final String JSON_EMPLOYEE_ARRAY = "EMPLOYEES";
	public static final String JSON_ROBBER_PROBABILITY = "robber_prob";
	public static final String JSON_CLERK_COUNT = "clerk_count";
	public static final String JSON_STORE_TOTAL_SERVED = "total_served";
	public static final String JSON_STORE_TOTAL_EARNED = "total_earned";
	public static final String JSON_STORE_TOTAL_STOLEN = "total_stolen";
	public static final String JSON_STORE_TOTAL_INVENTORY_COST = "total_inv_cost";
	public static final String JSON_STORE_TOTAL_SALARY_PAID = "total_salary";
	public static final String JSON_STORE_FOR_SALE = "is_for_sale";
	public static final String JSON_STORE_CONDITION = "store_condition";
	public static final String JSON_STRUCTURE_ARRAY = "STRUCTURES";
	public static final String JSON_TRAIN_INTERVAL = "train_interval";
	public static final String JSON_TRAIN_COUNT = "train_count";
	public static final String JSON_STATUS = "status";
	public static final String JSON_GOAL_ID = "goal_id";
	public static final String JSON_GOAL_SUBJECT_ID = "goal_subject_id";
	public static final String JSON_GOAL_TARGET = "goal_target";
	public static final String JSON_GOAL_VALUE = "goal_value";
	public static final String JSON_GOAL_ARRAY = "GOALS";
	public static final String JSON_STRUCTURE_ID = "structure_id";
	public static final String JSON_MAP_GROUP = "map_group";
	public static final String JSON_MAP_INDEX = "map_index";
	public static final String JSON_HEADER = "HEADER";
	public static final String JSON_MIRROR = "mirror";
	public static final String JSON_ROAD_ARRAY = "ROADS";
	public static final String JSON_TYPE = "type";
	public static final String JSON_CAN_MOVE = "can_move";
	public static final String JSON_CAN_BUILD_ROAD = "can_build_road";
	public static final String JSON_CAN_DESTROY_ROAD = "can_destroy_road";
    public static final String JSON_TRAIN_SCHEDULE = "TRAINS";
    public static final String JSON_MAP_STATUS = "STATUS";

    public static final String WIN_COUNT = "win_count";

    /**
     * When true, makeSavedGameFileName ignores the slot, which also redirects hasSavedMap and
     * eraseSavedGame.
     */
    static boolean isMapEditor = false;

	/**
	 * In DEBUG_MODE a fixed 1000 is returned instead of the earned XP.
	 */
	public static final int getPlayerXP() {return GameActivity.DEBUG_MODE? 1000: playerXP;}
	
	/**
	 * Callers pass a difficulty level (the selector's labels, a win's XP): Easy gives 1 XP,
	 * Normal 2, Hard 3, as loadMapStatus counts them.
	 */
	public static int getMapXP(int difficultyLevel) {
		return difficultyLevel + 1;
	}


	public static boolean isCompleted(int index, int difficultyLevel) {
		// With mask 0x05 (Easy and Hard done) and difficulty 1, 0x05 & 0x02 = 0, which differs
		// from 0x02, so Normal counts as not completed.
		return difficultyLevelMask[difficultyLevel] == (mapStatusMask[index] & difficultyLevelMask[difficultyLevel]);
	}

	public static void setCompleted(int index, int difficultyLevel) {
		// OR keeps the other levels' bits, and repeating the call changes nothing; it lasts only
		// in memory until saveMapStatus runs.
		mapStatusMask[index] |= difficultyLevelMask[difficultyLevel];
	}

	public static void clearCompleted(int index, int difficultyLevel) {
		// Clears only this level's bit; with mask 0x07 and difficulty 2 the result is 0x03.
		mapStatusMask[index] &= ~difficultyLevelMask[difficultyLevel];

	}
	
	public static void loadMapStatus(String userName) {
		// If the file or its STATUS array is missing, the masks and XP keep their current values.
		JSONObject json = loadJSON(userName, false);  // don't load from assets folder
        if(json == null) {
            return;
        }

        JSONArray jsonStatusArray = json.optJSONArray(JSON_MAP_STATUS);
        if(jsonStatusArray == null) {
            return;
        }

        // XP is rebuilt from the masks, not read from the file: each completed level adds
        // difficulty+1, so a map done on all three levels adds 1+2+3 = 6, the same as a win adds
        // through increasePlayerXP.
        playerXP = 0;
        for(int i = 0; i < jsonStatusArray.length(); i++) {
			// optInt gives 0 for a non-numeric entry, so that map loads as not completed; maps
			// past the array's length keep their old masks.
			mapStatusMask[i] = jsonStatusArray.optInt(i);
			for(int difficulty = 0; difficulty < 3; difficulty++) {
				if(isCompleted(i, difficulty)) {
					playerXP += (difficulty + 1);
				}
			}
		}		
	}

	public static void saveMapStatus(String userName) {
		// The file is replaced by a new object holding only the STATUS array, so any other keys it
		// held are lost.
		JSONObject json = new JSONObject();

		JSONArray jsonStatusArray = new JSONArray();
		for(int i = 0; i < mapStatusMask.length; i++) {
			jsonStatusArray.put(mapStatusMask[i]);
		}

		try {
            json.put(JSON_MAP_STATUS, jsonStatusArray);
        } catch(JSONException ex) {
            // A failed put is only logged, and the file is still written, without the STATUS key.
            System.out.println("ERROR in saveMapStatus:" + ex.toString());
        }

		saveJSON(json, userName);
	}
	
	public static void increasePlayerXP(int difficultyLevel) {
		// Adds XP even for a level already completed, but the next loadMapStatus counts each
		// completed level only once.
		playerXP += getMapXP(difficultyLevel);
	}


    public static String getLastPlayerId() {
        // Falls back to LOCAL_PLAYER_ID when no id has been stored.
        return GameActivity.sharedPreferences.getString(JSON_PLAYER_ID, LOCAL_PLAYER_ID);
    }

    public static void saveLastPlayerId(String playerId) {
        if (playerId.equals(LOCAL_PLAYER_ID) ||
                playerId.equals(AUTO_PLAYER_ID) ||
                playerId.equals(NEUTRAL_PLAYER_ID)) {
            // don't save, because these are invalid and cannot be loaded back again later
            // as a player id
        } else {
            // Only puts the value into the shared editor; no commit or apply is called here.
            GameActivity.prefEditor.putString(JSON_PLAYER_ID, playerId);
        }
    }


	public static void saveJSON(JSONObject json, String fileName) {
		try {
			if(fileName == null || fileName.length() == 0) {
				// A null or empty name falls back to map.json, so all callers that give no name
				// share one file.
				fileName = MAP_FILE_NAME;
			}
			FileOutputStream fos = GameActivity.context.openFileOutput(
					fileName, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			BufferedWriter writer = new BufferedWriter(osw, 8192);
			try {
				writer.write(json.toString());
				writer.close();
				osw.close();
			} finally {
				// the file is closed even when writing fails
				fos.close();
			}

		} catch (Exception ex) {
			// Errors are printed and swallowed, so callers can't tell whether the save succeeded.
			System.out.println("ERROR in saveMap:" + ex.toString());
		}
	}
	

	/**
	 * Returns null on any failure, such as a missing file or invalid JSON, which is why
	 * loadMapStatus checks for null.
	 */
	public static JSONObject loadJSON(String fileName, boolean loadFromAssets) {
		JSONObject json = null;
		try {
			if(fileName == null || fileName.length() == 0) {
				fileName = MAP_FILE_NAME;
			}

			InputStream in_s = null;
			if(loadFromAssets) {
				in_s =  GameActivity.context.getAssets().open(fileName);
			} else {
				in_s = GameActivity.context.openFileInput(fileName);
			}
			
			InputStreamReader isr = new InputStreamReader(in_s);
			BufferedReader reader = new BufferedReader(isr, 8192);
			StringBuffer buffer = new StringBuffer();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					// readLine drops line endings, so lines are joined directly; JSON treats those
					// newlines as whitespace, so parsing is unaffected.
					buffer.append(line);
				}
				reader.close();
				isr.close();
			} finally {
				// the stream is closed even when reading fails
				in_s.close();
			}

			json = new JSONObject(buffer.toString());
		} catch (Exception ex) {
			System.out.println("ERROR in loadMap:" + ex.toString());
		}
		
		return json;
	}

	public static void eraseSavedGame(int templateGroup, int templateIndex, int slotIndex) {
		String saveName = makeSavedGameFileName(templateGroup, templateIndex, slotIndex);
		GameActivity.context.deleteFile(saveName);		
	}

	public static String makeTemplateFileName(int templateGroup, int templateIndex) {
        // Both numbers are zero-padded to two digits and there is no extension: group 3, index 7
        // gives maps/03_07.
        return String.format(MAP_FOLDER_NAME + "/%1$02d_%2$02d", templateGroup, templateIndex);
	}

	public static String makeSavedGameFileName(int templateGroup, int templateIndex, int slotIndex) {
        if (isMapEditor) {
            // The editor name ignores slotIndex and ends in _t, e.g. 03_07_t.
            return String.format("%1$02d_%2$02d_t", templateGroup, templateIndex);
        } else {
            // The slot is not padded: group 3, index 7, slot 2 gives 03_07_2.
            return String.format("%1$02d_%2$02d_%3$d", templateGroup, templateIndex, slotIndex);
        }
	}

	public static boolean hasSavedMap(int templateGroup, int templateIndex, int slotIndex) {
		String saveName = makeSavedGameFileName(templateGroup, templateIndex, slotIndex);
        String fileList [] = GameActivity.context.fileList();
		for(int i = 0; i < fileList.length; i++) {
			// Case is ignored, so a stored file whose name differs only in letter case counts as
			// present.
			if(fileList[i].equalsIgnoreCase(saveName)) {
				return true;
			}
		}
		return false;
	}
}
