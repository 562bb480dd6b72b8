package com.valritor.nuts;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Represents a Scene in the game.<br />
* Scene is a child class of Node, and it is the root of the node tree for a certain scene.<br />
* Each Scene has a 'viewport', so that you can apply camera effects (pan and zoom) to the objects within it,
* without affecting other objects that are drawn on the screen, such as e.g. the HUD.<br />
* <br />Additionally, the ability to receive background events, manner of a kind of Timer, is implemented in Scene.<br />
* In order to schedule background events, the subclass must override the method scheduleEvents().<br />
* These events are identified by IDs, which are provided to the method addScheduledEvent()
* along with the Time Interval.<br />
* These background events are checked on each tick, so one event may be executed at most
* once per tick.
*
* @see Node
*/
public class Scene extends Node implements UserInputReceiver{
	//This is a special ID, used for our internal events
	private static final int STEP_EVENT = -100;
	
	/**
	* Stores the current scheduled events.
	* Key is the Event ID, value is the triggering interval (in milliseconds).
	*/
	Hashtable<Integer,Integer> scheduledEvents = new Hashtable<Integer,Integer>();

	/**
	* Stores the last time that each particular event took place.<br />
	* It is used in conjuction with the value that holds the interval in the previous hashtable.
	*/
	Hashtable<Integer,Long> lastEventTime = new Hashtable<Integer,Long>();
	
	/**
	* Flag to know whether the scene is paused or not.
	*/
	boolean paused = false;
	//When the game has been paused, we must keep track on the time, in order to adjust the timing
	//of the scheduled events when the game is resumed, and avoid accumulating events.
	long pausedTime;
	
	/**
	* Each of these 4 values determine the area within which the viewport
	* node may be moved.
	* It does not apply when the viewport is directly moved by using viewport.setPosition(x,y);
	* @see #setViewportPosition(float, float)
	*/
	public float minViewportX = Float.NEGATIVE_INFINITY;
	/**
	 * Infinite bounds make clampf leave the value unchanged, so the viewport is unconstrained
	 * until a subclass narrows these.
	 */
	public float maxViewportX = Float.POSITIVE_INFINITY;
	public float minViewportY = Float.NEGATIVE_INFINITY;
	public float maxViewportY = Float.POSITIVE_INFINITY;
	
	//the Z Order of the viewport node
	public int viewportZOrder = 999;

	//Stack of Modal Input Receivers; only the topmost one receives the input events.
	protected Vector<UserInputReceiver> inputReceiverStack = new Vector<UserInputReceiver>();
	
	/**
	* The acceleration factor applied to the scheduled events.<br />
	* The event intervals are divided by this factor, and the time passed to step() is multiplied by it.
	*/
	private float timeAccelerator = 1f;
	
	//flag to determine whether the timeAccelerator is 1.0, thus NORMAL time flow
	private boolean isNormalTime = true;
	
	/**
	* The Viewport node.<br />
	* It may be used for panning and zooming operation: the Viewport object's XY is changed,
	* so that all the child objects of the current Scene are moved in the opposite direction.
	* @see #setViewportPosition(float, float) To (re)position and clamp the viewport
	* @see #setPosition(float x, float y) To position the viewport
	* @see #setScale(float scale) To zoom in and out
	*/
	public Node viewport;
	
	/**
	* Class constructor.
	*/
	public Scene(){
		//these are a special case: the default size and position values must be set manually:
		setSize(ScreenManager.screenWidth, ScreenManager.screenHeight);
		// The anchor at (0,0) makes the scene's position its top-left corner, matching the screen
		// origin.
		setPosition(0,0);
		setAnchorPoint(0,0);
		
		// A Scene is its own scene, so code that follows the scene reference from any node in the
		// tree ends here.
		this.scene = this;
		
		//create the viewport
		viewport = new Node();
		// The viewport is sized from ScreenManager's static dimensions, so a Scene built before
		// onSizeChanged has run gets a zero-sized viewport.
		viewport.setSize(ScreenManager.screenWidth, ScreenManager.screenHeight);
		viewport.setPosition(0,0);
		viewport.setAnchorPoint(0,0);
		// The viewport is added with the current viewportZOrder; changing that field afterwards
		// does not reorder the existing child.
		addChild(viewport, viewportZOrder);
	}

	/**
	* Sets the Viewport node's absolute position.
	* Behaves exactly like node.setPosition(x, y), except that it constraints the Viewport node
	* within the limits of (min-max) ViewportX and ViewportY.
	*/
	protected void setViewportPosition(float x, float y) {
		// Each axis is clamped on its own, so only the out-of-range coordinate is pulled back to
		// its limit.
		viewport.setPosition(Utilities.clampf(x, minViewportX, maxViewportX),
			Utilities.clampf(y, minViewportY, maxViewportY));
	}

	/**
	* Returns the X position on the Scene that correspond to the (x) parameter, based on the current
	* viewport position.<br />
	* This is a helper function, to be called around touch-events.
	*/
	public float toSceneX(float x) {
		// The viewport's scene position is added to a screen coordinate; for example, with the
		// viewport at X 200, a touch at X 50 lands at scene X 250.
		return viewport.getSceneX()+x;
	}

	/**
	* Returns the Y position on the Scene that correspond to the (y) parameter, based on the current
	* viewport position.<br />
	* This is a helper function, to be called around touch-events.
	*/
	public float toSceneY(float y) {
		return viewport.getSceneY()+y;
	}
	
	/**
	* Schedules this scene's background events.<br />
	* Events are registered through the method addScheduledEvent(),
	* along with the Time Interval for it to be triggered.<br />
	* Events are executed at most once per tick.<br />
	* Any child class that has custom trigger events must override it.<br />
	* By default, only STEP_EVENT is scheduled, so overriding methods should call the parent's
	* scheduleEvents().
	*/
	protected void scheduleEvents() {
		//the step interval is based on the Director's normal FPS
		addScheduledEvent(STEP_EVENT, (int)(1000.0F/Director.getNormalFPS()));
	}

	/**
	* When a certain event time is due, it gets into this method.<br />
	* We should treat the event by looking at its ID.
	* Note that all time operations are taken care by the Base class (Scene).<br />
	* Only STEP_EVENT gets treated in this class. This may be overridden in the subclasses, but
	* the call to super.receiveEvent() must remain.
	* @param eventID The Event ID.<br />
	* If the ID is a custom event, then you must take care of it in this overriding function.<br />
	* If it is an internal event (STEP_EVENT) then you must call super.receiveEvent()
	* @param lastEventTime The last time when that event had taken place. Used internally
	* to calculate the time difference between the current one. Notice this is a long value, not int.
	* @param now Current time at the moment in which this function is called.
	* @param timeAccelerator The time acceleration factor for this particular operation.
	* Note this is a float value; by default it is 1.0, thus meaning normal-time.
	*/
	protected void receiveEvent(int eventID, long lastEventTime, long now, float timeAccelerator)	{
		//check the event ID
		switch (eventID) {
			// The elapsed time since the last STEP_EVENT is handed to step(); for example, last at
			// 1000 and now at 1033 gives step(33), or step(66) with an accelerator of 2.
			case STEP_EVENT:
				//the elapsed time is passed to step() as an int
				if(isNormalTime) step((int)(now-lastEventTime));
				else step((int)((now-lastEventTime)*timeAccelerator));
				// Other IDs fall through silently, so subclasses must handle their own IDs before
				// or after calling super.
				break;
		}
	}
	
	//------------------------
	//	Event-handling
	//------------------------
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//if there's a valid modal UIReceiver, pass the events only to it
		if (inputReceiverStack.size() > 0) {
			// Only the top of the stack, the most recently added receiver, gets the event; the
			// rest wait until it is removed.
			inputReceiverStack.elementAt(inputReceiverStack.size()-1).onTouchEvent(event);
			// The event counts as consumed even if the receiver ignores it, so nothing underneath
			// a modal receiver ever sees input.
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		//if there's a valid modal UIReceiver, pass the events only to it
		if (inputReceiverStack.size() > 0) {
			inputReceiverStack.elementAt(inputReceiverStack.size()-1).onKeyDown(keyCode, msg);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		//if there's a valid modal UIReceiver, pass the events only to it
		if (inputReceiverStack.size() > 0) {
			inputReceiverStack.elementAt(inputReceiverStack.size()-1).onKeyUp(keyCode, msg);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent msg) {
		//if there's a valid modal UIReceiver, pass the events only to it
		if (inputReceiverStack.size() > 0) {
			inputReceiverStack.elementAt(inputReceiverStack.size()-1).onKeyMultiple(keyCode,repeatCount, msg);
			return true;
		}
		return false;
	}
	
	/**
	* Adds a node which will get all Input Events until you remove it.
	* It makes it a child of the current scene.
	*/
	public void addModalInputReceiver(Node node, int ZOrder) {
		// The scene itself becomes the parent, so the receiver is drawn at scene level rather than
		// inside the viewport.
		addModalInputReceiver(node, this, ZOrder);
	}
	
	/**
	* Adds a node which will get all Input Events until you remove it.
	* It makes it a child of the Node you specify here.
	*/
	public void addModalInputReceiver(Node node, Node parentNode, int ZOrder) {
		//add it to the event receiving stack
		inputReceiverStack.add((UserInputReceiver)node);
		//let it be drawn
		parentNode.addChild(node, ZOrder);
	}

	/**
	* Removes the current modal Input Receiver
	*/
	public void removeModalInputReceiver() {
		if (inputReceiverStack.size() > 0) {
			// The receiver is cast back to Node here, so only nodes should ever be pushed on the
			// stack.
			Node node = (Node) inputReceiverStack.elementAt(inputReceiverStack.size()-1);
			
			//remove it from the Node's display list
			node.getParent().removeChild(node);
			
			//now remove it from the top of the event stack
			inputReceiverStack.remove(inputReceiverStack.size()-1);
		}
	}
	
	//------------------------
	//	Event Handling
	//------------------------
	
	/**
	* Removes all events from the tables that hold them.
	*/
	void clearScheduledEvents() {
		// Both tables are cleared together so that an ID never has an interval without a last
		// time, which visit() relies on.
		scheduledEvents.clear();
		lastEventTime.clear();
	}

	/**
	* Helper method, which adds a new scheduledEvent to an internal data structure that holds it.
	* @param eventID The event ID.
	* @param time Time interval in milliseconds between successive events. Notice that they must be
	* checked by the tick to be therefore acted upon. Do not assume this call to make this event happen
	* <i>immediately</i> after the interval of time you specify here.
	* @see #scheduleEvents()
	*/
	protected void addScheduledEvent(int eventID, int time) {
		// Adding an existing ID replaces its interval and restarts its timer from now.
		scheduledEvents.put(eventID, time);
		// The timer starts at registration, so the first firing comes one interval later, not
		// immediately.
		lastEventTime.put(eventID, System.currentTimeMillis());
	}
	
	/**
	* Takes out an event from the events tables. It is up to the developer to make sure it makes sense to do this.
	*/
	protected void removeScheduledEvent(int eventID)	{
		// Both entries must go together; visit() detects removal during receiveEvent by the
		// missing lastEventTime entry.
		scheduledEvents.remove(eventID);
		lastEventTime.remove(eventID);
	}

	/**
	 * Pauses all the scheduled events.
	 */
	protected void pause() {
		// Repeated pause calls keep the first pause time, so the whole pause length is measured
		// from it.
		if(!paused){
			paused = true;
			pausedTime = System.currentTimeMillis();
		}
	}

	/**
	 * Tells wether this Scene is currently paused or not.
	 */
	protected boolean isPaused(){
		return paused;
	}

	
	/**
	 * Resumes the stopped events, shifting their last event times by the paused duration.
	 */
	protected void resume() {
		if(paused) {
			// Every last-event time is shifted by the pause length so events do not fire in a
			// burst on resume; for example, a 5000 ms pause moves a last time of 1000 to 6000.
			long delay = (System.currentTimeMillis() - pausedTime);
			
			//Update all entries in the lastEventTime hash
			Enumeration<Integer> keys = lastEventTime.keys();
			Integer key;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				long newValue = (lastEventTime.get(key)+delay);
				lastEventTime.put(key, new Long(newValue));
			}
			// While paused is set, this class does not itself stop visit() from firing events; it
			// only records the time so resume() can shift them.
			paused = false;
		}
	}
	
	/**
	 * Sets the acceleration time of all the events handled by this scene.
	 * This time factor will be applied to the time elapsed from one frame and another.
	 * Therefore, an accelerating factor of, say 2.0, would let the game run twice as fast,
	 * while a factor of 0.5 would make it 50% slower.
	 */
	public void setTimeAccelerator(float timeAccelerator) {
		// With an accelerator of 0, intervals in visit() become a division by zero and step()
		// receives 0.
		this.timeAccelerator = timeAccelerator;
		//Note: we assume it is normalTime when the timeAccelerator = 1.0
		isNormalTime = (timeAccelerator == 1);
	}
	
	/**
	 * Returns the current time accelerator for the events handled by this scene.
	 */
	public final float getTimeAccelerator() {
		return timeAccelerator;
	}

	/**
	 * Receives a time tick reference. It then checks whether any event must be triggered or not.
	 * The parameterized time must be a return value from System.currentTimeMillis()
	 */
	void visit(long now) {
		// Keys are enumerated from a live Hashtable; receiveEvent may remove entries while the
		// loop runs, hence the null checks below.
		Enumeration<Integer> events = scheduledEvents.keys();
		Integer eventID;
		while (events.hasMoreElements()) {
			eventID = events.nextElement();
			Integer interval = scheduledEvents.get(eventID);
			// An event removed during this pass is skipped.
			if(interval == null) continue;

			// Intervals stay in integer milliseconds; for example, 33 ms at an accelerator of 2
			// becomes 16.
			int interv = interval;
			//scale the interval when the timeAccelerator is different from 1.0
			if(!isNormalTime) interv = (int)(interval/timeAccelerator);

			// This relies on lastEventTime holding an entry for every scheduled ID, as add, remove
			// and clear keep them paired.
			long last = lastEventTime.get(eventID);
			long diff = now - last;
			
			// An event fires at most once per visit however far behind it is; missed intervals are
			// not caught up.
			if (diff >= interv)	{
				//events may ask for a removal of themselves. If so, lastEventTime.get(eventID) will be null afterwards.
				receiveEvent(eventID, last, now, timeAccelerator);
				// The last time is reset to now rather than last plus the interval, so lateness is
				// not carried into the next period.
				if (lastEventTime.get(eventID) != null) lastEventTime.put(eventID, now);
			}
		}
	}
}
