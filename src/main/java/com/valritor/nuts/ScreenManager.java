package com.valritor.nuts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
* Handles the rendering and event-handling of the current Scene.<br />
* It has a static instance.
*/
public class ScreenManager extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The scene that gets drawn and receives input; while it is null, drawing is skipped and input
	 * goes to the view's default handling.
	 */
	static Scene scene;

	//some debug values
	private static final boolean SHOW_FPS = false;

	//Shared instance
	public static ScreenManager sharedInstance;
	
	//Screen dimension of the Physical Device the game is being run in
	public static int screenWidth;
	/**
	 * Screen dimensions are set in onSizeChanged, so they read 0 until the view is first laid out.
	 */
	public static int screenHeight;

	//Spacing considerations, to plan ahead for different screen aspect ratios
	public static int sideMargin;
	/**
	 * These margins centre the aspect-preserving area; they are 0 on one axis when scaleFactor
	 * equals that axis's scale.
	 */
	public static int verticalMargin;
	
	//This General Paint instance can be used by any draw sub-functions
	public static Paint paint = new Paint();
	
	//This is the Android's device display metrics
	public static DisplayMetrics metrics;
	
	//dots per inch
	public static float dpi;
	
	//Threshold for which we consider an action to be a "movement"
	public static float moveThreshold;

	
	//------------
	//	Scaling
	//------------
	
	//The size of the screen on which the games were originally designed for
	private static float defaultWidth = 320;
	/**
	 * Default design size is 320 by 480.
	 */
	private static float defaultHeight = 480;
	
	//Scaling factors (these are >1 when the current device's resolution is higher than the original)
	public static float scaleFactor = 1;
	public static float scaleX = 1;
	public static float scaleY = 1;
	/**
	 * The scales are relative to the default design size and are recomputed on every size change.
	 */
	public static float avgScale = 1;

	/**
	* Class constructor.
	* @param context Needs a valid Android context for the superclass to handle events.
	*/
	public ScreenManager(Context context) {
		super(context);
		// The most recently constructed view becomes the shared instance.
		sharedInstance = this;
		
		//Make sure we receive key and touch events
		setFocusableInTouchMode(true);
		
		//Receive the surface lifecycle callbacks
		getHolder().addCallback(this);

		paint.setColor(Color.WHITE);
	}

	/**
	* Changes the default width and height for the game screens.
	* @see #scaleFactor
	*/
	public static void setDefaultDimensions(float height, float width) {
		// The parameters arrive as height, then width, the reverse of the usual order.
		defaultWidth = width;
		defaultHeight = height;
	}
	
	/**
	* When the size of this view has changed, recalculate the scaling factors, margins and metrics.
	* @see #scaleFactor
	*/
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

		boolean isLandscape = newWidth > newHeight;
		// The two default values are swapped according to orientation before they are used below.
		float designWidth = isLandscape ? defaultHeight : defaultWidth;
		float designHeight = isLandscape ? defaultWidth : defaultHeight;

		screenWidth = newWidth;
		screenHeight = newHeight;
		
		//calculate proportion between the default screen and the real screen dimensions
		scaleX = (float)newWidth/designWidth;
		// For example, 640 by 960 in portrait against 320 by 480 gives scaleX 2 and scaleY 2; a
		// wider screen gives a larger scaleX.
		scaleY = (float)newHeight/designHeight;
		//the smaller of both keeps the aspect ratio
		scaleFactor = Math.min(scaleX, scaleY);
		//average of both scales
		avgScale = (scaleX+scaleY)/2f;

		//margins left
		sideMargin = (int) ((screenWidth-scaleFactor*designWidth)/2);
		// Each margin is half the leftover space on that axis; for example, a height of 1000 at
		// scaleFactor 2 leaves (1000-960)/2 = 20.
		verticalMargin = (int) ((screenHeight-scaleFactor*designHeight)/2);

		
		//calculate physical metrics for general purposes (finger movement agility, etc.)
		metrics = new DisplayMetrics();
		// This requires the MainActivity shared instance to exist before the first layout.
		MainActivity.sharedInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		//set the "dotsPerInch" and a suggested threshold for what is to be considered a "movement"
		dpi = (metrics.xdpi + metrics.ydpi)/2f;
		// A movement threshold of one tenth of an inch, in pixels; for example, 240 dpi gives 24.
		moveThreshold = dpi*0.1f;
	}

	/**
	 * Rendering starts here.
	 * We only call the current scene's draw() function (cascade style).
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		long now = System.currentTimeMillis();
		
		if(scene != null) scene.draw(canvas);

		renderingTime = System.currentTimeMillis() - now;
		// lastDrawEndTime records the time drawing finished.
		lastDrawEndTime = (now+renderingTime);
	}
	
	long renderingTime = 0;

	private int fpsIndex = 0;
	private int[] fpsHistory = new int[10];
	long lastDrawEndTime;
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The scene's result comes first; the view's default handling runs only if the scene
    	// returns false.
    	return (scene != null && scene.onTouchEvent(event)) || super.onTouchEvent(event);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (scene != null && scene.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		return (scene != null && scene.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    	return (scene != null && scene.onKeyMultiple(keyCode, repeatCount, event)) ||  super.onKeyMultiple(keyCode, repeatCount, event);
    }
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MainActivity.sharedInstance.onScreenReady();
		// The tick thread runs only while a surface exists, and is suspended in surfaceDestroyed.
		Director.sharedInstance.resumeTickThread();
	}
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Director.sharedInstance.suspendTickThread();
	}
}
