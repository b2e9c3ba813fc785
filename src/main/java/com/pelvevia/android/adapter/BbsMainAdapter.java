/*
 * Binds forum section entries to list rows showing the section's name, description, notice text
 * and picture. getView reuses rows through ViewHolder tags, fills in the "[N]" placeholder in the
 * notice, and sends row taps to the MyBbsMainListClick set by the owner.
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
import com.pelvevia.android.entity.BBsType;
import com.pelvevia.android.utils.image.ImageUtility;

import java.util.List;

public class BbsMainAdapter extends BaseAdapter {

    private List<BBsType> dataList;
    private Context context;
    private LayoutInflater mInflater;
    private MyBbsMainListClick recordListClick;

    public void setDataList(List<BBsType> dataList) {
        this.dataList = dataList;
    }

    /**
     * Clears the list held by reference, which also empties the caller's list that was passed in
     * or set.
     */
    public void cleanData() {
        dataList.clear();
    }

    public void setRecordListClick(MyBbsMainListClick recordListClick) {
        this.recordListClick = recordListClick;
    }

    public interface MyBbsMainListClick {
        public void bbsMain(int positon, View view);
    }

    public BbsMainAdapter(Context context, List<BBsType> dataList) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public BBsType getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View v, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (v == null) {
            v = mInflater.inflate(R.layout.bbs_main_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.bbs_main_item_name);
            holder.content = (TextView) v.findViewById(R.id.bbs_main_item_content);
            holder.notice = (TextView) v.findViewById(R.id.bbs_main_item_notice);
            holder.pic = (ImageView) v.findViewById(R.id.bbs_main_item_pic);
            holder.line = v.findViewById(R.id.bbs_main_item_line);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The divider is reset on each bind so that a recycled row shows it only when it lands at
        // position 0.
        holder.line.setVisibility(View.GONE);
        if (i == 0) {
            holder.line.setVisibility(View.VISIBLE);
        }

        BBsType bBsType = getItem(i);
        holder.name.setText(bBsType.getBbsTypeName());
        holder.content.setText(bBsType.getDescription());
        String notice = bBsType.getMessage();
        if (!TextUtils.isEmpty(notice)) {
            // The placeholder is replaced with the section's topic count; for example "[N] topics"
            // with 12 topics becomes "12 topics". A null or empty message is shown as is.
            notice = notice.replace("[N]", bBsType.getBbsTopicNum() + "");
        }
        holder.notice.setText(notice);

        // The QiNiu image is used when present; otherwise the plain image field is passed to the
        // same loader.
        if (!TextUtils.isEmpty(bBsType.getQiNiuImage())) {
            ImageUtility.getBbsMainImage(bBsType.getQiNiuImage(), holder.pic);
        } else {
            ImageUtility.getBbsMainImage(bBsType.getImage(), holder.pic);
        }

        v.setOnClickListener(new MyClickListener(i, v));

        return v;
    }

    static class ViewHolder {
        TextView name;
        TextView content;
        TextView notice;
        ImageView pic;
        View line;
    }

    class MyClickListener implements View.OnClickListener {
        int positon;
        View view;

        public MyClickListener(int positon, View view) {
            this.positon = positon;
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // setRecordListClick must be called before any row is tapped, since a null listener
            // throws here.
            recordListClick.bbsMain(positon, view);
        }
    }
}
