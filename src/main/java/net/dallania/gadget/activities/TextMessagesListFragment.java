/*
 * Shows the SMS conversations of one account number, or a sign-up panel when that number is not
 * set up for texting. It lets the user switch numbers and open, delete and export conversations.
 * onViewCreated builds the views; onResume then either asks the landing page controller for a
 * refresh or shows its current list again. Results arrive in handleMessage or updateCommonData,
 * which rebind the list, switch to the panel or put the spinner back. provisionDetail and
 * shownNumber are the state that decides which view shows and which spinner position a failed
 * switch returns to.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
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
import net.dallania.gadget.bhnlib.controller.SmsController;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse.SmsRecentConversation;
import net.dallania.gadget.listeners.ContactAdapterListener;
import net.dallania.gadget.utils.UIUtil;

/**
 * The text messages tab: the conversations of the number chosen in the spinner, or the panel that
 * offers to sign the number up when it is not set up for texting. Results of the landing page
 * controller reach it through the tab activity (138, 143, 135, 141), those of the SMS controller
 * directly (129, 130, 145).
 */
public class TextMessagesListFragment extends Fragment implements OnClickListener, OnItemClickListener,
        AdapterView.OnItemSelectedListener, DisplayListener, Handler.Callback {

    /**
     * The live tab fragment, null while there is none.
     */
    private static TextMessagesListFragment instance;
    private CommonAdapter<SmsRecentConversation> conversationAdapter;
    private LandingPageController controller;
    private ContactAdapterListener contactAdapter;
    private Handler handler;
    private View rootView, provisionPanel, buttonPanel;
    private ListView conversationListView;
    private TextView emptyMessage;
    private Button cancelButton, editButton;
    private Spinner numberSelection;
    /**
     * Spinner position of the number whose data is shown; a failed switch goes back to it.
     */
    private int shownNumber;
    /**
     * The shown number while it is not set up for texting, else null.
     */
    private PhoneDetail provisionDetail;

    /**
     * Gives other classes the tab's live fragment; callers must allow for null.
     */
    public static TextMessagesListFragment getInstance() {
        return instance;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here and cleared only by this fragment's own onDestroy, so a newer fragment stays
        // registered when an older one is destroyed.
        instance = this;
        rootView = inflater.inflate(R.layout.text_messages_list, container, false);
        return rootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // Results posted to this handler reach handleMessage on the thread that created it.
        handler = new Handler(this);
        controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        ((TextView) rootView.findViewById(R.id.lbl_head)).setText(R.string.textMessagesHeaderText);
        Button backButton = (Button) rootView.findViewById(R.id.back_button);
        backButton.setText(R.string.main);
        backButton.setOnClickListener(this);
        cancelButton = (Button) rootView.findViewById(R.id.options_button);
        cancelButton.setOnClickListener(this);
        editButton = (Button) rootView.findViewById(R.id.edit);
        editButton.setOnClickListener(this);
        rootView.findViewById(R.id.newtext).setOnClickListener(this);
        rootView.findViewById(R.id.export).setOnClickListener(this);
        rootView.findViewById(R.id.textmessaging_signupnow).setOnClickListener(this);
        provisionPanel = rootView.findViewById(R.id.textmessaging_emptymessage_layout);
        buttonPanel = rootView.findViewById(R.id.bottom_layout);
        emptyMessage = (TextView) rootView.findViewById(R.id.no_text_message);
        conversationListView = (ListView) rootView.findViewById(R.id.textMessageslist_id);
        conversationListView.setOnItemClickListener(this);
        // Loads contact avatars into rows; each newly built conversation adapter is handed to it.
        contactAdapter = new ContactAdapterListener(getActivity());

        numberSelection = (Spinner) rootView.findViewById(R.id.numberSelection);
        // Built anew each time, on the account's current numbers.
        DataController.getCommonController().destroyPhoneSpinnerAdapter();
        CommonAdapter<PhoneDetail> phoneAdapter =
                DataController.getCommonController().getPhoneSpinnerAdapter(getActivity(), numberSelection);
        numberSelection.setAdapter(phoneAdapter);
        // The shown position prefers the number chosen on the right panel and falls back to the
        // login number when none is chosen; a position below 0 becomes the first entry.
        PhoneDetail shown = DataController.getCommonController().getRightSelectedPhoneNum();
        shownNumber = Math.max(0, phoneAdapter.getPosition(
                shown != null ? shown : DataController.getCommonController().getLoginSelectedPhone()));
        numberSelection.setSelection(shownNumber);
        // If the spinner reports its initial position, onItemSelected ignores it, because that
        // position equals shownNumber.
        numberSelection.setOnItemSelectedListener(this);

        // provisionDetail outlives the view, so a recreated view shows the sign-up panel again
        // instead of the list.
        if (provisionDetail != null) {
            showProvisioning(provisionDetail);
        } else {
            showConversations();
        }
    }

    /**
     * Refreshes the number's text state and conversations once the tab refresh period has passed;
     * otherwise shows the controller's list again, which the conversation and composer screens
     * change in place and a push refreshes, and opens a pushed conversation.
     */
    @Override public void onResume() {
        super.onResume();
        // Elapsed uptime since the last text refresh is compared with the tab period; the
        // refresh's result comes back through handleMessage.
        if (SystemClock.uptimeMillis() - Util.timeTextMessageRefreshed >= UIUtil.tabRefreshPeriod) {
            controller.getSMSList(this);
            Util.showProgressDialog(getFragmentManager());
        } else if (provisionDetail == null) {
            showConversations();
            openPushedConversation();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Guard so that a newer fragment registered in onCreateView is not cleared.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Binds the landing page controller's conversation list itself, so rows removed or changed
     * there show on the next refresh. Leaves edit mode.
     */
    private void showConversations() {
        provisionPanel.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.VISIBLE);
        // Cancel is hidden as edit mode ends; INVISIBLE keeps its space in the header.
        cancelButton.setVisibility(View.INVISIBLE);
        editButton.setText(R.string.edit);
        // A null list is replaced by an empty one, so the screen shows its empty notice instead of
        // failing.
        ArrayList<SmsRecentConversation> list = controller.getSmsRecentConversationList();
        conversationAdapter = new CommonAdapter<SmsRecentConversation>(getActivity(), 0,
                list != null ? list : new ArrayList<SmsRecentConversation>(), "TextMessagesListFragment_SmsRecentConversation");
        conversationAdapter.setMode(MODE.normal);
        // Clears every tick, so rebinding also cancels a selection in progress.
        for (int i = 0; i < conversationAdapter.getCount(); i++) {
            conversationAdapter.getItem(i).setEditable(false);
        }
        conversationAdapter.setAdapterListener(new AdapterListener<SmsRecentConversation>() {
            @Override public View fillViewData(View view, SmsRecentConversation t, int position) {
                ((TextView) view.findViewById(R.id.sender_name)).setText(t.toString().isEmpty() ? t.getRemoteNo() : t.toString());
                ((TextView) view.findViewById(R.id.message_text)).setText(t.getMessage());
                ((TextView) view.findViewById(R.id.message_time)).setText(t.getDateTime());
                TextView unreadCount = (TextView) view.findViewById(R.id.smsUnreadCount);
                unreadCount.setText(t.getUnreadCount());
                // The unread badge hides when the parsed count is 0 or less.
                unreadCount.setVisibility(UIUtil.parseInt(t.getUnreadCount()) > 0 ? View.VISIBLE : View.GONE);
                ImageView avatar = (ImageView) view.findViewById(R.id.sender_avatar);
                // Image URLs of 7 characters or fewer are treated as absent.
                if (t.getContactImagerUrl() != null && t.getContactImagerUrl().length() > 7) {
                    contactAdapter.getContactImage(avatar, t.getContactImagerUrl());
                } else {
                    avatar.setImageResource(R.drawable.avatar);
                }
                CheckBox check = (CheckBox) view.findViewById(R.id.sender_check);
                // Checkboxes show only in edit mode; their state mirrors each conversation's
                // editable flag.
                check.setVisibility(conversationAdapter.getMode() == MODE.edit ? View.VISIBLE : View.GONE);
                check.setChecked(t.isEditable());
                return view;
            }

            @Override public View createAndFillView(SmsRecentConversation t, int position) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.text_messages_item, conversationListView, false);
                return fillViewData(view, t, position);
            }

            @Override public void updateViewData(CommonAdapter<SmsRecentConversation> adapter) {}

            @Override public int getItemViewType(SmsRecentConversation t, int position) {
                // Every row uses one layout, so there is a single view type.
                return 0;
            }
        });
        // The avatar loader is pointed at the new adapter, since each call builds a fresh one.
        contactAdapter.setSmsCommonAdapter(conversationAdapter);
        conversationListView.setAdapter(conversationAdapter);
        // The empty notice shows only when the bound list has no rows.
        emptyMessage.setVisibility(conversationAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The number is not set up for texting: the sign-up panel replaces the list. A number already
     * registered (state 2) only waits for activation.
     */
    private void showProvisioning(PhoneDetail detail) {
        // Remembered so that onResume, view recreation and the sign-up button all use this number.
        provisionDetail = detail;
        // Removing the adapter empties the list behind the panel.
        conversationListView.setAdapter(null);
        emptyMessage.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.GONE);
        cancelButton.setVisibility(View.INVISIBLE);
        provisionPanel.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.textmessaging_provision_message)).setText(detail.getSmsState() == 2
                ? R.string.textmessaging_provisioned : R.string.textmessaging_not_provisioned);
    }

    private void openConversation(int position) {
        // The selection is stored in the landing page controller as TEXT_MESSAGE_TYPE and read
        // back by MessagesListActivity in initComponent, so it must be set before that activity
        // starts.
        controller.setSelectedListItem(new LandingPageController.ListSelection<SmsRecentConversation>(
                conversationAdapter.getItem(position), position, LandingPageController.ListSelection.TEXT_MESSAGE_TYPE));
        startActivity(new Intent(getActivity(), MessagesListActivity.class));
    }

    /**
     * A push for one new message opens its conversation once.
     */
    private void openPushedConversation() {
        Intent intent = getActivity().getIntent();
        // Only a push for exactly one message opens a conversation; any other count leaves the
        // extra in place and opens nothing.
        if (intent.getIntExtra("MessageCount", 0) == 1) {
            // The extra is removed first, so later resumes and refreshes do not open the
            // conversation again.
            intent.removeExtra("MessageCount");
            for (int i = 0; i < conversationAdapter.getCount(); i++) {
                // Rows are matched on the remote number sent with the push.
                if (conversationAdapter.getItem(i).getRemoteNo().equals(intent.getStringExtra("MessageRemoteNumber"))) {
                    openConversation(i);
                }
            }
        }
    }

    @Override public void onClick(View v) {
        // Looked up on each click; the export listener below uses it later, after the dialog
        // closes.
        SmsController smsController = (SmsController) DataController.getControllerService("smsController");
        switch (v.getId()) {
            case R.id.back_button:
                getActivity().finish();
                break;
            case R.id.options_button:
                // Cancel rebinds the list, which leaves edit mode and clears all ticks.
                showConversations();
                break;
            case R.id.newtext:
                startActivity(new Intent(getActivity(), SmsComposerActivity.class));
                break;
            case R.id.textmessaging_signupnow:
                // Signs up the number shown on the panel, held in provisionDetail.
                controller.requestSMSStateChange(getActivity(), provisionDetail);
                Util.showProgressDialog(getFragmentManager());
                break;
            case R.id.export:
                askEmail(getActivity(), new EmailListener() {
                    @Override public void onEmail(String email) {
                        // The export is named "conversations.csv".
                        smsController.exportContact(TextMessagesListFragment.this, email, "conversations.csv");
                    }
                });
                break;
            case R.id.edit:
                // The first press ticks nothing and enters edit mode; the next deletes what is ticked.
                if (conversationAdapter.getMode() == MODE.normal) {
                    // Edit mode is not entered when there are no conversations, so the edit button
                    // does nothing on an empty list.
                    if (conversationAdapter.getCount() > 0) {
                        conversationAdapter.setMode(MODE.edit);
                        conversationAdapter.notifyDataSetChanged();
                        cancelButton.setVisibility(View.VISIBLE);
                        editButton.setText(R.string.delete);
                    }
                } else {
                    ArrayList<SmsRecentConversation> deleteList = new ArrayList<SmsRecentConversation>();
                    for (int i = 0; i < conversationAdapter.getCount(); i++) {
                        if (conversationAdapter.getItem(i).isEditable()) {
                            deleteList.add(conversationAdapter.getItem(i));
                        }
                    }
                    // Pressing Delete with nothing ticked shows a notice and stays in edit mode.
                    if (deleteList.size() == 0) {
                        UIUtil.showCustomDialog(getActivity(), getString(R.string.message_select), null, getString(R.string.ok), null, 0, null, true);
                    } else {
                        Util.showProgressDialog(getFragmentManager());
                        // The reply comes back to handleMessage through this fragment's handler.
                        smsController.deleteRecentListMessage(this, deleteList);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header, so position indexes the adapter directly.
        if (conversationAdapter.getMode() == MODE.edit) {
            SmsRecentConversation conversation = conversationAdapter.getItem(position);
            conversation.setEditable(!conversation.isEditable());
            conversationAdapter.notifyDataSetChanged();
        } else {
            openConversation(position);
        }
    }

    /**
     * Another number of the account: its text state and conversations come back as 143 or 138.
     */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing the shown position again, as happens when the spinner is reset after a failed
        // switch, sends no request.
        if (position != shownNumber
                && controller.requestRightPanelData(false, this, (PhoneDetail) parent.getItemAtPosition(position))) {
            Util.showProgressDialog(getFragmentManager());
        }
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Controllers post their results through this handler to handleMessage.
     */
    @Override public Handler getDisplayHandler() {
        return handler;
    }

    /**
     * 5: the switch to another number failed, so the spinner goes back to the shown one.
     */
    @Override public void updateCommonData(int type) {
        if (type == 5) {
            // Closes the dialog opened by onItemSelected before the spinner goes back.
            Util.dismissProgressDialog(getFragmentManager());
            // Reselecting shownNumber makes onItemSelected see an unchanged position, so no new
            // request follows.
            numberSelection.setSelection(shownNumber);
        }
    }

    @Override public boolean handleMessage(Message msg) {
        // 145 hands the expired session to the hosting activity, which must be an
        // MPFragmentActivity.
        if (msg.what == 145) {
            ((MPFragmentActivity) getActivity()).showSessionExpired();
        } else if (msg.what == 138) {
            Util.dismissProgressDialog(getFragmentManager());
            // 138: the number can text, so the panel is dropped and the selected spinner position
            // becomes the shown one before the list is rebound.
            provisionDetail = null;
            shownNumber = numberSelection.getSelectedItemPosition();
            showConversations();
            openPushedConversation();
        } else if (msg.what == 143) {
            Util.dismissProgressDialog(getFragmentManager());
            // 143: the switch succeeded but the number is not set up, so its detail goes to the
            // panel.
            shownNumber = numberSelection.getSelectedItemPosition();
            showProvisioning((PhoneDetail) msg.obj);
        } else if (msg.what == 135) {
            // 135 is a failed switch and is handled like updateCommonData(5).
            updateCommonData(5);
        } else if (msg.what == 141) {
            // 141 asks again for the conversation list.
            controller.getSMSList(this);
        } else if (msg.what == 129 && msg.arg1 == 101) {
            // 129 with arg1 101 removes one deleted conversation from the adapter.
            conversationAdapter.remove((SmsRecentConversation) msg.obj);
        } else if (msg.what == 130) {
            // 130 rebinds the list, which leaves edit mode.
            showConversations();
        }
        return true;
    }

    /**
     * Package-level so MessagesListActivity can use askEmail too.
     */
    interface EmailListener {
        void onEmail(String email);
    }

    /**
     * Asks for an e-mail address in the export dialog and hands on a valid one.
     */
    static void askEmail(final Activity activity, final EmailListener listener) {
        // The dialog body is inflated here and kept by the click handler, which reads the typed
        // address from it.
        final View view = activity.getLayoutInflater().inflate(R.layout.export, null);
        UIUtil.showCustomDialog(activity, null, null, activity.getString(R.string.export), activity.getString(R.string.cancel), 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String email = ((EditText) view.findViewById(R.id.editText1)).getText().toString().trim();
                        // Cancel closes the dialog and nothing is exported.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        } else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            listener.onEmail(email);
                        } else {
                            Util.showErrorDialog(activity, activity.getString(R.string.email_validation_title), true);
                        }
                    }
                }, view, false);
    }
}
