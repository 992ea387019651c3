/*
 * Displays one voicemail from the landing-page controller's list, picked by the "voicemail_id"
 * intent extra. From this screen the user can play it, seek, delete it, call or text the caller,
 * and add the caller to a new or existing contact. Playback runs in steps: a tap asks the
 * voicemail controller for a conversion URL, the reply arrives in handleMessage as message 107, a
 * worker thread downloads it to vm.mp3 in the app's data directory, and AudioPlayer plays that
 * file. The player reports back through onMediaReadyListner, onCompleteListner and
 * onMediaErrorListner, which set the isAudioPlayCompleted and isAudioInitiated flags that
 * handleVMPlayBack reads on the next tap. The updateProgressBar runnable, posted on the activity's
 * handler, turns the player position into a seek bar value and an mm:ss label held in a
 * VoiceMailProgressBean.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.dallania.gadget.beans.VoiceMailProgressBean;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.ContactController;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.controller.VoicemailController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.listeners.EditListener;
import net.dallania.gadget.listeners.MediaStatusListner;
import net.dallania.gadget.ui.CustomDialog;
import net.dallania.gadget.ui.CustomDialogListener;
import net.dallania.gadget.utils.AudioPlayer;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/**
 * Acts as its own Handler.Callback, so controller replies posted to the handler returned by
 * getDisplayHandler land in handleMessage. AudioPlayer events arrive through the
 * MediaStatusListner methods.
 */
public class VoiceMailDetailActivity extends MPFragmentActivity implements View.OnClickListener, DisplayListener,
		Handler.Callback, MediaStatusListner {

	static final String TAG = "VoiceMailDetailActivity";

	private Button backButton = null;
	private TextView header = null;
	private TextView callerName = null;
	private TextView callTime = null;
	private TextView callerNumber = null;
	private SeekBar progressBar = null;
	private TextView totalVMduration = null;
	private TextView seekDuration = null;
	private Button add = null;
	private Button delete = null;
	private LandingPageController controller = null;
	/**
	 * List owned by the landing-page controller; only the entry at voice_mail_index is read from
	 * it.
	 */
	private ArrayList<VMGetHttpResponse.VoiceMail> voiceMailList = null;
	private ImageView callerAvatar = null;
	private ImageView voicemailImg = null;
	/**
	 * Position in voiceMailList taken from the "voicemail_id" extra; it is 0 when the extra is
	 * absent.
	 */
	private int voice_mail_index;
	private VMGetHttpResponse.VoiceMail voiceMail;
	private Button call = null;
	private Button send = null;
	private Handler handler = null;
	/**
	 * Set when playback ends or fails. Once a file has been downloaded, this makes the next play
	 * tap replay lastAudioUrl instead of toggling pause.
	 */
	private boolean isAudioPlayCompleted = false;
	private VoicemailController voicemailController = null;
	/**
	 * The voicemail duration split on ':'. updateProgressBar does nothing unless it has at least
	 * three parts, read as hours, minutes and seconds.
	 */
	private String[] totalTime = null;
	/**
	 * Voicemail length in milliseconds once updateProgressBar has run. It is zero before that, so
	 * a seek made before the first run goes to position 0.
	 */
	private int voicemailTotlDuration;
	private VoiceMailProgressBean voiceMailProgressBean;
	/**
	 * Null until a download finishes, then the absolute path of the local vm.mp3. handleVMPlayBack
	 * treats null as meaning the conversion URL must still be requested.
	 */
	private String lastAudioUrl;
	/**
	 * Written to the instance state and restored from it under the key "isAudtioIntiated".
	 */
	private boolean isAudioInitiated = false;
	private ContactQueryHttpResponse.ContactDetail contactDetail;
	protected ContactPopupWindow contactPopupWindow;
	/**
	 * Last result of getMessageForUnRegisteradSMSNumber, refreshed on each tap of the text button.
	 */
	String msgForUnregisterNumber = null;

	/**
	 * Drag handling for the seek bar: playback and the progress runnable pause while the thumb
	 * moves and resume after release.
	 */
	private SeekBar.OnSeekBarChangeListener handleSeekChangeListner = new SeekBar.OnSeekBarChangeListener() {
		// Latest progress reported during the drag; it is read on release to compute the seek
		// position.
		private int lastProgress = 0;
		// Remembers whether audio was playing when the drag began, so that release resumes only
		// what the drag paused.
		private boolean isAudioPlaying = false;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Treats the progress as a percentage of the length. For example, a 90-second
			// voicemail (90000 ms) released at 50 seeks to 45000 ms.
			float currentseekTime = (voicemailTotlDuration * lastProgress) / 100;
			AudioPlayer.getInstance().setSeekTo((int) currentseekTime);
			// Restarts the progress runnable one second after release. onStartTrackingTouch
			// removed it so it would not move the thumb under the finger.
			handler.postDelayed(updateProgressBar, 1000);
			if(isAudioPlaying) 
				AudioPlayer.getInstance().startAudio();
			// Cleared so that a later drag which starts while paused does not resume playback.
			isAudioPlaying = false;
			if (currentseekTime > voicemailTotlDuration) {
				resetPlayer();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (AudioPlayer.getInstance().isPlaying()) {
				isAudioPlaying = true;
			}
			if(isAudioPlaying) {
				AudioPlayer.getInstance().pauseAudio();
			}
			handler.removeCallbacks(updateProgressBar);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			lastProgress = progress;
		}
	};

	/**
	 * Each run rebuilds the total length, reads the player position, and writes an mm:ss seek
	 * label and a progress value into the bean before redrawing through updateSeekBar.
	 */
	private Runnable updateProgressBar = new Runnable() {
		@Override
		public void run() {
			if (totalTime != null && totalTime.length > 2) {
				// Rebuilt from scratch on every run, so the later multiplication by 1000 does not
				// compound. For example, "00:01:30" gives 0*3600 + 1*60 + 30 = 90 seconds, then
				// 90000 ms.
				voicemailTotlDuration = (Integer.parseInt(totalTime[0]) * 60  * 60);
				voicemailTotlDuration = voicemailTotlDuration + Integer.parseInt(totalTime[1]) * 60;
				voicemailTotlDuration = voicemailTotlDuration + Integer.parseInt(totalTime[2]);
				long millis = AudioPlayer.getInstance().getAudioCurrentPosition();
				voicemailTotlDuration = voicemailTotlDuration * 1000;
				// Formats the position as zero-padded minutes and seconds. For example, 75500 ms
				// gives 75 whole seconds, which is 1 minute and 15 seconds, shown as "01:15".
				int seconds = (int) (millis / 1000);
				int minutes = seconds / 60;
				seconds %= 60;
				String seekTimeFormat;
				if (minutes < 10)
					seekTimeFormat = "0" + minutes + ":";
				else
					seekTimeFormat = minutes + ":";
				if (seconds < 10)
					seekTimeFormat = seekTimeFormat + "0" + seconds;
				else
					seekTimeFormat = seekTimeFormat + seconds;
				voiceMailProgressBean.setSeekTime(seekTimeFormat);
				// Milliseconds per progress step, based on the bar's maximum resource value. With
				// a maximum of 100 and 90000 ms this is 900, so a position of 45000 ms gives 50.
				int numberOfMillisOnePer = voicemailTotlDuration
						/ getResources().getInteger(R.integer.voicemail_detail_progressBar_max_value);
				int percentage = 0;
				// A voicemail shorter in milliseconds than the number of steps makes the step
				// zero; this check then keeps the progress at 0 instead of dividing by zero.
				if (numberOfMillisOnePer > 0)
					percentage = (int) millis / numberOfMillisOnePer;
				voiceMailProgressBean.setCurrentProgress(percentage);
				updateSeekBar();
				// Reposts itself until the progress reaches the bar's maximum. The repost delay
				// reuses that same maximum resource value, read as milliseconds.
				if (percentage < getResources().getInteger(R.integer.voicemail_detail_progressBar_max_value)) {
					handler.postDelayed(this, getResources().getInteger(R.integer.voicemail_detail_progressBar_max_value));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BHNLog.d(TAG,"onCreate() -> starting");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_mail_detail);
		BHNLog.d(TAG,"onCreate() -> ending");
	}

	@Override
	protected void onResume() {
		BHNLog.d(TAG,"onResume() -> starting");
		super.onResume();
		// Asks the landing-page controller to load data, with this activity as the display
		// listener. With no right-side phone number selected it requests everything; otherwise it
		// requests only the left-panel data for the selected number.
		LandingPageController landingPageController = (LandingPageController) DataController
				.getControllerService("landingpagecontroller");
		if (DataController.getCommonController().getRightSelectedPhoneNum() == null) {
			BHNLog.d(TAG,"onResume() -> calling landingPageController.requestData(this, null)");
			landingPageController.requestData(this, null);
		}
		else {
			BHNLog.d(TAG,"onResume() -> calling landingPageController.requestLeftPanelData(false, this, "
					+ "DataController.getCommonController().getNumScreenSelectedPhoneNum())");
			landingPageController.requestLeftPanelData(false, this, DataController.getCommonController()
					.getRightSelectedPhoneNum());
		}
		BHNLog.d(TAG,"onResume() -> ending");
	}

	@Override
	public void initComponent() {
		BHNLog.d(TAG,"initComponent() -> starting");
		// Created with this activity as callback; getDisplayHandler returns null until this line
		// has run.
		handler = new Handler(this);
		header = (TextView) findViewById(R.id.lbl_head);
		header.setText(R.string.voicemail);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setText("Back");
		backButton.setOnClickListener(this);
		voice_mail_index = getIntent().getIntExtra("voicemail_id", 0);
		controller = (LandingPageController) DataController
				.getControllerService("landingpagecontroller");
		if (controller != null) {
			// Reads the controller's shared list; the entry at voice_mail_index becomes the
			// voicemail this screen shows.
			voiceMailList = controller.getVoiceMailList();
			BHNLog.d(TAG,"initComponent() -> voiceMailList.size() = " + voiceMailList.size());
			if (voiceMailList != null && voiceMailList.size() > 0)
				voiceMail = voiceMailList.get(voice_mail_index);
		}
		callerName = (TextView) findViewById(R.id.caller_name);
		callTime = (TextView) findViewById(R.id.call_time);
		callerNumber = (TextView) findViewById(R.id.caller_number);
		progressBar = (SeekBar) findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setOnSeekBarChangeListener(handleSeekChangeListner);
		}
		totalVMduration = (TextView) findViewById(R.id.totalVMduration);
		seekDuration = (TextView) findViewById(R.id.seekDuration);
		callerAvatar = (ImageView) findViewById(R.id.caller_avatar);
		voicemailImg = (ImageView) findViewById(R.id.voicemailPlay);
		voicemailImg.setOnClickListener(this);
		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(this);
		delete = (Button) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		call = (Button) findViewById(R.id.call);
		call.setOnClickListener(this);
		send = (Button) findViewById(R.id.text);
		send.setOnClickListener(this);
		// The bean starts with progress 0, seek time "00:00" and the voicemail's raw duration
		// string. bindChildViews shows that raw string when the duration has fewer than three
		// parts.
		voiceMailProgressBean = new VoiceMailProgressBean();
		if (voiceMailProgressBean != null) {
			voiceMailProgressBean.setCurrentProgress(0);
			voiceMailProgressBean.setSeekTime("00:00");
			voiceMailProgressBean.setTotalTime(voiceMail.getDuration());
		}
		// A non-null contact for this voicemail turns the add button into an edit button; message
		// 105 repeats this check after a contact changes.
		contactDetail = UIUtil.getContactDetail(voiceMail);
		if(contactDetail != null)
			add.setText("Edit");
		bindChildViews(voiceMail);
		// Fetched last; handleVMPlayBack requests the conversion URL only when this controller is
		// non-null.
		voicemailController = (VoicemailController) (DataController
				.getControllerService("voicemailcontroller"));
		BHNLog.d(TAG,"initComponent() -> ending");
	}

	/**
	 * <pre>
	 * This method is setting the value to all ui component present 
	 * in the Activity.
	 * </pre>
	 * 
	 * @param voiceMail
	 *            - VMDetail.
	 */
	private void bindChildViews(final VMGetHttpResponse.VoiceMail voiceMail) {
		BHNLog.d(TAG,"bindChildViews() -> starting");
		callerName.setText(UIUtil.getDisplayName(voiceMail));
		// The date line joins the date, the suffix from UIUtil.getDatePostFix and the time in
		// upper case. A null or blank time is appended unchanged.
		if (voiceMail.getDatetime() != null) {
			String datePostfix = UIUtil.getDatePostFix(voiceMail.getDate());
			String time = voiceMail.getTime();
			if(time != null && time.trim().length() > 0)
				time = time.toUpperCase();
			String dateAndTime = voiceMail.getDate() + datePostfix + " " + time;
			callTime.setText(dateAndTime);
		}
		if (voiceMail.getPhone() != null)
			callerNumber.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(voiceMail
					.getPhone()));
		// The avatar comes from the image cache when it is there; otherwise downloadImageFile
		// fetches it on a worker thread and sets it on the UI thread.
		if (voiceMail.getContact_image() != null
				&& voiceMail.getContact_image().length() > 7) {
			DataController dataController = DataController.getCommonController();
			Bitmap bitmap = dataController.getImageFromCache(voiceMail
					.getContact_image());
			if (bitmap != null) {
				callerAvatar.setImageBitmap(bitmap);
			}
			else {
				new Thread(new Runnable() {
					public void run() {
						downloadImageFile(callerAvatar, voiceMail.getContact_image());
					}
				}).start();
			}
		}
		// Posted to the bar's queue, so the progress is applied on a later UI message rather than
		// inline.
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				invalidatePorgress();
			}
		});
		// A duration such as "00:02:05" is shown as "02:05", dropping the hours. With fewer than
		// three parts, the raw duration from the bean is shown instead.
		totalTime = voiceMail.getDuration().split(":");
		if (totalTime != null && totalTime.length > 2)
			totalVMduration.setText(totalTime[1] + ":" + totalTime[2]);
		else
			totalVMduration.setText(voiceMailProgressBean.getTotalTime());
		seekDuration.setText(voiceMailProgressBean.getSeekTime());
		progressBar.invalidate();
		BHNLog.d(TAG,"bindChildViews() -> ending");
	}

	/**
	 * <pre>
	 * This method is updating the value of ui component.
	 * </pre>
	 */
	private void invalidatePorgress() {
		BHNLog.d(TAG,"invalidatePorgress() -> starting");
		// The progress never drops below the progress_value resource; a bean value under it shows
		// that resource value instead. updateSeekBar and onCompleteListner use the same floor.
		if (voiceMailProgressBean.getCurrentProgress() < getResources().getInteger(
				R.integer.voicemail_detail_progressBar_progress_value)) {
			progressBar.setProgress(getResources().getInteger(
					R.integer.voicemail_detail_progressBar_progress_value));
		}
		else {
			progressBar.setProgress(voiceMailProgressBean.getCurrentProgress());
		}
		BHNLog.d(TAG,"invalidatePorgress() -> ending");
	}

	/**
	 * <pre>
	 * This method is initiating request for the audio play back.
	 * </pre>
	 */
	private void handleVMPlayBack() {
		BHNLog.d(TAG,"handleVMPlayBack() -> starting");
		// Three states. With no audio URL yet, a conversion URL is requested and arrives as
		// message 107. After playback completes, the downloaded local file is replayed. Otherwise
		// the tap toggles pause and resume.
		if (lastAudioUrl == null && voicemailController != null) {
			// The progress dialog stays up until onMediaReadyListner, onCompleteListner or
			// onMediaErrorListner dismisses it.
			Util.showProgressDialog(getSupportFragmentManager());
			voicemailController.getVoicemailConversionUrl(this, rootFragment, VoiceMailDetailActivity.this,
					voiceMail.getVm_audio_url());
		} else if (isAudioPlayCompleted) {
			if (lastAudioUrl != null) {
				isAudioInitiated = true;
				Util.showProgressDialog(getSupportFragmentManager());
				// Replays the local file, handing the handler and updateProgressBar to the player.
				AudioPlayer.getInstance().playAudio(lastAudioUrl, handler, updateProgressBar,VoiceMailDetailActivity.this);
			}
		}
		else {
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().pauseAudio();
				voicemailImg.setSelected(true);
			}
			else {
				AudioPlayer.getInstance().startAudio();
				voicemailImg.setSelected(false);
			}
			BHNLog.d(TAG,"handleVMPlayBack() -> ending");
		}
	}

	@Override
	public void onBackPressed() {
		// Stops and releases the player before leaving, so audio does not continue after the
		// screen closes.
		stopPlayer();
		super.onBackPressed();
	}

	/**
	 * Close failures are printed and swallowed, so cleanup in finally blocks does not throw.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception from stopping or releasing is printed and swallowed, so callers such as back
	 * handling and onDestroy carry on.
	 */
	private void stopPlayer() {
		try {
			AudioPlayer.getInstance().stopAudioPlay();
			AudioPlayer.getInstance().releasePlayer();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * This method is showing the status of phone number in case of sms composer
	 * feature.
	 * 
	 * @return - Status String of enable sms feature.
	 */
	public String getMessageForUnRegisteradSMSNumber() {
		// Returns null when no right-side number is selected, or when that number is registered
		// for both service and SMS. Otherwise the number is reduced to digits, reformatted, and
		// put into the sendsms_to_nonactivenumber string.
		String message = null;
		GetSSONumHttpResponse.PhoneDetail detail = DataController.getCommonController()
				.getRightSelectedPhoneNum();
		if (detail != null) {
			if (!detail.isRegistered() || !detail.isSMSStateRegistered()) {
				String phNumber = detail.getNumber();
				phNumber = UIUtil.ConvertPhNumtoFormatString(UIUtil
						.ConvertFormatStringToPhNum(phNumber));
				String formatStr = LibUtils.getApplicationContext().getString(
						R.string.sendsms_to_nonactivenumber);
				message = String.format(formatStr, phNumber);
			}
		}
		return message;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Without a linked contact, the user chooses between adding to an existing contact
		// (positive button) and creating a new one (negative button). With a contact,
		// addEditContact opens it for editing.
		case R.id.add:
            if(contactDetail == null) {
    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					if (which == DialogInterface.BUTTON_POSITIVE) {
    						LandingPageController controller = (LandingPageController) DataController
    								.getControllerService("landingpagecontroller");
    						if (controller == null) {
    							return;
    						}
    						ArrayList<ContactQueryHttpResponse.ContactDetail> contactList = controller.getContactDetails();
    						// A missing or empty contact list shows a warning instead of the
    						// picker popup.
    						if(contactList == null || contactList.size()==0){
    							UIUtil.showCustomDialog(VoiceMailDetailActivity.this, getString(R.string.no_contacts), getString(R.string.warning), getString(R.string.ok), null, 0, null, true);
    						} 
    						else {
    		                    // The popup is created once and reused on later taps.
    		                    if (contactPopupWindow == null) {
    		                        contactPopupWindow = new ContactPopupWindow(VoiceMailDetailActivity.this, rootFragment);
    		                    }
    		                    contactPopupWindow.displayPopupContactList(v);
    		                } 
        				}
    					else if(which == DialogInterface.BUTTON_NEGATIVE) {
    						Intent openContactIntent = new Intent(VoiceMailDetailActivity.this, CreateContactActivity.class);
    						// The displayed number is turned back into plain digits for the new
    						// contact. Request code 2222 lets onActivityResult close this screen
    						// when the contact is saved.
    						openContactIntent.putExtra("phone", UIUtil.ConvertFormatStringToPhNum(callerNumber.getText().toString()));
    						openContactIntent.putExtra("caller", TAG);
    						startActivityForResult(openContactIntent, 2222);
    					}
    					// Runs for either button, so the chooser closes whichever option was
    					// picked.
    					dialog.dismiss();
    				}
    			};
    			UIUtil.showCustomDialog(VoiceMailDetailActivity.this, getString(R.string.Popup_message), "", getString(R.string.Popup_button_existing), getString(R.string.Popup_button_new), 0, listener, false);
    		} else {
                addEditContact(contactDetail, TAG);
    		}
			break;
		case R.id.delete:
			// In this dialog the negative button deletes the voicemail and the positive one only
			// dismisses the dialog.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						deleteVoicemail();
					}
					else if (which == DialogInterface.BUTTON_POSITIVE) {
						dialog.dismiss();
					}
				}
			};
			UIUtil.showCustomDialog(VoiceMailDetailActivity.this, getString(R.string.delete_popup), null, getString(R.string.cancel), getString(R.string.delete), 0, listener, false);
			break;
		case R.id.call:
			// Calls the voicemail's number, passing along the number of the phone selected on the
			// number screen.
			makeCall(rootFragment, voiceMail.getPhone(), DataController.getCommonController()
					.getNumber(DataController.getCommonController().getNumScreenSelectedPhoneNum()));
			break;
		case R.id.text:
			// An unregistered number gets an error dialog instead of the composer.
			msgForUnregisterNumber = getMessageForUnRegisteradSMSNumber();
			if(msgForUnregisterNumber != null)
				Util.showErrorDialog(VoiceMailDetailActivity.this, msgForUnregisterNumber, true);
			else {
				Intent actionIntent = new Intent(VoiceMailDetailActivity.this, SmsComposerActivity.class);
				// The composer gets the caller's number as plain digits; the caller's contact,
				// which may be null, is passed over through UIUtil.
				actionIntent.putExtra("phoneNumber", UIUtil.ConvertFormatStringToPhNum(voiceMail.getPhone().trim()));
				UIUtil.setSMSContactDetail(UIUtil.getContactDetail(voiceMail));
				startActivity(actionIntent);
			}
			break;
		case R.id.back_button:
			// Both this button and the hardware back key stop the player before the screen closes.
			stopPlayer();
			finish();
			break;
		case R.id.voicemailPlay:
			handleVMPlayBack();
			break;
		default:
			break;
		}
	}

	/**
	 * <pre>
	 * This Method is used for delete that Voicemail which is select by user.
	 * 
	 * 1. First we check audio player is playing or not. If player is playing release it.
	 * 2. get controller instance.
	 * </pre>
	 */
	private void deleteVoicemail() {
		BHNLog.d(TAG,"deleteVoicemail() -> starting");
		// Releases the player only when it is playing; a paused player is left as it is.
		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().releasePlayer();
		}
		VoicemailController controller = (VoicemailController) DataController
				.getControllerService("voicemailcontroller");
		if (controller != null && voiceMail != null) {
			BHNLog.d(TAG,"deleteVoicemail() -> deleting voiceMail ID: " + voiceMail.getVmid());
			// Deletion goes through the voicemail controller with this screen's root fragment, and
			// the shared UIUtil refresh flag is set.
			controller.deleteVoicemail(rootFragment, voiceMail.getVmid());
			UIUtil.isVoiceRefreshRequired = true;
		}
		BHNLog.d(TAG,"deleteVoicemail() -> ending");
	}

	/**
	 * <pre>
	 * This method is updating the value on ui component present 
	 * in the Activity.
	 * </pre>
	 */
	private void updateSeekBar() {
		// Called from the progress runnable and the download thread, so view updates are posted to
		// the UI thread. The play image is selected while audio is playing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (voiceMailProgressBean.getCurrentProgress() < getResources().getInteger(
						R.integer.voicemail_detail_progressBar_progress_value)) {
					progressBar.setProgress(getResources().getInteger(
							R.integer.voicemail_detail_progressBar_progress_value));
				}
				else {
					progressBar.setProgress(voiceMailProgressBean.getCurrentProgress());
				}
				seekDuration.setText(voiceMailProgressBean.getSeekTime());
				if (AudioPlayer.getInstance().isPlaying()) {
					voicemailImg.setSelected(true);
				}
				else {
					voicemailImg.setSelected(false);
				}
			}
		});
	}

	/**
	 * <pre>
	 * This method is downloading contact image from the given url.
	 * </pre>
	 * 
	 * @param imageViewToSet
	 *            - image view to set image.
	 * @param imageUrl
	 *            - url of image.
	 */
	public Bitmap downloadImageFile(final ImageView imageViewToSet, final String imageUrl) {
		URL url = null;
		try {
			url = new URL(imageUrl);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Connects and decodes the whole response into a bitmap, then closes the stream and
			// disconnects even if decoding throws. The bitmap, which is null when the data is not
			// an image, is set on the UI thread.
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection != null) {
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream inputStream = urlConnection.getInputStream();
				final Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(inputStream);
				}
				finally {
					closeQuietly(inputStream);
					urlConnection.disconnect();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageViewToSet.setImageBitmap(bitmap);
					}
				});
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Handler getDisplayHandler() {
		// Controllers post their replies to this handler; it stays null until initComponent has
		// run.
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		BHNLog.d(TAG,"handleMessage() -> starting");
		int what = msg.what;
		BHNLog.d(TAG,"handleMessage() -> what = " + UIUtil.getDisplayConstantName(what));
		// Message 107 carries the conversion URL as a String; the completed flag is cleared before
		// a new download starts.
		if (what == 107) {
			Object obj = msg.obj;
			if (obj instanceof String) {
				String audioUrl = (String) msg.obj;
				if (audioUrl != null) {
					isAudioPlayCompleted = false;
					downloadTheVmFile(audioUrl);
				}
			}
		} else if(what == 109) {
			// Message 109 carries a voicemail list. It replaces both the controller's list and its
			// observer's contents, then the screen closes.
			Object obj = msg.obj;
			BHNLog.d(TAG,"handleMessage() -> obj.getClass() = " + obj.getClass().getSimpleName());
			if (obj instanceof ArrayList<?>) {
				ArrayList<VMGetHttpResponse.VoiceMail> vmList = (ArrayList<VMGetHttpResponse.VoiceMail>) obj;
				LandingPageController controller = (LandingPageController) DataController
						.getControllerService("landingpagecontroller");
				if (controller != null) {
					BHNLog.d(TAG,"handleMessage() -> calling controller.setVoiceMailList(vmList)");
					controller.setVoiceMailList(vmList);
					BHNLog.d(TAG,"handleMessage() -> calling controller.getVoiceMailObserver().clearAndAddAll(vmList)");
					controller.getVoiceMailObserver().clearAndAddAll(vmList);
					BHNLog.d(TAG,"handleMessage() -> calling finish()");
					finish();
				} else {
					BHNLog.d(TAG,"handleMessage() -> controller is null");
				}
			} else {
				BHNLog.d(TAG,"handleMessage() -> obj is not an ArrayList");
			}
		}
		else if(what == 104) {
	        // Message 104 carries a contact query result. A contact already in the list, as judged
	        // by its equals, is removed and added again, which moves it to the end; otherwise it
	        // is appended. Observers are then notified.
	        ArrayList<ContactQueryHttpResponse.ContactDetail> contactsList = controller.getContactDetails();
	        if(contactsList!=null){
	            ContactController.ContactQueryRes cQR = (ContactController.ContactQueryRes) msg.obj;
	            ContactQueryHttpResponse.ContactDetail detail = cQR.getContactDetail();
	            if(!contactsList.contains(detail)){
	                contactsList.add(detail);
	            }else{
	                contactsList.remove(detail);
	                contactsList.add(detail);
	            }
	            controller.getContactDetailObserver().update();
	        }            
	    } else if(what == 105){
            // Message 105 re-checks whether the voicemail now has a contact and relabels the add
            // button.
            contactDetail = UIUtil.getContactDetail(voiceMail);
            if(contactDetail != null)
                add.setText("Edit");
	    } else if (what == 145) {
			// Session expired: back to the login page, as the voicemail list does.
			showSessionExpired();
	    }
		BHNLog.d(TAG,"handleMessage() -> returning true");
		// Every message is reported as handled, including unknown codes.
		return true;
	}

	/**
	 * <pre>
	 * This method is starting downloading voicemail file.
	 * @param audioUrl : url of audio file.
	 * </pre>
	 */
	private void downloadTheVmFile(final String audioUrl) {
		// Runs on a worker thread. It streams the URL into vm.mp3 in the app's data directory in
		// 1024-byte chunks, overwriting any earlier download, then plays the file.
		new Thread(new Runnable() {
			public void run() {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(getApplicationInfo().dataDir + "/vm.mp3");
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream(new URL(audioUrl).openStream());
				}
				catch (IOException e1) {
					// If the URL cannot be opened, the error callback runs and the output file is
					// closed before returning.
					onMediaErrorListner();
					e1.printStackTrace();
					closeQuietly(out);
					return;
				}
				byte[] data = new byte[1024];
				int count;
				try {
					while ((count = in.read(data, 0, data.length)) != -1) {
						out.write(data, 0, count);
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					onMediaErrorListner();
					return;
				}
				finally {
					// Both streams are closed whether the copy finished or failed.
					closeQuietly(in);
					closeQuietly(out);
				}
				// A file missing after the copy is reported through the error callback instead of
				// being played.
				File temp = new File(getApplicationInfo().dataDir + "/vm.mp3");
				if (temp != null && temp.exists()) {
					isAudioInitiated = true;
					// From here on, replays use the local file path, so the file is not downloaded
					// again; until then a tap asks for the audio URL again.
					lastAudioUrl =  temp.getAbsolutePath();
					AudioPlayer.getInstance().playAudio(temp.getAbsolutePath(), handler, updateProgressBar,VoiceMailDetailActivity.this);
					updateSeekBar();
				}
				else
					onMediaErrorListner();
			}
		}).start();
	}

	@Override
	public void onCompleteListner() {
		// Resets the screen after playback ends: it stops the progress runnable, sets the bar to
		// the progress_value floor and shows "00:00". The completed flag makes the next tap replay
		// the local file.
		isAudioPlayCompleted = true;
		isAudioInitiated = false;
		handler.removeCallbacks(updateProgressBar);
		voicemailImg.setSelected(false);
		progressBar.setProgress(getResources().getInteger(
				R.integer.voicemail_detail_progressBar_progress_value));
		seekDuration.setText("00:00");
		Util.dismissProgressDialog(getSupportFragmentManager());
	}

	@Override
	public void onMediaReadyListner() {
		// Playback is ready, so the dialog closes and the progress runnable starts after one
		// second.
		Util.dismissProgressDialog(getSupportFragmentManager());
		isAudioInitiated = true;
		isAudioPlayCompleted = false;
		handler.postDelayed(updateProgressBar, 1000);
		voicemailImg.setSelected(true);
	}

	@Override
	public void onMediaErrorListner() {
		// Marking playback completed sends the next tap to the replay branch of handleVMPlayBack
		// once a file was downloaded; after a failed download the tap asks for the URL again.
		isAudioPlayCompleted = true;
		isAudioInitiated = false;
		// The dialog is dismissed directly, but the error dialog is shown through runOnUiThread
		// because the download thread also calls this method.
		Util.dismissProgressDialog(getSupportFragmentManager());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Util.showErrorDialog(VoiceMailDetailActivity.this, getString(R.string.voicemailError),false);
			}
		});
	}

	@Override
	public void updateCommonData(int argType) {
	}

	/**
	 * <pre>
	 * This method re-initialized the progress bar ui.
	 * </pre>
	 */
	private void resetPlayer() {
		// Puts the bean back to the floor progress and zero times. It changes only the bean, not
		// the views or the player.
		if (voiceMailProgressBean != null) {
			voiceMailProgressBean.setCurrentProgress(getResources().getInteger(
					R.integer.voicemail_detail_progressBar_progress_value));
			voiceMailProgressBean.setSeekTime("00:00");
			voiceMailProgressBean.setTotalTime("00:00");
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the callbacks stops the progress runnable from posting again after the activity
		// is gone.
		stopPlayer();
		if (handler != null)
			handler.removeCallbacks(updateProgressBar);
		super.onDestroy();
	}

    /**
     * Works on the object returned by clone() of the contact, and acts only for an existing
     * contact with a loaded voicemail. Once the number is stored, addEditContact opens the updated
     * copy. A null voicemail number becomes an empty string, which editExistingContact ignores.
     */
    public void editContact(final ContactQueryHttpResponse.ContactDetail contactDetail, boolean isExistingContact) throws CloneNotSupportedException {
        if(contactDetail != null) {
            final ContactQueryHttpResponse.ContactDetail selectedDetail = (ContactQueryHttpResponse.ContactDetail)contactDetail.clone();
            if(selectedDetail != null && isExistingContact && voiceMail != null) {
                String businessPhoneNum = voiceMail.getPhone();
                if(businessPhoneNum!= null)
                    businessPhoneNum = UIUtil.ConvertFormatStringToPhNum(businessPhoneNum.trim());
                else
                    businessPhoneNum = "";
                editExistingContact(selectedDetail, businessPhoneNum, new EditListener() {
                    @Override
                    public void doAfterComplete() {
                        addEditContact(selectedDetail, TAG);
                    }
                });
            }

        }
    }

    /**
     * <pre>
     * Puts the given number into the first empty phone field of the contact,
     * or asks the user which field to replace when all of them are filled.
     * </pre>
     * @param detail - contact to update.
     * @param businessPhoneNum - number to store in the contact.
     * @param listener - called once the number has been stored.
     * @return true if the popup for filled fields was shown.
     */
    public boolean editExistingContact(final ContactQueryHttpResponse.ContactDetail detail, final String businessPhoneNum, EditListener listener) {
        boolean ret = false;
        // An empty number changes nothing and the method returns false.
        if(businessPhoneNum.length() > 0) {
            // Fields are tried in the order home, office, other, mobile, and null or
            // whitespace-only counts as empty. For example, a contact with home filled and office
            // blank gets the number as its office number.
            if(detail.getContact_info_home() == null || (detail.getContact_info_home() != null && detail.getContact_info_home().trim().length() == 0)) {
                detail.setContact_info_home(businessPhoneNum);
                listener.doAfterComplete();
            }
            else if(detail.getContact_info_office() == null || (detail.getContact_info_office() != null && detail.getContact_info_office().trim().length() == 0)) {
                detail.setContact_info_office(businessPhoneNum);
                listener.doAfterComplete();
            }
            else if(detail.getContact_info_other() == null || (detail.getContact_info_other() != null && detail.getContact_info_other().trim().length() == 0)) {
                detail.setContact_info_other(businessPhoneNum);
                listener.doAfterComplete();
            }
            else if(detail.getContact_info_mobile() == null || (detail.getContact_info_mobile() != null && detail.getContact_info_mobile().trim().length() == 0)) {
                detail.setContact_info_mobile(businessPhoneNum);
                listener.doAfterComplete();
            }
            else {
                displayAllFieldFilledPopup(detail, businessPhoneNum, listener);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * This method is showing the alert popup in case of all field are fill for a existing number.
     * @param phoneNum - Contact detail number..
     */
    private void displayAllFieldFilledPopup(final ContactQueryHttpResponse.ContactDetail detail, final String phoneNum, EditListener listener) {
        // Full-width dialog built from the existingcontact_dialog layout; the buttons listed in
        // buttonId get this listener.
        final CustomDialog customDialog = new CustomDialog(this,ViewGroup.LayoutParams.MATCH_PARENT, R.layout.existingcontact_dialog,0);
        customDialog.setOnClickListener(new CustomDialogListener() {
            int[] buttonId = {
                    R.id.mobile,
                    R.id.home,
                    R.id.other,
                    R.id.office,
            };
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Each button overwrites its own field, runs the listener, then closes the dialog.
                // Any other id does nothing and leaves the dialog open.
                switch(id) {
                    case R.id.home:
                        detail.setContact_info_home(phoneNum);
                        listener.doAfterComplete();
                        customDialog.dismiss();
                        break;
                    case R.id.mobile:
                        detail.setContact_info_mobile(phoneNum);
                        listener.doAfterComplete();
                        customDialog.dismiss();
                        break;
                    case R.id.office:
                        detail.setContact_info_office(phoneNum);
                        listener.doAfterComplete();
                        customDialog.dismiss();
                        break;
                    case R.id.other:
                        detail.setContact_info_other(phoneNum);
                        listener.doAfterComplete();
                        customDialog.dismiss();
                        break;
                }

            }
            @Override
            public int[] getButtonIds() {
                return buttonId;
            }
        });
        customDialog.show();
    }

    /**
     * Closes this screen once a new contact has been created.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onRootFragmentOnSaveInstanceState(Bundle argOutState) {
        super.onRootFragmentOnSaveInstanceState(argOutState);   
        // The key "isAudtioIntiated" must match the one read in onViewStateRestored.
        if(argOutState != null)
            argOutState.putBoolean("isAudtioIntiated", isAudioInitiated);
    }
    
    @Override
    public void onViewStateRestored(Bundle saveBundle) {
        super.onViewStateRestored(saveBundle);
        // A null bundle leaves the flag as it is.
        if(saveBundle != null) {
            isAudioInitiated = saveBundle.getBoolean("isAudtioIntiated");
        }
    }
    
}
