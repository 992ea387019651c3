package net.dallania.gadget.ui.widget;

/**
 * Scrolling listener interface
 */
public interface ScrollingListener {
    /**
     * Scrolling start listener
     */
    void onScrollStart();

    /**
     * Scrolling end listener
     */
    void onScrollEnd();
}
