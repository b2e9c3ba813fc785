/*
 * Binds knowledge entries stored as JSON strings. getView parses each one again through getItem,
 * treats bad JSON as an empty object, fills the title, push time, reply count and an optional
 * picture, and wires the row's three buttons to one listener. That listener, set with
 * setItemClickListener, receives the tapped button, both ids, the position and the title captured
 * at bind time. Taps are dropped while no listener is set. setDataList only swaps the reference.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Non-fault" knowledge entries. Each item is the JSON of one userZhishiku02 entry; the row's
 * advice, reply and share buttons report the entry's ids and title.
 */
public class SymptomAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> dataList;
	/**
	 * Read at tap time, so it may be set after the rows are shown.
	 */
	private MyItemClickListener itemClickListener;

	public interface MyItemClickListener {
		/**
		 * v is symptomItem_adviceBtn, symptomItem_replyBtn or symptomItem_sharedBtn; id is the
		 * userZhishiku02Id, id1 the zhishiku02Id.
		 */
		void onItemClick(View v, int id, int id1, int position, String title);
	}

	public SymptomAdapter(Context c, List<String> list) {
		this.dataList = list;
		mInflater = LayoutInflater.from(c);
	}

	public void setItemClickListener(MyItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setDataList(List<String> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/** The entry parsed again, or null when it is not valid JSON. */
	@Override
	public JSONObject getItem(int position) {
		try {
			return new JSONObject(dataList.get(position));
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_symptom, null);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.symptomItem_pic);
			holder.title = (TextView) convertView.findViewById(R.id.symptomItem_title);
			holder.time = (TextView) convertView.findViewById(R.id.symptomItem_time);
			holder.replyNum = (TextView) convertView.findViewById(R.id.symptomItem_replyNum);
			// Kept as plain Views; the receiver tells the three buttons apart by the View passed
			// to onItemClick.
			holder.adviceBtn = convertView.findViewById(R.id.symptomItem_adviceBtn);
			holder.replyBtn = convertView.findViewById(R.id.symptomItem_replyBtn);
			holder.sharedBtn = convertView.findViewById(R.id.symptomItem_sharedBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item = getItem(position);
		if (item == null) {
			// With an empty object, optInt returns 0 and optString returns "", so the row shows
			// zeros and blanks rather than a recycled row's old values.
			item = new JSONObject();
		}
		// 0 when the key is missing or not a number, and that 0 is what reaches the listener.
		final int id = item.optInt("userZhishiku02Id");
		final int id1 = item.optInt("zhishiku02Id");
		final String title = item.optString("title");
		holder.title.setText(title);
		holder.time.setText(item.optString("pushTime"));
		// The count is built into the label: replyNum 4 gives "车友评论(4)", and a missing count shows
		// 0.
		holder.replyNum.setText("车友评论(" + item.optInt("replyNum") + ")");
		String image = item.optString("image");
		// An empty or missing image hides the picture so a recycled row doesn't show another
		// entry's image.
		if (TextUtils.isEmpty(image)) {
			holder.pic.setVisibility(View.GONE);
		} else {
			holder.pic.setVisibility(View.VISIBLE);
			ImageUtility.getSymptomImage(image, holder.pic);
		}
		// Final locals are captured, and rebinding sets a new listener, so the buttons always
		// report the values of the entry currently shown.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(v, id, id1, position, title);
				}
			}
		};
		holder.adviceBtn.setOnClickListener(click);
		holder.replyBtn.setOnClickListener(click);
		holder.sharedBtn.setOnClickListener(click);
		return convertView;
	}

	static class ViewHolder {
		ImageView pic;
		TextView title;
		TextView time;
		TextView replyNum;
		View adviceBtn;
		View replyBtn;
		View sharedBtn;
	}
}
