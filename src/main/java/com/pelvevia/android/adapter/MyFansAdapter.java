/*
 * Lists Fans entries with avatar, nickname and a follow button whose label depends on the isFans
 * mode fixed at construction. The same click listener serves the button and the whole row. The
 * MyFansListClick callback tells them apart by the view it receives. When no callback is set, taps
 * are ignored.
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
import com.pelvevia.android.entity.Fans;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

/**
 * My fans (isFans) or the users I follow. The row button follows or unfollows: on the fans page
 * it shows whether I follow back (isEach), on the follows page whether I still follow
 * (isAttention).
 */
public class MyFansAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Fans> list;
	private boolean isFans;
	private MyFansListClick listClick;

	public interface MyFansListClick {
		/** view is the follow button (fans_itemBtn) or the row. */
		void onFansItemClick(int position, View view);
	}

	public MyFansAdapter(Context c, List<Fans> list, boolean isFans) {
		this.list = list;
		this.isFans = isFans;
		mInflater = LayoutInflater.from(c);
	}

	public void setListClick(MyFansListClick listClick) {
		this.listClick = listClick;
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_fans, null);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.fans_itemHead);
			holder.name = (TextView) convertView.findViewById(R.id.fans_itemName);
			holder.btn = (TextView) convertView.findViewById(R.id.fans_itemBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Fans fans = list.get(position);
		// A null or empty head image URL falls back to the default user picture, replacing any
		// picture left on a reused row.
		if (TextUtils.isEmpty(fans.getUserHeadImage())) {
			holder.head.setImageResource(R.drawable.user_default);
		} else {
			ImageUtility.getHeadImage(fans.getUserHeadImage(), holder.head);
		}
		holder.name.setText(fans.getUserNickname());
		// On the fans page the label follows isEach, otherwise isAttention. For example, a fan
		// with isEach true shows 相互关注, a followed user with isAttention true shows 取消关注, and
		// either one false shows +关注.
		boolean followed = isFans ? fans.isEach() : fans.isAttention();
		if (isFans) {
			holder.btn.setText(followed ? "相互关注" : "+关注");
		} else {
			holder.btn.setText(followed ? "取消关注" : "+关注");
		}
		// One listener is made per bind and shared by the button and the row. It captures the
		// position, so a recycled row reports its current one.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listClick != null) {
					listClick.onFansItemClick(position, v);
				}
			}
		};
		holder.btn.setOnClickListener(click);
		convertView.setOnClickListener(click);
		return convertView;
	}

	static class ViewHolder {
		ImageView head;
		TextView name;
		TextView btn;
	}
}
