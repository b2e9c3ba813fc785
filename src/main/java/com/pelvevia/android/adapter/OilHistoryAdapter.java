/*
 * Lists Oil records with their time, mileage, fuel volume with unit price, and total cost. The
 * choice index is set from outside through setChoice and decides which row gets the highlight on
 * the next bind, so callers refresh the list after changing it. A save button appears only on
 * records marked local and reports its position to the listener given through
 * setSaveClickListener.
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
import com.pelvevia.android.entity.Oil;

import java.util.List;

/**
 * Refuelling history. The chosen row is highlighted; rows kept only on the phone (isLocal) get a
 * button to upload them.
 */
public class OilHistoryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Oil> dataList;
	/** Index of the chosen row, -1 for none. */
	private int choice = -1;
	private OnItemSaveClickListener saveClickListener;

	public interface OnItemSaveClickListener {
		void onItemSaveClick(int position);
	}

	public OilHistoryAdapter(Context c, List<Oil> list) {
		this.dataList = list;
		mInflater = LayoutInflater.from(c);
	}

	public void setSaveClickListener(OnItemSaveClickListener saveClickListener) {
		this.saveClickListener = saveClickListener;
	}

	/**
	 * Replaces the list without notifying the view. After that, an earlier choice index may point
	 * at a different record.
	 */
	public void setDataList(List<Oil> dataList) {
		this.dataList = dataList;
	}

	/**
	 * Takes effect only when the rows are bound again; -1 clears the highlight.
	 */
	public void setChoice(int choice) {
		this.choice = choice;
	}

	public int getChoice() {
		return choice;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Oil getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_oil_history, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.oilhistory_itemTime);
			holder.mileage = (TextView) convertView.findViewById(R.id.oilhistory_itemMileage);
			holder.oil = (TextView) convertView.findViewById(R.id.oilhistory_itemOil);
			holder.money = (TextView) convertView.findViewById(R.id.oilhistory_itemMoney);
			holder.save = (TextView) convertView.findViewById(R.id.oilhistory_itemSave);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Oil oil = dataList.get(position);
		holder.time.setText(oil.getStartTime());
		holder.mileage.setText(oil.getMileage() + "km");
		// Volume and unit price share one line in the form <volume>L  <price>元/L, with two spaces
		// between the parts.
		holder.oil.setText(oil.getOilMeter() + "L  " + oil.getPrice() + "元/L");
		holder.money.setText(oil.getTotalMoney() + "元");
		// Visibility is set on every bind, so a recycled row from a local record does not keep its
		// button when it shows a synced one.
		holder.save.setVisibility(oil.isLocal() ? View.VISIBLE : View.GONE);
		holder.save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (saveClickListener != null) {
					saveClickListener.onItemSaveClick(position);
				}
			}
		});
		// Every row sets its background, highlighted or transparent, because a recycled row may
		// still carry the highlight of the row it showed before. With choice -1 no position
		// matches.
		convertView.setBackgroundColor(position == choice ? Color.parseColor("#d8f3e2")
				: Color.TRANSPARENT);
		return convertView;
	}

	static class ViewHolder {
		TextView time;
		TextView mileage;
		TextView oil;
		TextView money;
		TextView save;
	}
}
