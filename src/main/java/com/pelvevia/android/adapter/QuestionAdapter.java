/*
 * Shows a list of strings, one per row, reusing the inflated row and looking up its text view on
 * every bind. The first string is drawn in a lighter grey than the rest.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;

import java.util.List;

/**
 * Plain text lines of the question screen. Line 0 is the heading (the prompt, or the question
 * of a shown answer) and is drawn as such.
 */
public class QuestionAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> dataList;

	public QuestionAdapter(Context c, List<String> list) {
		this.dataList = list;
		mInflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_question, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.question_itemText);
		text.setText(dataList.get(position));
		// Both branches set a colour because a recycled row that once showed position 0 would
		// otherwise keep the lighter grey.
		if (position == 0) {
			text.setTextColor(Color.parseColor("#888888"));
		} else {
			text.setTextColor(Color.parseColor("#333333"));
		}
		return convertView;
	}
}
