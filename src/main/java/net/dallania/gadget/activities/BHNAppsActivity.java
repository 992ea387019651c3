/*
 * Screen that lists apps and links in groups, each group under a header, with an empty-state
 * message when there are none. initComponent loads the group headers and the per-group string
 * arrays from resources. It builds one CommonAdapter per group from ServiceManager.getBHNAppsInfo
 * and binds each with its header into a MoreBHNAppsAdapter. On iControl devices only the links
 * group is shown. Tapping a row switches on the item's app-name resource: search entries open
 * in-app activities, the app-center entry opens a URL, the TV entry is gated on API level and root
 * status, and any other entry is launched by package name. Row text size depends on screen width
 * in dp.
 */
package net.dallania.gadget.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.DisplayConstants;
import net.dallania.gadget.adapters.MoreBHNAppsAdapter;
import net.dallania.gadget.beans.BHNAppsMetaData;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.ServiceManager;
import net.dallania.gadget.utils.UIUtil;

public class BHNAppsActivity extends MPFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView header;
    private Button backButton;
    private ListView bhnapplist;
    private TextView emptyMessage;
    private ArrayAdapter<BHNAppsMetaData> sublistAdapter;

    private MoreBHNAppsAdapter moreBHNAppsAdapter;
    private String[] more_bhn_apps_headers;
    private String[][] more_bhn_apps;

    /**
     * Area selectors for getFontSize, not resource ids; they only need to differ from each other.
     */
    public final int MORE_BHN_APP_ITEM_FONT = 9999;
    public final int MORE_BHN_APP_OTHAR_APP_DESC = 8888;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bhn_app_list);
    }

    @Override
    public void initComponent() {
        header = (TextView) findViewById(R.id.lbl_head);
        header.setText(R.string.more_bhn_apps);
        header.setSelected(true);
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setText(R.string.main);
        backButton.setOnClickListener(this);

        bhnapplist = (ListView) findViewById(R.id.bhnapplist);
        moreBHNAppsAdapter = new MoreBHNAppsAdapter(this);

        //more_bhn_apps : represents the application groups

        more_bhn_apps_headers = getResources().getStringArray(R.array.more_bright_house_apps);

        // Each entry of bhn_apps is the resource id of a string array; an entry that resolves to
        // id 0 leaves a null row in more_bhn_apps.
        TypedArray apps= getResources().obtainTypedArray(R.array.bhn_apps);
        int bhn_list_count = apps.length();
        more_bhn_apps = new String[bhn_list_count][];

        for (int i = 0; i < bhn_list_count; i++) {
            int id_appval = apps.getResourceId(i, 0);
            if (id_appval > 0) {
                more_bhn_apps[i] = getResources().getStringArray(id_appval);
            }
        }
        // A TypedArray has to be recycled after use, so it is released once the ids have been
        // read.
        apps.recycle();

        // Stays null when no one is logged in and is passed to getBHNAppsInfo unchanged.
        String divisionCode = null;

        if (LibUtils.loginData != null) {
            divisionCode = LibUtils.loginData.getDivision_code();
        }

        boolean hasApps = false;
        // The iControl path shows only the links group under header index 1. The other path walks
        // every group index, which requires more_bhn_apps_headers to have at least bhn_list_count
        // entries.
        if (Util.getDeviceType() == Util.ICONTROL_TYPE) {
            sublistAdapter = getAdapter(ServiceManager.getBHNAppsInfo(this, DisplayConstants.BHN_LINKS,divisionCode));
            // hasApps is an OR over the groups, so it is true if any one group has items. For
            // example, groups of sizes 0, 3 and 0 give true.
            hasApps |= !sublistAdapter.isEmpty();

            moreBHNAppsAdapter.bindSublists(more_bhn_apps_headers[1], sublistAdapter);
        } else {
            for (int i = 0; i < bhn_list_count; i++) {
                // sublistAdapter is overwritten on each pass, so after the loop the field holds
                // only the last group's adapter.
                sublistAdapter = getAdapter(ServiceManager.getBHNAppsInfo(this, i, divisionCode));
                hasApps |= !sublistAdapter.isEmpty();
                moreBHNAppsAdapter.bindSublists(more_bhn_apps_headers[i], sublistAdapter);
            }
        }

        emptyMessage = (TextView) findViewById(R.id.no_bhnapps_message);
        // The list gets its adapter and click listener only when some group has items; otherwise
        // it stays empty behind the message.
        if (hasApps) {
            emptyMessage.setVisibility(View.GONE);
            bhnapplist.setAdapter(moreBHNAppsAdapter);
            bhnapplist.setOnItemClickListener(this);
        } else {
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button: {
                finish();
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int listItemIndex,
                            long index) {

        // The item comes from the list's own adapter, so the position is resolved through
        // MoreBHNAppsAdapter's grouped layout rather than through any one group list.
        BHNAppsMetaData bhnAppsMetaData = (BHNAppsMetaData) parent.getAdapter().getItem(listItemIndex);
        Intent intent;
        switch(bhnAppsMetaData.getAppName()) {
            case R.string.bhn_tv:
                // The TV entry acts only when its package name matches. It launches only on API 14
                // or later and on a device that is not rooted; otherwise it shows a dialog.
                if (bhnAppsMetaData.getPackageName().equalsIgnoreCase("com.BHTV")) {
                    if (Build.VERSION.SDK_INT>=14 && !UIUtil.isDeviceRooted()) {
                        ServiceManager.launchBHNApp(this, bhnAppsMetaData.getPackageName());
                    } else {
                        UIUtil.showCustomDialog(this,getString(R.string.bhntv_popup),"",getString(R.string.ok),null,0,null,true);
                    }
                }
                break;

            case R.string.business_search:
                intent = new Intent(this, BusinessSearchActivity.class);
                startActivity(intent);
                break;

            case R.string.bhn_app_center:
                // The redirection URL is parsed as a Uri and opened with ACTION_VIEW by whatever
                // app handles it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bhnAppsMetaData.getRedirectionURL()));
                startActivity(intent);
                break;

            case R.string.reverse_search:
                intent = new Intent(this, ReverseSearchActivity.class);
                startActivity(intent);
                break;
            
            default:
                    // Every other entry is launched by package name.
                    ServiceManager.launchBHNApp(this, bhnAppsMetaData.getPackageName());

        }
    }

    /**
     * Converts the display width from pixels to dp. For example, 1080 px at density 3.0 gives 360,
     * and 1200 px at density 2.0 gives 600.
     */
    public int getDeviceWidthInDIP() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        float scale = this.getResources().getDisplayMetrics().density;
        return Math.round(deviceWidth / scale);
    }

    /**
     * Starts at 15. Item text becomes 20 at 600 dp or wider and 18 below that. Other-app
     * descriptions drop to 12 below 600 dp and stay at 15 otherwise. For example, at 360 dp items
     * get 18 and descriptions get 12.
     */
    float getFontSize(int whichArea) {
        float fontSize = 15;
        switch (whichArea) {
            case MORE_BHN_APP_ITEM_FONT:
                fontSize = getDeviceWidthInDIP() >= 600 ? 20f : 18f;
                break;
            case MORE_BHN_APP_OTHAR_APP_DESC:
                if (getDeviceWidthInDIP() < 600) {
                    fontSize = 12f;
                }
                break;
        }
        return fontSize;
    }

    private CommonAdapter<BHNAppsMetaData> getAdapter(ArrayList<BHNAppsMetaData> items) {
        CommonAdapter<BHNAppsMetaData> appsAdapter = new CommonAdapter<BHNAppsMetaData>(this, 0, items, 2, "BHNAppsActivity_BHNAppsMetaData");
        appsAdapter.setAdapterListener(new AdapterListener<BHNAppsMetaData>() {

            // The inflater is taken once, when the listener is created, and reused for every row.
            LayoutInflater inflater = BHNAppsActivity.this.getLayoutInflater();

            @Override
            public View fillViewData(View inflateView, BHNAppsMetaData bhnAppsInfo, int listItemIndex) {
                final TextView app_name = (TextView) inflateView.findViewById(R.id.list_item_title);
                ImageView app_icon = (ImageView) inflateView.findViewById(R.id.app_icon);
                if (bhnAppsInfo.getOtherApps()) {
                    app_name.setTextSize(getFontSize(MORE_BHN_APP_OTHAR_APP_DESC));
                } else {
                    app_name.setTextSize(getFontSize(MORE_BHN_APP_ITEM_FONT));
                }
                // -1 marks an item with no name or icon resource; a missing name keeps the
                // layout's text, and a missing icon hides the image.
                if (bhnAppsInfo.getAppName() != -1) {
                    app_name.setText(bhnAppsInfo.getAppName());
                }

                if (bhnAppsInfo.getAppIcon() != -1) {
                    app_icon.setImageResource(bhnAppsInfo.getAppIcon());
                    app_icon.setVisibility(View.VISIBLE);
                } else {
                    app_icon.setVisibility(View.GONE);
                }

                return inflateView;
            }

            @Override
            public void updateViewData(CommonAdapter<BHNAppsMetaData> commonAdapter) {

            }

            @Override
            public View createAndFillView(BHNAppsMetaData bhnAppsInfo, int listItemIndex) {
                int bhnAppsList = R.layout.bhn_apps_item;
                if (inflater != null) {
                    // Inflating with a null root means the layout params from the root layout are
                    // not applied to the row.
                    View listItem = inflater.inflate(bhnAppsList, null, false);
                    if (listItem != null) {
                        fillViewData(listItem, bhnAppsInfo, listItemIndex);
                        return listItem;
                    }
                }

                return null;
            }

            @Override
            public int getItemViewType(BHNAppsMetaData bhnAppsInfo, int i) {
                // Every row uses the same single view type.
                return 0;
            }
        });

        return appsAdapter;
    }


}
