/*
 * Shows the received-call history in a list, opens a call's detail screen on a row click, and lets
 * the user pick calls to delete or delete them all. The rows come from the landing page
 * controller's received-call list, wrapped in a CommonAdapter that is registered with that
 * controller's recent-call observer. Controllers are handed this fragment as a DisplayListener.
 * Messages sent to the handler from getDisplayHandler reach handleMessage, which updates the list,
 * the adapter, the empty message and the button panel. The Delete button switches the adapter
 * between normal and edit mode, and in edit mode the row checkboxes keep recentCallDeleteList and
 * each call's editable flag in step. Edit mode and the selected call ids are saved to the Bundle
 * and restored after the view is rebuilt; onConfigurationChanged sets flags that skip one resume
 * refresh and one clearing of the selection on destroy.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter.MODE;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.controller.RecentCallController;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse.ReceivedCall;
import net.dallania.gadget.listeners.ContactAdapterListener;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/**
 * Acts as its own click listener for the header and panel buttons, item listener for the rows,
 * display listener for the controllers, and callback for its own Handler.
 */
public class RecentCallsListFragment extends Fragment implements OnClickListener, OnItemClickListener,
        DisplayListener, Handler.Callback {
    /**
     * Read from the controller's getReceivedCall in reCreateViews and again on message 133;
     * onItemClick and onActivityResult both resolve row positions against this list.
     */
    private ArrayList<ReceivedCall> recentCallList = null;
    /**
     * Calls chosen for deletion, each with its editable flag set to true. It is created the first
     * time Delete enters edit mode, replaced by a full copy on Delete all, and rebuilt by
     * populateOrientationData.
     */
    private ArrayList<ReceivedCall> recentCallDeleteList = null;
    /**
     * Stays null while the list was empty when the view was built, because initializeAdapter only
     * builds the adapter for a non-empty list.
     */
    private CommonAdapter<CallHistoryHttpResponse.ReceivedCall> recentCallsAdapter;
    private ListView recentCallsListView;
    private LandingPageController controller;
    private Handler handler = null;
    private TextView emptyMessage;
    private Button cancelButton;
    private View buttonPannel;
    /**
     * Position in recentCallList of the row last opened in the detail screen, or -1 before any
     * click; onActivityResult reads it back to find that call.
     */
    private int received_call_index = -1;
    /**
     * Loads contact avatars into the rows. It is built at most once per fragment instance, and
     * bound to the adapter that exists at that time.
     */
    private ContactAdapterListener contactAdapter = null;
    private View rootView;
    /**
     * Cleared by onConfigurationChanged so that the next onResume skips the refresh; onResume then
     * sets it back to true, so exactly one resume is skipped.
     */
    private boolean isRefreshRequiredOnOrientation = true;

    /**
     *
     * Method that listens to screen onResume event of fragment,
     * asks the landing page controller to retrieve the recent call list.
     * step1: Check for recentRefresh flag and time period
     * step2: Request recentCalls from LandingPage Controller.
     * step3: Show progress dialog
     * @return void
     *
     */
    @Override public void onResume() {
        super.onResume();
        if (isRefreshRequiredOnOrientation) {
            long currentSystemUPTime = SystemClock.uptimeMillis();
            // Uptime elapsed since the last refresh. For example, refreshed at 10000 ms and
            // resumed at 70000 ms gives 60000 ms, which is then compared with tabRefreshPeriod.
            long periodSinceLastRefresh = currentSystemUPTime - Util.timeRecentRefreshed;

            if (UIUtil.isRecentRefreshRequired || periodSinceLastRefresh >= UIUtil.tabRefreshPeriod) {
                // The controller is normally set by reCreateViews already; it is looked up here
                // only if that has not happened.
                if (controller == null) {
                    controller =
                            (LandingPageController) DataController.getControllerService("landingpagecontroller");
                }
                controller.retrieveRecentCall(this);
                // The dialog is dismissed in handleMessage when the refresh result (message 133)
                // arrives.
                Util.showProgressDialog(getFragmentManager());
            }
        }
        // Reset here, after the check, so that a configuration change suppresses only this one
        // refresh.
        isRefreshRequiredOnOrientation = true;
    }

    private String TAG = "RecentCallsListFragment";
    /**
     * Shared by every row checkbox; the row's call is read from the view tag set in fillViewData.
     * Outside edit mode a click only logs.
     */
    private OnClickListener chkClickListener = new OnClickListener() {
        @Override public void onClick(View argV) {
            BHNLog.d(TAG, "OnClickListener.onClick() -> starting");
            BHNLog.d(TAG, "OnClickListener.onClick() -> View: " + getResources().getResourceEntryName(argV.getId()));
            MODE mode = recentCallsAdapter.getMode();
            if (mode != null && mode.equals(MODE.edit)) {
                ReceivedCall detail = (ReceivedCall) argV.getTag();
                // The call's editable flag decides the new state, not the checkbox's own toggled
                // state, and the checkbox is then forced to match. This keeps the view and the
                // model in step.
                if (detail.isEditable()) {
                    detail.setEditable(false);
                    ((CheckBox) argV).setChecked(false);
                    // The delete list exists only once edit mode has been entered through Delete
                    // or a restore.
                    if (recentCallDeleteList != null) {
                        recentCallDeleteList.remove(detail);
                    }
                } else {
                    ((CheckBox) argV).setChecked(true);
                    detail.setEditable(true);
                    if (recentCallDeleteList != null) {
                        recentCallDeleteList.add(detail);
                    }
                }
            }
            BHNLog.d(TAG, "OnClickListener.onClick() -> ending");
        }
    };

    @Override public View onCreateView(LayoutInflater argInflater, ViewGroup argContainer, Bundle argSavedInstanceState) {
        // Inflated without attaching to the container; the root is kept because reCreateViews
        // finds every view through it.
        rootView = argInflater.inflate(R.layout.recent_call_list, argContainer, false);
        return rootView;
    }

    @Override public void onViewCreated(View argView, Bundle argSavedInstanceState) {
        // All view wiring happens here, once the layout exists.
        reCreateViews();
    }

    // keeps onDestroy from clearing the edit state when it is caused by an orientation change
    boolean isOrientationChanged = false;

    /**
     *
     * Method that reinitializes all views of the fragment.
     *
     *
     */
    private void reCreateViews() {
        // A Handler built with a Callback uses the Looper of the thread that creates it, so its
        // messages run handleMessage on the UI thread.
        handler = new Handler(this);
        TextView pageTitle = (TextView) rootView.findViewById(R.id.lbl_head);
        pageTitle.setText(R.string.recent_calls);
        Button backButton = (Button) rootView.findViewById(R.id.back_button);
        cancelButton = (Button) rootView.findViewById(R.id.options_button);
        // The header's options button serves as Cancel for edit mode. It starts visible and is
        // hidden whenever there are no rows or edit mode ends.
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
        backButton.setText(R.string.main);
        backButton.setOnClickListener(this);
        Button delete = (Button) rootView.findViewById(R.id.delete);
        delete.setOnClickListener(this);
        Button delete_all = (Button) rootView.findViewById(R.id.delete_all);
        delete_all.setOnClickListener(this);
        buttonPannel = rootView.findViewById(R.id.buttonpanel);
        // initializeAdapter below needs both the controller and the list view, so they are set
        // before it is called.
        controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        recentCallList = controller.getReceivedCall();

        recentCallsListView = (ListView) rootView.findViewById(R.id.recentCallslist);
        initializeAdapter();
        // Later calls to reCreateViews keep the first ContactAdapterListener, together with the
        // adapter it was given then.
        if (contactAdapter == null && recentCallsListView != null) {
            contactAdapter = new ContactAdapterListener(recentCallsListView.getContext());
            contactAdapter.setReceivedCallAdapter(recentCallsAdapter);
        }
        emptyMessage = (TextView) rootView.findViewById(R.id.no_recentcalls_message);
        // With rows, the list is shown in normal mode with the delete panel. Without rows, only
        // the empty message is shown.
        if (recentCallsAdapter != null && recentCallList != null && recentCallList.size() > 0) {
            emptyMessage.setVisibility(View.GONE);
            buttonPannel.setVisibility(View.VISIBLE);
            recentCallsAdapter.setMode(MODE.normal);
            recentCallsListView.setOnItemClickListener(this);
            recentCallsListView.setAdapter(recentCallsAdapter);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
            buttonPannel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Converts dips to pixels by multiplying by the screen density and rounding. For example, 10
     * dp at density 1.5 gives 15 px, and at 2.625 gives 26.25, which rounds to 26.
     */
    private int convertDPInPixel(float dips) {
        float DP = getResources().getDisplayMetrics().density;
        return Math.round(dips * DP);
    }


    /**
     * Builds a new adapter only when there are rows; otherwise the field keeps its previous value.
     * The adapter is registered with the controller's recent-call observer, and its listener
     * inflates and binds each row.
     */
    private void initializeAdapter() {
        if (recentCallList != null && recentCallList.size() != 0) {
            recentCallsAdapter =
                    new CommonAdapter<CallHistoryHttpResponse.ReceivedCall>(getActivity(), 0, recentCallList,
                            2, "RecentCallsListFragment_ReceivedCall");
            controller.getRecentCallObserver().registerAdapter(recentCallsAdapter);
            recentCallsAdapter.setAdapterListener(new AdapterListener<CallHistoryHttpResponse.ReceivedCall>() {
                // Reassigned on each createAndFillView from the current activity.
                LayoutInflater inflater = null;

                // Binds one call into a row view. The name comes from UIUtil.getDisplayName, the
                // number is formatted for phone display, and the timestamp is shown as date, a
                // bar, then time.
                @Override public View fillViewData(View view, ReceivedCall t, int position) {
                    if (view != null) {
                        TextView caller_name = (TextView) view.findViewById(R.id.caller_name);
                        TextView caller_pno = (TextView) view.findViewById(R.id.caller_pno);
                        CheckBox caller_check = (CheckBox) view.findViewById(R.id.caller_check);
                        TextView timestamp = (TextView) view.findViewById(R.id.time_stamp);
                        ImageView caller_avatar = (ImageView) view.findViewById(R.id.caller_avatar);
                        if (caller_name != null) {
                            caller_name.setText(UIUtil.getDisplayName(t));
                        }
                        if (caller_pno != null) {
                            if (t.getPhNo() != null) {
                                caller_pno.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(t.getPhNo()));
                            }
                        }
                        if (timestamp != null) {
                            timestamp.setText(t.getDate() + " | " +  t.getTime());
                        }
                        String imageUrl = t.getContact_image();
                        // Only a URL longer than 7 characters is loaded. For example, an empty or
                        // 7-character value shows the default avatar drawable instead.
                        if (imageUrl != null && imageUrl.length() > 7) {
                            if (caller_avatar != null) {

                                contactAdapter.getContactImage(caller_avatar, imageUrl);

                            }
                        } else {
                            caller_avatar.setImageResource(R.drawable.avatar);
                        }
                        // The tag carries the call for chkClickListener. In normal mode the box is
                        // hidden and unchecked, so a recycled row never shows a checked box left
                        // over from edit mode.
                        if (caller_check != null) {
                            caller_check.setTag(t);
                            caller_check.setOnClickListener(chkClickListener);
                            MODE mode = recentCallsAdapter.getMode();
                            if (mode != null && mode.equals(MODE.edit)) {
                                caller_check.setChecked(t.isEditable());
                                caller_check.setVisibility(View.VISIBLE);
                            } else {
                                caller_check.setVisibility(View.GONE);
                                caller_check.setChecked(false);
                            }
                        }
                    }
                    return view;
                }

                @Override public View createAndFillView(ReceivedCall t, int position) {
                    inflater = LayoutInflater.from(getActivity());
                    // The list is passed as parent only for layout parameters; the row is not
                    // attached, and ListView adds it itself.
                    View view = inflater.inflate(R.layout.recent_call_item, recentCallsListView, false);
                    fillViewData(view, t, position);
                    return view;
                }

                @Override public void updateViewData(CommonAdapter<ReceivedCall> argAdapter) {}

                // Every row reports the same view type, 1.
                @Override public int getItemViewType(ReceivedCall t, int position) {
                    return 1;
                }
            });
            // Rows get no divider, and the list scrolls to the first row once the adapter is set.
            recentCallsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            recentCallsListView.setAdapter(recentCallsAdapter);
            recentCallsListView.setDivider(null);
            recentCallsListView.setDividerHeight(0);
            recentCallsListView.invalidate();
            if (recentCallList != null && recentCallList.size() > 0) {
                recentCallsListView.setSelection(0);
                recentCallsListView.setDivider(null);
                recentCallsListView.setDividerHeight(0);
            }
        }
    }

    /**
     *
     * Method that listens to click event of UI components.
     * @param v Object of View class.
     *
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Cancel leaves edit mode. The editable flags and the delete list are left as they are
            // here; the next Delete press that enters edit mode resets both.
            case R.id.options_button:
                cancelButton.setVisibility(View.INVISIBLE);
                recentCallsAdapter.setMode(MODE.normal);
                recentCallsAdapter.notifyDataSetChanged();
                break;
            // Delete has two roles. In normal mode it enters edit mode with nothing selected; in
            // edit mode it asks the recent-call controller to delete the selected calls, or shows
            // a prompt when none are selected.
            case R.id.delete:
                cancelButton.setVisibility(View.VISIBLE);
                RecentCallController recentController =
                        (RecentCallController) DataController.getControllerService("recentCallcontroller");
                if (recentCallList != null && recentCallList.size() != 0 && recentCallsAdapter != null) {
                    if (recentCallsAdapter.getMode().equals(CommonAdapter.MODE.normal)) {
                        // The selection is reset before edit mode starts, so every checkbox starts
                        // unchecked.
                        if (recentCallDeleteList == null) {
                            recentCallDeleteList = new ArrayList<CallHistoryHttpResponse.ReceivedCall>();
                        } else {
                            recentCallDeleteList.clear();
                        }
                        for (ReceivedCall rc : recentCallList) {
                            rc.setEditable(false);
                        }
                        recentCallsAdapter.setMode(MODE.edit);
                        recentCallsAdapter.notifyDataSetChanged();
                    } else {
                        if (recentController != null) {
                            if (recentCallDeleteList != null && recentCallDeleteList.size() != 0) {
                                // The controller reports back through this listener's handler;
                                // hiding Cancel here ends the user's ability to cancel this
                                // request.
                                recentController.deleteRecentCall(this, recentCallDeleteList);
                                cancelButton.setVisibility(View.INVISIBLE);
                                break;
                            } else {
                                // Shown when edit mode holds no selected calls: an OK-only dialog
                                // with the recent_delete text.
                                UIUtil.showCustomDialog(getActivity(), getString(R.string.recent_delete), null, getString(R.string.ok), null, 0, null, true);
                            }
                        }
                    }
                }

                break;
            case R.id.delete_all:
                final RecentCallController recentController1 =
                        (RecentCallController) DataController.getControllerService("recentCallcontroller");
                // Every current call is copied into the delete list before the confirmation is
                // shown.
                recentCallDeleteList = new ArrayList<CallHistoryHttpResponse.ReceivedCall>();
                recentCallDeleteList.addAll(recentCallList);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a BUTTON_NEGATIVE click sends the delete-all request; any button
                        // dismisses the dialog.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (recentController1 != null) {
                                recentController1.deleteAllRecentCall(RecentCallsListFragment.this);
                            }
                        }
                        dialog.dismiss();
                    }
                };
                UIUtil.showCustomDialog(getActivity(), getString(R.string.recentcall_deleteall),
                        "Confirmation", getString(R.string.cancel), getString(R.string.delete), 0, listener, false);
                // Runs right after the dialog is shown, before the user answers, so it reflects
                // the list as it is at that moment.
                showEmptyMessage();
                break;
            case R.id.back_button:
                // Back finishes the hosting activity.
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     *
     * Method that listens to click event of items in list.
     * @param parent , Object of AdapterView class.
     * @param view , Object of View class.
     * @param position , Object of location of item in listview.
     * @param id  , item id.
     *
     */
    @Override public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
        BHNLog.d(TAG, "onItemClick() -> starting");
        // The call is taken from the adapter and then located in recentCallList with indexOf,
        // which gives -1 when it is absent. That index travels as the extra and is kept for
        // onActivityResult, which matches the request code 4444.
        ReceivedCall receivedCall = (ReceivedCall) parent.getAdapter().getItem(position);
        received_call_index = recentCallList.indexOf(receivedCall);
        Intent actionIntent = new Intent(getActivity(), CallDetailActivity.class);
        actionIntent.putExtra("received_call_id", received_call_index);
        startActivityForResult(actionIntent, 4444);
        BHNLog.d(TAG, "onItemClick() -> ending");
    }

    @Override public Handler getDisplayHandler() {
        // Returns the handler made in reCreateViews, so it is null until the view has been
        // created.
        return handler;
    }

    @Override public void updateCommonData(int argType) {}

    /**
     * Unless the destroy comes from a configuration change, clears the selection flags on the call
     * objects. These objects come from the controller's list, not from this fragment.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (!isOrientationChanged) {
            clearRecentEdit();
        }
        // Reset so that the next destroy clears the selection again.
        isOrientationChanged = false;
    }

    /**
     * Acts only in edit mode and clears only the editable flags; the delete list itself is left
     * unchanged.
     */
    private void clearRecentEdit() {
        if (recentCallsAdapter != null) {
            if (recentCallsAdapter.getMode().equals(MODE.edit)) {
                if (recentCallList != null) {
                    for (ReceivedCall call : recentCallList) {
                        call.setEditable(false);
                    }
                }
            }
        }
    }

    /**
     *
     * Method mandatory implemented to implement Handler.callback interface and handles all
     *  message generated
     *
     * @param msg , message.
     *
     */
    @Override public boolean handleMessage(Message msg) {
        // Message 122: when arg1 is 0, the observer, the adapter and the delete list are emptied
        // and the empty state is shown. For any arg1, the remaining selection is then reset and
        // the adapter returns to normal mode.
        if (msg.what == 122) {
            int errorCode = msg.arg1;
            if (errorCode == 0) {
                controller.getRecentCallObserver().clearAndAddAll(null);
                recentCallsAdapter.clear();
                recentCallDeleteList.clear();
                emptyMessage.setVisibility(View.VISIBLE);
                buttonPannel.setVisibility(View.GONE);
                cancelButton.setVisibility(View.INVISIBLE);
            }
            if (recentCallDeleteList != null) {
                for (ReceivedCall call : recentCallDeleteList) {
                    call.setEditable(false);
                }
                recentCallDeleteList.clear();
            }
            recentCallsAdapter.setMode(CommonAdapter.MODE.normal);
            recentCallsAdapter.notifyDataSetChanged();
        } else if (msg.what == 123) {
            Util.dismissProgressDialog(getFragmentManager());
            if (recentCallDeleteList != null) {
                for (ReceivedCall call : recentCallDeleteList) {
                    call.setEditable(false);
                }
                recentCallDeleteList.clear();
            }
            recentCallsAdapter.setMode(CommonAdapter.MODE.normal);
            recentCallsAdapter.notifyDataSetChanged();
            setMessage();
        } else if (msg.what == 106) {
            Object obj = msg.obj;
            int errorCode = msg.arg1;

            if (obj instanceof ReceivedCall) {
                ReceivedCall tempCall = (ReceivedCall) obj;
                if (errorCode == 101) {
                    // A fresh lookup that shadows the controller field within this branch.
                    LandingPageController controller =
                            (LandingPageController) DataController.getControllerService("landingpagecontroller");
                    if (controller != null) {
                        ArrayList<ReceivedCall> list = controller.getReceivedCall();
                        if (list != null && list.size() > 0) {
                            list.remove(tempCall);
                            controller.getRecentCallObserver().update();
                        }
                        if (list == null || list.size() == 0) {
                            emptyMessage.setVisibility(View.VISIBLE);
                            buttonPannel.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.INVISIBLE);
                        }
                        recentCallsAdapter.remove(tempCall);
                    }
                    if (recentCallDeleteList != null) {
                        recentCallDeleteList.remove(tempCall);
                    }
                    Util.dismissProgressDialog(getFragmentManager());
                } else {
                    if (recentCallDeleteList != null) {
                        recentCallDeleteList.remove(tempCall);
                    }
                }
                // For both outcomes of message 106, the calls still selected are unflagged and the
                // adapter returns to normal mode.
                if (recentCallDeleteList != null) {
                    for (ReceivedCall call : recentCallDeleteList) {
                        call.setEditable(false);
                    }
                    recentCallDeleteList.clear();
                }
                recentCallsAdapter.setMode(CommonAdapter.MODE.normal);
                recentCallsAdapter.notifyDataSetChanged();
            }
        } else if (msg.what == 133) {
            Util.dismissProgressDialog(getFragmentManager());
            if (recentCallsAdapter != null) {
                recentCallsAdapter.clear();
                recentCallList = controller.getReceivedCall();
                if (recentCallList != null && recentCallList.size() > 0) {
                    for (int i = 0; i < recentCallList.size(); i++) {
                        ReceivedCall receivedCall = recentCallList.get(i);
                        recentCallsAdapter.add(receivedCall);
                    }
                    emptyMessage.setVisibility(View.GONE);
                    buttonPannel.setVisibility(View.VISIBLE);
                } else {
                    emptyMessage.setVisibility(View.VISIBLE);
                    buttonPannel.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.INVISIBLE);
                }
                controller.getRecentCallObserver().update();
                recentCallsAdapter.notifyDataSetChanged();

            } else {
                reCreateViews();
            }
        } else if (msg.what == 145) {
            Util.dismissProgressDialog(getFragmentManager());
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showLoginPage();
                }
            };
            UIUtil.showCustomDialog(getActivity(), getString(R.string.error_9000),
                    "Error",  null, "OK",
                    0, clickListener, false);
        }
        // Every message is reported as handled.
        return true;
    }


    /**
     *
     * Method that shows either the recent call list or the empty message,
     * depending on whether there are recent calls.
     *
     */
    private void setMessage() {
        // Shortcut for refreshing the list or empty state in normal mode.
        setMessage(CommonAdapter.MODE.normal);
    }
    private void setMessage(MODE mode) {
        // Reattaches the item listener and adapter in the given mode when there are rows;
        // otherwise shows the empty message and hides the panel and Cancel.
        if (recentCallsAdapter != null && recentCallList != null && recentCallList.size() > 0) {
            emptyMessage.setVisibility(View.GONE);
            buttonPannel.setVisibility(View.VISIBLE);
            recentCallsAdapter.setMode(mode);
            recentCallsListView.setOnItemClickListener(this);
            recentCallsListView.setAdapter(recentCallsAdapter);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
            buttonPannel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 4444 with RESULT_OK. The id returned as a string extra is compared
        // with the call at the remembered index, and only on a match is that call removed from
        // both the list and the adapter.
        if (requestCode == 4444 && resultCode == Activity.RESULT_OK) {
            String received_call_id = data.getStringExtra("received_call_id");
            ReceivedCall receivedCall = recentCallList.get(received_call_index);
            if (receivedCall.getCallId().equals(received_call_id)) {
                recentCallList.remove(receivedCall);
                recentCallsAdapter.remove(receivedCall);
                recentCallsAdapter.notifyDataSetChanged();
            }
            showEmptyMessage();
        }
    }

    /**
     * Method that takes care of show empty  message in recent call page.
     *
     *
     */

    public void showEmptyMessage() {
        // The message shows only for a non-null, empty list; a null list takes the else branch.
        // The button panel is not touched in either case.
        if (recentCallList != null && recentCallList.size() == 0) {

            emptyMessage.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
        } else {
            emptyMessage.setVisibility(View.GONE);

        }
    }

    /**
     * Android calls this only when the activity handles the configuration change itself. Setting
     * both flags keeps the next resume from refreshing and the next destroy from clearing the
     * selection.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isRefreshRequiredOnOrientation = false;
        isOrientationChanged = true;
    }

    /**
     *
     * Method mandatory implemented to save instance of fragment when orientation of device changes.
     *
     * @param argOutState, persistant instanse of Bundle.
     *
     */
    @Override public void onSaveInstanceState(Bundle argOutState) {
        super.onSaveInstanceState(argOutState);
        // Edit mode is stored only when active, since getBoolean returns false for a missing key.
        // The selection is stored as call ids rather than as objects.
        if (recentCallsAdapter != null) {
            MODE mode = recentCallsAdapter.getMode();
            if (mode != null && mode.equals(MODE.edit)) {
                argOutState.putBoolean("recentEditMode", true);
            }
            if (recentCallDeleteList != null && recentCallDeleteList.size() > 0) {
                ArrayList<String> list = new ArrayList<String>(recentCallDeleteList.size());
                for (ReceivedCall call : recentCallDeleteList) {
                    list.add(call.getCallId());
                }
                argOutState.putStringArrayList("recentEditList", list);
            }
        }
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        // This runs after onViewCreated, so reCreateViews has already built the views and any
        // adapter that populateOrientationData uses.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            populateOrientationData(savedInstanceState);
        }
    }

    /**
     * Restores the edit selection by matching saved call ids, ignoring case, against the adapter's
     * rows. Each matched id is removed from the saved list, so it selects at most one row, and
     * contains() keeps a row from being added twice. The delete list is only recreated when the
     * adapter has rows. The checkbox state itself comes from each call's editable flag, which
     * is set here for every restored call.
     */
    public void populateOrientationData(Bundle savedInstanceState) {
        boolean editMode = savedInstanceState.getBoolean("recentEditMode");
        if (editMode) {
            // Cancel is shown again because the restored screen is in edit mode.
            cancelButton.setVisibility(View.VISIBLE);
            ArrayList<String> list = savedInstanceState.getStringArrayList("recentEditList");
            if (list != null) {
                int count = recentCallsAdapter.getCount();
                // A new delete list is made only when the adapter has rows.
                if (count > 0) {
                    recentCallDeleteList = new ArrayList<ReceivedCall>();
                }
                for (int i = 0; i < count; i++) {
                    ReceivedCall tempCall = recentCallsAdapter.getItem(i);
                    if (tempCall != null) {
                        // For example, saved ids "A" and "b" against rows "a", "B" and "c": row
                        // "a" takes "A", row "B" takes "b", and row "c" finds no match and stays
                        // unselected.
                        for (int j = 0; j < list.size(); j++) {
                            if (tempCall.getCallId().equalsIgnoreCase(list.get(j))) {
                                if (!recentCallDeleteList.contains(tempCall)) {
                                    recentCallDeleteList.add(tempCall);
                                }
                                tempCall.setEditable(true);
                                list.remove(j);
                                break;
                            }
                        }
                    }
                }
            }

            if (recentCallsAdapter != null) {
                recentCallsAdapter.setMode(MODE.edit);
                recentCallsAdapter.notifyDataSetChanged();

            }
            // Rebinds the list in edit mode, or shows the empty state if no rows remain.
            setMessage(MODE.edit);

        } else {
            setMessage();

        }

    }

    /**
     *
     * Method that clears the UI and shows the Login Page @param none.
     *
     */
    private void showLoginPage() {
        // Clears all controller data before opening the login screen. The extra tells
        // LoginActivity the user was logged out, CLEAR_TOP removes activities above an existing
        // LoginActivity in the task, and the host activity is finished.
        DataController.cleanupAllData();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("is_user_logged_out_unregister", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }
}
