/*
 * Callback interface with one no-argument method, doAfterComplete, for completion notice.
 */
package net.dallania.gadget.listeners;

public interface EditListener {
	public void doAfterComplete();
}
