/*
 * Feeds a ViewPager an endless cycle of pages built from one BroadcastMsg: a cover page, then one
 * page per broadcast content. getCount reports Integer.MAX_VALUE, and instantiateItem folds each
 * position back modulo size. Each page shows a title and a picture, taken from the shared
 * CbbConfig.messagePicCache or fetched through the shared Volley queue. A click on a page opens
 * WebViewActivity with that page's URL.
 */
package com.pelvevia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.BroadcastContent;
import com.pelvevia.android.entity.BroadcastMsg;
import com.pelvevia.android.ui.message.WebViewActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;

public class ViewPagerAdapter extends PagerAdapter
{

	/**
	 * Read again on every instantiateItem, but its list length is captured once in size, so items
	 * added to the list later are never reached.
	 */
	private BroadcastMsg mlistData;
	private Context mContext;

	private Activity mActivity;
	
	/**
	 * Distinct page count, fixed at construction: a list of 3 contents gives 4.
	 */
	private int size;
	
	public ViewPagerAdapter(Activity mActivity, Context cx, BroadcastMsg data_paths_list)
	{
		mContext = cx.getApplicationContext();
		mlistData = data_paths_list;
		this.mActivity = mActivity;
		
		// the cover item comes first, followed by the broadcast contents
		size = mlistData.getBroadcastContentList().size() + 1;
	}
	
	public int getSize()
	{
		return size;
	}
	
	@Override
	public int getCount()
	{
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj)
	{
		// instantiateItem returns the page view itself as its key, so identity is the whole check.
		return view == (View) obj;
	}

	@Override
	public Object instantiateItem(final ViewGroup container,final  int position)
	{
		View convertView = null;
		Holder holder = null;

		if (convertView == null)
		{
			holder = new Holder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_topitem, null);

			holder.content = (TextView) convertView.findViewById(R.id.home_content);
			holder.pic = (ImageView) convertView.findViewById(R.id.home_pic);
			convertView.setTag(holder);

		} else
		{
			holder = (Holder) convertView.getTag();
		}

		String title = "";
		String picUrl = "";
		String url = "";

		int pos = position;
		// With size 4, position 9 gives 1, the first content, and position 8 gives 0, the cover.
		pos = pos % size;
		
		if (pos == 0)
		{
			title = mlistData.getCoverTitle();
			picUrl = mlistData.getPicUrl();
			url = mlistData.getCoverUrl();
		} else
		{
			// Subtract one because slot 0 is the cover, so pos 1 to size-1 maps to list index 0 to
			// size-2.
			title = mlistData.getBroadcastContentList().get(pos - 1).getTitle();
			picUrl = mlistData.getBroadcastContentList().get(pos - 1).getPicUrl();
			url = mlistData.getBroadcastContentList().get(pos - 1).getContextUrl();

		}

		holder.content.setText(title);

		// Pictures equal to "img/cover.jpg" or without "http" are not loaded, leaving the layout's
		// own image.
		if (!picUrl.equals("img/cover.jpg"))
		{
			if (picUrl.contains("http"))
			{
				// The cache is keyed by title, so items that share a title show the same bitmap.
				if (CbbConfig.messagePicCache.containsKey(title))
				{
					Bitmap d = CbbConfig.messagePicCache.get(title);
					holder.pic.setImageBitmap(d);
				} else
				{
					getUrlImage(title, picUrl,holder.pic);
				}

			}
		}
		
		MyClickListener myListener = new MyClickListener(url);

		convertView.setOnClickListener(myListener);

		((ViewPager) container).addView(convertView, 0);

		return convertView;
	}

	/**
	 * Loads the URL through Volley, scaled to at most 480 by 800 in ARGB_8888. On success it sets
	 * the bitmap on the given view and stores it under the title for later pages.
	 */
	private void getUrlImage(final String title,final String url,final ImageView iv)
	{
		ImageRequest imgRequest = new ImageRequest(url,  new Response.Listener<Bitmap>() {

	        @Override
	        public void onResponse(Bitmap resBit) {
	        	iv.setImageBitmap(resBit);
	        	CbbConfig.messagePicCache.put(title,resBit);
	        }  
	    }, 480, 800, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError er) {
	        	
	        }
	    }); 
		
		CbbConfig.requestQueue.add(imgRequest);
		
	}
	
	static class Holder
	{
		TextView content;
		ImageView pic;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	class MyClickListener implements View.OnClickListener
	{

		private String url;

		public MyClickListener(final String url)
		{
			this.url = url;
		}

		@Override
		public void onClick(View view)
		{
			Bundle bd = new Bundle();
			bd.putString("webUrl", url);

			ActivityUtil.next(mActivity, WebViewActivity.class, bd,100);
		}

	}

}
