package net.dallania.gadget.beans;

/**
 * One entry of the more apps screen: an app to launch or a link. -1 as icon or name means none.
 */
public class BHNAppsMetaData {

	private int appIcon;
	private int appName;
	private String redirectionURL;
	private String packageName;
	private boolean otherApps;
	private int sortOrder;

	public BHNAppsMetaData(int appIconResId, int appNameResId, String redirectionURL, String packageName,
			boolean otherApps, int sortOrder) {
		this.appIcon = appIconResId;
		this.appName = appNameResId;
		this.redirectionURL = redirectionURL;
		this.packageName = packageName;
		this.otherApps = otherApps;
		this.sortOrder = sortOrder;
	}

	/**
	 * @return drawable resource ID of the icon
	 */
	public int getAppIcon() {
		return appIcon;
	}

	/**
	 * @return string resource ID of the name
	 */
	public int getAppName() {
		return appName;
	}

	public String getRedirectionURL() {
		return redirectionURL;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean getOtherApps() {
		return otherApps;
	}

	/**
	 * @return ascending sort key inside the entry's group
	 */
	public int getSortOrder() {
		return sortOrder;
	}
}
