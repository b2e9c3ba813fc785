/*
 * Lists BBsReply objects, showing each reply's head image through ImageUtility, its nickname, and
 * its content rendered with SmileUtils. When the content is empty, a colored "[图片]" label replaces
 * it. getItem always returns null and getItemId always returns 0, so callers must use the position
 * to look replies up in the list they supplied.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.BBsReply;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

/**
 * 回复列表
 *
 */
public class BbsReplyAdapter extends BaseAdapter{
	private Context context;
	private List<BBsReply> list;
	private LayoutInflater mInflater;
	
	
	
	public BbsReplyAdapter(Context c, List<BBsReply> bbsList){
		this.context = c;
		list = bbsList;
		mInflater = LayoutInflater.from(context);
	}
	
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only for new rows. Recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bbs_replyitem, null);
			holder.header = (ImageView) convertView.findViewById(R.id.bbs_replypic);
			holder.name = (TextView) convertView.findViewById(R.id.bbs_replyName);
			holder.content = (TextView) convertView.findViewById(R.id.bbs_replyContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String url = list.get(position).getUserHeadImage();
		ImageUtility.getHeadImage(url, holder.header);
		holder.name.setText(list.get(position).getUserNickname());
		// toString() is called on the content, so each reply's content must be non-null. An empty
		// string gets past this line and is handled just below.
		Spannable span = SmileUtils.getSmiledText(context, list.get(position).getContent().toString());
		holder.content.setText(span);
		// The label overwrites the text set above, so a reply with empty content shows only the
		// colored "[图片]" label.
		if (TextUtils.isEmpty(list.get(position).getContent())) {
			String html = "<p><font color=\"#00bbaa\">[图片]</p>";
			holder.content.setText(Html.fromHtml(html));
		}
		return convertView;
	}
	
	/**
	 * Caches a row's head image, nickname and content views for reuse.
	 */
	public static class ViewHolder {
		
		public ImageView header;
		
		public TextView  name;
		
		public TextView  content;
		
	}
}
