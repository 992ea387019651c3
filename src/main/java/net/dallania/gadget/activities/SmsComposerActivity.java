/*
 * Composes a text message to one or more recipients and sends it. Recipients come from digits
 * typed in the address field, a number passed in the launching intent, or picks in a filterable
 * contact popup. Each is staged in tempPopupSelectedList, and doDone or addTextphoneNumber turns
 * the staged entries into chips in flowLayout and appends them to selectedSMSList in the same
 * order, so chip i and entry i describe one recipient. Sending drops entries that are not all
 * digits, hands a 911 recipient to the device's messaging app and passes any other list to the
 * compose controller while a progress bar runs. Controller results arrive as Messages on
 * displayHandler and are handled in handleMessage; a key listener and chip clicks handle selecting
 * and deleting chips.
 */
package net.dallania.gadget.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;
import java.util.Iterator;

import net.dallania.gadget.bhncontroller.bean.SMSToNumber;
import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.ComposeTextController;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.LandingPageController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsSendHttpResponse;
import net.dallania.gadget.ui.widget.FlowLayout;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

public class SmsComposerActivity extends MPFragmentActivity implements Handler.Callback, DisplayListener, View.OnClickListener {

    private static final String TAG = "SmsComposerActivity";

    /**
     * Recipients already shown as chips. Removal code deletes index i from this list together with
     * child i of flowLayout, so the two must stay in step. It stays null until doDone or
     * addTextphoneNumber first runs, and sendMultipleTextMessages shows a validation error while
     * it is null.
     */
    private ArrayList<SMSToNumber> selectedSMSList = null;
    /**
     * Staging list for recipients not yet shown as chips: popup check boxes add and remove here,
     * typed numbers are put here, and doDone drains it into selectedSMSList. The adapter reads it
     * to decide which popup rows are checked.
     */
    private ArrayList<SMSToNumber> tempPopupSelectedList = null;
    /**
     * After doDone this refers to the same list object as selectedSMSList (plain assignment, no
     * copy), so a position found here by the chip listeners is also that recipient's index in
     * selectedSMSList and in flowLayout.
     */
    private ArrayList<SMSToNumber> myNumbers = new ArrayList<>();
    private FlowLayout flowLayout;
    private EditText edtAddressType;
    private EditText composedTextMsg;
    private TextView newTextMessage;

    protected ContactPopupWindow contactPopupWindow;

    private View lastSelectedView;
    private View parentView;
    private View progressView;

    private Handler displayHandler;

    private ViewKeyListener listener;
    /**
     * Set when backspace on an empty field selects the last chip, and cleared at the end of
     * handleScreenOrientation.
     */
    private boolean firstTimeEntered = false;
    /**
     * True while the current chip selection came from backspace; a chip click resets it, and
     * handleScreenOrientation uses it to select the last chip again after recreation.
     */
    private boolean selectedThroughBackPress = false;
    /**
     * When true, the delete handlers remove every position recorded in sparseIntArray instead of
     * acting on the highlighted chip.
     */
    private Boolean manuallySelected = false;
    private int selectedPosition;
    /**
     * Positions in myNumbers found by chip and remove-icon clicks are appended here; the
     * manuallySelected branches read them back as indexes.
     */
    private ArrayList<Integer> sparseIntArray = new ArrayList<>();
    private CommonAdapter<SMSToNumber> smsContactAdapter;

    private TextView smsCount;
    private TextView smsLength;
    /**
     * Free-form state string; getState returns an empty string in place of null.
     */
    private String state;

    /**
     * Number from the "phoneNumber" intent extra. initComponent adds it as a recipient only when
     * it has at least ten characters, then sets this to null.
     */
    private String sendMessageContactNumber = null;

    private Activity mActivity = null;
    private boolean isActuallySeleted = false;
    /**
     * Set by handleScreenOrientation. While it is true, addViewToLayout paints each new chip from
     * the selected flag saved in its SMSToNumber.
     */
    private boolean orientationChanged = false;

    private ProgressBar progressPercentage;
    /**
     * updateProgress advances progress by one step until it reaches maxProgress. Sending sets the
     * cap to 90, and the controller's result messages raise it to 100 so the bar can finish.
     */
    private int progress = 0;
    private int maxProgress = 0;


    /**
     * Chip marked for deletion: backspace on an empty field removes it and its recipient, and any
     * other key resets its background and clears it.
     */
    View hightLightView = null;
    /**
     * Length of the address text taken on key down. By the time the DEL key comes back up the
     * field has already lost a character, so only this earlier value shows whether the field was
     * empty before the press.
     */
    int textLength = 0;

    /**
     * Sets up the layout, keeps the optional "phoneNumber" extra for initComponent and creates
     * displayHandler. Views and listeners are wired in initComponent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView; requesting it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sms_compose);
        parentView = findViewById(R.id.layout_sms_compose);

        mActivity = this;
        orientationChanged = false;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                sendMessageContactNumber = bundle.getString("phoneNumber");
            }
        }

        // Handler(this) binds to the looper of the thread running onCreate, the main thread, and
        // passes each message to this activity's handleMessage. Those callbacks therefore run on
        // the UI thread and may change views.
        displayHandler = new Handler(this);
    }

    /**
     * On each resume asks the landing page controller to refresh left-panel data for the chosen
     * phone. It uses the left panel's selection first and falls back to the number screen's
     * selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LandingPageController landingPageController = (LandingPageController) DataController.getControllerService("landingpagecontroller");
        GetSSONumHttpResponse.PhoneDetail phoneDetails = DataController.getCommonController().getLeftSelectedPhoneNum();

        if (phoneDetails == null) {
            phoneDetails = DataController.getCommonController().getNumScreenSelectedPhoneNum();
        }

        // A loading bar is shown only when the request reports true. handleMessage's 105 branch is
        // the code that stops a loading bar and rebuilds the contact adapter.
        if (landingPageController.requestLeftPanelData(false, SmsComposerActivity.this, phoneDetails)) {
            Util.StartLoadingBarActivity(SmsComposerActivity.this, R.string.loading, false);
        }
    }

    /**
     * Finds the views and attaches every listener. The intent's number is added last, after
     * flowLayout, the address field and the adapter are set up, because addTextphoneNumber
     * inflates chips into flowLayout.
     */
    @Override
    public void initComponent(Bundle saveInstance) {

        composedTextMsg = (EditText) findViewById(R.id.Type);
        // When focus moves to the message body, a leftover address of one to nine digits becomes a
        // type-5 chip. doAction only commits exactly ten digits or "911", so "12345" would
        // otherwise stay in the field; "Bob" is left in place. Anything already staged is
        // committed along with it, because this path does not clear the staging list first.
        composedTextMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    String userTypedText = edtAddressType.getText().toString();
                    if (userTypedText == null || userTypedText.trim().length() <= 0) {
                        return;
                    }

                    int size = userTypedText.length();
                    if (size > 0 && size < 10 && userTypedText.matches("[0-9]+")) {

                        if (tempPopupSelectedList == null) {
                            tempPopupSelectedList = new ArrayList<SMSToNumber>();
                        }

                        SMSToNumber temp = new SMSToNumber("", 5, userTypedText);
                        tempPopupSelectedList.add(temp);

                        doDone();
                        // Emptying the field runs addressTextWatcher with empty text: no countdown
                        // starts and the filter goes back to the full contact list.
                        edtAddressType.setText("");
                    }
                }

            }
        });


        progressView = findViewById(R.id.Progress);
        progressPercentage = (ProgressBar)findViewById(R.id.smsProgressBar);
        newTextMessage = (TextView) findViewById(R.id.NewText);

        // Refreshes the character and segment counter after every edit of the message body.
        composedTextMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handleComposeTextChange();

            }
        });

        ImageView addContact = (ImageView) findViewById(R.id.plus_button);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BHNLog.d(TAG, "AddContact.onClick() -> starting");
                BHNLog.d(TAG, "AddContact.onClick() -> View: " + v.getTag());

                // shouldContactDisplayWhileTyping starts as true, so by default the keyboard stays
                // up while the popup opens.
                if (!shouldContactDisplayWhileTyping) {
                    UIUtil.hideKeyboard(mActivity);
                }

                showContactPopupWindow();
                // Clears any chip highlighted for deletion, because the user is now picking
                // contacts.
                if (listener != null) {
                    listener.clear();
                }

                BHNLog.d(TAG, "AddContact.onClick() -> ending");

            }
        });

        Button sendMsg = (Button) findViewById(R.id.sendMsg);
        sendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMultipleTextMessages();
            }
        });

        // The popup is dismissed before finish so it is not left attached to an activity that is
        // going away.
        Button cancelMsg = (Button) findViewById(R.id.cancelMsg);
        cancelMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactPopupWindow != null && contactPopupWindow.isShowing()) {
                    contactPopupWindow.dimissWindow();
                }
                finish();
            }
        });


        smsCount = (TextView) findViewById(R.id.textCharCount);
        smsLength = (TextView) findViewById(R.id.smsComposeLenght);

        flowLayout = (FlowLayout) findViewById(R.id.toAddress);
        // Without the flow layout no address listeners are installed; later code uses flowLayout
        // without a null check.
        if (flowLayout != null) {
            listener = new ViewKeyListener();

            edtAddressType = (EditText) flowLayout.findViewById(R.id.addressType);
            edtAddressType.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edtAddressType.setOnKeyListener(listener);
            // On the keyboard's Done action, one to nine digits become a chip. Unlike the focus
            // path, the staging list is cleared first, so only this number is added.
            edtAddressType.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView argV, int argActionId, KeyEvent argEvent) {
                    if (argActionId == EditorInfo.IME_ACTION_DONE) {

                        String userTypedText = argV.getText().toString();
                        int size = userTypedText.length();
                        if (size > 0 && size < 10 && userTypedText.matches("[0-9]+")) {

                            SMSToNumber temp = new SMSToNumber("", 5, userTypedText);
                            if (tempPopupSelectedList == null) {
                                tempPopupSelectedList = new ArrayList<SMSToNumber>();
                            }

                            tempPopupSelectedList.clear();
                            tempPopupSelectedList.add(temp);

                            // The field is cleared in a posted Runnable, which runs after this
                            // editor-action callback returns.
                            doDone();

                            // Clear the field without triggering the address watcher
                            edtAddressType.post(new Runnable() {
                                @Override
                                public void run() {
                                    edtAddressType.removeTextChangedListener(addressTextWatcher);
                                    clearText();
                                    edtAddressType.addTextChangedListener(addressTextWatcher);
                                }
                            });
                        }

                        // The popup closes on every Done, whether or not a number was committed.
                        if (contactPopupWindow != null) {
                            contactPopupWindow.dimissWindow();
                        }

                        // Returning true marks the Done action as handled, so the editor's default
                        // action does not run.
                        return true;
                    }

                    return false;
                }
            });
            edtAddressType.addTextChangedListener(addressTextWatcher);


        }


        // Builds the adapter before any address text can be filtered; it stays null when no
        // contacts are loaded.
        initializeAdapter();

        // A number shorter than ten characters is ignored and left in the field. After a
        // successful add, focus moves to the message body.
        if (sendMessageContactNumber != null && sendMessageContactNumber.length() >= 10) {
            addTextphoneNumber(sendMessageContactNumber);
            sendMessageContactNumber = null;
            composedTextMsg.requestFocus();
        }
    }
    
    /**
     * Watches the address field. Each change cancels the pending popup countdown, then either
     * refreshes a visible popup or restarts the countdown, and runs the contact filter. Whether
     * the text is committed as a number is decided when the filter completes, or at once when
     * there is no adapter.
     */
    private TextWatcher addressTextWatcher = new TextWatcher() {

        // Opens the contact popup 1.5 s after the change that started the countdown, unless the
        // screen is closing by then. Each text change cancels any pending countdown first, and
        // the 100 ms ticks only log.
        CountDownTimer countDownTimer = new CountDownTimer(1500, 100) {
            @Override
            public void onTick(long l) {
                BHNLog.d(TAG, "addressTextWatcher.countDownTimer.onTick() -> Tick: " + l);
            }

            @Override
            public void onFinish() {
                BHNLog.d(TAG, "addressTextWatcher.countDownTimer.onTick() -> Finish");

                if (!isFinishing()) {
                    showContactPopupWindow();
                }
            }
        };

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            BHNLog.d(TAG, "addressTextWatcher.onTextChanged() -> starting");

            // Cancelling before restarting means fast typing of "5", "55", "555" leaves one
            // countdown, which ends 1.5 s after the last keystroke.
            countDownTimer.cancel();

            if (smsContactAdapter != null) {
                if (shouldContactDisplayWhileTyping && s != null && s.length() > 0) {
                    if (contactPopupWindow != null && contactPopupWindow.isShowing()) {
                        smsContactAdapter.notifyDataSetChanged();
                    } else {
                        countDownTimer.start();
                    }
                }
                edtAddressType.requestFocus();

                // The filter result decides what happens. With no matching contact the popup
                // closes and the text is checked as a number. With matches, it is checked only
                // when the popup is not meant to show during typing. So a ten-digit entry that
                // prefixes a known contact's number is not auto-committed; the user picks it from
                // the popup.
                Filter.FilterListener filterList = new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        if (count == 0) {
                            if (contactPopupWindow != null && contactPopupWindow.isShowing()) {
                                contactPopupWindow.dimissWindow();
                            }
                            doAction();
                        } else if (!shouldContactDisplayWhileTyping) {
                            doAction();
                        }
                    }
                };
                // Filtering runs on a worker thread; the listener above is called on the UI thread
                // after publishResults. Clearing the highlight means a backspace during typing
                // will not delete a chip.
                smsContactAdapter.getFilter().filter(s, filterList);
                listener.clear();

            } else {
                // With no contacts loaded there is nothing to match, so the text is checked as a
                // number straight away.
                doAction();
            }

            BHNLog.d(TAG, "addressTextWatcher.onTextChanged() -> ending");
        }

        @Override
        public void beforeTextChanged(CharSequence argS, int argStart, int argCount, int argAfter) {

        }

        @Override
        public void afterTextChanged(Editable argS) {
            BHNLog.d(TAG, "addressTextWatcher.afterTextChanged() -> starting");

            BHNLog.d(TAG, "addressTextWatcher.afterTextChanged() -> ending");
        }

        // Commits the address text when it is exactly ten digits or "911". "5551234567" is
        // committed; "555-123-4567" and "555123456" are not. On a device without telephony, "911"
        // instead opens an error dialog whose OK button finishes the screen, because an emergency
        // text can only go through the device's own messaging app.
        private void doAction() {
            String text = edtAddressType.getText().toString();

            if (text.equals("911") && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

                BHNLog.d(TAG, "addressTextWatcher.doAction() -> unable to send Emergency message");

                // The countdown is stopped so the popup does not open over the dialog.
                countDownTimer.cancel();
                UIUtil.showCustomDialog(mActivity, getResources().getString(R.string.sms_to_e991_unavailable), "Error", null, "OK",
                        0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, true);

            } else if (text.matches("\\d{10}") || text.equals("911")) {

                SMSToNumber temp = new SMSToNumber("", 5, text);
                if (tempPopupSelectedList == null) {
                    tempPopupSelectedList = new ArrayList<SMSToNumber>();
                }

                // Entries staged from the popup are dropped, so doDone commits only this typed
                // number.
                tempPopupSelectedList.clear();
                tempPopupSelectedList.add(temp);
                doDone();

                // Clearing the field runs this watcher again with empty text, which matches
                // neither pattern, so the commit does not repeat.
                clearText();
            }
        }
    };

    /**
     * Popup geometry in pixels, computed in showContactPopupWindow and recomputed on each layout
     * change while the popup is showing.
     */
    private int contactWindowXPosition = 0;
    private int contactWindowYPosition = 0;
    private int contactWindowWidth = 0;
    private int contactWindowHeight = 0;

    /**
     * True keeps the keyboard up and opens the popup while the user types. When false, the
     * keyboard is hidden on opening and every filter completion checks the text as a number.
     */
    private boolean shouldContactDisplayWhileTyping = true;

    /**
     * Replaces any open popup with a new one over the area below the compose border line. The x
     * position and width come from scrollTo, the top from borderLine's screen y, and the height is
     * commonBox's height minus that y. For example, a border line at y=300 and a 1200 px commonBox
     * give a popup 900 px high at (scrollTo x, 300).
     */
    private void showContactPopupWindow() {
        BHNLog.d(TAG, "showContactPopupWindow() -> starting");

        if (contactPopupWindow != null && contactPopupWindow.isShowing()) {
            contactPopupWindow.dimissWindow();
        }

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        BHNLog.d(TAG, "showContactPopupWindow() -> screen size(px): " + dm.widthPixels + " x " + dm.heightPixels);

        View borderLine = findViewById(R.id.smsComposeBorderLine);
        View scrollTo = findViewById(R.id.scrollTo);
        View commonBox = findViewById(R.id.common);


        int borderLineLocation[] = new int[2];
        int scrollToLocation[] = new int[2];

        borderLine.getLocationOnScreen(borderLineLocation);
        scrollTo.getLocationOnScreen(scrollToLocation);

        contactWindowXPosition = scrollToLocation[0];
        contactWindowYPosition = borderLineLocation[1];
        contactWindowWidth = scrollTo.getWidth();
        contactWindowHeight = commonBox.getHeight() - contactWindowYPosition;

        BHNLog.d(TAG, "showContactPopupWindow() -> borderLine location: " + borderLineLocation[0] + " x " + borderLineLocation[1]);
        BHNLog.d(TAG, "showContactPopupWindow() -> commonBox size(px): " + commonBox.getWidth() + " x " + commonBox.getHeight());

        // When commonBox is laid out again, for example when the keyboard resizes it, the same
        // geometry is recomputed and the showing popup moved and resized. The contactPopupWindow
        // field is read when the callback fires, so the newest popup is the one updated.
        commonBox.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                if (contactPopupWindow.isShowing()) {
                    View borderLine = findViewById(R.id.smsComposeBorderLine);
                    View scrollTo = findViewById(R.id.scrollTo);
                    View commonBox = findViewById(R.id.common);


                    int borderLineLocation[] = new int[2];
                    int scrollToLocation[] = new int[2];

                    borderLine.getLocationOnScreen(borderLineLocation);
                    scrollTo.getLocationOnScreen(scrollToLocation);

                    contactWindowXPosition = scrollToLocation[0];
                    contactWindowYPosition = borderLineLocation[1];
                    contactWindowWidth = scrollTo.getWidth();
                    contactWindowHeight = commonBox.getHeight() - contactWindowYPosition;

                    BHNLog.d(TAG, "showContactPopupWindow.onLayoutChange() -> borderLine location: " + borderLineLocation[0] + " x " + borderLineLocation[1]);
                    BHNLog.d(TAG, "showContactPopupWindow.onLayoutChange() -> commonBox size(px): " + commonBox.getWidth() + " x " + commonBox.getHeight());
                    BHNLog.d(TAG, "showContactPopupWindow.onLayoutChange() -> contactPopupWindow: " + contactWindowXPosition + ", " + contactWindowYPosition + ", " + contactWindowWidth + ", " + contactWindowHeight);

                    contactPopupWindow.update(contactWindowXPosition, contactWindowYPosition, contactWindowWidth, contactWindowHeight, true);

                }
            }
        });


        // The popup shows smsContactAdapter and is tied to the address field; rootFragment is
        // inherited from the superclass.
        contactPopupWindow = new ContactPopupWindow(this, rootFragment);
        BHNLog.d(TAG, "showContactPopupWindow() -> contactPopupWindow: " + contactWindowXPosition + ", " + contactWindowYPosition + ", " + contactWindowWidth + ", " + contactWindowHeight);
        contactPopupWindow.displayPopupContactList(smsContactAdapter, edtAddressType, false, contactWindowXPosition, contactWindowYPosition, contactWindowWidth, contactWindowHeight);

        BHNLog.d(TAG, "showContactPopupWindow() -> ending");
    }

    /**
     * Shows the soft keyboard implicitly if it is hidden, or hides it unless it was forced open.
     */
    void toggleKeyboard() {

        BHNLog.d(TAG, "toggleKeyboard() -> starting");
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

        BHNLog.d(TAG, "toggleKeyboard() -> ending");
    }

    /**
     * Rebuilds recipients and popup state from a saved bundle after recreation. The saved
     * recipients are staged again and passed through doDone, which inflates a fresh chip for each;
     * with orientationChanged set, each chip gets back its saved selected state.
     */
    void handleScreenOrientation(Bundle savedInstance) {


        orientationChanged = true;
        if (savedInstance.getParcelableArrayList("smsToList") != null) {
            selectedSMSList = savedInstance.getParcelableArrayList("smsToList");
            if (selectedSMSList != null) {
                tempPopupSelectedList = new ArrayList<SMSToNumber>();
                tempPopupSelectedList.addAll(selectedSMSList);
                // The staging list is a separate copy, and doDone appends it to selectedSMSList,
                // so the list is emptied first to avoid listing every recipient twice.
                selectedSMSList.clear();
                doDone();

            }

        }

        // Replaced by the saved staging list, or by null when none was saved, because the save
        // step skips empty lists. Later callers create a new list when they find null.
        tempPopupSelectedList = new ArrayList<SMSToNumber>();
        tempPopupSelectedList = savedInstance.getParcelableArrayList("tempPopupSelectedList");

        // Reopens the popup when it was showing at save time.
        if (savedInstance.getBoolean("contactPopupWindow")) {
            if (contactPopupWindow != null && contactPopupWindow.isShowing()) {
                contactPopupWindow.dimissWindow();
            }

            edtAddressType = (EditText) flowLayout.findViewById(R.id.addressType);
            edtAddressType.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            showContactPopupWindow();
            edtAddressType.requestFocus();
        }

        // A backspace selection made before recreation is carried over as isActuallySeleted, which
        // selectItem needs in order to select the last chip again.
        if (orientationChanged && !isActuallySeleted && firstTimeEntered)
            isActuallySeleted = true;

        firstTimeEntered = false;
        if (listener != null) {
            if (selectedThroughBackPress)
                listener.selectItem();
        }


    }

    /**
     * Before the state is saved, records whether the popup was open and dismisses it. Each
     * recipient list is stored only when it is non-empty, so restore code reads null for an empty
     * list.
     */
    @Override
    public void onRootFragmentOnSaveInstanceState(Bundle argOutState) {
        if (argOutState != null) {
            if (contactPopupWindow != null && contactPopupWindow.isShowing()) {

                if (!shouldContactDisplayWhileTyping) {
                    UIUtil.hideKeyboard(this);
                }

                contactPopupWindow.dimissWindow();

                argOutState.putBoolean("contactPopupWindow", true);
            } else {
                argOutState.putBoolean("contactPopupWindow", false);

            }
            if (tempPopupSelectedList != null && tempPopupSelectedList.size() > 0) {
                argOutState.putParcelableArrayList("tempPopupSelectedList", tempPopupSelectedList);
            }

            if (selectedSMSList != null && selectedSMSList.size() > 0) {
                argOutState.putParcelableArrayList("smsToList", selectedSMSList);
            }
        }
        super.onRootFragmentOnSaveInstanceState(argOutState);
    }

    /**
     * The bundle is null on a first start, so restore runs only when the screen is recreated.
     */
    @Override
    public void onViewStateRestored(Bundle saveBundle) {
        super.onViewStateRestored(saveBundle);

        if (saveBundle != null) {
            handleScreenOrientation(saveBundle);
        }
    }


    /**
     * Sends the composed text. A null recipient list shows a validation error. Otherwise entries
     * that are not all digits or are longer than ten characters are removed first. Any "911"
     * recipient sends the text through the device's messaging app, and other lists go to the
     * compose controller.
     */
    private void sendMultipleTextMessages() {

        BHNLog.d(TAG, "sendMultipleTextMessages() -> starting");

        if (selectedSMSList == null) {
            BHNLog.d(TAG, "sendMultipleTextMessages() -> selectedSMSList is null, returning");
            Util.showErrorDialog(this, getString(R.string.number_validation_new),true);
        } else {


            boolean isEmergency = false;
            //Removing Invalid numbers before sending sms
            if (selectedSMSList.size() > 0) {

                Iterator<SMSToNumber> iterator = selectedSMSList.iterator();
                while (iterator.hasNext()) {
                    SMSToNumber temp = iterator.next();
                    // Keeps only all-digit numbers of at most 10 characters. Others are removed
                    // from selectedSMSList itself, not from a copy, and their chips with them.
                    if (!(temp.getPhoneNumber().length() <= 10 && temp.getPhoneNumber().matches("[0-9]+"))) {

                        BHNLog.d(TAG, "sendMultipleTextMessages() -> phone number " + temp.getPhoneNumber() + " is invalid, removing");
                        iterator.remove();
                        flowLayout.removeView(flowLayout.findViewWithTag(temp));
                    } else if (temp.getPhoneNumber().matches("911")) {
                        isEmergency = true;
                    }
                }
            }

            String message = composedTextMsg.getText().toString();

            if (message != null) {
                // Line breaks become spaces, "\r\n" first so that "a\r\nb" gives "a b" with one
                // space, not two.
                message = message.replace("\r\n", " ").replace("\n", " ");
            }

            // When every recipient was removed as invalid, nothing is sent and no message is
            // shown.
            if (selectedSMSList.size() > 0) {

                if (isEmergency) {

                    BHNLog.d(TAG, "sendMultipleTextMessages() -> Emergency Number, sending message via native application");

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto: 911"));
                    intent.putExtra("sms_body", message);

                    // Both telephony hardware and an app that can handle the smsto intent are
                    // required; otherwise an error dialog finishes the screen when OK is pressed.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && intent.resolveActivity(getPackageManager()) != null) {

                        BHNLog.d(TAG, "sendMultipleTextMessages() -> starting Activity for Intent");
                        BHNLog.d(TAG, "sendMultipleTextMessages() -> component: " + intent.resolveActivity(getPackageManager()).flattenToString());

                        startActivity(intent);
                        finish();
                    } else {
                        BHNLog.d(TAG, "sendMultipleTextMessages() -> unable to send Emergency message");

                        UIUtil.showCustomDialog(mActivity, getResources().getString(R.string.sms_to_e991_unavailable), "Error", null, "OK",
                                0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }, true);
                    }

                } else {
                    
                    BHNLog.d(TAG, "sendMultipleTextMessages() -> sending message via Easy Gadget");

                    // The bar restarts from 0 with a cap of 90, so with no result yet it creeps up
                    // and stops at 89; a result message raises the cap to 100.
                    Util.showProgressDialog(getSupportFragmentManager());

                    progressView.setVisibility(View.VISIBLE);
                    progress = 0;
                    maxProgress = 90;
                    newTextMessage.setVisibility(View.GONE);
                    progressPercentage.postDelayed(updateProgress, 100);
                    ComposeTextController controller = (ComposeTextController) DataController.getControllerService("smsComposeController");
                    // The controller gets the filtered recipient list and the flattened text.
                    controller.sendComposeTextMessage(rootFragment, selectedSMSList, message, null);
                }
            }

            BHNLog.d(TAG, "sendMultipleTextMessages() -> ending");

        }
    }

    /**
     * Updates the character count and the number of sms segments
     * for the composed text
     */
    private void handleComposeTextChange() {
        BHNLog.d(TAG, "handleComposeTextChange() -> starting");

        int smsPageValue;

        if (composedTextMsg != null && composedTextMsg.getText() != null) {
            int bodyLength = composedTextMsg.getText().length();
            if (bodyLength < 160) {
                smsCount.setText(Integer.toString(bodyLength));
                smsLength.setText("/" + "160");
            } else {
                // The local smsCount hides the TextView field of the same name, hence
                // this.smsCount below. Segments are bodyLength/160 rounded up: 159 chars shows
                // "/160", 160 shows "/160(1)", 161 shows "/320(2)", 320 shows "/320(2)".
                int smsCount = bodyLength / 160;
                if ((bodyLength % 160) > 0.0) {
                    ++smsCount;
                }

                smsPageValue = smsCount * 160;
                this.smsCount.setText(Integer.toString(bodyLength));
                smsLength.setText("/" + smsPageValue + "(" + smsCount + ")");
            }
        }

        BHNLog.d(TAG, "handleComposeTextChange() -> ending");

    }

    /**
     * Gives one SMSToNumber for each non-blank number of the contact, in the order home (1),
     * mobile (2), office (4), other (3). A contact with no numbers adds nothing. The blank check
     * trims, but the stored number keeps its spaces.
     */
    private ArrayList<SMSToNumber> getContactList(ContactQueryHttpResponse.ContactDetail detail) {
        ArrayList<SMSToNumber> list = new ArrayList<SMSToNumber>();
        String name = UIUtil.getDisplayName(detail);
        if (detail.getContact_info_home() != null && detail.getContact_info_home().trim().length() > 0) {
            list.add(new SMSToNumber(name, 1, detail.getContact_info_home()));
        }
        if (detail.getContact_info_mobile() != null && detail.getContact_info_mobile().trim().length() > 0) {
            list.add(new SMSToNumber(name, 2, detail.getContact_info_mobile()));
        }
        if (detail.getContact_info_office() != null && detail.getContact_info_office().trim().length() > 0) {
            list.add(new SMSToNumber(name, 4, detail.getContact_info_office()));
        }
        if (detail.getContact_info_other() != null && detail.getContact_info_other().trim().length() > 0) {
            list.add(new SMSToNumber(name, 3, detail.getContact_info_other()));
        }
        return list;
    }

    /**
     * Finds which of the contact's fields holds phoneNumber, checking home, mobile, office, then
     * other, comparing trimmed values without regard to case. Returns null when none matches, and
     * the caller then falls back to a type-5 entry.
     */
    private SMSToNumber getSMSToNumberFromContact(ContactQueryHttpResponse.ContactDetail detail, String phoneNumber) {
        String name = UIUtil.getDisplayName(detail);

        if (detail.getContact_info_home() != null && detail.getContact_info_home().trim().equalsIgnoreCase(phoneNumber)) {
            return new SMSToNumber(name, 1, detail.getContact_info_home());
        } else if (detail.getContact_info_mobile() != null && detail.getContact_info_mobile().trim().equalsIgnoreCase(phoneNumber)) {
            return new SMSToNumber(name, 2, detail.getContact_info_mobile());

        } else if (detail.getContact_info_office() != null && detail.getContact_info_office().trim().equalsIgnoreCase(phoneNumber)) {
            return new SMSToNumber(name, 4, detail.getContact_info_office());

        } else if (detail.getContact_info_other() != null && detail.getContact_info_other().trim().equalsIgnoreCase(phoneNumber)) {
            return new SMSToNumber(name, 3, detail.getContact_info_other());
        } else {
            return null;
        }


    }

    /***********
     * Contact Adapter Initialization
     */

    private void initializeAdapter() {

        // Flattens the loaded contacts into one entry per number and builds the popup adapter with
        // a prefix filter. With no controller or no contacts, smsContactAdapter keeps its previous
        // value, null at first, and typed text is then only checked as a number. Each call builds
        // a new adapter and filter.
        ArrayList<SMSToNumber> smsContactList = new ArrayList<>();
        LandingPageController landingPageController = (LandingPageController) DataController
                .getControllerService("landingpagecontroller");
        ArrayList<ContactQueryHttpResponse.ContactDetail> contactList = null;
        if (landingPageController != null) {
            contactList = landingPageController.getContactDetails();
            if (contactList != null && contactList.size() != 0) {
                Context context = getApplicationContext();
                for (ContactQueryHttpResponse.ContactDetail detail : contactList) {
                    smsContactList.addAll(getContactList(detail));

                }

                smsContactAdapter = new CommonAdapter<SMSToNumber>(context, 0,
                        smsContactList, "SmsComposerActivity_SMSToNumber");

                // The filter keeps its own snapshot of this list, so it always filters against the
                // full set and not the adapter's current rows.
                SmsToFilter smsFilter = new SmsToFilter(smsContactList, smsContactAdapter);

                smsContactAdapter.setFilter(smsFilter);
                smsContactAdapter.setAdapterListener(new AdapterListener<SMSToNumber>() {

                    private LayoutInflater mInflater;


                    @Override
                    public int getItemViewType(SMSToNumber t, int position) {
                        return 0;
                    }

                    @Override
                    public View fillViewData(View view, SMSToNumber t, int position) {
                        // Row text is cut just after the first ")": a toString of "A (B) 123"
                        // shows as "A (B)". The check mark shows whether the entry is in the
                        // staging list.
                        if (view instanceof CheckedTextView) {
                            String displayNumber = t.toString();
                            int index = displayNumber.indexOf(")");
                            if (index == -1) {
                                ((CheckedTextView) view).setText(displayNumber);
                            } else {
                                ((CheckedTextView) view).setText(displayNumber.substring(0, index + 1));
                            }
                            if (tempPopupSelectedList != null && tempPopupSelectedList.contains(t)) {
                                ((CheckedTextView) view).setChecked(true);
                            } else {
                                ((CheckedTextView) view).setChecked(false);
                            }
                        }

                        return view;
                    }

                    @Override
                    public View createAndFillView(SMSToNumber t, int position) {
                        // The inflater is looked up once and reused for every row.
                        if (mInflater == null) {
                            mInflater = (LayoutInflater) context
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        }

                        // parentView supplies layout parameters only; attachToRoot is false, so
                        // the adapter decides where the row goes.
                        View view = mInflater.inflate(R.layout.popup_contactlistitem_smscompose, (ViewGroup) parentView, false);

                        fillViewData(view, t, position);

                        return view;
                    }

                    @Override
                    public void updateViewData(CommonAdapter<SMSToNumber> argAdapter) {
                    }

                });

            }
        }
    }

    /**
     * To Remove a Number
     *
     * @param argObj
     */
    public void doRemove(Object argObj) {
        // Removes the first staged entry equal to the argument; nothing happens while no list
        // exists.
        if (tempPopupSelectedList != null) {
            tempPopupSelectedList.remove(argObj);
        }

    }

    /**
     * To add number
     *
     * @param argObj
     */
    public void doAdd(Object argObj) {
        // Creates the staging list on first use. Duplicates are not checked, and arguments that
        // are not SMSToNumber are ignored.
        if (tempPopupSelectedList == null) {
            tempPopupSelectedList = new ArrayList<SMSToNumber>();
        }

        if (argObj instanceof SMSToNumber) {
            SMSToNumber temp = (SMSToNumber) argObj;
            tempPopupSelectedList.add(temp);
        }
    }

    /**
     * Prefix filter for the contact popup. performFiltering runs on the Filter's worker thread,
     * copying the snapshot under mLock and matching names without regard to case and numbers as
     * raw prefixes. publishResults runs on the UI thread and replaces the adapter's rows. For
     * example "an" matches the name "Ann" and "555" matches the number "5551234567".
     */
    public static class SmsToFilter extends Filter {

        private final Object mLock = new Object();
        private ArrayList<SMSToNumber> mOriginalValues;
        private CommonAdapter<SMSToNumber> adapter;


        public SmsToFilter(ArrayList<SMSToNumber> smsList, CommonAdapter<SMSToNumber> smsContactAdapter) {
            // Copies the list, so later changes to the caller's list do not reach the filter.
            mOriginalValues = new ArrayList<SMSToNumber>(smsList);
            adapter = smsContactAdapter;

        }

        @Override
        protected FilterResults performFiltering(CharSequence argConstraint) {

            FilterResults results = new FilterResults();

            // Null or empty text returns every entry.
            if (argConstraint == null || argConstraint.length() == 0) {
                ArrayList<SMSToNumber> list;
                synchronized (mLock) {
                    list = new ArrayList<SMSToNumber>(mOriginalValues);
                }


                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = argConstraint.toString().toLowerCase();

                ArrayList<SMSToNumber> values;
                synchronized (mLock) {
                    values = new ArrayList<SMSToNumber>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<SMSToNumber> newValues = new ArrayList<SMSToNumber>();

                for (int i = 0; i < count; i++) {
                    final SMSToNumber value = values.get(i);
                    if (value.getName().toLowerCase().startsWith(prefixString.toLowerCase())) {
                        newValues.add(value);
                    }
                    if (value.getPhoneNumber().startsWith(prefixString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence argConstraint, FilterResults argResults) {

            // Zero matches leave the adapter empty, and the watcher's filter listener then treats
            // the text as a possible number.
            if (argResults.count > 0) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.addAll((ArrayList<SMSToNumber>) argResults.values);
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }

    /**
     * Handles results posted to displayHandler, keyed on msg.what. Returning false tells the
     * Handler the message was not consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;

        if (what == 127) {
            Object obj = msg.obj;
            // Only an SmsSendResponse updates the conversation data, and only once the recent
            // conversation list has been loaded.
            if (obj instanceof SmsSendHttpResponse.SmsSendResponse) {

                LandingPageController landingPageController = (LandingPageController) DataController
                        .getControllerService("landingpagecontroller");
                if (landingPageController.getSmsRecentConversationList() != null) {
                    SmsSendHttpResponse.SmsSendResponse smsSendResponse = (SmsSendHttpResponse.SmsSendResponse) obj;
                    //updaing conversation with response
                    landingPageController.updateComposeTextMessage(smsSendResponse,true);
                    landingPageController.getSmsConversationObserver().update();
                }
            }
        } else if (what == 131) {

            // The bar is allowed to run to the end before this screen opens the tab activity and
            // closes.
            maxProgress = 100;
            progressPercentage.postDelayed(updateProgress, 10);

            Intent actionIntent = new Intent(getApplicationContext(),
                    BHNTabActivity.class);
            // CLEAR_TOP removes activities above an existing instance of the tab activity;
            // tab_selector 3 picks its tab.
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionIntent.putExtra("tab_selector", 3);
            //value should be -1 as new sms
            actionIntent.putExtra("MessageRemoteNumber", "-1");
            startActivity(actionIntent);
            finish();

        } else if (what == 139) {
            // The cap is raised, then hideProgressBar resets the bar to 0 and hides it, showing
            // the new-text label again.
            maxProgress = 100;
            progressPercentage.postDelayed(updateProgress, 10);

            hideProgressBar();
        } else if (what == 145) {

            // Shows an error dialog whose OK button clears all data and returns to the login
            // screen.
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showLoginPage();
                }
            };

            UIUtil.showCustomDialog(this, getString(R.string.error_9000),
                    "Error", null,
                    "OK", 0, clickListener, false);
        } else if (what == 105) {
            // Stops the loading bar started in onResume and rebuilds the adapter, presumably with
            // newly loaded contacts.
            Util.stopLoadingBar();
            initializeAdapter();
        }

        return false;
    }

    /**
     * Clears every controller's data before opening the login screen, then closes this one.
     */
    private void showLoginPage() {
        DataController.cleanupAllData();
        Intent intent = new Intent(SmsComposerActivity.this, LoginActivity.class);
        intent.putExtra("is_user_logged_out_unregister", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public Handler getDisplayHandler() {
        return displayHandler;
    }

    /**
     * The popup's geometry was computed for the old layout, so it is dismissed on a configuration
     * change.
     */
    @Override
    public boolean onFragmentConfigurationChanged(Configuration newConfig) {
        if (contactPopupWindow != null && contactPopupWindow.isShowing()) {
            contactPopupWindow.dimissWindow();
        }
        return super.onFragmentConfigurationChanged(newConfig);
    }

    /******************************************
     * Address Editext Text delete method
     *********************************************/

    public void clearText() {
        // An empty field is left alone, so clearing does not run the address watcher again for no
        // change.
        if (edtAddressType != null && edtAddressType.length() > 0) {

            edtAddressType.getText().clear();
        }

    }

    /**
     * Adds a recipient passed from outside. It reuses the name and type from the contact held by
     * UIUtil when one of its fields matches, and otherwise stores the raw number as type 5.
     * Anything already staged is committed with it through the same chip inflation as doDone.
     */
    public void addTextphoneNumber(String phoneNumber) {
        BHNLog.d(TAG, "addTextphoneNumber() -> starting");

        if (selectedSMSList == null) {
            selectedSMSList = new ArrayList<SMSToNumber>();
        }

        ContactQueryHttpResponse.ContactDetail contactDetail = UIUtil
                .getSMSContactDetail();

        SMSToNumber smsTemp = null;
        if (tempPopupSelectedList == null) {
            tempPopupSelectedList = new ArrayList<SMSToNumber>();
        }

        if (contactDetail != null) {

            smsTemp = getSMSToNumberFromContact(contactDetail, phoneNumber);
        }
        if (smsTemp == null) {
            smsTemp = new SMSToNumber("", 5, phoneNumber);
        }

        tempPopupSelectedList.add(smsTemp);


        if (tempPopupSelectedList != null && tempPopupSelectedList.size() > 0) {

            for (SMSToNumber temp : tempPopupSelectedList) {

                LayoutInflater inflater = getLayoutInflater();
                RelativeLayout relativelayout = (RelativeLayout) inflater.inflate(R.layout.smscompose_address_add, (ViewGroup) parentView, false);

                TextView view = (TextView) relativelayout.findViewById(R.id.Totext);
                ImageView imageTop = (ImageView) relativelayout.findViewById(R.id.imagePlus);
                if (view != null) {

                    view.setText(temp.getDisplayName());
                    relativelayout.setTag(temp);
                    imageTop.setTag(temp.getPhoneNumber());
                    BHNLog.d(TAG, "addTextphoneNumber() -> adding view to layout");
                    addViewToLayout(relativelayout, imageTop);

                }
            }
            selectedSMSList.addAll(tempPopupSelectedList);

        }
        if (tempPopupSelectedList != null) {
            tempPopupSelectedList.clear();
        }

        BHNLog.d(TAG, "addTextphoneNumber() -> ending");

    }


    /******************************************
     * Done Button Click Event Method
     *********************************************/

    public void doDone() {

        // Turns every staged entry into a chip, appends them to selectedSMSList in the same order
        // and empties the staging list. With nothing staged it only makes sure selectedSMSList
        // exists.
        BHNLog.d(TAG, "doDone() -> starting");

        if (selectedSMSList == null) {
            selectedSMSList = new ArrayList<SMSToNumber>();
        }
        if (tempPopupSelectedList != null && tempPopupSelectedList.size() > 0) {

            for (SMSToNumber temp : tempPopupSelectedList) {

                LayoutInflater inflater = getLayoutInflater();
                RelativeLayout relativelayout = (RelativeLayout) inflater.inflate(R.layout.smscompose_address_add, (ViewGroup) parentView, false);

                TextView view = (TextView) relativelayout.findViewById(R.id.Totext);
                ImageView imageTop = (ImageView) relativelayout.findViewById(R.id.imagePlus);
                if (view != null) {

                    view.setText(temp.getDisplayName());
                    relativelayout.setTag(temp);
                    imageTop.setTag(temp.getPhoneNumber());
                    BHNLog.d(TAG, "doDone() -> adding view to layout");
                    addViewToLayout(relativelayout, imageTop);

                }
            }
            selectedSMSList.addAll(tempPopupSelectedList);
            // Makes myNumbers the same list as selectedSMSList, so the remove icon's position
            // lookup matches indexes in both that list and flowLayout.
            myNumbers = selectedSMSList;

        }

        // Emptied so the next commit does not add the same entries again.
        if (tempPopupSelectedList != null) {
            tempPopupSelectedList.clear();
        }

        BHNLog.d(TAG, "doDone() -> ending");

    }

    /**
     * Inserts a chip just before the layout's last child and attaches click handlers for selecting
     * the chip and for its remove icon. The child count is taken before insertion: with only one
     * child the chip goes to index 0, and the next one to index 1.
     */
    private void addViewToLayout(View view, ImageView imagePlus) {

        BHNLog.d(TAG, "addViewToLayout() -> starting");
        BHNLog.d(TAG, "addViewToLayout() -> View = " + getResources().getResourceEntryName(view.getId()));

        int count = flowLayout.getChildCount();
        Object obj = view.getTag();
        BHNLog.d(TAG, "addViewToLayout() -> obj = " + obj);
        // After recreation, a chip saved as selected is shown as selected and becomes the last
        // selected view.
        if (obj instanceof SMSToNumber && orientationChanged) {

            setViewBackground(view, ((SMSToNumber) view.getTag()).isSelected());
            if (((SMSToNumber) view.getTag()).isSelected())
                lastSelectedView = view;
        }
        imagePlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finds the first recipient whose number is this chip's phone number (the icon's
                // tag). That position is then removed from both the list and the layout.
                for (int i = 0; i < myNumbers.size(); i++) {
                    if (myNumbers.get(i).getPhoneNumber().equals(view.getTag())) {
                        selectedPosition = i;
                        sparseIntArray.add(selectedPosition);
                        break;
                    }
                }

                /*Updating selected sms List*/
                selectedSMSList.remove(selectedPosition);
                // The found position is removed from both the list and the layout, because chip i
                // and entry i describe the same recipient.
                flowLayout.removeViewAt(selectedPosition);
                // Reset after use so a later lookup starts clean.
                selectedPosition = -1;
                manuallySelected = false;
                isActuallySeleted =false;
                flowLayout.invalidate();

                if(manuallySelected) {
                    for(int i =0;i< sparseIntArray.size();i++) {
                        int from = sparseIntArray.get(i);
                        selectedSMSList.remove(from);
                        flowLayout.removeViewAt(from);
                        flowLayout.invalidate();
                    }
                    manuallySelected = false;
                }

                // textLength comes from the last key-down in the address field, so the highlighted
                // chip is removed only when that field was empty.
                if(textLength == 0) {
                    if (hightLightView != null) {
                        manuallySelected = false;
                        Object obj = hightLightView.getTag();
                        if (obj instanceof SMSToNumber) {
                            selectedSMSList.remove(obj);
                        }
                        flowLayout.removeView(hightLightView);
                        isActuallySeleted = false;
                        hightLightView = null;
                    }
                }

                view.invalidate();

                flowLayout.invalidate();
            }
        });

        // Tapping a chip toggles its selection, and a selected chip shows its remove icon. Tapping
        // a different chip deselects the previous one and selects the new one. Tapping the same
        // chip again toggles it, and isActuallySeleted follows its new state.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BHNLog.d(TAG, "addViewToLayout.onClick() -> View.getHeight() = " + view.getHeight());
                edtAddressType.requestFocus();
                //handling orientation change
                if (lastSelectedView == null) {
                    // On the first tap lastSelectedView is this chip, so the same-chip branch
                    // toggles it.
                    lastSelectedView = view;
                }

                // A click cancels any selection made through backspace
                selectedThroughBackPress = false;

                // Both branches do the same work: clear the previous chip, flip this one, and
                // remember it as the last selected.
                if (lastSelectedView != view) {

                    if (lastSelectedView.isSelected()) {
                        ((SMSToNumber) lastSelectedView.getTag()).setSelected(false);
                        setViewBackground(lastSelectedView, false);
                        ((SMSToNumber) view.getTag()).setSelected(!view.isSelected());
                        setViewBackground(view, view.isSelected() ? false : true);
                        lastSelectedView = view;
                        isActuallySeleted = false;
                    } else {
                        ((SMSToNumber) lastSelectedView.getTag()).setSelected(false);
                        setViewBackground(lastSelectedView, false);
                        ((SMSToNumber) view.getTag()).setSelected(!view.isSelected());
                        setViewBackground(view, view.isSelected() ? false : true);
                        lastSelectedView = view;
                        isActuallySeleted = false;
                    }
                } else {
                    if (!view.isSelected()) {
                        ((SMSToNumber) view.getTag()).setSelected(!view.isSelected());
                        setViewBackground(view, view.isSelected() ? false : true);
                    } else {
                        ((SMSToNumber) view.getTag()).setSelected(!view.isSelected());
                        setViewBackground(view, view.isSelected() ? false : true);
                    }
                    isActuallySeleted = view.isSelected();
                }


                // Records the tapped recipient's position by matching its string form against
                // myNumbers, for the manuallySelected delete path.
                Object obj = view.getTag();
                if (obj instanceof SMSToNumber) {
                    for (int i = 0; i < myNumbers.size(); i++) {
                        if (myNumbers.get(i).toString().contains(view.getTag().toString()) && myNumbers.get(i).toString().equalsIgnoreCase(view.getTag().toString())) {
                            selectedPosition = i;
                            sparseIntArray.add(selectedPosition);

                            break;
                        }
                    }
                }
            }
        });
        flowLayout.addView(view, count - 1);
        flowLayout.invalidate();

        BHNLog.d(TAG, "addViewToLayout() -> ending");
    }

    /**
     * Both states use the same background. Selection is shown by the remove icon's visibility, and
     * View.setSelected is what the delete key handler checks to find chips to remove.
     */
    private void setViewBackground(View view, boolean isSelected) {

        if (view != null) {
            if (isSelected) {
                view.findViewById(R.id.Totext).setBackgroundResource(R.drawable.bg_sms_to_selector);
                view.findViewById(R.id.imagePlus).setVisibility(View.VISIBLE);
                view.setSelected(true);
            } else {
                view.findViewById(R.id.Totext).setBackgroundResource(R.drawable.bg_sms_to_selector);
                view.findViewById(R.id.imagePlus).setVisibility(View.GONE);
                view.setSelected(false);
            }
        }

    }

    /*****
     * Check box Click Listener
     *****/
    public void onClick(Object argObj, View view) {
        // The check box's state is read before it changes: a checked row is unstaged, an unchecked
        // row is staged. The adapter is then refreshed so fillViewData redraws the check marks
        // from the staging list.
        if (argObj instanceof SMSToNumber) {
            SMSToNumber temp = (SMSToNumber) argObj;
            if (((CheckedTextView) view).isChecked()) {
                doRemove(temp);
            } else {
                doAdd(temp);
            }
            smsContactAdapter.notifyDataSetChanged();

        }

    }

    public void setState(String argString) {
        state = argString;

    }

    public String getState() {

        return state == null ? "" : state;
    }

    @Override
    public void updateCommonData(int argType) {

    }


    /**
     * Only a click on the message body is handled; it closes the contact popup.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Type:
                if (contactPopupWindow != null && contactPopupWindow.isShowing()) {
                    contactPopupWindow.dimissWindow();
                }
        }
    }

    /**
     * For Hiding the progressbar when sending sms failed
     */
    public void hideProgressBar() {
        // Each view is checked for null, because a failure message may arrive before initComponent
        // has found the views.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (progressPercentage != null) {
            progressPercentage.setProgress(0);
        }
        if (newTextMessage != null) {
            newTextMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar to progress, then adds one, and runs again after 12 ms while progress is below
     * maxProgress. With a cap of 90 it sets 0 to 89 and stops; after the cap goes to 100 it
     * continues from 90 to 99, and the count reaching 100 removes any pending callback.
     */
    private Runnable updateProgress = new Runnable() {
        public void run() {
            if (progressPercentage != null) {
                if (progress < 100) {
                    progressPercentage.setProgress(progress++);
                    if (progress < maxProgress) {
                        progressPercentage.postDelayed(this, 12);
                    }
                    if (progress == 100) {
                        progressPercentage.removeCallbacks(updateProgress);
                    }
                } else {
                    progressPercentage.removeCallbacks(updateProgress);
                }
            }
        }

    };

    /**
     * Key handler for the address field. It handles backspace-driven selection and deletion of
     * chips, and clears the highlight on any other key.
     */
    private class ViewKeyListener implements View.OnKeyListener {

        /**
         * Restores the highlighted chip's background and forgets it.
         */
        public void clear() {
            if (hightLightView != null) {

                hightLightView.findViewById(R.id.Totext).setBackgroundResource(R.drawable.bg_sms_to_selector);
                hightLightView = null;
            }
        }

        /**
         * After recreation, selects the chip just before the last child again if a backspace
         * selection existed before the screen was rebuilt.
         */
        public void selectItem() {

            if (hightLightView == null) {
                if (orientationChanged && isActuallySeleted) {
                    manuallySelected = false;
                    int count = flowLayout.getChildCount();
                    if (count > 1) {
                        flowLayout.getChildAt(count - 2).setSelected(true);
                        flowLayout.getChildAt(count - 2).findViewById(R.id.Totext).setBackgroundResource(R.drawable.bg_sms_to_selector);
                        lastSelectedView = flowLayout.getChildAt(count - 2);
                    }
                }
            }

        }

        /**
         * Key-down records the text length. Key-up of DEL either removes the selected chips,
         * removes the highlighted chip, or selects the last chip. For example, two backspaces on
         * an empty field first select the last recipient, then delete it.
         */
        @Override
        public boolean onKey(View argV, int argKeyCode, KeyEvent argEvent) {

            if (argEvent.getAction() == KeyEvent.ACTION_DOWN) {
                textLength = edtAddressType.getText().length();

            }

            if (argEvent.getAction() == KeyEvent.ACTION_UP) {
                if (argKeyCode == KeyEvent.KEYCODE_DEL) {
                    int selectedChildViews = 0;
                    int childCount = flowLayout.getChildCount();
                    // The last child is not a chip, so it is left out of the count.
                    if (childCount > 1) {
                        for (int i = 0; i < childCount - 1; i++) {
                            if (flowLayout.getChildAt(i).isSelected())
                                selectedChildViews++;
                        }
                    }

                    // All selected chips are deleted. Returning false still lets the field handle
                    // the key.
                    if(selectedChildViews > 0) {
                        for (int i = 0; i < flowLayout.getChildCount()-1; i++) {
                            if (flowLayout != null && flowLayout.getChildAt(i) != null && flowLayout.getChildAt(i).isSelected()) {
                                selectedSMSList.remove(i);
                                flowLayout.removeViewAt(i);
                                // removeViewAt shifts later children down, so the scan restarts
                                // from index 0: i becomes -1 and the loop's i++ makes it 0. With
                                // chips A, B (selected), C, B is removed and the rescan finds
                                // nothing else.
                                i = -1;
                                manuallySelected = false;
                                isActuallySeleted =false;
                            }
                        }
                        flowLayout.invalidate();
                        return false;
                    } else {

                        if(manuallySelected) {
                            for(int i =0;i< sparseIntArray.size();i++) {
                                int from = sparseIntArray.get(i);
                                // from is an int, so remove(int) removes by index, not the Integer
                                // value.
                                selectedSMSList.remove(from);
                                flowLayout.removeViewAt(from);
                                flowLayout.invalidate();
                            }
                            manuallySelected = false;
                            return false;
                        }

                        // Acts only when the field was empty before this backspace, so a backspace
                        // that only deletes a typed character leaves chips alone.
                        if(textLength == 0) {
                            if(hightLightView  != null) {
                                manuallySelected = false;
                                Object obj = hightLightView.getTag();
                                if (obj instanceof SMSToNumber) {
                                    selectedSMSList.remove(obj);
                                }
                                flowLayout.removeView(hightLightView);
                                isActuallySeleted = false;
                                hightLightView = null;
                            } else {
                                // Backspace on an empty field selects the last recipient
                                int count = flowLayout.getChildCount();
                                if (count > 1) {
                                    flowLayout.getChildAt(count - 2).setSelected(true);
                                    flowLayout.getChildAt(count - 2).findViewById(R.id.Totext).setBackgroundResource(R.drawable.bg_sms_to_selector);
                                    lastSelectedView = flowLayout.getChildAt(count - 2);
                                    firstTimeEntered = true;

                                    selectedThroughBackPress = true;

                                    if (orientationChanged)
                                        isActuallySeleted = true;

                                    manuallySelected =false;

                                }
                            }
                            return true;
                        }
                    }
                } else {
                    if (hightLightView != null) {

                        hightLightView.findViewById(R.id.Totext).setBackgroundResource(R.drawable.bg_sms_to_selector);
                        if (orientationChanged)
                            isActuallySeleted = false;
                        hightLightView = null;
                    }
                }


            }
            // Returning false lets the EditText handle the key as usual.
            return false;
        }

    }

}
