/*
 * Shows the app's build version and opens the help or licence page in DisplayWebContentActivity.
 * Each address comes from the login reply when it has one, and otherwise from a fallback.
 */
package net.dallania.gadget.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.ui.DisplayWebContentActivity;
import net.dallania.gadget.utils.UIUtil;

/**
 * The info page: app version, help and licence links.
 */
public class InfoPageActivity extends MPFragmentActivity implements OnClickListener {

	// Used while the login reply has given no address of its own
	private static final String HELP_URL = "https://eula.example/install-prod/help.html";
	private static final String EULA_URL = "https://eula.example/install-prod/eula.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before any content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_new_page);
	}

	@Override
	public void initComponent() {
		((TextView) findViewById(R.id.version)).setText(getString(R.string.version, LibUtils.buildVersion));
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.EULA).setOnClickListener(this);
		findViewById(R.id.Ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help:
			// Help falls back straight to HELP_URL when there is no login reply or the reply gives
			// no address.
			showPage(LibUtils.loginData != null ? LibUtils.loginData.getHelp_url() : null, HELP_URL);
			break;
		case R.id.EULA:
			String eulaURL = LibUtils.loginData != null ? LibUtils.loginData.getEula_url() : null;
			// The licence address is tried in three steps: the login reply, then the
			// "serverEulaUrl" preference, then EULA_URL.
			showPage(eulaURL != null ? eulaURL : UIUtil.getSharedPreferenceValue(this, "serverEulaUrl"), EULA_URL);
			break;
		case R.id.Ok:
			finish();
			break;
		default:
			break;
		}
	}

	private void showPage(String url, String defaultURL) {
		Intent intent = new Intent(this, DisplayWebContentActivity.class);
		// Null and empty addresses are both replaced by the default, so the web screen always gets
		// a non-empty address.
		intent.putExtra("launchURL", url != null && url.length() > 0 ? url : defaultURL);
		intent.putExtra("callerHeader", getString(R.string.info));
		startActivity(intent);
	}
}
