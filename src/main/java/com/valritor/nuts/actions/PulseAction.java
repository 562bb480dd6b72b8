package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;

/**
 * This pulses an entity by changing the opacity of the node at
 * certain intervals.  This is useful for visual feedback and to get
 * peoples attention, or you can just flat-out drive them mad :)
 * 
 * A PulseAction can be done indefinitely or for a specified 
 * duration in milliseconds.  If the latter is the case,
 * a callback can be set to notify that the action has run
 * its course.  Finally, once complete, opacity is reset 
 * to its initial value.
 *
 */
public class PulseAction extends Action {
   private ActionCallback callback;
   private int period;
   private int duration;
   private int elapsedTime;
   private int sinceLastChange;
   /**
    * -1 means not yet captured; it is set from the node on the first step.
    */
   private int originalOpacity = -1;
   private int opacity;
   
   /**
    * PulseAction constructor.
    * @param period How frequent to pulse in ms
    * @param duration How long the pulse action lives in ms
    * @param opacity The opacity the node alternates with its original opacity
    * @param callback Notified when PulseAction has completed it's duration.  Pass null if none desired
    */
   public PulseAction(int period, int duration, int opacity, ActionCallback callback) {
      this.period   = period;
      this.opacity  = opacity;
      this.callback = callback;
      this.duration = duration;
   }
   
   /**
    * @return whether or not the action has timed out when duration 
    * bound. False when duration is unbounded.
    */
   @Override
   protected boolean isDone(Node node, int deltaTime) {
      // A duration of 0 means the pulse runs forever.
      if (elapsedTime >= duration && duration != 0) {
    	  // If isDone() runs before any step, originalOpacity is still -1 and gets set as the
    	  // opacity.
    	  node.setOpacity(originalOpacity);
         if (callback != null) {
            callback.onActionComplete(this, node);
         }
         return true;
      }
      return false;
   }

   /**
    * Toggle the node's opacity each time a full period has elapsed
    */
   @Override
   protected void step(Node node, int deltaTime) {
	  if (originalOpacity == -1) {
		  originalOpacity = (int)node.getOpacity();
	  }
	  elapsedTime += deltaTime;
	  sinceLastChange += deltaTime;
	  // Resets to 0 instead of subtracting the period, so leftover time is dropped and pulses
	  // drift later on slow frames.
	  if (sinceLastChange >= period) {
		 sinceLastChange = 0;
		 // An exact float compare against the pulse opacity; anything else switches the node to
		 // it.
		 if (node.getOpacity() == opacity) {
		    node.setOpacity(originalOpacity);
		 } else {
 		    node.setOpacity(opacity);
		 }
	  }
   }
}
