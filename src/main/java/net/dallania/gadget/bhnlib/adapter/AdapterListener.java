/*
 * Callbacks that CommonAdapter uses to build, refill and type its row views, and to report that
 * its data changed.
 */
package net.dallania.gadget.bhnlib.adapter;

import android.view.View;

public interface AdapterListener<T> {
	public View createAndFillView(T obj, int argPosition);

	public View fillViewData(View argConvertView, T obj, int argPosition);

	public void updateViewData(CommonAdapter<T> argAdapter);

	public int getItemViewType(T obj, int argPosition);
}
