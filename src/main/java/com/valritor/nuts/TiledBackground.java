package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
* Represents a Tiled Background.<br />
* <br />
* TiledBackground can tile its image both horizontally
* and vertically.<br />
* <br />
* Rotation, scaling and mirroring are not applied when drawing a TiledBackground.
*
* @see Sprite
*/
public class TiledBackground extends Sprite {
	//tiling mode
	private boolean isTiledX = false, isTiledY = false;
	
	//the parallaxFactor is multiplied by the viewport's scroll position in order to calculate
	//the relative XY position of this background.
	//(1.0, 1.0) by default.
	//For instance, with (0.5, 0.5) the background would scroll at half the speed of the scene.
	private float parallaxFactorX = 1, parallaxFactorY = 1;

	public TiledBackground(Bitmap bitmap){
		// The super call sets the size from the bitmap, so getWidth is the tile width and must not
		// be zero.
		super(bitmap);
		
		//default anchor point for easy 0,0 positioning
		setAnchorPoint(0,0);
	}
	
	/**
	* Sets whether the background can be tiled horizontally, vertically or both.
	* It is (false, false) by default.
	*/
	public void setTileMode(boolean isTiledX, boolean isTiledY){
		this.isTiledX = isTiledX;
		this.isTiledY = isTiledY;
	}
	
	/**
	* Sets the Scene's scrolling factor to be affected by the TiledBackground.
	* Default is (1,1): the background moves at the same scrolling speed as the Scene itself.
	* For instance setParallaxFactor(0.5,1.0) means the background scrolls horizontally at half the speed
	* of the Scene, and vertically at the same speed.
	*/
	public void setParallaxFactor(float fractionX, float fractionY){
		parallaxFactorX = fractionX;
		parallaxFactorY = fractionY;
	}

	//TiledBackground does not call Node's or Sprite's draw method; it draws the tiles directly on the canvas
	@Override
	public void draw(Canvas canvas) {
		if(!visible) return;

		//the current scrolling position of the scene, affected by the background parallax
		Node viewport = scene.viewport;
		float scrollingX = viewport.getSceneX() * parallaxFactorX;
		float scrollingY = viewport.getSceneY() * parallaxFactorY;

		//Determine the range of horizontal/vertical tiles that are visible in the viewport.
		//iStart is the first visible tile index, and iEnd the last one.
		int iStart = (int) Math.floor((scrollingX - getSceneX()) / getWidth());
		// floor rather than a cast keeps indices correct when the offset is negative; for example,
		// -10/64 gives -1, not 0.
		int iEnd = (int) Math.floor((scrollingX + viewport.getWidth() - getSceneX()) / getWidth());

		int jStart = (int) Math.floor((scrollingY - getSceneY()) / getHeight());
		int jEnd = (int) Math.floor((scrollingY + viewport.getHeight() - getSceneY()) / getHeight());

		//simple optimization: calculate opacity and apply it only once
		//(affects whole tiling)
		Paint paint = ScreenManager.paint;
		int prevAlpha = paint.getAlpha();
		paint.setAlpha(Utilities.round(getOpacity()));

		//draw each tile
		for (int i = iStart; i <= iEnd; ++i) {
			// Without tiling, only index 0, the image itself, is drawn, and only if it falls in
			// the visible range.
			if (isTiledX || i == 0) {
				//calculate the column
				float x = getSceneX() + i * getWidth() - scrollingX;
				for (int j = jStart; j <= jEnd; ++j) {
					if (isTiledY || j == 0) {
						//calculate the row
						float y = getSceneY() + j * getHeight() - scrollingY;
						// Tiles are drawn at bitmap size with the shared paint, with no scale,
						// rotation or mirroring, and children are not drawn.
						canvas.drawBitmap(bitmap, x, y, paint);
					}
				}
			}
		}

		//restore opacity to previous values
		paint.setAlpha(prevAlpha);
	}
}
