/*
 * Supplies square image cells for the nested grid in each maintenance row, sized so that three fit
 * into the screen width minus 130dp. A null image list is replaced with an empty one, so getCount
 * returns 0 instead of failing. Each cell's image is fetched by URL through ImageUtility when its
 * view is first created.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.entity.Images;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.ArrayList;
import java.util.List;

public class MaintenGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<Images> list;
    private int width;
    private boolean isReply;

    public MaintenGridAdapter(Context c, List<Images> classList) {
        context = c;
        list = classList;
        mInflater = LayoutInflater.from(context);
        isReply=false;
        if(list==null){
            list=new ArrayList<>();
        }
        // For example, a 1080px screen with 130dp at 3x density (390px) gives (1080 - 390) / 3 =
        // 230px per side.
        width = (CbbConfig.screenWidth-Utility.dp2px(context,130) )/3;
    }

    public void setReply(boolean reply) {
        isReply = reply;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        // Returns the position rather than the Images entry.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The cell is built and its image loaded only when convertView is null; otherwise the
        // passed view is returned unchanged.
        if (convertView == null) {
            ImageView view = new ImageView(context);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width);
            if(isReply){
                params = new AbsListView.LayoutParams(width, width);
            }
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(params);
            ImageUtility.getBBsImageSmaill(list.get(position).getUrl(),view);
            convertView =view;
        }

        return convertView;
    }


    public static class ViewHolder {
        public ImageView img;
        public TextView name;
    }

}
