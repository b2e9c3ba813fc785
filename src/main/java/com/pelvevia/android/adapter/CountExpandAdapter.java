/*
 * Feeds an animated expandable list in which each group is a JSON string for a month and each
 * child list, keyed by group index, holds JSON strings for dated records. getGroup and getChild
 * parse those strings on every call and return null when data is missing or invalid; both view
 * methods then read "timeCode", "mileage", "preMileage" and "mileageCount" from the parsed
 * objects. Group views draw a timeline node whose month and year labels come from the group's
 * first child. When flag is set, errorMileage decides both the red month text and which child
 * radios are checked; otherwise the checkPosition string, set by tapping a radio, picks the
 * checked child. Delete taps go to the registered CountItemClickListener.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.AnimatedExpandableListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽取适配器 包括group和children
 *
 */
public class CountExpandAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    /**
     * Keyed by group index; a group with no entry reports 0 children in getRealChildrenCount and
     * null from getChild.
     */
    private Map<Integer, List<String>> childData; // 子节点
    private List<String> groupData; // 父节点
    private Context context;
    private LayoutInflater inflater;
    /**
     * Built as group index followed by child index with no separator, e.g. group 2, child 3 gives
     * "23"; an empty string matches no child.
     */
    private String checkPosition = ""; //选中项，groupPosition与childPosition直接拼接
    /**
     * Indexed by groupPosition % 2 for every group after the first, so group 1 gets the green
     * circle and group 2 the yellow one.
     */
    private int[] circleIcon = {R.drawable.count_yellowcircle, R.drawable.count_greencircle};
    private CountItemClickListener itemClickListener;
    private boolean flag;//是否是抽取页面
    /**
     * Compared with each child's "mileage" using strict greater-than, so a record exactly at the
     * threshold is not flagged.
     */
    private int errorMileage; //异常里程


    public CountExpandAdapter(Context context, List<String> groupData, Map<Integer, List<String>> childData) {
        this.childData = childData;
        this.groupData = groupData;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setItemClickListener(CountItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setMileage(int mileage) {
        this.errorMileage = mileage;
    }

    public void setGroupData(List<String> groupData) {
        this.groupData = groupData;
    }

    public void setChildData(Map<Integer, List<String>> childData) {
        this.childData = childData;
    }

    /**
     * Expects the same concatenated group-then-child format that the radio click listener writes.
     */
    public void setCheckPosition(String checkPosition) {
        this.checkPosition = checkPosition;
    }

    @Override
    public int getGroupCount() {
        return groupData.size();
    }

    @Override
    public JSONObject getGroup(int groupPosition) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(groupData.get(groupPosition));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        JSONObject jsonObject = null;
        try {
            // Returns null for a null map, a missing or empty group list, or a null entry; a
            // childPosition past the list size still throws from List.get.
            if (childData == null || childData.get(groupPosition) == null || childData.get(groupPosition).size() == 0 || childData.get(groupPosition).get(childPosition) == null) {
                return jsonObject;
            }
            jsonObject = new JSONObject(childData.get(groupPosition).get(childPosition));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child index is used, so children at the same index in different groups share an
        // id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.count_groupitem_item, null);
            holder = new GroupViewHolder();
            holder.line = (TextView) convertView.findViewById(R.id.count_line);
            holder.year = (TextView) convertView.findViewById(R.id.count_year);
            holder.mileage = (TextView) convertView.findViewById(R.id.count_mileage);
            holder.time = (TextView) convertView.findViewById(R.id.count_time);
            holder.month = (TextView) convertView.findViewById(R.id.count_month);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        LinearLayout.LayoutParams layoutParams = null;
        // The first group is the highlighted current node: an 80dp circle with 12dp text, the time
        // label shown and the connector line hidden; later groups use a 50dp circle with 8dp text.
        if (groupPosition == 0) {
            holder.time.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.INVISIBLE);
            layoutParams = new LinearLayout.LayoutParams(Utility.dp2px(context, 80), Utility.dp2px(context, 80));
            // dp2px converts first and COMPLEX_UNIT_PX applies that pixel value directly, so the
            // size is not scaled a second time.
            holder.month.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utility.dp2px(context, 12));
            holder.month.setBackgroundResource(R.drawable.count_nowcircle);
        } else {
            holder.time.setVisibility(View.GONE);
            holder.line.setVisibility(View.VISIBLE);
            layoutParams = new LinearLayout.LayoutParams(Utility.dp2px(context, 50), Utility.dp2px(context, 50));
            holder.month.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utility.dp2px(context, 8));
            holder.month.setBackgroundResource(circleIcon[(groupPosition % 2)]);
        }
        holder.month.setLayoutParams(layoutParams);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        boolean isShowError = false;
        //判断是否是异常里程
        if (flag) {
            for (int i = 0; i < getChildrenCount(groupPosition); i++) {
                JSONObject object = getChild(groupPosition, i);
                if (object != null) {
                    int mileage = object.optInt("mileage");
                    if (mileage > errorMileage) {
                        isShowError = true;
                        break;
                    }
                }
            }
            if (isShowError) {
                holder.month.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                holder.month.setTextColor(context.getResources().getColor(R.color.black_4C4C4C));
            }
        }

        // Month and year come only from the first child's "timeCode" in yyyyMMdd form; a group
        // with no first child keeps whatever the recycled view already showed.
        if (getChild(groupPosition, 0) != null) {
            String time = getChild(groupPosition, 0).optString("timeCode");
            Date date = null;
            try {
                date = sdf.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            int year = c.get(Calendar.YEAR);
            int mouth = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // This also makes the time label visible on groups after the first, overriding the
            // GONE set above whenever the group has a first child and a nonzero mileageCount.
            holder.time.setText("本月行驶里程");
            int monthlyMile = getGroup(groupPosition).optInt("mileageCount");
            holder.mileage.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.VISIBLE);
            // A month total of 0 hides both the mileage and its caption; any other value shows
            // them, e.g. 350 shows "350km".
            if (monthlyMile == 0) {
                holder.mileage.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
            }
            holder.mileage.setText(monthlyMile + "km");
            holder.month.setText(mouth + "月");
            holder.year.setText(year + "");
            // The year stays hidden on group 0 and is shown on a later group only when the
            // previous group's first record has a different year, e.g. group 3 dated 20230105
            // after group 2 dated 20221210 shows "2023".
            holder.year.setVisibility(View.INVISIBLE);
            if (groupPosition != 0 && getChild(groupPosition - 1, 0) != null) {
                String t = getChild(groupPosition - 1, 0).optString("timeCode");
                Date date1 = null;
                try {
                    date1 = sdf.parse(t);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.setTime(date1);
                int y = c.get(Calendar.YEAR);
                if (y != year) {
                    holder.year.setVisibility(View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    static class GroupViewHolder {
        TextView line, year, mileage, time, month;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable.
        return true;
    }

    @Override
    public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final JSONObject itemData = getChild(groupPosition, childPosition);
        ChildViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.count_childitem, null);
            holder = new ChildViewHolder();
            holder.mileage = (TextView) convertView.findViewById(R.id.count_itemMileage);
            holder.time = (TextView) convertView.findViewById(R.id.count_itemTime);
            holder.del = (TextView) convertView.findViewById(R.id.count_itemDel);
            holder.radio = (RadioButton) convertView.findViewById(R.id.count_itemCheck);
            holder.notice = (TextView) convertView.findViewById(R.id.count_notice);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // Reset to INVISIBLE first because recycled rows may carry the VISIBLE state; only the
        // first child of each group shows the notice.
        holder.notice.setVisibility(View.INVISIBLE);
        if (childPosition == 0) {
            holder.notice.setVisibility(View.VISIBLE);
        }
        // Storing the tapped position and calling notifyDataSetChanged redraws every visible
        // child, so the previously checked radio is cleared.
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPosition = "" + groupPosition + childPosition;
                notifyDataSetChanged();
            }
        });
        boolean check = checkPosition.equals("" + groupPosition + "" + childPosition);

        int mileage = itemData.optInt("mileage");
        int preMileage = itemData.optInt("preMileage");

        System.out.println(mileage + "--" + errorMileage);
        // In flag mode checkPosition is ignored and a child is checked exactly when its mileage
        // exceeds errorMileage, e.g. 520 against a threshold of 500 is checked.
        if (flag) {
            if (mileage > errorMileage) {
                check = true;
            }else{
                check = false;
            }
        }
        holder.radio.setChecked(check);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String time = itemData.optString("timeCode");
        Date date = null;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int mouth = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Month and day are printed without padding, e.g. timeCode 20230105 gives "1/5".
        holder.time.setText(mouth + "/" + day);
        // The shown distance is the difference between the two readings, e.g. mileage 12500 and
        // preMileage 12380 give "120km"; a missing field reads as 0.
        holder.mileage.setText((mileage - preMileage) + "km");

        holder.del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setItemClickListener must be
                // called before any delete tap.
                itemClickListener.countItemClick(groupPosition, childPosition);
            }
        });
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Unlike getChild, this reads childData without a null check, so the map itself must be
        // set.
        return childData.get(groupPosition) != null ? childData.get(groupPosition).size() : 0;

    }

    static class ChildViewHolder {
        TextView mileage, time, del, notice;
        RadioButton radio;

    }

    public interface CountItemClickListener {
        public void countItemClick(int groupPosition, int childPosition);
    }

}
