/*
 * Shows Judgement entries as rows of author, update time and content. The list comes from the
 * constructor or setJudges, and the one-argument constructor starts it empty. getView inflates a
 * new row on every call and fills it from the item at that position.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Judgement;

import java.util.ArrayList;
import java.util.List;

public class JudgeAdapter extends BaseAdapter {
    
    private Context mContext = null;
    private List<Judgement> judges = null;
    
    public JudgeAdapter(Context c){
        mContext = c;
        judges = new ArrayList<Judgement>();
    }
    
    public JudgeAdapter(Context c, List<Judgement> js){
        mContext = c;
        judges = js;
    }
    
    /**
     * Replaces the list by reference; the list is not redrawn until the adapter is notified.
     */
    public void setJudges(List<Judgement> js){
        judges = js;
    }

    @Override
    public int getCount() {
        return judges.size();
    }

    @Override
    public Object getItem(int index) {
        return judges.get(index);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int positoin, View convertView, ViewGroup parent) {
        Judgement judgement = judges.get(positoin);
        convertView = LayoutInflater.from(mContext).inflate(R.layout.judge_item, null);
        TextView nickName = (TextView)convertView.findViewById(R.id.nickName);
        TextView judgeTime = (TextView)convertView.findViewById(R.id.judgeTime);
        TextView judgeContent = (TextView)convertView.findViewById(R.id.judgeContent);
        
        nickName.setText(judgement.getAuthor());
        // Every "T" in the updated stamp becomes a space, so a date-time joined by "T" shows as
        // the date, a space, then the time.
        judgeTime.setText(judgement.getUpdated().replace("T", " "));
        judgeContent.setText(judgement.getContent());
        
        return convertView;
    }
}
