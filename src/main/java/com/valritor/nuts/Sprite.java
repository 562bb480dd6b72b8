package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
* Represents a simple Sprite object in the game.<br />
* <br />
* In its simplest form, this is just a subclass of Node that draws a single Bitmap.<br />
* <br />
* It also deals with opacity, scale adjustment, rotation and mirroring.
*
* @see TiledBackground
*/
public class Sprite extends Node {
	protected Bitmap	bitmap;
	
	/**
	* Constructor. Instantiates an empty Sprite.
	*/
	public Sprite() {
	}

	/**
	* Constructor.<br />
	* Creates a Sprite instance from a Bitmap.
	*/
	public Sprite(Bitmap bmp) {
		setBitmap(bmp);
	}

	/**
	* Sets the Bitmap to be displayed inside this Sprite.<br />
	* When a Sprite is set, its width and height gets automatically adjusted to the Bitmap's size.
	* @see #bitmap
	*/ 
	public void setBitmap(Bitmap bmp) {
		//replace the bitmap while holding the lock on the previous one
		if (this.bitmap != null) {
			// Drawing code can lock the old bitmap, so the swap waits until it finishes.
			synchronized(this.bitmap) {
				this.bitmap = bmp;
			}
		}
		else {
			this.bitmap = bmp;
		}
		
		//ensure the size is up-to-date
		setSize(bmp.getWidth(), bmp.getHeight(), true);
	}

	/**
	 * Returns a reference to the sprite's current bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}


	/**
	* Returns true when the bounded Bitmap's pixel rendered at ABSOLUTE (x,y) coordinate has an alpha
	* value of 0, or lies outside the bitmap.
	* Useful when implementing pixel-precise collision checks.
	*/
	public boolean isTransparentAt(float x, float y) {
		//A null bitmap means an invisible pixel.
		if(bitmap == null) return true;
		
		//convert the absolute coordinates into bitmap pixel coordinates
		int xx = Math.round(x - (getSceneX()-getWidth()*getAnchorX()));
		// Bitmap pixel coordinates come from subtracting the top-left corner found from the
		// anchor; this ignores scale, rotation and mirroring.
		int yy = Math.round(y - (getSceneY()-getHeight()*getAnchorY()));
		
		//out of bounds? transparent
		if(xx < 0 || xx >= bitmap.getWidth() || yy < 0 || yy >= bitmap.getHeight()) return true;
		
		int color = bitmap.getPixel(xx,yy);
		if ((Color.alpha(color) != 0)) return false;
		
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if(!visible) return;

		Node viewport = scene.viewport;
		// Positions are relative to the viewport, so panning moves sprites the opposite way.
		float xPosition = getSceneX() - viewport.getSceneX();
		float yPosition = getSceneY() - viewport.getSceneY();
		//adjust with the current positioning method; an empty Sprite has no bitmap to offset
		float bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
		float drawX = xPosition - anchorX*bitmapWidth;
		float drawY = yPosition - anchorY*(bitmap != null ? bitmap.getHeight() : 0);

		Paint paint = ScreenManager.paint;
		//cache the previous alpha before changing it
		int prevAlpha = paint.getAlpha();
		// The paint is shared by every drawer, so its alpha is saved first and restored at the
		// end.
		paint.setAlpha(Utilities.round(getOpacity()));
		
		if (sceneAngle != 0 || getScale() != 1 || mirrorX) {
			try {
				canvas.save();
			}catch (Exception ex) {
				//reset the current Paint to its original state
				paint.setAlpha(prevAlpha);
				if(MainActivity.DEBUG_MODE) System.out.println("ERROR in Sprite: "+ex.toString());
				return;
			}
			
			//cache old properties from the paint Object and make it perform as best as it can
			boolean oldFilter = paint.isFilterBitmap();
			boolean oldAntiAlias = paint.isAntiAlias();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);

			if (mirrorX) {
				// Mirroring flips about the anchor point, so this translate moves the flipped
				// image back over its unflipped bounds.
				canvas.translate((0.5f-anchorX)*2*bitmapWidth*getScale(),0);
				canvas.scale(-getScale(), getScale(), xPosition, yPosition);
			}
			else {
				if (getScale() != 1) {
					canvas.scale(getScale(), getScale(), xPosition, yPosition);
				}
			}
			
			if (sceneAngle != 0) {
				canvas.rotate(sceneAngle, xPosition, yPosition);
			}
			
			//go ahead and paint it
			try	{
				canvas.drawBitmap(bitmap, drawX, drawY, paint);
			}
			catch (Exception ex) {
				if(MainActivity.DEBUG_MODE) System.out.println("ERROR drawing Sprite bitmap: "+ex.toString());
			}

			// Children are drawn inside the save, so they inherit this sprite's scale, rotation
			// and mirroring.
			super.draw(canvas);
			
			//back to old settings
			paint.setAntiAlias(oldAntiAlias);
			paint.setFilterBitmap(oldFilter);
			// restore pairs with the save above; returning early after a failed save skips it on
			// purpose.
			canvas.restore();
		} else {
			//go ahead and paint it
			try	{
				canvas.drawBitmap(bitmap, drawX, drawY, paint);
			}catch (Exception ex) {
				if(MainActivity.DEBUG_MODE) System.out.println("ERROR drawing Sprite bitmap: "+ex.toString());
			}

			super.draw(canvas);
		}
		paint.setAlpha(prevAlpha);
	}
}
