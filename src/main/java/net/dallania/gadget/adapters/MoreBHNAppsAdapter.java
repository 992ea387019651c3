package net.dallania.gadget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

/**
 * One list made of groups: a header row per group followed by the rows of the group's own adapter.
 * A group without rows shows no header either. Header rows are not clickable.
 */
public class MoreBHNAppsAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private LayoutInflater inflater;
	private ArrayList<String> headers = new ArrayList<String>();
	private ArrayList<ListAdapter> sections = new ArrayList<ListAdapter>();

	public MoreBHNAppsAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Appends a group; call once per group, in display order, before the adapter is set on its list.
	 */
	public void bindSublists(String header, ListAdapter section) {
		headers.add(header);
		sections.add(section);
	}

	/**
	 * @return {group index, row inside the group}, the row being -1 for the group's header
	 */
	private int[] locate(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount();
			if (size > 0) {
				if (position <= size) {
					return new int[] { i, position - 1 };
				}
				position -= 1 + size;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter section : sections) {
			int size = section.getCount();
			count += size > 0 ? 1 + size : 0;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] == -1 ? headers.get(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		return at[1] != -1 && sections.get(at[0]).isEnabled(at[1]);
	}

	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (ListAdapter section : sections) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	/**
	 * Each group's view types follow those of the groups before it, so rows of different groups
	 * are never recycled into each other.
	 */
	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] == -1) {
			return TYPE_HEADER;
		}
		int offset = 1;
		for (int i = 0; i < at[0]; i++) {
			offset += sections.get(i).getViewTypeCount();
		}
		ListAdapter section = sections.get(at[0]);
		int type = section.getItemViewType(at[1]);
		// CommonAdapter answers 1 when it has a single view type
		return offset + (type >= 0 && type < section.getViewTypeCount() ? type : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] != -1) {
			return sections.get(at[0]).getView(at[1], convertView, parent);
		}
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.more_bhn_app_headers, parent, false);
		}
		((TextView) view.findViewById(R.id.list_header_title)).setText(headers.get(at[0]));
		return view;
	}
}
