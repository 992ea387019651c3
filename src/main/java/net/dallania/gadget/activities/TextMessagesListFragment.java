package net.dallania.gadget.activities;

import android.os.Message;
import android.support.v4.app.Fragment;

/**
 * The text messages tab: the list of SMS conversations.
 */
public class TextMessagesListFragment extends Fragment {

    /**
     * The live tab fragment, null while there is none.
     */
    private static TextMessagesListFragment instance;

    public static TextMessagesListFragment getInstance() {
        return instance;
    }

    public boolean handleMessage(Message msg) {
        return false;
    }
}
