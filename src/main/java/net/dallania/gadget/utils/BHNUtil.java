package net.dallania.gadget.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.dallania.android.BHN_EzGadget2.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import net.dallania.gadget.Application;
import net.dallania.gadget.BHNConstants;

/**
 * Miscellaneous Utility functions
 *
 */
public final class BHNUtil {
    private static final String TAG = "BHNUtil";

	/**
	 * These hold the last computed string and are overwritten by each getter call. They are shared
	 * across all callers.
	 */
	private static String strOrientation = null;
	private static String strDeviceDensity = null;
	private static String strScreenSize = null;
	// true if the user has logged in and validated, false otherwise
	private static boolean loggedInStatus = false;

	/**
	 * @return true if the user is logged in
	 */
	public static boolean getLoggedInStatus() {
		return loggedInStatus;
	}

	/**
	 * Set the logged-in status
	 * @param logged_in true if the user is logged in
	 */
	public static void setLoggedInStatus(boolean logged_in) {
		loggedInStatus = logged_in;
	}
	
	/**
	 * Routine to use to iterate through Intents for debugging.
	 * 
	 * @param intent_in Intent to iterate through
	 */
	public static void intentIterator(final Intent intent_in) {
		if (intent_in != null) {
            if (intent_in.getAction() != null) {
                BHNLog.d(TAG, "intentIterator() -> Action = " + intent_in.getAction());
            } else {
                BHNLog.d(TAG, "intentIterator() -> Action is NULL");
            }

			// Get the Intent Extras, if any
			if (intent_in.getExtras() != null) {
				Bundle bundle = intent_in.getExtras();

				// This re-check covers the second getExtras call, which is separate from the one
				// tested above.
				if (bundle != null) {
					for (String key : bundle.keySet()) {
						BHNLog.d(TAG, "intentIterator() -> Extras: [" + key + "] = " + bundle.get(key));
					}
				}
			} else {
                BHNLog.d(TAG, "intentIterator() -> Extras is NULL");
            }
		} else {
            BHNLog.d(TAG, "intentIterator() -> Intent is NULL");
        }
	}

	/**
	 * Get the Display Orientation code that Android has assigned to our Application
	 *	@param activity - will be passed the current Activity constant
	 * @return A String describing the Orientation
	 */
	public static String getOrientation(Activity activity) {
		// Any value not listed, such as the deprecated square orientation, maps to "Unknown".
		switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE: {
				strOrientation = "ORIENTATION_LANDSCAPE";
				break;
			}

			case Configuration.ORIENTATION_PORTRAIT: {
				strOrientation = "ORIENTATION_PORTRAIT";
				break;
			}

			case Configuration.ORIENTATION_UNDEFINED: {
				strOrientation = "ORIENTATION_UNDEFINED";
				break;
			}

			default: {
				strOrientation = "Unknown";
				break;
			}
		}

		return strOrientation;
	}

	/**
	 * Get a String describing the Display Density of the device
	 * @param activity The current Activity
	 * @return	A String describing the Display Density of the device
	 */
	public static String getDeviceDensity(Activity activity) {
		switch (activity.getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_TV: {
				strDeviceDensity = "DENSITY_TV";
				break;
			}

			case DisplayMetrics.DENSITY_400: {
				strDeviceDensity = "DENSITY_400";
				break;
			}

			case DisplayMetrics.DENSITY_HIGH: {
				strDeviceDensity = "HDPI";
				break;
			}

			case DisplayMetrics.DENSITY_LOW: {
				strDeviceDensity = "LDPI";
				break;
			}

			case DisplayMetrics.DENSITY_MEDIUM: {
				strDeviceDensity = "MDPI";
				break;
			}

			case DisplayMetrics.DENSITY_XHIGH: {
				strDeviceDensity = "XHDPI";
				break;
			}

			case DisplayMetrics.DENSITY_XXHIGH: {
				strDeviceDensity = "2XHDPI";
				break;
			}

			case DisplayMetrics.DENSITY_XXXHIGH: {
				strDeviceDensity = "3XHDPI";
				break;
			}

			default: {
				strDeviceDensity = "Unknown";
				break;
			}
		}

		// Any density not listed above maps to "Unknown".
		return strDeviceDensity;
	}

	/**
	 * Get a String describing the Screen Size
	 * @param activity The current Activity
	 * @return	A string describing the Screen Size
	 */
	public static String getScreenSize(Activity activity) {
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float width = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
		float height = Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;

		// Sizes are compared in dp, with the shorter side as width, so the bucket does not change
		// with orientation. Either dimension alone decides the bucket.
		if ((width > 720) || (height > 960)) {
			strScreenSize = "xlarge";
		} else if ((width > 480) || (height > 640)) {
			strScreenSize = "large";
		} else if ((width > 320) || (height > 470)) {
			strScreenSize = "normal";
		} else {
			strScreenSize = "small";
		}

		return strScreenSize;
	}

    /**
     * Get a String describing the Screen Layout
     * @param activity The current Activity
     * @return  A string describing the Screen Layout
     */
    public static String getScreenLayout(Activity activity) {
        int screen_layout = activity.getResources().getConfiguration().screenLayout;
        // The mask keeps only the size bits. Other screenLayout flags, such as long or layout
        // direction, do not affect the result.
        int screen_type = screen_layout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String strScreenLayout;

        switch (screen_type) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                strScreenLayout = "SCREENLAYOUT_SIZE_LARGE";
                break;
            }

            case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
                strScreenLayout = "SCREENLAYOUT_SIZE_NORMAL";
                break;
            }

            case Configuration.SCREENLAYOUT_SIZE_SMALL: {
                strScreenLayout = "SCREENLAYOUT_SIZE_SMALL";
                break;
            }

            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED: {
                strScreenLayout = "SCREENLAYOUT_SIZE_UNDEFINED";
                break;
            }

            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                strScreenLayout = "SCREENLAYOUT_SIZE_XLARGE";
                break;
            }

            default: {
                strScreenLayout = "UNKNOWN";
                break;
            }
        }

        return strScreenLayout;
    }

	/**
	 * Determine if Amazon ADM is supported on this device
	 * @return	True if ADM support available, false otherwise
	 */
	public static boolean isAdmSupported() {
		boolean bADMsupported = false;

		// The manufacturer check is exact and case-sensitive. Class.forName runs only on matching
		// devices and confirms the ADM library is present at runtime. If it is missing,
		// ClassNotFoundException is caught and the result stays false.
		if (Build.MANUFACTURER.equals("Amazon")) {
			try {
				Class.forName("com.amazon.device.messaging.ADM");

				// This will only get run if the above Class existed,
				// we won't make it here unless the above class was found
				bADMsupported = true;
			}
			catch (Exception e) {
                BHNLog.e(TAG, "isAdmSupported() -> caught exception: " + e.getMessage());
			}
		}

		return bADMsupported;
	}

	/**
	 * Helper method to register for Push Notifications with ADM
	 * if it's not already done, otherwise output that it is.
	 *
	 * @param	context Context
	 */
	public static void registerForAdm(final Context context) {
        BHNLog.d(TAG, "registerForAdm() -> starting");

		// This touches the ADM library directly. On devices without it the class cannot load, so
		// isAdmSupported should be true before this is called.
		final ADM adm = new ADM(context);

		if (adm.isSupported()) {
			// This is also what retrieves the registrationId
			final String strRegistrationId = adm.getRegistrationId();

			if (strRegistrationId == null) {
                BHNLog.i(TAG, "registerForAdm() -> adm.getRegistrationId() == null,  calling adm.startRegister()");
				// startRegister only begins registration, and no token is stored on this path. An
				// existing id is stored again as the push token on every call.
				adm.startRegister();
			} else {
                BHNLog.i(TAG, "registerForAdm() -> already registered: " + strRegistrationId);
                BHNLog.i(TAG, "registerForAdm() -> storing registrationId in SharedPreferences");
				PrefsHelper.setPushToken(strRegistrationId);
			}
		}

        BHNLog.d(TAG, "registerForAdm() -> ending");
	}

	/**
	 * Has the Device got GCM Support
	 *
	 * @return	TRUE if GCM Supported, FALSE otherwise
	 */
	public static boolean isGcmSupported () {
		BHNLog.d(TAG, "isGcmSupported() -> starting");

		// A cached true skips the Play Services check entirely, so once true is stored this method
		// never checks again. A cached false is checked again on every call, and that result, true
		// or false, is written back.
		boolean bGcmSupported = PrefsHelper.getGcmSupported();

		if (!bGcmSupported) {
            BHNLog.d(TAG, "isGcmSupported() -> GCM not supported in Prefs");

			final int nGpsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Application.getAppContext());

			bGcmSupported = (nGpsStatus == ConnectionResult.SUCCESS);
            BHNLog.d(TAG, "isGcmSupported() -> GCM supported? " + (bGcmSupported ? "YES" : "NO"));
			PrefsHelper.setGcmSupported(bGcmSupported);

		}

        BHNLog.d(TAG, "isGcmSupported() -> returning gcmSupported = " + (bGcmSupported ? "TRUE" : "FALSE"));
		return bGcmSupported;
	}

	/**
	 * Has the Device got GCM Support
     * Overloaded version: this one prompts the user, or shows a Toast, if Play Services are not available
	 *
	 * @param	context Activity used to show the prompt
	 * @return	TRUE if GCM Supported, FALSE otherwise
	 */
	public static boolean isGcmSupported (final Activity context) {
		BHNLog.d(TAG, "isGcmSupported(Activity) -> starting");
		// Unlike the no-argument version, this one writes to Prefs only when the result is true,
		// so a failure is checked again, and may prompt again, on the next call.
		boolean bGcmSupported = PrefsHelper.getGcmSupported();

		if (!bGcmSupported) {
            BHNLog.d(TAG, "isGcmSupported(Activity) -> GCM Support not in Prefs");

			final int nGpsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

			bGcmSupported = (nGpsStatus == ConnectionResult.SUCCESS);

			if (!bGcmSupported) {
                BHNLog.d(TAG, "isGcmSupported(Activity) -> GCM Not Supported");

				// Does the user have to update GCM?
				if (GooglePlayServicesUtil.isUserRecoverableError(nGpsStatus)) {
                    BHNLog.d(TAG, "isGcmSupported(Activity) -> GCM Error is User Recoverable, showing dialog");

					String strMessage = "";
					String strTitle = "";

					DialogInterface.OnClickListener oclPositiveListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
                                BHNLog.d(TAG, "onCreate() -> which: " + which);

								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
                                        BHNLog.d(TAG, "onCreate() -> BUTTON_NEGATIVE");
                                        Toast.makeText(context, context.getString(R.string.play_svc_toast), Toast.LENGTH_LONG).show();
										break;

									case DialogInterface.BUTTON_POSITIVE:
                                        BHNLog.d(TAG, "onCreate() -> BUTTON_POSITIVE");
                                        installPlayStoreServices(context);
										break;

									case DialogInterface.BUTTON_NEUTRAL:
									default:
										break;
								}
							} // onClick()
						};

					boolean bShowDialog = false;

					// Does the user have to UPDATE the GCM services?
					if (nGpsStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
						strMessage = context.getString(R.string.play_svc_msg_update);
						strTitle = context.getString(R.string.play_svc_title_update);
						bShowDialog = true;
					}
					// Does the user have to INSTALL the GCM services?
					else if (nGpsStatus == ConnectionResult.SERVICE_MISSING) {
						strMessage = context.getString(R.string.play_svc_msg_install);
						strTitle = context.getString(R.string.play_svc_title_install);
						bShowDialog = true;
					}
					// Does the user have to ENABLE the GCM services?
					else if (nGpsStatus == ConnectionResult.SERVICE_DISABLED) {
                        BHNLog.d(TAG, "isGcmSupported(Activity) -> GPS Disabled");

						strMessage = context.getString(R.string.play_svc_msg_enable);
						strTitle = context.getString(R.string.play_svc_title_enable);

						// Different listener when the user only has to Enable Play Services
						oclPositiveListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
                                BHNLog.d(TAG, "onCreate() -> which: " + which);

								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
                                        BHNLog.d(TAG, "onCreate() -> BUTTON_NEGATIVE");
                                        Toast.makeText(context, context.getString(R.string.play_svc_toast), Toast.LENGTH_LONG).show();
										break;

									case DialogInterface.BUTTON_POSITIVE:
                                        BHNLog.d(TAG, "onCreate() -> BUTTON_POSITIVE");
                                        openApplicationSettings(context, "com.google.android.gms");
										break;

									case DialogInterface.BUTTON_NEUTRAL:
									default:
										break;
								}
							}
						};

						bShowDialog = true;
					}

					// Only update-required, missing and disabled statuses get a dialog. Any other
					// recoverable status falls through to the Toast.
					if (bShowDialog) {
						UIUtil.showCustomDialog(
							context,
							strMessage,
							strTitle,
							"Yes",
							"No",
							null,
							0,
							oclPositiveListener,
							false
						);
					} else {
                        // catch-all, if we didn't handle it above
                        BHNLog.d(TAG, "isGcmSupported(Activity) -> not showing dialog, showing Toast");
                        Toast.makeText(context, context.getString(R.string.play_svc_toast), Toast.LENGTH_LONG).show();
                    }
				} else {
					// Error is not User Recoverable, so just show a Toast
                    BHNLog.d(TAG, "isGcmSupported(Activity) -> GCM Error is NOT User Recoverable, showing Toast");
					Toast.makeText(context, context.getString(R.string.play_svc_toast), Toast.LENGTH_LONG).show();
				}
			} else {
                BHNLog.d(TAG, "isGcmSupported(Activity) -> GCM is Supported, updating Prefs");
				PrefsHelper.setGcmSupported(bGcmSupported);
			}
		}

        BHNLog.d(TAG, "isGcmSupported(Activity) -> returning gcmSupported = " + (bGcmSupported ? "TRUE" : "FALSE"));
		// The return value reflects only the check made before any dialog. Installing or enabling
		// Play Services from the prompt does not change what this call returns.
		return bGcmSupported;
	}

	/**
	 * Helper method to register for Push Notifications with GCM
     * by running the IID registration Task.
	 *
	 * @param	context Context
	 */
	public static void registerForGcm(final Context context) {
        BHNLog.d(TAG, "registerForGcm() -> starting");

		// A new task is built on each call because an AsyncTask instance can run only once. The
		// execute call is made on the UI thread, as AsyncTask requires.
		final IidRegisterAsyncTask registerTask = new IidRegisterAsyncTask(context);

        BHNLog.d(TAG, "registerForGcm() -> calling registerTask.execute()");
		registerTask.execute(context);

        BHNLog.d(TAG, "registerForGcm() -> ending");
	}

	/**
	 * Helper method to Unregister from Push Notifications with GCM
     * by running the IID unregistration Task.
	 *
	 * @param	context Context
	 */
	public static void unregisterForGcm(final Context context) {
        BHNLog.d(TAG, "unregisterForGcm() -> starting");

		final IidUnregisterAsyncTask unregisterTask = new IidUnregisterAsyncTask(context);

        BHNLog.d(TAG, "unregisterForGcm() -> calling unregisterTask.execute()");
		unregisterTask.execute(context);

        BHNLog.d(TAG, "unregisterForGcm() -> ending");
	}

	/**
	 * Get a device unique identifier for Push Notification registration
	 * @return	String representation of the device unique identifier
	 */
	public static String getDeviceId() {
        BHNLog.d(TAG, "getDeviceId() -> starting");

		final Context context = Application.getAppContext();

		// tm.getDeviceId needs the phone-state permission. It returns null on devices without
		// telephony, which triggers the ANDROID_ID fallback.
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId = null;

		if (tm != null) {
			deviceId = tm.getDeviceId();
		}

		if (deviceId == null) {
            // the device has no telephone service (a tablet or something),
            // or it's messed up, so let's get the Android ID
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

        BHNLog.d(TAG, "getDeviceId() -> returning" + deviceId);
		// This can still be null if ANDROID_ID is also unavailable.
		return deviceId;
	}

	/**
	 * Install the GCM Play Services via the Play Store or Android Market
     *
	 * @param context The calling Activity
	 */
	public static void installPlayStoreServices(final Activity context) {
		final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);

		playStoreIntent.setData(Uri.parse("market://details?id=com.google.android.gms"));

		// The result comes back to the Activity's onActivityResult with request code 101. Without
		// an app that handles market: links, startActivityForResult throws
		// ActivityNotFoundException.
		context.startActivityForResult(playStoreIntent, 101);
	}

    /**
     * Open up the specified package in Application Settings
     *
     * @param context The calling Activity
     * @param strPkgName The string name of the Package, e.g. "com.google.android.gms"
     */
    public static void openApplicationSettings(final Activity context, final String strPkgName) {
        // Check the SDK version and use the correct Settings panel according to it.
        if (Build.VERSION.SDK_INT >= 9) {
            final Uri packageURI = Uri.parse("package:" + strPkgName);
            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            context.startActivity(intent);
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            final String strAppDetailsClass = "com.android.settings.InstalledAppDetails";

            intent.setClassName("com.android.settings", strAppDetailsClass);
            // The package name is set under both extra keys, so whichever key the older settings
            // screen reads finds it.
            intent.putExtra("com.android.settings.ApplicationPkgName", strPkgName);
            intent.putExtra("pkg", strPkgName);
            context.startActivity(intent);

        }
    }

    /**
     * Show the configuration dialog for Secure WiFi
     *
     * @param activity The calling Activity
     */
    public static void showSecureWifiDialog (final Activity activity) {
        BHNLog.d(TAG, "showSecureWifiDialog() -> starting");

        // The dialog appears only while the feature constant is on and the "shown" preference is
        // still false.
        if (BHNConstants.useSecureWifi && !PrefsHelper.getUseSecureWifiDialogShown()) {
            final String message = activity.getString(R.string.wifi_dialog_message);
            final String title = activity.getString(R.string.wifi_dialog_title);
            final AlertDialog.Builder settingsDialog = new AlertDialog.Builder(activity, R.style.bhn_dialog_theme);
            final View wifiFragmentView = activity.getLayoutInflater().inflate(R.layout.settings_secure_wifi_fragment, null);

            settingsDialog.setView(wifiFragmentView);
            final Dialog dialog = settingsDialog.create();

            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view_in) {
                    BHNLog.d(TAG, "onClick() -> View: " + activity.getResources().getResourceEntryName(view_in.getId()));

                    switch (view_in.getId()) {
                        case R.id.installProfileButton: {
                            BHNLog.d(TAG, "showSecureWifiDialog() -> enabling Secure WiFi");
                            PrefsHelper.setUseSecureWifi(true);

                            BHNLog.d(TAG, "showSecureWifiDialog() -> calling WiFiUtils.connectBrightHouse(activity)");
                            WiFiUtils.connectBrightHouse(activity);

                            break;
                        }

                        case R.id.noThanksButton: {
                            break;
                        }
                    }

                    // Both buttons close the dialog, and any other clicked view id does too. Only
                    // the install button changes settings first.
                    dialog.dismiss();
                }
            };

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface shownDialogInterface_in) {
                    final Dialog shownDialog = (Dialog) shownDialogInterface_in;

                    // This replaces the view set on the builder with a fresh copy of the same
                    // layout. Every view below is therefore looked up on shownDialog after this
                    // call; views from wifiFragmentView would no longer be on screen.
                    shownDialog.setContentView(R.layout.settings_secure_wifi_fragment);

                    final TextView textTitle = (TextView) shownDialog.findViewById(R.id.dialogTitle);
                    textTitle.setText(title);

                    final TextView textMessage = (TextView) shownDialog.findViewById(R.id.dialogMessage);
                    textMessage.setAutoLinkMask(Linkify.WEB_URLS);
                    textMessage.setText("\n" + message + "\n");

                    // The window is resized after the content is set, so the full-screen size
                    // applies to the replaced layout.
                    shownDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    final Button noThanksButton = (Button) shownDialog.findViewById(R.id.noThanksButton);
                    final Button installProfileButton = (Button) shownDialog.findViewById(R.id.installProfileButton);
                    final CheckBox doNotShowCheckBox = (CheckBox) shownDialog.findViewById(R.id.doNotShowCheckBox);

                    noThanksButton.setOnClickListener(listener);
                    installProfileButton.setOnClickListener(listener);

                    doNotShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView_in, final boolean bChecked_in) {
                            BHNLog.d(TAG, "onCheckedChanged() -> buttonView: " + activity.getResources().getResourceEntryName(buttonView_in.getId()));

                            switch (buttonView_in.getId()) {
                                case R.id.doNotShowCheckBox: {
                                    PrefsHelper.setUseSecureWifiDialogShown(bChecked_in);
                                    break;
                                }
                            }
                        }
                    });
                    // Checking the box after its listener is attached fires that listener, so
                    // showing the dialog already stores the "shown" flag as true. The dialog does
                    // not return unless the user unchecks the box before closing it.
                    doNotShowCheckBox.setChecked(true);
                }
            });

            // Touches outside do not close the dialog, but the back key still can because
            // setCancelable is left at its default.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOwnerActivity(activity);

            // A dialog shown for a finishing Activity has no valid window to attach to, so it is
            // skipped.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }

        BHNLog.d(TAG, "showSecureWifiDialog() -> ending");
    }
}
