/*
 * Shows a short notice in a popup below an anchor view, built either from the notice_item layout
 * or from a view the caller passes in. Either view must hold a TextView with id notice. Taps on
 * that text go to an optional CbbNoticeClick listener, which is read on each click. One
 * showDropDown overload dismisses the popup after a delay; the other leaves dismissal to the
 * caller.
 */
package com.pelvevia.android.utils.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevia.android.R;

/**
 * 
 * 功能描述：	提示消息
 */
public class CbbNotice extends PopupWindow
{
	private Context mContext = null; // 上下文
	private View body = null; // 视图实体
	private TextView notice = null; // 提示消息
	
	private CbbNoticeClick clickListener = null; // 监听器
	
	/**
	 * 构造函数
	 * @param context - 上下文
	 */
	@SuppressLint("InflateParams")
	public CbbNotice(Context context)
	{
		// 加载视图
		mContext = context;
		// Inflated with no parent, so the layout root's own size params are ignored and the size
		// setters below decide the popup size.
		body = LayoutInflater.from(mContext).inflate(R.layout.notice_item, null);
		setContentView(body);
		
		// 设置样式
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.notice_style);
		
		// 初始化
		notice = (TextView)body.findViewById(R.id.notice);
		// The listener field is read on every click, so setClickListener works whether it is
		// called before or after the popup is shown.
		notice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(clickListener != null) {
					clickListener.handleOnClickNotice();
				}
			}
		});
	}
	
	/**
	 * 构造函数
	 * @param context - 上下文
	 * @param convertView - 自定义视图
	 */
	public CbbNotice(Context context, View convertView)
	{
		// 加载视图
		mContext = context;
		// convertView must contain a TextView with id notice, otherwise findViewById returns null
		// and setting its click listener throws.
		body = convertView;
		setContentView(body);
		
		// 设置样式
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.notice_style);
	
		// 初始化
		notice = (TextView)body.findViewById(R.id.notice);
		notice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(clickListener != null) {
					clickListener.handleOnClickNotice();
				}
			}
		});
	}
	
	/**
	 * 设置提示消息
	 * @param content - 消息内容
	 */
	public void setNoticeContent(String content)
	{
		// Null or empty content keeps the previous text instead of clearing it.
		if(!TextUtils.isEmpty(content)) {
			notice.setText(content);
		}
	}
	
	/**
	 * 设置回调监听
	 * @param listener - 监听器
	 */
	public void setClickListener(CbbNoticeClick listener)
	{
		clickListener = listener;
	}
	
	/**
	 * 显示在锚定视图下方
	 * @param anchor - 锚定视图
	 * @param time - 显示时间(毫秒)
	 */
	public void showDropDown(View anchor, int time)
	{
		showAsDropDown(anchor);
		// The no-argument Handler binds to the calling thread's Looper, so call this from a looper
		// thread such as the main thread; with a time of 2000 the popup dismisses two seconds
		// after showing.
		new Handler().postDelayed(new Runnable()
		{				
			@Override
			public void run() 
			{
				dismiss();
			}	
		}, time);
	}
	
	/**
	 * 显示在锚定视图下方
	 * @param anchor - 锚定视图
	 * @param offsetX - X轴偏移
	 * @param offsetY - Y轴偏移
	 */
	public void showDropDown(View anchor, int offsetX, int offsetY)
	{
		// Nothing dismisses the popup automatically here, so the caller must call dismiss.
		showAsDropDown(anchor, offsetX, offsetY);
	}
	
	/*
	 * 回调监听
	 */
	public interface CbbNoticeClick
	{
		public void handleOnClickNotice();
	}
}
