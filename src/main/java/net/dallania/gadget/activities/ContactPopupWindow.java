/*
 * Shows contacts in a cached PopupWindow on one of two paths. The no-adapter path builds a list
 * from the landing page controller's contacts and hands a tapped contact to the hosting activity's
 * editContact. The adapter path wraps a caller-supplied adapter for SMS composing, with Done and
 * keyboard buttons, and rebuilds the window only when the outside-touch setting changes. Each path
 * builds its window on first use, and later calls on that path reuse it. The update methods need a
 * window that a display call has already built.
 */
package net.dallania.gadget.activities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/*
 * Shows the contact list in a popup window, either for picking an existing
 * contact to edit or for choosing recipients while composing an SMS.
 */
public class ContactPopupWindow {

	String TAG = "ContactPopupWindow";

	private PopupWindow popupWindow;
	/**
	 * Set to true only inside the compose path's UI-thread runnable and cleared by dimissWindow,
	 * so it can differ from what the window itself reports through isShowing.
	 */
	private boolean popupShown;
	/**
	 * Outside-touch value the compose popup was last built with; it starts false.
	 */
	private boolean lastOutSideTouch;
	private int popUpWindowHeight = 500;
	private int popUpWindowWidth = 500;
	/**
	 * Content view of the compose popup; the contact-edit path inflates into a local view and
	 * never sets this field.
	 */
	private View popupView = null;
	/**
	 * The fragment's current activity decides which screen, if any, handles list and button
	 * clicks.
	 */
	private Fragment mFragment;

	private Context mContext;

	/**
	 * Position and size used by the compose path; they stay zero until the seven-argument overload
	 * stores them, and keep their values for later calls.
	 */
	private int xPosition = 0, yPosition = 0, windowHeight = 0, windowWidth = 0;

	public ContactPopupWindow(Context context, Fragment fragment) {
		mContext = context;
		mFragment = fragment;
	}

	/**
	 * Returns without showing anything when the context, the controller or the contact list is
	 * missing or empty. After the first build, later calls only show the cached window again,
	 * keeping the adapter made from the first snapshot.
	 */
	public void displayPopupContactList(final View placeHolderView) {
		BHNLog.d(TAG, "displayPopupContactList() -> starting");
		if (mContext == null) {
			return;
		}

		// The controller is fetched from the DataController registry by its string key, and the
		// cast assumes that key maps to a LandingPageController.
		LandingPageController controller = (LandingPageController) DataController
				.getControllerService("landingpagecontroller");
		if (controller == null) {
			return;
		}

		ArrayList<ContactDetail> contactList = controller.getContactDetails();

		// if we don't have any contact list yet or no contact list return
		// immediately
		if (contactList == null || contactList.size() == 0) {
			return;
		}

		// if the popupWindow is null => create it
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(
					R.layout.popup_contactlist_existingcontact, null);
			if (popupView != null) {
				// construct the listview
				final ListView listview = (ListView) popupView
						.findViewById(R.id.ListView);

				if (listview != null) {

					// Create adapter on a copy: the observer clears its adapters, which must not
					// empty the controller's own contact list.
					final CommonAdapter<ContactDetail> adapter = new CommonAdapter<ContactDetail>(
							mContext, 0, new ArrayList<ContactDetail>(contactList),
							"ContactPopupWindow_ContactDetail");
					controller.getContactDetailObserver().registerAdapter(
							adapter);

					adapter
							.setAdapterListener(new AdapterListener<ContactDetail>() {

								private LayoutInflater mInflater;

								// With only one view type, every row comes from the same item
								// layout.
								@Override
								public int getItemViewType(ContactDetail t,
										int position) {
									// return the default view type.
									return 0;
								}

								// Assumes the row layout's root is a TextView; any other root
								// would fail this cast.
								@Override
								public View fillViewData(View view,
										ContactDetail t, int position) {
									((TextView) view).setText(UIUtil
											.getDisplayName(t));
									return view;
								}

								@Override
								public View createAndFillView(ContactDetail t,
										int position) {

									// The inflater is looked up once, on the first row, and reused
									// for every row after it.
									if (mInflater == null) {
										mInflater = (LayoutInflater) mContext
												.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									}

									// Passing the list as parent with attachToRoot false gives the
									// row ListView layout params without adding it; the list
									// attaches rows itself.
									View view = mInflater
											.inflate(
													R.layout.popup_contactlistitem_existingcontact,
													listview, false);
									fillViewData(view, t, position);
									return view;
								}

								@Override
								public void updateViewData(
										CommonAdapter<ContactDetail> adapter) {

								}
							});

					// Set listener
					listview
							.setOnItemClickListener(new ListView.OnItemClickListener() {
								// Host activities are tried in a fixed order, and the first match
								// gets editContact with true. A CloneNotSupportedException only
								// prints its stack trace, and an unmatched host still reaches the
								// dismiss below.
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// call edit contact on data
									ContactDetail contactDetail = (ContactDetail) parent
											.getItemAtPosition(position);
									if (contactDetail != null) {
										if (mFragment.getActivity() instanceof BusinessSearchResultDetail) {
											BusinessSearchResultDetail activity = (BusinessSearchResultDetail) mFragment
													.getActivity();
										
											try {
												activity.editContact(contactDetail,
														true);
											} catch (CloneNotSupportedException e) {
												e.printStackTrace();
											}
											
										} else if (mFragment.getActivity() instanceof VoiceMailDetailActivity) {
											VoiceMailDetailActivity activity = (VoiceMailDetailActivity) mFragment
													.getActivity();
										
											try {
												activity.editContact(contactDetail,
														true);
											} catch (CloneNotSupportedException e) {
												e.printStackTrace();
											}
											
										}  else if (mFragment.getActivity() instanceof CallDetailActivity) {
											CallDetailActivity activity = (CallDetailActivity) mFragment
													.getActivity();
										
											try {
												activity.editContact(contactDetail,
														true);
											} catch (CloneNotSupportedException e) {
												e.printStackTrace();
											}
											
										} else if (mFragment.getActivity() instanceof MessagesListActivity) {
											MessagesListActivity activity = (MessagesListActivity) mFragment
													.getActivity();
										
											try {
												activity.editContact(contactDetail,
														true);
											} catch (CloneNotSupportedException e) {
												e.printStackTrace();
											}
											
										}
									}

									// Dismisses even when the tapped item was null or no host type
									// matched.
									if (popupWindow != null) {
										popupWindow.dismiss();
									}
								}

							});

					listview.setAdapter(adapter);
				}

				// Wrap-content size with focus, so the window takes key events while it is shown.
				popupWindow = new PopupWindow(popupView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						true);
				popupWindow.setTouchable(true);
				// An empty background drawable is set so that outside touches can dismiss the
				// window.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				popupWindow.setAnimationStyle(R.style.Animations_GrowFromBottom);
				popupWindow.update();
			}
		}

		/*
		 * Fetch the location of the placeHolderView
		 */
		int[] location = new int[2];
		// Anchors the popup's top-left corner at the placeholder's screen position; a placeholder
		// at (40, 900) puts the popup at (40, 900) under NO_GRAVITY.
		placeHolderView.getLocationOnScreen(location);
		BHNLog
				.d(TAG, "displayPopupContactList() -> popupWindow location(px): " + location[0] 
				    + " x " + location[1]);
		// Align the popupWindow at the on-screen location of the placeHolderView

		popupWindow.showAtLocation(placeHolderView, Gravity.NO_GRAVITY,
				location[0], location[1]);

		BHNLog.d(TAG, "displayPopupContactList() -> ending");
	}

	/**
	 * Drops the cached popup only when the outside-touch setting differs from the one it was built
	 * with, so the caller rebuilds it with the new setting. The old window is dismissed first.
	 */
	private void checkAndDestroyPopupWindow(boolean outsideTouch) {
		BHNLog.d(TAG, "checkAndDestroyPopupWindow() -> starting");
		if (lastOutSideTouch != outsideTouch) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}

		BHNLog.d(TAG, "checkAndDestroyPopupWindow() -> ending");
	}

	/**
	 * Stores position and size before delegating. The position applies on every show, but the size
	 * only when a window is built.
	 */
	public void displayPopupContactList(final CommonAdapter<?> adapter,
			final View placeHolderView, final boolean outsideTouch,
			final int x, final int y, final int width, final int height) {

		xPosition = x;
		yPosition = y;
		windowHeight = height;
		windowWidth = width;

		displayPopupContactList(adapter, placeHolderView, outsideTouch);
	}

	/**
	 * Returns early on a null context, adapter or placeholder. Otherwise it reuses the cached
	 * window unless outsideTouch changed, then posts the show to the UI thread.
	 */
	public void displayPopupContactList(final CommonAdapter<?> adapter,
			final View placeHolderView, final boolean outsideTouch) {
		BHNLog
				.d(TAG,
						"displayPopupContactList(CommonAdapter, View, boolean) -> starting");
		if (mContext == null || adapter == null || placeHolderView == null) {
			return;
		}

		// recreate the popupWindow if the outside touch setting changed
		if (popupWindow != null) {
			// Rebuild check: true then false dismisses and drops the window, while the same value
			// twice keeps it.
			checkAndDestroyPopupWindow(outsideTouch);
		}

		// Recorded after the check so the next call compares against this call's value.
		lastOutSideTouch = outsideTouch;

		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.popup_contactlist_smscompose,
					null);
			if (popupView != null) {
				// construct the listview
				final ListView listview = (ListView) popupView
						.findViewById(R.id.ListView);
				final Button btnDone = (Button) popupView
						.findViewById(R.id.contactDone);

				final Button btnKeyboard = (Button) popupView
						.findViewById(R.id.btnKeyboard);

				if (btnKeyboard != null) {
					btnKeyboard.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The keyboard button does nothing unless the host is an
							// SmsComposerActivity.
							if (mFragment.getActivity() instanceof SmsComposerActivity) {
								SmsComposerActivity activity = (SmsComposerActivity) mFragment
										.getActivity();
								activity.toggleKeyboard();
							}
						}
					});
				}

				if (btnDone != null) {
					btnDone.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// doDone runs before clearText, so it still sees the entered text.
							if (mFragment.getActivity() instanceof SmsComposerActivity) {
								SmsComposerActivity activity = (SmsComposerActivity) mFragment
										.getActivity();
								activity.doDone();
								activity.clearText();
							}

							// Focus is dropped and applied through update before dismissing, which
							// also clears popupShown.
							if (popupWindow != null) {
								popupWindow.setFocusable(false);
								popupWindow.update();
								dimissWindow();
							}
						}
					});
				}

				if (listview != null) {
					listview.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Passes the raw adapter item and the tapped row view to the activity;
							// other hosts ignore taps.
							if (mFragment.getActivity() instanceof SmsComposerActivity) {
								SmsComposerActivity activity = (SmsComposerActivity) mFragment
										.getActivity();
								Object obj = parent
										.getItemAtPosition(position);
								activity.onClick(obj, view);
							}
						}
					});
					listview.setAdapter(adapter);
				}

				// Size comes from the stored fields, so a window built before any seven-argument
				// call gets width and height of zero.
				popupWindow = new PopupWindow(popupView, windowWidth,
						windowHeight, true);

				popupWindow.setTouchable(true);
				popupWindow.setClippingEnabled(true);
				popupWindow.setFocusable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(outsideTouch);
				// Style 0 shows and hides the window without animation.
				popupWindow.setAnimationStyle(0);

				popupWindow.update();

			}
		}

		// Fills popupView from the existing window whenever the field was not set when it was
		// built.
		if (popupView == null) {
			popupView = popupWindow.getContentView();
		}

		// Showing is posted to the UI thread, so callers on other threads can use this. Without an
		// activity, nothing is shown and popupShown stays unchanged.
		if (mFragment.getActivity() != null) {
			mFragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					popupShown = true;
					BHNLog
					.d(TAG,
							"displayPopupContactList(CommonAdapter, View, boolean) -> calling popupWindow.showAtLocation() on UI thread");
					popupWindow.showAtLocation(placeHolderView, Gravity.NO_GRAVITY,
							xPosition, yPosition);
				}
				
			});

			BHNLog
					.d(TAG,
							"displayPopupContactList(CommonAdapter, View, boolean) -> ending");
		}
	}

	public boolean isShowing() {
		// False until a display call has built a window.
		return popupWindow == null ? false : popupWindow.isShowing();
	}
	
	public boolean isPopupWindowShowing() {
		return popupShown;
	}

	/**
	 * Dismisses but keeps the window cached, so the next display call shows the same instance.
	 */
	public void dimissWindow() {
		BHNLog.d(TAG, "dimissWindow() -> starting");
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupShown = false;
		}

		BHNLog.d(TAG, "dimissWindow() -> ending");
	}

	/**
	 * Requires a window built by an earlier display call; the three update methods all pass
	 * through to PopupWindow.update.
	 */
	public void update() {
		popupWindow.update();
	}

	public void update(int width, int height) {
		popupWindow.update(width, height);
	}

	/**
	 * Moves and resizes the shown window in one call; force is handed to PopupWindow.update
	 * unchanged.
	 */
	public void update(int x, int y, int width, int height, boolean force) {
		popupWindow.update(x, y, width, height, force);
	}

}
