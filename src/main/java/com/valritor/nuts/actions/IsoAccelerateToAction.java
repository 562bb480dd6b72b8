/*
 * Moves an IsoObject in a straight line from a source to a destination while its speed changes
 * uniformly from srcSpeed to dstSpeed. init splits both speeds along the unit direction and
 * derives each axis's acceleration and the travel time. step places the stored object, not the
 * node passed in, from total elapsed time with the motion formula. isDone snaps it to the
 * destination and fires the callback once that time has passed.
 */
package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.isometry.IsoObject;

public class IsoAccelerateToAction extends Action {
	protected IsoObject object;
	
	private float destX;
	private float destY;
	private float srcX;
	private float srcY;
	private float srcSpeedX;
	private float srcSpeedY;
	private float aX;
	private float aY;
	private float timeMs;
	private int elapsedTime = 0;
	private ActionCallback callback;

	public IsoAccelerateToAction(IsoObject object, float srcX, float srcY, float destX, float destY, 
			float srcSpeed, float dstSpeed, ActionCallback callback) {
		init(object, srcX, srcY, destX, destY, srcSpeed, dstSpeed, callback);
	}
		
	public void init(IsoObject object, float srcX, float srcY, float destX, float destY, 
			float srcSpeed, float dstSpeed, ActionCallback callback) {
		this.destX = destX;
		this.destY = destY;
		this.srcX = srcX;
		this.srcY = srcY;
		float d = Utilities.distanceBetween(srcX, srcY, destX, destY);
		float dx = this.destX - srcX;
		float dy = this.destY - srcY;
		float udx = dx / d;
		float udy = dy / d;
		srcSpeedX = udx * srcSpeed;
		srcSpeedY = udy * srcSpeed;
		float dstSpeedX = udx * dstSpeed;
		float dstSpeedY = udy * dstSpeed;
		// compute the acceleration
		
		aX = (dx == 0) ? 0 : (dstSpeedX - srcSpeedX) * (dstSpeedX + srcSpeedX) / 2 / dx;
		// Each axis uses v² − v0² = 2·a·d; from (0,0) to (30,40) with speeds 10 to 20, x goes 6 to
		// 12 over 30, so aX = 6·18/2/30 = 1.8.
		aY = (dy == 0) ? 0 : (dstSpeedY - srcSpeedY) * (dstSpeedY + srcSpeedY) / 2 / dy;

		// v'k = v0 + a * dt
		float dt;
		if (dx == 0) {
			// Time comes from v = v0 + a·t on x, or on y when x has no travel; in the example
			// 6/1.8 ≈ 3.33 s, stored as about 3333 ms.
			dt = (dstSpeedY - srcSpeedY) / aY;
		} else {			
			dt = (dstSpeedX - srcSpeedX) / aX;
		}
		timeMs = dt * 1000f;
		this.callback = callback;
		this.object = object;
		elapsedTime = 0;
	}
	
	@Override
	protected void step(Node node, int deltaTime) {
		elapsedTime += deltaTime;
		float dt = elapsedTime / 1000f;

		//applying laws of motion
		float x = srcX + srcSpeedX * dt + aX * dt * dt / 2;
		float y = srcY + srcSpeedY * dt + aY * dt * dt / 2;
		object.setPosition(x, y);
	}

	@Override
	protected boolean isDone(Node node, int deltaTime) {
		if (elapsedTime >= timeMs) {
			object.setPosition(destX, destY);
			if(callback!=null) {
				callback.onActionComplete(this, node);
			}
			return true;
		}
		return false;
	}
}
