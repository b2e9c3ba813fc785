/*
 * Binds diary records, held as JSON strings, to rows. Each getView parses the string again through
 * getItem and uses an empty object when the JSON is bad. It fills the picture, text with
 * emoticons, relative time, type, place and counts through opt lookups, so a missing field shows
 * blank or "0". Taps and long presses go to a MyRecordListClick set with setRecordListClick and
 * are ignored until one is set.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.AnimateFirstDisplayListener;
import com.pelvevia.android.utils.image.ImageUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The diary list. Each item is the JSON of one record; the picture and the text report taps, a
 * long press on the text reports the text view (for copying).
 */
public class RecordAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<String> dataList;
	/**
	 * Null until setRecordListClick is called; the row listeners check it at tap time, so it can
	 * be set after the list is shown.
	 */
	private MyRecordListClick recordListClick;

	public interface MyRecordListClick {
		/** view is record_item_pic or record_item_contentView. */
		void recordClick(int position, View view);

		/** view is the record's text (a TextView). */
		void recordOnLongClick(View view);
	}

	public RecordAdapter(Context c, List<String> dataList) {
		context = c;
		mInflater = LayoutInflater.from(c);
		this.dataList = dataList;
		// ImageUtility.getRecordImage sizes pictures from the screen width.
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		CbbConfig.screenWidth = wm.getDefaultDisplay().getWidth();
	}

	public void setRecordListClick(MyRecordListClick recordListClick) {
		this.recordListClick = recordListClick;
	}

	/**
	 * Swaps the reference only; call notifyDataSetChanged afterwards.
	 */
	public void setDataList(List<String> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/** The record parsed again, or null when it is not valid JSON. */
	@Override
	public JSONObject getItem(int position) {
		try {
			// Parses on every call, so each bind pays for a full JSON parse of the record.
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
			convertView = mInflater.inflate(R.layout.item_record, null);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.record_item_pic);
			holder.count = (TextView) convertView.findViewById(R.id.record_item_count);
			holder.content = (TextView) convertView.findViewById(R.id.record_item_contentView);
			holder.time = (TextView) convertView.findViewById(R.id.record_item_time);
			holder.type = (TextView) convertView.findViewById(R.id.record_item_type);
			holder.location = (TextView) convertView.findViewById(R.id.record_item_location);
			holder.zan = (TextView) convertView.findViewById(R.id.record_item_zan);
			holder.reply = (TextView) convertView.findViewById(R.id.record_item_reply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An empty object makes every opt call below return its default, so a row with bad JSON
		// shows blanks instead of the recycled row's old data.
		JSONObject object = getItem(position);
		if (object == null) {
			object = new JSONObject();
		}
		JSONArray picArray = object.optJSONArray("images");
		// Only the first picture is loaded. The count reads "1/n" when there is more than one: 3
		// images give "1/3", a single image gives "".
		if (picArray != null && picArray.length() > 0) {
			holder.pic.setVisibility(View.VISIBLE);
			ImageUtility.getRecordImage(picArray.optJSONObject(0).optString("url"), holder.pic,
					new AnimateFirstDisplayListener());
			holder.count.setText(picArray.length() > 1 ? "1/" + picArray.length() : "");
		} else {
			// Hides the picture and clears the count so a recycled row doesn't keep the previous
			// record's picture state.
			holder.pic.setVisibility(View.GONE);
			holder.count.setText("");
		}
		holder.content.setText(SmileUtils.getSmiledText(context, object.optString("content")));
		// The current time is formatted fresh on each bind as yyyy-MM-dd HH:mm:ss and passed with
		// eventTime to Utility.getDataCalculate, which produces the time text.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		holder.time.setText(Utility.getDataCalculate(object.optString("eventTime"), now));
		String type = object.optString("recordTypeName");
		holder.type.setText(type);
		// optString gives "" for an absent key, so a record without recordTypeName hides the type
		// label.
		holder.type.setVisibility(TextUtils.isEmpty(type) ? View.GONE : View.VISIBLE);
		JSONObject address = object.optJSONObject("address");
		// City and district are joined with no separator; a record without an address shows empty
		// text.
		holder.location.setText(address == null ? ""
				: address.optString("city") + address.optString("district"));
		// Shows "0" when praiseCount is missing; commentCount below works the same way.
		holder.zan.setText(object.optString("praiseCount", "0"));
		holder.reply.setText(object.optString("commentCount", "0"));

		// One listener serves both the picture and the text, and the receiver tells them apart by
		// v. The final position is captured at bind time, so each row reports its own position.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recordListClick != null) {
					recordListClick.recordClick(position, v);
				}
			}
		};
		holder.pic.setOnClickListener(click);
		holder.content.setOnClickListener(click);
		holder.content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (recordListClick != null) {
					recordListClick.recordOnLongClick(v);
				}
				// Returning true consumes the long press, so the text's click listener is not
				// fired as well.
				return true;
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView pic;
		TextView count;
		TextView content;
		TextView time;
		TextView type;
		TextView location;
		TextView zan;
		TextView reply;
	}
}
