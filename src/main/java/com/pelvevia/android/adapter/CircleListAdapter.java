/*
 * Lists CircleInfo entries, each showing the circle's name, an image loaded by URL and the title
 * of its first post. The last row is inflated from circle_item_ and all other rows from
 * circle_item.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.CircleInfo;
import com.pelvevia.android.utils.Utility;

import java.util.List;

public class CircleListAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private List<CircleInfo> mList = null;
	
	/**
	 * CircleListAdapter构造函数
	 * @param c
	 * @param l
	 */
	public CircleListAdapter(Context c, List<CircleInfo> l) {
		mContext = c;
		mList = l;
	}

	/**
	 * mList must be non-null, because the constructor stores it without a check.
	 */
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int i) {
		return mList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final CircleInfo circleInfo = mList.get(position);
		
		View view = null;
		
		// Only the final position gets the alternate layout; with 3 entries, position 2 uses
		// circle_item_ and positions 0 and 1 use circle_item.
		if ( position == mList.size() - 1 ) {
			view = LayoutInflater.from(mContext).inflate(R.layout.circle_item_, null);
		} else {
			view = LayoutInflater.from(mContext).inflate(R.layout.circle_item, null);
		}
		
		TextView cName = (TextView) view.findViewById(R.id.circleName);
		ImageView cPic = (ImageView) view.findViewById(R.id.circleImg);
		TextView lastTzTitle = (TextView) view.findViewById(R.id.lastTieziTitle);
		TextView lastTzTime = (TextView) view.findViewById(R.id.lastTieziTime);
		
		cName.setText(circleInfo.getCircleName());
		// Loads the head picture from its URL into the row's image view.
		Utility.getUrlImage(mContext, circleInfo.getHeadPic(), cPic);
		lastTzTitle.setText(circleInfo.getFirstTieZiTitle());
		return view;
	}
	
	class Holder {
	}
}
