/*
 * A ListView that, once initEmptyView runs, builds the same empty-state layout in its parent and
 * registers it as its empty view. ListView then shows that view when the adapter is empty and
 * shows the list otherwise. The state methods mirror those of MyEmptyView but never change
 * visibility. initEmptyView has to run after the list has a parent and before any show or stop
 * method, because those methods use the fields it fills. The class also defines
 * EmptyOnClickListener, which MyEmptyView uses as well.
 */
package com.pelvevia.android.utils.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;

public class MyListView extends ListView {

	private AnimationDrawable loadinDrawable;
	private ImageView emptyImageView;
	private TextView emptyTextView;
	/**
	 * Null until initEmptyView runs.
	 */
	public View emptyView;
	
	private EmptyOnClickListener emptyOnClickListener;

	/**
	 * The constructors do not build the empty view; initEmptyView has to be called separately.
	 */
	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * getParent returns null before the list is attached, so this method then throws
	 * NullPointerException at addView. A second call adds a second empty view to the parent.
	 */
	public void initEmptyView(Context context){
		loadinDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loadind);
		
		emptyView = (View) LayoutInflater.from(context).inflate(R.layout.list_empty_layout, null);
		emptyImageView = (ImageView)emptyView.findViewById(R.id.list_emptyImageView);
		emptyTextView = (TextView)emptyView.findViewById(R.id.list_emptyTextView);
		ViewGroup parentView = (ViewGroup)getParent();
		// Index getChildCount appends the view as the last child, so it is drawn above the earlier
		// siblings.
		parentView.addView(emptyView, parentView.getChildCount());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// These RelativeLayout params replace the default params that addView generated.
		emptyView.setLayoutParams(layoutParams);
		// From here on, ListView toggles visibility between itself and emptyView as the adapter's
		// contents change.
		setEmptyView(emptyView);
		
		// Swallow clicks on the empty area so they don't reach views underneath
		emptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		emptyImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(emptyOnClickListener != null){
					emptyOnClickListener.onEmptyClick();
				}
			}
		});
	}
	
	/**
	 * Only swaps the image and text; visibility stays under the ListView empty-view control.
	 */
	public void showLoadingView(){
		emptyImageView.setImageDrawable(loadinDrawable);
		loadinDrawable.start();
		emptyTextView.setText("");
	}
	
	public void stopLoadingView(){
		showEmptyView();
		loadinDrawable.stop();
	}
	
	public void showEmptyView(){
		emptyTextView.setText(R.string.no_empty);
		emptyImageView.setImageResource(R.drawable.no_empty);
	}
	
	/**
	 * 加载错误
	 */
	public void showFaultView(){
		// Stops the animation, then overwrites the no-content image and text that stopLoadingView
		// just set.
		stopLoadingView();
		emptyImageView.setImageResource(R.drawable.net_fault);
		emptyTextView.setText(R.string.net_fault);
	}
	
	/**
	 * 显示服务器错误
	 */
	public void showServerFaultView(){
		stopLoadingView();
		emptyImageView.setImageResource(R.drawable.server_fault);
		emptyTextView.setText(R.string.server_fault);
	}

	/**
	 * @return the emptyOnClickListener
	 */
	public EmptyOnClickListener getEmptyOnClickListener() {
		return emptyOnClickListener;
	}

	/**
	 * @param emptyOnClickListener the emptyOnClickListener to set
	 */
	public void setEmptyOnClickListener(EmptyOnClickListener emptyOnClickListener) {
		this.emptyOnClickListener = emptyOnClickListener;
	}

	/**
	 * Called when the empty-state image is tapped, both here and in MyEmptyView.
	 */
	public interface EmptyOnClickListener{
		public void onEmptyClick();
	}
}
