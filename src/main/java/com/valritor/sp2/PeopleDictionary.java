/*
 * Holds a static table of animation and movement settings for each kind of on-screen person, keyed
 * by integer id. The table is filled once in the static initializer when the class loads. Each
 * PeopleData entry stores up to four sprite sheets: walk front and back at indexes 0 and 1, run
 * front and back at 2 and 3. Two helpers go with the table: getRandomShopperId picks one of the
 * six shopper ids, and getCategory maps any id to one of four categories.
 */
package com.valritor.sp2;

import java.util.Hashtable;

public class PeopleDictionary {

	/**
	 * Defaults apply unless the static initializer overrides them. Every entry here uses a node
	 * attach of 0.85, 0.85 and a sprite anchor of 0.5, 1.0.
	 */
	public static class PeopleData {
		public int id;
		public boolean hasWalkCycle = true;
		public boolean hasRunCycle = false;
		/**
		 * bitmapId and bitmapWidth are parallel arrays. Slots an entry does not set stay 0, as
		 * indexes 0 and 1 do for the robber.
		 */
		public int[] bitmapId = new int[4];
		public int[] bitmapWidth = new int[4];
		public int frameCount = 24;
		public int fps = 32;
		/**
		 * Both speeds are computed from GameData.terrainScale when each PeopleData is constructed,
		 * which here is during class initialisation. Later changes to terrainScale do not affect
		 * these entries. For example, a terrainScale of 1 gives a walk speed of 30 and a run speed
		 * of 60.
		 */
		public float walkSpeed = 30.0f * GameData.terrainScale;
		public float runSpeed = 60.0f * GameData.terrainScale;
		public float speedVariance = 0.1f;
		
		public float nodeAttachX, nodeAttachY;
		public float spriteAnchorX, spriteAnchorY;
	}
	
	
	/**
	 * Character data keyed by people id.
	 * The Robber has no walk cycle, only a run cycle.
	 */
	public static Hashtable<Integer, PeopleData> dictionary = new Hashtable<Integer, PeopleData> ();
			


	static {
		// The id constants are used here before their declarations below. This compiles because
		// they are static final ints with constant initialisers, so their values are inlined.
		PeopleData data;
		
		data = new PeopleData();
		data.id = PeopleDictionary.SHOPPER_GREEN_WOMAN; //greenWoman
		data.bitmapId[0] = R.drawable.char_woman_green_front;
		data.bitmapWidth[0] = 480;
		data.bitmapId[1] = R.drawable.char_woman_green_back;
		data.bitmapWidth[1] = 528;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
		
		// Entries are keyed by their own id, so a repeated id would replace the earlier entry.
		dictionary.put(data.id, data);
		
		data = new PeopleData();
		data.id = PeopleDictionary.SHOPPER_PURPLE_WOMAN; //purpleWoman
		data.bitmapId[0] = R.drawable.char_woman_purple_front;
		data.bitmapWidth[0] = 480;
		data.bitmapId[1] = R.drawable.char_woman_purple_back;
		data.bitmapWidth[1] = 528;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
		dictionary.put(data.id, data);
		
		data = new PeopleData();
		data.id = PeopleDictionary.SHOPPER_RED_MAN; //manred
		data.bitmapId[0] = R.drawable.char_man_red_front;
		data.bitmapWidth[0] = 576;
		data.bitmapId[1] = R.drawable.char_man_red_back;
		data.bitmapWidth[1] = 528;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
				
		dictionary.put(data.id, data);

		data = new PeopleData();
		data.id = PeopleDictionary.SHOPPER_BLUE_MAN; //manblue
		data.bitmapId[0] = R.drawable.char_man_blue_front;
		data.bitmapWidth[0] = 576;
		data.bitmapId[1] = R.drawable.char_man_blue_back;
		data.bitmapWidth[1] = 528;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
		
		dictionary.put(data.id, data);	
		
		
		data = new PeopleData();
		data.id = PeopleDictionary.SHOPPER_BROWN_MAN; //manbrown
		data.bitmapId[0] = R.drawable.char_man_brown_front;
		data.bitmapWidth[0] = 480;
		data.bitmapId[1] = R.drawable.char_man_brown_back;
		data.bitmapWidth[1] = 480;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
		
		dictionary.put(data.id, data);

		data = new PeopleData();
		data.id = PeopleDictionary.SHOPPER_YELLOW_MAN; //manyellow
		data.bitmapId[0] = R.drawable.char_man_yellow_front;
		data.bitmapWidth[0] = 480;
		data.bitmapId[1] = R.drawable.char_man_yellow_back;
		data.bitmapWidth[1] = 480;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
		
		dictionary.put(data.id, data);
		
		
		data = new PeopleData();
		data.id = PeopleDictionary.POLICE; 
		data.bitmapId[0] = R.drawable.char_police_walk_front;
		data.bitmapWidth[0] = 528;
		data.bitmapId[1] = R.drawable.char_police_walk_back;
		data.bitmapWidth[1] = 528;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
		data.hasRunCycle = true;
		data.bitmapId[2] = R.drawable.char_police_run_front;
		data.bitmapWidth[2] = 528;
		data.bitmapId[3] = R.drawable.char_police_run_back;
		data.bitmapWidth[3] = 528;
		// For example, with a terrainScale of 1 the police run speed becomes 66.
		data.runSpeed = data.runSpeed * 1.1f; //police runs 10% faster than the default
		
		dictionary.put(data.id, data);	
		
		data = new PeopleData();
		data.id = PeopleDictionary.ROBBER; 
		// The robber sets hasWalkCycle to false and fills only the run slots at indexes 2 and 3.
		data.hasWalkCycle = false;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY= 1.0f;
		
		data.hasRunCycle = true;
		//bitmapId[2] and [3] hold the running cycle
		data.bitmapId[2] = R.drawable.char_robber_run_front;
		data.bitmapWidth[2] = 528;
		data.bitmapId[3] = R.drawable.char_robber_run_back;
		data.bitmapWidth[3] = 528;
		
		dictionary.put(data.id, data);

		data = new PeopleData();
		data.id = PeopleDictionary.REPAIRMAN;
		data.bitmapId[0] = R.drawable.char_repair_front;
		data.bitmapWidth[0] = 528;
		data.bitmapId[1] = R.drawable.char_repair_back;
		data.bitmapWidth[1] = 528;
		data.nodeAttachX = 0.85f;
		data.nodeAttachY = 0.85f;
		data.spriteAnchorX = 0.5f;
		data.spriteAnchorY=  1.0f;
		
		dictionary.put(data.id, data);
	}
	
	
	/**
	 * Shopper ids are in the 100s and the three special roles are in the 200s. getCategory matches
	 * only the three special ids exactly.
	 */
	public static final int SHOPPER_GREEN_WOMAN = 101;
	public static final int SHOPPER_PURPLE_WOMAN = 102;
	public static final int SHOPPER_RED_MAN = 103;
	public static final int SHOPPER_BLUE_MAN = 104;
	public static final int SHOPPER_BROWN_MAN = 105;
	public static final int SHOPPER_YELLOW_MAN = 106;
	
	public static final int POLICE = 201;
	public static final int ROBBER = 202;
	public static final int REPAIRMAN = 203;
	
	/**
	 * Returns a random shopper id for placement
	 * @return
	 */
	public static int getRandomShopperId( ) {
		// The array is rebuilt on every call and lists all six shopper ids, so any one of them can
		// be returned.
		int[] shopperIds = {SHOPPER_GREEN_WOMAN, 
				SHOPPER_PURPLE_WOMAN,
				SHOPPER_RED_MAN, 
				SHOPPER_BLUE_MAN,
				SHOPPER_BROWN_MAN,
				SHOPPER_YELLOW_MAN};
		
		// Math.random returns a value in the range 0 to 1, not including 1, so the index is 0 to
		// 5. For example, 0.99 × 6 = 5.94 truncates to 5, which selects SHOPPER_YELLOW_MAN.
		int i = (int) (Math.random() * shopperIds.length);
		return shopperIds[i];
	}
	
	/**
	 * These category values are separate from the person ids and are returned only by getCategory.
	 */
	public static final int CATEGORY_SHOPPER = 0;
	public static final int CATEGORY_POLICE = 1;
	public static final int CATEGORY_ROBBER = 2;
	public static final int CATEGORY_REPAIRMEN = 3;
	
	/**
	 * return either CATEGORY_SHOPPER, CATEGORY_POLICE, CATEGORY_ROBBER, or CATEGORY_REPAIRMEN
	 * 
	 * @param id
	 * @return
	 */
	public static int getCategory(int id) {
		// The three special ids are checked in turn.
		if (id == POLICE)
			return CATEGORY_POLICE;
	
		if (id == ROBBER)
			return CATEGORY_ROBBER;
		
		if (id == REPAIRMAN)
			return CATEGORY_REPAIRMEN;
		
		// Any other id counts as a shopper, including ids with no dictionary entry such as 0.
		return CATEGORY_SHOPPER;
	}
	
	
}
