/*
 * Supplies the static data behind the gadget's service tabs and the provider app and link lists,
 * and opens a chosen app. getServiceInfo builds one ServiceMetaData per index from three parallel
 * arrays. getBHNAppsInfo fills the shared static tables on its first call, turns a division code
 * into a list of app keys, filters the apps by that list or takes all links, and sorts the result.
 * launchBHNApp starts an installed package, or otherwise opens its store page.
 */
package net.dallania.gadget.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import net.dallania.gadget.beans.BHNAppsMetaData;
import net.dallania.gadget.beans.ServiceMetaData;

public class ServiceManager {

	private static String TAG = "ServiceManager";
	public static final int BHN_APPS = 0;
	public static final int BHN_LINKS = 1;
	public static final int OTHER_APPS = 2;
	/**
	 * Replaced by a new list on every getServiceInfo call, so a caller's earlier list is left
	 * untouched.
	 */
	static ArrayList<ServiceMetaData> serviceInfoArray;

	/**
	 * Must not exceed the length of the three parallel arrays below, which have five entries each.
	 * Index i takes the same slot from all three; for example, i = 1 gives ID 3, the messages name
	 * and the sms icon.
	 */
	static int serviceCount = 5;

	static int[] serviceID = { 0, 3, 1, -1, -2 };

	static int[] serviceNames = { R.string.phone_services, R.string.messages,
			R.string.contacts, R.string.settings, R.string.more_bhn };

	static int[] serviceIcons = { R.drawable.recent_tab_selector,
			R.drawable.sms_tab_selector, R.drawable.contact_tab_selector,
			R.drawable.settings_service_selector,
			R.drawable.more_bhn_service_selector };

	/**
	 * Returns a freshly built list, in array order, for the first serviceCount slots.
	 */
	public static ArrayList<ServiceMetaData> getServiceInfo() {
		serviceInfoArray = new ArrayList<ServiceMetaData>();
		for (int i = 0; i < serviceCount; i++) {
			ServiceMetaData serviceMetaData = new ServiceMetaData();
			serviceMetaData.setServiceID(serviceID[i]);
			serviceMetaData.setServiceIcon(serviceIcons[i]);
			serviceMetaData.setServiceName(serviceNames[i]);
			serviceInfoArray.add(serviceMetaData);
		}
		return serviceInfoArray;
	}

	/**
	 * Both tables are rebuilt together by populateAllBHNApps and stay null until getBHNAppsInfo
	 * first runs.
	 */
	public static Hashtable<String, BHNAppsMetaData> bhnAppsArray;
	public static Hashtable<String, BHNAppsMetaData> bhnLinksArray;

	/**
	 * App keys here must match the strings listed per division in populateBHNApps, because
	 * getBHNAppsInfo keeps only apps whose key appears in that list.
	 */
	private static void populateAllBHNApps() {
		bhnAppsArray = new Hashtable<String, BHNAppsMetaData>();
		bhnLinksArray = new Hashtable<String, BHNAppsMetaData>();
		bhnAppsArray.put("App Center", new BHNAppsMetaData(R.drawable.bhncom,
				R.string.bhn_app_center,
				"http://provider.example/my-services/my-services/app-center.html",
				"", false, 1));
		bhnAppsArray.put("BHTV", new BHNAppsMetaData(R.drawable.bhntv,
				R.string.bhn_tv, "", "com.BHTV", false, 2));
		bhnAppsArray.put("BHN WiFi", new BHNAppsMetaData(R.drawable.bhnwifi,
				R.string.bhn_wifi, "", "com.bhn.production.hsf", false, 3));
		bhnAppsArray.put("My BHN", new BHNAppsMetaData(R.drawable.mybhn,
				R.string.my_bhn, "", "com.brighthouse.mybhn", false, 4));
		bhnAppsArray.put("BHNSecurity", new BHNAppsMetaData(
				R.drawable.bhnhomesecurity, R.string.bhn_home_security, "",
				"com.brighthouse", false, 5));
		bhnAppsArray.put("baynew", new BHNAppsMetaData(R.drawable.baynews9,
				R.string.bay_news_9, "", "com.baynews9.baynews9plus", false, 6));
		bhnAppsArray.put("news13", new BHNAppsMetaData(R.drawable.bhn13news,
				R.string.news_13, "", "com.news13.news13plus", false, 7));

		bhnLinksArray.put("BusinessSearch", new BHNAppsMetaData(
				R.drawable.search, R.string.business_search, "URL", "", false,
				1));
		bhnLinksArray.put("ReverseSearch", new BHNAppsMetaData(
				R.drawable.search, R.string.reverse_search, "URL", "", false, 2));
	}

	/**
	 * Maps a division code to the app keys shown there. Its null check in getBHNAppsInfo is what
	 * triggers lazy population of all three tables.
	 */
	public static Hashtable<String, ArrayList<String>> matrixApps;

	// This hashtable keeps the list of apps (keys for apps saved in above
	// hashtable) for all divisions.
	private static void populateBHNApps() {
		// Runs first so that the app and link tables exist whenever matrixApps is non-null.
		populateAllBHNApps();
		matrixApps = new Hashtable<String, ArrayList<String>>();

		String[] temp = { "App Center", "BHTV", "BHN WiFi", "My BHN",
				"BHNSecurity", "baynew", "news13" };
		// The list is copied into an ArrayList because Arrays.asList returns a fixed-size list.
		matrixApps.put("TPA", new ArrayList<String>(Arrays.asList(temp)));

		String[] temp1 = { "App Center", "BHTV", "BHN WiFi", "My BHN",
				"BHNSecurity", "baynew", "news13" };
		matrixApps.put("CFL", new ArrayList<String>(Arrays.asList(temp1)));

		String[] temp2 = { "App Center", "BHTV", "BHN WiFi", "My BHN",
				"BHNSecurity" };
		matrixApps.put("IND", new ArrayList<String>(Arrays.asList(temp2)));

		String[] temp3 = { "App Center", "BHTV", "BHN WiFi", "My BHN",
				"BHNSecurity" };
		matrixApps.put("DET", new ArrayList<String>(Arrays.asList(temp3)));

		// BHM and BAK offer only the first four apps, IND and DET offer five, and TPA and CFL
		// offer all seven.
		String[] temp4 = { "App Center", "BHTV", "BHN WiFi", "My BHN" };
		matrixApps.put("BHM", new ArrayList<String>(Arrays.asList(temp4)));

		String[] temp5 = { "App Center", "BHTV", "BHN WiFi", "My BHN" };
		matrixApps.put("BAK", new ArrayList<String>(Arrays.asList(temp5)));
	}

	/**
	 * Passing bhnapps other than BHN_APPS or BHN_LINKS falls through to the default case and
	 * yields an empty list.
	 */
	public static ArrayList<BHNAppsMetaData> getBHNAppsInfo(
			final Context context, int bhnapps, String divisionCode) {
		// This method returns list of apps or links to be used by adapter.

		if (matrixApps == null)
			populateBHNApps();

		// A null code falls back to TPA. Aliases compare after trimming and are case-sensitive;
		// for example, " ORL " becomes CFL, PAN, EUF and ELM become BHM, and DTW becomes DET.
		if (divisionCode == null)
			divisionCode = "TPA";

		else {
			if (divisionCode.trim().equals("Cfl"))
				divisionCode = "CFL";
			else if (divisionCode.trim().equals("ORL"))
				divisionCode = "CFL";
			else if (divisionCode.trim().equals("PAN"))
				divisionCode = "BHM";
			else if (divisionCode.trim().equals("EUF"))
				divisionCode = "BHM";
			else if (divisionCode.trim().equals("ELM"))
				divisionCode = "BHM";
			else if (divisionCode.trim().equals("DTW"))
				divisionCode = "DET";
		}

		BHNLog.d(TAG, "getBHNAppsInfo() -> divisionCode = " + divisionCode);
		ArrayList<String> appKey = matrixApps.get(divisionCode);
		// A code with no entry, such as "XYZ", gets TPA's full seven-app list.
		if (appKey == null)
			appKey = matrixApps.get("TPA");
		ArrayList<BHNAppsMetaData> listOfApps = new ArrayList<BHNAppsMetaData>();

		switch (bhnapps) {
		case BHN_APPS:
			// Hashtable enumeration order is unspecified, which is why the list is sorted
			// afterwards.
			Enumeration<String> key = bhnAppsArray.keys();
			while (key.hasMoreElements()) {
				String temp = key.nextElement();
				if (appKey.contains(temp))
					listOfApps.add(bhnAppsArray.get(temp));
			}
			break;
		// Links are not filtered by division; every entry is returned.
		case BHN_LINKS:
			key = bhnLinksArray.keys();
			while (key.hasMoreElements()) {
				String temp = key.nextElement();
				listOfApps.add(bhnLinksArray.get(temp));
			}
			break;
		default:
			// Only BHN_APPS and BHN_LINKS can be supplied.

		}

		/**
		 * Sorts the ArrayList based on the sort order assigned to BHNAppsMetaData.
		 */
		Collections.sort(listOfApps, new Comparator<BHNAppsMetaData>() {
			@Override
			public int compare(BHNAppsMetaData lhs, BHNAppsMetaData rhs) {
				// Ascending by getSortOrder, so the output order no longer depends on hashtable
				// enumeration.
				return (lhs.getSortOrder() - rhs.getSortOrder());
			}
		});

		return listOfApps;
	}

	/**
	 * This method checks if the app identified by packageName is installed in
	 * current device or not. If the app is installed by checking the Package
	 * Manager it returns intent which will start the activity of the app. If
	 * such intent is not found then it creates an intent to start the Play Store
	 * so that the user can download the app.
	 * 
	 * @param context
	 *            - the context of the starting activity.
	 * @param packageName
	 *            - package name for the app to open.
	 */
	public static void launchBHNApp(final Context context,
			final String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// A null launch intent means the package has no launchable activity here. The market: URI
		// is tried first, and if starting it throws, because no store app handles it, the https
		// store page is opened instead.
		if (intent == null) {
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + "?id="
						+ packageName));
				context.startActivity(intent);
			} catch (Exception e) {
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ packageName));
				context.startActivity(intent);
			}

		} else
			context.startActivity(intent);
	}
}
