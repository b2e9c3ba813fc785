/*
 * Binds a list of Collection entries to list rows and lets a horizontal swipe reveal a per-row
 * delete button. getView inflates or reuses a row through ViewHolder, fills its icon, numbered
 * title, date and preview, then attaches a touch listener and a delete-button listener. The touch
 * listener times each press and measures horizontal travel. It shares downTime, downX and
 * curDel_btn across all rows, so pressing a new row hides the button revealed on another. Taps and
 * delete presses are reported by row position to the ColItemClickListener given to the
 * constructor.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Collection;

import java.util.ArrayList;
import java.util.List;

public class CollectionsAdapter extends BaseAdapter {
    private Context mContext = null;   // 上下文引用
    /**
     * Set on ACTION_DOWN by whichever row is touched; compared with upTime on ACTION_UP to tell a
     * tap from a swipe.
     */
    private long downTime;             // 手指按下的时间
    private long upTime;               // 手指抬起的时间
    private float downX;               // 手指按下时X坐标
    
    /**
     * Public and replaceable through setDataList; replacing it does not redraw the list by itself.
     * The constructor starts it empty, so getCount returns 0 before data arrives.
     */
    public List<Collection> dataList = null;

    public interface ColItemClickListener{
        void handleOnDelete(int position);
        void handleOnItemClick(int position);
    }
    private ColItemClickListener itemClick = null;
    
    /**
     * Delete button of the row pressed last; shared by all rows so one row's press can hide
     * another row's revealed button.
     */
    private Button curDel_btn = null;
    
    public void setDataList(List<Collection> dataList) {
        this.dataList = dataList;
    }
    
    public CollectionsAdapter(Context c, ColItemClickListener cicl){
        mContext = c;
        dataList = new ArrayList<Collection>();
        itemClick = cicl;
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
        Collection col = dataList.get(position);        
        ViewHolder viewHolder;
        // A new row has its child views looked up once and cached in its tag. A recycled row skips
        // the lookups and hides its delete button, so a button revealed for an earlier item does
        // not carry over to the new one.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.collection_item, null);
            // 初始化整个item的布局view
            viewHolder.colTitle = (TextView)convertView.findViewById(R.id.colTitle);
            viewHolder.colTime = (TextView)convertView.findViewById(R.id.colTime);
            viewHolder.colPreView = (TextView)convertView.findViewById(R.id.colPreView);
            viewHolder.colIcon = (ImageView)convertView.findViewById(R.id.colIcon);
            viewHolder.delBtn = (Button)convertView.findViewById(R.id.delBtn);
            viewHolder.delBtn.setTag(position);
            
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
            viewHolder.delBtn.setVisibility(View.GONE);
        }
        // 复用的view也要更新为当前位置
        viewHolder.position = position;
        
        if(col.getCollectType() == 0){
            viewHolder.colIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.problem));
        }
        else{
            viewHolder.colIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.problem));
        }
        // Titles are numbered from 1, e.g. position 0 with title "A" shows "1.A"; the + operators
        // run left to right, so position + 1 is added as a number before string concatenation.
        viewHolder.colTitle.setText(position + 1 + "." + col.getTitle());
        viewHolder.colTime.setText(col.getCollectDate());
        viewHolder.colPreView.setText(col.getContent());
        
        // 给单条收藏设置触摸监听
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The holder is read from the touched row's tag, so holder.position is the item
                // the recycled row shows now, not the position at bind time.
                ViewHolder holder = (ViewHolder) v.getTag();
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    downTime = System.currentTimeMillis();
                    downX = event.getX();
                    
                    // Pressing a different row hides the previously revealed button; then this
                    // row's button becomes the shared current one.
                    if(curDel_btn != null && curDel_btn != holder.delBtn){
                        curDel_btn.setVisibility(View.GONE);
                    }
                    curDel_btn = holder.delBtn;
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    upTime = System.currentTimeMillis();
                    float upX = event.getX();
                    // A release within 80 ms of the press counts as a tap, e.g. down at 1000 ms
                    // and up at 1050 ms. A tap hides a revealed delete button, or reports an item
                    // click if none is shown. Returning false leaves the event unconsumed.
                    if(upTime - downTime < 80){
                        if(curDel_btn.getVisibility() == View.VISIBLE){
                            curDel_btn.setVisibility(View.GONE);
                        }else 
                            itemClick.handleOnItemClick(holder.position);
                        return false;
                    }else {
                        // On a slower release, a leftward travel of more than 30 px reveals the
                        // button, e.g. downX 200 and upX 150 gives 50 > 30. A shorter or rightward
                        // move leaves it as it was.
                        if(downX - upX > 30){
                            curDel_btn.setVisibility(View.VISIBLE);
                        }
                    }
                }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    // Move events are left unconsumed; down events and slow releases fall through
                    // to return true.
                    return false;
                }
                return true;
            }
        });
        // A final copy for the anonymous listener. It reads holder1.position at click time, so it
        // reports the item the row currently shows.
        final ViewHolder holder1 = viewHolder;
        // 给单条收藏删除按钮设置监听
        viewHolder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick.handleOnDelete(holder1.position);
                // After the deletion is reported, the shared current button is hidden.
                curDel_btn.setVisibility(View.GONE);
            }
        });
        
        return convertView;
    }
    /**
     * Caches one row's child views and the position it was last bound to.
     */
    final class ViewHolder{
        ImageView colIcon;
        TextView colTitle;
        TextView colTime;
        TextView colPreView;
        Button delBtn;
        int position;
    }
}
