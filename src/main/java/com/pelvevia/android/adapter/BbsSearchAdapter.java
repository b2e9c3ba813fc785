/*
 * Binds a list of BBsTopic posts to the rows of a search result list and reuses row views through
 * a ViewHolder kept in each row's tag. getView fills in the avatar, nickname, relative time and
 * brand image, plus the HTML content rendered with emoji and an optional leading essence icon. It
 * also fills in the counts and the image grid, and hides the bottom bar whenever a search text is
 * set. Clicks on the row, avatar and the praise, reply and share buttons go through
 * itemClickListener, and long presses go through ItemLongClickListener. Both act only once a
 * MyOnMenuClickListener has been given to setClickListener.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.user.UserInfoActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.MyGridView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 搜索结果列表adapter
 */
public class BbsSearchAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<BBsTopic> list;
	private Context context;
	private MyOnMenuClickListener clickListener;
	/**
	 * Starts as "", so rows keep the bottom bar until setSearchText supplies a non-empty value;
	 * null also counts as empty for TextUtils.isEmpty.
	 */
	private String searchText = "";
	private List<TextView> textView;

	/**
	 * The list is stored by reference, not copied, so changes the caller makes to it show up after
	 * notifyDataSetChanged.
	 */
	public BbsSearchAdapter(Context c, List<BBsTopic> bbsList) {
		this.context = c;
		this.list = bbsList;
		mInflater = LayoutInflater.from(context);
	}

	public void setClickListener(MyOnMenuClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * getItem returns null and getItemId returns 0, so callers get the topic through the listener
	 * callbacks, which carry it along with the position.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and findViewById run only for a new row; a recycled row brings back the holder
		// stored by setTag below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bbssearchlist_item, null);
			holder.header = (ImageView) convertView
					.findViewById(R.id.bbs_itemHeader);
			holder.name = (TextView) convertView.findViewById(R.id.bbs_itemName);
			holder.time = (TextView) convertView.findViewById(R.id.bbs_itemtime);
			holder.location = (TextView) convertView
					.findViewById(R.id.bbs_itemlocation);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_content);
			holder.replyCount = (TextView) convertView
					.findViewById(R.id.bbs_itemtReplyCount);
			holder.praiseCount = (TextView) convertView
					.findViewById(R.id.bbs_itemtPraiseCount);
			holder.contentGrid = (MyGridView) convertView
					.findViewById(R.id.item_picGrid);
			holder.praiseBtn = (LinearLayout) convertView
					.findViewById(R.id.bbs_itemtPraiseBtn);
			holder.replyBtn = (LinearLayout) convertView
					.findViewById(R.id.bbs_itemtReplyBtn);
			holder.sharedBtn = (LinearLayout) convertView
					.findViewById(R.id.bbs_itemtSharedCount);
			holder.isPraise = (ImageView) convertView
					.findViewById(R.id.bbs_itemisPraise);
			holder.bottomView = convertView.findViewById(R.id.bbs_itemBottom);
			holder.rightView = convertView.findViewById(R.id.bbs_itemRightView);
			holder.brandImage = (ImageView) convertView
					.findViewById(R.id.bbs_itemBrandImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String url = list.get(position).getUserHeadImage();
		ImageUtility.getHeadImage(url, holder.header);
		holder.name.setText(list.get(position).getUserNickname());

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String thisTime = df.format(new Date());
		Utility.getDataCalculate(list.get(position).getCreateTime(), thisTime);
		// The label comes from Utility.getDataCalculate, which compares the post's createTime with
		// the current time formatted above as yyyy-MM-dd HH:mm:ss.
		holder.time.setText(Utility.getDataCalculate(list.get(position)
				.getCreateTime(), thisTime));

		// With no brand image, the drawable is cleared so that a recycled row does not keep the
		// previous post's brand image.
		if (list.get(position).getCarBrandImage() != null) {
			ImageUtility.getBrandImageSmall(list.get(position)
					.getCarBrandImage(), holder.brandImage);
		} else {
			holder.brandImage.setImageDrawable(null);
		}

		String content = list.get(position).getContent();
		// The content is parsed as HTML and then passed through SmileUtils, which yields a
		// Spannable that the essence branch can add a span to.
		Spannable span = SmileUtils.getSmiledText(context, Html.fromHtml(content));
		if (list.get(position).isEssence()) {// 精华标记
			// Two characters are put before the content and then covered by the essence icon span
			// over 0..2, so the icon takes their place at the start of the text.
			content = "精华" + content;
			span = SmileUtils.getSmiledText(context, Html.fromHtml(content));
			span.setSpan(new ImageSpan(context, R.drawable.essence_icon), 0, 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// With a search text, rightView gets wrap_content params with a 10dp bottom margin and the
		// bottom bar is hidden; without one, only the bar's visibility is set back.
		if (!TextUtils.isEmpty(searchText)) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, Utility.dp2px(context, 10));
			holder.rightView.setLayoutParams(lp);
			holder.bottomView.setVisibility(View.GONE);

		} else {
			holder.bottomView.setVisibility(View.VISIBLE);
		}
		holder.content.setText(span);
		holder.location.setText("" + list.get(position).getAddress());
		// Concatenating with "" turns the numeric count into a String, so setText(CharSequence) is
		// used rather than the setText(int) overload, which reads its argument as a resource id.
		holder.praiseCount.setText("" + list.get(position).getPraiseCount());
		holder.replyCount.setText("" + list.get(position).getReplyCount());
		// isDelete is true only when a user is logged in and their id equals the post author's id;
		// with no user, both flags stay false.
		boolean isDelete = false;
		if (CbbConfig.user != null) {
			isDelete = (CbbConfig.user.getUserId() == list.get(position).getUserId()) ? true
					: false;
		}
		// isReport is true when the post is already marked reported or belongs to the logged-in
		// user; it reaches the callback through the long-press listener.
		boolean isReport = false;
		if (CbbConfig.user != null) {
			isReport = (list.get(position).isReport() || CbbConfig.user.getUserId() == list
					.get(position).getUserId()) ? true : false;
		}
		// The grid is hidden for a null or empty image list, yet a BbsGridAdapter is still built
		// below with that same list.
		if (list.get(position).getImages() == null
				|| list.get(position).getImages().size() == 0) {
			holder.contentGrid.setVisibility(View.GONE);
		} else {
			holder.contentGrid.setVisibility(View.VISIBLE);
		}

		holder.contentGrid.setAdapter(new BbsGridAdapter(context, list.get(
				position).getImages(), 1));
		if (list.get(position).isPraise()) {
			holder.isPraise.setImageResource(R.drawable.zan_click);
		} else {
			holder.isPraise.setImageResource(R.drawable.zan);
		}
		// New listeners are made on every bind so that a recycled view carries this row's position
		// and topic rather than those of the row it last showed.
		holder.praiseBtn.setOnClickListener(new itemClickListener(position, list
				.get(position)));
		holder.replyBtn.setOnClickListener(new itemClickListener(position, list
				.get(position)));
		holder.sharedBtn.setOnClickListener(new itemClickListener(position, list
				.get(position)));
		convertView.setOnClickListener(new itemClickListener(position, list
				.get(position)));
		convertView.setOnLongClickListener(new ItemLongClickListener(position,
				list.get(position), isDelete, isReport));
		holder.header.setOnClickListener(new itemClickListener(position, list
				.get(position)));
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row, which spares findViewById on every bind.
	 */
	static class ViewHolder {
		ImageView header;
		ImageView isPraise;
		ImageView brandImage;
		TextView name;
		TextView time;
		TextView location;
		TextView content;
		TextView replyCount;
		TextView praiseCount;
		LinearLayout praiseBtn;
		LinearLayout replyBtn;
		LinearLayout sharedBtn;
		MyGridView contentGrid;
		View bottomView;
		View rightView;

	}

	/**
	 * Dispatches on the id of the clicked view; the row root matches none of the cases and falls
	 * to onItemClick. The shown getView uses only the constructor that takes a topic.
	 */
	class itemClickListener implements View.OnClickListener {
		int position;
		boolean isDelete;
		BBsTopic topic;

		public itemClickListener(int position, boolean isDelete) {
			this.position = position;
			this.isDelete = isDelete;
		}

		public itemClickListener(int position, BBsTopic topic) {
			this.position = position;
			this.topic = topic;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Every case, including the avatar case that starts an activity by itself, runs only
			// when clickListener is set.
			if (clickListener != null) {
				switch (v.getId()) {
				case R.id.bbs_itemtPraiseBtn:
					clickListener.onMenuClick(topic, position,
							R.id.bbs_itemtPraiseBtn);
					break;
				case R.id.bbs_itemtReplyBtn:
					clickListener.onMenuClick(topic, position,
							R.id.bbs_itemtReplyBtn);
					break;
				case R.id.bbs_itemtSharedCount:
					clickListener.onMenuClick(topic, position,
							R.id.bbs_itemtSharedCount);
					break;
				case R.id.bbs_itemHeader:
					// The author id is read from the list at click time rather than from the
					// stored topic. The user's own avatar opens MainActivity with index 4; any
					// other avatar opens UserInfoActivity with the userId extra.
					long userId = list.get(position).getUserId();
					if (CbbConfig.user != null
							&& CbbConfig.user.getUserId() == userId) {
						intent.setClass(context, MainActivity.class);
						intent.putExtra("index", 4);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} else {
						intent.setClass(context, UserInfoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("userId", userId);
						context.startActivity(intent);
					}
					break;
				default:
					clickListener.onItemClick(position, topic);
					break;
				}
			}
		}
	}

	class ItemLongClickListener implements View.OnLongClickListener {
		int position;
		boolean isDel;
		boolean isReport;
		BBsTopic topic;

		public ItemLongClickListener(int position, BBsTopic topic,
				boolean isDel, boolean isReport) {
			this.position = position;
			this.topic = topic;
			this.isDel = isDel;
			this.isReport = isReport;
		}

		@Override
		public boolean onLongClick(View v) {
			if (clickListener != null) {
				clickListener.onItemLongClick(topic, position, isDel, isReport);
			}
			return true;
		}
	}

	/**
	 * whichMenu receives one of the three button view ids: praise, reply or share.
	 */
	public interface MyOnMenuClickListener {
		void onItemClick(int position, BBsTopic topic);

		void onMenuClick(BBsTopic topic, int position, int whichMenu);

		void onItemLongClick(BBsTopic topic, int postion, boolean isDel,
				boolean isReport);
	}
}
