/*
 * Builds the rows of a profile list from ArtItem entries. An item of type 0 becomes a header
 * showing the owning user's gender icon, name, a background picture and a text with the user's
 * head picture embedded in it. Every other item becomes a plain text row. Pictures not yet in the
 * shared CbbConfig caches are fetched through the shared Volley request queue and set on the views
 * when the response arrives. setBelongUser must be called before a type 0 item is displayed,
 * because the header reads that user without a null check.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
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
import com.pelvevia.android.R;
import com.pelvevia.android.entity.ArtBg;
import com.pelvevia.android.entity.ArtItem;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;

import java.util.List;

/**
 * 个人介绍车属列表适配器
 *
 */
public class CarUseRecordAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<ArtItem> dataList = null;
	private User belongUser = null;
	
	public CarUseRecordAdapter(Context c, List<ArtItem> l) {
		this.mContext = c;
		this.dataList = l;
	}
	
	/**
	 * Supplies the user whose data fills the header row. getView dereferences this user for type 0
	 * items.
	 */
	public void setBelongUser(User u){
		belongUser = u;
	}
	
	/**
	 * Replaces only the list reference. The adapter does not call notifyDataSetChanged itself.
	 */
	public void setDataList(List<ArtItem> list){
		this.dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int i) {
		return dataList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View v, ViewGroup viewGroup) {
		Holder mHolder = null;
		final ArtItem ai = dataList.get(position);
		// Header rows are inflated anew on every call and never get a tag. This is why the other
		// branch treats an untagged recycled view as unusable.
		if(ai.getType() == 0){
			v = LayoutInflater.from(mContext).inflate(R.layout.brand_bg, null);
			final ImageView brandBg = (ImageView) v.findViewById(R.id.brandBg);
			ImageView genderImg = (ImageView) v.findViewById(R.id.genderImg);
			TextView nickName = (TextView) v.findViewById(R.id.nickName);
			final TextView description = (TextView) v.findViewById(R.id.description);
			// Gender 0 shows gender_f and gender 1 shows gender_m. Any other value leaves the
			// icon's background as inflated.
			if(belongUser.getGender() == 0){
				genderImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gender_f));
			}else if(belongUser.getGender() == 1){
				genderImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gender_m));
			}
			nickName.setText(belongUser.getUserName());
			
			ArtBg ab = ai.getmArtBg();
			// Background pictures are cached under their full URL, which is the bucket prefix
			// joined with the item's bg_url.
			final String picUrl = CbbConstants.CarBucket+ab.getBg_url();
			if(CbbConfig.carIcons.containsKey(picUrl)){
				brandBg.setImageBitmap(CbbConfig.carIcons.get(picUrl));
			}else{
				// The request decodes the picture to at most 480 by 800 pixels. On success the
				// bitmap is cached and shown. A null bitmap or an error leaves the view as
				// inflated, and an error only writes a log line.
				ImageRequest imgRequest = new ImageRequest(picUrl, new Response.Listener<Bitmap>(){

					@Override
					public void onResponse(Bitmap bmp) {
						if(bmp != null){
							CbbConfig.carIcons.put(picUrl, bmp);
							brandBg.setImageBitmap(bmp);
						}
					}
					
				}, 480, 800, 
						Bitmap.Config.ARGB_8888, new Response.ErrorListener(){

							@Override
							public void onErrorResponse(VolleyError ve) {
								Log.v("pelvevia", "获取头像失败");
							}
							
						});
				CbbConfig.requestQueue.add(imgRequest);
			}
			
			// spannaStr stays null when neither cover nor article is set, and the head image span
			// is then skipped.
			SpannableString spannaStr = null;
			if(CbbConfig.cover != null){
				spannaStr = new SpannableString(CbbConfig.cover.getContent());
			}else if(CbbConfig.article != null){
				spannaStr = new SpannableString(CbbConfig.article.getContent());
			}
			long key = belongUser.getUserId();
			if(spannaStr != null && CbbConfig.headPicCache.containsKey(key)){
				Drawable headPic = CbbConfig.headPicCache.get(belongUser.getUserId());
				headPic.setBounds(0, 0, headPic.getIntrinsicWidth(), headPic.getIntrinsicHeight());
				// The image span covers the first character of the text, which is then drawn as
				// the head picture. The content must therefore be at least one character long.
				spannaStr.setSpan(new ImageSpan(headPic), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				description.setText(spannaStr);
			}else if(spannaStr != null){
				String curPicUrl = belongUser.getHeadImage();
				// For example, "a.jpg" becomes the user bucket prefix followed by "a.jpg!80x80".
				if(!curPicUrl.contains("http")){
					//如果不是绝对路径从自己的bucket获取
					curPicUrl = CbbConstants.UserBucket+curPicUrl+"!80x80";
				}
				// The anonymous listener can only capture a final variable, so the string is
				// copied into one.
				final SpannableString tempStr = spannaStr;
				ImageRequest imgRequest = new ImageRequest(curPicUrl, new Response.Listener<Bitmap>(){

					@Override
					public void onResponse(Bitmap bmp) {
						if(bmp != null){
							Drawable tp = new BitmapDrawable(bmp);
							CbbConfig.headPicCache.put(String.valueOf(belongUser.getUserId()), tp);
							tp.setBounds(0, 0, tp.getIntrinsicWidth(), tp.getIntrinsicHeight());
							tempStr.setSpan(new ImageSpan(tp), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							description.setText(tempStr);
						}
					}
					
				}, 480, 800, 
						Bitmap.Config.ARGB_8888, new Response.ErrorListener(){

							@Override
							public void onErrorResponse(VolleyError ve) {
								Log.v("pelvevia", "获取头像失败");
							}
							
						});
				CbbConfig.requestQueue.add(imgRequest);
			}
		}else{
			// A recycled view is reused only when it carries a Holder tag. A header view passed
			// back here has no tag and is replaced.
			if (v == null || v.getTag() == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.car_use_item,null);
				mHolder = new Holder();
				mHolder.name = (TextView) v.findViewById(R.id.item);
				v.setTag(mHolder);
			} else {
				mHolder = (Holder) v.getTag();
			}
			
			// Non-header rows show only their position. For example, position 3 displays "item:3".
			mHolder.name.setText("item:"+position);
		}
		return v;
	}
	
	private final class Holder{
		LinearLayout item;
		TextView name;
	}

}
