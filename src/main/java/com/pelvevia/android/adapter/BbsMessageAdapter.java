/*
 * Binds a list of BBsReply posts to rows that show the poster's avatar, name, optional car brand
 * image, relative time, emoji-rendered text, a grid of attached images, a praise count and a
 * nested list of replies. getView builds a ViewHolder once per inflated row and rebinds every
 * field on each call. Each bind creates fresh grid and reply adapters, plus listeners that capture
 * the row's position and ids. Praise-menu taps, reply-button taps and row long presses go to the
 * ItemClickListener given to setCickListener, so it must be set before rows are touched. Taps
 * inside the nested reply lists go to the listener given to setReplyItemClickListener.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.BBsReply;
import com.pelvevia.android.entity.Images;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.user.UserInfoActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.ListViewForScrollView;
import com.pelvevia.android.utils.view.MyGridView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BbsMessageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * When false, each row's reply button is hidden and no listener is attached to it.
	 */
	private boolean isShowReply;
	private List<BBsReply> list;
	private BbsReplyItemAdapter.ReplyItemClickListener replyItemClickListener;
	private LayoutInflater mInflater;
	private ItemClickListener cickListener;
	/**
	 * Poster id that turns on the isLandlord icon; it stays 0 until setUserId is called.
	 */
	private long userId;

	public void setCickListener(ItemClickListener cickListener) {
		this.cickListener = cickListener;
	}

	/**
	 * onMyCick receives the tapped view, the row position, and the row's poster and reply ids; for
	 * a praise tap it also gets the whole reply list, for a reply tap null.
	 */
	public interface ItemClickListener {
		void onMyCick(View v, int position, long userId, long replayId,
				List<BBsReply> bbsReplyList);

		void onItemLongClick(int position);
	}

	public BbsMessageAdapter(Context c, List<BBsReply> bbsList,
			boolean isShowReply) {
		context = c;
		list = bbsList;
		this.isShowReply = isShowReply;
		mInflater = LayoutInflater.from(context);
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setReplyItemClickListener(
			BbsReplyItemAdapter.ReplyItemClickListener replyItemClickListener) {
		this.replyItemClickListener = replyItemClickListener;
	}

	public int getCount() {
		return list.size();
	}

	/**
	 * getItem always returns null and getItemId always returns 0, so callers read row data from
	 * their own list by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position == list.size() ? 1 : 0;
	}

	/**
	 * Two types match the two values getItemViewType can return, so the list keeps a separate
	 * recycle pool for each.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	static class ViewHolder {
		ImageView header;
		ImageView brandImage;
		TextView name;
		TextView content;
		TextView praiseCount;
		TextView replyCount;
		TextView time;
		MyGridView contentGrid;
		LinearLayout itemMenu;
		LinearLayout itemReply;
		ImageView isPraise;
		ImageView isLandlord;
		ListViewForScrollView itemList;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		// A row is inflated only when nothing can be recycled; its holder caches the child views
		// in the tag so later binds skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:// 消息内容
				convertView = mInflater.inflate(R.layout.bbs_messageitem, null);
				holder.header = (ImageView) convertView
						.findViewById(R.id.bbs_messagepic);
				holder.name = (TextView) convertView
						.findViewById(R.id.bbs_messageName);
				holder.content = (TextView) convertView
						.findViewById(R.id.bbs_messageContent);
				holder.contentGrid = (MyGridView) convertView
						.findViewById(R.id.bbs_messageGrid);
				holder.praiseCount = (TextView) convertView
						.findViewById(R.id.bbs_messageitemPraise);
				holder.time = (TextView) convertView
						.findViewById(R.id.bbs_messageTime);
				holder.itemMenu = (LinearLayout) convertView
						.findViewById(R.id.bbs_messageitemMenu);
				holder.isPraise = (ImageView) convertView
						.findViewById(R.id.bbs_messageitemisPraise);
				holder.isLandlord = (ImageView) convertView
						.findViewById(R.id.bbs_messageLandlord);
				holder.itemReply = (LinearLayout) convertView
						.findViewById(R.id.bbs_messagetItemReplyBtn);
				holder.replyCount = (TextView) convertView
						.findViewById(R.id.bbs_messagetReplyCount);
				holder.itemList = (ListViewForScrollView) convertView
						.findViewById(R.id.bbs_messageItemList);
				holder.brandImage = (ImageView) convertView
						.findViewById(R.id.bbs_messageBrandImage);
				break;
			case 1:
				// A type 1 row is a bare TextView, and the holder stored in its tag stays empty.
				convertView = new TextView(context);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		switch (type) {
		case 0:
			// A null image list becomes an empty one, so the grid adapter always gets a list and
			// the grid is hidden below.
			List<Images> imageList = list.get(position).getImages();
			if (imageList == null) {
				imageList = new ArrayList<Images>();
			}
			// A new grid adapter is made on every bind, so a recycled grid always shows this row's
			// images.
			BbsGridAdapter adapter = new BbsGridAdapter(context, imageList, 2);
			adapter.setReply(true);
			holder.contentGrid.setAdapter(adapter);
			if (imageList.size() == 0) {
				holder.contentGrid.setVisibility(View.GONE);
			} else {
				holder.contentGrid.setVisibility(View.VISIBLE);
			}
			String brandImage = list.get(position).getCarBrandImage();
			// With no brand image the ImageView is cleared, so a recycled row does not show
			// the previous row's brand.
			if (!TextUtils.isEmpty(brandImage)) {
				ImageUtility.getBrandImageSmall(brandImage, holder.brandImage);
			} else {
				holder.brandImage.setImageDrawable(null);
			}
			// The current time in this pattern and the post's creation time go to
			// Utility.getDataCalculate; its result becomes the time label.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String thisTime = df.format(new Date());
			Utility.getDataCalculate(list.get(position).getCreateTime(),
					thisTime);
			holder.time.setText(Utility.getDataCalculate(
					list.get(position).getCreateTime(), thisTime));
			// Nickname, content and the reply list must be non-null here, because toString and
			// size are called on them directly.
			holder.name.setText(list.get(position).getUserNickname().toString());
			Spannable span = SmileUtils.getSmiledText(context,
					list.get(position).getContent().toString());
			holder.content.setText(span);
			holder.praiseCount.setText("" + list.get(position).getPraiseCount());
			holder.replyCount.setText(""
					+ list.get(position).getBbsReplyList().size());
			// The icon is set in both branches so that a recycled row never keeps another post's
			// praise state.
			if (list.get(position).isPraise()) {
				holder.isPraise.setImageResource(R.drawable.zan_click);
			} else {
				holder.isPraise.setImageResource(R.drawable.zan);
			}
			if (isShowReply) {
				holder.itemReply.setVisibility(View.VISIBLE);
				holder.itemReply.setOnClickListener(new MyClickListener(
						position, holder.itemReply, list.get(position)
								.getUserId(), list.get(position).getReplyId(),
						list));
			} else {
				holder.itemReply.setVisibility(View.GONE);
			}
			// The praise menu always gets a listener; MyClickListener decides whether the tap
			// reaches the callback.
			holder.itemMenu.setOnClickListener(new MyClickListener(position,
					holder.itemMenu, list.get(position).getUserId(), list.get(
							position).getReplyId(), list));
			if (TextUtils.isEmpty(list.get(position).getContent())) {
				holder.content.setVisibility(View.GONE);
			} else {
				holder.content.setVisibility(View.VISIBLE);
			}
			// The icon is hidden first and shown only when the post's user id equals the id from
			// setUserId, which resets recycled rows.
			holder.isLandlord.setVisibility(View.GONE);
			if (userId == list.get(position).getUserId()) {
				holder.isLandlord.setVisibility(View.VISIBLE);
			}
			String url =list.get(position).getUserHeadImage();
			ImageUtility.getHeadImage(url, holder.header);
			convertView.setOnLongClickListener(new ItemLongClickListener(
					position));
			holder.header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long userId = list.get(position).getUserId();
					// Tapping the signed-in user's own avatar opens MainActivity with index 4; any
					// other avatar opens UserInfoActivity with that user's id.
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context is not an
					// Activity.
					if (CbbConfig.user != null
							&& CbbConfig.user.getUserId() == userId) {
						Intent intent = new Intent();
						intent.setClass(context, MainActivity.class);
						intent.putExtra("index", 4);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(context, UserInfoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("userId", userId);
						context.startActivity(intent);
					}
				}
			});
			// The nested reply list gets its own adapter on each bind, wired to the listener from
			// setReplyItemClickListener.
			BbsReplyItemAdapter itemAdapter = new BbsReplyItemAdapter(context,
					list.get(position).getBbsReplyList());
			itemAdapter.setItemClickListener(replyItemClickListener);
			holder.itemList.setAdapter(itemAdapter);
			break;
		case 1:
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * Forwards the row position on a long press and returns true to consume the event, so no click
	 * follows it.
	 */
	class ItemLongClickListener implements View.OnLongClickListener {
		int position;

		public ItemLongClickListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			cickListener.onItemLongClick(position);
			return true;
		}
	}

	/**
	 * Keeps the values captured at bind time. It switches on the stored view's id rather than the
	 * tapped one; each instance is attached to exactly one view, so they are the same view.
	 */
	class MyClickListener implements View.OnClickListener {
		int position;
		View view;
		long userId;
		long replyId;
		List<BBsReply> bbsReplies;

		public MyClickListener(int position, View view, long userId,
				long replyId, List<BBsReply> bbsReplies) {
			this.position = position;
			this.view = view;
			this.userId = userId;
			this.replyId = replyId;
			this.bbsReplies = bbsReplies;
		}

		@Override
		public void onClick(View v) {
			switch (view.getId()) {
			case R.id.bbs_messageitemMenu:
				// A post already praised gets a toast refusing a second praise, and the callback
				// is not called.
				if (list.get(position).isPraise()) {
					Toast.makeText(context, "你已经点过赞了,不能重复点赞!", Toast.LENGTH_SHORT)
							.show();
				} else {
					cickListener.onMyCick(view, position, userId, replyId,
							bbsReplies);
				}
				break;
			case R.id.bbs_messagetItemReplyBtn:
				cickListener.onMyCick(view, position, userId, replyId, null);
				break;
			default:
				break;
			}

		}
	}
}
