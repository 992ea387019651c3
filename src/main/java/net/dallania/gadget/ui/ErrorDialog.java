/*
 * A dialog built on the ui_alert layout, with an optional title and icon, a message, up to three
 * buttons and an optional custom view, all set up by Builder.create. Builder gives the buttons the
 * DialogInterface.BUTTON_* ids and makes the dialog their click listener. onClick then either
 * dismisses the dialog (and optionally finishes the activity), depending on dialogType, or
 * forwards the click to a DialogInterface.OnClickListener. onKey filters keys so that only Back
 * dismisses the dialog and some navigation keys are swallowed.
 */
package net.dallania.gadget.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

public class ErrorDialog extends Dialog implements DialogInterface.OnKeyListener,
        View.OnClickListener {

    private DialogInterface.OnClickListener dialogListener;

    private Activity activity;

    /**
     * With dialogType 2 any button dismisses, with 4 any button dismisses and finishes the
     * activity, and with any other value, including the default 0, clicks go to dialogListener.
     */
    public static final int DISMISS_FOR_ALL_BUTTONS = 2;

    public static final int DISMISS_AND_FINISH = 4;

    /**
     * Every constructor runs init, which sets the layout right away so Builder can look up views
     * just after construction.
     */
    protected ErrorDialog(Activity activity, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(activity, cancelable, cancelListener);
        init(activity);
    }

    public ErrorDialog(Activity activity, int theme) {
        super(activity, theme);
        init(activity);
    }

    public ErrorDialog(Activity activity) {
        super(activity, R.style.BHNTheme_Dialog);
        init(activity);
    }

    private void init(Activity activity) {
        this.activity = activity;
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ui_alert);

        setOnKeyListener(this);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // A long press on Menu is consumed so it has no effect.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }

        // Left and right key-down events are passed on to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return false;
        }

        // Up and down key-down events are consumed, so default handling never sees them.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        // Back dismisses the dialog on key-down and lets key-up pass on; dismiss does not fire the
        // OnCancelListener given to the constructor.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return false;
            } else {
                if (dialog != null)
                    dialog.dismiss();
                return true;
            }
        }

        return false;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.dialogListener = listener;
    }

    private int dialogType;

    public void setDialogType(int type) {
        this.dialogType = type;
    }

    @Override
    public void onClick(View v) {
        // Example: with type 4, tapping the positive button (id BUTTON_POSITIVE, -1) dismisses the
        // dialog and then finishes the activity.
        if (dialogType == DISMISS_FOR_ALL_BUTTONS
                || dialogType == DISMISS_AND_FINISH) {
            int id = v.getId();
            if (id == DialogInterface.BUTTON_NEUTRAL
                    || id == DialogInterface.BUTTON_POSITIVE
                    || id == DialogInterface.BUTTON_NEGATIVE) {

                /**
                 * If the dialog type is DISMISS_FOR_ALL_BUTTONS then activity
                 * will no longer be dismissed
                 */
                dismiss();

                if (dialogType == DISMISS_AND_FINISH && activity != null) {
                    activity.finish();
                }

            }
        } else if (dialogListener != null) {
            // The listener receives the view id, which Builder replaced with -1, -2 or -3 for
            // positive, negative and neutral, the same values AlertDialog listeners see.
            dialogListener.onClick(this, v.getId());
        }
    }

    /**
     * An arbitrary object callers may attach to the dialog and read back later.
     */
    private Object tag;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return this.tag;
    }

    /**
     * The Builder keeps view references from its most recent create, so each call overwrites the
     * ones from the previous dialog.
     */
    public static class Builder {

        private TextView titleView;

        private TextView messageView;

        private Button positiveButton;

        private Button negativeButton;

        private Button neutralButton;

        private Activity _activity;

        public Builder(Activity context) {
            this._activity = context;
        }

        /**
         * A null title hides the whole top panel; ShowIcon matters only when a title is given.
         */
        public ErrorDialog create(String title, boolean ShowIcon,
                String message, String positiveButtonStr,
                String negativeButtonStr, String neutralButtonStr,
                View customView) {

            ErrorDialog dialog = new ErrorDialog(_activity);

            // The owner activity is set here; DISMISS_AND_FINISH separately uses the activity
            // stored by init.
            dialog.setOwnerActivity(_activity);

            if (title == null) {
                // No title given: hide the title panel
                LinearLayout linarLayout = (LinearLayout) dialog
                        .findViewById(R.id.topPanel);
                if (linarLayout != null)
                    linarLayout.setVisibility(View.GONE);
            } else {
                titleView = (TextView) dialog.findViewById(R.id.uialertTitle);

                if (!ShowIcon) {
                    ImageView imageView = (ImageView) dialog
                            .findViewById(R.id.icon);
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                }

                titleView.setText(title);
            }

            positiveButton = (Button) dialog
                    .findViewById(R.id.positiveButton);
            positiveButton.setOnClickListener(dialog);
            // setId runs after findViewById, because once the id is replaced the view can no
            // longer be found by its R.id value.
            positiveButton.setId(DialogInterface.BUTTON_POSITIVE);
            setPositiveButton(positiveButtonStr);
            // Returning false leaves touch handling untouched, so the click still reaches the
            // dialog's onClick.
            positiveButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            negativeButton = (Button) dialog
                    .findViewById(R.id.negativeButton);
            negativeButton.setOnClickListener(dialog);
            negativeButton.setId(DialogInterface.BUTTON_NEGATIVE);
            setNegativeButton(negativeButtonStr);
            negativeButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            neutralButton = (Button) dialog
                    .findViewById(R.id.neutralButton);
            neutralButton.setOnClickListener(dialog);
            neutralButton.setId(DialogInterface.BUTTON_NEUTRAL);
            // For each button, null or empty text hides it; any other text shows it in white.
            setNeutralButton(neutralButtonStr);

            messageView = (TextView) dialog.findViewById(R.id.uialertmessage);
            setMessageText(message);

            // The custom view is appended to the layout's "custom" frame.
            if (customView != null) {
                // Check if this is a custom layout
                FrameLayout frame = (FrameLayout) dialog
                        .findViewById(R.id.custom);
                frame.addView(customView);
            }

            /**
             * Focus will be given to positive button as it's the default
             * focus.
             */
            positiveButton.setFocusableInTouchMode(true);
            positiveButton.requestFocus();

            // This drops only the Builder's reference; the button stays in the dialog, already
            // hidden by setNegativeButton.
            if (negativeButtonStr == null || negativeButtonStr.length() < 1) {
                negativeButton = null;
            }

            return dialog;
        }

        /**
         * Delegates with a null title, so the result has no title panel and no icon.
         */
        public ErrorDialog create(String message, String positiveButtonStr,
                String negativeButtonStr, String neutralButtonStr,
                View customView) {

            return create(null, false, message, positiveButtonStr,
                    negativeButtonStr, neutralButtonStr, customView);
        }

        private void setMessageText(String messageText) {

            // A null message leaves whatever text the layout already holds.
            if (messageText != null) {
                messageView.setText(messageText);
            }
        }

        private void setPositiveButton(String text) {
            if ((text == null) || text.isEmpty()) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setTextColor(Color.WHITE);
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(text);
            }
        }

        private void setNegativeButton(String text) {
            if ((text == null) || text.isEmpty()) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setTextColor(Color.WHITE);
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(text);
            }
        }

        private void setNeutralButton(String text) {
            if ((text == null) || text.isEmpty()) {
                neutralButton.setVisibility(View.GONE);
            } else {
                neutralButton.setTextColor(Color.WHITE);
                neutralButton.setVisibility(View.VISIBLE);
                neutralButton.setText(text);
            }
        }
    }

}
