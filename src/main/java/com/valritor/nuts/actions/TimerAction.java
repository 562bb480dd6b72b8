package com.valritor.nuts.actions;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;

/**
 * Countdown that finishes once the summed frame deltas reach the delay; init lets one instance be
 * reused with new values.
 */
public class TimerAction extends Action {

	private int delay;
	private int elapsedTime = 0;
	private ActionCallback callback;
	private int timerId;

	public TimerAction(int time_delay, int id, ActionCallback cb) {
		super();
		init(time_delay, id, cb);
	}

	public void init(int time_delay, int id, ActionCallback cb) {
		elapsedTime = 0;
		delay = time_delay;
		callback = cb;
		timerId = id;
	}

	/**
	 * Resets the timer to its original point in time.
	 */
	public void reset() {
		elapsedTime = 0;
	}

	public int getId() {
		return timerId;
	}

	/**
	 * Returns the difference between the elapsed time and total delay. If the
	 * timer is already over, zero is returned.
	 * 
	 * @return the remains of the countdown
	 */
	public int getTimeLeft() {
		// Clamped so an overshooting last step never yields a negative value.
		return (elapsedTime >= delay) ? 0 : (delay - elapsedTime);
	}

	@Override
	protected boolean isDone(Node n, int deltaTimeInMS) {
		// Checked before step adds time, so completion is reported one call after the delay is
		// reached; a delay of zero or less finishes at once.
		if (elapsedTime >= delay) {
			if (callback != null) {

				callback.onActionComplete(this, n);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void step(Node n, int deltaTimeInMS) {
		elapsedTime += deltaTimeInMS;
	}
}
