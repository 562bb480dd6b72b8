/*
 * Hosts the game: onCreate sets the locale, removes the title bar, optionally goes full screen,
 * creates a dim-screen wake lock and installs a static ScreenManager as the content view. Pause
 * and resume are passed to the Director, and pausing also stops music. Destroy and onExit stop the
 * Director's tick thread, clean up sounds and drop the ScreenManager. One options-menu item
 * toggles sound, and its title is refreshed from the sound state each time the menu opens.
 */
package com.valritor.nuts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.buongiorno.wrapper.SuperStartActivity;
import com.buongiorno.wrapper.util.Utils;

import java.util.Locale;

public class MainActivity extends SuperStartActivity {
	
	protected static boolean FULL_SCREEN_APP = true;
    protected static String ENABLE_SOUNDS  = "Enable sounds";
    protected static String DISABLE_SOUNDS = "Disable sounds";
    static PowerManager.WakeLock wakeLock;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor prefEditor;
	public static Context context;
	public static MainActivity sharedInstance;
	public static boolean DEBUG_MODE;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L10nHelper.setLocale(Locale.getDefault());
        // Get rid of the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (FULL_SCREEN_APP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SGG_LOCK");
        context = this.getApplicationContext();
        // The ScreenManager is static; it is dropped when the activity is destroyed, so a
        // recreated activity makes and shows its own.
        if (screenManager == null) {
			screenManager = new ScreenManager(this);
			setContentView(screenManager);
		}
    }

	public void onScreenReady() {}

	static ScreenManager screenManager;

	@Override
	public void onBackPressed() {
		// Back is passed to the current scene as a key-down with a null event, so scene handlers
		// must not read the event. With no scene, back does nothing and the activity is not
		// finished.
		if (ScreenManager.scene != null)
			ScreenManager.scene.onKeyDown(KeyEvent.KEYCODE_BACK, null);	
	}

	@Override
	protected void onPause() {
		Director.pause();
        SoundFactory.stopMusic();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Director.resume();
	}

	@Override
	protected void onDestroy() {
		cleanup();
		super.onDestroy();
	}

	/**
	 * Shared by onDestroy and onExit. Clearing screenManager lets the next onCreate build and show
	 * a fresh one.
	 */
	private void cleanup() {
		Director.sharedInstance.stopTickThread();
		SoundFactory.cleanup();
		screenManager = null;
	}

	public void onExit() {
		cleanup();
		finish();
		Utils.exit(0);
	}
    
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		// Id 0 is the id onOptionsItemSelected and onPrepareOptionsMenu look up. This first title
		// is rewritten from the sound state before the menu is shown.
		menu.add(0, 0, 0, DISABLE_SOUNDS);
		return true; 
	} 

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
			case 0:
				SoundFactory.enableSound(!SoundFactory.isSoundEnabled());
				return true;
		} 
		return false; 
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(0);
		item.setTitle(SoundFactory.isSoundEnabled()?DISABLE_SOUNDS:ENABLE_SOUNDS);
		return true;
	}

}
