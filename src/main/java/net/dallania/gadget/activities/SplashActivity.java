/*
 * Shows a launch screen for half a second, then opens the login screen and finishes. Before that
 * it starts a Wi-Fi connection helper, logs build and display details for diagnostics, and clears
 * a stored push-support preference. When the launcher fires while the app task already exists,
 * this duplicate instance finishes at once instead of starting a second login flow. onDestroy
 * cancels the delayed runnable so login is not started after the splash is gone.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.BHNUtil;
import net.dallania.gadget.utils.PrefsHelper;
import net.dallania.gadget.utils.WiFiUtils;

public class SplashActivity extends Activity
{
	private static final String TAG = "SplashActivity";
	// Splash screen timer
	private final int BHN_SPLASH_DISPLAY_PERIOD = 500;
	/**
	 * Created during construction on the main thread, so the posted runnable runs on the UI
	 * thread.
	 */
	private final Handler mSplashHandler = new Handler();
	private Runnable mSplashRunnable;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		BHNLog.d(TAG, "onCreate() -> starting");

		WiFiUtils.connectBrightHouse(this);
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm= (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);

		BHNLog.d(TAG, "onCreate() -> Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		BHNLog.d(TAG, "onCreate() -> Build.MANUFACTURER: " + Build.MANUFACTURER);
		BHNLog.d(TAG, "onCreate() -> Build.MODEL: " + Build.MODEL);
		BHNLog.d(TAG, "onCreate() -> Build.HARDWARE: " + Build.HARDWARE);
		BHNLog.d(TAG, "onCreate() -> Build.PRODUCT: " + Build.PRODUCT);
		BHNLog.d(TAG, "onCreate() -> Build.SERIAL: " + Build.SERIAL);
		BHNLog.d(TAG, "onCreate() -> device metrics density dpi: " + dm.densityDpi);
		BHNLog.d(TAG, "onCreate() -> device density scale: " + dm.density);
		BHNLog.d(TAG, "onCreate() -> device density class: " + BHNUtil.getDeviceDensity(this));
		BHNLog.d(TAG, "onCreate() -> device screen size: " + BHNUtil.getScreenSize(this));
		BHNLog.d(TAG, "onCreate() -> device screen layout size: " + BHNUtil.getScreenLayout(this));
		BHNLog.d(TAG, "onCreate() -> resolution (px): " + dm.widthPixels + "px x " + dm.heightPixels + "px");

		// API 13 and up report dp size directly; older versions derive it, e.g. 480 px wide at
		// density 1.5 gives (480 - 0.5) / 1.5 = 319.67, truncated to 319 dp.
		if ( Build.VERSION.SDK_INT >= 13)
		{
			// for Android 3.2 above
			BHNLog.d(TAG, "onCreateView() -> resolution (dp): " + getResources().getConfiguration().screenWidthDp + "dp x " + getResources().getConfiguration().screenHeightDp + "dp");
		}
		else
		{
			BHNLog.d(TAG, "onCreateView() -> resolution (dp): " + (int) ((dm.widthPixels - 0.5f) / dm.density) + "dp x " + (int) ((dm.heightPixels - 0.5f) / dm.density) + "dp");
		} 

		// A non-root instance started by a launcher MAIN intent means the app task already exists;
		// finishing here returns the user to it.
		if ( ! isTaskRoot() )
		{
			Intent intent = getIntent();
			String intentAction = intent.getAction();

			if ( intent.hasCategory( Intent.CATEGORY_LAUNCHER ) && Intent.ACTION_MAIN.equals( intentAction ) )
			{
				finish();
				return;
			}
		}

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_splash);

		PrefsHelper.clearGcmSupported();

		// Add a handler to show the splashscreen for time in
		// BHN_SPLASH_DISPLAY_PERIOD
		mSplashRunnable = new Runnable()
		{
			@Override
			public void run()
			{

				Intent loginIntent = new Intent(SplashActivity.this,
						LoginActivity.class);
				startActivity(loginIntent);
				SplashActivity.this.finish();
			}

		};
		mSplashHandler.postDelayed(mSplashRunnable, BHN_SPLASH_DISPLAY_PERIOD);

		BHNLog.d(TAG, "onCreate() -> ending");
	}

	@Override
	protected void onDestroy()
	{
		if ( mSplashRunnable != null )
		{
			// Cancels the pending login launch if the splash is destroyed before the delay ends;
			// after the early finish above the runnable is still null, so nothing is removed.
			mSplashHandler.removeCallbacks(mSplashRunnable);
		}
		super.onDestroy();
	}
}
