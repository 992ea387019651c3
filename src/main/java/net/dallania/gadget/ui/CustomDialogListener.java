/*
 * A click listener that also reports the ids of the buttons CustomDialog should attach it to.
 */
package net.dallania.gadget.ui;

import android.view.View;

public interface CustomDialogListener extends View.OnClickListener {
    public int[] getButtonIds();
}
