/*
 * Shows a list of User rows, each with a nickname, a rounded head picture and an online/offline
 * indicator. getView inflates a new row on every call and passes the user's id to the
 * DRHeadPicClick listener when the head picture is clicked. Head pictures are looked up by user id
 * in the shared CbbConfig.headPicCache. On a miss, getHeadPic queues a Volley ImageRequest on the
 * shared CbbConfig.requestQueue. Its response stores the bitmap in that cache and sets it on the
 * row's ImageView, so later binds for the same user take the cached path.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;

import java.util.List;

public class DarenAdapter extends BaseAdapter {
    /**
     * Held by reference from the constructor; getCount and getItem read it directly.
     */
    private List<User> mList;
    private Context mContext;
    /**
     * Holds the URL built in the current getView call; each cache miss overwrites it.
     */
    private String curPicUrl = null;
    
    public interface DRHeadPicClick{
        void handleOnClickItem(long darenId);
    }
    private DRHeadPicClick clickListener = null;
    
    public DarenAdapter(Context context, List<User> list, DRHeadPicClick listener){
        mContext = context;
        mList = list;
        clickListener = listener;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final User daren = (User) mList.get(position);
        // Each call inflates a new row, and convertView is not reused.
        View view = LayoutInflater.from(mContext).inflate(R.layout.daren_item, null);
        
        Holder holder = new Holder();
        holder.item = (LinearLayout)view.findViewById(R.id.drItem);
        holder.name = (TextView)view.findViewById(R.id.drNickName);
        holder.headPic = (ImageView)view.findViewById(R.id.darenHeadPic);
        holder.state = (ImageView)view.findViewById(R.id.state);
        
        holder.headPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // daren is final and captured, so each row's click reports its own user's id.
                clickListener.handleOnClickItem(daren.getUserId());
            }
        });
        
        holder.name.setText(daren.getUserName());
        holder.isOnline = daren.isbOnline();

        // The cache key is the user id as decimal text, the same key passed to getHeadPic and
        // stored there on response.
        final String key = String.valueOf(daren.getUserId());
        Drawable curHeadPic;
        if(CbbConfig.headPicCache.containsKey(key)){
            curHeadPic = CbbConfig.headPicCache.get(key);
            BitmapDrawable bd = (BitmapDrawable) curHeadPic;
            // The cast holds for entries getHeadPic stores, which are BitmapDrawables. The bitmap
            // is rounded with radius 12 on every display, not once when it is cached.
            holder.headPic.setImageBitmap(Utility.toRoundCorner(bd.getBitmap(),12));
            if(holder.isOnline){
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.online));
            }else{
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.offline));
            }
        }else{
            curPicUrl = daren.getHeadImage();
            String size = "!80x80";
            // A head image name that does not contain "http" gets the CbbConstants.UserBucket
            // prefix and the "!80x80" suffix, e.g. "a.jpg" becomes UserBucket + "a.jpg!80x80". Any
            // value containing "http" is used as given.
            if (!curPicUrl.contains("http")) {
                curPicUrl= CbbConstants.UserBucket + curPicUrl + size;                  
            }
            getHeadPic(mContext, curPicUrl, holder.headPic, String.valueOf(daren.getUserId()));  
            if(holder.isOnline){
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.online));
            }else{
                holder.state.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.offline));
            }
        }
        return view;
    }
    
    private class Holder{
        TextView name;
        ImageView headPic;
        ImageView state;
        boolean isOnline;
        LinearLayout item;
    }
    
    /**
     * Requests the encoded URL and decodes it to at most 480×800 in ARGB_8888. On response it
     * caches the unrounded bitmap under key and shows a radius-12 rounded copy in iv. Errors are
     * ignored, so the row keeps the picture from its layout.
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
        // The queue is created from the given context on first use here; later calls reuse the
        // stored one.
        if(CbbConfig.requestQueue == null){
            CbbConfig.requestQueue = Volley.newRequestQueue(mContext);
        }
        CbbConfig.requestQueue.add(imgRequest);
    }
}
