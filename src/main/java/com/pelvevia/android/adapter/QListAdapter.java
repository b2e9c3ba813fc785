/*
 * Feeds a list view with QListItem rows: getView reuses each row through a Holder stored as the
 * view's tag, shows the one-based position and the item's getqText, and passes taps to the
 * ItemClick given to the constructor. setListData only swaps the list reference, so the caller has
 * to call notifyDataSetChanged for the view to redraw.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.QListItem;

import java.util.List;

/**
 * The questions of one common-question class, numbered from 1; a tap reports the row.
 */
public class QListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, and read directly by getCount and getView, so it must not be
	 * null.
	 */
	private List<QListItem> dataList = null;
	private Context mContext = null;

	public interface ItemClick {
		void handleOnClickItem(int position);
	}

	/**
	 * Receives the zero-based row position, not an id.
	 */
	private ItemClick clickListener;

	public QListAdapter(List<QListItem> list, Context c, ItemClick ic) {
		dataList = list;
		mContext = c;
		clickListener = ic;
	}

	public void setListData(List<QListItem> list) {
		dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int index) {
		return dataList.get(index);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder mHolder;
		if (convertView == null) {
			mHolder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_qlist, null);
			mHolder.no = (TextView) convertView.findViewById(R.id.qlist_itemNo);
			mHolder.title = (TextView) convertView.findViewById(R.id.qlist_itemTitle);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}
		// Java evaluates left to right, so the int sum is taken before it becomes text: position 2
		// gives 2 + 1 = 3, then "3".
		mHolder.no.setText(position + 1 + "");
		mHolder.title.setText(dataList.get(position).getqText());
		// A new listener is set on every bind because a recycled row would otherwise report the
		// position it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.handleOnClickItem(position);
			}
		});
		return convertView;
	}

	private class Holder {
		TextView no;
		TextView title;
	}
}
