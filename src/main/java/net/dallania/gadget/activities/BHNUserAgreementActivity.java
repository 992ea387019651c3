/*
 * Shows an agreement page in a WebView with back and forward arrows plus Accept and Decline
 * buttons, and hands the user's choice back to the caller as the activity result. onCreate reads
 * the spinner type and URL from the launching intent and builds a non-cancelable loading dialog,
 * and initComponent later wires the buttons and loads the URL, or a fixed default when none was
 * passed. The inner WebViewClient shows that dialog when a page starts, hides it when the page
 * finishes or fails, and refreshes the arrow images. The mDestroyed flag stops those callbacks
 * from touching the dialog once onDestroy has run.
 */
package net.dallania.gadget.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.bhncontroller.util.Util;

public class BHNUserAgreementActivity extends MPFragmentActivity implements OnClickListener {

	WebView webView = null;

	private ImageButton prevViewButton;
	private ImageButton forwardViewButton;

	private Button decline = null;
	private Button accept = null;

	/**
	 * Not used for display here; it is copied unchanged into the result intent so the caller can
	 * match the answer to its request.
	 */
	private int spinnerType = 0;
	private String displayURL = null;

	private ProgressDialog mSpinner;
	 /**
	  * Set in onDestroy; WebView callbacks that arrive after that check it and do nothing.
	  */
	 private boolean mDestroyed;
	/**
	 * Held only so initComponent can pass it to restoreState once the WebView exists.
	 */
	private Bundle savedState;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_page);
		// The WebView exists only once the RootFragment has inflated info_page: initComponent restores it.
		savedState = savedInstanceState;

		/* Spinner type and URL to display, passed in by the caller */
		spinnerType = getIntent().getIntExtra("spinnerType",0);
		displayURL = getIntent().getStringExtra("displayURL");
		 mDestroyed = false;

		 mSpinner = new ProgressDialog(this);
		    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    mSpinner.setMessage("  Loading...            ");
		    mSpinner.setCancelable(false);
		    // The positive button acts as Cancel: it stops the current load, then steps back in
		    // history or closes the activity (see dismissDialog).
		    mSpinner.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
		    		webView.stopLoading();
					dismissDialog();
				}
			});
	}



	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initComponent() {

		decline = (Button) findViewById(R.id.bt_decline);
		accept = (Button) findViewById(R.id.bt_accept);

		decline.setOnClickListener(this);
		accept.setOnClickListener(this);

		prevViewButton = (ImageButton) findViewById(R.id.bt_previous);
		prevViewButton.setOnClickListener(this);
		forwardViewButton = (ImageButton) findViewById(R.id.bt_forward);
		forwardViewButton.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.userAgreement);
		if (webView != null) {
			if (savedState != null) {
				webView.restoreState(savedState);
			}
				WebSettings webSettings = webView.getSettings();
			if (webSettings != null) {
				webSettings.setJavaScriptEnabled(true);
			}
			// Every link is routed through infoWebClient, which keeps navigation inside this
			// WebView and drives the spinner and arrows.
			webView.setWebViewClient(new infoWebClient());

			if (displayURL != null) {
				webView.loadUrl(displayURL);
			} else {
				webView
						.loadUrl("https://eula.example/install-prod/eula.html");
			}
		}
		// Clears any progress dialog and loading bar still shown through Util once the page setup
		// is done.
		Util.dismissProgressDialog(rootFragment.getFragmentManager());
		Util.stopLoadingBar();
	}

	public class infoWebClient extends WebViewClient {
		@Override
		 public void onPageStarted(WebView view, String url, Bitmap favicon)
		 {
			  if (mDestroyed == false)
			  {
			  super.onPageStarted(view, url, favicon);

			  if(mSpinner != null)
			  mSpinner.show();
			  }
		 }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every link in this view instead of
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			 if (mDestroyed == false)
			  {
			  super.onPageFinished(view, url);
			if (mSpinner != null && mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
			// Arrow images follow the history: on the first page canGoBack is false, so the left
			// arrow shows its off image.
			if (webView.canGoBack()) {
				prevViewButton.setImageResource(R.drawable.arrow_left_on);
			} else {
				prevViewButton.setImageResource(R.drawable.arrow_left_off);
			}

			if (webView.canGoForward()) {
				forwardViewButton.setImageResource(R.drawable.arrow_right_on);
			} else {
				forwardViewButton.setImageResource(R.drawable.arrow_right_off);
			}
			  }
		}

 @Override
 public void onReceivedError(WebView view,int errorCode, String description, String failingUrl)
 {
  if (mDestroyed == false)
  {
  super.onReceivedError(view, errorCode, description, failingUrl);
  if(mSpinner != null)
   mSpinner.dismiss();
  }
 }
	}

	@Override
	public void onBackPressed() {
		// The dialog is dropped as well as dismissed, so pages loaded after this show no spinner.
		if( mSpinner != null  && mSpinner.isShowing() ) 
    	{     	
    		mSpinner.dismiss();
    		mSpinner=null;
    	}
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			webView.stopLoading();
		}
	}

	private void dismissDialog() {
		

		// With history, Cancel steps back one page and discards the spinner; with none, the whole
		// activity closes.
		if (webView != null && webView.canGoBack()) {
		    	mSpinner.dismiss();
		        mSpinner=null;
				webView.goBack();
		} else {
			finish();
		}

	}
	 @Override
	protected  void onDestroy()
	 {

	  super.onDestroy();
	  mDestroyed = true;

	 if (mSpinner != null && mSpinner.isShowing())
	 {
	  mSpinner.dismiss();
	 }

	 if ( webView != null )
	 {
	  // Stops any load still running before the reference is released.
	  webView.stopLoading();
	  webView = null;
	 }
	 }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the WebView history into the bundle that onCreate later receives and
			// initComponent restores.
			webView.saveState(outState);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_previous:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.bt_forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		// Decline and Accept both return result code 100 with the same spinnerType; only the
		// "accepted" boolean tells them apart.
		case R.id.bt_decline:{
			Intent result = new Intent();
			result.putExtra("spinnerType", spinnerType);
			result.putExtra("accepted", false);
			setResult(100, result);
			finish();
		}
		break;
		case R.id.bt_accept:{
			Intent result = new Intent();
			result.putExtra("spinnerType", spinnerType);
			result.putExtra("accepted", true);
			setResult(100, result);
			finish();
		}
		break;
		default:
			break;
		}
	}
}
