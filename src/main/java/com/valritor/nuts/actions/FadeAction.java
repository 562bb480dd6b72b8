package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;
import com.valritor.nuts.Utilities;

/**
 * Fade from one opacity to another once triggered.
 * 
 */

public class FadeAction extends Action {
	private float opacityStep;
	private float finalOpacity;
	private ActionCallback callback;
	
	public FadeAction (float opacityStep, float finalOpacity) {
		this(opacityStep, finalOpacity, null);
	}
	
	public FadeAction (float opacityStep, float finalOpacity, ActionCallback callback) {
		this.opacityStep = opacityStep;
		this.finalOpacity = finalOpacity;
		this.callback = callback;
	}
	
	@Override
	public boolean isDone(Node node, int deltaTime) {
		boolean hitOpacityGoal = false;
		
		// hit goal when the fade will be up (if opacity is increasing)
		// or down (if opacity is decreasing)
		if (opacityStep < 0) {
			// The sign of opacityStep picks the comparison, so a step of 0 counts as increasing
			// and only ends if already at or above the goal.
			hitOpacityGoal = (node.getOpacity() <= finalOpacity);
		} else {
			hitOpacityGoal = (node.getOpacity() >= finalOpacity);
		}
		
		if (hitOpacityGoal && callback != null) {
			callback.onActionComplete(this, node);
		}
		
		return hitOpacityGoal;
	}

	@Override
	protected void step(Node node, int deltaTime) {
		// opacityStep is per second, e.g. -255 over a 20 ms frame lowers opacity by 5.1.
		float opacityThisStep = opacityStep * (deltaTime / 1000f);
		float opacity = node.getOpacity() + opacityThisStep;
		// Clamped to 0..255, so a finalOpacity outside that range is never reached and the fade
		// never ends.
		opacity = Utilities.clampf(opacity, 0, 255);
		
		node.setOpacity(opacity);
	}
}
