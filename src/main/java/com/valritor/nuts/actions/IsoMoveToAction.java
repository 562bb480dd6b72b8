package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.isometry.IsoObject;

/**
 * Basic action to move a node in a straight line between two points. This
 * moves a node for a given distance at a constant speed. The action is
 * completed only when the node reaches its destination.
 * 
 * 
 */
public class IsoMoveToAction extends Action {

	private float destX;
	private float destY;
	private float speedX;
	private float speedY;
	private int timeMs;
	private int elapsedTime = 0;
	private ActionCallback callback;
	protected IsoObject object;

	/**
	 * Constructor
	 * 
	 * @param srcX x position of the source
	 * @param srcY y position of the source
	 * @param destX x position of the destination
	 * @param destY y position of the destination
	 * @param speed speed for this move
	 * @param callback optional
	 */
	public IsoMoveToAction(IsoObject object, float srcX, float srcY, float destX, float destY, float speed, ActionCallback callback) {
		init(object, srcX, srcY, destX, destY, speed, callback);
	}
	
	/**
	 * Initialize
	 * 
	 * @param srcX x position of the source
	 * @param srcY y position of the source
	 * @param destX x position of the destination
	 * @param destY y position of the destination
	 * @param speed speed for this move
	 * @param callback optional
	 */
	public void init(IsoObject object, float srcX, float srcY, float destX, float destY, float speed, ActionCallback callback) {
		this.destX = destX;
		this.destY = destY;
		float dist = Utilities.distanceBetween(srcX, srcY, destX, destY);
		// Truncated to whole ms; a distance shorter than speed/1000 gives 0, and speedX is then
		// 0/0 or infinite.
		timeMs = (int) (dist / (speed) * 1000);
		// Per-millisecond speed, e.g. 100 units over 500 ms gives 0.2 units per ms.
		speedX = (destX - srcX) / timeMs;
		speedY = (destY - srcY) / timeMs;
		this.callback = callback;
		this.object = object;
		elapsedTime = 0;
	}
	
	public final float getDestX() {
		return destX;
	}
	
	public final float getDestY() {
		return destY;
	}

	@Override
	protected boolean isDone(Node node, int deltaTime) {
		if (elapsedTime >= timeMs) {
			object.setPosition(destX, destY);
			if (callback != null) {
				callback.onActionComplete(this, node);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void step(Node node, int deltaTime) {
		elapsedTime += deltaTime;

		// Skips movement on the frame that reaches timeMs; isDone() then snaps the object to the
		// destination.
		if ((timeMs > 0) && (elapsedTime < timeMs)) {
			// Steps the IsoObject, not the node passed in, using its iso coordinates.
			object.setPosition(object.getIsoX() + (speedX * deltaTime), object.getIsoY() + (speedY * deltaTime));
		}
	}
}
