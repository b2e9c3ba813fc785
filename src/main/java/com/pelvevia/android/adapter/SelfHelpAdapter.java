/*
 * Shows Message objects in list order, each row with its createTime and its text passed through
 * SmileUtils for emoticons. The list is held by reference, and both addRecord overloads change it
 * in place, so the list the caller passed in grows too. The caller still has to call
 * notifyDataSetChanged after adding. getDataList returns that same list object.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.Message;

import java.util.List;

/**
 * My past help requests, oldest first: the text and when it was sent.
 */
public class SelfHelpAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<Message> dataList;

	public SelfHelpAdapter(Context c, List<Message> list) {
		this.context = c;
		this.dataList = list;
		mInflater = LayoutInflater.from(c);
	}

	public void setDataList(List<Message> dataList) {
		this.dataList = dataList;
	}

	public List<Message> getDataList() {
		return dataList;
	}

	/** Inserts records at index (0 puts them on top). */
	public void addRecord(int index, List<Message> records) {
		// index must lie in 0 to size, or addAll throws IndexOutOfBoundsException. With 5 existing
		// items, 3 records at index 0 take positions 0 to 2 and the old items shift to 3 to 7.
		dataList.addAll(index, records);
	}

	/** Appends records at the end. */
	public void addRecord(List<Message> records) {
		dataList.addAll(records);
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_selfhelp, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.selfhelp_itemTime);
			holder.content = (TextView) convertView.findViewById(R.id.selfhelp_itemContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Message msg = dataList.get(position);
		// createTime is shown exactly as stored, with no formatting.
		holder.time.setText(msg.getCreateTime());
		// A null text becomes "" before SmileUtils sees it, so the row shows empty text.
		holder.content.setText(SmileUtils.getSmiledText(context,
				msg.getMsgText() == null ? "" : msg.getMsgText()));
		return convertView;
	}

	static class ViewHolder {
		TextView time;
		TextView content;
	}
}
