package com.valritor.nuts.widgets;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.UserInputReceiver;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.AccelerateAction;

import java.util.Vector;

public class Carousel extends Node implements UserInputReceiver, ActionCallback {
	public interface CarouselCallback {
		public void onCarouselTileTap(int carouselId, Node tile, float x, float y);
	}
	
	private Vector<Node> tiles = new Vector<Node>();
	
	private Sprite backArrow;
	private Sprite forwardArrow;
	
	private CarouselCallback callback;
	private int id;

	private Node scrollLayer;
	private float scrollLayerPos;
	private float backScrollLimit;
	private float forwardScrollLimit;
	private boolean moveDetected = false;
	private float slowdownTime = 1.5f;
	private boolean isVertical;
	
	private AccelerateAction friction;
	
	private float downX;
	private float downY;
	private long downMs;
	
	/**
	 * @param id unique id to differentiate this carousel from any others
	 * @param width sets the limits for touch events, and what portion of the carousel is visible
	 * @param height
	 */
	public Carousel(int id, CarouselCallback callbackFunction, float width, float height, boolean vertical) {
		isVertical = vertical;
		this.id = id;
		this.callback = callbackFunction;
		setSize(width, height);
		
		//create a scrollLayer that holds the tiles and slides along behind the scroll arrow sprites
		scrollLayer = new Node();
		scrollLayer.setSize(0, 0);
		scrollLayer.setAnchorPoint(0, 0);
		scrollLayer.setPosition(0, 0);
		addChild(scrollLayer);
		
		friction = new AccelerateAction(0, 0, this);
		//TODO: should add a bouncing at limits capability
	}
	
	/**
	 * Called to set up arrows that show which way the user can scroll.
	 * You MUST set the sprites with setScrollArrows() before the carousel is scrolled!!
	 * @param backArrow shows that more tiles are present to the left or above
	 * @param forwardArrow shows that more tiles are present to the right or below
	 */
	public void setScrollArrows(Sprite backArrow, Sprite forwardArrow) {
		this.backArrow = backArrow;
		this.forwardArrow = forwardArrow;
	}
	
	private void updateScrollLimits(float tileSize) {
		//ScrollLayer position 0 is at 1st tile, so A <= pos <= 0 (A is a negative val)
		//forward movement brings values more negative (further up or left)
		forwardScrollLimit = 0;
		// Tile size comes from the most recent tile only, so tiles of unequal size give a wrong
		// limit. Example: width 300, 5 tiles of 100 gives 300 - 500 = -200.
		backScrollLimit = (isVertical ? getHeight() : getWidth()) - (tileSize * tiles.size()); //will be <= 0
		// With fewer tiles than fill the view the raw value is positive; clamping to 0 stops the
		// layer from scrolling at all.
		if (backScrollLimit > forwardScrollLimit) backScrollLimit = forwardScrollLimit;
	}
	
	public void setScrollPosition(float pos) {
		//adjust pos to ensure scroll bounds are respected
		pos = Utilities.clampf(pos, backScrollLimit, forwardScrollLimit);
		
		//apply the position to the proper property
		if (isVertical) {
			scrollLayer.setPosition(scrollLayer.getX(), pos);
		} else {
			scrollLayer.setPosition(pos, scrollLayer.getY());
		}

		//clamp appropriate arrows visible depending on position
		backArrow.visible = (pos < forwardScrollLimit);
		forwardArrow.visible = (pos > backScrollLimit); 
	}
	
	public void onActionComplete(Action action, Node target) {
		//---RE-CALCULATE SCROLL POSITION---
		float pos;
		if (isVertical) {
			pos = scrollLayer.getY();
		} else {
			pos = scrollLayer.getX();
		}
		//---EVALUATE POSITION AND ARROWS TO ADJUST---
		backArrow.visible = (pos < forwardScrollLimit);
		forwardArrow.visible = (pos > backScrollLimit); 
	}
	
	public float getScrollPosition() {
		return (isVertical ? scrollLayer.getY() : scrollLayer.getX());
	}
	
	public void addTile(Node tile) {
		tile.setAnchorPoint(0, 0);
		if (isVertical) {
			// Each tile is placed at index times its own size, which lines tiles up only when
			// every tile has the same size.
			tile.setPosition(0, tiles.size() * tile.getHeight());
		} else {
			tile.setPosition(tiles.size() * tile.getWidth(), 0);
		}
		tiles.add(tile);
		scrollLayer.addChild(tile);
		updateScrollLimits((isVertical ? tile.getHeight() : tile.getWidth()));
	}
	
	public Node getTile(int index) {
		return tiles.elementAt(index);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// The raw action is compared against DOWN, MOVE and UP, so pointer events with an index
		// packed into the value match no case.
		int action = event.getAction();
		
		//get event position, adjusted for current zoom and scroll of scene
		float x = scene.toSceneX(event.getX());
		float y = scene.toSceneY(event.getY());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			//save raw coordinates so they can be returned in event of a 'tap'
			downX = x;
			downY = y;
			downMs = System.currentTimeMillis();
			
			if (containsPoint(x, y)) {
				moveDetected = false;
				// A new touch stops any fling still running, so the drag starts from where the
				// layer actually is.
				scrollLayer.removeAction(friction);
				// Base position for the drag; each move adds the total delta since down to this
				// value rather than stepping.
				scrollLayerPos = (isVertical ? scrollLayer.getY() : scrollLayer.getX());
				return true;
			}
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Drags that began outside the carousel are left to other receivers.
			if (!containsPoint(downX, downY)) return false;
			
			//on move events, test move direction of the scroll-layer only so that buttons can receive touchEvents.
			float deltaX = x - downX;
			float deltaY = y - downY;
			if (!moveDetected){
				// Only motion along the scroll axis past the threshold counts, so a small jitter
				// or a cross-axis drag still ends as a tap.
				if ((!isVertical && Math.abs(deltaX) > ScreenManager.moveThreshold) ||
					 (isVertical && Math.abs(deltaY) > ScreenManager.moveThreshold)) {
					//move distance horizontally or vertically > move-threshold and scroll direction matches touch direction
					moveDetected = true;
				}
			}
			
			if (moveDetected) {
				setScrollPosition(scrollLayerPos + (isVertical ? deltaY : deltaX));
			}
			return true; 

		case MotionEvent.ACTION_UP:
			// Like moves, a release ends a drag only when its touch began inside the carousel.
			if (moveDetected && containsPoint(downX, downY)) {
				//apply friction, calculate speeds
				float moveTime = (System.currentTimeMillis() - downMs)/1000f; //convert milliseconds to seconds
				if (isVertical) {
					scrollLayer.speedX = 0;
					scrollLayer.speedY = (y - downY)/moveTime;
					// Deceleration is set so the speed reaches zero after slowdownTime seconds.
					// Example: 600 px/s over 1.5 s gives -400 px/s².
					friction.init(0, -scrollLayer.speedY/slowdownTime);
					// The speed may only shrink toward zero, never reverse, so the fling stops
					// instead of sliding back.
					friction.setSpeedBounds(Float.NEGATIVE_INFINITY, (scrollLayer.speedY > 0 ? 0 : Float.NEGATIVE_INFINITY),
											Float.POSITIVE_INFINITY, (scrollLayer.speedY > 0 ? Float.POSITIVE_INFINITY : 0));
					// The fling stays inside the same limits used by setScrollPosition.
					friction.setPositionBounds(Float.NEGATIVE_INFINITY, backScrollLimit, Float.POSITIVE_INFINITY, forwardScrollLimit);
					scrollLayer.addAction(friction);
				} else {
					scrollLayer.speedX = (x - downX)/moveTime;
					scrollLayer.speedY = 0;
					friction.init(-scrollLayer.speedX/slowdownTime, 0);
					friction.setSpeedBounds((scrollLayer.speedX > 0 ? 0 : Float.NEGATIVE_INFINITY), Float.NEGATIVE_INFINITY,
											(scrollLayer.speedX > 0 ? Float.POSITIVE_INFINITY : 0), Float.POSITIVE_INFINITY);
					friction.setPositionBounds(backScrollLimit, Float.NEGATIVE_INFINITY, forwardScrollLimit, Float.POSITIVE_INFINITY);
					scrollLayer.addAction(friction);
				}
			} else {
				//evaluate whether an object has been tapped <-- this is done onTouchUp instead of onTouchDown 
				//to prevent objects behind this one receiving touch down and sending moves if user scrolls
				if (containsPoint(downX, downY)) {
					Node o;
					//check each tile, return first clicked one with its id for processing
					for (int i = 0; i < tiles.size(); i++) {
						o = tiles.elementAt(i);
						// Tiles are tested in insertion order and the first hit wins, so
						// overlapping tiles favour the earlier one.
						if (o.containsPoint(x,y)) {
							returnTileTap(o, x, y);
							return true;
						}
					}
				}
			}
			break;
		}
		
		// Returning false lets controls underneath also see unconsumed events.
		return false;   //allow underlyig uControl instances being touched a chance to respond by returning false here
	}
	
	protected void returnTileTap(Node tappedTile, float sceneX, float sceneY) {
		callback.onCarouselTileTap(id, tappedTile, sceneX, sceneY);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
