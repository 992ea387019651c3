/*
 * Shows each screen's layout inside a RootFragment placed in a shared container, so the screen can
 * be torn down and rebuilt on demand. setContentView installs activity_root, then adds a new
 * RootFragment that inflates the requested layout and calls initComponent once its view exists.
 * The fragment's save and restore bundles are passed back to the activity's hooks. On
 * onConfigurationChanged the fragment's state goes into mState and the fragment is removed; unless
 * a subclass takes over, the same layout is set again with that state. Subclasses also get helpers
 * to edit a contact, dial a number and handle an expired session.
 */
package net.dallania.gadget.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.controller.ContactController;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.PrefsHelper;
import net.dallania.gadget.utils.UIUtil;

/*
 *
 *  The layout passed to setContentView() is not set on the Activity directly.
 *  Instead it is inflated by a Root Fragment, which is placed into the Activity's root layout.
 *
 */

@SuppressLint("Registered")
public class MPFragmentActivity extends FragmentActivity {

  private static final String TAG = "MPFragmentActivity";
  /**
   * Resource id of the layout now shown; it stays 0 until the first setContentView, which is why
   * the removal branch checks it.
   */
  private int layoutId;
  protected RootFragment rootFragment;
  /**
   * State saved from the root fragment on a configuration change; it is kept only while the same
   * layout id is set again.
   */
  private Fragment.SavedState mState;
  /**
   * Set true at the end of onDestroy and never reset in this class.
   */
  protected boolean activityDestroyed;

  //Override this method in Activity sub-class, if there is any Bundle data for Fragment to use
  //to build its presentation view
  protected void onRootFragmentOnSaveInstanceState( Bundle outState ){
    // The bundle here is the root fragment's outState, which already holds the "layoutId" key, so
    // subclasses should not write that key.
    BHNLog.d(TAG, "onRootFragmentOnSaveInstanceState() -> called");
  }

  @Override
  public void setContentView(int layoutResID) {
    BHNLog.d(TAG, "setContentView() -> starting");

    //Remove current Root Fragment
    if (layoutId != 0 && rootFragment != null){
      // The old root fragment is removed before a new one is added, so fragments do not stack;
      // commitAllowingStateLoss lets this run even after state has been saved.
      getSupportFragmentManager()
        .beginTransaction()
        .remove(rootFragment)
        .commitAllowingStateLoss();
    }

    // Resets the content to the shared activity_root container that holds the fragment.
    super.setContentView(R.layout.activity_root);
    // Saved state only carries over to the same layout. After a rotation, layoutResID equals
    // layoutId and mState is kept; a different layout drops it.
    if (layoutResID != layoutId) {
      mState = null;
    }
    // This must be set before setActivity, which copies layoutId into the fragment's rootLayoutId.
    layoutId = layoutResID;

    rootFragment = new RootFragment();
    rootFragment.setInitialSavedState(mState);
    rootFragment.setActivity(this);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.activity_root, rootFragment, "root_fragment");

    transaction.commitAllowingStateLoss();
    BHNLog.d(TAG, "setContentView() -> ending");
  }

  /**
   * RootFragment.onViewCreated calls this each time a root view is built, including after every
   * configuration rebuild, so subclass initComponent code may run more than once.
   */
  public void initComponent(Bundle b) {
    BHNLog.d(TAG, "initComponent(b) -> starting");
    initComponent();
    BHNLog.d(TAG, "initComponent(b) -> ending");
  }

  public void initComponent(){
    BHNLog.d(TAG, "initComponent() -> called");
  }

  public void onViewStateRestored( Bundle saveBundle ){
    BHNLog.d(TAG, "onViewStateRestored() -> called");
  }

  @Override
  protected void onResume() {
    BHNLog.d(TAG, "onResume() -> starting");
    super.onResume();
    // Acts only on the shared error dialog when it is showing and this activity owns it; the
    // dialog is hidden and then shown again on the UI thread.
    if (UIUtil.errorDialog != null && UIUtil.errorDialog.isShowing() && UIUtil.errorDialog.getOwnerActivity() == this){
      runOnUiThread( new Runnable() {
        @Override
        public void run() {
          UIUtil.errorDialog.hide();
          UIUtil.errorDialog.show();
        }
      });
    }
    PrefsHelper.listAllPrefs();
    BHNLog.d(TAG, "onResume() -> ending");
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {

    BHNLog.d(TAG, "onConfigurationChanged() -> starting");

    //Save Root Fragment State
    mState = getSupportFragmentManager().saveFragmentInstanceState(rootFragment);

    //Remove Root Fragment
    getSupportFragmentManager().beginTransaction()
      .remove(rootFragment)
      .commitAllowingStateLoss();

    super.onConfigurationChanged(newConfig);

    // If a subclass returns true, it handles the change itself and the root fragment stays
    // removed. On false, the default, setContentView runs with the same layoutId, so mState is
    // kept and passed to the new fragment.
    boolean result = onFragmentConfigurationChanged(newConfig);
    if (!result) {
      setContentView(layoutId);
    }
    BHNLog.d(TAG, "onConfigurationChanged() -> ending");
  }

  public boolean onFragmentConfigurationChanged(Configuration newConfig) {
    BHNLog.d(TAG, "onFragmentConfigurationChanged() -> starting");
    BHNLog.d(TAG, "onFragmentConfigurationChanged() -> returning false");
    return false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    BHNLog.d( TAG, "onSaveInstanceState() -> starting" );
    super.onSaveInstanceState( outState );
    BHNLog.d( TAG, "onSaveInstanceState() -> ending" );
  }

  @Override
  protected void onDestroy(){
    BHNLog.d(TAG, "onDestroy() -> starting");
    //Remove Root Fragment
    getSupportFragmentManager()
      .beginTransaction()
      .remove(rootFragment)
      .commitAllowingStateLoss();

    super.onDestroy();
    activityDestroyed = true;
    BHNLog.d(TAG, "onDestroy() -> ending");

  }

  @Override
  public void onBackPressed() {
    BHNLog.d(TAG, "onBackPressed() -> starting");
    // Finishes this activity directly, without first popping any fragment back stack.
    finish();
    BHNLog.d(TAG, "onBackPressed() -> ending");
  }

  protected void addEditContact( ContactQueryHttpResponse.ContactDetail detail, final String source ){
    BHNLog.d( TAG, "addEditContact() -> starting" );
    Intent edit = new Intent( this, EditContactActivity.class );
    edit.putExtra( "caller", source );
    // The contact detail is handed over through UIUtil; only the caller source travels as an
    // Intent extra. Results come back under request code 2222.
    UIUtil.setEditContactDetail( detail );
    this.startActivityForResult(edit, 2222);
    BHNLog.d( TAG, "addEditContact() -> ending" );
  }

  /** Session expired (message 145): says so, and its OK goes back to the login page as the tab screens do. */
  protected void showSessionExpired() {
    // Any progress dialog and loading bar are cleared before the dialog appears.
    Util.dismissProgressDialog(getSupportFragmentManager());
    Util.stopLoadingBar();
    UIUtil.showCustomDialog(this, getString(R.string.error_9000), "Error", null, "OK", 0,
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // All controller data is cleared before the login screen opens.
        DataController.cleanupAllData();
        Intent intent = new Intent(MPFragmentActivity.this, LoginActivity.class);
        intent.putExtra("is_user_logged_out_unregister", 1);
        // If a LoginActivity is already in the task, the activities above it are finished instead
        // of a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }, false);
  }

  protected void makeCall( Fragment srcFrag, String number, String caller ){
    BHNLog.d( TAG, "makeCall() -> starting" );
    // A null, empty or whitespace-only number does nothing, and the ending log is skipped too.
    if (number != null && number.trim().length() > 0) {
      ContactController contactController;

      PackageManager pm = this.getPackageManager();
      if (pm.hasSystemFeature( PackageManager.FEATURE_TELEPHONY )){ //Real Mobile Phone
        BHNLog.d( TAG, "makeCall() -> PHONE_TYPE" );
        // The number is trimmed, so " 555 " becomes "tel:555". ACTION_CALL places the call
        // directly and needs the CALL_PHONE permission.
        Intent callIntent = new Intent( Intent.ACTION_CALL,
                                        Uri.parse( "tel:" + number.trim() ) );
        this.startActivity(callIntent); //Open native application
      }
      else {
        BHNLog.d( TAG, "makeCall() -> NON PHONE_TYPE" );
        // On devices without telephony, the call goes through the controller registered as
        // "contactController", along with the source fragment and caller.
        contactController = (ContactController) DataController.getControllerService(
            "contactController" );
        contactController.dialContact( srcFrag, number, caller, true );
      }
      BHNLog.d( TAG, "makeCall() -> ending" );
    }
  }


  /**
   * The activity link and layout come from setActivity. If the system recreates this fragment from
   * saved state, only rootLayoutId comes back, through the "layoutId" entry.
   */
  public static class RootFragment extends Fragment {
    private static final String TAG = "MPFragmentActivity.RootFragment";
    private MPFragmentActivity activity;
    int rootLayoutId;

    public RootFragment() {
      // Every new RootFragment turns off the support fragment manager's debug logging.
      FragmentManager.enableDebugLogging( false );
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

      BHNLog.d(TAG, "onCreateView() -> starting");

      // A saved bundle takes priority over the layout id copied in setActivity.
      if (savedInstanceState != null){
       rootLayoutId = savedInstanceState.getInt( "layoutId" );
      }

      // The layout is inflated with no parent, and the fragment manager attaches the returned view
      // to the container.
      View v = inflater.inflate(rootLayoutId, null);
      if (v.getId() != View.NO_ID){
        BHNLog.d(TAG, "onCreateView() -> View[Resource Name]: " + this.getResources().getResourceEntryName( v.getId() ));
      }
      else {
        BHNLog.d( TAG, "onCreateView() -> View v has NO_ID: " + v );
      }
      BHNLog.d(TAG, "onCreateView() -> View[Tag]: " + v.getTag());
      BHNLog.d(TAG, "onCreateView() -> returning View");
      return v;
    }

    @Override
    public void onViewCreated( View v, Bundle b ){
      BHNLog.d( TAG, "onViewCreated() -> starting" );
      super.onViewCreated( v, b );
      // The activity is null when the system recreated the fragment without setActivity;
      // initComponent is skipped in that case.
      if (activity != null) activity.initComponent( b );
      BHNLog.d( TAG, "onViewCreated() -> ending" );
    }

    public void setActivity( MPFragmentActivity a ){
      BHNLog.d( TAG, "setActivity() -> starting" );
      activity = a;
      rootLayoutId = activity.layoutId;
      BHNLog.d( TAG, "setActivity() -> ending" );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      BHNLog.d( TAG, "onSaveInstanceState() -> starting" );
      super.onSaveInstanceState( outState );
      // This key is read back in onCreateView when the fragment is recreated.
      outState.putInt( "layoutId", rootLayoutId );
      if (activity != null) {
        activity.onRootFragmentOnSaveInstanceState( outState ); //Pass bundle to Activity
      }
      BHNLog.d( TAG, "onSaveInstanceState() -> ending" );
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
      BHNLog.d( TAG, "onViewStateRestored() -> starting" );
      super.onViewStateRestored( savedInstanceState );
      // Forwarded only when there is a saved bundle and an activity has been set.
      if (savedInstanceState != null && activity != null){
        activity.onViewStateRestored( savedInstanceState );
      }
      BHNLog.d( TAG, "onViewStateRestored() -> ending" );
    }
  }

}
