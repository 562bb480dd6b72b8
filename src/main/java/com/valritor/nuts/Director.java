/*
 * Runs the game loop as a singleton that owns one TickHandler thread. Every TICK_DELAY ms that
 * thread visits the current scene with the tick time, unless the scene is paused, then redraws
 * through ScreenManager onto the SurfaceHolder's canvas. replaceScene, pushScene and popScene swap
 * Director.scene and ScreenManager.scene while the thread is suspended. initWithScene must be
 * called first, because the other methods dereference sharedInstance. pause drops the loop to 4
 * fps and releases the wake lock; resume restores the normal rate and acquires it again.
 */
package com.valritor.nuts;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.Vector;

public class Director {
	static final boolean DEBUG_MODE = false;
	
	private static int NORMAL_FPS = 60;
	private static final int PAUSED_FPS = 4;
	/**
	 * Milliseconds between ticks from integer division: 60 fps gives 16, so the loop really aims
	 * at about 62.5 fps.
	 */
	private static int TICK_DELAY;
	private class TickHandler extends Thread {
		/**
		 * Volatile because other threads set these flags while the tick thread reads them.
		 */
		private volatile boolean isRunning = true;
		private volatile boolean isSuspended = false;
		
		public TickHandler() {
			super();
		}
		
		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}
		
		public void setSuspended(boolean isSuspended) {
			this.isSuspended = isSuspended;
		}
		
		@Override
		public void run() {
			// With no scene the thread ends at once, so a scene must be set before it starts.
			if (scene == null) {
				return;
			}
			SurfaceHolder holder = ScreenManager.sharedInstance.getHolder();
			long elapsed, sleepTime;
			while (this.isRunning) {
				// While suspended the thread polls every 20 ms and skips ticks; lastTickTime stays
				// old, so the first tick after resuming runs at once.
				if (this.isSuspended) {
					try {
						sleep(20);
					} catch (InterruptedException e) {
						System.out.println("WARNING: couldn't put suspended ticker thread to sleep. " + e.getMessage());
					}
					continue;
				}
				
				long now = System.currentTimeMillis();
				elapsed = now - lastTickTime;
				if (elapsed >= TICK_DELAY) {
					lastTickTime = now;
					if (!scene.paused)
						scene.visit(lastTickTime);
					
					Canvas canvas = null;		
					try {
						canvas = holder.lockCanvas();
						synchronized (holder) {
							ScreenManager.sharedInstance.onDraw(canvas);
						}
					} finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}                   
					}
					
					long finish = System.currentTimeMillis();
					elapsed = finish - lastTickTime;			
					// Rendering time is taken off as well: a 16 ms delay with 5 ms elapsed and 3
					// ms rendering leaves a sleep of 8 ms.
					sleepTime = TICK_DELAY - ScreenManager.sharedInstance.renderingTime - elapsed;
				} else {
					sleepTime = TICK_DELAY - elapsed;
				}
				if (sleepTime > 0) {
					try {
						sleep(sleepTime);
					} catch (InterruptedException e) {
						System.out.println("WARNING: couldn't put ticker thread to sleep. " + e.getMessage());
					}
				}
			}
		}
	}
	
	static Scene scene;
	public static Director sharedInstance;
	static Vector<Scene> sceneStack = new Vector<Scene>();
	
	public static void initWithScene(Scene scene) {
		if (sharedInstance == null) {
			sharedInstance = new Director();
			// TICK_DELAY is 0 until setFPS runs, so it is set before the loop starts.
			Director.setFPS(NORMAL_FPS);
			// The scene is set before the thread starts, because run returns at once when scene is
			// null.
			Director.replaceScene(scene);
			sharedInstance.startTickThread();
		}
	}
	
	public static void replaceScene(Scene scene) {
		if (sharedInstance.tickHandler != null)
			sharedInstance.tickHandler.setSuspended(true);
		
		if (Director.scene != null)
			Director.scene.pause();
		
		Director.scene = scene;
		Director.scene.scheduleEvents();
		ScreenManager.scene = Director.scene;
		if (sharedInstance.tickHandler != null)
			sharedInstance.tickHandler.setSuspended(false);
	}
	
	public static void pushScene(Scene scene) {
		// The outgoing scene is stacked, then paused by replaceScene.
		sceneStack.addElement(Director.scene);
		replaceScene(scene);
	}
	
	public static void popScene() {
		int sceneCount = sceneStack.size();
		if (sceneCount > 0) {
			// The top of the stack becomes current again and is resumed; an empty stack leaves
			// everything unchanged.
			Scene oldScene = sceneStack.elementAt(sceneCount - 1);
			// the current scene is not paused here
			if (sharedInstance.tickHandler != null)
				sharedInstance.tickHandler.setSuspended(true);
			
			Director.scene = oldScene;
			ScreenManager.scene = oldScene;
			sceneStack.removeElementAt(sceneCount - 1);
			Director.scene.resume();
			if (sharedInstance.tickHandler != null)
				sharedInstance.tickHandler.setSuspended(false);
		}
	}
	
	public static Scene getScene() {
		return Director.scene;
	}

	private static long lastTickTime;

	TickHandler tickHandler;
	
	void startTickThread() {
		// The isHeld check keeps repeated calls from acquiring the wake lock more than once.
		if (!MainActivity.wakeLock.isHeld()) { MainActivity.wakeLock.acquire(); }
		if (this.tickHandler == null) {
			this.tickHandler = new TickHandler();
		}
		// A thread that has already started throws IllegalThreadStateException on start, which is
		// caught here.
		try {
			this.tickHandler.start();
		} catch (Exception e) {
			System.out.println("WARNING: ticker thread already running. " + e.getMessage());
		}
	}
	public void stopTickThread() {
		if (MainActivity.wakeLock.isHeld()) { MainActivity.wakeLock.release(); }
		if (this.tickHandler != null)
			this.tickHandler.setRunning(false);
		// A stopped thread cannot run again; resumeTickThread starts a new one.
		this.tickHandler = null;
	}
	/**
	 * The thread keeps looping but only idles until resumeTickThread clears the flag.
	 */
	void suspendTickThread() {
		if (MainActivity.wakeLock.isHeld()) { MainActivity.wakeLock.release(); }
		if (this.tickHandler != null)
			this.tickHandler.setSuspended(true);
	}
	void resumeTickThread() {
		if (!MainActivity.wakeLock.isHeld()) { MainActivity.wakeLock.acquire(); }
		if (this.tickHandler != null)
			this.tickHandler.setSuspended(false);
		else
			startTickThread();
	}

	public static void pause() {
		if (MainActivity.wakeLock.isHeld()) { MainActivity.wakeLock.release(); }
		if (Director.scene != null)
			Director.scene.pause();
		// At 4 fps TICK_DELAY becomes 250 ms.
		Director.setFPS(Director.PAUSED_FPS);
	}
	
	public static void resume() {
		// Acts only when a scene exists and is paused.
		if (Director.scene != null && Director.scene.paused) {
			if (!MainActivity.wakeLock.isHeld()) { MainActivity.wakeLock.acquire(); }
			Director.scene.resume();
			Director.setFPS(NORMAL_FPS);
		}
	}

	public static void setNormalFPS(int fps) {
		Director.NORMAL_FPS = fps;
		// While the scene is paused the loop stays at PAUSED_FPS; resume later applies the new
		// rate.
		if (Director.scene == null || !Director.scene.paused)
			setFPS(NORMAL_FPS);
	}
	
	public static int getNormalFPS() {
		return NORMAL_FPS;
	}
	
	public static void setFPS(int fps) {
		// An fps of 0 throws ArithmeticException from integer division.
		TICK_DELAY = 1000 / fps;
		
	}
	public static int getFPS() {
		return 1000 / TICK_DELAY;
	}
}
