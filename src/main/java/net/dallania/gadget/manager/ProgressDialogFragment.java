/*
 * Shows a titleless progress dialog with a loading message and passes its dismissal on to an
 * optional listener. onConfigurationChanged raises a flag that silences the listener for the rest
 * of this instance's life. Every saved state carries a true flag, so any instance restored from
 * saved state registers itself with UIUtil.setProgressDialogFragment in onViewStateRestored.
 */
package net.dallania.gadget.manager;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import net.dallania.gadget.utils.UIUtil;

public class ProgressDialogFragment extends DialogFragment
{

	/**
	 * Set only through setOnDismissListener and kept in this instance alone; it is not written to
	 * the saved state.
	 */
	private DialogInterface.OnDismissListener dismissListener;
	private boolean                           orientationChanged;

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		this.dismissListener = dismissListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reset on every creation, so a new instance notifies its listener until its own
		// configuration change.
		orientationChanged = false;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		// Null on a first creation; otherwise the flag written by onSaveInstanceState decides
		// whether UIUtil gets this restored instance.
		if (savedInstanceState != null)
		{
			final boolean updateUIUtils;
			updateUIUtils = savedInstanceState.getBoolean("orientationChanged");
			if (updateUIUtils)
			{
				UIUtil.setProgressDialogFragment(this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside are ignored, but the back key can still cancel the dialog, which also
		// reaches onDismiss.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setCancelable(true);

		final View v = inflater.inflate(R.layout.progress_dialog_fragment, container, false);
		final TextView view = (TextView) v.findViewById(R.id.message);
		if (view != null)
		{
			view.setText(R.string.loading);
		}
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (dismissListener != null && !orientationChanged)
		{
			dismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	@Override
	public void dismissAllowingStateLoss()
	{
		super.dismissAllowingStateLoss();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		// After a configuration change the dismiss listener is no longer notified
		orientationChanged = true;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("orientationChanged", true);
	}

}
