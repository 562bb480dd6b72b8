/*
 * Builds stretched bitmaps: each getBitmap call decodes the resource without density scaling, then
 * passes it to Utilities.scale9Slice with the requested size rounded to whole pixels and the
 * stored corner width and height.
 */
package com.valritor.nuts;

import android.graphics.Bitmap;

public class NineSliceDrawable {

	public NineSliceDrawable(int bitmapId, int cornerWidth, int cornerHeight)  {
		this.bitmapId = bitmapId;
		this.cornerWidth  = cornerWidth;
		this.cornerHeight = cornerHeight;
	}
	
	private int bitmapId, cornerWidth, cornerHeight;
	
	public Bitmap getBitmap(float width, float height) {
		Bitmap source = NoDensityLoader.decodeFromResource(MainActivity.context.getResources(), bitmapId);
		return Utilities.scale9Slice(source, Math.round(width), Math.round(height), cornerWidth, cornerHeight);
	}
	
	public final int getCornerWidth()  { return cornerWidth; }
	public final int getCornerHeight() { return cornerHeight;}
}
