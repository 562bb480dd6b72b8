package com.valritor.nuts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Hashtable;

/**
* Handles the different sounds from the <i>/res/raw</i> folder.
* SoundFactory stores the sounds (resource IDs), so that we do not need to load them more than once from disk.<br />
* It also supports background music. See documentation on setMusicResource(int resID)<br />
* Sounds should be initialized into the factory like this:<br />
* <code>SoundFactory.init();<br />
* SoundFactory.addSound(SOUND_SHOOT, R.raw.shoot);<br />
* SoundFactory.addSound(SOUND_EXPLOSION_1, R.raw.explosion1);<br />
* ...</code>
*/
public class SoundFactory {
	//internal sound storage
	private static MediaPlayer mediaPlayer;
	/**
	 * Up to 4 sound effects can play at once on the music stream.
	 */
	private static SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC,0);
	private static Hashtable<Integer, Integer> soundCollection = new Hashtable<Integer, Integer>();
	static float musicVolume = 0.8f;
	static float soundFXVolume = 0.8f;
	
	//used to read the system's music stream volume
	private static AudioManager audioManager = (AudioManager) MainActivity.context.getSystemService(Context.AUDIO_SERVICE);

	/**
	 * This flag is not read anywhere in this class.
	 */
	private static final boolean useSystemVolume = true;
	
	private static boolean isSoundEnabled = true;
	/**
	 * A value of -1 means no music has been set, and playMusic does nothing.
	 */
	private static int musicResourceID = -1;
	
	//preferences names
	static final String PREF_SOUND_ON = "soundEnabled";
	static final String PREF_MUSIC_VOLUME = "musicVolume";
	static final String PREF_SOUND_VOLUME = "soundVolume";
	
	/**
	* Reads the sound preference and takes control of the music stream volume
	*/
	public static void init() {
		//retrieve the current Sound On/Off status
		isSoundEnabled = MainActivity.sharedPreferences.getBoolean(PREF_SOUND_ON, true);

		//Tell the activity that we want control over the audio's streams
		MainActivity.sharedInstance.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public static void cleanup() {
		// The static pool and player outlive the activity: both are released, and a fresh pool
		// takes the sounds that a recreated activity loads again.
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = null;
		soundPool.release();
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC,0);
	}
	
	/**
	* Registers a single sound for use later.
	* @param soundID The ID you will use to identify this sound in the Hashtable afterwards.
	* If a <i>soundID</i> is registered twice, the latter will overwrite the former
	* @param resourceID The resource ID under /res/raw for this fx to be playable
	*/
	public static void addSound(int soundID, int resourceID) {
		// The map stores the pool's sample ID, not the resource ID; loading is asynchronous, so a
		// sound played right after adding it may stay silent.
		soundCollection.put(soundID, soundPool.load(MainActivity.context, resourceID, 1));
	}
	
	/**
	* Sets the main game's music.
	* @see #playMusic
	* @param raw_resourceID The resource ID under /res/raw for this music to be used
	*/
	public static void setMusicResource(int raw_resourceID) {
		musicResourceID = raw_resourceID;
	}
	
	
	public static void playSound(int id) {
		// Loop 0 plays the sound once.
		playSound(id,0);	
	}
	
	public static int playSound(int id, int loop){
		int streamID = 0;
		if (isSoundEnabled) {
			// Nothing plays while the music stream is muted; otherwise the effect plays at the
			// soundFXVolume fraction, on top of the stream volume the system applies.
			float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (streamVolume > 0) {
				// An unregistered id gives a null, and unboxing it throws a NullPointerException.
				streamID = soundPool.play(soundCollection.get(id),soundFXVolume,soundFXVolume,1,loop,1f);
			}
		}
		// A return of 0 means nothing was played; passing 0 to stopSound has no effect.
		return streamID;
	}
	
	public static void stopSound(int streamID){
		soundPool.stop(streamID);
	}

	/**
	* @see #isSoundEnabled
	*/
	static void enableSound(boolean sound) {
		// An unchanged setting returns early, so the preference is not rewritten.
		if (isSoundEnabled == sound) return;
		
		isSoundEnabled = sound;

		
		//save the preference
		MainActivity.prefEditor.putBoolean(PREF_SOUND_ON, sound);
		
		//^editor's must always commit
		MainActivity.prefEditor.commit();
		
		//if the new setting is "off", now it's time to stop the music
		//(but sound FX don't need it)
		if (!sound) stopMusic();
	}
	
	/**
	* @see #isSoundEnabled
	*/
	static boolean isSoundEnabled() {
		return isSoundEnabled;
	}
	
	/**
	* Starts and loops the game's music.<br />
	* Note the music must be set in advance, otherwise this call will have absolutely no effect.
	* @see #setMusicResource(int)
	*/
	public static void playMusic() {
		if(isSoundEnabled && musicResourceID != -1) {
			//if media player hasn't been created, make it create one
			if(mediaPlayer == null) mediaPlayer = MediaPlayer.create(MainActivity.context, musicResourceID);
			
			try {	
				if(!mediaPlayer.isLooping()) {
					mediaPlayer.setLooping(true);
				}
				// A new player starts at full volume, so the music volume set by setMusicVolume is
				// applied to it here.
				mediaPlayer.setVolume(musicVolume, musicVolume);
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			}
			catch (Exception e) {
				if(MainActivity.DEBUG_MODE) System.out.println("ERROR in playMusic: "+e.toString());
			}
		}
	}

	public static void pauseMusic() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	public static void stopMusic() {
		try{
			if (mediaPlayer != null) {
				// A paused player is released too; only a playing one needs stopping first.
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch (Exception e) {
			if(MainActivity.DEBUG_MODE) System.out.println("ERROR in stopMusic: "+e.toString());
		}
	}
	
	/**
	* @see #musicVolume
	*/
	public static float getMusicVolume() {
		return musicVolume;
	}
	
	/**
	* @see #musicVolume
	*/
	public static void setMusicVolume(float p_musicVolume) {
		// The volume is clamped to 0 through 1 and applied at once to the player, if there is one.
		musicVolume = Utilities.clampf(p_musicVolume,0,1);
		
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(musicVolume, musicVolume);
		}
	}
	
	/**
	* @see #soundFXVolume
	*/
	static void setSoundVolume(float soundFXVolume) {
		SoundFactory.soundFXVolume = Utilities.clampf(soundFXVolume, 0.0f, 1.0f);

		//very low volumes are treated as muted
		if (SoundFactory.soundFXVolume < 0.02) SoundFactory.soundFXVolume = 0.0f;
	}
	
	static void saveVolume() {
		MainActivity.prefEditor.putFloat(PREF_MUSIC_VOLUME, musicVolume);
		MainActivity.prefEditor.putFloat(PREF_SOUND_VOLUME, soundFXVolume);
		MainActivity.prefEditor.commit();
	}
}
