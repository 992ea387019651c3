package net.dallania.gadget.beans;

/**
 * One service of the main screen: its ID (a tab index, -1 settings, -2 more apps), icon and name
 * resources.
 */
public class ServiceMetaData {

	private int serviceID;
	private int serviceIcon;
	private int serviceName;

	public int getServiceID() {
		return serviceID;
	}

	public void setServiceID(int serviceID) {
		this.serviceID = serviceID;
	}

	public int getServiceIcon() {
		return serviceIcon;
	}

	public void setServiceIcon(int serviceIcon) {
		this.serviceIcon = serviceIcon;
	}

	public int getServiceName() {
		return serviceName;
	}

	public void setServiceName(int serviceName) {
		this.serviceName = serviceName;
	}
}
