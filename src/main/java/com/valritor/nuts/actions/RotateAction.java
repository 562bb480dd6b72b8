/*
 * Turns a node's scene angle at a constant rate from a start angle to a final angle over a fixed
 * duration, then sets the final angle exactly and fires the optional callback.
 */
package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;

/**
 * Basic rotate action. The rotation will always be done in  a given direction
 * (true for clockwise, false for counter clockwise)
 * 
 */
public class RotateAction extends Action {
	private float angularVelocity;
	private int elapsedTime = 0;
	private int timeMs;
	private float finalAngle;
	private ActionCallback callback;

	public RotateAction(float startAngle, float finalAngle, boolean clockwise, int duration, ActionCallback callback) {
		// sets that angular velocity = (delta angle)/time
		float dAngle;
		if (clockwise) {
			if (startAngle <= finalAngle) {
				dAngle = finalAngle-startAngle;
			} else {
				// Clockwise travel past 360 wraps around: 350 to 10 gives 360 − 350 + 10 = 20
				// degrees.
				dAngle = 360-startAngle+finalAngle;
			}
		} else {
			if (startAngle < finalAngle) {
				// Counter-clockwise travel is negative and wraps the other way: 10 to 350 gives
				// −10 − 360 + 350 = −20 degrees.
				dAngle = -startAngle-360+finalAngle;
			} else {
				dAngle = finalAngle-startAngle;
			}
		}
		// Degrees per millisecond, multiplied by deltaTime in step.
		angularVelocity = dAngle/duration;
		this.timeMs = duration;
		this.finalAngle = finalAngle;
		this.callback = callback;
	}
	
	public RotateAction(float startAngle, float finalAngle, boolean clockwise, int duration) {
		this(startAngle, finalAngle, clockwise, duration, null);
	}

	@Override
	public boolean isDone(Node node, int deltaTime) {
		if (elapsedTime >= timeMs) {
			node.setSceneAngle(finalAngle);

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
		float deltaAngle = deltaTime * angularVelocity;
		node.setSceneAngle(node.getSceneAngle() + deltaAngle);
	}
}
