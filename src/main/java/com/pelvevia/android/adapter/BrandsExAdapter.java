/*
 * Backs an expandable list in which each group is a Brands entry showing its series name and each
 * child is one Brand inside it, showing the model name. The counts, the views and the click
 * handler all read the same dataList. setDataList replaces that list without notifying the list
 * view. A tap on a child row goes to the ItemClick callback with the group's name and the chosen
 * Brand.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.Brands;

import java.util.List;

/**
 * Car series (groups) with their models (children); tapping a model chooses that car.
 */
public class BrandsExAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private List<Brands> dataList;
	private ItemClick itemClick;

	public interface ItemClick {
		/** fatherName is the series name of the chosen model br. */
		void handleOnChooseCar(String fatherName, Brand br);
	}

	public BrandsExAdapter(Context c, List<Brands> list, ItemClick ic) {
		this.dataList = list;
		this.itemClick = ic;
		mInflater = LayoutInflater.from(c);
	}

	public void setDataList(List<Brands> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getGroupCount() {
		// dataList must be non-null, since its size is read directly.
		return dataList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Brand> brands = dataList.get(groupPosition).getBrands();
		// A group whose brand list is null counts as empty, so it expands to nothing instead of
		// failing.
		return brands == null ? 0 : brands.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return dataList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Does not check for a null list itself. It relies on getChildrenCount having reported a
		// non-zero count for this group, which means the list exists.
		return dataList.get(groupPosition).getBrands().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups: every group's first child is 0. hasStableIds returns
		// false, which tells the list not to rely on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// A row is inflated without a parent only when no view is passed back for reuse; after
		// that only its text is rebound.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_brands_group, null);
		}
		((TextView) convertView.findViewById(R.id.brands_groupName))
				.setText(dataList.get(groupPosition).getFatherBrandName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_brands_child, null);
		}
		final Brands group = dataList.get(groupPosition);
		final Brand br = group.getBrands().get(childPosition);
		((TextView) convertView.findViewById(R.id.brands_childName)).setText(br.getBrandName());
		// The listener is set again on every bind, so a recycled row reports the group and brand
		// it shows now, not the ones it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// itemClick is called without a null check, so the constructor needs a non-null
				// callback.
				itemClick.handleOnChooseCar(group.getFatherBrandName(), br);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
