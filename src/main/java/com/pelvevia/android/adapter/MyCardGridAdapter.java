/*
 * Grid adapter over UserCard entries, showing each card's name and a small picture, or a default
 * when the card has no image URL. Cells are inflated once and reused through a ViewHolder tag.
 * Taps go to the listener given through setClickListener, with the position and the tapped view.
 * Until a listener is set, taps do nothing.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.UserCard;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

/**
 * The user's saved cards (licence, insurance ...): picture and name; a tap opens the card.
 */
public class MyCardGridAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<UserCard> list;
	private MyClickListener clickListener;

	public interface MyClickListener {
		void myclck(int position, View v);
	}

	public MyCardGridAdapter(Context c, List<UserCard> list) {
		this.list = list;
		mInflater = LayoutInflater.from(c);
	}

	public void setClickListener(MyClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new cell is inflated and has its views looked up; a reused cell gets its holder
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_mycard, null);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.mycard_itemPic);
			holder.name = (TextView) convertView.findViewById(R.id.mycard_itemName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UserCard card = list.get(position);
		holder.name.setText(card.getName());
		// A null or empty image URL shows the default drawable, so a reused cell does not keep the
		// previous card's picture.
		if (TextUtils.isEmpty(card.getImage())) {
			holder.pic.setImageResource(R.drawable.ic_default);
		} else {
			ImageUtility.getCardImageSmaill(card.getImage(), holder.pic);
		}
		// Set on every bind so a recycled cell reports its current position; the cell view itself
		// is passed to the callback.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.myclck(position, v);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView pic;
		TextView name;
	}
}
