/*
 * Shows messages kept as raw JSON strings, parsing each string on every bind inside getView, while
 * getItem returns the unparsed string. Rows reuse a ViewHolder kept as the view's tag.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * System messages. Each item is the raw JSON of one message: title, content and createTime.
 */
public class SystemMsgAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Held by reference with no setter, so changes to the caller's list show only after
	 * notifyDataSetChanged.
	 */
	private List<String> list;

	public SystemMsgAdapter(Context c, List<String> list) {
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
			convertView = mInflater.inflate(R.layout.item_systemmsg, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.systemmsg_itemTitle);
			holder.content = (TextView) convertView.findViewById(R.id.systemmsg_itemContent);
			holder.time = (TextView) convertView.findViewById(R.id.systemmsg_itemTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item;
		try {
			// Parsed on every bind; an unparsable string gives an empty object without logging.
			item = new JSONObject(list.get(position));
		} catch (JSONException e) {
			// An empty object makes all three fields show as empty text, which also clears a
			// recycled row.
			item = new JSONObject();
		}
		holder.title.setText(item.optString("title"));
		holder.content.setText(item.optString("content"));
		holder.time.setText(item.optString("createTime"));
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView content;
		TextView time;
	}
}
