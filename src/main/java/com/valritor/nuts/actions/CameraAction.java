package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.Node;
import com.valritor.nuts.Utilities;

/**
 * Move a camera around a scene with a node.
 * 
 * Adjust the position of the viewport in the Scene so that
 * the node foot is always in the center of the view.
 * 
 * If the node is too close to the map bound, we stop the
 * viewport.
 *
 */
public class CameraAction extends Action {

	private boolean useEye     			= false;
	private boolean useSpeedLimit       = false;
	/**
	 * Half sizes of the dead zone centred in the viewport; inside it the node moves without moving
	 * the camera.
	 */
	private float eyeHalfWidth;
	private float eyeHalfHeight;
	private float maxSpeed;
	
	public CameraAction() {
		useEye = false;
		maxSpeed = Float.MAX_VALUE;
	}
	
	public CameraAction(float eyeWidth, float eyeHeight) {
		useEye = true;
		eyeHalfWidth = eyeWidth * .5f;
		eyeHalfHeight = eyeHeight * .5f;
		maxSpeed = Float.MAX_VALUE;
	}
	
	public CameraAction(float eyeWidth, float eyeHeight, float maxSpeed) {
		this(eyeWidth, eyeHeight);
		useSpeedLimit = true;
		// Stored per millisecond to match deltaTime, e.g. 300 units/s becomes 0.3 units per ms.
		this.maxSpeed = maxSpeed / 1000f;
	}
	
	@Override
	protected void step(Node node, int deltaTime) {
		// Check this node is attached to a scene.
		if(node.scene!=null) {
			Node viewport = node.scene.viewport;
			
			float vx = viewport.getSceneX();
			float vy = viewport.getSceneY();
			float vdx = 0;
			float vdy = 0;
			
			// With an eye, the camera shifts only by how far the node has left the dead zone;
			// without one, the node is kept centred.
			if(useEye) {
				// Compute the eye rect the character is in.
				float eyeL = viewport.getSceneX() + viewport.getWidth() / 2f - eyeHalfWidth;
				float eyeR = viewport.getSceneX() + viewport.getWidth() / 2f + eyeHalfWidth;
				float eyeT = viewport.getSceneY() + viewport.getHeight() / 2f - eyeHalfHeight;
				float eyeB = viewport.getSceneY() + viewport.getHeight() / 2f + eyeHalfHeight;
				
				// Compute the vector.
				vdx = 0;
				vdy = 0;
				if(eyeL>node.getSceneX()) {
					vdx = node.getSceneX() - eyeL;
				}
				if(eyeR<node.getSceneX()) {
					vdx = node.getSceneX() - eyeR;
				}
				if(eyeT>node.getSceneY()) {
					vdy = node.getSceneY() - eyeT;
				}
				if(eyeB<node.getSceneY()) {
					vdy = node.getSceneY() - eyeB;
				}
				
				// Apply the speed limit if necessary.
				if (useSpeedLimit) {
					// deltaTime of 0 makes this speed infinite or NaN; infinity scales the move to
					// zero, while NaN fails the test and lets the move through unlimited.
					float speed = (float)(Math.sqrt(vdx*vdx+vdy*vdy)/deltaTime);
					if(speed>maxSpeed) {
						// Scales both components equally, so the camera keeps its direction and
						// only its step is shortened.
						float ratio = maxSpeed/speed;
						vdx = vdx*ratio;
						vdy = vdy*ratio;
					}
				}
				
				// Compute the new viewport but limit it to the map visible boundaries.
				vx = Utilities.clampf(vx+vdx, node.scene.minViewportX, node.scene.maxViewportX);
				vy = Utilities.clampf(vy+vdy, node.scene.minViewportY, node.scene.maxViewportY);
				
			} else {
				// Compute the new viewport but limit it to the map visible boundaries.
				vx = Utilities.clampf(node.getSceneX() - viewport.getWidth() / 2f, node.scene.minViewportX, node.scene.maxViewportX);
				vy = Utilities.clampf(node.getSceneY() - viewport.getHeight() / 2f, node.scene.minViewportY, node.scene.maxViewportY);
			}
			
			// Apply the new position.
			viewport.setPosition(vx, vy);
		}
	}

	@Override
	protected boolean isDone(Node node, int deltaTime) {
		// Ends only when there is no node; a camera on a live node runs forever.
		return node==null;
	}

}
