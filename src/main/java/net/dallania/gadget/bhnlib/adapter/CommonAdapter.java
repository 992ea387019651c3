/*
 * ArrayAdapter that hands the building of row and drop-down views to pluggable listeners instead
 * of inflating views itself. getView calls createAndFillView when no recycled view is given and
 * fillViewData otherwise; getDropDownView does the same through the drop-down listener, or uses
 * the base class when none is set. Each mutating method sets a dirty flag, and the next
 * notifyDataSetChanged passes the adapter once to the listener's updateViewData and then resets
 * the flag. getCount can cap the number of visible rows, and equality is decided by a
 * case-insensitive id string.
 */
package net.dallania.gadget.bhnlib.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.Collection;
import java.util.List;

import net.dallania.gadget.utils.BHNLog;

public class CommonAdapter<T> extends ArrayAdapter<T> {
	/**
	 * Values for adapterType; the adapter only stores them for callers to read back.
	 */
	public static final int NORMAL_TYPE = 1;
	public static final int SEARCH_TYPE = 2;
	/**
	 * Returned by getViewTypeCount; when above 1, getItemViewType asks the listener for each row's
	 * type.
	 */
	private int viewTypeCount = 1;

	public static enum MODE {
		normal, edit
	};

	private String TAG = "CommonAdapter";
	private Object tag;
	/**
	 * Set by add, addAll, remove, clear and insert, and cleared by notifyDataSetChanged.
	 */
	private boolean updateViewData;
	/**
	 * The list reference given to the constructor, returned as it is by getListObjects.
	 */
	private List<T> objects;
	private AdapterListener<T> listener;
	private DropDownAdapterListener<T> dropDownListener;
	/**
	 * -1 means no selection; the value is only stored and read back, and is never applied to views
	 * here.
	 */
	private int selectedItem = -1;
	private int adapterType = NORMAL_TYPE;
	private MODE mode;
	/**
	 * Zero or negative means no cap; see getCount.
	 */
	private int maxCount;
	private Filter filter;
	/**
	 * Identity used by equals; a null id makes this adapter unequal to every other adapter.
	 */
	private String id;

	public CommonAdapter(Context context, int textViewResourceId, List<T> objects, int viewTypeCount, String id) {
		super(context, textViewResourceId, objects);
		this.viewTypeCount = viewTypeCount;
		this.objects = objects;
		this.id = id;
	}

	public CommonAdapter(Context context, int textViewResourceId, List<T> objects, String id) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		this.viewTypeCount = 1;
		this.id = id;
	}

	public void setAdapterType(int argType) {
		this.adapterType = argType;
	}

	public int getAdapterType() {
		return this.adapterType;
	}

	public void setAdapterListener(AdapterListener<T> argListener) {
		this.listener = argListener;
	}

	public void setDropDownAdapterListener(DropDownAdapterListener<T> argListener) {
		this.dropDownListener = argListener;
	}

	public AdapterListener<T> getAdapterListener() {
		return this.listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T obj = getItem(position);
		View view;
		// A null convertView means there is no recycled row, so the listener builds a fresh one;
		// otherwise it refills the given view for this position. The listener must be set before
		// the list is shown.
		if (convertView == null) {
			view = listener.createAndFillView(obj, position);
		} else {
			view = listener.fillViewData(convertView, obj, position);
		}
		return view;
	}

	@Override
	public View getDropDownView(int argPosition, View argConvertView, ViewGroup argParent) {
		BHNLog.d(TAG, "getDropDownView() -> starting");
		BHNLog.d(TAG, "getDropDownView() -> argPosition = " + argPosition);
		BHNLog.d(TAG, "getDropDownView() -> argConvertView = " + argConvertView);
		BHNLog.d(TAG, "getDropDownView() -> argParent = " + argParent);

		View view;
		// Without a drop-down listener, ArrayAdapter's own drop-down view is returned.
		if (this.dropDownListener != null) {
			T obj = getItem(argPosition);
			if (argConvertView == null) {
				BHNLog.d(TAG, "getDropDownView() -> creating AND filling dropdown View");
				view = this.dropDownListener.createDropDownAndFillView(obj, argPosition);
			} else {
				BHNLog.d(TAG, "getDropDownView() -> filling dropdown View");
				view = this.dropDownListener.fillDropDownViewData(argConvertView, obj, argPosition);
			}
			BHNLog.d(TAG, "getDropDownView() -> returning View");
		} else {
			BHNLog.d(TAG, "getDropDownView() -> returning super.getDropDownView()");
			view = super.getDropDownView(argPosition, argConvertView, argParent);
		}
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		int itemViewType = 1;
		if (viewTypeCount == 1) {
			super.getItemViewType(position);
		} else {
			T obj = getItem(position);
			// With several view types, the listener decides each row's type; Android's ListView
			// expects values from 0 to viewTypeCount - 1.
			itemViewType = listener.getItemViewType(obj, position);
		}
		return itemViewType;
	}

	@Override
	public int getViewTypeCount() {
		return this.viewTypeCount;
	}

	public void setSelectedItem(int position) {
		this.selectedItem = position;
	}

	public int getSelectedItem() {
		return this.selectedItem;
	}

	public List<T> getListObjects() {
		return objects;
	}

	public void setMode(MODE mode) {
		this.mode = mode;
	}

	public MODE getMode() {
		return mode;
	}

	public void setMaxCount(int count) {
		this.maxCount = count;
	}

	@Override
	public int getCount() {
		int count = 0;
		// Example: with maxCount 5 and 8 items this returns 5, and with 3 items it returns 3;
		// maxCount 0 shows all items.
		if (maxCount > 0) {
			count = super.getCount();
			if (count >= maxCount) {
				count = maxCount;
			}
		} else {
			count = super.getCount();
		}
		return count;
	}

	@Override
	public void add(T argObject) {
		updateViewData = true;
		super.add(argObject);
	}

	@SuppressLint("NewApi")
	@Override
	public void addAll(Collection<? extends T> argCollection) {
		updateViewData = true;
		// ArrayAdapter.addAll exists from API 11; on older releases each item goes through add,
		// which sets the flag again.
		if (Build.VERSION.SDK_INT >= 11) {
			super.addAll(argCollection);
		} else {
			// On this path a null collection adds nothing.
			if (argCollection != null)
				for (T obj : argCollection) {
					add(obj);
				}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void addAll(T... argItems) {
		updateViewData = true;
		if (Build.VERSION.SDK_INT >= 11) {
			super.addAll(argItems);
		} else {
			if (argItems != null)
				for (T obj : argItems) {
					add(obj);
				}
		}
	}

	@Override
	public void remove(T argObject) {
		updateViewData = true;
		super.remove(argObject);
	}

	@Override
	public void clear() {
		updateViewData = true;
		super.clear();

	}

	@Override
	public void insert(T argObject, int argIndex) {
		updateViewData = true;
		super.insert(argObject, argIndex);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		BHNLog.d(TAG, "notifyDataSetChanged() -> updateViewData = " + updateViewData);
		// The base notify runs first, then the listener hears about the change once; a notify with
		// no mutation in between skips it. The flag is cleared even when no listener is set.
		if (updateViewData) {
			if (listener != null)
				listener.updateViewData(this);
			updateViewData = false;
		}
	}

	public void setTag(Object obj) {
		tag = obj;
	}

	public Object getTag() {
		return tag;
	}

	public void setFilter(Filter argFilter) {
		filter = argFilter;
	}

	@Override
	public Filter getFilter() {
		// A filter given to setFilter replaces the base class's default filter.
		return filter != null ? filter : super.getFilter();
	}

	/*************************************************************************************************************************
	 * @param Object o
	 * @description : overridden equals method from super to compare the 2 objects
	 *
	 *      If self id is null or object id is null then objects_equal_status is false If both self and object id are not null
	 *      then match id and return the boolean result of the id-match operation
	 *
	 *************************************************************************************************************************/

	@Override
	public boolean equals(Object o) {
		boolean objects_equal_status = false;
		// Ids are compared ignoring case, so adapters with ids "Main" and "MAIN" are equal; a null
		// id on either side gives false.
		if (o instanceof CommonAdapter && id != null && ((CommonAdapter<T>) o).id != null) {
			objects_equal_status = ((CommonAdapter<T>) o).id.equalsIgnoreCase(id);
		}
		return objects_equal_status;
	}

}
