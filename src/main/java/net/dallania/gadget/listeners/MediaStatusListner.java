/*
 * Callback interface with three no-argument methods: completion, error and readiness notices.
 */
package net.dallania.gadget.listeners;

public interface MediaStatusListner {
	void onCompleteListner();
	void onMediaErrorListner();

	void onMediaReadyListner();
	
}
