package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.Node;

/**
 * The most basic action for movement. Simply increments a node's position by
 * its speed and the elapsed time. Will never be done.
 *
 */
public class MoveAction extends Action {
	@Override
	protected void step(Node node, int deltaTime) {
		// Node speeds are per second, unlike MoveToAction's per-ms speeds.
		float deltaTimeSecs = deltaTime/1000.0f;
		node.setPosition(node.getX() + (node.speedX * deltaTimeSecs), node.getY() + (node.speedY * deltaTimeSecs));
	}

	@Override
	protected boolean isDone(Node node, int deltaTime) {
		return false;
	}
}
