/*
 * Process-wide setup that runs once when the app starts. It stores the application context in a
 * static field, creates a handler, starts an HTTP looper whose handler is exposed through
 * getHttpHandler, and hands the context to LibUtils. It then reads the app's manifest meta-data to
 * set logging, build type and device type. It also creates a UI factory by class name through
 * reflection and gives it to the shared DataController. Notification activity and service names
 * from meta-data replace the LibUtils values only when present. Everything reached through
 * getAppContext, getHttpHandler or getUIHandler is null until onCreate has run.
 */
package net.dallania.gadget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import net.dallania.gadget.bhncontroller.factorylistener.UIListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.http.HttpLooper;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

public class Application extends android.app.Application {

    private static final String TAG = "BHNApplication";
    /**
     * Static so code without its own Context can reach it through getAppContext; it is null before
     * onCreate assigns it.
     */
    private static Context mContext;
    private HttpLooper looper;
    private Handler mCommonHandler;
    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        BHNLog.d(TAG, "onCreate() -> starting");
        super.onCreate();
        mContext = getApplicationContext();
        // Created inside Application.onCreate, which runs on the main thread, so this handler is
        // bound to the main looper.
        mCommonHandler = new Handler();
        LibUtils.setApplicationContext(getApplicationContext());
        // Create a handler for http looper
        looper = new HttpLooper();
        // The looper is started before any meta-data handling, so the HTTP handler is available
        // even when the meta-data lookup below fails.
        looper.startHttpHandler();
        Bundle metaData = null;
        try {
            // If the package lookup throws, metaData stays null and the whole meta-data block
            // below is skipped. buildVersion is also skipped because it comes after the failing
            // call in the same try.
            metaData = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            // set LibUtils.buildVersion
            LibUtils.buildVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(metaData != null){

            String deviceType = metaData.getString("deviceType");
            String releaseType = metaData.getString("releaseType");
            // Bundle.getBoolean returns false for a missing key, so debug logging is off unless
            // the manifest turns it on.
            Boolean debugLogging = metaData.getBoolean("debugLogging");
            BHNLog.d(TAG, "onCreate() -> BHNLog.loggingEnabled = " + debugLogging);
            BHNLog.loggingEnabled = debugLogging;
            // Only "release", "testing" or an empty string change BUILDTYPE; null or any other
            // value leaves the LibUtils default in place.
            if (releaseType != null) {
                if (releaseType.equalsIgnoreCase("release")) {
                    LibUtils.BUILDTYPE = LibUtils.RELEASETYPE.RELEASE;
                } else if (releaseType.equalsIgnoreCase("testing") ||
                        releaseType.length() == 0) {
                    LibUtils.BUILDTYPE = LibUtils.RELEASETYPE.TESTING;
                }
            }
            // Util.init gets the raw deviceType string before getDeviceType and isTablet are
            // queried below.
            Util.init(getApplicationContext(), deviceType);

            if (Util.getDeviceType() == Util.PHONE_TYPE) {
                LibUtils.DTYPE = LibUtils.DEVICETYPE.PHONE;
            } else if (Util.getDeviceType() == Util.ICONTROL_TYPE) {
                LibUtils.DTYPE = LibUtils.DEVICETYPE.ICONTROL;
            } else {
                LibUtils.DTYPE = LibUtils.DEVICETYPE.TABLET;
            }

            // load the right manager class based on the device type and screen size
            String managerClass2Load = metaData.getString("phonemanager");
            // phonemanager is the default; tabletmanager is used only on tablet-sized screens when
            // deviceType is neither null, "icontrol" nor "phone". For example, a tablet screen
            // with deviceType "tablet" loads tabletmanager, and a phone-sized screen always keeps
            // phonemanager.
            if (Util.isTablet(getApplicationContext())) {
                if (deviceType == null || deviceType.equalsIgnoreCase("icontrol")) {
                    // leave it as it is
                } else if (deviceType.equalsIgnoreCase("phone")) {
                    managerClass2Load = metaData.getString("phonemanager");
                } else {
                    managerClass2Load = metaData.getString("tabletmanager");
                }
            }

            if (managerClass2Load != null) {
                try {
                    // The named class needs an accessible no-arg constructor. Any failure, such as
                    // a missing class, is logged and startup goes on without a UI factory. An
                    // instance that is not a UIListener is dropped without notice.
                    Class<?> classToLoad = Class.forName(managerClass2Load);
                    Object obj = classToLoad.newInstance();
                    if (obj instanceof UIListener) {
                        DataController.getCommonController().setUIFactoryInstance((UIListener) obj);
                    }
                } catch(Exception ex) {
                    BHNLog.e(TAG, "onCreate() -> caught exception: " + ex.getMessage());
                }
            }

            // set the Notification Activity to use.
            String activityToUse = metaData.getString("notificationActivity");
            if (activityToUse != null) {
                LibUtils.NOTIFICATION_ACTIVITY = activityToUse;
            }

            // set the Notification Service to use.
            String notificationService = metaData.getString("notificationService");
            if (notificationService != null) {
                LibUtils.NOTIFICATION_SERVICE = notificationService;
            }
        }
        BHNLog.d(TAG, "onCreate() -> ending");
    }

    /**
     * Get the HTTP Handler to make requests
     */
    public Handler getHttpHandler() {
        // Returns null only when looper is unset, that is, before onCreate has run.
        if(looper != null)
            return looper.getHandler();
        return null;
    }

    /**
     * Get the Common UI Handler
     */
    public Handler getUIHandler(){
        return mCommonHandler;
    }
}
