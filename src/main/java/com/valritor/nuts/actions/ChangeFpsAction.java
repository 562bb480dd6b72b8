package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.AnimatedSprite;
import com.valritor.nuts.Node;

/**
 * Increase the FPS from the animated sprite. The FPS
 * will increase until reaching the maximum allowed
 * value (MAX_FPS). The currently allowed value is set
 * to 52.
 * 
 */
public class ChangeFpsAction extends Action {

	private final static int MAX_FPS = 52;
	private final static int FPS_INCREASE_RATE = 4;// Unit per seconds.
	
	@Override
	protected boolean isDone(Node node, int deltaTime) {
		// The cast throws if the node is not an AnimatedSprite.
		AnimatedSprite animatedSprite = (AnimatedSprite)node;
		return animatedSprite.getFPS()>=MAX_FPS;
	}

	@Override
	protected void step(Node node, int deltaTime) {
		AnimatedSprite animatedSprite = (AnimatedSprite)node;
		// Rises 4 fps per second, e.g. 0.2 fps for a 50 ms frame; it may overshoot 52 by one step
		// before isDone() sees it.
		float fps = animatedSprite.getFPS()+FPS_INCREASE_RATE*(deltaTime/1000f);
		animatedSprite.setFPS(fps);
	}
}
