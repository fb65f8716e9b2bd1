/*
 * Adapts a list of OutputEventRow objects to list rows using three layouts: a disabled title row
 * for groups, a disabled header row for headers, and a name row for everything else. Each row's
 * name is written into the view with id title.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvoza.mobile.R;

import java.util.List;

public class TitledRowAdapter extends ArrayAdapter<OutputEventRow> {
	/**
	 * The same list the superclass holds, kept for direct lookup by position.
	 */
	private List<OutputEventRow> items = null;
	private Context context = null;

	public TitledRowAdapter(Context context, int textViewResourceId,
			List<OutputEventRow> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OutputEventRow option = (OutputEventRow) this.items.get(position);
		boolean isGroup = option.isGroup();
		boolean isHeader = option.isHeader();
		if (convertView != null) {
			// A recycled view counts as group-style when it lacks clickable_list_row. Example: a
			// name row offered for a group item has that view, so isConvertGroup is false against
			// isGroup true, and the view is dropped and a new one inflated.
			boolean isConvertGroup = convertView.findViewById(R.id.clickable_list_row) == null;
			if (isGroup != isConvertGroup) {
				convertView = null;
			} else if (isHeader != isConvertGroup) {
				convertView = null;
			}
		}
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) this.context
					.getSystemService("layout_inflater");
			if (option.isGroup()) {
				convertView = vi.inflate(R.layout.view_title_row, null);
				// Disabled so that group and header rows do not behave as clickable entries.
				convertView.setEnabled(false);
			} else if (option.isHeader()) {
				convertView = vi.inflate(R.layout.oe_header_row, null);
				convertView.setEnabled(false);
			} else {
				convertView = vi.inflate(R.layout.output_name_row, null);
			}
		}
		if (option != null) {
			TextView title = (TextView) convertView.findViewById(R.id.title);
			if (title != null) {
				title.setText(option.getName());
				title.setSelected(true);
			}
		}
		return convertView;
	}
}
