/*
 * Shows a list of Collect entries, each with a thumbnail, title and creation time, and reuses rows
 * through a ViewHolder stored in the view tag. Each bind gives the row and its delete label a
 * MyClickListener that holds the position. A tap on delete passes that position to the
 * ItemClickListener from setCickListener, and any other tap opens MessageContent for the collected
 * entry.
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
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Collect;
import com.pelvevia.android.ui.message.MessageContent;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

public class CollectAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<Collect> list;
	private Context context;
	/**
	 * This must be set before a delete label is tapped, because onClick calls it without a null
	 * check.
	 */
	private ItemClickListener cickListener;	

	public void setCickListener(ItemClickListener cickListener) {
		this.cickListener = cickListener;
	}

	public CollectAdapter(Context c, List<Collect> bbsList) {
		this.context = c;
		this.list = bbsList;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row skips inflation and reuses the holder from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_collectitem, null);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.collectPic);
			holder.title = (TextView) convertView.findViewById(R.id.collectTitle);
			holder.time = (TextView) convertView.findViewById(R.id.collectTime);
			holder.delete = (TextView) convertView.findViewById(R.id.collectDelete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Collect item = list.get(position);		
		// The qiNiu image is preferred; getImage is used only when that value is null or empty.
		if (TextUtils.isEmpty(item.getQiNiuImage())) {
			ImageUtility.getMsgImageSmail(item.getImage(), holder.pic);
		} else {
			ImageUtility.getMsgImageSmail(item.getQiNiuImage(), holder.pic);
		}
		holder.title.setText(item.getTitle());
		holder.time.setText(item.getCreateTime());
		
		// Fresh listeners on each bind keep a recycled row bound to its current position.
		holder.delete.setOnClickListener(new MyClickListener(position));		
		convertView.setOnClickListener(new MyClickListener(position));
		return convertView;
	}
	
	public static class ViewHolder {
		public ImageView pic;
		public TextView title;
		public TextView time;
		public TextView delete;
		
	}

	class MyClickListener implements View.OnClickListener {
		int position;
		public MyClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {			
			case R.id.collectDelete:
				cickListener.onMyCick(position);
				break;
			default:
				// The list is read at click time, so the position must still be valid then. The
				// collect id goes out as a String in msgId, together with isCollect true and flag
				// 1.
				Intent intent = new Intent();
				intent.setClass(context, MessageContent.class);
				intent.putExtra("msgId", list.get(position).getCollectId() + "");
				intent.putExtra("isCollect", true);
				intent.putExtra("flag", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			}
		}
	}	

	public interface ItemClickListener {
		void onMyCick(int postion);

	}

}
