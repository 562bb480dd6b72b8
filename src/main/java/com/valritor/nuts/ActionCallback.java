/*
 * Single-method callback that receives an Action together with the Node it ran on.
 */
package com.valritor.nuts;

public interface ActionCallback {
	void onActionComplete(Action action, Node node);
}
