/*
 * Binds a list of forum topics to list rows, showing the author's avatar, nickname, relative post
 * time, brand logo, emoji-rendered content, location, praise and reply counts and an image grid.
 * getView reuses rows through ViewHolder tags and, on every bind, attaches fresh click and
 * long-click listeners that carry the row's position and topic. Those listeners pass praise,
 * reply, share, row and long-press events to the MyOnMenuClickListener the owner sets, while
 * avatar taps open either the main screen or another user's profile directly. The logged-in user
 * in CbbConfig.user decides the delete and report flags, and a non-empty search text switches rows
 * to a compact layout.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.pelvevia.android.utils.view.AlignTextView;
import com.pelvevia.android.utils.view.MyGridView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 帖子首页
 */
public class BbsAdapter extends BaseAdapter {

    /**
     * Held by reference, so rows reflect changes the owner makes to this list once
     * notifyDataSetChanged is called; getCount reads its size directly, so it must not be null.
     */
    private List<BBsTopic> list;
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Empty means normal mode; any other value makes getView hide each row's bottom bar and hand
     * the text to the content view.
     */
    private String searchText = "";
    /**
     * Stays null until setClickListener is called; while null, every tap on a row, its buttons or
     * its avatar does nothing, and a long press is still consumed.
     */
    private MyOnMenuClickListener clickListener;
    private List<TextView> textView;// 带图片的TextView

    public void setClickListener(MyOnMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public BbsAdapter(Context context, List<BBsTopic> classList) {
        this.context = context;
        this.list = classList;
        mInflater = LayoutInflater.from(context);
    }

    public interface MyOnMenuClickListener {
        public void onMenuClick(BBsTopic topic, int position, int title);
        public void onItemClick(int position, BBsTopic topic);
        /**
         * isDel is true only for the current user's own topic; isReport is computed in getView
         * from the topic's report state and its author.
         */
        public void onItemLongClick(BBsTopic topic,int position,boolean isDel,boolean isReport);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null and getItemId always returns 0, so callers take topics from their
        // own list or from the listener arguments, not from these methods.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Inflates and looks up the views only for a new row; a recycled row reuses the holder
        // stored in its tag, so every field below must be reset on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bbslist_item, null);
            holder.header = (ImageView) convertView.findViewById(R.id.bbs_itemHeader);
            holder.name = (TextView) convertView.findViewById(R.id.bbs_itemName);
            holder.time = (TextView) convertView.findViewById(R.id.bbs_itemtime);
            holder.location = (TextView) convertView.findViewById(R.id.bbs_itemlocation);
            holder.content = (AlignTextView) convertView.findViewById(R.id.item_content);
            holder.replyCount = (TextView) convertView.findViewById(R.id.bbs_itemtReplyCount);
            holder.praiseCount = (TextView) convertView.findViewById(R.id.bbs_itemtPraiseCount);
            holder.contentGrid = (MyGridView) convertView.findViewById(R.id.item_picGrid);
            holder.praiseBtn = (LinearLayout) convertView.findViewById(R.id.bbs_itemtPraiseBtn);
            holder.replyBtn = (LinearLayout) convertView.findViewById(R.id.bbs_itemtReplyBtn);
            holder.sharedBtn = (LinearLayout) convertView.findViewById(R.id.bbs_itemtSharedCount);
            holder.isPraise = (ImageView) convertView.findViewById(R.id.bbs_itemisPraise);
            holder.bottomView = convertView.findViewById(R.id.bbs_itemBottom);
            holder.rightView = convertView.findViewById(R.id.bbs_itemRightView);
            holder.brandImage = (ImageView) convertView.findViewById(R.id.bbs_itemBrandImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 头像
        String url = list.get(position).getUserHeadImage();
        ImageUtility.getHeadImage(url, holder.header);
        // 昵称
        holder.name.setText(list.get(position).getUserNickname());
        // 时间
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The current time is formatted as yyyy-MM-dd HH:mm:ss and passed with the topic's
        // creation time to Utility.getDataCalculate, which produces the text shown.
        String thisTime = df.format(new Date());
        Utility.getDataCalculate(list.get(position).getCreateTime(), thisTime);
        holder.time.setText(Utility.getDataCalculate(list.get(position).getCreateTime(), thisTime));
        // 车标
        String brandImage = list.get(position).getCarBrandImage();
        // With no brand image the ImageView is cleared, so a recycled row shows no earlier
        // topic's logo.
        if (!TextUtils.isEmpty(brandImage)) {
            ImageUtility.getBrandImageSmall(brandImage, holder.brandImage);
        } else {
            holder.brandImage.setImageDrawable(null);
        }
        // The content is first converted with emoji spans; essence topics are converted again
        // below after the prefix is added.
        String content = list.get(position).getContent();
        Spannable span = null;
        span = SmileUtils.getSmiledText(context, content);
        // 精华
        if (list.get(position).isEssence()) {
            // 设置精华图片
            content = "[(jin)]" + content;
            // The prefix is added before conversion, and an ImageSpan with the essence icon is
            // then laid over characters 0 to 2 of the result.
            span = SmileUtils.getSmiledText(context, content);
            span.setSpan(new ImageSpan(context, R.drawable.essence_icon), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // 搜索
        if (TextUtils.isEmpty(searchText)) {
            holder.bottomView.setVisibility(View.VISIBLE);
        } else {
            // 有搜索词
            holder.content.setSearchText(searchText);
            // In search mode the right-hand view gets a 10dp bottom margin to make up for the
            // hidden bottom bar.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, Utility.dp2px(context, 10));
            holder.rightView.setLayoutParams(lp);
            holder.bottomView.setVisibility(View.GONE);
        }
        // 表情和搜索
        holder.content.setText(span);
        // 地点
        holder.location.setText(list.get(position).getAddress() + "");
        // 赞数目
        holder.praiseCount.setText(list.get(position).getPraiseCount() + "");
        // 回复数目
        holder.replyCount.setText(list.get(position).getReplyCount() + "");
        // 帖子删除的权限
        final boolean isDelete;
        if (CbbConfig.user != null) {
            // True only when a user is logged in and their id equals the topic's author id; for
            // example user 7 viewing a topic by user 7 gives true, and by user 9 gives false.
            isDelete = CbbConfig.user.getUserId() != list.get(position).getUserId() ? false : true;
        } else {
            isDelete = false;
        }
        boolean isReport;
        if (CbbConfig.user != null) {
            // With a user logged in this is false only when the topic is not yet reported and
            // belongs to someone else; it is true when the topic is already reported or is the
            // user's own.
            isReport = !list.get(position).isReport() && CbbConfig.user.getUserId() != list.get(position).getUserId() ? false : true;
        }else
            isReport = false;

        // imgGrid
        if (list.get(position).getImages() == null || list.get(position).getImages().size() == 0) {
            holder.contentGrid.setVisibility(View.GONE);
        } else {

            holder.contentGrid.setVisibility(View.VISIBLE);
        }
        // A new grid adapter is set on every bind, hidden or not, so a recycled row never shows an
        // earlier topic's images; BbsGridAdapter turns a null image list into an empty one.
        holder.contentGrid.setAdapter(new BbsGridAdapter(context, list.get(position).getImages(), 1));
        if (list.get(position).isPraise()) {
            holder.isPraise.setImageResource(R.drawable.zan_click);
        } else {
            holder.isPraise.setImageResource(R.drawable.zan);
        }
        /* 点击事件 */
        holder.praiseBtn.setOnClickListener(new itemClickListener(position, list.get(position)));
        holder.replyBtn.setOnClickListener(new itemClickListener(position, list.get(position)));
        holder.sharedBtn.setOnClickListener(new itemClickListener(position, list.get(position)));
        convertView.setOnClickListener(new itemClickListener(position, list.get(position)));
        convertView.setOnLongClickListener(new ItemLongClickListener(position, list.get(position),isDelete,isReport));
        holder.header.setOnClickListener(new itemClickListener(position, list.get(position)));
        return convertView;
    }

    static class ViewHolder {
        ImageView header;
        TextView name;
        TextView time;
        TextView location;
        AlignTextView content;
        TextView praiseCount;
        TextView replyCount; // 评论数
        LinearLayout praiseBtn;
        LinearLayout replyBtn;
        LinearLayout sharedBtn;
        MyGridView contentGrid;
        ImageView isPraise; // 是否被赞
        View bottomView;
        View rightView;
        ImageView brandImage;
    }

    // 监听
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
            // FLAG_ACTIVITY_NEW_TASK is needed when the adapter's context is not an Activity,
            // since Android rejects starting an activity from such a context without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (clickListener != null) {
                switch (v.getId()) {
                    case R.id.bbs_itemtPraiseBtn:
                        clickListener.onMenuClick(topic, position, R.id.bbs_itemtPraiseBtn);
                        break;
                    case R.id.bbs_itemtReplyBtn:
                        clickListener.onMenuClick(topic, position, R.id.bbs_itemtReplyBtn);
                        break;
                    case R.id.bbs_itemtSharedCount:
                        clickListener.onMenuClick(topic, position, R.id.bbs_itemtSharedCount);
                        break;
                    case R.id.bbs_itemHeader:
                        // The author id is read from the list at click time using the captured
                        // position rather than from the captured topic.
                        long userId = list.get(position).getUserId();
                        if (CbbConfig.user != null && CbbConfig.user.getUserId() == userId) {
                            // 如果是自己的 跳转到我的页面
                            Intent intent2 = new Intent();
                            intent2.setClass(context, MainActivity.class);
                            // Index 4 is the tab MainActivity is asked to show for the current
                            // user's own page.
                            intent2.putExtra("index", 4);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent2);
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setClass(context, UserInfoActivity.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.putExtra("userId", userId);
                            context.startActivity(intent2);
                        }
                        break;
                    default:
                        // Any other id, including the row itself, counts as an item click.
                        clickListener.onItemClick(position, topic);
                        break;
                }
            }
        }
    }

    // 长按监听
    class ItemLongClickListener implements View.OnLongClickListener {
        int position;
        BBsTopic topic;
        boolean isDel;
        boolean isReport;

        public ItemLongClickListener(int position, BBsTopic topic,boolean isDel,boolean isReport) {
            this.position = position;
            this.topic = topic;
            this.isDel = isDel;
            this.isReport = isReport;
        }

        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null) {
                clickListener.onItemLongClick(topic, position, isDel,isReport);
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
        }
    }

}
