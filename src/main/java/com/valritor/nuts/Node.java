package com.valritor.nuts;

import android.graphics.Canvas;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Every object in the game is a Node. This class contains functions for adding Actions and other Nodes (children) to a Node. 
 * It also contains functions for defining a Node's position and size. The draw() function of a parent node will cause draw() 
 * to be called for each of its children.
 *	 
 */
public class Node {
	public Object  userData;
	public boolean mirrorX, mirrorY, visible;
	public float   speedX,  speedY;
	protected float x, y;
	protected float width, height;
	private   float scale;
	private   float opacity;
	private   float sceneX, sceneY;
	protected float sceneAngle;
	protected float anchorX,  anchorY;
	protected Vector<Action> actions;
	/**
	 * Children are kept sorted by ascending z, so draw order is back to front, unless a z-order
	 * batch is open.
	 */
	protected Vector<Node>   children;		// default Vector increments its size by doubling the current size
	protected Node parent;
	private   int  z;
	public static boolean enforceStraightAngles = true;
	public Scene scene;

	public Node() {
		z = 0;
		anchorX = anchorY = 0.5f;
		opacity = 255.0f;
		scale = 1.0f;
		visible = true;
		mirrorX = mirrorY = false;
		actions = new Vector<Action>();
		children = new Vector<Node>();
	}

	public final float getX() { return x; }
	public final float getY() { return y; }
	public final int getZ() { return z; }
	public final float getSceneX() { return sceneX; }
	public final float getSceneY() { return sceneY; }
	public final float getAnchorX() { return anchorX; }
	public final float getAnchorY() { return anchorY; }
	/**
	 * The anchor is a fraction of the size: with width 100 and anchorX 0, the centre is sceneX +
	 * 50.
	 */
	public final float getSceneCenterX() { return sceneX + width * (0.5f - anchorX); }
	public final float getSceneCenterY() { return sceneY + height * (0.5f - anchorY); }
	public final Node getParent() { return parent; }

	public void setAnchorPoint(float anchorX, float anchorY) {
		this.anchorX = anchorX;  
		this.anchorY = anchorY;
		// Each child's scene position depends on this node's anchor, so all descendants are
		// recomputed.
		for (int i=0; i<children.size(); i++)
			try {
				children.elementAt(i).setPositionOnScene();
			}catch(ArrayIndexOutOfBoundsException e){
				if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.setAnchorPoint() child " + i + ": " + e.toString());
			}
	}
	
	/**
	 * When adding several children in a row, this setting will prevent Node from re-sorting the list after each addition. 
	 * The list remains unsorted until you call commitZOrderBatch().
	 */	
	public void startZOrderBatch() {
		skipSorting = true;
	}
	
	/**
	 * Call this after you've added several nodes in a row, and now you want to z-order them the correct way.  
	 */	
	public void commitZOrderBatch() {
		skipSorting = false;
		collectionSortChildren();
	}

	/**
	 * z-ordering: allows you to define the order in which Nodes are drawn onscreen.
	 * Higher values correspond to nearer depths. If two Nodes have the same z-order,
	 * then the one further up the hierarchy has the nearer depth. On the same tree level, the
	 * the one that was added more recently has the nearer depth.
	 * 
	 * @see startZOrderBatch()
	 * @param z is the z-order.
	 */	
	public void setZOrder(int z) {
		if (this.z == z)
			return;
		else
			this.z = z;
		// Skipped while the parent is batching; its commitZOrderBatch re-sorts the whole list
		// instead.
		if (parent != null && !parent.skipSorting)
			parent.sortChildren(this);
	}

	private static class NodeComparator implements Comparator<Node> {
		public int compare(Node o1, Node o2) {
			// Subtraction is fine for ordinary z values but overflows for values far apart near
			// the int limits.
			return o1.z - o2.z;
		}
	}
	
	private static Comparator<Node> comparator = new NodeComparator();
	
	public static final boolean useCollectionSort = false;
	
	private synchronized void collectionSortChildren() {
		// Collections.sort is stable, so equal z values keep their insertion order.
		Collections.sort(children, comparator);
	}
	
	private synchronized void sortChildren(Node child) {
		int index = children.indexOf(child);
		if (index >= 0)
			sortChildren(child, index);
	}
	
	private synchronized void sortChildren(Node child, int index) {
		int z = child.getZ();
		// already in place if neither neighbour violates the z-order
		boolean done =  !(index > 0 && children.elementAt(index - 1).getZ() > z);
		done =  done && !(index < children.size() - 1 && children.elementAt(index + 1).getZ() < z);
		if (done)
			return;	
		
		// slow but simple: remove & reinsert
		children.removeElementAt(index);
		// Inserting before the first strictly greater z places the child after all equal z, so the
		// most recent one draws on top.
		int newIndex = children.size();		// default to draw last
		for (int i = 0; i < children.size(); ++i)
			if (children.elementAt(i).getZ() > z) {
				newIndex = i;
				break;
			}
		children.insertElementAt(child, newIndex);
	}
	
	public final float getSceneAngle() { return sceneAngle; }
	
	/**
	 * Allows you to specify a new angle for the Node on the Scene.
	 * 
     * @param angle is the angle in degrees.
	 */
	public void setSceneAngle(float angle){
		// if abs(angle) == 360, set angle to 0
		if (Math.abs(angle) >= 360)
			angle = angle % 360;
		// now correct angle to be in (0 .. 360] instead of [-360 .. 360]
		if (angle < 0)
			angle += 360f;
		// after cleaning, allow players to feel like the image only rotates in 90 degrees intervals,
		// if we're within a 2-degree offset of a multiple of 90.
		if(enforceStraightAngles){
			final int variance = 2;
			// Snaps within 2 degrees of a multiple of 90: 358.5 becomes 0, 91 becomes 90.
			if (Math.abs(0 - angle) <= variance)
				angle = 0f;
			if (Math.abs(90 - angle) <= variance)
				angle = 90f;
			if (Math.abs(180 - angle) <= variance)
				angle = 180f;
			if (Math.abs(270 - angle) <= variance)
				angle = 270f;
			if (Math.abs(360 - angle) <= variance)
				angle = 0f;
		}
		sceneAngle = angle;
	}
	
	private void setPositionOnScene() {
		Node node = parent;
		// Scene position adds every ancestor's position minus its anchor offset, up to the root.
		for (sceneX = x, sceneY = y; node != null; node = node.parent) {
			sceneX += node.x - node.anchorX * node.width;
			sceneY += node.y - node.anchorY * node.height;
		}
		for (int i=0; i<children.size(); i++)
			try {
				children.elementAt(i).setPositionOnScene();
			}catch(ArrayIndexOutOfBoundsException e){
				if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.setPositionOnScene() child " + i + ": " + e.toString());
			}
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		setPositionOnScene();
	}

	public void setSize(float width, float height, boolean resizeChildren) {
		float ratioW = 1;		// resize ratio for width
		float ratioH = 1;		// resize ratio for height
		if (resizeChildren) {
			// A zero current width or height gives infinite or NaN ratios here.
			ratioW = width / this.width;
			ratioH = height / this.height;
		}
		this.width = width;
		this.height = height;
		if (resizeChildren)
			for (int i=0; i<children.size(); i++)
				try {
					Node child = children.elementAt(i);
					// Only child positions scale; the children keep their own sizes.
					child.setPosition(child.getX() * ratioW, child.getY() * ratioH);
				}catch(ArrayIndexOutOfBoundsException e){
					if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.setSize() child " + i + ": " + e.toString());
				}
	}

	public void setSize(float width, float height) {
		setSize(width, height, false);
	}

	public final float getWidth() { return width; }
	public final float getHeight() { return height; }

	public void setOpacity(float opacity, boolean full) {
		this.opacity = opacity;
		// iterate over each of the children. the children have their own set of children that they iterate over and so on and so forth.
		if (full)
			for (int i=0; i<children.size(); i++)
				try {
					children.elementAt(i).setOpacity(opacity, true);
				}catch(ArrayIndexOutOfBoundsException e){
					if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.step() child " + i + ": " + e.toString());
				}
	}

	public void setOpacity(float opacity) { setOpacity(opacity, true); }	
	public final float getOpacity() { return opacity; }

	public void setScale(float scale, boolean full) {
		this.scale = scale;
		if (full)
			for (int i=0; i<children.size(); i++)
				try {
					children.elementAt(i).setScale(scale, true);
				}catch(ArrayIndexOutOfBoundsException e){
					if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.setScale() child " + i + ": " + e.toString());
				}
	}

	public void setScale(float scale) { setScale(scale, true); }
	public final float getScale() { return scale; }

	public boolean containsPoint(float targetX, float targetY, float margin) {
		float minX = sceneX - anchorX * width - margin;
		float maxX = minX + width + 2 * margin;
		float minY = sceneY - anchorY * height - margin;
		float maxY = minY + height + 2 * margin;
		return targetX >= minX && targetX <= maxX && targetY >= minY && targetY <= maxY;		
	}

	public boolean containsPoint(float targetX, float targetY) {
		return containsPoint(targetX, targetY, 0);		
	}
	
	public final boolean hasAction(Action action) { return actions.contains(action); }
	public final int getActionCount() { return actions.size(); }
	
	public void addAction(Action action) { 
		// Set on the action itself, so adding the same Action to another node also delays its next
		// step on the first node.
		action.isFirstStep = true;  // if the same Action is added to several Nodes, they share this flag
		actions.addElement(action); 
	}

	public void removeAction(Action action) { 
		actions.removeElement(action); 
	}
	
	public void removeAllActions() { 
		actions.clear(); 		
	}

	protected void setScene(Scene scene) {
		this.scene = scene;
		for (int i=0; i<children.size(); i++)
			try {
				children.elementAt(i).setScene(scene);
			}catch(ArrayIndexOutOfBoundsException e){
				if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.setScene() child " + i + ": " + e.toString());
			}
	}

	private boolean skipSorting = false;
	
	/**
	 * Adds a child Node (and performs z-ordering so this Node will be sorted in according to its z-order). 
	 * 
	 * @see Node.setZOrder()
	 * @param child is the Node you're adding as a child.
	 */	
	public synchronized void addChild(Node child) {
		// Parent and scene are set and positions computed before the child joins the list, so it
		// is never drawn with stale coordinates.
		child.parent = this;
		child.setScene(this.scene);
		child.setPositionOnScene();	      // update positions of all children the first time we add this node 
		children.addElement(child);
		if (!skipSorting)
			sortChildren(child, children.size() - 1);
	}

	/**
	 * Convenience function to set the z-order of a child before adding it as a child. 
	 * Note that parent will get automatically set to the Node you call this function on.
	 * 
	 * @param child is the child you're adding.
	 * @param z is the child's z-order.
	 */	
	public void addChild(Node child, int z) {
		if (child == null)
			return;
		child.z = z;
		addChild(child);
	}
	
	public synchronized void removeChild(Node child) { 
		if (child != null)
			child.parent = null;
		children.removeElement(child); 
	}
	
	public synchronized boolean hasChild(Node child) {
		if (child == null) return false;
		return children.contains(child);
	}
	
	/**
	 * Unlike removeChild, this leaves the removed children's parent field pointing here.
	 */
	public synchronized void removeAllChildren() { children.clear(); }
	
	public void step(int dt) {

		// first run all the actions for the parent Node
		for (int i=0; i<actions.size(); i++) {
			Action action = actions.elementAt(i);
			if (action.isFirstStep) {		// an Action is skipped on the step right after it was added
				action.isFirstStep = false;
				continue;
			}
			action.step(this, dt);
			// Finished actions are removed in the loop; the index steps back so the next action is
			// not skipped.
			if (action.isDone(this, dt)) {
				actions.removeElement(action);
				i--;
			}
		}
		// next step all the children
		for (int i=0; i<children.size(); i++)
			try {
				children.elementAt(i).step(dt);
			}catch(ArrayIndexOutOfBoundsException e){
				if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.step() child " + i + ": " + e.toString());
			}
	}

	public void draw(Canvas canvas) {
		if (visible)
			for (int i=0; i<children.size(); i++)
				try {
					children.elementAt(i).draw(canvas);
				}catch(ArrayIndexOutOfBoundsException e){
					if (MainActivity.DEBUG_MODE) System.out.println("ERROR in Node.draw() child " + i + ": " + e.toString());
				}
	}
}
