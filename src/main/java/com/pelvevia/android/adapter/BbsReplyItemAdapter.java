/*
 * Renders nested replies. Each row shows the reply text with colored nicknames and, below it, a
 * grid of the reply's images backed by a new BbsGridAdapter that is switched to reply mode. A tap
 * on a row reports the row view, its position and the reply's id to an optional
 * ReplyItemClickListener. If no listener is set, the tap is ignored.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.BBsReply;
import com.pelvevia.android.utils.view.MyGridView;

import java.util.List;

/**
 * 回复列表
 * 
 */
public class BbsReplyItemAdapter extends BaseAdapter {
	private Context context;
	private List<BBsReply> list;
	private LayoutInflater mInflater;
	private ReplyItemClickListener itemClickListener;

	public BbsReplyItemAdapter(Context c, List<BBsReply> bbsList) {
		this.context = c;
		list = bbsList;
		mInflater = LayoutInflater.from(context);
	}

	public void setItemClickListener(ReplyItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public BBsReply getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must rely on the replyId passed to the click
		// callback.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bbs_reply_item, null);
			holder.content = (TextView) convertView.findViewById(R.id.bbs_reply_itemContent);
			holder.contentGrid = (MyGridView) convertView.findViewById(R.id.bbs_reply_itemGrid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BBsReply reply = getItem(position);
		// A new grid adapter is built on every bind because a recycled row now shows another
		// reply's images.
		BbsGridAdapter adapter = new BbsGridAdapter(context, list.get(position).getImages(), 2);
		adapter.setReply(true);
		holder.contentGrid.setAdapter(adapter);

		// The image list must be non-null. The grid is hidden when the list is empty, so text-only
		// replies take no space for it.
		if (list.get(position).getImages().size() == 0) {
			holder.contentGrid.setVisibility(View.GONE);
		} else {
			holder.contentGrid.setVisibility(View.VISIBLE);
		}

		// A level above 1 means the reply answers another user, so the text becomes
		// "user回复toUser:content" and both nicknames are colored.
		if (reply.getLevel() > 1) {
			// "user回复toUser:content", both nicknames colored
			String text = reply.getUserNickname() + "回复" + reply.getToUserNickname() + ":" + reply.getContent();

			Spannable span = SmileUtils.getSmiledText(context, text);
			SpannableStringBuilder style = new SpannableStringBuilder(span);

			int userLength = reply.getUserNickname().length();
			style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_5883B2)), 0, userLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int toUserLength = reply.getToUserNickname().length();
			// The second span starts after the user name plus the two characters of "回复". For user
			// "Al" and target "Bo", the text is "Al回复Bo:hi", which colors 0–2 and 4–6.
			style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_5883B2)), userLength + 2, userLength + 2 + toUserLength,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.content.setText(style);
		} else {

			// For level 1 or below the text is "user:content", and only the user nickname is
			// colored.
			String text = reply.getUserNickname() + ":" + reply.getContent();
			Spannable span = SmileUtils.getSmiledText(context, text);
			SpannableStringBuilder style = new SpannableStringBuilder(span);

			int userLength = reply.getUserNickname().length();
			style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_5883B2)), 0, userLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.content.setText(style);
		}

		// The listener is replaced on every bind so that the tap reports this bind's position and
		// replyId.
		convertView.setOnClickListener(new MyClickListener(position, convertView, reply.getReplyId()));

		return convertView;
	}

	/**
	 * Stores the position, view and reply id from the bind and forwards them only when
	 * itemClickListener is set.
	 */
	class MyClickListener implements View.OnClickListener {

		int position;
		View view;
		long replyId;

		public MyClickListener(int position, View view, long replyId) {
			super();
			this.position = position;
			this.view = view;
			this.replyId = replyId;
		}

		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				itemClickListener.onReplyItemCick(view, position, replyId);
			}

		}
	}

	static class ViewHolder {
		TextView content;
		MyGridView contentGrid;
	}

	/**
	 * Receives the row view, its position and the id of the tapped reply.
	 */
	public interface ReplyItemClickListener {

		void onReplyItemCick(View view, int position, long replyId);
	}
}
