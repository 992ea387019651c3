/*
 * Shows and manages one SMS thread: loads it a page at a time, sends replies, deletes single
 * messages or the whole thread, exports it by e-mail and calls the other party. initComponent must
 * run first, since it reads the selected conversation from the landing page controller and builds
 * the adapter over messages. SmsController answers each request with a Message to handleMessage.
 * handleMessage updates messages and the controller's shared conversation list, then refreshes the
 * list view once. In edit mode each message's editable flag serves as its tick, and every change
 * of mode clears the ticks.
 */
package net.dallania.gadget.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import net.dallania.gadget.bhnlib.controller.SmsController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse.SmsRecentConversation;
import net.dallania.gadget.bhnlib.http.response.SmsRecentHttpResponse.SmsRecent;
import net.dallania.gadget.bhnlib.http.response.SmsSendHttpResponse.SmsSendResponse;
import net.dallania.gadget.utils.UIUtil;

/**
 * One SMS conversation, the one selected in the landing page controller (TEXT_MESSAGE_TYPE).
 * Opening it marks it read; older messages are fetched a page at a time from the list's header
 * row. SmsController results come back as Messages through the handler returned by
 * getDisplayHandler.
 */
public class MessagesListActivity extends MPFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DisplayListener, Handler.Callback {

    /**
     * Messages asked for per request; a returned page shorter than this is taken as the start of
     * the thread.
     */
    private static final int PAGE_SIZE = 20;
    private Handler handler;
    private LandingPageController controller;
    private SmsController smsController;
    private SmsRecentConversation conversation;
    /**
     * The loaded part of the thread, oldest first; the adapter shows this list itself.
     */
    private ArrayList<SmsRecent> messages;
    private CommonAdapter<SmsRecent> messageAdapter;
    private ListView messageListView;
    private TextView earlierMessages, emptyMessage, charCount, smsLength;
    private EditText enterText;
    private View chatFooter, deleteFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages_list);
    }

    @Override
    public void initComponent() {
        handler = new Handler(this);
        // Both controllers are shared services looked up by name; the landing page controller
        // still holds the selection made on the tab before this screen opened.
        controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        smsController = (SmsController) DataController.getControllerService("smsController");
        // The selected item must be an SMS conversation, as
        // TextMessagesListFragment.openConversation sets it; any other kind would fail the cast.
        conversation = (SmsRecentConversation) controller.getSelectedListItem().getData();
        ((TextView) findViewById(R.id.lbl_head)).setText(conversation.toString().isEmpty() ? conversation.getRemoteNo() : conversation.toString());
        // Every listed button goes to onClick, which tells them apart by id.
        int[] buttons = {R.id.back_button, R.id.editSmsChatHeaderBtnEdit, R.id.editSmsChatHeaderBtnDelete,
                R.id.editSmsChatHeaderBtnExport, R.id.editSmsChatHeaderBtnCall, R.id.sendTextMsg,
                R.id.editSmsChatBtnCancel, R.id.editSmsChatBtnDelete, R.id.editSmsChatBtnDeleteAll};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        emptyMessage = (TextView) findViewById(R.id.no_text_messages);
        chatFooter = findViewById(R.id.chatFooter);
        deleteFooter = findViewById(R.id.edit_sms_chat_delete_footer);
        charCount = (TextView) findViewById(R.id.textCharCount);
        smsLength = (TextView) findViewById(R.id.smsLength);
        enterText = (EditText) findViewById(R.id.enterTextMsg);
        enterText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Below 160 characters "/160"; from there the segments, rounded up: 321 gives "/480(3)".
            @Override public void afterTextChanged(Editable s) {
                // A length of exactly 160 is not below 160, so it shows "/160(1)"; an empty box
                // shows "/160".
                int segments = (s.length() + 159) / 160;
                charCount.setText(Integer.toString(s.length()));
                smsLength.setText(s.length() < 160 ? "/160" : "/" + segments * 160 + "(" + segments + ")");
            }
        });

        messageListView = (ListView) findViewById(R.id.messageslist);
        // A plain text row added as the list header; onItemClick recognises it by identity to load
        // older messages, and its text tells whether more remain.
        earlierMessages = new TextView(this);
        earlierMessages.setGravity(Gravity.CENTER);
        earlierMessages.setPadding(0, 16, 0, 16);
        messageListView.addHeaderView(earlierMessages);
        messageListView.setOnItemClickListener(this);
        messages = new ArrayList<SmsRecent>();
        // The adapter is built over messages itself, so changing that list and calling
        // notifyDataSetChanged is all a refresh needs.
        messageAdapter = new CommonAdapter<SmsRecent>(this, 0, messages, 2, "MessagesListActivity_SmsRecent");
        messageAdapter.setMode(MODE.normal);
        messageAdapter.setAdapterListener(new AdapterListener<SmsRecent>() {
            @Override public View fillViewData(View view, SmsRecent t, int position) {
                ((TextView) view.findViewById(R.id.message_text)).setText(t.getMessage());
                ((TextView) view.findViewById(R.id.message_time)).setText(t.getDateTime());
                // Sent and received rows keep their checkbox under different ids, matching their
                // two layouts.
                CheckBox check = (CheckBox) view.findViewById(t.isSentMessage() ? R.id.smsTocheck : R.id.smsFromcheck);
                check.setVisibility(messageAdapter.getMode() == MODE.edit ? View.VISIBLE : View.GONE);
                // The tick mirrors the message's editable flag, which onItemClick toggles.
                check.setChecked(t.isEditable());
                return view;
            }

            // Sent and received messages are two row types, so recycled rows keep their bubble.
            @Override public View createAndFillView(SmsRecent t, int position) {
                return fillViewData(getLayoutInflater().inflate(t.isSentMessage() ? R.layout.message_listitem_odd
                        : R.layout.message_listitem_even, messageListView, false), t, position);
            }

            @Override public void updateViewData(CommonAdapter<SmsRecent> adapter) {}

            @Override public int getItemViewType(SmsRecent t, int position) {
                // Type 1 for sent and 0 for received, matching the two layouts createAndFillView
                // inflates.
                return t.isSentMessage() ? 1 : 0;
            }
        });
        messageListView.setAdapter(messageAdapter);

        // The conversation is marked read both in the controller's local list and on the server
        // before the first page is requested.
        controller.setMessageRead(conversation);
        smsController.makeSmsRead(rootFragment, conversation.getRemoteNo());
        loadEarlierMessages();
    }

    private void loadEarlierMessages() {
        Util.showProgressDialog(getSupportFragmentManager());
        // The offset is the number already loaded, so each call asks for the next older page:
        // after two full pages it asks for 20 messages from offset 40.
        smsController.retriveSmsRecentConversation(rootFragment, conversation.getRemoteNo(), PAGE_SIZE, messages.size());
    }

    private void setEditMode(boolean edit) {
        for (SmsRecent message : messages) {
            // Ticks are cleared both on entering and on leaving edit mode, so a cancelled
            // selection never carries into the next one.
            message.setEditable(false);
        }
        messageAdapter.setMode(edit ? MODE.edit : MODE.normal);
        messageAdapter.notifyDataSetChanged();
        // The compose footer and the delete footer swap, so only one of them shows at a time.
        chatFooter.setVisibility(edit ? View.GONE : View.VISIBLE);
        deleteFooter.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    private void deleteMessages(ArrayList<SmsRecent> deleteList) {
        // With nothing to delete, a notice shows and no request is sent.
        if (deleteList.size() == 0) {
            UIUtil.showCustomDialog(this, getString(R.string.message_select), null, getString(R.string.ok), null, 0, null, true);
        } else {
            Util.showProgressDialog(getSupportFragmentManager());
            smsController.deletSelectedMessage(rootFragment, deleteList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.editSmsChatHeaderBtnEdit:
                setEditMode(true);
                break;
            case R.id.editSmsChatBtnCancel:
                setEditMode(false);
                break;
            case R.id.editSmsChatBtnDelete:
                // Ticked messages are those whose editable flag is set.
                ArrayList<SmsRecent> ticked = new ArrayList<SmsRecent>();
                for (SmsRecent message : messages) {
                    if (message.isEditable()) {
                        ticked.add(message);
                    }
                }
                deleteMessages(ticked);
                break;
            case R.id.editSmsChatBtnDeleteAll:
                // Delete All passes a copy of the loaded messages, so removing deleted messages
                // from messages leaves the list handed to the controller unchanged.
                deleteMessages(new ArrayList<SmsRecent>(messages));
                break;
            case R.id.editSmsChatHeaderBtnDelete:
                // As on the other screens, the negative button is Delete.
                UIUtil.showCustomDialog(this, getString(R.string.message_delete_confirmation), null, getString(R.string.cancel),
                        getString(R.string.delete), 0, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Any button other than Delete only closes the dialog.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    ArrayList<SmsRecentConversation> thread = new ArrayList<SmsRecentConversation>();
                                    thread.add(conversation);
                                    Util.showProgressDialog(getSupportFragmentManager());
                                    // The whole thread goes as a one-element list to the same call
                                    // the tab uses for several conversations; its replies arrive
                                    // as 129 and 130 in handleMessage.
                                    smsController.deleteRecentListMessage(rootFragment, thread);
                                }
                            }
                        }, false);
                break;
            case R.id.editSmsChatHeaderBtnExport:
                TextMessagesListFragment.askEmail(this, new TextMessagesListFragment.EmailListener() {
                    @Override public void onEmail(String email) {
                        // The export file is named after the remote number plus ".csv".
                        smsController.exportRecentTextMessages(rootFragment, email, conversation.getRemoteNo() + ".csv",
                                conversation.getRemoteNo());
                    }
                });
                break;
            case R.id.editSmsChatHeaderBtnCall:
                // Calls the remote number from the account number currently chosen on the right
                // panel.
                makeCall(rootFragment, conversation.getRemoteNo(),
                        DataController.getCommonController().getNumber(DataController.getCommonController().getRightSelectedPhoneNum()));
                break;
            case R.id.sendTextMsg:
                // Blank or whitespace-only text is not sent, but text that passes is sent as
                // typed, surrounding spaces included.
                if (enterText.getText().toString().trim().length() > 0) {
                    Util.showProgressDialog(getSupportFragmentManager());
                    smsController.sendTextMessage(rootFragment, conversation.getRemoteNo(), enterText.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The header row fetches the page before the oldest loaded message; in edit mode a message row
     * is ticked or unticked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header view is compared by identity, since it has no item in the adapter.
        if (view == earlierMessages) {
            loadEarlierMessages();
        } else if (messageAdapter.getMode() == MODE.edit) {
            // getItemAtPosition goes through the list's header-aware adapter, so position 1 is the
            // first message, not position 0.
            SmsRecent message = (SmsRecent) parent.getItemAtPosition(position);
            message.setEditable(!message.isEditable());
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Handler getDisplayHandler() {
        // Controllers post their results through this handler, which passes them to handleMessage
        // on the thread that created it.
        return handler;
    }

    @Override
    public void updateCommonData(int argType) {}

    @Override
    public boolean handleMessage(Message msg) {
        // A row to show, selected once the adapter has the new rows: before, the list keeps its old first row.
        int selection = -1;
        // 126 carries a page of older messages, oldest first, which goes in front of those already
        // loaded.
        if (msg.what == 126) {
            Util.dismissProgressDialog(getSupportFragmentManager());
            ArrayList<SmsRecent> page = (ArrayList<SmsRecent>) msg.obj;
            messages.addAll(0, page);
            // 20 returned rows keep the "load earlier" text; 7 rows switch it to the
            // no-more-messages text.
            earlierMessages.setText(page.size() < PAGE_SIZE ? R.string.no_more_messages : R.string.load_earlier_messages);
            // Position 0 is the header, so with a page of 20 the list rests on position 20, the
            // newest fetched row, just above the row that was first before.
            selection = page.size();
        } else if (msg.what == 127) {
            // The reply joins the thread and heads the conversation list.
            Util.dismissProgressDialog(getSupportFragmentManager());
            SmsSendResponse sent = (SmsSendResponse) msg.obj;
            SmsRecent message = new SmsRecent();
            message.setSentMessage(true);
            message.setRemoteNo(sent.getRemote_number());
            message.setSms_id(sent.getSms_id());
            message.setMessage(sent.getMessage());
            message.setDateTime(sent.getSmsSendTime());
            // The sent message is appended as the newest row, and no reload is requested.
            messages.add(message);
            // Hands the reply to the landing page controller so the conversation list reflects it.
            controller.updateComposeTextMessage(sent, false);
            enterText.setText("");
            // messages.size() is the position of the last row, because the header shifts every row
            // by one.
            selection = messages.size();
        } else if (msg.what == 128 && msg.arg1 == 101) {
            // 128 with arg1 101 removes one deleted message, matched in messages by equals.
            messages.remove(msg.obj);
        } else if (msg.what == 132) {
            // 132 ends edit mode and clears all ticks.
            setEditMode(false);
        } else if (msg.what == 129 && msg.arg1 == 101) {
            // The conversation's entry may have been replaced by a reply, so it is found by number.
            ArrayList<SmsRecentConversation> list = controller.getSmsRecentConversationList();
            // Walking backwards lets entries be removed without skipping the entry after each
            // removal.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getRemoteNo().equals(conversation.getRemoteNo())) {
                    list.remove(i);
                }
            }
        } else if (msg.what == 130) {
            // 130 closes the screen.
            finish();
        } else if (msg.what == 145) {
            // 145 hands over to the session-expired handling.
            showSessionExpired();
        }
        // Every message reaches this point, so the empty notice and the rows are refreshed after
        // each result, including results not handled above.
        emptyMessage.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        messageAdapter.notifyDataSetChanged();
        if (selection >= 0) {
            messageListView.setSelection(selection);
        }
        return true;
    }

    /**
     * From the contact popup: this number goes into the first empty slot of a copy of the contact
     * (home, office, other, mobile), which then opens for editing.
     */
    public void editContact(ContactQueryHttpResponse.ContactDetail detail, boolean isExistingContact)
            throws CloneNotSupportedException {
        // Works on a clone, so writing the number leaves the contact passed in unchanged.
        ContactQueryHttpResponse.ContactDetail contact = (ContactQueryHttpResponse.ContactDetail) detail.clone();
        String number = conversation.getRemoteNo();
        // When all four slots are filled, the number is not added and the contact opens as it is.
        if (isBlank(contact.getContact_info_home())) {
            contact.setContact_info_home(number);
        } else if (isBlank(contact.getContact_info_office())) {
            contact.setContact_info_office(number);
        } else if (isBlank(contact.getContact_info_other())) {
            contact.setContact_info_other(number);
        } else if (isBlank(contact.getContact_info_mobile())) {
            contact.setContact_info_mobile(number);
        }
        addEditContact(contact, "MessagesListActivity");
    }

    private static boolean isBlank(String s) {
        // Whitespace-only values count as empty slots.
        return s == null || s.trim().length() == 0;
    }
}
