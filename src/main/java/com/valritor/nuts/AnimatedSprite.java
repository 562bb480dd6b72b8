/*
 * Plays frames from a SpriteSheet grid as a Node: setFrame moves the src rectangle onto one cell
 * of the sheet, and draw copies that cell into dst at the node's scene position relative to the
 * viewport. Playback is driven by one static AnimationAction shared by all sprites; startAnimation
 * attaches it, each step adds deltaTime and advances one frame once frameDelay milliseconds have
 * built up, and isDone ends it when the sprite's finished flag is set. All timing and frame state
 * lives on the sprite, so the shared action holds none. setBitmap must run before drawing or
 * animating, because both read spriteSheet.
 */
package com.valritor.nuts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class AnimatedSprite extends Node {
	/**
	 * Shared by every sprite; it keeps no state of its own, and hasAction and removeAction find it
	 * by this one identity.
	 */
	protected static AnimationAction animationAction = new AnimationAction();
	
	protected SpriteSheet spriteSheet;
	/**
	 * Milliseconds per frame, 1000 / fps; 12 fps gives about 83.3 ms.
	 */
	float frameDelay;
	int firstFrame = 0;
	
	boolean isLooping = true;
	/**
	 * Makes a non-looping run end on firstFrame instead of on the last frame in its direction.
	 */
	boolean mustRestoreOriginal = false;
	int frameIndex = 0;
	protected Rect src = new Rect();
	protected RectF dst = new RectF();
	int elapsedTime = 0;
	boolean finished = false;
	public boolean isReverse = false;
	
	@Override
	public void draw(Canvas canvas) {
		if (visible) {
			Node viewport = scene.viewport;
			
			float x = getSceneX() - viewport.getSceneX();
			float y = getSceneY() - viewport.getSceneY();
			// Shift left and up by the anchor's fraction of one frame; anchorX 0.5 with 64 px
			// frames moves x left by 32 px.
			x -= (anchorX * spriteSheet.spriteWidth);
			y -= (anchorY * spriteSheet.spriteHeight);
			dst.offsetTo(x, y);
			
			Paint p = ScreenManager.paint;
			int opacityBackup = p.getAlpha();
			p.setAlpha(Utilities.round(getOpacity()));
			
			// Without a transform the bitmap is drawn directly, and the canvas state is never
			// saved.
			if (sceneAngle == 0f && getScale() == 1.0f && !mirrorX && !mirrorY) {
				try {
					canvas.drawBitmap(spriteSheet.bitmap, src, dst, p);
				} catch (Exception e) {
					if (MainActivity.DEBUG_MODE)
						System.out.println("ERROR drawing AnimatedSprite bitmap: " + e.toString());
				}
				super.draw(canvas);
			} else {
				try {
					canvas.save();
				} catch (Exception e) {
					p.setAlpha(opacityBackup);
					if (MainActivity.DEBUG_MODE)
						System.out.println("ERROR in AnimatedSprite: " + e.toString());
					return;
				}
				boolean filterOn = p.isFilterBitmap();
				boolean antialiasOn = p.isAntiAlias();
				p.setFilterBitmap(true);
				p.setAntiAlias(true);
				if (mirrorX) {
					// The flip in the next line mirrors around x; with anchorX 0 and scale 1 this
					// shift is one full frame width, so the flipped image lands back on x to x +
					// width.
					canvas.translate((0.5f - anchorX) * 2 * spriteSheet.spriteWidth * getScale(), 0);
					canvas.scale(-getScale(), getScale(), x, y);
				} else {
					if (getScale() != 1.0f) {
						canvas.scale(getScale(), getScale(), x, y);
					}
				}
				if (sceneAngle != 0f)
					canvas.rotate(sceneAngle, x, y);
				try {
					canvas.drawBitmap(spriteSheet.bitmap, src, dst, p);
				} catch (Exception e) {
					if (MainActivity.DEBUG_MODE)
						System.out.println("ERROR drawing AnimatedSprite bitmap: " + e.toString());
				}
				// Filter and antialias flags go back to their old values because the Paint is
				// shared.
				p.setAntiAlias(antialiasOn);
				p.setFilterBitmap(filterOn);
				super.draw(canvas);
				// Restoring after super.draw means the children were drawn under the same scale,
				// mirror and rotation.
				canvas.restore();	
			}
			p.setAlpha(opacityBackup);
		}
	}
	
	/**
	 * Moves one frame forward, or backward when isReverse, and at either end wraps when looping or
	 * sets finished. With 8 frames playing forward without looping, frame 7 plus 1 gives 8, so
	 * finished is set and the frame stays at 7, or goes to firstFrame when mustRestoreOriginal.
	 */
	private void changeFrame() {
		int frameDelta = isReverse  ? -1 : 1;
		int frame = this.frameIndex + frameDelta;
		// Running backward past frame 0 without looping settles on frame 0, not firstFrame, unless
		// mustRestoreOriginal is set.
		if (frame < 0) {
			if (this.isLooping) {
				frame = this.spriteSheet.frameCount - 1;
			} else {
				this.finished = true;
				frame = this.mustRestoreOriginal ? this.firstFrame : 0;
			}
		} 
		if (frame >= this.spriteSheet.frameCount) {
			if (this.isLooping) {
				frame = 0;
			} else {
				this.finished = true;
				frame = this.mustRestoreOriginal ? this.firstFrame : this.spriteSheet.frameCount - 1;
			}
		}
		setFrame(frame);
	}
	
	public AnimatedSprite() {
		super();
	}
	
	public AnimatedSprite(
			SpriteSheet spriteSheet, float fps, int firstFrame, boolean isLooping, boolean mustRestoreOriginal) {
		super();
		setBitmap(spriteSheet, fps, firstFrame, isLooping, mustRestoreOriginal);
	}
	
	public void startAnimation() {
		// The guard keeps the shared action from being attached to one sprite twice.
		if (!this.hasAction(animationAction)) {
			// A non-looping animation that has finished plays again from its first frame.
			if (this.finished) {
				this.finished = false;
				setFrame(this.firstFrame);
			}
			this.addAction(animationAction);
		}
	}
	
	public void stopAnimation(boolean restoreOriginalFrame) {
		// Neither finished nor elapsedTime is cleared, so a later start continues the partly
		// counted delay.
		this.removeAction(animationAction);
		if (restoreOriginalFrame) {
			setFrame(this.firstFrame);
		}
	}
	
	public void setFPS(float fps) {
		this.frameDelay = 1000f / fps;
	}
	
	public float getFPS() {
		return 1000f / this.frameDelay;
	}
	
	private void setFrame(int frameIndex) {
		this.frameIndex = frameIndex;
		int column = frameIndex % this.spriteSheet.columnCount;
		if (this.mirrorX) {
			column = this.spriteSheet.columnCount - column - 1;
		}
		int line = frameIndex / this.spriteSheet.columnCount;
		int left = column * this.spriteSheet.spriteWidth;
		int top = line * this.spriteSheet.spriteHeight;
		this.src.offsetTo(left, top);
	}
	
	public void setBitmap(SpriteSheet spriteSheet, float fps, int firstFrame, boolean isLooping,
			boolean mustRestoreOriginal) {
		// Both rectangles take one frame's size here; later, setFrame and draw only move them.
		this.src.set(0, 0, spriteSheet.spriteWidth, spriteSheet.spriteHeight);
		this.dst.set(0, 0, spriteSheet.spriteWidth, spriteSheet.spriteHeight);
		// The old sheet is locked only when one exists, because synchronized on null throws
		// NullPointerException.
		if (this.spriteSheet != null) {
			synchronized (this.spriteSheet) {
				this.spriteSheet = spriteSheet;
			}
		} else {
			this.spriteSheet = spriteSheet;
		}
		setSize(spriteSheet.spriteWidth, spriteSheet.spriteHeight);
		this.firstFrame = firstFrame;
		// Must follow the spriteSheet assignment, since setFrame reads its columnCount.
		setFrame(firstFrame); 
		setFPS(fps);
		this.isLooping = isLooping;
		this.mustRestoreOriginal = mustRestoreOriginal;
	}
	
	private static class AnimationAction extends Action {
		@Override
		protected boolean isDone(Node target, int deltaTime) {
			// Only changeFrame sets finished, and only when not looping, so a looping animation
			// never ends by itself.
			return ((AnimatedSprite)target).finished;
		}
		
		@Override
		protected void step(Node target, int deltaTime) {
			AnimatedSprite sprite = (AnimatedSprite)target;
			sprite.elapsedTime += deltaTime;
			if (sprite.elapsedTime >= sprite.frameDelay) {
				// Reset to 0 instead of subtracting frameDelay, so overshoot is dropped: with an
				// 83.3 ms delay and 50 ms ticks the frame changes every 100 ms.
				sprite.elapsedTime = 0;
				sprite.changeFrame();
			}
		}
	}
}
