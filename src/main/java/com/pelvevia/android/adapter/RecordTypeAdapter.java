/*
 * Shows type names in cells and colours the cell at index choices as selected, with every other
 * cell plain. setChoices only stores the index, so the caller has to call notifyDataSetChanged to
 * repaint the grid.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;

import java.util.List;

/**
 * The diary type filter grid: one cell per type name, the chosen one highlighted.
 */
public class RecordTypeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> list;
	/** Index of the chosen type, -1 for none. */
	private int choices = -1;

	public RecordTypeAdapter(Context c, List<String> list) {
		this.list = list;
		mInflater = LayoutInflater.from(c);
	}

	public void setChoices(int choices) {
		this.choices = choices;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_record_type, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.recordtype_itemName);
		name.setText(list.get(position));
		// Both branches set the text and background colours so a recycled cell that was
		// highlighted doesn't stay green.
		if (position == choices) {
			name.setTextColor(Color.WHITE);
			name.setBackgroundColor(Color.parseColor("#52d27f"));
		} else {
			name.setTextColor(Color.parseColor("#333333"));
			name.setBackgroundColor(Color.parseColor("#eeeeee"));
		}
		return convertView;
	}
}
