package com.valritor.nuts;

import android.graphics.Bitmap;

/**
* Simple Data Storage class to hold the properties of a sprite sheet.
*/
public class SpriteSheet {	
	public Bitmap bitmap;
	public int rowCount, columnCount, frameCount, spriteWidth, spriteHeight;

	/**
	 * Defines a new SpriteSheet. It does not perform any action other than computing the frame count
	 * and the size of a single sprite from the rowCount and the columnCount.
	 */
	public SpriteSheet(Bitmap bitmap, int rowCount, int columnCount) {
		this.bitmap = bitmap;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		frameCount = rowCount * columnCount;
		// Integer division drops leftover pixels; for example, a 100-pixel-wide sheet with 3
		// columns gives frames 33 pixels wide.
		spriteWidth = bitmap.getWidth() / columnCount;
		spriteHeight = bitmap.getHeight() / rowCount;
	}
}
