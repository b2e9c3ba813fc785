/*
 * Renders posts stored as JSON strings. Each bind parses the row's string and fills in the author
 * name and avatar, the first picture with a "1/N" counter, the relative time, praise and comment
 * counts, emoji-rendered content, a city-plus-district location and an optional type label. The
 * constructor also writes the screen width into the shared CbbConfig.screenWidth. Taps on the
 * picture, content area and avatar, and long presses on the content, go to the MyRecordListClick
 * set with setRecordListClick, so it must be set before rows are touched.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.AnimateFirstDisplayListener;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.AlignTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbsRecordAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<String> dataList;
	private DisplayImageOptions options;
	private DisplayImageOptions headOptions;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * An empty value means no search text is handed to row content; setSearchText does not refresh
	 * visible rows by itself.
	 */
	private String searchText="";
	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	private MyRecordListClick recordListClick;

	public void setRecordListClick(MyRecordListClick recordListClick) {
		this.recordListClick = recordListClick;
	}

	/**
	 * Replaces the reference only; notifyDataSetChanged is needed for the list to redraw with the
	 * new data.
	 */
	public void setDataList(List<String> dataList) {
		this.dataList = dataList;
	}

	/**
	 * recordClick receives the row position and the view tapped (picture, content area or avatar);
	 * recordLongClick receives the raw content string of the long-pressed row.
	 */
	public interface MyRecordListClick {
		public void recordClick(int postion, View view);

		public void recordLongClick(String str);
	}

	public BbsRecordAdapter(Context c, List<String> dataList) {
		context = c;
		mInflater = LayoutInflater.from(context);
		this.dataList = dataList;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		CbbConfig.screenWidth = wm.getDefaultDisplay().getWidth();
		// Pictures use the record placeholder while loading, for an empty URI and on failure, with
		// memory and disk caching, RGB_565 bitmaps and a 2000 ms fade-in.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.record_picdefaut)
				.showImageForEmptyUri(R.drawable.record_picdefaut)
				.showImageOnFail(R.drawable.record_picdefaut)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(2000)).build();
		// Avatars use the same settings, but with the user placeholder.
		headOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default)
				.showImageForEmptyUri(R.drawable.user_default)
				.showImageOnFail(R.drawable.user_default)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(2000)).build();
	}

	public int getCount() {
		return dataList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject object=null;
		try {
			object = new JSONObject(dataList.get(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bbs_record_list_item, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView
					.findViewById(R.id.record_item_time);
			holder.count = (TextView) convertView
					.findViewById(R.id.record_item_count);
			holder.zan = (TextView) convertView
					.findViewById(R.id.record_item_zan);
			holder.reply = (TextView) convertView
					.findViewById(R.id.record_item_reply);
			holder.content = (AlignTextView) convertView
					.findViewById(R.id.record_item_content);
			holder.location = (TextView) convertView
					.findViewById(R.id.record_item_location);
			holder.type = (TextView) convertView
					.findViewById(R.id.record_item_type);
			holder.typeView = (View) convertView
					.findViewById(R.id.record_item_typeView);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.record_item_pic);
			holder.line = convertView.findViewById(R.id.record_item_line);
			holder.head = (ImageView) convertView
					.findViewById(R.id.record_item_Header);
			holder.contentBtn = convertView
					.findViewById(R.id.record_item_contentBtn);
			holder.name = (TextView) convertView
					.findViewById(R.id.record_item_Name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row needs an "images" array and an "address" object, because both are dereferenced
		// without null checks; the other fields fall back to optString's empty string.
		JSONObject object = getItem(position);
		holder.pic.setOnClickListener(new MyClickListener(position, holder.pic));
		holder.contentBtn.setOnClickListener(new MyClickListener(position,
				holder.contentBtn));
		holder.head.setOnClickListener(new MyClickListener(position,holder.head));
		// Captured as final so the long-press handler passes the content this row was bound with.
		final String text = object.optString("content");
		holder.contentBtn.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				recordListClick.recordLongClick(text);
				return true;
			}
		});
		holder.name.setText(object.optString("userName"));
		ImageUtility.getHeadImage(object.optString("headImages"),holder.head);
		JSONArray picArray = object.optJSONArray("images");
		// The counter is cleared first so a recycled row loses an earlier counter; it stays empty
		// for zero or one image.
		holder.count.setText("");
		if (picArray.length() > 0) {
			ImageUtility.getRecordImage(
					picArray.optJSONObject(0).optString("url"), holder.pic,
					new AnimateFirstDisplayListener());
			if (picArray.length() > 1) {
				// For example, with 3 images only the first picture is loaded and the counter
				// reads "1/3".
				holder.count.setText("1/" + picArray.length());
			}
		} else {
			holder.pic.setImageResource(R.drawable.record_picdefaut);
			// With no images, the placeholder is shown with match-parent width and wrap-content
			// height.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			holder.pic.setLayoutParams(params);
			holder.count.setText("");
		}
		String time = object.optString("eventTime");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String thisTime = df.format(new Date());
		// The current time in this pattern and the post's eventTime go to
		// Utility.getDataCalculate; its result is the time label.
		holder.time.setText(Utility.getDataCalculate(time, thisTime));
		holder.zan.setText(object.optString("praiseCount"));
		holder.reply.setText(object.optString("commentCount"));
		Spannable span = SmileUtils.getSmiledText(context,
				object.optString("content"));
		holder.content.setText(span);
		if(!TextUtils.isEmpty(searchText)){
			holder.content.setSearchText(searchText);
		}
        holder.content.setText(span);
		// optString gives an empty string for a missing key, so a record with no district shows
		// only the city; no separator is added between the two.
		JSONObject address = object.optJSONObject("address");
		String city = address.optString("city");
		String district = address.optString("district");
		String location = city + district;
		holder.location.setText(location);
		holder.type.setText(object.optString("recordTypeName"));
		// The type block is hidden when the record has no type name.
		if (TextUtils.isEmpty(holder.type.getText())) {
			holder.typeView.setVisibility(View.GONE);
		} else {
			holder.typeView.setVisibility(View.VISIBLE);
		}
		// Only the last row hides its divider; every other row shows it again, which resets
		// recycled rows.
		if (position == getCount() - 1) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView time;
		TextView location;
		TextView zan;
		TextView reply;
		AlignTextView content;
		TextView type;
		TextView count;
		View typeView;
		ImageView pic;
		View line;
		ImageView head;
		TextView name;
		View contentBtn;
	}

	/**
	 * Forwards the position and view captured at bind time to the record click callback.
	 */
	class MyClickListener implements View.OnClickListener {
		int positon;
		View view;

		public MyClickListener(int positon, View view) {
			this.positon = positon;
			this.view = view;
		}

		public void onClick(View v) {
			recordListClick.recordClick(positon, view);
		}

	}
}
