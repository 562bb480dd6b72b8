/*
 * Types implementing this produce a JSONObject representation of themselves.
 */
package com.valritor.nuts;

import org.json.JSONObject;

public interface JSONSerializable {
	JSONObject toJSON();
}
