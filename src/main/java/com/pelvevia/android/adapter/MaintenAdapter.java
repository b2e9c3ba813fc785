/*
 * Renders MainTenance records as a dated timeline: each row shows a padded day, a Chinese month
 * name, an optional year in Chinese numerals, smiley-parsed content and a nested
 * MaintenGridAdapter image grid. Each row is compared with its neighbours: the year appears on the
 * last row and where the next row's year differs, and a row dated the same day as the previous one
 * hides its date column and swaps the left connector for the right one. Row taps go to
 * MyItemCickListener with the row position.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.MainTenance;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.TouchInterceptGridView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MaintenAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<MainTenance> dataList;
    /**
     * Indexed by Calendar.MONTH, which counts from 0, so January maps to index 0.
     */
    String[] months = {"一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月",};
    MyItemCickListener cickListener;

    /**
     * Must be set before rows are tapped, since ClickListener calls it without a null check.
     */
    public void setCickListener(MyItemCickListener cickListener) {
        this.cickListener = cickListener;
    }

    public MaintenAdapter(Context c, List<MainTenance> dataList) {
        context = c;
        mInflater = LayoutInflater.from(context);
        this.dataList = dataList;
    }

    public int getCount() {
        return dataList.size();
    }

    public Object getItem(int position) {
        return this.dataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mainten_item, null);
            holder = new ViewHolder();
            holder.item = (LinearLayout) convertView.findViewById(R.id.mainten_item);
            holder.day = (TextView) convertView.findViewById(R.id.mainten_day);
            holder.month = (TextView) convertView.findViewById(R.id.mainten_month);
            holder.year = (TextView) convertView.findViewById(R.id.mainten_year);
            holder.content = (TextView) convertView.findViewById(R.id.mainten_content);
            holder.contentGrid = (TouchInterceptGridView) convertView.findViewById(R.id.mainten_pic);
            holder.timeView = convertView.findViewById(R.id.mainten_left);
            holder.line = (TextView) convertView.findViewById(R.id.mainten_line);
            holder.rLine = (TextView) convertView.findViewById(R.id.mainten_Rline);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Date date = Utility.stringToDate(dataList.get(position).getCreateTime());
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Pads the day to two digits, e.g. 5 becomes "05".
        DecimalFormat df = new DecimalFormat("00");
        // A new image grid adapter is created for the row's images on every bind.
        holder.contentGrid.setAdapter(new MaintenGridAdapter(context, dataList.get(position).getImages()));

        holder.day.setText(df.format(c.get(Calendar.DAY_OF_MONTH)));
        holder.month.setText(months[c.get(Calendar.MONTH)]);
        // Turns the year into Chinese numerals digit by digit, e.g. 2023 becomes "二零二三年".
        holder.year.setText(formatYear(String.valueOf(c.get(Calendar.YEAR) + "年")));
        // These defaults are restored on every bind because a recycled row may still hold the
        // states set by the neighbour checks below.
        holder.timeView.setVisibility(View.VISIBLE);
        holder.year.setVisibility(View.GONE);
        holder.rLine.setVisibility(View.GONE);
        holder.line.setVisibility(View.VISIBLE);


        Spannable span = SmileUtils.getSmiledText(context, dataList.get(position).getContent().toString());
        holder.content.setText(span);
        if (position == dataList.size() - 1) {
            holder.year.setVisibility(View.VISIBLE);
        }
        // Shows the year where the following row's year differs, e.g. a row dated 2023-01-02
        // followed by one dated 2022-12-30 shows its year.
        if (position != dataList.size() - 1) {
            Date nextDte = Utility.stringToDate(dataList.get(position + 1).getCreateTime());
            Calendar nextCalendar = Calendar.getInstance();
            nextCalendar.setTime(nextDte);
            int curryear = c.get(Calendar.YEAR);
            int nextYear = nextCalendar.get(Calendar.YEAR);
            if (curryear != nextYear) {
                holder.year.setVisibility(View.VISIBLE);
            }
        }
        if (position != 0) {
            Date lastDte = Utility.stringToDate(dataList.get(position - 1).getCreateTime());
            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTime(lastDte);
            // Same-day keys join year, 0-based month and day with no separator, e.g. 2023-02-05
            // gives "202315".
            String time = "" + c.get(Calendar.YEAR) + c.get(Calendar.MONTH) + c.get(Calendar.DAY_OF_MONTH);
            String lastTime = "" + lastCalendar.get(Calendar.YEAR) + lastCalendar.get(Calendar.MONTH) + lastCalendar.get(Calendar.DAY_OF_MONTH);
            if (lastTime.equals(time)) {
                holder.timeView.setVisibility(View.INVISIBLE);
                holder.line.setVisibility(View.GONE);
                holder.rLine.setVisibility(View.VISIBLE);
            }
        } else {
            // The first row has no row above, so its top connector is hidden.
            holder.line.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new ClickListener(position));
        return convertView;
    }

    private String formatYear(String year) {
        // Each regex replaces one digit everywhere; the "年" suffix passes through unchanged.
        year = year.replaceAll("[0]", "零");
        year = year.replaceAll("[1]", "一");
        year = year.replaceAll("[2]", "二");
        year = year.replaceAll("[3]", "三");
        year = year.replaceAll("[4]", "四");
        year = year.replaceAll("[5]", "五");
        year = year.replaceAll("[6]", "六");
        year = year.replaceAll("[7]", "七");
        year = year.replaceAll("[8]", "八");
        year = year.replaceAll("[9]", "九");

        return year;
    }

    class ClickListener implements View.OnClickListener {
        int position;

        public ClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            cickListener.click(position);
        }
    }

    static class ViewHolder {
        LinearLayout item;
        TextView day, month, year, content, line, rLine;
        TouchInterceptGridView contentGrid;
        View timeView;
    }

    public interface MyItemCickListener {
        public void click(int position);
    }

}
