/*
 * Shows a grid of picked images where cell 0 is always an add-picture button and cell n shows list
 * entry n-1, so the count is the list size plus one. Every image tap reaches the
 * FeedBackOnItemClickListener when one is set, and taps on real images also open ShowBigImage,
 * passing the file's Uri when the file exists. The delete icon removes the entry from the list
 * handed to the constructor and refreshes the grid, so the caller's list shrinks too.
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
import com.pelvevia.android.chose.utils.ImageLoader;
import com.pelvevia.android.ease.chatui.activity.ShowBigImage;
import com.pelvevia.android.utils.ImageItem;

import java.io.File;
import java.util.List;

public class FeedBackGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<ImageItem> list;
    private FeedBackOnItemClickListener clickListener;

    public FeedBackGridAdapter(Context c, List<ImageItem> classList) {
        context = c;
        list = classList;
        mInflater = LayoutInflater.from(context);
    }

    public void setClickListener(FeedBackOnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public int getCount() {
        // The extra cell is the add button at position 0, e.g. two images give three cells.
        return list.size() + 1;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than an ImageItem.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bbs_postsitem, null);
            holder.img = (ImageView) convertView.findViewById(R.id.bbs_postitemPic);
            holder.delete = (ImageView) convertView.findViewById(R.id.bbs_postitemDel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Position 0 is the add button, so its delete icon is hidden and no list entry is read.
        if (position == 0) {
            holder.img.setImageResource(R.drawable.add_pic_btn);
            holder.delete.setVisibility(View.GONE);
        } else {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new itemClickListener(position));
            ImageItem item = list.get(position - 1);
            ImageLoader il = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
            il.loadImage(item.sourcePath, holder.img);
        }
        holder.img.setOnClickListener(new itemClickListener(position));
        return convertView;
    }

    public static class ViewHolder {
        public ImageView img;
        public ImageView delete;
    }

    /**
     * Captures the position at bind time and tells image taps from delete taps by the clicked
     * view's id, since one instance type serves both.
     */
    class itemClickListener implements View.OnClickListener {
        int position;

        public itemClickListener(int postion) {
            position = postion;

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bbs_postitemPic:
                    if (clickListener != null) {
                        // Called for position 0 as well, so the caller decides what an add-button
                        // tap does.
                        clickListener.onGridItemClick(position);
                    }
                    if (position > 0) {
                        Intent intent = new Intent(context, ShowBigImage.class);
                        // NEW_TASK lets startActivity work when the context is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        String filePath = list.get(position - 1).sourcePath.toString();
                        File file = new File(filePath);
                        System.out.println("##" + filePath);
                        // When the file is missing the viewer is still started, just without the
                        // "uri" extra.
                        if (file.exists()) {
                            Uri uri = Uri.fromFile(file);
                            intent.putExtra("uri", uri);
                        }
                        context.startActivity(intent);

                    }
                    break;
                case R.id.bbs_postitemDel:
                    // Cell positions are one ahead of list indexes, e.g. deleting cell 1 removes
                    // list entry 0.
                    list.remove(position - 1);
                    notifyDataSetChanged();
                    break;
            }
        }

    }

    public interface FeedBackOnItemClickListener {

        public void onGridItemClick(int pos);
    }
}
