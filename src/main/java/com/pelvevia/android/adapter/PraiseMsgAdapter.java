/*
 * Lists praise notices stored as JSON strings, parsing each string again on every getItem and
 * getView call. Each row shows the praiser's name with a fixed suffix, the topic content with
 * emoji rendering, and the creation time. A string that fails to parse gives a row built from an
 * empty object.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who praised my topics. Each item is the raw JSON of one praise: operName, the topic's topicId
 * and content, and createTime.
 */
public class PraiseMsgAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<String> list;

	public PraiseMsgAdapter(Context c, List<String> list) {
		this.context = c;
		this.list = list;
		mInflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/** The item parsed again, or null when it is not valid JSON. */
	@Override
	public JSONObject getItem(int position) {
		try {
			// Nothing is cached, so every bind parses the string again.
			return new JSONObject(list.get(position));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_praisemsg, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.praisemsg_itemName);
			holder.content = (TextView) convertView.findViewById(R.id.praisemsg_itemContent);
			holder.time = (TextView) convertView.findViewById(R.id.praisemsg_itemTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item = getItem(position);
		// An unparseable item becomes an empty object. The optString reads below then return empty
		// strings, and the row shows only the suffix.
		if (item == null) {
			item = new JSONObject();
		}
		holder.name.setText(item.optString("operName") + " 赞了你的话题");
		// optString gives an empty string for a missing key, so a missing content or time shows as
		// blank text instead of failing.
		holder.content.setText(SmileUtils.getSmiledText(context, item.optString("content")));
		holder.time.setText(item.optString("createTime"));
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView content;
		TextView time;
	}
}
