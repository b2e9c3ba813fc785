/*
 * Shows a topic's images as square thumbnails in a grid and opens a full-screen viewer when one is
 * tapped. The constructor sizes each cell from the screen width according to a layout flag and
 * keeps a list of the image paths. A tap builds two URL lists from those paths, one for full-size
 * and one for small images, records the tapped cell's position and size on screen, and starts
 * PhotoViewPagerActivity with no transition animation. The context must be an Activity of one of
 * the Sherlock types, because the click handler casts it to read the action bar height.
 */
package com.pelvevia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelvevia.android.entity.Images;
import com.pelvevia.android.ui.bbs.PhotoViewPagerActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页gridView
 */
public class BbsGridAdapter extends BaseAdapter {

    private List<Images> list;
    private Context context;
    private LayoutInflater mInflater;
    private int width;
    /**
     * Raw image paths in list order, captured once in the constructor and used to build the
     * viewer's URL lists.
     */
    private ArrayList<String> listStr;
    private boolean isReply;

    public BbsGridAdapter(Context context, List<Images> classList, int flag/* 首页 跟帖 */) {
        this.context = context;
        this.list = classList;
        if(list == null){
        	this.list = new ArrayList<Images>();
        }
        mInflater = LayoutInflater.from(context);
        // This runs after the null check above, so a null image list gives an empty grid rather
        // than a crash.
        listStr = new ArrayList<String>();
        for (Images img : list) {
            listStr.add(img.getUrl());
        }
        isReply = false;
        //计算大小
        if(list==null){
        	list = new ArrayList<Images>();
        }
        switch (flag) {
		case 1://首页
			 // Three cells share the screen width minus a fixed dp margin; for example, if
			 // screenWidth is 1080 and dp2px returns 300, each cell is (1080 - 300) / 3 = 260
			 // pixels. Flags other than 1 or 2 leave the width at 0.
			 width = (CbbConfig.screenWidth - Utility.dp2px(context, 100))/3;
			break;
		case 2://跟帖
			 width = (CbbConfig.screenWidth - Utility.dp2px(context, 50 + 25))/3;
			break;
		}
       
    }
    public void setReply(boolean isReply) {
		this.isReply = isReply;
	}
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	//GridView有异步刷新视图的时候bug，要用这个
        if (convertView == null) {
            ImageView view = new ImageView(context);
            AbsListView.LayoutParams params =
            		new AbsListView.LayoutParams(width, width);
            if(isReply){
            	params =
                		new AbsListView.LayoutParams(width, width);
            }
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(params);
            view.setDrawingCacheEnabled(true);
            ImageUtility.getBBsImageSmaill(list.get(position).getUrl(), view);
            convertView = view;
            view.setOnClickListener(new itemClickListener(position, view));
        }
        return convertView;
    }

    static public class ViewHolder {
        public TextView name;
        public ImageView img;
    }

    // 监听
    class itemClickListener implements View.OnClickListener {
        int postion;
        private ImageView view;

        public itemClickListener(int postion, ImageView view) {
            this.postion = postion;
            this.view=view;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.setClass(context, PhotoViewPagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 传参
            ArrayList<String> imageList = new ArrayList<String>();
            for (String str : listStr) {
                String temp = str;
                // Paths on the CDN host get the full-width suffix, relative paths get the bucket
                // prefix, and other absolute URLs are used unchanged.
                if (str.contains("qiniucdn.com")) {
                    temp = str + CbbConstants.SuffixWidth;
                } else if (!str.contains("http")) {
                    temp = CbbConstants.UpanBbsBucket + str;
                }
                imageList.add(temp);
            }

            ArrayList<String> smallList = new ArrayList<String>();
            for (String str : listStr) {
                String temp = str;
                if (str.contains("qiniucdn.com")) {
                    // Same rules as above, but CDN paths get the 160 suffix for the small-image
                    // list.
                    temp = temp + CbbConstants.Suffix160;
                } else if (!str.contains("http")) {
                    temp = CbbConstants.UpanBbsBucket + str;
                }
                smallList.add(temp);
            }

            int location[] = new int[4];// 记录位置
            // 此方法获取到的是getView的位置
            view.getLocationInWindow(location);
            
            // getLocationInWindow writes x into slot 0 and y into slot 1; the code swaps them, so
            // the viewer receives y first, minus the action bar height when there is a bar. For
            // example, x 40, y 300 and a 96-pixel bar give {204, 40, width, height}.
            int k = location[0];
            location[0] = location[1];
         
				if (context instanceof SherlockFragmentActivity) {
					if (((SherlockFragmentActivity)context).getSupportActionBar() != null) {
							location[0] = location[1]-((SherlockFragmentActivity)context).getSupportActionBar().getHeight();
					}
				}else if (((SherlockActivity)context).getSupportActionBar() != null) {
					location[0] = location[1]-((SherlockActivity)context).getSupportActionBar().getHeight();
				}
            location[1] = k;
            location[2] = view.getWidth();
            location[3] = view.getHeight();
            view.getDrawingCache();
           
            // Both the width and the height sent to the viewer are the computed square cell size,
            // not the view's measured size.
            bundle.putInt("bHeight", width);
            bundle.putInt("bWidth", width);
            bundle.putIntArray("location", location);
            bundle.putStringArrayList("data", imageList);
            bundle.putStringArrayList("dataSmall", smallList);
            bundle.putInt("index", postion);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

}
