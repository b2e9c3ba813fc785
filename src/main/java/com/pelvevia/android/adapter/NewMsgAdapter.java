package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies to my topics or, with isRecord, to my diaries. Each item is the raw JSON of one user
 * message: operName plus the reply object (bbsReply or recordReply).
 */
public class NewMsgAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<String> list;
	private boolean isRecord;

	public NewMsgAdapter(Context c, List<String> list, boolean isRecord) {
		this.context = c;
		this.list = list;
		this.isRecord = isRecord;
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
			// Each call parses the string again and returns a new object, so getView parses on
			// every bind.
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
			convertView = mInflater.inflate(R.layout.item_newmsg, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.newmsg_itemName);
			holder.content = (TextView) convertView.findViewById(R.id.newmsg_itemContent);
			holder.time = (TextView) convertView.findViewById(R.id.newmsg_itemTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item = getItem(position);
		// An unparseable item renders as a blank row instead of throwing.
		if (item == null) {
			item = new JSONObject();
		}
		// The reply object's key depends on the page. A missing reply leaves every field below as
		// "".
		JSONObject reply = item.optJSONObject(isRecord ? "recordReply" : "bbsReply");
		if (reply == null) {
			reply = new JSONObject();
		}
		// optString gives "" when operName is missing.
		holder.name.setText(item.optString("operName"));
		String content = reply.optString("content");
		JSONArray images = reply.optJSONArray("images");
		// A reply made of pictures only is shown as "[图片]", as on the message hub.
		if (TextUtils.isEmpty(content) && images != null && images.length() > 0) {
			content = "[图片]";
		}
		holder.content.setText(SmileUtils.getSmiledText(context, content));
		// The reply's own time is used first, then the outer item's createTime, then "".
		holder.time.setText(reply.optString("createTime", item.optString("createTime")));
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView content;
		TextView time;
	}
}
