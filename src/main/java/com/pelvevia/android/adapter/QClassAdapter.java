/*
 * Lists QClass entries as numbered rows showing text and a count. getView reuses recycled rows
 * through Holder and stores the current position in the container's tag. The click listener reads
 * that tag back and reports the position to the ItemClick given in the constructor. setListData
 * swaps the list by reference, and getCount and getItem then read the new list.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.QClass;

import java.util.List;

public class QClassAdapter extends BaseAdapter {
    
    private List<QClass> dataList = null;
    private Context mContext = null;
    
    public interface ItemClick{
        void handleOnClickItem(int position);
    }
    private ItemClick clickListener;
    
    public QClassAdapter(List<QClass> list, Context c, ItemClick ic){
        dataList = list;
        mContext = c;
        clickListener = ic;
    }
    
    public void setListData(List<QClass> list){
        dataList = list;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int index) {
        return dataList.get(index);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QClass qc = dataList.get(position);
        
        Holder mHolder;
        // A new row has its child views looked up once and cached in the row's tag; a recycled row
        // takes them from there.
        if(convertView == null){
            mHolder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.q_class_item, null);
            
            mHolder.item = (LinearLayout)convertView.findViewById(R.id.itemContainer);
            mHolder.no = (TextView)convertView.findViewById(R.id.no);
            mHolder.title = (TextView)convertView.findViewById(R.id.title);
            mHolder.count = (TextView)convertView.findViewById(R.id.count);
            
            convertView.setTag(mHolder);
        }else{
            mHolder = (Holder)convertView.getTag();
        }
        // 复用的view也要更新为当前位置
        mHolder.item.setTag(position);
        
        // Shows a 1-based number, e.g. position 0 shows "1"; position + 1 is evaluated before it
        // is joined with "".
        mHolder.no.setText(position+1 + "");
        mHolder.title.setText(qc.getText());
        mHolder.count.setText(qc.getCount() + "");
        
        // A new listener replaces the old one on each bind. It reads the position from the tag at
        // click time instead of capturing it, so it reports the position bound last.
        mHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.handleOnClickItem((Integer)v.getTag());
            }
        });
        return convertView;
    }
    
    /**
     * Caches one row's container and text views between binds.
     */
    private class Holder{
        LinearLayout item;
        TextView no;
        TextView title;
        TextView count;
    }
}
