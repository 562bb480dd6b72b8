/*
 * Builds the main menu: a full-screen background, a title near the top, and a half-transparent
 * black strip holding three text buttons (play, exit, help). The strip is first placed just below
 * the bottom edge, and the first delivery of scheduled event 0 slides it up into view. Touch-down
 * events go to the buttons, and a touch-up on a button first slides the strip back down, then
 * starts the game, exits or opens the help layer. The back key exits.
 */
package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Button;
import com.valritor.nuts.Director;
import com.valritor.nuts.Label;
import com.valritor.nuts.Scene;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.MoveToAction;

/**
 * MenuScene that shows the main menu
 */
public class MenuScene extends Scene {

	
	/**
	 * Indexes are fixed across the class: 0 is play, 1 is exit, 2 is help; onTouchEvent relies on
	 * this order.
	 */
	private Button button[] = new Button[3];
	/**
	 * Parent of all three buttons, so their positions are relative to this strip and they move
	 * with it when it slides.
	 */
	private Sprite buttonPanel;
	
	public MenuScene() {
		super();
	
		Bitmap bitmap;
		
		// With aggressive caching the scaled background is looked up in the shared pool first and
		// only scaled and stored on a miss, so later menu instances reuse it.
		if (GameActivity.AGGRESSIVE_CACHE) {
			bitmap = GameActivity.globalBitmapPool.getBitmap(R.drawable.main_menu_bg);
			if (bitmap == null) {
				bitmap = Utilities.scaleToFullScreen(R.drawable.main_menu_bg);
				GameActivity.globalBitmapPool.putBitmap(bitmap, R.drawable.main_menu_bg);
			}
		} else {
			bitmap = Utilities.scaleToFullScreen(R.drawable.main_menu_bg);
		}
		
		Sprite sprite = new Sprite(bitmap);
		sprite.setPosition(ScreenManager.screenWidth/2, ScreenManager.screenHeight/2);
		addChild(sprite);

		// The title is drawn at 60% of the screen scale factor.
		float scale = ScreenManager.scaleFactor*0.6f;
		
		if (GameActivity.AGGRESSIVE_CACHE) {
			bitmap = GameActivity.globalBitmapPool.createBitmap(R.drawable.main_menu_title, scale);
		} else
			bitmap = Utilities.getScaledBitmap(R.drawable.main_menu_title, scale);
		//title graphic near the top of the screen
		sprite = new Sprite(bitmap);
		// A vertical anchor of 0 puts the sprite's top edge at the given y, so the title starts 5%
		// of the screen height below the top.
		sprite.setAnchorPoint(0.5f, 0f);
		sprite.setPosition(ScreenManager.screenWidth/2, ScreenManager.screenHeight*0.05f);
		addChild(sprite);
		
		// For example, a scale factor of 1.0 gives 48, a strip 84 pixels tall (48 × 1.75), and 36
		// for the two smaller buttons.
		int fontSize = (int) (ScreenManager.scaleFactor*48f);
		
		//semi-transparent black rectangle drawn behind the buttons
		
		bitmap = Bitmap.createBitmap(ScreenManager.screenWidth, (int) (fontSize * 1.75f),Bitmap.Config.ARGB_4444);
		bitmap.eraseColor(Color.BLACK);
				
		buttonPanel = new Sprite(bitmap );
		// An opacity of 127 is about half of full opacity, so the background shows through the
		// black strip.
		buttonPanel.setOpacity(127);
		buttonPanel.setAnchorPoint(0.5f, 0f);
		
		//position it off screen, will be moved into proper position later
		buttonPanel.setPosition(ScreenManager.screenWidth/2, ScreenManager.screenHeight);
		addChild(buttonPanel);
		
		
		Label buttonLabel = new Label(TextFactory.getString(R.string.choice_play), 
				GameActivity.cartoonFont, fontSize , Color.WHITE, Color.BLACK);
		bitmap = buttonLabel.getBitmap();
		
		button[0] = new Button(bitmap );
		
				
		// Play sits at the centre of the strip, in the strip's own coordinates.
		button[0].setPosition(buttonPanel.getWidth()/2, buttonPanel.getHeight()/2);
		button[0].setTouchPadding(button[0].getWidth() * 0.25f);
		
		
		fontSize = (int) (fontSize * 0.75f);
		
		//-------------------exit button--------------------------------
		buttonLabel = new Label(TextFactory.getString(R.string.choice_exit), 
				GameActivity.cartoonFont, fontSize , Color.WHITE, Color.BLACK);
		
		bitmap = buttonLabel.getBitmap();
		
		button[1] = new Button(bitmap );
		// Centres exit in the free space right of play. With a strip width of 800 and a play width
		// of 200, the right gap spans 500 to 800, and (600)/4 + 1000/2 = 650 is its midpoint.
		button[1].setPosition((buttonPanel.getWidth() - button[0].getWidth()) / 4f + (buttonPanel.getWidth() + button[0].getWidth())/2, 
				buttonPanel.getHeight()/2);

		button[1].setTouchPadding(button[1].getWidth()*0.25f);

		//-----------------------help button--------------------------------
		buttonLabel = new Label(TextFactory.getString(R.string.choice_help), 
				GameActivity.cartoonFont, fontSize , Color.WHITE, Color.BLACK);
		
		bitmap = buttonLabel.getBitmap();
		
		button[2] = new Button(bitmap );
		
		// Centres help in the free space left of play. With the same numbers, the gap spans 0 to
		// 300 and 600/4 = 150 is its midpoint.
		button[2].setPosition((buttonPanel.getWidth() - button[0].getWidth()) / 4f, 
				buttonPanel.getHeight()/2);

		button[2].setTouchPadding(button[2].getWidth()*0.25f);
		
		for(int i=0; i<button.length;i++) 
			buttonPanel.addChild(button[i]);
		
		
	}

	@Override
	protected void scheduleEvents() {
		super.scheduleEvents();
		// Registers event 0 with a value of 500. receiveEvent removes it on first delivery, so the
		// panel slides in only once.
		addScheduledEvent(0, 500);
	}
	
	@Override
	protected void receiveEvent(int id, long currentTime, long interval, float interpolation) {
		super.receiveEvent(id, currentTime, interval, interpolation);
		
		if (id== 0) {
			removeScheduledEvent(0);
			showPanel();
		}
	}
	
	@Override
	public  boolean onTouchEvent(MotionEvent event) {
	
		// Input the base scene consumes, such as from a modal layer, never reaches the buttons.
		if (super.onTouchEvent(event))
			return true;
		
		int action = event.getAction();
		float x, y;
		
		// Converts screen coordinates to scene coordinates before the buttons are hit-tested.
		x = toSceneX(event.getX());
		y = toSceneY(event.getY());
		
		if (action == MotionEvent.ACTION_DOWN) {
			
			// The first button that accepts the down event ends the search.
			for(int i=0;i<button.length;i++) 
				if (button[i].receivedDownEventAt(x, y))
					return true;
			
			
		}
		
		else if (action == MotionEvent.ACTION_UP) {
			
			// Each branch hides the panel before acting. Play clears the map-editor flag before
			// switching to the map selector.
			if (button[0].receivedUpEventAt(x, y)) {
				hidePanel();
				//play selected
				GameData.isMapEditor = false;
				Director.replaceScene(new MapSelectorScene() );
				return true;
			}
			if (button[1].receivedUpEventAt(x,y)) {
				hidePanel();
				//exit selected
				GameActivity.sharedInstance.onExit();
				return true;
			}
			if (button[2].receivedUpEventAt(x,y)) {
				hidePanel();
				//help selected
				HelpLayer l = new HelpLayer();
				l.setAnchorPoint(0, 0);
				l.setPosition(0, 0);
				// The help layer is placed at the origin and added as a modal input receiver with
				// a value of 100.
				addModalInputReceiver(l, 100);
				return true;
			}
			
		
			
		}
		
		// Every touch is reported as handled, including ones that hit no button.
		return true;
	}
	
	

	
	/**
	 * Slides from the current position to a y of screen height minus strip height. With the top
	 * anchor, this puts the strip's bottom flush with the screen's bottom, for example 480 − 84 =
	 * 396. The 500 is the move's duration value.
	 */
	public void showPanel( ) {
		//start an action to slide in the panel and show the buttons
		
		buttonPanel.addAction(new MoveToAction(
				buttonPanel.getX(), buttonPanel.getY(), buttonPanel.getX(), ScreenManager.screenHeight - buttonPanel.getHeight(), 500, null));
	
		
	}
	
	/**
	 * Moves back to a y equal to the screen height, where the top-anchored strip lies just off
	 * screen. Starting from the current position lets this reverse a slide that is still running.
	 */
	private void hidePanel( ) {
		//start an action to slide the panel with the buttons off screen
		
		buttonPanel.addAction(new MoveToAction(
				buttonPanel.getX(), buttonPanel.getY(), buttonPanel.getX(), ScreenManager.screenHeight , 500, null));
	
		
		
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (super.onKeyDown(keyCode, event))
			return true;
		
		// The back key exits directly, unless the base scene already consumed the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GameActivity.sharedInstance.onExit();
			return true;
		}
			
		return false;
	}
}
