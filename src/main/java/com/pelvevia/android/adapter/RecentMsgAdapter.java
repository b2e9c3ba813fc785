/*
 * Shows recent conversations, each row with the sender's name, last message, time, unread count,
 * rounded head picture and online/offline indicator. getView inflates a new row per call and
 * formats the time according to how far the last message lies from now, as Utility.calculateDate
 * measures it. A click on the head picture passes the message's daren id to the
 * HeadImageClickListener. Head pictures are cached in the shared CbbConfig.headPicCache keyed by
 * daren id. On a miss, getHeadPic queues a Volley request on the shared CbbConfig.requestQueue,
 * and its response fills the cache and the row's ImageView.
 */
package com.pelvevia.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.RecentMsg;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;

import java.util.List;

public class RecentMsgAdapter extends BaseAdapter {
    private List<RecentMsg> mList;
    private Context mContext;
    private String curPicUrl = null;
    
    public interface HeadImageClickListener{
        void handleOnClickHeadImage(long drid);
    }
    private HeadImageClickListener mClickListener = null;
    
    public RecentMsgAdapter(Context context, List<RecentMsg> list, HeadImageClickListener h){
        mContext = context;
        mList = list;
        mClickListener = h;
    }
    
    /**
     * Swaps the list by reference; the view is not refreshed until the adapter is notified.
     */
    public void setDataList(List<RecentMsg> list){
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int index) {
        return mList.get(index);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    /**
     * Silences the lint warning that a row is inflated without reusing convertView, which this
     * method does on every call.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RecentMsg msg = mList.get(position); 
        View view = LayoutInflater.from(mContext).inflate(R.layout.recent_msg_item, null);
        
        Holder holder = new Holder();
        holder.name = (TextView)view.findViewById(R.id.msgNickName);
        holder.lastMsg = (TextView)view.findViewById(R.id.lastMsg);
        holder.headPic = (ImageView)view.findViewById(R.id.msgHeadPic);
        holder.state = (ImageView)view.findViewById(R.id.state);
        holder.msgNum = (TextView)view.findViewById(R.id.msgNum);
        holder.msgTime = (TextView)view.findViewById(R.id.msgTime);
        
        holder.headPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // msg is final and captured, so each row reports its own daren id.
                mClickListener.handleOnClickHeadImage(msg.getDarenId());
            }
        });
        
        holder.name.setText(msg.getSendMsgUserName());
        // If calculateDate gives more than 0 in "day" units between now and the last send time,
        // the stamp is shown without its last three characters. For a stamp ending ":45", that
        // drops the seconds.
        if(Utility.calculateDate(Utility.getStringDate(), msg.getLastSendMsgTime(), "day") > 0){
            holder.msgTime.setText(msg.getLastSendMsgTime().subSequence(0, msg.getLastSendMsgTime().length() - 3));
        }else{
            // Otherwise only the characters at indexes 11 to 15 are shown; for a stamp laid out as
            // date, space, HH:mm:ss, that is HH:mm.
            String tp = msg.getLastSendMsgTime().substring(11, 16);
            // A time starting with "00" gets that prefix replaced by "12", e.g. "00:15" becomes
            // "12:15"; other hours are shown unchanged.
            if(tp.indexOf("00") == 0){
                tp = tp.replaceFirst("00", "12");
            }
            holder.msgTime.setText(tp);
        }
        
        holder.lastMsg.setText(msg.getLastMsgText());
        int msgNum = msg.getUnReadMsgCount();
        // The badge is made visible only for a positive count; otherwise it keeps the visibility
        // set in the layout.
        if(msgNum > 0){
            holder.msgNum.setText(String.valueOf(msgNum));
            holder.msgNum.setVisibility(View.VISIBLE);
        }
            
        holder.isOnline = msg.isbOnline();

        // The key is the daren id as text, matching the key passed to getHeadPic and stored on
        // response.
        final String key = String.valueOf(msg.getDarenId());
        Drawable curHeadPic;
        if(CbbConfig.headPicCache.containsKey(key)){
            curHeadPic = CbbConfig.headPicCache.get(key);
            BitmapDrawable bd = (BitmapDrawable) curHeadPic;
            // Cached entries are the BitmapDrawables getHeadPic stores; each display rounds a new
            // copy with radius 12.
            holder.headPic.setImageBitmap(Utility.toRoundCorner(bd.getBitmap(),12));
            if(holder.isOnline){
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.online));
            }else{
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.offline));
            }
        }else{
            curPicUrl = msg.getSendMsgUserHeadPic();
            String size = "!80x80";
            // A head picture name without "http" gets the UserBucket prefix and "!80x80" suffix,
            // e.g. "b.png" becomes UserBucket + "b.png!80x80". A value containing "http" is
            // requested as given.
            if (!curPicUrl.contains("http")) {
                curPicUrl= CbbConstants.UserBucket + curPicUrl + size;                  
            }
            getHeadPic(mContext, curPicUrl, holder.headPic, String.valueOf(msg.getDarenId()));  
            if(holder.isOnline){
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.online));
            }else{
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.offline));
            }
        }
        return view;
    }
    
    /**
     * Requests the encoded URL and decodes it to at most 480×800 in ARGB_8888. The response caches
     * the raw bitmap under key and then shows a radius-12 rounded copy in iv. Errors are ignored,
     * so the row keeps its layout picture.
     */
    public void getHeadPic(Context mContext, String url, final ImageView iv, final String key){
        ImageRequest imgRequest = new ImageRequest(
            Utility.mEncodeUrl(url), 
            new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bmp) {
                    CbbConfig.headPicCache.put(key, new BitmapDrawable(bmp));
                    Bitmap bitmap = Utility.toRoundCorner(bmp, 12);
                    iv.setImageBitmap(bitmap);
                }
            }, 
            480, 
            800, 
            Bitmap.Config.ARGB_8888, 
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError ve) {
                    
                }
            });
        // The shared queue is created from the passed context on first use and reused by later
        // calls here.
        if(CbbConfig.requestQueue == null){
            CbbConfig.requestQueue = Volley.newRequestQueue(mContext);
        }
        CbbConfig.requestQueue.add(imgRequest);
    }
    
    private class Holder{
        TextView name;
        TextView lastMsg;
        TextView msgNum;
        ImageView headPic;
        ImageView state;
        boolean isOnline;
        TextView msgTime;
    }
}
