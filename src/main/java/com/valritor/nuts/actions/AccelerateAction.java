package com.valritor.nuts.actions;

import android.graphics.RectF;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;

/**
 * Constant acceleration.  This is your regular physics formula.  Note,
 * acceleration has the units scene units per second per second ( i.e.,
 * 32 units/s/s ).  If no bounds are specified, the object will keep on
 * accelerating until the end of time (or the scene).
 *
 */
public class AccelerateAction extends Action {
	// bounds
	private RectF posBounds;
	/**
	 * Each bound is a RectF: left/right limit the x component and top/bottom the y component.
	 */
	private RectF speedBounds;
	
	private boolean hasPosBounds		= false;
	private boolean hasSpeedBounds		= false;
	/**
	 * Latched by any clamp of speed or position; only init() clears it, and once set isDone() ends
	 * the action.
	 */
	private boolean hitBounds			= false;
	private ActionCallback callback;
	
	private float aX;
	private float aY;
	
	public AccelerateAction(float aX, float aY, ActionCallback callback) {
		init(aX, aY);
		this.callback = callback;
	}
	
	/**
	 * Resets both bound flags, so bounds must be set again after init(); the RectF objects are
	 * kept and reused.
	 */
	public void init(float aX, float aY) {
		hitBounds = false;
		hasPosBounds = false;
		hasSpeedBounds = false;
		this.aX = aX;
		this.aY = aY;
	}
	
	public void setPositionBounds(float left, float top, float right, float bottom) {
		if (posBounds == null) {
			posBounds = new RectF(left, top, right, bottom);
		} else {
			posBounds.set(left, top, right, bottom);
		}
		hasPosBounds = true;
	}
	
	public void setSpeedBounds(float left, float top, float right, float bottom) {
		if (speedBounds == null) {
			speedBounds = new RectF(left, top, right, bottom);
		} else {
			speedBounds.set(left, top, right, bottom);
		}
		hasSpeedBounds = true;
	}

	@Override
	protected void step(Node node, int deltaTimeMs) {
		// Milliseconds to seconds, e.g. 16 ms gives 0.016 s, so a speed of 32 units/s moves 0.512
		// units.
		float deltaTime = deltaTimeMs/1000.0f;
		
		//// calculate the new speed
		float speedX = node.speedX + aX*deltaTime;
		
		// constrain
		if (hasSpeedBounds) {
			// Uses <= rather than <, so a speed already sitting exactly on a bound still sets
			// hitBounds and finishes the action.
			if (speedX <= speedBounds.left) {
				hitBounds = true;
				speedX = speedBounds.left;
			}
			if (speedX >= speedBounds.right) {
				hitBounds = true;
				speedX = speedBounds.right;
			}
		}
		
		// finally set it
		node.speedX = speedX;
		
		//// and the same song again, for y
		float speedY = node.speedY + aY*deltaTime;
		if (hasSpeedBounds) {
			if (speedY <= speedBounds.top) {
				hitBounds = true;
				speedY = speedBounds.top;
			}
			if (speedY >= speedBounds.bottom) {
				hitBounds = true;
				speedY = speedBounds.bottom;
			}
		}
		node.speedY = speedY;
		
		////// now move //////
		
		//// x moves first
		float x = node.getX() + node.speedX*deltaTime;
		if (hasPosBounds) {
			if (x <= posBounds.left) {
				hitBounds = true;
				x = posBounds.left;
			}
			if (x >= posBounds.right) {
				hitBounds = true;
				x = posBounds.right;
			}
		}
		
		//// then y
		float y = node.getY() + node.speedY*deltaTime;
		if (hasPosBounds) {
			if (y <= posBounds.top) {
				hitBounds = true;
				y = posBounds.top;
			}
			if (y >= posBounds.bottom) {
				hitBounds = true;
				y = posBounds.bottom;
			}
		}
		
		// now set the position
		node.setPosition(x, y);
	}

	@Override
	protected boolean isDone(Node node, int deltaTime) {
		// The callback runs on every isDone() call that sees hitBounds, so it fires again if the
		// action keeps being polled.
		if (hitBounds && callback != null) {
			callback.onActionComplete(this, node);
		}
		return hitBounds;
	}
}
