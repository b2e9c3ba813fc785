/*
 * Shows Brand items in rows inflated from brand_child_item, each with an image loaded by URL and a
 * name, and passes the tapped Brand to a ChildClick callback. The list and the callback can both
 * be supplied after construction, and getCount reports 0 while the list is null.
 */
package com.pelvevia.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.utils.Utility;

import java.util.List;

public class ChildBrandAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<Brand> childList = null;
	private ChildClick childClick = null;
	
	/**
	 * ChildBrandAdapter构造函数
	 * @param c
	 */
	public ChildBrandAdapter(Context c) {
		// Leaves childList null, so the list shows no rows until setChildList is called and the
		// adapter is notified.
		mContext = c;
	}
	
	/**
	 * ChildBrandAdapter构造函数
	 * @param c
	 * @param list
	 */
	public ChildBrandAdapter(Context c, List<Brand> list) {
		mContext = c;
		childList = list;
	}
	
	public void setChildClick(ChildClick childClick) {
		this.childClick = childClick;
	}

	/**
	 * Does not notify, so the caller must call notifyDataSetChanged afterwards.
	 */
	public void setChildList(List<Brand> childList) {
		this.childList = childList;
	}

	/**
	 * getCount
	 * @return
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (childList != null) {
			count = childList.size();
		}
		return count;
	}
	
	/**
	 * getItem
	 * @param position
	 * @return
	 */
	@Override
	public Object getItem(int position) {
		// Throws if childList is still null.
		return childList.get(position);
	}
	
	@Override
	public long getItemId(int id) {
		return id;
	}
	
	/**
	 * getView
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	@Override
	@SuppressLint({"InflateParams", "ViewHolder"})
	public View getView(int position, View convertView, ViewGroup parent) {
		Brand br = childList.get(position);
		
		// convertView is ignored, so every call inflates a new row.
		View view = LayoutInflater.from(mContext).inflate(R.layout.brand_child_item, null);
		
		LinearLayout item = (LinearLayout) view.findViewById(R.id.childItem);
		ImageView icon = (ImageView) view.findViewById(R.id.pic);
		TextView name = (TextView) view.findViewById(R.id.name);
		
		// The Brand is stored on the row itself, and the click listener reads it back from the
		// clicked view rather than from position.
		item.setTag(br);
		Utility.getUrlImage(mContext, br.getImgName(), icon);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Brand b = (Brand) v.getTag();
				// setChildClick must have been called before any tap; otherwise childClick is null
				// here.
				childClick.handleOnItemClick(b);
			}
		});
		name.setText(br.getBrandName());

		return view;
	}
	
	/*
	 * 这是内部接口,子组件点击事件接口
	 */
	public interface ChildClick
	{
		void handleOnItemClick(Brand param);
	}

}
