/*
 * Shows a list of car-friend circles loaded from the server above an image gallery that moves to
 * the next image on its own. A java.util.Timer runs ImageTimerTask every 5 seconds. The task waits
 * on its own monitor while timeCondition is false, then posts the next gallery position to
 * autoGalleryHandler, which changes the selection on the UI thread. onPause clears timeCondition.
 * A helper thread wakes every 1.5 seconds, sets timeCondition and notifies the task whenever
 * timeFlag has been cleared, then sets timeFlag back to true. onDestroy stops the timer and the
 * thread and releases any waiting task. getCircleIndex fills the adapter's list in place.
 */
package com.pelvevia.android.ui.carFriendsCircle;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.CircleListAdapter;
import com.pelvevia.android.adapter.MsgGalleryAdapter;
import com.pelvevia.android.entity.CircleInfo;
import com.pelvevia.android.entity.Tiezi;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.MsgImgGallery;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarFriendsCircleActivity extends BaseActivity implements
		View.OnClickListener {

	private MsgImgGallery mGallery = null;
	private MsgGalleryAdapter mAdapter = null;
	private int position = 0;
	/**
	 * Read by timeThread and reset to true on each pass; when it is false at a pass, the thread
	 * re-enables the timer task.
	 */
	public boolean timeFlag = true;
	/**
	 * Written by the timer thread just before it posts the position to the handler.
	 */
	int galleryPosition = 0;
	public ImageTimerTask timeTask = null;
	Timer autoGallery = new Timer();
	/**
	 * Volatile because onDestroy writes it on the main thread and timeThread's loop reads it.
	 */
	private volatile boolean isExit = false;
	private Thread timeThread = null;
	private Dialog mDialog = null;

	private ListView circleListView = null;
	private CircleListAdapter mCircleListAdapter = null;
	private List<CircleInfo> circleInfoList = null;
	private List<Tiezi> hotTieZiList = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car_friends_circle);
		init();
		getCircleIndex();
	}

	private void init() {
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…",
				true);
		mGallery = (MsgImgGallery) findViewById(R.id.msgImgBox);
		mGallery.setmContext(CarFriendsCircleActivity.this);
		mAdapter = new MsgGalleryAdapter(CarFriendsCircleActivity.this);
		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				toast("what:" + position);
			}
		});
		// 自动滚动广告处理
		timeTask = new ImageTimerTask();
		// The first run is after 5 s, then every 5 s. Because the rate is fixed, runs that were
		// held up while the task waited can fire in quick succession once it is released.
		autoGallery.scheduleAtFixedRate(timeTask, 5000, 5000);// 每隔5秒钟滚动
		timeThread = new Thread() {
			public void run() {
				while (!isExit) {
					try {
						// An interrupt from onDestroy only ends this sleep early; the loop then
						// exits because isExit is already true.
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// notifyAll needs the lock on timeTask, which is also the monitor the task
					// waits on inside run.
					synchronized (timeTask) {
						if (!timeFlag) {
							timeTask.timeCondition = true;
							timeTask.notifyAll();// 唤醒线程
						}
					}
					timeFlag = true;
				}
			}
		};
		timeThread.start();

		// The adapter keeps this list instance; the fetched circles are added to it.
		circleInfoList = new ArrayList<CircleInfo>();
		mCircleListAdapter = new CircleListAdapter(this, circleInfoList);
		circleListView = (ListView) findViewById(R.id.circleList);
		circleListView.setAdapter(mCircleListAdapter);

		findViewById(R.id.c_back).setOnClickListener(this);
		findViewById(R.id.c_horLine).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.c_title)).setText("车友圈");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.c_back:
			ActivityUtil.goBack(CarFriendsCircleActivity.this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 暂停循环
		timeTask.timeCondition = false;
	}

	@Override
	protected void onDestroy() {
		isExit = true;
		// cancel stops future runs but does not release a run already blocked in wait, hence the
		// notify below.
		autoGallery.cancel();
		timeThread.interrupt();
		synchronized (timeTask) {
			timeTask.timeCondition = true;
			timeTask.notifyAll();
		}
		super.onDestroy();
	}

	/** 获取圈子首页 */
	private void getCircleIndex() {
		String reqUrl = CbbConfig.BASE_URL+"/getCircleIndex"+"?uId=";
		JSONObject param = new JSONObject();
		JsonObjectRequest getCircleReq = new JsonObjectRequest(Request.Method.GET,
				reqUrl, param, new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						sPrint("get circleIndex back:"+response.toString());
						// A missing statusCode reads as 0 and is handled as a failure, like any
						// value other than 1.
						if (response.optInt("statusCode", 0) == 1) {
							toast("get index suc");
							JSONObject dataObj=response.optJSONObject("data");
							// optJSONArray returns null when a key is absent, so each list is
							// read only when it is present.
							JSONArray cList=dataObj==null?null:dataObj.optJSONArray("circleInfoList");
							JSONArray tzList=dataObj==null?null:dataObj.optJSONArray("hotTieZiList");
							
							try {
								// The circles go into the list the adapter shows.
								if (cList != null) {
									// addAll appends to the instance the adapter holds, so
									// notifyDataSetChanged is enough to show the rows.
									circleInfoList.addAll(_mapper.readValue(cList.toString(),
											new TypeReference<List<CircleInfo>>() {}));
									mCircleListAdapter.notifyDataSetChanged();
								}
								if (tzList != null) {
									hotTieZiList=_mapper.readValue(tzList.toString(),
											new TypeReference<List<Tiezi>>() {});
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else {
								toast("获取数据失败");
							}
						}
						mDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						sPrint("##err:" + arg0.toString());
						toast("网络连接失败");
						mDialog.dismiss();
					}
				});

		getCircleReq.setRetryPolicy(CbbConstants.retryPolicy);
		getCircleReq.setTag("getCircleIndex");

		mDialog.show();
		// The queue is created on first use and kept in a static field, so later requests reuse
		// it.
		if(CbbConfig.requestQueue==null){
			CbbConfig.requestQueue=Volley.newRequestQueue(this);
		}
		CbbConfig.requestQueue.add(getCircleReq);
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there; the
	 * timer thread must not touch the gallery view directly.
	 */
	final Handler autoGalleryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mGallery.setSelection(msg.getData().getInt("pos"));
				break;
			default:
				break;
			}
		}
	};

	// 轮播控制
	public class ImageTimerTask extends TimerTask {
		/**
		 * Volatile because the timer thread reads it while the main thread writes it in onPause.
		 */
		public volatile boolean timeCondition = true;

		@Override
		public void run() {
			synchronized (this) {
				// The while loop rechecks after every wake-up. After an interrupt,
				// Thread.interrupted clears the flag and the task keeps waiting until
				// timeCondition is true.
				while (!timeCondition) {
					try {
						Thread.sleep(100);
						wait();
					} catch (InterruptedException e) {
						Thread.interrupted();
					}
				}
			}
			try {
				// For example, if image 2 is selected, position 3 is posted.
				galleryPosition = mGallery.getSelectedItemPosition() + 1;
				System.out.println(galleryPosition + "");
				Message msg = new Message();
				Bundle date = new Bundle();
				date.putInt("pos", galleryPosition);
				msg.setData(date);
				msg.what = 1;
				autoGalleryHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
