/*
 * Shows a given layout as a dialog, with a title taken from a string resource, or with no title
 * bar when the id is 0. The CustomDialogListener supplies the button ids and receives their
 * clicks. The listener is wired only inside onCreate, so setOnClickListener must be called before
 * the dialog is first created.
 */
package net.dallania.gadget.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class CustomDialog extends Dialog {

    private int titleId;

    private int contentViewId;

    private CustomDialogListener clickListener;

    public CustomDialog(Context context, int theme, int layoutId, int titleId) {
        super(context);
        this.contentViewId = layoutId;
        this.titleId = titleId;
    }

    public void setOnClickListener(CustomDialogListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A titleId of 0 means no title bar, and requestWindowFeature must run before
        // setContentView below.
        if (titleId != 0) {
            setTitle(titleId);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(contentViewId);
        // A listener set after onCreate has run is never attached to any button.
        if (clickListener != null) {
            int[] buttonId = clickListener.getButtonIds();
            for (int id : buttonId) {
                View btn = findViewById(id);
                // Ids that are missing from the layout, or that belong to views other than Button,
                // are skipped silently.
                if (btn instanceof Button) {
                    ((Button) btn).setOnClickListener(clickListener);
                }
            }
        }
    }
}
