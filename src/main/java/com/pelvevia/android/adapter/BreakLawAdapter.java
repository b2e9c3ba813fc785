/*
 * Binds a list of BreakLawItem records to list view rows, each row built from the break_law_item
 * layout. getView reuses a recycled row by reading its cached Holder from the view tag, so the
 * findViewById lookups run only once per row view.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.BreakLawItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 违章列表适配器
 *
 */
public class BreakLawAdapter extends BaseAdapter {

	private List<BreakLawItem> dataList = null;
	private Context mContext = null;
	
	/**
	 * A null list is replaced by an empty ArrayList, so getCount returns 0 instead of failing. A
	 * non-null list is kept by reference and is not copied.
	 */
	public BreakLawAdapter(Context c,List<BreakLawItem> list) {
		dataList = (list == null ? new ArrayList<BreakLawItem>() : list);
		mContext = c;
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int index) {
		return dataList.get(index);
	}

	public long getItemId(int index) {
		// The position doubles as the row id, so an id follows the position rather than the item.
		return index;
	}

	public View getView(int i, View v, ViewGroup parent) {
		Holder mHolder;
		if(v == null){
			mHolder = new Holder();
			v = LayoutInflater.from(mContext).inflate(R.layout.break_law_item, null);
			mHolder.road = (TextView) v.findViewById(R.id.road);
			mHolder.lawName = (TextView) v.findViewById(R.id.lawName);
			mHolder.time = (TextView) v.findViewById(R.id.time);
			mHolder.rmb = (TextView) v.findViewById(R.id.rmb);
			mHolder.points = (TextView) v.findViewById(R.id.points);
			v.setTag(mHolder);
		}else{
			mHolder = (Holder) v.getTag();
		}
		BreakLawItem bli = dataList.get(i);
		mHolder.road.setText(bli.getCityViolationRoad());
		mHolder.lawName.setText(bli.getRegulationName());
		mHolder.time.setText(bli.getViolationTime());
		// The fine amount and the points are shown as text with a leading minus sign. For example,
		// a fine of 200 displays as "-200".
		mHolder.rmb.setText("-"+bli.getFineAmount());
		mHolder.points.setText("-"+bli.getPorint());
		return v;
	}
	
	private class Holder{
		TextView road,lawName,time,rmb,points;
	}

}
