/*
 * Handles each start request by playing a chime chosen from shared preferences, then asking
 * LandingPageController for recent SMS messages of the number in the intent. onStartCommand stores
 * the start id in mStartId before calling playChime, which picks a resource and hands it to
 * playChimeOnTextNotification. That method copies mStartId, builds a MediaPlayer in mMediaPlayer
 * and prepares it asynchronously. Playback starts in the prepared callback under transient audio
 * focus. The completion callback releases the player, abandons the focus and calls stopSelf with
 * the copied id. The service is not bindable and ends through those stopSelf calls.
 */
package net.dallania.gadget.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/*
 * PushNotificationService
 * 
 * This service plays a chime and refreshes the recent SMS messages
 * when a push notification arrives
 */
public class PushNotificationService extends Service{

	/**
	 * Holds the player of the latest chime; each start replaces the reference, and onDestroy
	 * releases the one held then.
	 */
	MediaPlayer					mMediaPlayer;
	private String  TAG = "PushNotificationService";
	/**
	 * Start id of the request being handled; playChimeOnTextNotification copies it so that each
	 * chime stops the service with its own id.
	 */
	private int     mStartId;

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onCreate(){
		BHNLog.d(TAG,"onCreate() -> starting");
		super.onCreate();
		BHNLog.d(TAG,"onCreate() -> ending");
	}

	@Override
	public void onDestroy(){
		BHNLog.d(TAG,"onDestroy() -> starting");
		super.onDestroy();

		// release the player resources properly
		if(mMediaPlayer != null){
			BHNLog.d(TAG,"onDestroy() -> releasing mMediaPlayer");
			mMediaPlayer.release();

			BHNLog.d(TAG,"onDestroy() -> destroying mMediaPlayer");
			mMediaPlayer = null;
		}

		BHNLog.d(TAG,"onDestroy() -> ending");
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId){

		BHNLog.d(TAG,"onStartCommand() -> starting");

		BHNLog.d(TAG,"onStartCommand() -> startId = " + startId);

		if(intent == null){

			BHNLog.d(TAG,"onStartCommand() -> intent == null, returning START_STICKY");

			/*
			 * Nothing to process without an intent, so the service is not
			 * restarted
			 */
			return START_NOT_STICKY;
		}
		else{

			BHNLog.d(TAG,"onStartCommand() -> calling playChime()");

			/*
			 * play chime event
			 */
			mStartId = startId;
			// mStartId must be stored before this call, because playChimeOnTextNotification reads
			// it to choose the id later passed to stopSelf.
			playChime();

			/*
			 * get the remote number
			 */
			final String remoteNumber;
			// Null if the extra is absent; it is passed to the controller unchanged.
			remoteNumber = intent.getStringExtra("MessageRemoteNumber");

			BHNLog.d(TAG,"onStartCommand() -> remoteNumber = " + remoteNumber);

			final LandingPageController controller;
			// Looked up by key from a shared registry; a null result only skips the SMS refresh,
			// since the chime is already under way.
			controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");

			if(controller != null){

				BHNLog.d(TAG,"onStartCommand() -> controller != null, calling controller.retrieveSMSRecentMessage(true, remoteNumber)");

				try{

					// prepareAsync has already returned, so the chime keeps preparing while this
					// call runs; any exception here is logged and the return value stays the same.
					controller.retrieveSMSRecentMessage(true,remoteNumber);
				}
				catch(Exception e){

					BHNLog.e(TAG,"onStartCommand() -> caught exception: " + e.getMessage());
				}
			}
			else{

				BHNLog.d(TAG,"onStartCommand() -> LandingPageController is NULL");
			}

			BHNLog.d(TAG,"onStartCommand() -> returning START_REDELIVER_INTENT");

			// If the service is killed, the last intent is redelivered
			return START_REDELIVER_INTENT;
		}
	}

	/**
	 * Chooses the chime for the number stored under leftPanelNumber. The value under
	 * chimevalue_<number> needs at least four '#'-separated fields, and the fourth must be a
	 * non-zero integer resource id. For example, leftPanelNumber "2" with chimevalue_2 "a#b#c#123"
	 * plays resource 123. A missing key, fewer than four fields, or "a#b#c#x" (the parse fails and
	 * resId stays 0) falls back to R.raw.submarine.
	 */
	private void playChime(){

		BHNLog.d(TAG,"playChime() -> starting");

		boolean  playDefaultSound;
		int      resId;
		int      length;
		Context  localContext;
		String   keyVal;
		String   settingNum;
		String   storedVal;
		String   [] splitArray;
		SharedPreferences pref;

		playDefaultSound = true;

		localContext = getApplicationContext();

		pref = localContext.getSharedPreferences("net.dallania.gadget.prefs",0);

		if(pref != null){

			settingNum = pref.getString("leftPanelNumber",null);

			if(settingNum != null){

				keyVal = "chimevalue_" + settingNum;

				storedVal = pref.getString(keyVal,null);

				if(storedVal != null){

					// the chime resource id is the fourth '#'-separated field
					splitArray = storedVal.split("#");

					length = splitArray.length;

					if(length >= 4){

						// Zero means no usable id, so a parse failure keeps the default sound.
						resId = 0;

						try{
							resId = Integer.parseInt(splitArray[3]);
						}
						catch(Exception exp){

							BHNLog.d(TAG,"playChime() -> caught exception: " + exp.getMessage());
						}

						if(resId != 0){

							playDefaultSound = false;

							playChimeOnTextNotification(localContext,resId);
						}
					}
				}
			}

			if(playDefaultSound){

				playChimeOnTextNotification(localContext,R.raw.submarine);
			}
		}

		BHNLog.d(TAG,"playChime() -> ending");
	}

	/**
	 * Plays the raw resource resId once, unless the "newtextchime" preference is false (a missing
	 * value counts as true). The service stops itself when playback completes, or at once if no
	 * chime plays.
	 */
	private void playChimeOnTextNotification(Context context,int resId){

		boolean newTextChimeStatus;
		
		BHNLog.d(TAG,"playChimeOnTextNotification() -> starting");

		newTextChimeStatus = UIUtil.getSharedPreferenceBooleanValue(context,"newtextchime",true);
		// Copied now because a later start can overwrite mStartId before this chime ends. While a
		// newer start is pending, stopSelf with an older id does nothing. If starts 1 and 2
		// overlap, chime 1 ends with stopSelf(1), which is ignored, and chime 2 ends with
		// stopSelf(2), which stops the service.
		final int chimeStartId = mStartId;
		// A one-element array lets the completion callback read the focus listener that the
		// prepared callback creates later, since anonymous classes capture only final locals.
		final AudioManager.OnAudioFocusChangeListener[] focusListener = new AudioManager.OnAudioFocusChangeListener[1];

		BHNLog.d(TAG,"playChimeOnTextNotification() -> newTextChimeStatus = " + Boolean.toString(newTextChimeStatus));

		if(newTextChimeStatus){

			try{

				BHNLog.d(TAG,"playChimeOnTextNotification() -> instantiating MediaPlayer");

				mMediaPlayer = new MediaPlayer();

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting wake mode to PARTIAL_WAKE_LOCK");

				// Keeps the CPU awake while the chime plays, even with the screen off.
				mMediaPlayer.setWakeMode(context,PowerManager.PARTIAL_WAKE_LOCK);

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting and creating OnCompletionListener");

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

					@Override
					public void onCompletion(MediaPlayer mp){

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onCompletion() -> starting");

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onCompletion() -> stopping MediaPlayer instance");

						// Stop, reset and release run in this order, so the player leaves playback
						// before its native resources are freed.
						mp.stop();

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onCompletion() -> resetting MediaPlayer instance");

						mp.reset();

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onCompletion() -> releasing MediaPlayer instance");

						mp.release();

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onCompletion() -> destroying MediaPlayer instance");

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onCompletion() -> calling PushNotificationService.this.stopSelf()");

						// Null when focus was never requested, which happens on platform versions
						// below 8.
						if(focusListener[0] != null){
							((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener[0]);
						}

						// Ends the service once the chime of the latest start is done, which triggers onDestroy.
						stopSelf(chimeStartId);

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onCompletion() -> ending");
					}
				});

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting and creating OnInfoListener");

				mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener(){

					@Override
					public boolean onInfo(MediaPlayer mp,int what,int extra){

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onInfo() -> starting");

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onInfo() -> what = " + what);

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onInfo() -> extra = " + extra);

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onInfo() -> returning false");

						// False marks the info event as not handled; the event is only logged.
						return false;
					}
				});

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting and creating OnErrorListener");

				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

					@Override
					public boolean onError(MediaPlayer mp,int what,int extra){

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onError() -> starting");

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onError() -> what = " + what);

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onError() -> extra = " + extra);

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onError() -> returning false");

						// Returning false makes MediaPlayer call the completion listener after an
						// error, so a failed chime still releases the player and stops the
						// service.
						return false;
					}
				});

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting and creating OnPreparedListener");

				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

					@Override
					public void onPrepared(MediaPlayer mp){

						AudioManager     am;

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> starting");

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() ->  DataSource Duration = " + mp.getDuration());

						if(!mp.isPlaying()){

							// Audio focus exists from API level 8 onward, so older platforms play
							// the chime without requesting it.
							if(Build.VERSION.SDK_INT >= 8){

								BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> instantiating AudioManager");

								am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

								BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> requesting AudioManager AudioFocus");

								// Requests transient focus on the music stream. The result is not
								// checked, so playback starts either way, and this listener only
								// logs focus changes without pausing the chime.
								am.requestAudioFocus(focusListener[0] = new AudioManager.OnAudioFocusChangeListener(){

									@Override
									public void onAudioFocusChange(int focusChange){

										String focusStr;

										BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared().am.onAudioFocusChange() -> started");

										focusStr = "UNKNOWN";

										switch(focusChange){

										case AudioManager.AUDIOFOCUS_GAIN:

											focusStr = "AUDIOFOCUS_GAIN";
											break;

										case AudioManager.AUDIOFOCUS_LOSS:

											focusStr = "AUDIOFOCUS_LOSS";
											break;

										case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

											focusStr = "AUDIOFOCUS_LOSS_TRANSIENT";
											break;

										case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

											focusStr = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
											break;

										default:
											break;
										}

										BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared().am.onAudioFocusChange() -> focusChange = " + focusStr);
									}
								},AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
							}
							else {
								
								BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> Android Build too old to use Audio Focus");
							}

							BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> calling mp.start()");

							mp.start();

							BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> mediaPlayer isPlaying = " + Boolean.toString(mp.isPlaying()));
						}
						else{

							BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> mp is already playing");
						}

						BHNLog.d(TAG,"playChimeOnTextNotification().mp.onPrepared() -> ending");
					}
				});

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting AudioStream");

				// The stream type must be set before preparing, so it comes before prepareAsync.
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting DataSource");

				Uri resUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);

				BHNLog.d(TAG,"playChimeOnTextNotification() -> DataSource Uri = " + resUri.toString());

				mMediaPlayer.setDataSource(context,resUri);

				BHNLog.d(TAG,"playChimeOnTextNotification() -> setting volume");

				mMediaPlayer.setVolume(1.0f,1.0f);

				BHNLog.d(TAG,"playChimeOnTextNotification() -> calling prepareAsync()");

				// All listeners are registered before this call, so the prepared, completion and
				// error callbacks cannot be missed. The call returns at once.
				mMediaPlayer.prepareAsync();
			}
			catch(Exception e){

				// Any setup failure skips the chime and lets the service stop.
				BHNLog.d(TAG,"playChimeOnTextNotification() -> caught exception: " + e.getMessage());
				stopSelf(chimeStartId);
			}
		}
		else{
			// With chimes switched off, no completion callback will run, so the service stops here
			// with this request's id.
			stopSelf(chimeStartId);
		}

		BHNLog.d(TAG,"playChimeOnTextNotification() -> ending");
	}
}
