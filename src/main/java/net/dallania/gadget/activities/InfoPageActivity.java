package net.dallania.gadget.activities;

/**
 * The info page: app version, help and licence links.
 */
public class InfoPageActivity extends MPFragmentActivity {
}
