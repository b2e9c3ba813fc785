/*
 * Lists BBsTopic entries with the author's avatar and nickname, a time text, emoji-rendered
 * content, an optional picture grid and praise and reply counts. The delete button's visibility
 * depends on the userId given at construction, compared with the logged-in user in CbbConfig. Both
 * the delete button and the whole row report to the listener given through setClickListener. That
 * listener may be set after construction and is checked for null on each tap.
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
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.MyGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The topics of one user, each with a delete button when the viewer may delete them.
 */
public class MyBbsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<BBsTopic> list;
	/** Owner of the topics, or -1 for the logged-in user's own list (delete always shown). */
	private long userId = -1;
	private MyOnMenuClickListener clickListener;

	public interface MyOnMenuClickListener {
		/** Delete was tapped on row position. */
		void onClick(int position);

		void onItemClick(int position, BBsTopic topic);
	}

	public MyBbsAdapter(Context context, List<BBsTopic> list) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	/** Topics of userId; delete is shown only when the logged-in user is that user. */
	public MyBbsAdapter(Context context, List<BBsTopic> list, long userId) {
		// The two-argument constructor leaves userId at -1; this one replaces it with a real owner
		// id.
		this(context, list);
		this.userId = userId;
	}

	public void setClickListener(MyOnMenuClickListener clickListener) {
		this.clickListener = clickListener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_mybbs, null);
			holder = new ViewHolder();
			holder.header = (ImageView) convertView.findViewById(R.id.mybbs_itemHeader);
			holder.name = (TextView) convertView.findViewById(R.id.mybbs_itemName);
			holder.time = (TextView) convertView.findViewById(R.id.mybbs_itemTime);
			holder.content = (TextView) convertView.findViewById(R.id.mybbs_itemContent);
			holder.grid = (MyGridView) convertView.findViewById(R.id.mybbs_itemGrid);
			holder.praiseCount = (TextView) convertView.findViewById(R.id.mybbs_itemPraiseCount);
			holder.replyCount = (TextView) convertView.findViewById(R.id.mybbs_itemReplyCount);
			holder.delete = (TextView) convertView.findViewById(R.id.mybbs_itemDelete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BBsTopic topic = list.get(position);
		if (TextUtils.isEmpty(topic.getUserHeadImage())) {
			holder.header.setImageResource(R.drawable.user_default);
		} else {
			ImageUtility.getHeadImage(topic.getUserHeadImage(), holder.header);
		}
		holder.name.setText(topic.getUserNickname());
		// The current time is formatted as yyyy-MM-dd HH:mm:ss and passed with the topic's
		// createTime to Utility.getDataCalculate, which produces the text shown. A new formatter
		// is made on every bind.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		holder.time.setText(Utility.getDataCalculate(topic.getCreateTime(), now));
		// A null content is replaced by an empty string before emoji parsing.
		holder.content.setText(SmileUtils.getSmiledText(context,
				topic.getContent() == null ? "" : topic.getContent()));
		// With no pictures the grid is hidden entirely. Otherwise a new BbsGridAdapter is built on
		// every bind, so a reused row never shows the previous topic's pictures.
		if (topic.getImages() == null || topic.getImages().size() == 0) {
			holder.grid.setVisibility(View.GONE);
		} else {
			holder.grid.setVisibility(View.VISIBLE);
			holder.grid.setAdapter(new BbsGridAdapter(context, topic.getImages(), 1));
		}
		// The counts are concatenated with "" to become text; passing an int to setText would
		// treat it as a resource id.
		holder.praiseCount.setText(topic.getPraiseCount() + "");
		holder.replyCount.setText(topic.getReplyCount() + "");

		// With the two-argument constructor userId stays -1, so delete is always visible. With
		// userId 7, delete shows only when a user is logged in and that user's id is 7; it stays
		// hidden when no one is logged in.
		boolean canDelete = userId == -1
				|| (CbbConfig.user != null && CbbConfig.user.getUserId() == userId);
		holder.delete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		// Both listeners are set on every bind so a recycled row reports its current position. The
		// row click also passes the topic itself.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClick(position);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onItemClick(position, topic);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView header;
		TextView name;
		TextView time;
		TextView content;
		MyGridView grid;
		TextView praiseCount;
		TextView replyCount;
		TextView delete;
	}
}
