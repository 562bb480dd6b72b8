package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.UserInputReceiver;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.AccelerateAction;

/**
 * Full-screen dimmed overlay holding a vertically scrollable help text; it receives input as a
 * modal receiver and drives a fling with an AccelerateAction that brakes the scroll speed to zero.
 */
public class HelpLayer extends Sprite implements UserInputReceiver,ActionCallback
{
	private float scrollLayerPos;
	private boolean moveDetected = false;
	private float slowdownTime = 1.5f;
	private float downX;
	private float downY;
	private long downMs;
	private float forwardScrollLimit;
	private float backScrollLimit;
	private Node scrollLayer;
	private AccelerateAction friction;

	
	/**
	 * Content is laid out top to bottom by a running textTop cursor, so each block's y depends on
	 * the height of every block above it; inserting a block shifts all later ones.
	 */
	public HelpLayer()
	{		
		// setup size and contents
		Bitmap bmp = Bitmap.createBitmap(ScreenManager.screenWidth,ScreenManager.screenHeight,Bitmap.Config.ARGB_4444);
		bmp.eraseColor(Color.BLACK);
		setBitmap(bmp);
		// Sits the black overlay at 192 opacity so the screen behind stays faintly visible.
		setOpacity(192f);
		
		// make node and add it into this
		scrollLayer = new Node();
		// Height 1 is a placeholder; the real height is set only after all content is added and
		// textTop is final.
		scrollLayer.setSize(getWidth(),1);
		scrollLayer.setAnchorPoint(0,0);
		scrollLayer.setPosition(0, 0);
		addChild(scrollLayer);
		
		// build up content -----------
		
		int defaultFontSize = (int)(16*ScreenManager.scaleFactor);
		float textLeft = defaultFontSize*3;
		float textTop = defaultFontSize*2;
		// Leaves textLeft on the left and half of textLeft on the right, e.g. width 480 with font
		// 16 gives textLeft 48 and wrap width 408.
		float contentWidth = getWidth() - 1.5f*textLeft;
		
		// section hdr
		Label lab = new Label(TextFactory.getString(R.string.objective), GameActivity.cartoonFont, (int)(defaultFontSize*1.5f), Color.GREEN);
		lab.setAnchorPoint(0, 0);
		lab.setPosition(textLeft,textTop);
		scrollLayer.addChild(lab);
		textTop += lab.getHeight();
		
		// section
		lab = new Label(TextFactory.getString(R.string.objective_text), GameActivity.cartoonFont, defaultFontSize,Color.WHITE, contentWidth, Paint.Align.LEFT);
		lab.setAnchorPoint(0, 0);
		lab.setPosition(textLeft,textTop);
		scrollLayer.addChild(lab);
		textTop += lab.getHeight() + defaultFontSize*2;
		
		// section hdr
		lab = new Label(TextFactory.getString(R.string.controls), GameActivity.cartoonFont, (int)(defaultFontSize*1.5f), Color.GREEN);
		lab.setAnchorPoint(0, 0);
		lab.setPosition(textLeft,textTop);
		scrollLayer.addChild(lab);
		textTop += lab.getHeight() + defaultFontSize/2;
		
		// list of stuff in scrollLayer
		textTop = addButtonDescription(R.drawable.btn_store, R.string.button_build, textLeft+defaultFontSize, textTop, defaultFontSize);
		textTop = addButtonDescription(R.drawable.btn_destroy, R.string.button_destroy, textLeft+defaultFontSize, textTop, defaultFontSize);
		textTop = addButtonDescription(R.drawable.btn_train, R.string.button_train, textLeft+defaultFontSize, textTop, defaultFontSize);
				
		// section hdr
		lab = new Label(TextFactory.getString(R.string.rules), GameActivity.cartoonFont, (int)(defaultFontSize*1.5f), Color.GREEN);
		lab.setAnchorPoint(0, 0);
		// The += here adds a gap before the header, which the earlier sections do not do.
		lab.setPosition(textLeft,textTop+=defaultFontSize);
		scrollLayer.addChild(lab);
		
		// section
		textTop += lab.getHeight() + defaultFontSize/2;
		String[] ruleDesc = TextFactory.getStringArray(R.array.rule_desc);
		for ( int i = 0 ; i < ruleDesc.length; i++ )
		{
			lab = new Label(ruleDesc[i], GameActivity.cartoonFont, defaultFontSize,Color.WHITE, contentWidth, Paint.Align.LEFT);
			lab.setAnchorPoint(0, 0);
			lab.setPosition(textLeft,textTop);
			scrollLayer.addChild(lab);
			textTop += lab.getHeight() + defaultFontSize/2;
		}
		
		// back tip
		textTop+=defaultFontSize;
		lab = new Label(TextFactory.getString(R.string.back_to_exit), GameActivity.cartoonFont, defaultFontSize,0xffffff00);
		lab.setAnchorPoint(0,0);
		lab.setPosition(textLeft,textTop);
		scrollLayer.addChild(lab);
		
		// After this line textTop is the total content height including bottom padding.
		textTop+=(lab.getHeight() + defaultFontSize/2);
		
		// set scroll layer size
		scrollLayer.setSize(getWidth(),textTop,false);					
		forwardScrollLimit = 0;
		// Negative when the content is taller than the screen: with screen 800 and content 1300
		// the layer may move up to y = -500. Short content is clamped to 0 so it cannot scroll at
		// all.
		backScrollLimit = getHeight() -scrollLayer.getHeight();
		if ( backScrollLimit > 0 )
			backScrollLimit = 0;
		
		// make new action for friction, but don't init it as we'll initiate it later when user lifts finger
		friction = new AccelerateAction(0,0,this);	
	}	
	
	// adds an icon and description to scrollLayer starting at x,top
	// returns the y position below this button
	private float addButtonDescription(int imageResID, int descResID, float x, float top, int padding)
	{
		// button
		Sprite gi = new Sprite(Utilities.getScaledBitmap(imageResID, GameData.buttonScale));
		gi.setAnchorPoint(0, 0.5f);
		// The icon is centred vertically on yy so the description, also anchored at 0.5, shares
		// the same centre line.
		float yy = top + gi.getHeight() / 2;
		gi.setPosition(x, yy);
		scrollLayer.addChild(gi);
		
		// button description
		float textLeft = x + gi.getWidth() * 1.2f;
		Label lab = new Label(TextFactory.getString(descResID), GameActivity.cartoonFont, padding, Color.WHITE,
						getWidth() - 1.5f*textLeft, Paint.Align.LEFT);
		
		lab.setAnchorPoint(0, 0.5f);
		lab.setPosition(textLeft,yy);
		scrollLayer.addChild(lab);
		
		// return position below this button
		return top + Math.max(gi.getHeight(),lab.getHeight()) + padding/2;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// get coordinates of action
		float x = scene.toSceneX(event.getX());
		float y = scene.toSceneY(event.getY());

		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// get time, point and if the touch point has moved
				downX = x;
				downY = y;
				downMs = System.currentTimeMillis();
				moveDetected = false;
				
				// stop friction
				scrollLayer.removeAction(friction);
				
				// remember scroll position
				scrollLayerPos = scrollLayer.getY();
				
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// compute distance moved
				float yDiff = y - downY;

				// if it's beyond threshold then move scroll layer
				if (! moveDetected && Math.abs(yDiff) > ScreenManager.moveThreshold)
				{
					moveDetected = true;
				}

				// if user has been moving, drag drop panel
				if (moveDetected)
				{ 
					// scroll text boxes
					setScrollPosition(scrollLayerPos + yDiff);
				}

				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if ( moveDetected )
				{
					// get time we're holding this stuff
					float th = (System.currentTimeMillis() - downMs) / 1000f;

					scrollLayer.speedX = 0;
					scrollLayer.speedY = (y - downY) / th;

					// we want to taper off the speed to zero so accelerate factor needs to be opposite to speedY
					float speedYAccelerateFactor = -scrollLayer.speedY / slowdownTime;
					friction.init(0, speedYAccelerateFactor);

					// start action - note that we init speed bounds when we start it as we want to make sure that it taper off to zero
					float speedNegBound = scrollLayer.speedY > 0 ? 0 : Float.NEGATIVE_INFINITY;
					float speedPosBound = scrollLayer.speedY > 0 ? Float.POSITIVE_INFINITY : 0;
					friction.setSpeedBounds(Float.NEGATIVE_INFINITY, speedNegBound,Float.POSITIVE_INFINITY, speedPosBound);
					// The fling is limited to the same range setScrollPosition clamps a drag to.
					friction.setPositionBounds(Float.NEGATIVE_INFINITY, backScrollLimit, Float.POSITIVE_INFINITY, forwardScrollLimit);
					scrollLayer.addAction(friction);
					
				}
				break;
			}
		}
		
		// Always consumes touch so nothing under the modal overlay reacts.
		return true;		
	}
	
	public void setScrollPosition(float yPos)
	{
		// Keeps y within [backScrollLimit, 0], 0 showing the top of the content.
		yPos = Utilities.clampf(yPos, backScrollLimit, forwardScrollLimit);
		scrollLayer.setPosition(scrollLayer.getX(),yPos);
	}		

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// tell parent scene to restore panel and remove us from ir as we're done
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{		
			((MenuScene)scene).showPanel();
			((MenuScene)scene).removeModalInputReceiver();
			return true;
		}
		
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
	
	@Override
	public void onActionComplete(Action action, Node target)
	{
		// friction action has completed
		scrollLayer.getY();
	}
}
