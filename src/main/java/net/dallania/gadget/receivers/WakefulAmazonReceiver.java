/*
 * Adds no behaviour, but its distinct class name ends up in the "sender" extra.
 */
package net.dallania.gadget.receivers;

public class WakefulAmazonReceiver extends BHNWakefulReceiver {

}
