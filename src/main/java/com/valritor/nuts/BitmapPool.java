/*
 * Caches bitmaps under keys of the form "resId-version", where the version text encodes a scale or
 * a target size. The createBitmap methods look up that key and call Utilities.getScaledBitmap only
 * on a miss, storing the result for the next caller. Every method synchronizes on the pool, so
 * threads share one map. The overloads without a version use an empty one, giving keys such as
 * "42-".
 */
package com.valritor.nuts;

import android.graphics.Bitmap;

import java.util.Hashtable;

public class BitmapPool {
	private Hashtable<String, Bitmap> bitmaps = new Hashtable<String, Bitmap>();
	
	public synchronized Bitmap getBitmap(int resId, String version) {
		// Resource 42 at scale 1.5 gives the key "42-1.5".
		String key = Integer.toString(resId) + "-" + version;
		return bitmaps.get(key);
	}
	
	public synchronized Bitmap getBitmap(int resId) {
		return getBitmap(resId, "");
	}
	
	public static final String scaleToVersion(float scale) {
		return String.valueOf(scale);
	}
	
	public synchronized Bitmap createBitmap(int resId, float scale) {
		String version = scaleToVersion(scale);
		Bitmap b = getBitmap(resId, version);
		if (b == null) {
			b = Utilities.getScaledBitmap(resId, scale, scale);
			putBitmap(b, resId, version);
		}
		return b;
	}
	
	public static final String sizeToVersion(int width, int height) {
		// A width of 64 and a height of 32 give "64x32".
		return width + "x" + height;
	}
	
	public synchronized Bitmap createBitmap(int resId, int width, int height) {
		String version = sizeToVersion(width, height);
		Bitmap b = getBitmap(resId, version);
		if (b == null) {
			b = Utilities.getScaledBitmap(resId, width, height);
			putBitmap(b, resId, version);
		}
		return b;
	}
	
	public synchronized void putBitmap(Bitmap bitmap, int resId, String version) {
		String key = Integer.toString(resId) + "-" + version;
		bitmaps.put(key, bitmap);
	}
	
	public synchronized void putBitmap(Bitmap bitmap, int resId) {
		putBitmap(bitmap, resId, "");
	}
	
	public synchronized void releaseBitmap(int resId, String version) {
		String key = Integer.toString(resId) + "-" + version;
		bitmaps.remove(key);
	}
	
	public synchronized void releaseBitmap(int resId) {
		releaseBitmap(resId, "");
	}
	
	public synchronized void releaseBitmapAllVersions(int resId) {
		// The keys are copied first, so removing entries does not disturb the loop over them.
		String[] keys = new String[bitmaps.size()];
		keys = bitmaps.keySet().toArray(keys);
		for (int i = 0; i < keys.length; i++) {
			// Compares the text before the first '-': "42-1.5" yields "42".
			if (keys[i].split("-")[0].equals(Integer.toString(resId))) {
				bitmaps.remove(keys[i]);
			}
		}
	}
}
