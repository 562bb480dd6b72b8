package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;

/**
 * Basic action to move a node in a straight line between two points.  This
 * moves a node for a given distance at a constant speed.  The action is
 * completed only when the node reaches its destination.
 *
 */
public class MoveToAction extends Action { 
   private float  destX;
   private float  destY;
   private float  speedX;
   private float  speedY;
   private int    timeMs;
   private int    elapsedTime = 0;
   private ActionCallback callback;
   
   /**
    * Create a MoveToAction object.
    * @param sX starting X position in scene units
    * @param sY starting Y position in scene units
    * @param dX ending X position in scene units
    * @param dY ending Y position in scene units
    * @param duration how long the action spans in ms
    * @param callback optional
    */
   public MoveToAction(float sX, float sY, float dX, float dY, int duration, ActionCallback callback) {
	   init(sX, sY, dX, dY, duration, callback);
   }
   
   public void init(float sX, float sY, float dX, float dY, int duration, ActionCallback callback) {
	   destX     = dX;
	   destY     = dY;
       // Per-ms speed, e.g. 0 to 300 over 1000 ms is 0.3 per ms; a duration of 0 divides by zero.
       speedX     = (destX - sX) / duration;
       speedY     = (destY - sY) / duration;
       timeMs     = duration;
       this.callback = callback;
       elapsedTime   = 0;
   }

   @Override
   protected boolean isDone(Node node, int deltaTime) {
      if (elapsedTime >= timeMs) {
    	 // Snaps to the destination to undo overshoot and float drift from the stepping.
    	 node.setPosition(destX, destY);  // position at the end
         if (callback != null) {
            callback.onActionComplete(this, node);
         }
         return true;
      }
      return false;
   }

   @Override
   protected void step(Node node, int deltaTime) {
	  elapsedTime   += deltaTime;
      // Relative to the current position, so the path is only right if the node starts at sX,sY.
      node.setPosition(node.getX() + (speedX * deltaTime), node.getY() + (speedY * deltaTime));
   }
}
