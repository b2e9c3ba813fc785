/*
 * A RelativeLayout that inflates an empty-state layout into itself and switches its image and text
 * among a loading animation, a no-content message, a network error and a server error. The loading
 * state shows an animation drawable. Stopping it puts back the no-content image and text, stops
 * the animation and hides the whole view. Both error methods run that stop path first and then
 * make the view visible again with their own image and text. Taps on the image go to a
 * MyListView.EmptyOnClickListener, if one is set.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;

public class MyEmptyView extends RelativeLayout {

	/**
	 * Loaded once in initView and shared by showLoadingView and setLoadingText, so its running or
	 * stopped state carries over between calls.
	 */
	private AnimationDrawable loadinDrawable;
	private ImageView emptyImageView;
	private TextView emptyTextView;
	
	/**
	 * Stays null until set; while it is null, taps on the image do nothing.
	 */
	private MyListView.EmptyOnClickListener emptyOnClickListener;

	public MyEmptyView(Context context) {
		super(context);
		// Each constructor ends in initView, so the child views and the drawable exist before any
		// show method can be called.
		initView(context);
	}

	public MyEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public void showLoadingView(){
		setVisibility(View.VISIBLE);
		emptyImageView.setImageDrawable(loadinDrawable);
		// Clearing the text keeps an earlier message from staying visible under the animation.
		emptyTextView.setText("");
		loadinDrawable.start();
	}
	
	public void stopLoadingView(){
		// Sets the no-content content before hiding, so the view shows the empty state if it is
		// later made visible without showLoadingView.
		showEmptyView();
		loadinDrawable.stop();
		
		setVisibility(View.GONE);
	}
	
	public void showEmptyView(){
		emptyTextView.setText(R.string.no_empty);
		emptyImageView.setImageResource(R.drawable.no_empty);
	}
	
	public void setEmptyOnClickListener(
			MyListView.EmptyOnClickListener emptyOnClickListener) {
		this.emptyOnClickListener = emptyOnClickListener;
	}
	
	/**
	 * 加载错误
	 */
	public void showFaultView(){
		stopLoadingView();
		emptyImageView.setImageResource(R.drawable.net_fault);
		emptyTextView.setText(R.string.net_fault);
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * 显示服务器错误
	 */
	public void showServerFaultView(){
		stopLoadingView();
		emptyImageView.setImageResource(R.drawable.server_fault);
		emptyTextView.setText(R.string.server_fault);
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置loading文字
	 */
	public void setLoadingText(String tips){
		// Unlike showLoadingView, this never changes visibility, so the text only shows if the
		// view is already visible.
		emptyTextView.setText(tips);
		emptyImageView.setImageDrawable(loadinDrawable);
		loadinDrawable.start();
	}
	
	private void initView(Context context){
		// Inflated with no parent and then given explicit match-parent params after addView.
		View view = LayoutInflater.from(context).inflate(R.layout.list_empty_layout, null);
		addView(view);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		emptyImageView = (ImageView)view.findViewById(R.id.list_emptyImageView);
		emptyTextView = (TextView)view.findViewById(R.id.list_emptyTextView);
		
		// The cast throws ClassCastException during construction if the loadind resource is not an
		// AnimationDrawable.
		loadinDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loadind);
		
		// Swallow clicks on the empty area so they don't reach views underneath
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		// Only the image forwards taps to the listener; the text and the rest of the layout do
		// not.
		emptyImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(emptyOnClickListener != null){
					emptyOnClickListener.onEmptyClick();
				}
			}
		});
	}

}
