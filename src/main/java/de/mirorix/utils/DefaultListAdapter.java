/*
 * Adapts a list to single TextView rows of default_list_row and reuses recycled rows. The count
 * and the items are read from the list on each call, so changes made by the owner appear after
 * notifyDataSetChanged.
 */
package de.mirorix.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.mirorix.alpregio.BadHindelang.R;

import java.util.List;

/**
 * Plain text rows for the menus. The list is kept by reference, so the owner may change it and
 * call notifyDataSetChanged().
 */
public class DefaultListAdapter<T> extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<T> items;

	public DefaultListAdapter(Context context, List<T> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * @return the element itself
	 */
	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID, so IDs change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView, otherwise this cast fails.
		TextView row = (TextView) (convertView != null ? convertView
				: inflater.inflate(R.layout.default_list_row, parent, false));
		// String.valueOf uses each element's toString and shows "null" for a null element.
		row.setText(String.valueOf(items.get(position)));
		return row;
	}
}
