/*
 * Shows an expert user's recent contact sessions in a pull-to-refresh list, loading them page by
 * page with POSTs to /getSessionMsgInfo through the shared Volley queue. Three flags, refreshMsg,
 * loadMore and updateMsgNum, are set by whatever starts a load and read by getRctMsg and its
 * callbacks. They decide whether the progress dialog shows, which paging values are sent, and how
 * the list header or footer is stopped. A broadcast receiver handles chat-update pushes. A push
 * from a sender already in the list raises that row's unread count and fetches the message text,
 * then plays a sound or posts a notification. A push from any other sender reloads the whole list.
 * The receiver is registered in init and unregistered by the back handling or in onDestroy.
 */
package com.pelvevia.android.ui.callHelp;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.RecentMsgAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.entity.RecentMsg;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.chat.ChatActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向我求助-达人用户
 **/
public class CallHelpDRActivity extends BaseActivity implements
		CbbListView.IXListViewListener {

	/**
	 * Made visible only when the network request fails; the refresh button inside it hides it
	 * again and retries.
	 */
	private LinearLayout loadFailView = null;

	/**
	 * Besides showing progress, its showing state is read by the back handlers as a sign that a
	 * tagged request may still be pending.
	 */
	private Dialog mDialog = null;

	private CbbListView msgListView = null;
	/**
	 * Kept so the refresh button can cancel this exact request before issuing a new one.
	 */
	private JsonObjectRequest getMsgRequest = null;
	/**
	 * Holds the rows of the last response; its length decides whether another page may exist.
	 */
	private JSONArray msgListData = null;
	private List<RecentMsg> msgList = null;// 达人联系列表
	private RecentMsgAdapter msgAdapter = null;
	/**
	 * Row most recently tapped, handed to the chat screen as its "msg" extra.
	 */
	private RecentMsg curMsg = null;
	private MsgReceiver msgReceiver = null;

	/**
	 * Compared with the package of the top running task to tell whether any screen of this app is
	 * in front.
	 */
	private final String packageName = "com.pelvevia.android";

	/**
	 * Set by onRefresh and cleared by every response path, which also stops the pull header; it
	 * keeps the progress dialog hidden.
	 */
	private boolean refreshMsg = false;
	/**
	 * Set by onLoadMore; makes getRctMsg send the saved pager and append results instead of
	 * replacing the list.
	 */
	private boolean loadMore = false;
	/**
	 * Set when a push comes from an unknown sender; it only hides the dialog and is reset only
	 * after a non-empty successful response.
	 */
	private boolean updateMsgNum = false;
	/**
	 * Paging cursor taken from the last full page; it stays null until a response has 10 or more
	 * rows.
	 */
	private Page mPager = null;

	private MediaPlayer mPlayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callhelp_activity_dr);
		// Global flag that stays raised while this screen exists; onDestroy lowers it.
		CbbConfig.isRunCallHelp = true;
		initXGPush();
		init();
		// Must follow init, because getRctMsg uses the dialog, the queue, the list and the adapter
		// created there.
		getRctMsg();
	}

	private void initXGPush() {
		// 注册信鸽
		if (!CbbConfig.chatLogin) {
			XGPushManager.registerPush(getApplicationContext(),
					String.valueOf(CbbConfig.user.getUserId()),
					new XGIOperateCallback() {
						@Override
						public void onFail(Object msg, int errorCode,
								String errorMsg) {
							sPrint("[ChatRegisterFailAgain]" + msg);
						}

						@Override
						public void onSuccess(Object msg, int flag) {
							CbbConfig.chatLogin = true;
							sPrint("[ChatRegisterSuc]" + msg);
						}
					});
		}
	}

	private void init() {
		// One queue is created lazily and shared through CbbConfig by every screen.
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}

		((TextView) findViewById(R.id.c_title)).setText("向我求助");
		findViewById(R.id.c_horLine).setVisibility(View.VISIBLE);
		findViewById(R.id.c_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests are tagged "callHelpDr", so cancelling by tag drops any load that is
				// still pending.
				if (mDialog.isShowing()) {
					CbbConfig.requestQueue.cancelAll("callHelpDr");
				}
				if (mPlayer != null) {
					mPlayer.release();
				}
				// Unregistering here means the later call in onDestroy throws, which is why
				// onDestroy catches it.
				unregisterReceiver(msgReceiver);
				ActivityUtil.goBack(CallHelpDRActivity.this);
			}
		});

		mPlayer = MediaPlayer.create(this, R.raw.msg);
		mDialog = CustomAlertDialogFactory.createProgressDialog(this,
				"正在加载数据，请稍候…");
		// The user may dismiss the dialog; the request keeps running and its callback still
		// updates the list.
		mDialog.setCancelable(true);

		loadFailView = (LinearLayout) this.findViewById(R.id.loadFailView);
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFailView.setVisibility(View.GONE);
				CbbConfig.requestQueue.cancelAll(getMsgRequest);
				getRctMsg();
			}
		});

		// The adapter gets this same list instance, so adding to or clearing it and then notifying
		// the adapter refreshes the rows.
		msgList = new ArrayList<RecentMsg>();
		msgListView = (CbbListView) findViewById(R.id.msgListView);
		msgAdapter = new RecentMsgAdapter(this, msgList, headPicClick);
		msgListView.setAdapter(msgAdapter);
		msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (msgList.size() > 0) {
					// List positions run one above msgList indices, so position 1 maps to element
					// 0.
					curMsg = msgList.get(position - 1);
					// The unread badge is cleared locally before the chat opens; setting the
					// adapter again redraws the rows.
					if (curMsg.getUnReadMsgCount() > 0) {
						RecentMsg rm = curMsg;
						rm.setUnReadMsgCount(0);
						msgList.set(position - 1, rm);
						msgAdapter.setDataList(msgList);
						msgListView.setAdapter(msgAdapter);
					}
					Bundle bd = new Bundle();
					bd.putString("flag", "message");
					bd.putSerializable("msg", curMsg);
					ActivityUtil.next(CallHelpDRActivity.this, ChatActivity.class,
							bd, 22);
					sPrint("###itemClick,msgId" + curMsg.getMsgId());
				}
				
			}
		});
		msgListView.setXListViewListener(this);
		msgListView.setPullRefreshEnable(true);
		// Pull-to-load stays off until a response returns a full page.
		msgListView.setPullLoadEnable(false);

		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CbbConstants.updateChatMsgStr);
		registerReceiver(msgReceiver, intentFilter);
	}
	
	/**
	 * Opens the profile of the tapped avatar with request code 31.
	 */
	RecentMsgAdapter.HeadImageClickListener headPicClick=new RecentMsgAdapter.HeadImageClickListener() {
		
		@Override
		public void handleOnClickHeadImage(long userId) {
			Bundle bd = new Bundle();
			bd.putLong("userId", userId);
			ActivityUtil.next(CallHelpDRActivity.this, UserInfoActivity.class,
					bd, 31);
		}
	};

	/**
	 * 获取最近联系列表
	 **/
	private void getRctMsg() {
		// The body carries darenUserId plus a page object of direction, maxId and minId.
		JSONObject jsonParam = new JSONObject();
		// 定义分页参数
		JSONObject paramPage = new JSONObject();
		try {
			jsonParam.put("darenUserId", CbbConfig.user.getUserId());
			sPrint("loadMore:" + loadMore + ",updateMsgNum:" + updateMsgNum);
			// A first load or a refresh sends direction 1 with both ids 0; a load-more sends the
			// cursor saved from the previous full page.
			if (loadMore) {
				paramPage.put("direction", mPager.getDirection());
				paramPage.put("maxId", mPager.getMaxId());
				paramPage.put("minId", mPager.getMinId());
			} else {
				paramPage.put("direction", 1);
				paramPage.put("maxId", 0);
				paramPage.put("minId", 0);
			}
			jsonParam.put("page", paramPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint("get recent msg url:" + CbbConfig.BASE_URL + "/getSessionMsgInfo?uId=" + CbbConfig.user.getUserId());
		sPrint("get recent msg param:" + jsonParam.toString());

		getMsgRequest = new JsonObjectRequest(
				Request.Method.POST,
				CbbConfig.BASE_URL + "/getSessionMsgInfo" + "?uId="
						+ CbbConfig.user.getUserId(), jsonParam,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mDialog.dismiss();
						sPrint("get recent msg back:" + response.toString());
						int statusCode = response.optInt(
								"statusCode", 0);
						// Only statusCode 1 counts as success; a missing field defaults to 0 and
						// takes the failure branch.
						if (statusCode == 1) {
							try {
								JSONObject data = response
										.optJSONObject("data");
								
								// 联系记录
								msgListData = data
										.optJSONArray("darenMsgInfoList");
								if (msgListData.length() > 0) {									
									// 设置下滑加载更多
									if (msgListData.length() < 10) {										
										msgListView.setPullLoadEnable(false);
									} else {
										mPager = _mapper
												.readValue(data
														.optJSONObject("page")
														.toString(),
														new TypeReference<Page>() {
														});
										msgListView.setPullLoadEnable(true);
									}
									// A plain load or refresh replaces the rows; a load-more
									// appends them after the existing ones.
									if (!loadMore) {
										msgList.clear();
									}
									List<RecentMsg> temp = _mapper
											.readValue(
													msgListData.toString(),
													new TypeReference<List<RecentMsg>>() {
													});
									msgList.addAll(temp);
									msgAdapter.notifyDataSetInvalidated();
									msgAdapter.notifyDataSetChanged();

									if(updateMsgNum){
										updateMsgNum=false;
									}
								} else {
									sPrint("暂无最近联系记录");
									// An empty page gives a different toast for a load-more than
									// for a fresh load.
									if (loadMore) {
										toast("没有更多记录");
									} else {
										toast("暂无最近联系记录");
									}
								}
								// Ends the pull header and stamps the refresh time, but only when
								// a pull started this load.
								if (refreshMsg) {
									refreshMsg = false;
									msgListView.stopRefresh();
									msgListView.setRefreshTime(Utility.getStringDate());
								}
								if (loadMore) {
									loadMore = false;
									msgListView.stopLoadMore();
									// After appending, the list jumps to position 10.
									msgListView.setSelection(10);
								}

							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							// Server-reported failure: the toast is shown and any refresh or
							// load-more animation is stopped.
							toast("数据加载失败");
							if (refreshMsg) {
								refreshMsg = false;
								msgListView.stopRefresh();
							}
							if (loadMore) {
								loadMore = false;
								msgListView.stopLoadMore();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure also shows loadFailView, so the user can retry with
						// the refresh button.
						mDialog.dismiss();
						sPrint("##err:" + error.toString());
						toast("网络连接失败");
						loadFailView.setVisibility(View.VISIBLE);
						if (refreshMsg) {
							refreshMsg = false;
							msgListView.stopRefresh();
							msgListView.setRefreshTime(Utility.getStringDate());
						}
						if (loadMore) {
							loadMore = false;
							msgListView.stopLoadMore();
						}
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Headers come from Utility.setCookie for each attempt of this request.
				return Utility.setCookie();
			}
		};
		// The tag lets the back handlers cancel by name without holding the request.
		getMsgRequest.setRetryPolicy(CbbConstants.retryPolicy);
		getMsgRequest.setTag("callHelpDr");
		// The dialog appears for the first load and for load-more, but not for a pull refresh or a
		// push-triggered reload.
		if (!updateMsgNum && !refreshMsg) {
			mDialog.show();
		}
		CbbConfig.requestQueue.add(getMsgRequest);
	}

	@Override
	public void onRefresh() {
		refreshMsg = true;
		getRctMsg();
	}

	@Override
	public void onLoadMore() {
		sPrint("loading more");
		loadMore = true;
		getRctMsg();
	}

	/**
	 * Nothing is done here; taps are handled by the item click listener set in init.
	 */
	@Override
	public void onClickItem(int position) {
	}

	// 通知栏提示新消息
	public void shownotification(String msg) {
		NotificationManager barmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = new Notification(R.drawable.ic_launcher, msg,
				System.currentTimeMillis());
		// DEFAULT_ALL turns on the default sound, vibration and lights; FLAG_AUTO_CANCEL removes
		// the notice when it is tapped.
		notice.defaults = Notification.DEFAULT_ALL;
		notice.flags = Notification.FLAG_AUTO_CANCEL;
		// 当前Activity的Intent
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The component name is built from the package name and this activity's local class name,
		// so tapping the notice targets this screen.
		appIntent.setComponent(new ComponentName(getPackageName(),
				getPackageName() + "." + getLocalClassName()));
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent final_intent = PendingIntent.getActivity(this, 0,
				appIntent, 0);
		notice.setLatestEventInfo(this, "车包包", msg, final_intent);
		// Every notice uses id 0, so a new message replaces the previous notice instead of adding
		// another.
		barmanager.notify(0, notice);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, not key repeats; super still runs, so normal back
		// handling follows the cleanup.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (mDialog.isShowing()) {
				CbbConfig.requestQueue.cancelAll("callHelpDr");
			}
			if (mPlayer != null) {
				mPlayer.release();
			}
			unregisterReceiver(msgReceiver);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void playSound() {
		try {
			// The sound is started only when it is not already playing, so a burst of messages
			// does not restart it.
			if (!mPlayer.isPlaying()) {
				mPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pushes are ignored while the chat screen is running, as CbbConfig.isRunChat reports.
			if (context != null && !CbbConfig.isRunChat) {
				// The "key2" extra holds the push as JSON; if it fails to parse, keyObj stays
				// null, no row matches, and the whole list is reloaded.
				String key2 = intent.getExtras().getString("key2");
				sPrint("[key2InCallhelp dr]" + key2);
				JSONObject keyObj = null;
				try {
					keyObj = new JSONObject(key2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				RecentMsg rm = null;
				boolean exist = false;
				int existIndex = 0;
				// The first row whose darenId equals the push's fromUserId has its unread count
				// raised in place, and the search stops there.
				for (int i = 0; i < msgList.size(); i++) {
					rm = msgList.get(i);
					if (keyObj != null
							&& rm.getDarenId() == keyObj.optLong("fromUserId")) {
						exist = true;
						existIndex = i;
						sPrint("##exist:" + exist);
						int count = rm.getUnReadMsgCount();
						count++;
						rm.setUnReadMsgCount(count);
						break;
					}
				}
				// For an unknown sender the list is fetched again without a dialog, and no
				// single-message request is sent.
				if (!exist) {
					updateMsgNum = true;
					getRctMsg();
					return;
				}
				final RecentMsg tp = rm;
				final int index = existIndex;
				String reqUrl = CbbConfig.BASE_URL + "/getSingleMsg" + "?uId="
						+ CbbConfig.user.getUserId();
				HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
					@Override
					public void onSuccess(JSONObject response) {
						int statusCode = response.optInt(
								"statusCode", 0);
						if (statusCode == 1) {
							JSONObject data = response
									.optJSONObject("data");
							// msgText defaults to an empty string when the field is absent.
							String txt = data.optString("msgText", "");
							boolean isTopRunning = false;
							ActivityManager am = (ActivityManager) CallHelpDRActivity.this
									.getSystemService(ACTIVITY_SERVICE);// 返回当前运行的任务栈
							// Only the single top task is inspected.
							List<ActivityManager.RunningTaskInfo> list = am
									.getRunningTasks(1);
							for (ActivityManager.RunningTaskInfo info : list) {
								String topClassName = info.topActivity
										.getClassName();
								String curClassName = CallHelpDRActivity.this
										.getClass().getName();
								// The sound plays only when this activity itself is on top.
								if (topClassName.equals(curClassName)) {
									playSound();
								}
								// Any screen of this package on top counts as being in front;
								// otherwise a status bar notification is posted.
								if (info.topActivity.getPackageName().equals(
										packageName)) {
									isTopRunning = true;
									break;
								}
							}
							if (!isTopRunning) {
								shownotification(txt);
							}
							// The row gets the latest message text, and the adapter is told to
							// redraw.
							tp.setLastMsgText(txt);
							msgList.set(index, tp);// 更新列表条目
							msgAdapter.setDataList(msgList);
							msgAdapter.notifyDataSetInvalidated();
							msgAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onError() {
						sPrint("[GetSingleMsgErr]");
					}
				};
				// The parsed push payload is sent as the request body to /getSingleMsg.
				HttpUtil.newJsonRequest(CallHelpDRActivity.this,
						Request.Method.POST, reqUrl, keyObj, onBack, null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page timing is started here and ended in onPause, so the two calls must stay paired.
		MobclickAgent.onPageStart("求助界面-达人用户");
		MobclickAgent.onResume(CallHelpDRActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("求助界面-达人用户");
		MobclickAgent.onPause(CallHelpDRActivity.this);
	}

	@Override
	protected void onDestroy() {
		// Lowers the flag raised in onCreate.
		CbbConfig.isRunCallHelp = false;
		mPlayer.release();
		try {
			unregisterReceiver(msgReceiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered by the back handling.
		}
		super.onDestroy();
	}
}
