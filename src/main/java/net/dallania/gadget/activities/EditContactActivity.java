package net.dallania.gadget.activities;

/**
 * Edits the contact handed over through UIUtil.setEditContactDetail.
 */
public class EditContactActivity extends MPFragmentActivity {
}
