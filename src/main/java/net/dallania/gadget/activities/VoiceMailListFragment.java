/*
 * Shows the voice mails held by the landing page controller as a list, with a header, a back
 * button and an empty-list message. onCreateView inflates the layout. onViewCreated builds a
 * CommonAdapter over the controller's list and registers it with the controller's voice-mail
 * observer, and onDestroy unregisters it. onResume asks the controller to fetch voicemail again
 * when a shared flag is set or the refresh period has passed, unless the resume directly follows a
 * configuration change. Messages posted to the Handler returned by getDisplayHandler are processed
 * in handleMessage: code 134 rebuilds or refills the list, and code 145 shows an error dialog that
 * leads to the login screen.
 */
package net.dallania.gadget.activities;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse;
import net.dallania.gadget.listeners.ContactAdapterListener;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

/**
 * The fragment is its own back-button listener, list item listener, the DisplayListener passed to
 * retrieveVoicemail, and the callback of the Handler it creates.
 */
public class VoiceMailListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, DisplayListener, Handler.Callback
{

    String                                         TAG                             = "VoiceMailListFragment";

    private LandingPageController                   controller                      = null;
    private View                                   rootView                        = null;
    private ArrayList<VMGetHttpResponse.VoiceMail> voiceMailList                   = null;
    private TextView                               header                          = null;
    private Button                                 backButton                      = null;
    private CommonAdapter<VMGetHttpResponse.VoiceMail> voiceMailsAdapter           = null;
    private ListView                               voiceMails                      = null;
    private ContactAdapterListener                 contactAdapter                  = null;
    private Handler                                handler                         = null;
    /**
     * Both timing fields are in SystemClock uptime milliseconds and are compared against
     * UIUtil.tabRefreshPeriod.
     */
    private long                                   currentSystemUPTime             = 0;
    private long                                   periodSinceLastRefresh          = 0;
    /**
     * Starts true; onConfigurationChanged clears it so that only the next onResume skips the
     * refresh check.
     */
    private boolean                                isRefreshRequiredOnOrientation  = true;

    /**
     * Implement onResume() to check if data refresh is required due to screen
     * orientation change or a data in the Data Model is changed
     */
    @Override
    public void onResume()
    {
        BHNLog.d(TAG, "onResume() -> starting");
        super.onResume();
        BHNLog.d(TAG, "onResume() -> isRefreshRequiredOnOrientation = " + Boolean.toString(this.isRefreshRequiredOnOrientation));
        BHNLog.d(TAG, "onResume() -> UIUtil.isVoiceRefreshRequired = " + Boolean.toString(UIUtil.isVoiceRefreshRequired));
        // periodSinceLastRefresh is recomputed only below, so this logs the value left by the
        // previous onResume (0 on the first one).
        BHNLog.d(TAG, "onResume() -> isRefresh Period Expired = " + Boolean.toString((this.periodSinceLastRefresh >= UIUtil.tabRefreshPeriod)));
        if (this.isRefreshRequiredOnOrientation)
        {
            // Get current system's up time
            this.currentSystemUPTime = SystemClock.uptimeMillis();
            // Calculate time difference
            this.periodSinceLastRefresh = this.currentSystemUPTime - Util.timeVoiceRefreshed;
            // Example: if Util.timeVoiceRefreshed is 10000 and uptime is now 70000, the period is
            // 60000, so a tabRefreshPeriod of 30000 triggers a fetch even when the shared flag is
            // false.
            if (UIUtil.isVoiceRefreshRequired || this.periodSinceLastRefresh >= UIUtil.tabRefreshPeriod)
            {
                // Reset UIUtil refresh needed boolean
                UIUtil.isVoiceRefreshRequired = false;
                if (this.controller == null)
                {
                    this.controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
                }
                BHNLog.d(TAG, "onResume() -> calling controller.retrieveVoicemail(this)");
                this.controller.retrieveVoicemail(this);
                // The progress dialog stays up until handleMessage dismisses it on code 134 or
                // 145.
                Util.showProgressDialog(getFragmentManager());
            }
        }

        // Set the flag back to true
        this.isRefreshRequiredOnOrientation = true;
        BHNLog.d(TAG, "onResume() -> ending");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        BHNLog.d(TAG, "onConfigurationChanged() -> starting");
        super.onConfigurationChanged(newConfig);
        // Set the flag to false
        this.isRefreshRequiredOnOrientation = false;
        BHNLog.d(TAG, "onConfigurationChanged() -> ending");
    }

    @Override
    public View onCreateView(LayoutInflater argInflater, ViewGroup argContainer, Bundle argSavedInstanceState)
    {
        BHNLog.d(TAG, "onCreateView() -> starting");
        // attachToRoot is false, so the returned view is attached by the fragment framework, not
        // here.
        this.rootView = argInflater.inflate(R.layout.voice_mail_list, argContainer, false);
        BHNLog.d(TAG, "onCreateView() -> returning rootView: " + rootView.getTag());
        return this.rootView;
    }

    /**
     * Performs the same wiring as onViewCreated. handleMessage calls it when no adapter exists
     * yet, meaning the list was null or empty when the view was created, so the freshly fetched
     * list can be shown.
     */
    void createView()
    {
        BHNLog.d(TAG, "createView() -> starting");
        this.handler = new Handler(this);

        this.header = (TextView) this.rootView.findViewById(R.id.lbl_head);
        header.setText(R.string.voicemail);
        this.backButton = (Button) this.rootView.findViewById(R.id.back_button);
        backButton.setText(R.string.main);
        backButton.setOnClickListener(this);
        this.controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        this.voiceMailList = controller.getVoiceMailList();
        this.voiceMails = (ListView) this.rootView.findViewById(R.id.voicemailslist);
        initializeVoiceMailAdapter(this.voiceMailList);
        TextView emptyMessage = (TextView) this.rootView.findViewById(R.id.no_voicemails_message);
        // The image-loading listener is created once, from the ListView's context, and reused
        // across calls.
        if (this.contactAdapter == null && this.voiceMails != null)
        {
            this.contactAdapter = new ContactAdapterListener(this.voiceMails.getContext());

        }
        // Unlike onViewCreated, this hands the adapter to the listener even when the listener
        // already existed, so the adapter built here replaces the earlier one.
        if (this.contactAdapter != null)
        {
            this.contactAdapter.setVoiceMailCommonAdapter(this.voiceMailsAdapter);
        }
        // A null adapter means initializeVoiceMailAdapter saw no voice mails, so the empty message
        // is shown and the list gets no adapter.
        if (voiceMailsAdapter != null)
        {
            emptyMessage.setVisibility(View.GONE);
            this.voiceMails.setOnItemClickListener(this);
            this.voiceMails.setAdapter(voiceMailsAdapter);
        }
        else
        {
            emptyMessage.setVisibility(View.VISIBLE);
        }

        BHNLog.d(TAG, "createView() -> ending");
    }

    /**
     * Works on rootView, the view stored by onCreateView. The handler is created here, so
     * getDisplayHandler returns null until the view exists.
     */
    @Override
    public void onViewCreated(View argView, Bundle argSavedInstanceState)
    {
        BHNLog.d(TAG, "onViewCreated() -> starting");
        this.handler = new Handler(this);

        this.header = (TextView) this.rootView.findViewById(R.id.lbl_head);
        header.setText(R.string.voicemail);
        this.backButton = (Button) this.rootView.findViewById(R.id.back_button);
        backButton.setText(R.string.main);
        backButton.setOnClickListener(this);
        this.controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        this.voiceMailList = controller.getVoiceMailList();
        this.voiceMails = (ListView) this.rootView.findViewById(R.id.voicemailslist);
        initializeVoiceMailAdapter(this.voiceMailList);
        TextView emptyMessage = (TextView) this.rootView.findViewById(R.id.no_voicemails_message);
        if (this.contactAdapter == null && this.voiceMails != null)
        {
            this.contactAdapter = new ContactAdapterListener(this.voiceMails.getContext());
            // Here the adapter is handed to the listener only when the listener is first created.
            this.contactAdapter.setVoiceMailCommonAdapter(this.voiceMailsAdapter);

        }
        if (voiceMailsAdapter != null)
        {
            emptyMessage.setVisibility(View.GONE);
            this.voiceMails.setOnItemClickListener(this);
            this.voiceMails.setAdapter(voiceMailsAdapter);
        }
        else
        {
            emptyMessage.setVisibility(View.VISIBLE);
        }

        BHNLog.d(TAG, "onViewCreated() -> ending");
    }

    /**
     * Creates the voice mail list adapter when there are voice mails to show.
     */
    private void initializeVoiceMailAdapter(ArrayList<VMGetHttpResponse.VoiceMail> argVoiceMailList)
    {
        BHNLog.d(TAG, "initializeVoiceMailAdapter() -> starting");
        // A null or empty list leaves voiceMailsAdapter unchanged, which is null on the first
        // call.
        if (argVoiceMailList != null && (argVoiceMailList != null && argVoiceMailList.size() != 0))
        {
            this.voiceMailsAdapter = new CommonAdapter<VMGetHttpResponse.VoiceMail>(getActivity(), 0, argVoiceMailList, 2,
                    "VoiceMailListFragment_VoiceMail");

            if (this.controller != null)
            {
                // Registered so the controller's observer can reach this adapter; onDestroy
                // unregisters it.
                this.controller.getVoiceMailObserver().registerAdapter(this.voiceMailsAdapter);

            }
            this.voiceMailsAdapter.setAdapterListener(new AdapterListener<VMGetHttpResponse.VoiceMail>() {
                // Captured once when the listener is built, so getActivity() must be non-null at
                // that point.
                LayoutInflater inflater = getActivity().getLayoutInflater();

                @Override
                public int getItemViewType(VMGetHttpResponse.VoiceMail t, int position)
                {
                    // Every row reports the same view type, 1.
                    return 1;
                }

                @Override
                public View fillViewData(View view, VMGetHttpResponse.VoiceMail voiceMail, int position)
                {
                    // Fills the given row in place and returns it; a null view is returned
                    // unchanged.
                    if (view != null)
                    {
                        TextView caller_name = (TextView) view.findViewById(R.id.caller_name);
                        TextView caller_pno = (TextView) view.findViewById(R.id.caller_pno);
                        TextView timestamp = (TextView) view.findViewById(R.id.time_stamp);
                        ImageView caller_avatar = (ImageView) view.findViewById(R.id.caller_avatar);
                        caller_name.setText(UIUtil.getDisplayName(voiceMail));
                        if ((caller_pno != null) && (voiceMail.getPhone() != null))
                        {
                            caller_pno.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(voiceMail.getPhone()));
                        }
                        if (timestamp != null)
                        {
                            timestamp.setText(voiceMail.getDate() + " | " + voiceMail.getTime());
                        }
                        String imageUrl = voiceMail.getContact_image();
                        // Only image strings longer than 7 characters are loaded. Example: null,
                        // an empty string or a 7-character string gets the default avatar.
                        if ((imageUrl != null) && (imageUrl.length() > 7))
                        {
                            if (caller_avatar != null)
                                contactAdapter.getContactImage(caller_avatar, imageUrl);
                        }
                        else
                        {
                            caller_avatar.setImageResource(R.drawable.avatar);
                        }
                    }
                    return view;
                }

                @Override
                public View createAndFillView(VMGetHttpResponse.VoiceMail voiceMail, int position)
                {
                    int layoutId = R.layout.voice_mail_item;
                    View view = null;
                    if (this.inflater != null)
                    {
                        // Inflated without a parent; fillViewData then sets its texts and avatar.
                        view = this.inflater.inflate(layoutId, null, false);
                        if (view != null)
                        {
                            fillViewData(view, voiceMail, position);

                            return view;
                        }

                    }
                    // Returns null when there is no inflater or inflation yields nothing.
                    return null;
                }

                @Override
                public void updateViewData(CommonAdapter<VMGetHttpResponse.VoiceMail> argAdapter)
                {}
            });
            BHNLog.d(TAG, "initializeVoiceMailAdapter() -> ending");
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back_button:
                // The back button closes the hosting activity rather than popping this fragment.
                getActivity().finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        BHNLog.d(TAG, "onItemClick() -> starting");
        BHNLog.d(TAG, "onItemClick() -> parent = " + parent.getClass().getSimpleName());
        BHNLog.d(TAG, "onItemClick() -> position = " + position);
        VMGetHttpResponse.VoiceMail voiceMail = (VMGetHttpResponse.VoiceMail) parent.getAdapter().getItem(position);
        // The position in voiceMailList, found with indexOf (equals), is what the detail screen
        // receives. Example: tapping the third row of an unchanged list sends 2, and an item not
        // in the list sends -1.
        int voicemail_ID = this.voiceMailList.indexOf(voiceMail);
        BHNLog.d(TAG, "onItemClick() -> voicemail_ID = " + voicemail_ID);
        Intent actionIntent = new Intent(getActivity(), VoiceMailDetailActivity.class);
        actionIntent.putExtra("voicemail_id", voicemail_ID);
        BHNLog.d(TAG, "onItemClick() -> calling startActivity(VoiceMailDetailActivity)");
        startActivity(actionIntent);
        BHNLog.d(TAG, "onItemClick() -> ending");
    }

    @Override
    public void onDestroy()
    {
        BHNLog.d(TAG, "onDestroy() -> starting");
        super.onDestroy();

        if (this.controller != null)
        {
            // Undoes the registration made in initializeVoiceMailAdapter.
            this.controller.getVoiceMailObserver().unRegisterAdapter(this.voiceMailsAdapter);

        }

        BHNLog.d(TAG, "onDestroy() -> ending");
    }

    /**
     * Handler will handle the response
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        BHNLog.d(TAG, "handleMessage() -> starting");
        int what = msg.what;
        BHNLog.d(TAG, "handleMessage() -> what = " + UIUtil.getDisplayConstantName(what));
        // Code 134 shows the fetched list; code 145 is handled below; other codes only return
        // true.
        if (what == 134)
        {
            if (this.voiceMailsAdapter == null)
            {
                // With no adapter yet, createView builds one from the controller's current list
                // and hides or shows the empty message.
                createView();
            }
            else
            {
                // The existing adapter is emptied and refilled from the controller's current list,
                // so the ListView keeps the same adapter instance.
                this.voiceMailsAdapter.clear();
                this.voiceMailList = this.controller.getVoiceMailList();

                if ((this.voiceMailList != null) && (this.voiceMailList.size() > 0))
                {

                    for (int i = 0; i < this.voiceMailList.size(); i++)
                    {
                        VMGetHttpResponse.VoiceMail voiceMail = this.voiceMailList.get(i);
                        this.voiceMailsAdapter.add(voiceMail);
                    }
                }
                // The observer is updated before notifyDataSetChanged makes the ListView redraw
                // its rows.
                this.controller.getVoiceMailObserver().update();
                this.voiceMailsAdapter.notifyDataSetChanged();
            }
            // Closes the progress dialog opened in onResume.
            Util.dismissProgressDialog(getFragmentManager());
        }
        else if (what == 145)
        {
            // The progress dialog is closed before the error dialog opens, so the two never
            // overlap.
            Util.dismissProgressDialog(getFragmentManager());
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Pressing OK dismisses the dialog and then leaves for the login screen.
                    showLoginPage();
                }
            };
            UIUtil.showCustomDialog(getActivity(), getString(R.string.error_9000), "Error", null, "OK", 0, clickListener, false);
        }
        BHNLog.d(TAG, "handleMessage() -> returning true");
        // Returning true marks every message as handled, including unrecognized codes.
        return true;
    }

    @Override
    public Handler getDisplayHandler()
    {
        // Null until onViewCreated has run.
        return this.handler;
    }

    @Override
    public void updateCommonData(int argStatus)
    {

    }

    private void showLoginPage()
    {
        // All controller data is cleared first; then LoginActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP and the logout extra set to 1, and the current activity is
        // finished.
        DataController.cleanupAllData();
        final Intent activityIntent = new Intent(getActivity(), LoginActivity.class);
        activityIntent.putExtra("is_user_logged_out_unregister", 1);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activityIntent);
        getActivity().finish();

    }

}
