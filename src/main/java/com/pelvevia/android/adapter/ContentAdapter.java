/*
 * Lists BroadcastContentList items, each with a title and a thumbnail. Every getView call inflates
 * a new row and ignores convertView, so the Holder is used only within that call. The row
 * container's tag holds the position, and its click listener reads it back and passes it to the
 * ContentItemClickListener given to the constructor.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.BroadcastContentList;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

/**
 * 广播内容列表的适配器
 *
 */
public class ContentAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<BroadcastContentList> mList = null;
	/**
	 * onClick calls this without a null check, so a listener must be supplied before rows are
	 * tapped.
	 */
	private ContentItemClickListener clickListener = null;

	public ContentAdapter(Context context, List<BroadcastContentList> list,
			ContentItemClickListener clickListener) {
		this.mContext = context;
		this.mList = list;
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		BroadcastContentList contentObj = mList.get(position);
		// convertView is always replaced by a freshly inflated row, so no row is recycled and each
		// call builds its own layout.
		convertView = LayoutInflater.from(mContext).inflate(
				R.layout.content_item, null);
		holder = new Holder();
		holder.msgTitle = (TextView) convertView.findViewById(R.id.msgTitle);
		holder.contentItemContainer = (RelativeLayout) convertView
				.findViewById(R.id.contentItemContainer);
		holder.msgCapture = (ImageView) convertView
				.findViewById(R.id.msgCapture);
		// The position is stored as a boxed Integer, and the click handler reads it back with a
		// cast.
		holder.contentItemContainer.setTag(position);

		String title = contentObj.getTitle();
		holder.msgTitle.setText(title);
		contentObj.getPicUrl();
		// The qiNiu image is preferred; picUrl is used when that value is null or empty.
		if (!TextUtils.isEmpty(contentObj.getQiNiuImage())) {
			ImageUtility.getMsgImageSmail(contentObj.getQiNiuImage(),
					holder.msgCapture);
		} else {
			ImageUtility.getMsgImageSmail(contentObj.getPicUrl(),
					holder.msgCapture);
		}

		holder.contentItemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int po = (Integer) v.getTag();
				clickListener.hanleOnItemClick(po);
			}
		});

		return convertView;
	}

	public interface ContentItemClickListener {
		public void hanleOnItemClick(int po);
	}

	/**
	 * 每一个广播的item
	 */
	private static class Holder {
		TextView msgTitle;// 标题文本
		RelativeLayout contentItemContainer;// 条目容器
		ImageView msgCapture;// 图片
	}
}
