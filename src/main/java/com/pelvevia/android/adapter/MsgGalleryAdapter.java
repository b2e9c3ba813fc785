package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pelvevia.android.R;

/**
 * The banner pictures of the circle home page. The gallery advances one item at a time for
 * ever, so the count is unbounded and positions wrap onto the pictures.
 */
public class MsgGalleryAdapter extends BaseAdapter {

	private static final int[] PICTURES = { R.drawable.home_pic, R.drawable.car_picdefault,
			R.drawable.mybobo_default };

	private Context mContext;

	public MsgGalleryAdapter(Context c) {
		this.mContext = c;
	}

	@Override
	public int getCount() {
		// The count never runs out, so the gallery can keep advancing. Each position wraps onto
		// the three pictures: position 7 gives 7 % 3 = 1, the second picture.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return PICTURES[position % PICTURES.length];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(mContext);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Layout params and scale type are set only on a new view. A recycled view keeps them,
			// and only its image changes.
			iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));
		}
		iv.setImageResource(PICTURES[position % PICTURES.length]);
		return iv;
	}
}
