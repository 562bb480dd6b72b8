/*
 * Abstract per-node behaviour: step advances it by a time delta, isDone tests completion.
 */
package com.valritor.nuts;

public abstract class Action {
	public boolean isFirstStep = true;
	
	protected abstract boolean isDone(Node target, int deltaTime);
	protected abstract void step(Node target, int deltaTime);
}
