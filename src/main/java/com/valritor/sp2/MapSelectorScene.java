package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.Director;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.ProgressCallback;
import com.valritor.nuts.Scene;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.UserInputReceiver;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.dialogs.Dialog;
import com.valritor.nuts.dialogs.SimpleDialog;
import com.valritor.nuts.widgets.Carousel;
import com.valritor.nuts.widgets.ProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scrollable list of 25 map rows, each with one button per difficulty; tapping starts a template
 * game or, when a save exists, asks whether to load it, start over or cancel.
 */
public class MapSelectorScene extends Scene implements Carousel.CarouselCallback,Dialog.DialogCallback,ProgressCallback
{
	private Bitmap shade;
	private Sprite topArrow;
	private Sprite bottomArrow;
	private Carousel mapSelector;
	private int selectedMapIndex;
	private int selectedDifficulty;
	/**
	 * Static so the carousel offset survives leaving and recreating this scene.
	 */
	private static float scrollPosition;
	private int[] colX = new int[4];
	/**
	 * Horizontal column positions as screen-width fractions: map name, then easy, normal and hard
	 * buttons. colPos, colAlign and hdrStringId are indexed together and need the same length.
	 */
	private final float[] colPos = {0.1f,0.44f, 0.63f,0.82f};
	private final float[] colAlign = {0f,0.5f,0.5f,0.5f};
	private final int[] hdrStringId = {R.string.map,R.string.easy,R.string.normal,R.string.hard};
	private BitmapPool bitmapPool = new BitmapPool();
	private Typeface serifBoldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
	private ProgressLayer progressLayer;
	


	// default constructor
	public MapSelectorScene()
	{
		this(null);
	}

	// this constructor is called when game scene terminates
	public MapSelectorScene(Bitmap optionalBackground)
	{
		// shortcut
		float sh = ScreenManager.screenHeight;

		// calculate box height
		int hdrHeight = (int) (0.15f * sh);
		int footerHeight = (int) (0.09f * sh);

		// initialize column positions
		for (int i = 0; i < colPos.length; i++)
		{
			// E.g. on a 800 px wide screen the columns land at 80, 352, 504 and 656.
			colX[i] = (int) (ScreenManager.screenWidth * colPos[i]);
		}

		// add hdr
		Bitmap bmp = Utilities.getScaledBitmap(R.drawable.map_selector_hdr_bg, ScreenManager.screenWidth, hdrHeight);
		Sprite hdr = new Sprite(bmp);
		hdr.setAnchorPoint(0, 0);
		hdr.setPosition(0, 0);
		addChild(hdr, 2);

		// hdr up arrow
		topArrow = new Sprite(Utilities.getScaledBitmap(R.drawable.selector_small_arrow_up));
		topArrow.setAnchorPoint(1, 0.5f);
		topArrow.setPosition(hdr.getWidth() * 0.99f, hdr.getHeight() / 2);
		hdr.addChild(topArrow);

		// add column headers
		int fontSize = (int) (24 * ScreenManager.scaleFactor);
		for (int i = 0; i < colPos.length; i++)
		{
			Label lab = new Label(TextFactory.getString(hdrStringId[i]), GameActivity.cartoonFont, fontSize, Color.WHITE, Color.BLACK);
			lab.setAnchorPoint(colAlign[i], 0.5f);
			lab.setPosition(colX[i], hdr.getHeight() * 0.6f);
			hdr.addChild(lab);
		}

		// add footer
		bmp = Utilities.getScaledBitmap(R.drawable.map_selector_ftr_bg, ScreenManager.screenWidth, footerHeight);
		Sprite ftr = new Sprite(bmp);
		ftr.setAnchorPoint(0, 1);
		ftr.setPosition(0, ScreenManager.screenHeight);
		addChild(ftr, 2);

		// ftr down arrow
		bottomArrow = new Sprite(Utilities.getScaledBitmap(R.drawable.selector_small_arrow_down));
		bottomArrow.setAnchorPoint(1, 0.5f);
		bottomArrow.setPosition(ftr.getWidth() * 0.99f, ftr.getHeight() / 2);
		ftr.addChild(bottomArrow);

		// add plain background
		Bitmap bmp2 = Bitmap.createBitmap(ScreenManager.screenWidth, ScreenManager.screenHeight, Bitmap.Config.ARGB_4444);
		bmp2.eraseColor(Color.rgb(96, 57, 19));
		Sprite bg = new Sprite(bmp2);
		bg.setAnchorPoint(0, 0);
		bg.setPosition(0, 0);
		addChild(bg);
		
		// load saved map status
		GameData.loadMapStatus(GameData.getLastPlayerId());

		// carousel scroll region
		mapSelector = new Carousel(0, this, ScreenManager.screenWidth, (int) (sh - hdrHeight - footerHeight), true);
		mapSelector.setScrollArrows(topArrow, bottomArrow);
		mapSelector.setAnchorPoint(0, 0);
		mapSelector.setPosition(0, hdrHeight);
		addChild(mapSelector);

		// build list of map panels
		for (int i = 0; i < GameData.MAP_COUNT; ++i)
		{
			mapSelector.addTile(new MapPanel(i));
		}

		// scroll to previous position if any
		mapSelector.setScrollPosition(scrollPosition);
		
		// make shade
		if ( optionalBackground == null )
		{
			// creates bitmap for background screenshot
			shade = Bitmap.createBitmap(ScreenManager.screenWidth, ScreenManager.screenHeight, Bitmap.Config.ARGB_4444);
			shade.eraseColor(Color.BLACK);
		} else {
			// A screenshot passed in from the finished game becomes the loading screen background;
			// otherwise plain black is used.
			shade = optionalBackground;
		}
	}
	
	// notify default ui to refresh
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	
		// check modal input recipient
		if ( super.onTouchEvent(event))
			return true;
		
		mapSelector.onTouchEvent(event);
		return true;
	}
	// notify default ui to refresh
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ( super.onKeyDown(keyCode,event))
			return true;
		
		// return to main menu scene
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			scrollPosition = mapSelector.getScrollPosition();
			
			Director.replaceScene(new MenuScene());
			return true;
		}
		
		return false;
	}
	
	// one row showing a map's name, day count and a button for each difficulty
	private class MapPanel extends Node
	{
		public int mapIndex;
		private Sprite[] button = new Sprite[3];
		
		public MapPanel(int mapIdx)
		{
			// load map index
			mapIndex = mapIdx;
			
			// add three buttons, one each for difficulty, indicate if completed
			for ( int k = 0; k < 3; ++k )
			{
				// scale buttons to suit screen size
				int resID;
				if ( GameData.isCompleted(mapIdx, k))
					resID = R.drawable.button_map_checked;
				else
					resID = R.drawable.button_map_unchecked;
				
				// Checked and unchecked bitmaps are shared through the pool across all 75 buttons
				// instead of being scaled once per button.
				Bitmap bmp = bitmapPool.getBitmap(resID);
				if ( bmp == null )
				{
					bmp = Utilities.getScaledBitmap(resID, ScreenManager.scaleFactor);
					bitmapPool.putBitmap(bmp,resID);
				}		
				
				// create button
				button[k] = new Sprite(bmp);
				
				// put medal label on button
				String medalText = GameData.getMapXP(k)+" XP";
				// XP label bitmaps are pooled by their text, so equal texts reuse one bitmap.
				bmp = bitmapPool.getBitmap(0, medalText);
				if ( bmp == null )
				{
					Label medalLabel = new Label(medalText,serifBoldItalic,(int)(12*ScreenManager.scaleFactor),Color.BLACK);
					bmp = medalLabel.getBitmap();
					bitmapPool.putBitmap(bmp, 0, medalText);
				}
				Sprite medal = new Sprite(bmp);
				medal.setAnchorPoint(1,1);
				medal.setPosition(button[k].getWidth()*0.93f, button[k].getHeight()*0.95f);
				medal.setOpacity(150);
				button[k].addChild(medal);
			}

			// scale height so it looks good
			setSize(ScreenManager.screenWidth, button[0].getHeight() * 1.1f);

			// arrange buttons into grid
			for (int k = 0; k < 3; ++k)
			{
				button[k].setPosition(colX[k + 1], getHeight() / 2);	
				addChild(button[k]);
			}

			// add map name and description
			String mapName = GameData.mapName[mapIdx];
			if ( mapName.length() == 0 )
				mapName = TextFactory.getString(R.string.map)+" "+(mapIdx+1);
			
			Label lab = new Label(mapName, GameActivity.cartoonFont, (int)(22*ScreenManager.scaleFactor), Color.YELLOW, Color.BLACK);
			lab.setAnchorPoint(0, 0);

			// days
			int days = GameData.mapDayCount[mapIdx];
			String daysText = days+" "+TextFactory.getString(days>1?R.string.days:R.string.day);
			Label daysLabel = new Label(daysText, GameActivity.cartoonFont, (int)(20*ScreenManager.scaleFactor), Color.WHITE, Color.BLACK);
			daysLabel.setAnchorPoint(0, 0);
			
			// The days label is counted at 80% of its height so the two lines sit centred as a
			// pair in the row.
			float summedHeight = lab.getHeight() + (daysLabel.getHeight() * 0.8f);
			lab.setPosition(colX[0], (getHeight()-summedHeight)/2);
			addChild(lab);
			daysLabel.setPosition(colX[0], lab.getY()+lab.getHeight());				
			addChild(daysLabel);
		}
		
		public int getTileIndex(float x, float y)
		{
			for ( int i = 0; i < 3; ++i )
				if ( button[i].containsPoint(x, y))
					return i;
			
			// -1 means the tap hit the row but not a button.
			return -1;
		}
	}
	
	/**
	 * Runs the GameScene construction on the work queue so the progress layer is drawn before the
	 * map loads.
	 */
	private class SceneLauncher implements Runnable
	{
		private JSONObject map;
		private ProgressCallback callback;

		public SceneLauncher(JSONObject map, ProgressCallback callback)
		{
			this.map = map;
			this.callback = callback;
		}
		
		@Override
		public void run() 
		{
			Director.replaceScene(new GameScene(map,callback));			
		}
	}
	
	@Override
	public void onCarouselTileTap(int index, Node panel, float x, float y) 
	{
		MapPanel mp = (MapPanel) panel;
		int tile = mp.getTileIndex(x, y);
		// Taps outside the three buttons are ignored.
		if ( tile >= 0 )
		{
			int mapIndex = mp.mapIndex;
			scrollPosition = mapSelector.getScrollPosition();
			
			// if user has a saved game for this map, we need to ask if they wish to continue it or start new
			if ( GameData.hasSavedMap(0, mp.mapIndex,tile) )
			{
				// save details for later
				selectedMapIndex = mp.mapIndex;
				// Stored fields carry the choice to onDialogResult, since the dialog reports only
				// the pressed button index.
				selectedDifficulty = tile;
				
				// build up dialog message
				String msg = TextFactory.getString(R.string.conf_saved_game);
				String[] btnTxt = {TextFactory.getString(R.string.choice_load),TextFactory.getString(R.string.choice_new),TextFactory.getString(R.string.choice_Cancel)};		
				
				SimpleDialog modal = new SimpleDialog(0, this,GameActivity.dialogBgNSD, GameActivity.cartoonFont, (int)(20*ScreenManager.scaleFactor));
				modal.addButtons(R.drawable.dialog_btn, btnTxt, Color.BLACK, 2);
				modal.addMessage(msg, Color.WHITE, true);
				modal.setPosition(ScreenManager.screenWidth/2,ScreenManager.screenHeight/2);	
				addModalInputReceiver(modal,10);
			} else {
				startTemplateGame(0,mapIndex,tile);
			}
		}
	}

	// this is called when user makes a selection on one of the dialogs
	@Override
	public void onDialogResult(int dialogID, int result) 
	{
		// remove result from ir
		removeModalInputReceiver();
		
		switch ( result )
		{
			// 0, load map from users saved game
			case 0:
			{
				startSavedGame(0,selectedMapIndex,selectedDifficulty);
				break;
			}
			case 1:
			{
				// delete saved game for this template if we're not in map editor
				if ( ! GameData.isMapEditor )
					GameData.eraseSavedGame(0, selectedMapIndex, selectedDifficulty);
				
				// start new game
				startTemplateGame(0,selectedMapIndex,selectedDifficulty);
				break;
			}
			
			// cancel 
			case 2:
				break;
		}
	}
	
	private void addProgressLayer(int optionalMaxProgress)
	{
		progressLayer = new ProgressLayer(optionalMaxProgress);
		progressLayer.setPosition(ScreenManager.screenWidth/2, ScreenManager.screenHeight/2);
		addModalInputReceiver(progressLayer,10);
	}
	
	// loads a saved game
	private void startSavedGame(int groupID, int mapIndex, int savedGameID)
	{
		// start progress layer and add it so it can receive input
		addProgressLayer(10);
		
		// load JSON game data
		String fileName = GameData.makeSavedGameFileName(0, mapIndex, savedGameID);
		JSONObject map = GameData.loadJSON(fileName, false);
		onProgressUpdate(1);
		
		// start the game, do it in a queue such that it renders at least one frame before starting to load map
		((GameActivity)GameActivity.sharedInstance).workQueue.execute(new SceneLauncher(map,this));
	}

	// loads a static empty map
	private void startTemplateGame(int groupID, int mapIndex, int difficulty)
	{
		// start progress layer and add it so it can receive input
		addProgressLayer(11);
		
		// load JSON game data
		String fileName = GameData.makeTemplateFileName(0, mapIndex);
		JSONObject map = GameData.loadJSON(fileName,true);
		onProgressUpdate(1);
		
		// well, fall back on an empty map definition if needed
		if ( map == null )
		{
			// for debug
			if ( GameActivity.DEBUG_MODE )
			{
				System.out.println("WARNING template not loaded: "+fileName);
			}
			// make up empty data
			map = new JSONObject();
		}
		
		// inject difficulty level into AI and player(s)
		
		// get header
		JSONObject header = map.optJSONObject("HEADER");
		try 
		{
			// create a header if the map has none
			if ( header == null )
			{
				header = new JSONObject();
				header.put("day_count",0);
				// A new header starts at day 0 with the map's day limit.
				header.put("days_max", GameData.mapDayCount[mapIndex]);
			}
			
			// note map editor overrides difficulty
			if ( ! GameData.isMapEditor )
				header.put("difficulty",difficulty);

			// assign map's group and index so it can be saved by MapEditor
			header.put("map_group",0);
			header.put("map_index", mapIndex);
			map.put("HEADER", header);
		} catch ( JSONException e ) {
			if ( GameActivity.DEBUG_MODE )
			{
				System.out.println("ERROR injecting difficulty data: "+e.toString());
			}
		}
		
		// assign starting cash
		if ( ! GameData.isMapEditor )
		{		
			JSONArray playerArray = map.optJSONArray("PLAYERS");
			if ( playerArray != null )
			{			
				for ( int i = 0; i < playerArray.length(); ++i )
				{
					try {
						JSONObject playerData = playerArray.getJSONObject(i);
						String playerType = playerData.getString("player_id");
						// "local" players are rebound to the current player id and given the human
						// starting cash; "auto" players get the AI cash, both per map and
						// difficulty.
						if ( playerType.equalsIgnoreCase("local") )
						{
							playerData.put("player_id", GameData.getLastPlayerId());
							playerData.put("dollars", GameData.mapHumanStartingCash[mapIndex][difficulty]);
						}
						if ( playerType.equalsIgnoreCase("auto") )
						{
							playerData.put("dollars", GameData.mapAiStartingCash[mapIndex][difficulty]);
						}
					} catch ( JSONException e ) {
						if ( GameActivity.DEBUG_MODE )
						{
							System.out.println("ERROR injecting starting cash data: "+e.toString());
						}
					}
				}
			}
		}
		
		onProgressUpdate(1);
		
		// launch game screen
		((GameActivity)GameActivity.sharedInstance).workQueue.execute(new SceneLauncher(map,this));			
	}
	
	@Override
	public void onProgressUpdate(float val)
	{
		// Fractional amounts are truncated, so values below 1 advance nothing.
		progressLayer.advanceProgress((int)val);
	}
	
	private class ProgressLayer extends Sprite implements UserInputReceiver
	{
		private ProgressBar pb;
		
		public ProgressLayer(int maxProgress)
		{
			// set background
			setBitmap(shade);
			// Screenshot background drawn at 170 opacity behind the loading label.
			setOpacity(150+20);
			
			Label lab = new Label(TextFactory.getString(R.string.loading),GameActivity.cartoonFont,(int)(24*ScreenManager.scaleFactor),Color.WHITE);
			lab.setAnchorPoint(0.5f,1f);
			lab.setPosition(getWidth()/2, getHeight()/2);
			addChild(lab);
			
			// load bitmaps for progress bar
			Bitmap bmpEmpty = Utilities.scaleToFillWidth(R.drawable.progress_bar_empty, (int) (ScreenManager.screenWidth * 0.75f));
			Bitmap bmpFull = Utilities.scaleToFillWidth(R.drawable.progress_bar_full, (int) (ScreenManager.screenWidth * 0.75f));
			
			// create progress bar widget
			pb = new ProgressBar(0,0,maxProgress,bmpEmpty,bmpFull,0);
			pb.setAnchorPoint(0.5f,0);
			pb.setPosition(getWidth()/2, getHeight()/2);
			addChild(pb);
		}
		
		public void advanceProgress(int amount)
		{
			pb.setValue(pb.getValue()+amount);
		}
		
		// dummy UserInputReceiver
		@Override
		public boolean onTouchEvent(MotionEvent event) {			
			// Returning false leaves input unconsumed by this layer.
			return false;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {			
			return false;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {			
			return false;
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
			return false;
		}
	}
}
