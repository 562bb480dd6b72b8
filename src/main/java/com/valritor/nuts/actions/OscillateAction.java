/*
 * Oscillates a node sinusoidally about its starting position along one axis, with no end since
 * isDone always returns false.
 */
package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.Node;

/**
 * Create a basic oscillation action on a node.
 * You can specify the amplitude, frequency and phase.
 * 
 */
public class OscillateAction extends Action {
	public final static int VERTICAL = 0;
	public final static int HORIZONTAL = 1;
	
	private float amplitude;
	private float frequency;
	private float phase;
	private long elapsedTime = 0;
	private float x0;
	private float y0;
	private int direction;
	
	public OscillateAction(float amplitude, float frequency, float phase, int direction) {
		this.amplitude = amplitude;
		this.frequency = frequency;
		this.phase = phase;
		this.direction = direction;
	}
    
	@Override
	protected void step(Node node, int deltaTime) {
		// The start point is captured only while elapsedTime is still zero, so normally on the
		// first step.
		if (elapsedTime == 0) {
			x0 = node.getX();
			y0 = node.getY();
		}
		
		// Elapsed ms is divided by 1000, so frequency is in cycles per second and phase in
		// radians; amplitude 10, frequency 0.5, phase 0 give an offset of 10 after 500 ms.
		elapsedTime += deltaTime;
		
		// a*sin(2*pi*f*t+p)
		float offset = (float) (amplitude * Math.sin(2 * Math.PI * frequency * (float) elapsedTime / 1000 + phase));
		
		// Any direction value other than VERTICAL moves along x.
		if (direction == VERTICAL) {
			node.setPosition(node.getX(), y0 + offset);
		} else {
			node.setPosition(x0 + offset, node.getY());
		}
	}

	@Override
	protected boolean isDone(Node node, int deltaTime) {
		return false;
	}
}
