/*
 * Shows the page named by the "launchURL" extra in a WebView, with a header button labelled from
 * "callerHeader" and back/forward arrow buttons. MyWebViewClient keeps navigation inside the view.
 * It shows a shared, non-cancelable progress dialog when a page starts and dismisses it when the
 * page finishes or fails. It also switches the arrow images to match the history. Every client
 * callback checks mDestroyed so nothing touches the UI after onDestroy.
 */
package net.dallania.gadget.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.utils.BHNLog;

public class DisplayWebContentActivity extends Activity implements
        View.OnClickListener {
    private WebView webView;
    private ImageButton prevViewButton;
    private ImageButton forwardViewButton;
    private Button headerButton;
    private TextView headerLabelTV;
    private String url;
    private String pageHeader;
    /**
     * Set in onDestroy; WebView callbacks that arrive later see it and skip all UI work.
     */
    private boolean mDestroyed;

    private ProgressDialog mSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity may be requested to be NoTitle
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_display_web_content);
        mDestroyed = false;

        // One spinner is reused for every page load; once a back action sets it to null, later
        // loads show no spinner.
        mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("  Loading...            ");
        // Because the spinner cannot be cancelled, the Back key does not dismiss it, so its Cancel
        // button is the way out while loading.
        mSpinner.setCancelable(false);
        mSpinner.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   // Loading is stopped first, then dismissDialog either steps
                                   // back in history or closes the activity.
                                   DisplayWebContentActivity.this.webView.stopLoading();
                                   dismissDialog();
                               }
                           });

        initComponent();

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initComponent() {
        // Both values are read from the extras bundle, so the launching intent must carry extras.
        Bundle bundle = getIntent().getExtras();
        this.url = bundle.getString("launchURL");
        this.pageHeader = bundle.getString("callerHeader");
        headerLabelTV = (TextView) findViewById(R.id.lbl_head);
        headerLabelTV.setText("");
        headerButton = (Button) findViewById(R.id.back_button);
        headerButton.setText(pageHeader);
        headerButton.setOnClickListener(this);

        prevViewButton = (ImageButton) findViewById(R.id.bt_previous);
        prevViewButton.setOnClickListener(this);

        forwardViewButton = (ImageButton) findViewById(R.id.bt_forward);
        forwardViewButton.setOnClickListener(this);

        webView = (WebView) this.findViewById(R.id.wb_webview);
        // The client must be installed before loadUrl so the first page already drives the spinner
        // and the arrows.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Passing true also clears disk files, so each launch fetches the page fresh.
        webView.clearCache(true);
        this.webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The spinner is dismissed and dropped for good, so later page loads no longer show it.
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
            mSpinner = null;
        }
        // Back walks the web history first and leaves the activity only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            webView.stopLoading();
        }
    }

    private void dismissDialog() {
        // With history, the spinner is dismissed and one page is popped; without history, the
        // whole activity closes.
        if (webView != null && webView.canGoBack()) {
            mSpinner.dismiss();
            mSpinner = null;
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // The WebView is nulled after stopLoading so the destroyed view is no longer referenced.
        if (webView != null) {
            webView.stopLoading();
            webView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bt_previous :
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.bt_forward :
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            // Unlike the system Back key, the header button closes the activity at once, whatever
            // the web history.
            case R.id.back_button :
                finish();
                break;

            default :
                break;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        private static final String TAG = "MyWebViewClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load the link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!mDestroyed) {
                super.onPageStarted(view, url, favicon);
                if (mSpinner != null) {
                    mSpinner.show();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            BHNLog.d(TAG, "onPageFinished() -> url = " + url);
            // The arrow images follow the history after each page: after following one link, back
            // is "on" and forward "off"; after going back once, back is "off" and forward "on".
            if (!mDestroyed) {
                super.onPageFinished(view, url);
                if (mSpinner != null && mSpinner.isShowing()) {
                    mSpinner.dismiss();
                }
                if (webView.canGoBack()) {
                    prevViewButton
                            .setImageResource(R.drawable.arrow_left_on);
                } else {
                    prevViewButton
                            .setImageResource(R.drawable.arrow_left_off);
                }
                if (webView.canGoForward()) {
                    forwardViewButton
                            .setImageResource(R.drawable.arrow_right_on);
                } else {
                    forwardViewButton
                            .setImageResource(R.drawable.arrow_right_off);
                }
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            BHNLog.d(TAG, "onReceivedError() -> Error: description = "
                    + description);
            if (!mDestroyed) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On an error the spinner is dismissed even though no finish callback arrived.
                if (mSpinner != null) {
                    mSpinner.dismiss();
                }
            }
        }
    }

}
