package net.dallania.gadget.ui.widget;

/** ContactScrollListener.java
 *  This is scroll listener Listener used by custom Alphabetical view and ListView
 *  when fast scrolling is used
 */


public interface ContactScrollListener {
    /** Called when scroll updates */
    void scrollUpdate(char pointedChar);

    /** Called when scrolling ends */
    void scrollEnd();
}
