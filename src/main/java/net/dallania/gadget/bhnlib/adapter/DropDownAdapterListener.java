/*
 * Callbacks CommonAdapter uses to build or refill drop-down rows instead of ArrayAdapter's
 * defaults.
 */
package net.dallania.gadget.bhnlib.adapter;

import android.view.View;

public interface DropDownAdapterListener<T> {
	public View createDropDownAndFillView(T obj, int argPosition);

	public View fillDropDownViewData(View argConvertView, T obj, int argPosition);

}
