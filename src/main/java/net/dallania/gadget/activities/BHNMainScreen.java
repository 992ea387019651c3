/*
 * Landing menu shown after login. onCreate loads the service list and the layout. initComponent
 * binds the views, fills a list in portrait or a grid in landscape through a CommonAdapter, and
 * then acts on any push-notification extras in the launch intent. Taps on menu items open the tab,
 * settings or apps screen according to each item's service ID, but only once the help overlay is
 * gone, which displayHelpImageOverlay tracks. The back button and the system back key both return
 * to number selection through the landing page controller, and a logout reported by the settings
 * screen finishes this activity.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dallania.gadget.beans.ServiceMetaData;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.BHNUtil;
import net.dallania.gadget.utils.ServiceManager;
import net.dallania.gadget.utils.UIUtil;

public class BHNMainScreen extends MPFragmentActivity implements OnItemClickListener, OnClickListener {

    /**
     * Log tag passed to every BHNLog call in this class.
     */
    private String TAG = "BHNMainScreen";
    private Button backButton;
    private View mainPanel;
    private TextView contactLabel;
    private GridView mainMenuGrid;

    private ListView mainMenuList;

    Intent actionIntent;

    /**
     * Compared against the "pushnotificationType" intent extra in displayNotificationScreen; the
     * same value is also the ID of the notification that gets cancelled.
     */
    public  static final  int TYPE_CALL = 1;
    public  static final  int TYPE_MESSAGE = 2;

    private LandingPageController  controller;
    /**
     * Read once in onCreate from ServiceManager and shared by the list or grid adapter; each
     * entry's service ID picks the action in onItemClick.
     */
    private ArrayList<ServiceMetaData> serviceInfoArray = null;
    private CommonAdapter<ServiceMetaData> serviceAdapter;
    /**
     * Request code for the settings screen; onActivityResult only looks for a logout result under
     * this code.
     */
    private final int USER_LOGOUT_REQUEST = 1111;
    private View helpImageOverlay;
    private Button helpImageOverlayCloseButton;

    /**
     * Recomputed by handleHelpImageOverlay; while it is true, onItemClick ignores every tap.
     */
    private boolean displayHelpImageOverlay = true;

    /**
     * Intent whose extras drive displayNotificationScreen.
     */
    private Intent mIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh launch uses the real intent. After recreation from saved state an empty
        // intent is used, so its extras read as defaults and a push notification that was already
        // handled is not opened again.
        mIntent = savedInstanceState == null ? getIntent() : new Intent();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        serviceInfoArray = ServiceManager.getServiceInfo();

        this.setContentView(R.layout.main_menu_list);
        BHNUtil.showSecureWifiDialog(this);
    }

    /**
     * Shows the overlay only when the device type is not Util.ICONTROL_TYPE and the
     * "overlayStatus" preference, which defaults to true, is still set. Needs helpImageOverlay and
     * its close button already looked up, as initComponent does just before calling it.
     */
    public void handleHelpImageOverlay() {
        displayHelpImageOverlay = Util.getDeviceType() != Util.ICONTROL_TYPE && UIUtil.getSharedPreferenceBooleanValue(getApplicationContext(), "overlayStatus", true);
        if (displayHelpImageOverlay) {
            helpImageOverlayCloseButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Persisting false keeps the overlay hidden on later launches, and clearing
                    // the flag unblocks menu taps in onItemClick.
                    UIUtil.setSharedPreferenceValue(getApplicationContext(), "overlayStatus", false);
                    displayHelpImageOverlay = false;
                    helpImageOverlay.setVisibility(View.GONE);
                }
            });

        } else {
            // The flag is already false here, so taps work at once.
            helpImageOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void initComponent() {
        mainPanel = findViewById(R.id.main_panel);
        helpImageOverlay = findViewById(R.id.overlaybody);
        helpImageOverlayCloseButton = (Button) findViewById(R.id.overlay_close);

        handleHelpImageOverlay();
        backButton = (Button) findViewById(R.id.back_button);
        // The back button doubles as a link to the phone list. It is shown with the phone_list
        // label only when the controller reports more than one phone, e.g. two numbers. With one
        // number, no list or no controller it stays invisible but keeps its click listener.
        LandingPageController lpc = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        if(lpc != null && lpc.getPhoneList() != null){
            if(lpc.getPhoneList().size() > 1){
                backButton.setVisibility(View.VISIBLE);
                backButton.setText(R.string.phone_list);    
            } else {
                backButton.setVisibility(View.INVISIBLE);
            }
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
        backButton.setOnClickListener(this);

        // check if the main menu is in landscape or portrait
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait binds a ListView and landscape a GridView, both with the same adapter type;
            // any other orientation value binds neither and leaves serviceAdapter null.
            mainMenuList = (ListView) findViewById(R.id.main_menu_list);
            mainMenuList.setOnItemClickListener(this);

            serviceAdapter = getAdapter(serviceInfoArray);
            mainMenuList.setAdapter(serviceAdapter);

            mainMenuList.setOnItemClickListener(this);
        } else if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            mainMenuGrid = (GridView) findViewById(R.id.main_menu_grid);

            serviceAdapter = getAdapter(serviceInfoArray);
            mainMenuGrid.setAdapter(serviceAdapter);
            mainMenuGrid.setOnItemClickListener(this);
        }

        contactLabel = (TextView) findViewById(R.id.lbl_info);
        DataController dataController = DataController.getCommonController();
        GetSSONumHttpResponse.PhoneDetail selectedNumber = dataController.getLoginSelectedPhone();
        // The label is null-checked because the layout may not contain lbl_info; without a
        // selected login phone it keeps its layout text.
        if (selectedNumber != null && contactLabel != null) {
            contactLabel.setText(UIUtil.ConvertPhNumtoFormatStringForPhone(selectedNumber.getNumber()));
        }

        ImageButton infoButton = (ImageButton) findViewById(R.id.info_icon);

        infoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent infoIntent = new Intent(BHNMainScreen.this, InfoPageActivity.class);
                startActivity(infoIntent);
            }
        });
        // Any screen started for a push notification is launched after the menu has been bound.
        displayNotificationScreen();
    }

    /**
     * Builds the menu adapter; its listener inflates main_menu_list_item rows and fills each with
     * the entry's name and icon.
     */
    private CommonAdapter<ServiceMetaData> getAdapter(ArrayList<ServiceMetaData> serviceInfoArray) {
        CommonAdapter<ServiceMetaData> adapter = new CommonAdapter<ServiceMetaData>(this, 0,
            serviceInfoArray, 2, "BHNMainScreen_ServiceMetaData");
        adapter.setAdapterListener(new AdapterListener<ServiceMetaData>() {
            // Fetched once when the listener is created and reused for every row.
            LayoutInflater inflater = getLayoutInflater();

            @Override
            public void updateViewData(CommonAdapter<ServiceMetaData> mAdapter) {

            }

            @Override
            public View fillViewData(View view, ServiceMetaData serviceMetaData, int position) {
                TextView serviceName = (TextView) view.findViewById(R.id.lbl_pservice);
                ImageView serviceIcon = (ImageView) view.findViewById(R.id.pservice);

                // Both child views are null-checked, so a row layout lacking one of them still
                // shows the other.
                if (serviceName != null) {
                    serviceName.setText(serviceMetaData.getServiceName());
                }

                if (serviceIcon != null) {
                    serviceIcon.setImageResource(serviceMetaData.getServiceIcon());
                }

                return view;
            }

            @Override
            public View createAndFillView(ServiceMetaData serviceMetaData, int position) {
                // Returns null if the inflater or the inflated view is null; otherwise returns the
                // newly inflated row after fillViewData.
                View retView = null;
                final int layoutId = R.layout.main_menu_list_item;

                if (inflater != null) {
                    // Inflated without a parent, so the row root's layout parameters from the XML
                    // are not applied.
                    retView = inflater.inflate(layoutId, null, false);
                    if (retView != null) {
                        retView = fillViewData(retView, serviceMetaData, position);
                    }
                }

                return retView;
            }

            @Override
            public int getItemViewType(ServiceMetaData t, int position) {
                // Every row uses the single view type 0.
                return 0;
            }
        });
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View clickedView, int position, long row) {
        // The landing page buttons stay disabled until the user has closed the help overlay.
        if (!displayHelpImageOverlay) {
            // The item comes from the clicked view's own adapter, so the same code serves the list
            // and the grid.
            ServiceMetaData serviceMetaData = (ServiceMetaData) listView.getAdapter().getItem(position);

            // IDs 0, 1 and 3 open BHNTabActivity with the ID as the "tab_selector" extra, e.g. ID
            // 3 selects the fourth tab. -1 opens settings for a result, -2 opens the apps screen,
            // and any other ID, including 2, does nothing.
            switch (serviceMetaData.getServiceID()) {
                case 0:

                    actionIntent = new Intent(this, BHNTabActivity.class);
                    actionIntent.putExtra("tab_selector", serviceMetaData.getServiceID());
                    startActivity(actionIntent);

                    break;
                case 1:

                    actionIntent = new Intent(this, BHNTabActivity.class);
                    actionIntent.putExtra("tab_selector", serviceMetaData.getServiceID());
                    startActivity(actionIntent);

                    break;

                case 3:

                    actionIntent = new Intent(this, BHNTabActivity.class);
                    actionIntent.putExtra("tab_selector", serviceMetaData.getServiceID());
                    startActivity(actionIntent);
                    break;

                case -1:

                    actionIntent = new Intent(this, BHNSettingsActivity.class);
                    // Started for a result so that onActivityResult can finish this screen if the
                    // user logs out there.
                    startActivityForResult(actionIntent, USER_LOGOUT_REQUEST);

                    break;
                case -2:
                    actionIntent = new Intent(this, BHNAppsActivity.class);
                    startActivity(actionIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unhooks drawables and empties the view tree as the activity is destroyed.
        clearViews(mainPanel);

        // Asks the runtime to run pending finalizers and collect garbage; the VM treats both as
        // requests and may act on them later or not at all.
        System.runFinalization();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK from the settings screen with "is_user_logged_out" true, which defaults
        // to false, closes this menu.
        if ((requestCode == USER_LOGOUT_REQUEST) && (resultCode == RESULT_OK)) {
            boolean is_user_logged_out = data.getBooleanExtra("is_user_logged_out", false);
            if (is_user_logged_out) {
                finish();
            }
        }
    }

    /**
     * Walks the tree depth first. Each view's background drawable gets a null callback, children
     * are cleared recursively, and then the group removes them all. An exception at any point is
     * logged and ends the walk for that subtree.
     */
    private void clearViews(View view) {
        // Clean up resources
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    clearViews(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception ex) {
            BHNLog.d(this.TAG, "clearViews() -> caught exception: " + ex.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; other views reaching this listener are ignored.
        switch (view.getId()) {
            case R.id.back_button:
                showNumberSelectionScreen();
                break;
        }

    }

    /**
     * Acts only when the landing page controller holds an activity. If that activity is a
     * LoginActivity it receives updateCommonData(10), and this screen finishes either way. With no
     * controller or no activity nothing happens.
     */
    private void showNumberSelectionScreen() {
        controller = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        if(controller != null && controller.getActivity() != null){
            if(controller.getActivity() instanceof LoginActivity){
                ((LoginActivity) controller.getActivity()).updateCommonData(10);    
            }
            
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Number selection runs first, then the default back handling, which also finishes the
        // activity.
        showNumberSelectionScreen();
        super.onBackPressed();
    }

    /**
     * Returns true once a push notification has been processed, and false when the intent has none
     * or any step throws.
     */
    private boolean displayNotificationScreen() {
        BHNLog.d(this.TAG, "displayNotificationScreen() -> starting");

        try{
            // Missing extras fall back to false and -1, so a plain launch takes the skip branch.
            boolean pushnotification = mIntent.getBooleanExtra("pushnotification", false);
            BHNLog.d(this.TAG, "displayNotificationScreen() -> pushnotification = " + Boolean.toString(pushnotification));
            int pushnotificationType = mIntent.getIntExtra("pushnotificationType", -1);
            BHNLog.d(this.TAG, "displayNotificationScreen() -> pushnotificationType = " + pushnotificationType);

            // For messages
            String pushMessage = mIntent.getStringExtra("NotificationMessage");
            BHNLog.d(this.TAG, "displayNotificationScreen() -> pushMessage = " + pushMessage);
            String pushRemoteNumber = mIntent.getStringExtra("MessageRemoteNumber");
            BHNLog.d(this.TAG, "displayNotificationScreen() -> pushRemoteNumber = " + pushRemoteNumber);

            if (pushnotification) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
                BHNLog.d(this.TAG, "displayNotificationScreen() -> calling mNotificationManager.cancel(pushnotificationType)");
                // The notification ID equals the type, so a call alert of type 1 clears
                // notification 1.
                mNotificationManager.cancel(pushnotificationType);

                GetSSONumHttpResponse.PhoneDetail loginPhoneDetail = DataController.getCommonController().getLoginSelectedPhone();
                // Without a selected login phone the user is sent to login instead of the tab
                // screen.
                if (loginPhoneDetail == null) {
                    BHNLog.d(this.TAG, "displayNotificationScreen() -> loginPhoneDetail == null, creating intent to open login screen");
                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    BHNLog.d(this.TAG, "displayNotificationScreen() -> calling startActivity(loginIntent)");
                    startActivity(loginIntent);
                } else if (pushnotificationType == TYPE_CALL) {

                    BHNLog.d(this.TAG, "displayNotificationScreen() -> CALL notification, opening call history screen");
                    actionIntent = new Intent(this, BHNTabActivity.class);
                    // Calls open the first tab.
                    actionIntent.putExtra("tab_selector", 0);

                    BHNLog.d(this.TAG, "displayNotificationScreen() -> calling startActivity(actionIntent)");
                    startActivity(actionIntent);

                } else if (pushnotificationType == TYPE_MESSAGE) {

                    BHNLog.d(this.TAG, "displayNotificationScreen() -> MESSAGE notification, opening SMS screen");
                    // Only a count of exactly 1 also passes the count and the remote number. Any
                    // other count, or -1 when the text has no number, opens tab 3 without them.
                    int count = getMessageNumber(pushMessage);
                    actionIntent = new Intent(this, BHNTabActivity.class);
                    actionIntent.putExtra("tab_selector", 3);
                    if (count == 1) {
                        actionIntent.putExtra("MessageCount", count);
                        actionIntent.putExtra("MessageRemoteNumber", pushRemoteNumber);
                    }

                    BHNLog.d(this.TAG, "displayNotificationScreen() -> calling startActivity(actionIntent)");
                    startActivity(actionIntent);

                }

                BHNLog.d(this.TAG, "displayNotificationScreen() -> returning true");
                return true;
            } else {
                BHNLog.d(this.TAG, "displayNotificationScreen() -> not a push notification, skipping");
            }

        }
        catch(Exception ex){
            BHNLog.d(this.TAG, "displayNotificationScreen() -> caught exception: " + ex.getMessage());
        }

        BHNLog.d(this.TAG, "displayNotificationScreen() -> returning false");
        return false;
    }

    /**
     * Returns the value of the last run of digits in the message, or -1 when there is none, e.g.
     * "2 new messages from 5" gives 5.
     */
    private int getMessageNumber(String message) {
        int messageCount = -1;
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(message);

        try {
            while(true) {
                if(!m.find()) {
                    break;
                }
                String temp = m.group();
                // Each match overwrites the previous one. If a run is too large for an int,
                // parseInt throws, the loop stops and the last good value is kept, e.g. "12 then
                // 99999999999" gives 12.
                messageCount = Integer.parseInt(temp);
            }
        }
        catch(Exception ex){
            BHNLog.d(this.TAG, "getMessageNumber() -> caught exception: " + ex.getMessage());
        }

        return messageCount;
    }

}
