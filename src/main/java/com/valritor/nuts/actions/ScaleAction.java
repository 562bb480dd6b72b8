/*
 * Changes a node's scale linearly from an initial to a final value over a duration, then sets the
 * final scale exactly and fires the optional callback.
 */
package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;

public class ScaleAction extends Action {
    private int timeMs;
    private int elapsedTime = 0;
    private ActionCallback callback;
	private float finalScale;
	private float scaleVelocity;
	
	public ScaleAction(float initialScale, float finalScale, int duration, ActionCallback callback) {
		// Scale change per millisecond: 1 to 2 over 500 ms gives 0.002.
		this.scaleVelocity = (finalScale - initialScale)/duration;
		this.timeMs = duration;
		this.finalScale = finalScale;
		this.callback = callback;
	}
	
	public ScaleAction(float initialScale, float finalScale, int duration) {
		this(initialScale, finalScale, duration, null);
	}
	
	@Override
	public boolean isDone(Node node, int deltaTime) {
		if (elapsedTime >= timeMs) {
			node.setScale(finalScale);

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
		// Steps add to the current scale, so the exact final set in isDone replaces whatever the
		// steps accumulated.
		node.setScale(node.getScale()+deltaTime*scaleVelocity);
	}

}
