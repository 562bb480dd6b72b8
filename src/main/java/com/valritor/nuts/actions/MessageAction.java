package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;

/**
 * Hold a message and notify the callback once a delay has elapsed.
 * 
 * 
 */
public class MessageAction extends Action {
	// message
	private Object   message;
	/**
	 * Milliseconds; zero or negative finishes on the first isDone() check.
	 */
	private int      delay;
	private ActionCallback callback;
	private int elapsedTime = 0;

	///////////////////////////////////////////////////////////////////////////
	/**
	 * Create a MessageAction
	 * 
	 * @param delay delay for the message
	 * @param message the message
	 * @param callback optional
	 */
	public MessageAction(int delay, Object message, ActionCallback callback) {
		init(delay, message, callback);
	}
	
	/**
	 * Initialize method
	 * 
	 * @param delay delay for the message
	 * @param message the message
	 * @param callback optional
	 */
	public void init(int delay, Object message, ActionCallback callback) {
		this.delay = delay;
		this.callback = callback;
		this.message = message;
		// init() makes the action reusable, with new values and the timer cleared.
		this.elapsedTime = 0;
	}

	///////////////////////////////////////////////////////////////////////////
	public void reset() {
		elapsedTime = 0;
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * @return the message attached
	 */
	public Object getMessage() {
		return message;
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * @return the time remaining
	 */
	public int getTimeLeft() {
		// Never negative: clamps to 0 once the delay has passed.
		return elapsedTime >= delay ? 0 : delay - elapsedTime;
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isDone(Node node, int deltaTime) {
		// The callback fires on every check after the delay while the action is still polled.
		if (elapsedTime >= delay) {
			if (callback != null) {
				callback.onActionComplete(this, node);
			}

			return true;
		}

		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void step(Node node, int deltaTime) {
		// Only counts time; the message is handed over through getMessage() when the callback
		// runs.
		elapsedTime += deltaTime;
	}
}
