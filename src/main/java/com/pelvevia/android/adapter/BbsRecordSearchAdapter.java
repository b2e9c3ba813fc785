/*
 * Binds search results, each a JSON object stored as text, to list rows. getView parses the row's
 * string through getItem on every bind and fills a cached ViewHolder with the user name and head
 * image, the first picture and picture count, the event time label, praise and comment counts, and
 * the content. The content is rendered with SmileUtils, and every occurrence of searchText is
 * colored red. Taps on the picture, content area and head go to MyRecordListClick.recordClick with
 * the position and the tapped view, and a long press on the content area passes the content text
 * to recordLongClick. A listener must be set before rows are touched, because the handlers call it
 * without a null check.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.AnimateFirstDisplayListener;
import com.pelvevia.android.utils.image.ImageUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbsRecordSearchAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private DisplayImageOptions options;
    private DisplayImageOptions headOptions;
    private MyRecordListClick recordListClick;
    /**
     * Each element is the text of one record's JSON object. getItem parses it on demand, so the
     * list must be non-null and must hold one entry per row.
     */
    private List<String> dataList;
    /**
     * An empty value turns highlighting off. A non-empty value is matched with String.indexOf,
     * which is case-sensitive. Changes appear only when the rows are bound again.
     */
    private String searchText = "";
    
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public BbsRecordSearchAdapter(Context c , List<String> dataList) {
        this.context = c;
        mInflater = LayoutInflater.from(context);
        this.dataList = dataList;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Constructing the adapter writes the display width into the shared static
        // CbbConfig.screenWidth as a side effect.
        CbbConfig.screenWidth = wm.getDefaultDisplay().getWidth();

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.record_picdefaut) // resource or drawable
                .showImageForEmptyUri(R.drawable.record_picdefaut) // resource or drawable
                .showImageOnFail(R.drawable.record_picdefaut) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(2000)).build();
        
        headOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_default) // resource or drawable
                .showImageForEmptyUri(R.drawable.user_default) // resource or drawable
                .showImageOnFail(R.drawable.user_default) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(2000)).build();
    }
    
    /**
     * adapter item点击接口
     * recordClick
     *	recordLongClick string 长按事件
     */
    public interface MyRecordListClick {
    	
    	 /**
         * 
         * recordClick() item点击事件
         
         * @param position
         * @param view
         */
        void recordClick(int position, View view);
        
        /**
         * void recordLongClick
         *
         * @param str
         */
        void recordLongClick(String str);
    }
    
    
    public void setRecordListClick(MyRecordListClick recordListClick) {
        this.recordListClick = recordListClick;
    }

    
    public void setDataList(List<String> dataList) {
        this.dataList = dataList;
    }
    
    
    public String getSearchText() {
        return searchText;
    }


    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }


    @Override
    public int getCount() {
        return  dataList.size();
    }

    @Override
    public JSONObject getItem(int position) {
    	// Parses a new JSONObject on every call. If the text is not valid JSON, the stack trace is
    	// printed and null is returned.
    	JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(dataList.get(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids follow the current list order.
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.bbs_searchrecord_list_item, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.record_item_time); // 小时
			holder.count = (TextView) convertView.findViewById(R.id.record_item_count);// 图片个数
			holder.zan = (TextView) convertView.findViewById(R.id.record_item_zan);    // 赞数
			holder.reply = (TextView) convertView.findViewById(R.id.record_item_reply);//  评论数
			holder.content = (TextView) convertView.findViewById(R.id.record_item_content);//记录的内容
			holder.location = (TextView)  convertView.findViewById(R.id.record_item_location);//地址
			holder.type = (TextView) convertView.findViewById(R.id.record_item_type); // 记录类型
			holder.typeView = convertView.findViewById(R.id.record_item_typeView);
			holder.pic = (ImageView) convertView.findViewById(R.id.record_item_pic);
			holder.line = convertView.findViewById(R.id.record_item_line);
			holder.head = (ImageView) convertView.findViewById(R.id.record_item_Header);
			holder.contentBtn = convertView.findViewById(R.id.record_item_contentBtn);
			holder.name = (TextView) convertView.findViewById(R.id.record_item_Name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row is parsed afresh on each bind, so edits to the string list show up the next time
		// the row is drawn.
		JSONObject item = getItem(position);
		
		// Listeners are recreated on every bind because a recycled row now stands for a different
		// position.
		holder.pic.setOnClickListener(new MyClickListener(position, holder.pic));
		holder.contentBtn.setOnClickListener(new MyClickListener(position, holder.contentBtn));
		holder.head.setOnClickListener(new MyClickListener(position, holder.head));
		
		// Declared final so the anonymous long-click listener can capture the content text of this
		// bind.
		final String text = item.optString("content");
		holder.contentBtn.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                recordListClick.recordLongClick(text);
                // Returning true consumes the long press, so no click is delivered to contentBtn
                // after it.
                return true;
            }
        });
		
		holder.name.setText(item.optString("userName"));
		ImageUtility.getHeadImage(item.optString("headImages"), holder.head);
		
		// optJSONArray gives null when "images" is absent, and the next lines call length() on it
		// directly, so every record is expected to carry this array.
		JSONArray  picArray = item.optJSONArray("images");
		// The count is cleared first because a recycled row may still show the previous record's
		// count.
		holder.count.setText("");
         if (picArray.length() > 0) {
        	 ImageUtility.getRecordImage(picArray.optJSONObject(0).optString("url"), holder.pic, new AnimateFirstDisplayListener());
        	 if (picArray.length() > 1) {
        		 // With three images the label reads "1/3". With a single image the count stays
        		 // empty.
        		 holder.count.setText("1/" + picArray.length());
            }
         }else {
             holder.pic.setImageResource(R.drawable.record_picdefaut) ;
             // When there are no images, the picture is reset to a default drawable with a
             // match-parent width and wrap-content height layout.
             holder.pic.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
             holder.count.setText("");
         }
        
         // The current time is formatted in the same pattern and passed with eventTime to
         // Utility.getDataCalculate, which produces the time label.
         DateFormat  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         String  thisTime = df.format(new Date());
         holder.time.setText(Utility.getDataCalculate(item.optString("eventTime"), thisTime));
         
       holder.zan.setText(item.optString("praiseCount"));
       holder.reply.setText(item.optString("commentCount"));
       Spannable span = SmileUtils.getSmiledText(context, item.optString("content"));
       holder.content.setText(span);

       if (!TextUtils.isEmpty(searchText)) {
           
           // highlight every occurrence of the search text
           SpannableStringBuilder style= new SpannableStringBuilder(span); 
           // Each indexOf result replaces i, and i++ then restarts the search one character later,
           // so overlapping matches are also colored. For example, "abxab" with search "ab" colors
           // 0–2 and 3–5, then indexOf from 4 returns -1 and the loop stops. Searching "aa" in
           // "aaa" colors 0–2 and 1–3.
           for (int i = 0; i < span.length(); i++) {
               i = span.toString().indexOf(searchText, i);
               if ( i < 0 )
                   break;
               style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), (i),( i + searchText.length()) ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           }
           holder.content.setText(style);
        }
      else {
          // This repeats the text already set above, for the case with no search text.
          holder.content.setText(span);
        }
       // optJSONObject returns null if "address" is missing, so each record needs this object.
       // Missing city or district fields become "" through optString.
       JSONObject address = item.optJSONObject("address");
       String city = address.optString("city");
       String district = address.optString("district");
        // City and district are joined with no separator, so "A" plus "B" shows "AB".
        String location = city 
                + district 
                ;
        
         holder.location.setText(location);
         holder.type.setText(item.optString("recordTypeName"));
         // The type label is hidden when the type name is empty, which includes records where the
         // field is absent, since optString then returns "".
         if (TextUtils.isEmpty(holder.type.getText())) {
        	 holder.typeView.setVisibility(View.GONE);
		} else {
			holder.typeView.setVisibility(View.VISIBLE);
		}
        
         // The divider is hidden only on the last row.
         if (position == (getCount() -1 )) {
        	 holder.line.setVisibility(View.GONE);
		}else {
			holder.line.setVisibility(View.VISIBLE);
		}
       
		return convertView;
	}

	/**
	 * Holds the row's child views so that recycled rows skip the findViewById calls.
	 */
	static class ViewHolder {
		TextView time;
		TextView count;
		TextView zan;
		TextView reply;
		TextView content;//记录的内容
		TextView location;
		TextView type;
		View 	 typeView;
		ImageView pic;
		TextView  name;
		View line;
		ImageView head;
		View contentBtn;
	}
	
	/**
	 * Captures the position and view from the bind, so a tap reports the row it was bound to and
	 * not the view passed to onClick.
	 */
	class MyClickListener implements View.OnClickListener{

		int positon;
		View view;
		
		public MyClickListener(int positon, View view) {
			super();
			this.positon = positon;
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			recordListClick.recordClick(positon, view);
		}
		
	}
}
