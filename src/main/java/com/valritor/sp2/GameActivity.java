/*
 * Main activity of the game. It sets up shared fonts, dialog drawables, sounds and a work queue
 * around the base activity's creation, starts the menu scene once the screen is ready, and keeps a
 * running game's exit dialog up when paused. It also hosts the billing flow used by the listener
 * classes. Click listeners run billing calls on a background thread. The calls then post a
 * refresher Runnable back to the UI thread, which rebuilds a ListView adapter through refreshList.
 * The selected SKU is held here: SkuItemClickListener writes it, and the purchase and consume
 * listeners read it.
 */
package com.valritor.sp2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.buongiorno.wrapper.StartActivity;
import com.buongiorno.wrapper.billing.BillingActivity_;
import com.buongiorno.wrapper.billing.SkuDetail;
import com.buongiorno.wrapper.billing.dvwaa_2;

import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.Button;
import com.valritor.nuts.Director;
import com.valritor.nuts.MainActivity;
import com.valritor.nuts.NineSliceDrawable;
import com.valritor.nuts.Scene;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.SoundFactory;
import com.valritor.nuts.WorkQueue;

import java.util.ArrayList;

public class GameActivity extends MainActivity {

	static boolean AGGRESSIVE_CACHE;
	static final boolean IS_DEMO = false;
	
	/**
	 * Created when the class loads and shared by every instance, so it outlives any single
	 * activity object.
	 */
	static BitmapPool globalBitmapPool = new BitmapPool();
	public WorkQueue workQueue;
	
	/**
	 * These static typefaces and the nine-slice drawables below are assigned in onCreate, so
	 * reading them before the activity is created yields null.
	 */
	public static Typeface cartoonFont;
	public static Typeface sansNormalFont;
	public static Typeface sansBoldFont;
	
	public static NineSliceDrawable dialogHeaderNSD;
	public static NineSliceDrawable dialogBgNSD;
    
	
	//store links
	private static final String[] uri = {
		"market://details?id=com.valritor.sp2", //android market
		"https://appworld.blackberry.com/webstore/content/62824", //blackberry
		"http://www.amazon.com/gp/mas/dl/android?p=com.valritor.sp2" //amazon
	};
	
	/**
	 * Values 0 to 2 select entries of the uri array; the array has no entry for NOOK or
	 * NO_MARKET_URI.
	 */
	public static final int ANDROID_MARKET = 0;
	public static final int BLACKBERRY_APPWORLD = 1;
	public static final int AMAZON_APPSTORE = 2;
	public static final int NOOK = 3;
	public static final int NO_MARKET_URI = -1;
	
	/**
	 * Publisher ids; publisherId below picks one of them as a compile-time constant.
	 */
	public static final int PUBLISHER_SELF = 0;
	public static final int PUBLISHER_THQ = 1;
	public static final int PUBLISHER_AMAZON= 2;
	public static final int PUBLISHER_BARNES_NOBLE = 3;
	public static final int PUBLISHER_UBINURI = 4;
	public static final int PUBLISHER_UBINURI_JP = 5;
	public static final int PUBLISHER_UBINURI_TW = 6;
	public static final int PUBLISHER_UBINURI_EN = 7;
	public static final int PUBLISHER_NABI = 8;
	public static final int PUBLISHER_SELF_BB10 = 9;
	public static final int PUBLISHER_OREGON = 10;
	public static final int PUBLISHER_MOBIROO = 11;
	public static final int PUBLISHER_AVANQUEST = 12;
	
	/**
	 * Sound ids registered with SoundFactory.addSound in loadSounds. SOUND_THIEF_RUN gets no sound
	 * there, because its resource is set as the music track instead.
	 */
	public static final int SOUND_CLICK = 0;
	public static final int SOUND_TRAIN = 1;
	public static final int SOUND_SIREN = 2;
	public static final int SOUND_THIEF_RUN = 3;
	public static final int SOUND_THIEF_ESCAPE = 4;
	public static final int SOUND_THIEF_CAUGHT = 5;
	public static final int SOUND_YOU_WON = 6;
	public static final int SOUND_YOU_LOST = 7;
	public static final int SOUND_SHOP_SOLD = 8;
	public static final int SOUND_BUBBLE_POPUP = 9;
	public static final int SOUND_DEMOLITION = 10;
	public static final int SOUND_ITEM_UNLOCKED = 11;
	public static final int SOUND_CONSTRUCTION_FINISHED = 12;
	public static final int SOUND_GOAL_ACHIEVED = 13;
	public static final int SOUND_DAY_FINISHED = 14;

	public final static int publisherId = PUBLISHER_AVANQUEST;

	public final static int platformId = 2;
	
	/**
	 * Opens the uri entry at index 2 with an ACTION_VIEW intent started from sharedInstance, so
	 * onCreate must have set sharedInstance first.
	 */
	static void goToMarket(){
		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri[AMAZON_APPSTORE]));
		sharedInstance.startActivity(intent);
	}
	
	/**
	 * Registers each sound id with its raw resource. The click sound is added first and then made
	 * Button's default sound. Call this only after SoundFactory.init.
	 */
	static void loadSounds(){
		SoundFactory.addSound(SOUND_CLICK, R.raw.button_click);
		Button.setDefaultSound(SOUND_CLICK);
		
		SoundFactory.addSound(SOUND_TRAIN, R.raw.train_whistle);
		SoundFactory.addSound(SOUND_SIREN, R.raw.police_siren);
		SoundFactory.addSound(SOUND_THIEF_ESCAPE, R.raw.thief_escape);
		SoundFactory.addSound(SOUND_THIEF_CAUGHT, R.raw.thief_caught);
		SoundFactory.addSound(SOUND_YOU_WON, R.raw.you_won);
		SoundFactory.addSound(SOUND_YOU_LOST, R.raw.you_lost);
		SoundFactory.addSound(SOUND_SHOP_SOLD, R.raw.shop_sold);
		SoundFactory.addSound(SOUND_BUBBLE_POPUP, R.raw.bubble_popup);
		SoundFactory.addSound(SOUND_DEMOLITION, R.raw.demolition);
		SoundFactory.addSound(SOUND_ITEM_UNLOCKED, R.raw.item_unlocked);
		SoundFactory.addSound(SOUND_CONSTRUCTION_FINISHED, R.raw.construction_finished);
		SoundFactory.addSound(SOUND_GOAL_ACHIEVED, R.raw.goal_achieved);
		SoundFactory.addSound(SOUND_DAY_FINISHED, R.raw.day_finished);
		
		SoundFactory.setMusicResource(R.raw.thief_run);
	}
	
	public void onCreate(Bundle savedInstanceState) {

		//! Always set these prefs BEFORE calling the superclass
		DEBUG_MODE = false;
		ENABLE_SOUNDS = getResources().getString(R.string.enable_sounds);
		DISABLE_SOUNDS = getResources().getString(R.string.disable_sounds);

		//! Use standard tablet dimensions by default
		ScreenManager.setDefaultDimensions(800, 480);

		// Set before super.onCreate, so the static reference already points at this activity while
		// the base class's creation runs.
		sharedInstance = this;

		super.onCreate(savedInstanceState);

		// getPreferences(0) opens this activity's private preferences (mode 0 is MODE_PRIVATE);
		// the editor is kept for later writes.
		sharedPreferences = this.getPreferences(0);
		prefEditor = sharedPreferences.edit();

		// Creates the queue only if this instance has none yet, so an existing queue is kept.
		if(workQueue == null)
			workQueue = new WorkQueue(3);
		
		// Loaded from the app's assets; Typeface.createFromAsset throws if the font file cannot be
		// found.
		cartoonFont = Typeface.createFromAsset(getAssets(), "fonts/BD_Cartoon_Shout.ttf");
		
		sansNormalFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		sansBoldFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		
		dialogHeaderNSD = new NineSliceDrawable(R.drawable.dialog_hdr, 16, 16);
		dialogBgNSD = new NineSliceDrawable(R.drawable.dialog_bg, 34, 34);

		//sounds
		SoundFactory.init();
		// Runs after SoundFactory.init, so the factory is set up before any sound is added.
		loadSounds();
	}

	/**
	 * Sets 60 as the normal frame rate. It creates a MenuScene only when no scene exists, so if
	 * the screen becomes ready again, the current scene stays instead of jumping back to the menu.
	 */
	@Override
	public void onScreenReady(){

		Director.setNormalFPS(60);
		if(Director.getScene() == null)
			Director.initWithScene(new MenuScene());
	}

	/**
	 * When the activity pauses during a GameScene, this shows that scene's exit dialog unless it
	 * is already shown, so the game is left with the dialog open. Other scenes pause with no extra
	 * step.
	 */
	@Override
	protected void onPause() {
		
		if(Director.getScene() instanceof GameScene){
			GameScene gs = (GameScene) Director.getScene();
			if(!gs.isExitDialogShown)
				gs.showExitDialog();
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set by SkuItemClickListener when a row is tapped and null until then; the purchase and
	 * consume listeners check it before acting.
	 */
	private SkuDetail selectedSkuDetail;

	/**
	 * Returns this activity itself, typed as Activity, for AuthClickListener to hand to
	 * dvwaa_2.doAuthActions.
	 */
	Activity getCurrentActivity() {
		return this;
	}

	SkuDetail getSelectedSkuDetail() {
		return selectedSkuDetail;
	}

	void setSelectedSkuDetail(SkuDetail skuDetail) {
		selectedSkuDetail = skuDetail;
	}

	/**
	 * Expected to run on a background thread. dvwaa_2.getSkuDetails runs on the calling thread,
	 * and only the list update is posted through SkuListRefresher, because views may be changed
	 * only on the UI thread.
	 */
	void retriveSkuDetails(String appId, ListView listView) {
		runOnUiThread(new SkuListRefresher(this, listView, dvwaa_2.getSkuDetails(appId)));
	}

	/**
	 * Same pattern as retriveSkuDetails: dvwaa_2.getPurchases runs on the caller's thread, and
	 * PurchaseListRefresher updates the list on the UI thread.
	 */
	void retrievePurchases(String appId, ListView listView) {
		runOnUiThread(new PurchaseListRefresher(this, listView, dvwaa_2.getPurchases(appId)));
	}

	/**
	 * Consumes first and then fetches purchases again, so the list shows the state after
	 * consumption. Both billing calls run on the calling background thread.
	 */
	void consumePurchase(String appId, String title, String productId, ListView listView) {
		dvwaa_2.consumePurchase(appId, title, productId);
		runOnUiThread(new ListRefresher(this, listView, dvwaa_2.getPurchases(appId)));
	}

	/**
	 * Starts BillingActivity_ through StartActivity with request code 0, the same code
	 * PurchaseClickListener uses.
	 */
	void manageSubs() {
		StartActivity.startActivityForResult(this, new Intent(this, BillingActivity_.class), 0);
	}

	/**
	 * Replaces the list view's adapter with one that shows each element's toString in the
	 * platform's one-line list item layout. It must run on the UI thread, which is why the
	 * refresher Runnables call it. The warning is suppressed because the list is a raw ArrayList.
	 */
	@SuppressWarnings("unchecked")
	void refreshList(ListView listView, ArrayList list) {
		listView.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, list));
	}
	
	
	/**
	 * Adds one item with id 1, which onOptionsItemSelected matches to open the credits dialog.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, 1, 1, TextFactory.getString(R.string.credits));
		return true;
	}


	/**
	 * Returns false for any other item id. For id 1 it opens the credits only when a scene exists,
	 * yet it reports the event as consumed either way.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		
		if(item.getItemId() != 1)
			return false;
		
		Scene scene = Director.getScene();
		
		if( scene != null ){
			// The dialog is centred in the scene's viewport; for example, an 800x480 viewport puts
			// it at (400, 240). It is added as a modal input receiver with the value 200, and the
			// director is paused while it shows.
			CreditsDialog dialog = new CreditsDialog();
			dialog.setPosition(scene.viewport.getWidth() / 2.0F,
					scene.viewport.getHeight() / 2.0F);
			Director.getScene().addModalInputReceiver(dialog, scene.viewport, 200);
			Director.pause();
		}
		
		return true; //consumed
	}
	
	/**
	 * Maps the id of the clicked orientation button to an ActivityInfo orientation and applies it
	 * to the activity.
	 */
	private static class OrientationClickListener implements View.OnClickListener
	{
		private Activity activity;

		public OrientationClickListener(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View button)
		{
			// Used as is when the button id matches none of the cases below.
			int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			int buttonId = button.getId();
			
			switch (buttonId)
			{
				case R.id.btn_orientation_locked:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
					break;
				case R.id.btn_orientation_reserse_landscape:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case R.id.btn_orientation_sensor_landscape:
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					break;
				case R.id.btn_orientation_portrait:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case R.id.btn_orientation_reserse_portrait:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case R.id.btn_orientation_sensor_portrait:
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
					break;
				case R.id.btn_orientation_full_sensor:
					orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
					break;
			}
			this.activity.setRequestedOrientation(orientation);
		}
	}
}
