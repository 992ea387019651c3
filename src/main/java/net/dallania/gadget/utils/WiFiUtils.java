/*
 * Keeps one saved enterprise Wi-Fi network, for the SSID in BHN_NETWORK, in line with a user
 * preference read from PrefsHelper. connectBrightHouse runs only on API 18 and up. It walks the
 * saved configurations and removes the matching one either when the preference is off, restarting
 * Wi-Fi if it was current, or when it is not currently connected. When the preference is on, it
 * builds a fresh configuration with createWifiConfiguration, adds and enables it, saves, and
 * restarts Wi-Fi once if the SSID shows up in scan results. getWifiStatusName only formats log
 * output.
 */
package net.dallania.gadget.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Iterator;
import java.util.List;

public class WiFiUtils {

	/**
	 * Held with surrounding quotes, the form WifiConfiguration.SSID uses for a plain-text name;
	 * scan results lack the quotes, so they are added there before comparing.
	 */
	private static String BHN_NETWORK = "\"BHN Secure\"";
	private static String TAG = "WiFiUtils";

	/**
	 * Values other than the three constants come back as "UNKNOWN".
	 */
	private static String getWifiStatusName(int status){
		String statusName = "UNKNOWN";
		switch (status) {
		case WifiConfiguration.Status.CURRENT:
			statusName = "CURRENT";
			break;
		case WifiConfiguration.Status.DISABLED:
			statusName = "DISABLED";
			break;
		case WifiConfiguration.Status.ENABLED:
			statusName = "ENABLED";
			break;
		}
		return statusName;
	}
	
	/**
	 * Needs API 18 for enterpriseConfig; the only caller checks SDK_INT >= 18 before calling.
	 */
	@TargetApi(18)
	private static WifiConfiguration createWifiConfiguration() {
		String theIdentity;
		String thePassword;
		int theEapMethod;
		int thePhase2;

		BHNLog.d(TAG, "createWifiConfiguration() -> starting");

		WifiConfiguration wc = new WifiConfiguration();

		theIdentity = PrefsHelper.getUserName();
		thePassword = PrefsHelper.getPassword();
		theEapMethod = 2;
		thePhase2 = 3;

		wc.SSID = BHN_NETWORK;
		wc.status = WifiConfiguration.Status.ENABLED;
		// Together these settings describe a WPA2-Enterprise network: RSN protocol, CCMP ciphers
		// and EAP key management.
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		wc.enterpriseConfig.setEapMethod(theEapMethod);
		wc.enterpriseConfig.setPhase2Method(thePhase2);

		// Credentials are set only when both are non-empty; otherwise the configuration is still
		// returned without them and an error is logged.
		if (!theIdentity.isEmpty() & !thePassword.isEmpty()) {
			wc.enterpriseConfig.setIdentity(theIdentity);
			wc.enterpriseConfig.setPassword(thePassword);
		} else {
			BHNLog.e(TAG,
					"createWifiConfiguration() -> username or password null");
		}

		wc.priority = 199999; // high priority so this network is preferred

		BHNLog.d(TAG, "createWifiConfiguration() -> returning WifiConfiguration");
		return wc;
	}

	public static void connectBrightHouse(Context context) {
		boolean success;

		BHNLog.d(TAG, "connectBrightHouse() -> starting");
		if (Build.VERSION.SDK_INT >= 18) {
			
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			List<WifiConfiguration> list = wifi.getConfiguredNetworks();

			// list null if app never had permission to edit WifiConfigurations
			if (list != null) {
				// if Secure WiFi already configured, check whether it is connected

				for (WifiConfiguration i : list) {
					BHNLog.d(TAG,
							"connectBrightHouse() -> found SSID: " + i.SSID
									+ " with priority: " + i.priority
									+ " status: " + getWifiStatusName(i.status));

					// Both sides carry quotes, so a direct equals works here.
					if (i.SSID.equals(BHN_NETWORK)) {
						BHNLog.d(TAG, "connectBrightHouse() -> BHN_NETWORK SSID found");
						if (!PrefsHelper.getUseSecureWifi()) {
							BHNLog.d(TAG,
									"connectBrightHouse() -> BHN_NETWORK disabled in User Preferences, removing network: "
											+ i.SSID);
							// Removing the network and saving persists the change; restarting
							// Wi-Fi below drops a connection that was live on this network.
							wifi.removeNetwork(i.networkId);
							wifi.saveConfiguration();
							if (i.status == WifiConfiguration.Status.CURRENT) {
								BHNLog.d(TAG,
										"connectBrightHouse() -> BHN_NETWORK currently connected, disconnecting");
								wifi.setWifiEnabled(false);
								wifi.setWifiEnabled(true);
							}
							BHNLog.d(TAG,"connectBrightHouse() -> BHN_NETWORK disabled, nothing else to do, returning");
							return;
						}
						BHNLog.d(TAG,
								"connectBrightHouse() -> checking status of " 
										+ BHN_NETWORK);
						// A live connection is kept as is. Otherwise the stale entry is removed so
						// that a new one, built from the current preferences, is added below.
						if (i.status == WifiConfiguration.Status.CURRENT) {
							BHNLog.d(TAG,
									"connectBrightHouse() -> already connected to BHN_NETWORK, nothing to do, returning");
							return;
						} else {
							BHNLog.d(TAG,
									"connectBrightHouse() -> not currently connected to "
											+ BHN_NETWORK 
											+ " removing existing configuration");
							wifi.removeNetwork(i.networkId);
							wifi.saveConfiguration();
						}
					}
				}
			}
			BHNLog.d(TAG, "connectBrightHouse() -> BHN_NETWORK not found or removed");
			// Also reached when the configured list was null or held no match.
			if (PrefsHelper.getUseSecureWifi()){
				BHNLog.d(TAG, "connectBrightHouse() -> configuring Secure WiFi");
				WifiConfiguration wc = createWifiConfiguration();
			
				int res;
				BHNLog.d(TAG, "connectBrightHouse() -> adding network configuration: "
								+ wc);
				// addNetwork returns -1 on failure, and enableNetwork then returns false, so a
				// failed add ends in the else branch below.
				res = wifi.addNetwork(wc);
				BHNLog.d(TAG, "connectBrightHouse() -> added networkID: " + res);
				BHNLog.d(TAG, "connectBrightHouse() -> calling wifi.enableNetwork()");
				// Passing false keeps other saved networks enabled; only this one's high priority
				// favours it.
				success = wifi.enableNetwork(res, false);
				BHNLog.d(TAG, "connectBrightHouse() -> success? "
						+ Boolean.toString(success));
				if (success) {
					// WiFi Configuration has been added and Enabled,
					// persist changes
					wifi.saveConfiguration();
					// check to see if Secure Wifi signal is detectable, and
					// cycle WiFi to authenticate
					List<ScanResult> scanResults = wifi.getScanResults();
					Iterator<ScanResult> iterator = scanResults.iterator();
					while (iterator.hasNext()) {
						ScanResult s = iterator.next();
						BHNLog.d(TAG,
								"connectBrightHouse() -> found ScanResult SSID: "
										+ s.SSID);
						if (BHN_NETWORK.equals("\"" + s.SSID + "\"")) {
							BHNLog.d(TAG,
									"connectBrightHouse() -> Secure WiFi SSID located, attempting to connect");
							BHNLog.d(TAG, "connectBrightHouse() -> calling wifi.setWifiEnabled(false)");
							success = wifi.setWifiEnabled(false);
							BHNLog.d(TAG,
									"connectBrightHouse() -> success? "
											+ Boolean.toString(success));
							BHNLog.d(TAG, "connectBrightHouse() -> calling wifi.setWifiEnabled(true)");
							success = wifi.setWifiEnabled(true);
							BHNLog.d(TAG,
									"connectBrightHouse() -> success? "
											+ Boolean.toString(success));
							// Stops after the first match, so Wi-Fi is restarted at most once even
							// when several access points broadcast the SSID.
							break;
						}
					}
				} else {
					// WiFi Configuration failed to Enable
					BHNLog.d(TAG,
							"connectBrightHouse() -> failed to add Secure WiFi Configuration");
				}
			} else {
				BHNLog.d(TAG, "connectBrightHouse() -> Secure WiFi disabled by user");
			}
		} else {
			// On older versions nothing is changed.
			BHNLog.d(TAG, "connectBrightHouse() -> Secure Wifi not available in this version of Android!");
		}
		BHNLog.d(TAG, "connectBrightHouse() -> ending");
	}
}
