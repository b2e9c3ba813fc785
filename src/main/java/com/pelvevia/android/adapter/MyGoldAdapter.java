/*
 * Lists Gold records with their description, creation time and coin amount, reusing row views
 * through a ViewHolder tag. The rows have no click handling.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Gold;

import java.util.List;

/**
 * Coin history: what the coins were for, how many, and when.
 */
public class MyGoldAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Gold> list;

	public MyGoldAdapter(Context c, List<Gold> list) {
		this.list = list;
		mInflater = LayoutInflater.from(c);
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_gold, null);
			holder = new ViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.gold_itemContent);
			holder.time = (TextView) convertView.findViewById(R.id.gold_itemTime);
			holder.gold = (TextView) convertView.findViewById(R.id.gold_itemGold);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Gold gold = list.get(position);
		holder.content.setText(gold.getContent());
		// createTime is shown as received, without formatting.
		holder.time.setText(gold.getCreateTime());
		// Earned coins are shown with a plus sign, spent ones keep their minus.
		int amount = gold.getGold();
		// Worked values: 5 shows "+5", -3 shows "-3", and 0 shows "0" with no sign, since only
		// positive amounts get the plus.
		holder.gold.setText(amount > 0 ? "+" + amount : String.valueOf(amount));
		return convertView;
	}

	static class ViewHolder {
		TextView content;
		TextView time;
		TextView gold;
	}
}
