/*
 * Hosts the recent calls, contacts, voicemail and text messages fragments behind a row of tab
 * views. initComponent finds the tab row and builds a Handler. initBHNTab then labels each tab,
 * numbers it by position and selects the tab named by the "tab_selector" extra. Selecting a tab
 * adds or reattaches its fragment and detaches the others. Activity results reach a fragment by
 * request code, and during a configuration change they are held in requestCode, resultCode and
 * data until initBHNTab replays them. Handler messages go to the text messages fragment, and one
 * code shows an error dialog that leads back to login.
 */
package net.dallania.gadget.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LoginPageController;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

public class BHNTabActivity extends MPFragmentActivity implements OnClickListener, DisplayListener, Handler.Callback {

	static final String TAG = "BHNTabActivity";
	private ArrayList<TabContent> tabItemList;
	/**
	 * Static, so it stays set across instances; setSelection relies on its children having ids
	 * equal to their positions.
	 */
	public static ViewGroup tabVG;
	/**
	 * Index of the selected tab: set from the intent, updated by onClick and saved under
	 * "TabSelected".
	 */
	private int tabIdx;

	Handler handler;

	/**
	 * True from onFragmentConfigurationChanged until callOnActivityCheck clears it; while it is
	 * true, results other than code 100 are buffered.
	 */
	private boolean mFragmentConfigurationChanged;
	private int requestCode, resultCode;
	private Intent data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bhn_main_tab);

		// Defaults to 0, the recent calls tab.
		tabIdx = getIntent().getIntExtra("tab_selector", 0);
	}

	@Override
	public void initComponent() {
		tabVG = (ViewGroup) findViewById(R.id.griditem);
		handler = new Handler(this);

		initBHNTab();
	}

	private void initBHNTab() {
		BHNLog.d(TAG, "initBHNTab() -> starting");
		// The list and its fragments are built once per instance, so a later call reuses the same
		// fragment objects.
		if (tabItemList == null) {
			tabItemList = new ArrayList<TabContent>();
			Fragment f1 = new RecentCallsListFragment();
			Fragment f2 = new ContactsListFragment();
			Fragment f3 = new VoiceMailListFragment();
			Fragment f4 = new TextMessagesListFragment();
			tabItemList.add(new TabContent("RecentCalls", R.drawable.recent_tab_selector, f1, getString(R.string.recents)));
			tabItemList.add(new TabContent("Contacts", R.drawable.contact_tab_selector, f2, getString(R.string.settingcontacts)));
			tabItemList.add(new TabContent("VoiceMail", R.drawable.voicemail_tab_selector, f3, getString(R.string.voicemail)));
			tabItemList.add(new TabContent("Text Messages", R.drawable.sms_tab_selector, f4, getString(R.string.textMessages)));

		}

		// Each child's id becomes its index, matching the order of tabItemList; tabItemList.get(i)
		// needs no more children than the list's four entries.
		for (int i = 0; i < tabVG.getChildCount(); i++) {
			View view = tabVG.getChildAt(i);
			view.setId(i);
			view.setOnClickListener(this);
			TextView textView = (TextView) view.findViewById(R.id.tab_item);
			if (textView != null) {
                BHNLog.d(TAG, "initBHNTab() -> setting textView text");
				textView.setText(tabItemList.get(i).tabName);

				BHNLog.d(TAG, "initBHNTab() -> setting textView image");
				textView.setCompoundDrawablesWithIntrinsicBounds(0, tabItemList.get(i).drawableId, 0, 0);
			}
			else {
                BHNLog.d(TAG, "initBHNTab() -> textView is NULL");
            }
		}
		// The non-click path performs a click, which goes through onClick to show the fragment and
		// store tabIdx.
		setSelection(tabIdx, false);
		callOnActivityCheck();
        BHNLog.d(TAG, "initBHNTab() -> ending");
	}

	private void callOnActivityCheck() {
		// The flag is cleared first so that the replayed result is dispatched rather than buffered
		// again. Any buffered result with a positive request code is replayed, whatever its result
		// code.
		mFragmentConfigurationChanged = false;
		if (requestCode > 0) {
			onActivityResult(requestCode, resultCode, data);
			// Clearing the stored values keeps the same result from being replayed twice.
			requestCode = resultCode = 0;
			data = null;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt("TabSelected", tabIdx);
		}
		super.onSaveInstanceState(outState);

	}

	@Override
	public boolean onFragmentConfigurationChanged(Configuration newConfig) {
		// Results arriving from now on are buffered instead of being sent to fragments that are
		// being removed.
		mFragmentConfigurationChanged = true;
		removeAllFragments();
		setContentView(R.layout.bhn_main_tab);
		return true;
	}

	private void removeAllFragments() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabItemList.size(); i++) {
			TabContent content = (TabContent) tabItemList.get(i);

			// Only fragments attached to an activity have their state saved and are removed;
			// setSelection applies that state when it adds the fragment again.
			if (content.fragment != null && content.fragment.getActivity() != null) {
				content.setSavedState(getSupportFragmentManager().saveFragmentInstanceState(content.fragment));
				transaction.remove(content.fragment);
			}
		}
		// Allowing state loss keeps the commit from throwing if the activity state has already
		// been saved.
		transaction.commitAllowingStateLoss();
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		// A missing key reads as 0; selection goes through performClick, which also updates
		// tabIdx.
		int idx = savedInstanceState.getInt("TabSelected");
		setSelection(idx, false);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 carries a EULA answer. "accepted" defaults to true and "spinnerType" to 0. An
		// accepted answer runs the EULA change query if one is pending, and a refusal logs the
		// user out.
		if (requestCode == 100) {
			if (data != null) {
				int spinnerType = data.getIntExtra("spinnerType", 0);
				boolean accepted = data.getBooleanExtra("accepted", true);
				// Moves the text message refresh time 60000 ms of uptime ahead.
				Util.timeTextMessageRefreshed = SystemClock.uptimeMillis() + 60000;
				if (accepted) {
					Util.spinnerType = spinnerType;
					if (UIUtil.eulaQuery != null) {
						Util.StartLoadingBarActivity(this, R.string.loading, true);
						LoginPageController controller = (LoginPageController) DataController
										.getControllerService("loginpagecontroller");
						controller.doEulaChangeQuery(this, UIUtil.eulaQuery.getPreReleaseEulaVersion(),
										"rightpanel");
					}
				} else {
					showLoginPage();
				}
			}

		} else if (mFragmentConfigurationChanged) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		} else {
			Fragment f;
			// Codes above 65536 are reduced to their remainder, e.g. 65536 + 4444 = 69980 becomes
			// 4444; a code of exactly 65536 stays as is and matches no case.
			if (requestCode > 65536) {
				requestCode = requestCode % 65536;
			}

			// 1111 and 2222 go to contacts, 4444 to recent calls and 5555 to voicemail; any other
			// code is dropped.
			switch (requestCode) {
			case 1111:
			case 2222:
				f = tabItemList.get(1).fragment;
				f.onActivityResult(requestCode, resultCode, data);
				break;
			case 4444:
				f = tabItemList.get(0).fragment;
				f.onActivityResult(requestCode, resultCode, data);
				break;
			case 5555:
				f = tabItemList.get(2).fragment;
				f.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
        BHNLog.d(TAG, "onClick() -> starting");
        BHNLog.d(TAG, "onClick() -> View: " + view.getTag());

		int id = view.getId();
        BHNLog.d(TAG, "onClick() -> id = " + id);

		// The id is the tab position set in initBHNTab.
		setSelection(id, true);
		tabIdx = id;

        BHNLog.d(TAG, "onClick() -> ending");

	}

	/**
	 * Selects only the view whose id equals idx and detaches every other tab's fragment found by
	 * its tag. With clickEvent false the chosen view is clicked, which calls back here with true.
	 * With true its fragment is added under its tab name, with any saved state, or reattached if
	 * the manager already has it.
	 */
	private void setSelection(int idx, boolean clickEvent) {
		for (int i = 0; i < tabVG.getChildCount(); i++) {
			View view = tabVG.getChildAt(i);
			if (view.getId() == idx) {
				view.setSelected(true);
				if (!clickEvent) {
					view.performClick(); // trigger onclick
				} else {
					TabContent content = tabItemList.get(i);
					if (content.fragment != null) {
						String tag = content.tabName;
						Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
						if (f == null) {
							FragmentTransaction t = getSupportFragmentManager().beginTransaction();
							if (content.mSaveState != null) {
								content.fragment.setInitialSavedState(content.mSaveState);
								// The saved state is applied only once; later selections reattach
								// the same instance.
								content.setSavedState(null);
							}
							t.add(R.id.tabcontent, content.fragment, tag);
							t.commitAllowingStateLoss();
						} else {
							FragmentTransaction t = getSupportFragmentManager().beginTransaction();
							t.attach(f);
							t.commitAllowingStateLoss();
						}
					}
				}
			} else {
				view.setSelected(false);
				if (tabItemList.get(i).fragment != null) {
					String tag = tabItemList.get(i).tabName;
					Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
					if (f != null) {
						FragmentTransaction t = getSupportFragmentManager().beginTransaction();
						t.detach(f);
						t.commitAllowingStateLoss();
					}

				}
			}
		}
	}

	/**
	 * Per-tab data: the fragment, its icon and label, and the state saved when the fragment was
	 * removed. The label doubles as the fragment tag.
	 */
	class TabContent {
		String id; // may be removed if not necessary
		int drawableId;
		Fragment fragment;
		String tabName;
		Fragment.SavedState mSaveState;

		public TabContent(String id, int drawableId, Fragment fragment, String tabName) {
			this.id = id;
			this.drawableId = drawableId;
			this.fragment = fragment;
			this.tabName = tabName;
		}

		public void setSavedState(Fragment.SavedState mSaveState) {
			this.mSaveState = mSaveState;
		}

		public Fragment.SavedState getSavedState() {
			return mSaveState;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Codes 138, 143, 135 and 141 go to the fourth tab's fragment, but only while
		// TextMessagesListFragment reports a live instance; 145 shows an error dialog whose OK
		// logs out; other codes are ignored.
		int displayId = msg.what;
		switch (displayId) {
		case 138:
		case 143:
		case 135:
		case 141:

			if (tabItemList != null) {
				Fragment f = tabItemList.get(3).fragment;
				TextMessagesListFragment instance = TextMessagesListFragment.getInstance();

				if (instance != null) {
					((TextMessagesListFragment) f).handleMessage(msg);
				}
			}

			break;
		case 145:
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showLoginPage();
				}
			};
			UIUtil.showCustomDialog(this, getString(R.string.error_9000), "Error", null, "OK", 0, clickListener, false);
			break;
		default:
			break;
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	@Override
	public Handler getDisplayHandler() {
		return handler;
	}

	@Override
	public void updateCommonData(int type) {

		// The lookup uses the text messages label, which setSelection uses as that fragment's tag.
		Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.textMessages));
		// Forward the update to the text messages fragment if it listens for display updates.
		if (f != null && f instanceof DisplayListener)
			((DisplayListener) f).updateCommonData(type);
	}

	private void showLoginPage() {
		// Clears all shared data, reopens login with CLEAR_TOP and the
		// "is_user_logged_out_unregister" extra set to 1, then finishes this screen.
		DataController.cleanupAllData();
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("is_user_logged_out_unregister", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}
