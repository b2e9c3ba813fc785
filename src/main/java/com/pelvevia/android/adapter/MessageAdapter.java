/*
 * Binds BroadcastMsg entries to rows holding a cover picture, a title and a container of content
 * rows. Each bind reuses the row's ViewHolder and loads the cover image or a default. It then
 * clears the content rows and rebuilds them from the message's content list. Taps on the cover or
 * on a content row go to the ItemClickListener when one was given. Otherwise the adapter starts
 * MessageContent with the message id, or WebViewActivity with the content's URL, through the
 * stored context.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.BroadcastContent;
import com.pelvevia.android.entity.BroadcastMsg;
import com.pelvevia.android.ui.message.MessageContent;
import com.pelvevia.android.ui.message.WebViewActivity;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

/**
 * News list: each row is one broadcast, a cover (picture and title) above the list of its
 * contents.
 */
public class MessageAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<BroadcastMsg> list;
	private ItemClickListener clickListener;

	public interface ItemClickListener {
		/** The cover of row index was tapped. */
		void handleOnItemClick(int index);

		/** Content contentIndex of row parentIndex was tapped. */
		void contentItemClick(int parentIndex, int contentIndex);
	}

	/**
	 * Without a listener the adapter opens the screens itself: the cover opens the broadcast in
	 * MessageContent, a content opens its page in WebViewActivity.
	 */
	public MessageAdapter(Context c, List<BroadcastMsg> list) {
		this(c, list, null);
	}

	public MessageAdapter(Context c, List<BroadcastMsg> list, ItemClickListener listener) {
		this.context = c;
		this.list = list;
		this.clickListener = listener;
		mInflater = LayoutInflater.from(c);
	}

	public void setList(List<BroadcastMsg> list) {
		this.list = list;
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
		// On a row's first use it is inflated and its child views are cached in a holder stored as
		// the tag; later binds read the holder back instead of searching the views again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_message, null);
			holder = new ViewHolder();
			holder.mainPicArea = convertView.findViewById(R.id.mainPicArea);
			holder.pic = (ImageView) convertView.findViewById(R.id.message_item_pic);
			holder.title = (TextView) convertView.findViewById(R.id.message_item_title);
			holder.contents = (LinearLayout) convertView.findViewById(R.id.message_item_contents);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BroadcastMsg msg = list.get(position);
		holder.title.setText(msg.getCoverTitle());
		// A null or empty URL shows the default picture. Otherwise the image loader fills the
		// view, replacing whatever a reused row showed.
		if (TextUtils.isEmpty(msg.getPicUrl())) {
			holder.pic.setImageResource(R.drawable.ic_default);
		} else {
			ImageUtility.getMsgImage(msg.getPicUrl(), holder.pic);
		}
		// Reset on every bind so a recycled row reports its current position and message.
		holder.mainPicArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.handleOnItemClick(position);
				} else {
					Intent intent = new Intent(context, MessageContent.class);
					// The id is passed as a string extra; concatenating with "" turns a number
					// such as 42 into "42".
					intent.putExtra("msgId", msg.getBroadcastMsgId() + "");
					// NEW_TASK lets startActivity work when the stored context is not an Activity,
					// such as the application context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});

		// The content rows are rebuilt on every bind, one small row per content.
		holder.contents.removeAllViews();
		// A null content list leaves the container empty, since removeAllViews above has already
		// cleared it.
		List<BroadcastContent> contents = msg.getBroadcastContentList();
		if (contents != null) {
			for (int i = 0; i < contents.size(); i++) {
				// Copied into a final local so that each row's listener keeps its own index; the
				// loop variable i cannot be captured.
				final int contentIndex = i;
				final BroadcastContent content = contents.get(i);
				// Inflated with the container as parent but not attached, so the row gets the
				// container's layout params; addView below attaches it.
				View row = mInflater.inflate(R.layout.item_message_content, holder.contents, false);
				((TextView) row.findViewById(R.id.message_content_title)).setText(content.getTitle());
				ImageView pic = (ImageView) row.findViewById(R.id.message_content_pic);
				if (TextUtils.isEmpty(content.getPicUrl())) {
					pic.setImageResource(R.drawable.ic_default);
				} else {
					ImageUtility.getMsgImageSmail(content.getPicUrl(), pic);
				}
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (clickListener != null) {
							clickListener.contentItemClick(position, contentIndex);
						} else {
							Intent intent = new Intent(context, WebViewActivity.class);
							intent.putExtra("webUrl", content.getContextUrl());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				});
				holder.contents.addView(row);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		View mainPicArea;
		ImageView pic;
		TextView title;
		LinearLayout contents;
	}
}
