package com.valritor.nuts;

/**
 * Receives progress values from long-running operations; the range and the thread it is called on
 * are up to the caller.
 */
public interface ProgressCallback {
	/**
	 * Called for any operation that reports a progress value.
	 * 
	 * @param value is the current progress.
	 */
	public void onProgressUpdate(float value);
}
