package net.dallania.gadget.activities;

import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;

/**
 * One SMS conversation.
 */
public class MessagesListActivity extends MPFragmentActivity {

    public void editContact(ContactQueryHttpResponse.ContactDetail detail, boolean isExistingContact)
            throws CloneNotSupportedException {
    }
}
