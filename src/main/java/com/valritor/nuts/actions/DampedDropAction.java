/*
 * Moves a node's y toward y1 along an underdamped spring curve after a delay, leaving x as it is;
 * step places y straight from the closed form, and isDone snaps y to y1 and fires the callback
 * once the decay envelope falls below DELTA.
 */
package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;
import com.valritor.nuts.ScreenManager;

public class DampedDropAction extends Action {
	private static final float DELTA = 5f*ScreenManager.scaleY;
	private float y1;
	private float Zeta;
	private float W0;
	private float A;
	private float Wd;
	private float B;
	private ActionCallback callback;
	
	private long elapsedTime = 0;
	private int DELAY = 0;
	
	public DampedDropAction(float y0, float y1, float vy, float W0, float Zeta, int delay, ActionCallback callback) {
		this.y1 = y1;
		this.Zeta = Zeta;
		this.W0 = W0;
		this.A = y0 - y1;
		// Damped frequency, real only while Zeta is below 1; for example W0=10 and Zeta=0.6 give
		// Wd=10*0.8=8, and with y0=100, y1=0, vy=0 then B=0.6*10*100/8=75.
		this.Wd = (float) (W0 * Math.sqrt(1 - Zeta*Zeta));
		this.B = (vy+Zeta*W0*A) / Wd;
		this.DELAY = delay;
		this.callback = callback;
	}
	
	@Override
	protected boolean isDone(Node node, int deltaTime) {
		float T = (elapsedTime - DELAY) / 1000f;
		
		if( (float) Math.exp(-Zeta*W0*T) * (Math.abs(A) + Math.abs(B)) < DELTA) {
			node.setPosition(node.getX(), y1);
			
			if (this.callback != null) {
				callback.onActionComplete(this, node);
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	protected void step(Node node, int deltaTime) {
		elapsedTime += deltaTime;

		if (elapsedTime >= DELAY) {
			
			float t = (elapsedTime - DELAY) / 1000f;
			
			// y(t) = y1+e^(-Z*W0*t)*(A*cos(Wd*t)+B*sin(Wd*t))
			// A = x0-x1
			// B = (x'0+Z*W0*A)/Wd
			
			node.setPosition(node.getX(), y1 + (float) (Math.exp(-Zeta*W0*t) * (A*Math.cos(Wd*t)+B*Math.sin(Wd*t))));
		}
	}
}
