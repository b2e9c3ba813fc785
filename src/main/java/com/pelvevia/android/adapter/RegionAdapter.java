/*
 * Shows Region names from a list held by reference, one row each, with an arrow whose visibility
 * follows needPoint for every row alike. setNeedPoint and setDataList only store their value; call
 * notifyDataSetChanged afterwards so the list redraws.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Region;

import java.util.List;

/**
 * A list of regions (provinces, cities or counties) by name. The arrow says the row leads to a
 * further list; it is on unless setNeedPoint(false).
 */
public class RegionAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Region> dataList;
	/**
	 * Applies to all rows at once, not to individual regions.
	 */
	private boolean needPoint = true;

	public RegionAdapter(Context c, List<Region> list) {
		this.dataList = list;
		mInflater = LayoutInflater.from(c);
	}

	public void setNeedPoint(boolean needPoint) {
		this.needPoint = needPoint;
	}

	public void setDataList(List<Region> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_region, null);
		}
		// The text view is looked up on each bind because no holder is kept on the row.
		TextView name = (TextView) convertView.findViewById(R.id.region_itemName);
		name.setText(dataList.get(position).getName());
		// Set on every bind so a recycled row follows the current flag rather than the one in
		// force when it was inflated.
		convertView.findViewById(R.id.region_itemPoint).setVisibility(
				needPoint ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
