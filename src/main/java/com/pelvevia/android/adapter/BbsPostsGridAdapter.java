/*
 * Shows a grid of picked images, each with a delete button, backed directly by the caller's
 * ImageItem list. Every bind attaches new listeners that capture the cell's position. Tapping the
 * picture opens ShowBigImage for that item's source file. Tapping delete removes the item from the
 * shared list and refreshes the grid, which rebinds every position.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.activity.ShowBigImage;
import com.pelvevia.android.utils.ImageDisplayer;
import com.pelvevia.android.utils.ImageItem;

import java.io.File;
import java.util.List;

public class BbsPostsGridAdapter extends BaseAdapter {
	private Context context;
	private List<ImageItem> list;
	private LayoutInflater mInflater;

	public BbsPostsGridAdapter(Context c, List<ImageItem> classList) {
		context = c;
		list = classList;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public ImageView img;
		public ImageView delete;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bbs_postsitem, null);
			holder.img = (ImageView) convertView
					.findViewById(R.id.bbs_postitemPic);
			holder.delete = (ImageView) convertView
					.findViewById(R.id.bbs_postitemDel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are recreated on each bind so a recycled cell acts on its current position,
		// which matters once a delete shifts the later items.
		holder.img.setOnClickListener(new itemClickListener(position));
		holder.delete.setOnClickListener(new itemClickListener(position));
		ImageItem item = list.get(position);
		// Both the thumbnail path and the source path go to ImageDisplayer, which draws into the
		// cell.
		ImageDisplayer.getInstance(context).displayBmp(holder.img,
				item.thumbnailPath, item.sourcePath);
		return convertView;
	}

	class itemClickListener implements View.OnClickListener {
		int position;

		public itemClickListener(int postion) {
			this.position = postion;
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bbs_postitemPic:
				Intent intent = new Intent(context, ShowBigImage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// sourcePath must be non-null; the uri extra is added only when the file exists,
				// otherwise ShowBigImage starts without it.
				String filePath = list.get(position).sourcePath.toString();
				File file = new File(filePath);
				System.out.println("##" + filePath);
				if (file.exists()) {
					Uri uri = Uri.fromFile(file);
					intent.putExtra("uri", uri);
				}
				context.startActivity(intent);
				break;
			case R.id.bbs_postitemDel:
				// Removes the item from the caller's own list, since the adapter keeps the
				// reference it was given.
				list.remove(position);
				BbsPostsGridAdapter.this.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	}
}
