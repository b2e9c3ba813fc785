/*
 * Runs a help screen with two tabs: a server-paged list of recent chat sessions and a list of
 * daren users cached in CbbConfig.darenList. onCreate registers push, builds the views and
 * receiver, then calls getRctMsg. Pull-to-refresh, load-more, incoming-message broadcasts and chat
 * results all reload or patch msgList through getRctMsg or the adapter. The flags refreshMsg,
 * loadMore and updateMsgNum must be set before getRctMsg runs, because its response handler reads
 * them to decide whether to clear or append and whether to stop list animations. Requests tagged
 * "callHelp" can be cancelled by the refresh button and by back navigation.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.DarenAdapter;
import com.pelvevia.android.adapter.RecentMsgAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.entity.RecentMsg;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserMsgRecord;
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
 * Serves as the pull listener for both lists, but only the recent-message list ever has refresh or
 * load-more enabled, so onRefresh and onLoadMore in practice serve msgListView.
 */
public class CallHelpActivity extends BaseActivity implements
		CbbListView.IXListViewListener {
	/**
	 * Compared with the package of the top running task to decide whether the app is in the
	 * foreground; if it is not, a system notification is posted.
	 */
	private final String packgeName = "com.pelvevia.android";
	private CbbListView drListView = null;
	private List<User> userList = null;
	private User curUser = null;
	private DarenAdapter darenAdapter = null;
	private JSONArray darenListData = null;
	private CbbListView msgListView = null;
	private List<RecentMsg> msgList = null;
	private RecentMsg curMsg = null;
	private RecentMsgAdapter msgAdapter = null;
	private JSONArray msgListData = null;
	/**
	 * Paging cursor sent on load-more; it is replaced only when a response holds 10 or more items,
	 * so it always reflects the last full page received.
	 */
	private Page msgPager = null;
	private Dialog mDialog = null;

	/**
	 * True while a pull-to-refresh request is in flight; it suppresses the progress dialog and
	 * tells the response handler to stop the refresh animation.
	 */
	private boolean refreshMsg = false;

	private LinearLayout loadFailView = null;
	private String PAGE_RECENT_MSG = "recentMsg";
	private String PAGE_DAREN_ADD = "darenAdd";
	/**
	 * Only ever holds one of the two string references above, so the reference comparisons in the
	 * tab listener and the equals calls in the refresh handler agree.
	 */
	private String curPage = null;

	private MsgReceiver msgReceiver = null;

	/**
	 * Set when a message concerns a contact not yet in msgList; it suppresses the progress dialog
	 * for the resulting reload and is cleared after a successful load.
	 */
	private boolean updateMsgNum = false;
	private TextView leftLine = null, rightLine = null;

	private MediaPlayer mPlayer = null;

	/**
	 * True during a load-more request; getRctMsg then sends the stored cursor instead of the
	 * first-page values, and the response appends rather than clears.
	 */
	private boolean loadMore = false;

	/**
	 * Tab underline params: h1 is 1px and h2 is 3px high, both weight 1, so the selected tab gets
	 * the thicker line.
	 */
	private LinearLayout.LayoutParams h1 = null, h2 = null;

	private LinearLayout rctMsgViewBody = null;

	private LinearLayout darenListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callhelp_activity);
		CbbConfig.isRunCallHelp = true;
		// The loop stops early only if chatLogin is already true when checked; onSuccess sets it,
		// so how many of the three registrations run depends on when that callback arrives.
		int initCount = 0;
		while (initCount < 3 && !CbbConfig.chatLogin) {
			initXGPush();
			initCount++;
		}
		initView();
		initReceiver();
		getRctMsg();
		// Built after initView, which only assigns the lines; leftLine is thickened because the
		// recent-messages tab is the starting page.
		h1 = new LinearLayout.LayoutParams(0, 1);
		h1.weight = 1;
		h2 = new LinearLayout.LayoutParams(0, 3);
		h2.weight = 1;
		leftLine.setLayoutParams(h2);
	}

	/**
	 * The receiver must be unregistered exactly once; back button, back key and onDestroy all
	 * attempt it, and onDestroy tolerates a repeat.
	 */
	private void initReceiver() {
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CbbConstants.updateChatMsgStr);
		registerReceiver(msgReceiver, intentFilter);
	}

	/**
	 * Registers the current user id with the push service; only success is recorded, in the global
	 * chatLogin flag, and failures are ignored.
	 */
	private void initXGPush() {
		XGPushManager.registerPush(getApplicationContext(),
				String.valueOf(CbbConfig.user.getUserId()),
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object arg0, int arg1) {
						CbbConfig.chatLogin = true;
					}

					@Override
					public void onFail(Object arg0, int arg1, String arg2) {

					}
				});
	}

	// 初始化界面
	private void initView() {
		// Sound for incoming messages; released on the back button and again in onDestroy.
		mPlayer = MediaPlayer.create(this, R.raw.msg);
		msgPager = new Page();
		leftLine = (TextView) findViewById(R.id.leftLine);
		rightLine = (TextView) findViewById(R.id.rightLine);
		curPage = PAGE_RECENT_MSG;
		// The shared queue is created lazily here, so getDRList may assume it exists.
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "正在加载数据，请稍候…");
		loadFailView = (LinearLayout) findViewById(R.id.loadFailView);
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadFailView.setVisibility(View.GONE);
				// Cancels any pending tagged request before reloading the current tab, so a stale
				// response cannot arrive after the retry.
				if (curPage.equals(PAGE_RECENT_MSG)) {
					CbbConfig.requestQueue.cancelAll("callHelp");
					getRctMsg();
				} else if (curPage.equals(PAGE_DAREN_ADD)) {
					CbbConfig.requestQueue.cancelAll("callHelp");
					getDRList();
				}
			}
		});
		RadioGroup rg = (RadioGroup) findViewById(R.id.helpRadio);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.recentMsgs:
					// Acts only when the tab actually changes: it swaps underline thickness and
					// colour, then toggles which body is visible.
					if (curPage != PAGE_RECENT_MSG) {
						leftLine.setLayoutParams(h2);
						leftLine.setBackgroundColor(getResources().getColor(
								R.color.green));
						rightLine.setLayoutParams(h1);
						rightLine.setBackgroundColor(getResources().getColor(
								R.color.grey));
						curPage = PAGE_RECENT_MSG;
						rctMsgViewBody.setVisibility(View.VISIBLE);
						darenListView.setVisibility(View.GONE);
					}
					break;
				case R.id.darenAddressBook:
					if (curPage != PAGE_DAREN_ADD) {
						rightLine.setLayoutParams(h2);
						rightLine.setBackgroundColor(getResources().getColor(
								R.color.green));
						leftLine.setLayoutParams(h1);
						leftLine.setBackgroundColor(getResources().getColor(
								R.color.grey));
						curPage = PAGE_DAREN_ADD;
						// The daren list is requested only the first time this tab opens in this
						// activity; getDRList itself may still serve it from the global cache.
						if (userList == null) {
							getDRList();
						}
						rctMsgViewBody.setVisibility(View.GONE);
						darenListView.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		});
		darenListView = (LinearLayout) findViewById(R.id.darenListView);
		drListView = (CbbListView) darenListView
				.findViewById(R.id.drListView);
		drListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Positions are shifted by one before indexing userList, so position 1 maps to
				// element 0.
				curUser = userList.get(position - 1);
				Bundle bd = new Bundle();
				bd.putString("flag", "daren");
				bd.putSerializable("user", curUser);
				// Request code 21 is one of the codes onActivityResult accepts for updating the
				// recent list.
				ActivityUtil.next(CallHelpActivity.this, ChatActivity.class,
						bd, 21);
			}
		});
		drListView.setXListViewListener(this);
		drListView.setPullLoadEnable(false);
		drListView.setPullRefreshEnable(false);
		rctMsgViewBody = (LinearLayout) findViewById(R.id.msgViewBody);
		msgListView = (CbbListView) rctMsgViewBody
				.findViewById(R.id.msgListView);
		msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Guards against an empty list; on click the unread badge is cleared locally
				// before the chat opens with request code 22.
				if (msgList.size() > 0) {
					curMsg = msgList.get(index - 1);
					if (curMsg.getUnReadMsgCount() > 0) {
						RecentMsg rm = curMsg;
						// rm is the same object as curMsg, so the set call stores the
						// already-modified element back at its index.
						rm.setUnReadMsgCount(0);
						msgList.set(index - 1, rm);
						msgAdapter.setDataList(msgList);
						msgListView.setAdapter(msgAdapter);
					}
					Bundle bd = new Bundle();
					bd.putString("flag", "message");
					bd.putSerializable("msg", curMsg);
					ActivityUtil.next(CallHelpActivity.this, ChatActivity.class,
							bd, 22);
					sPrint("temClick,msgId" + curMsg.getMsgId());
				}
			}
		});

		// msgList is handed to the adapter here; later code mutates msgList and then notifies the
		// adapter or passes the list again with setDataList.
		msgList = new ArrayList<RecentMsg>();
		msgAdapter = new RecentMsgAdapter(this, msgList, headPicClick);
		msgListView.setAdapter(msgAdapter);
		msgListView.setXListViewListener(this);
		msgListView.setPullRefreshEnable(true);
		// Load-more stays disabled until a response with at least 10 items enables it.
		msgListView.setPullLoadEnable(false);

		findViewById(R.id.c_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Pending tagged requests are cancelled only when the progress dialog is showing.
				if (mDialog.isShowing()) {
					mDialog.dismiss();
					CbbConfig.requestQueue.cancelAll("callHelp");
				}
				// The receiver is unregistered here and in onKeyDown; onDestroy covers any other
				// way of leaving.
				unregisterReceiver(msgReceiver);
				if (mPlayer != null) {
					mPlayer.release();
				}
				ActivityUtil.goBack(CallHelpActivity.this);
			}
		});
		((TextView) findViewById(R.id.c_title)).setText("求助");
	}

	// 获取最近联系人信息
	private void getRctMsg() {
		// The request body carries the user id and a page object; a fresh load sends direction 1
		// with maxId and minId 0 instead of the stored cursor.
		JSONObject jsonParam = new JSONObject();
		JSONObject paramPage = new JSONObject();
		try {
			jsonParam.put("darenUserId", CbbConfig.user.getUserId());
			sPrint("loadMore:" + loadMore + ",updateMsgNum:" + updateMsgNum);
			if (loadMore) {
				paramPage.put("direction", msgPager.getDirection());
				paramPage.put("maxId", msgPager.getMaxId());
				paramPage.put("minId", msgPager.getMinId());
			} else {
				paramPage.put("direction", 1);
				paramPage.put("maxId", 0);
				paramPage.put("minId", 0);
			}
			jsonParam.put("page", paramPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint("get recent msg url:" + CbbConfig.BASE_URL
				+ "/getSessionMsgInfo?uId=" + CbbConfig.user.getUserId());
		sPrint("get recent msg param:" + jsonParam.toString());
		String reqUrl = CbbConfig.BASE_URL + "/getSessionMsgInfo" + "?uId="
				+ CbbConfig.user.getUserId();
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				int statusCode = response.optInt("statusCode", 0);
				// Only statusCode 1 is treated as success; any other value falls through to
				// resetListState.
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						msgListData = data.optJSONArray("darenMsgInfoList");
						// With 7 items, load-more is disabled and msgPager is left unchanged; with
						// 10, the server page becomes the new cursor and load-more is enabled.
						if (msgListData.length() > 0) {
							if (msgListData.length() < 10) {
								msgListView.setPullLoadEnable(false);
							} else {
								msgPager = _mapper.readValue(data
										.optJSONObject("page").toString(),
										new TypeReference<Page>() {
										});
								msgListView.setPullLoadEnable(true);
							}
							// A fresh load or refresh replaces the list; only load-more appends to
							// it.
							if (!loadMore) {
								msgList.clear();
							}
							List<RecentMsg> temp = _mapper.readValue(
									msgListData.toString(),
									new TypeReference<List<RecentMsg>>() {
									});
							msgList.addAll(temp);
							msgAdapter.notifyDataSetInvalidated();
							msgAdapter.notifyDataSetChanged();
							if (updateMsgNum) {
								updateMsgNum = false;
							}
						} else {
							sPrint("暂无最近联系记录");
							if (loadMore) {
								toast("没有更多记录");
							} else {
								toast("暂无最近联系记录");
							}
						}
						// Refresh and load-more state is reset here when statusCode is 1. On any
						// other status, or on a parse exception, it is reset after this block.
						if (refreshMsg) {
							refreshMsg = false;
							msgListView.stopRefresh();
							msgListView.setRefreshTime(Utility.getStringDate());
						}
						if (loadMore) {
							loadMore = false;
							msgListView.stopLoadMore();
							// After appending, the list scrolls to position 10.
							msgListView.setSelection(10);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Runs after every successful response; when the block above has already cleared
				// both flags, it does nothing.
				resetListState();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
				resetListState();
				toast("网络连接失败");
				loadFailView.setVisibility(View.VISIBLE);
			}
		};
		// The blocking dialog is shown only for loads the user started directly, not for
		// pull-to-refresh or background updates.
		if (!updateMsgNum && !refreshMsg) {
			mDialog.show();
		}
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, jsonParam, onBack,
				"callHelp");
	}

	/**
	 * Stops whichever list animation is pending and clears its flag, so a failed or non-1 response
	 * does not leave the list spinning.
	 */
	private void resetListState() {
		if (refreshMsg) {
			refreshMsg = false;
			msgListView.stopRefresh();
		}
		if (loadMore) {
			loadMore = false;
			msgListView.stopLoadMore();
		}
	}

	// 获取达人列表
	private void getDRList() {
		// The global cache is filled by the first successful fetch; later calls build the adapter
		// from it without a network request.
		if (CbbConfig.darenList == null) {
			JsonObjectRequest getDrRequest = new JsonObjectRequest(
					Method.POST,
					CbbConfig.BASE_URL + "/getDarenList" + "?uId="
							+ CbbConfig.user.getUserId(), new JSONObject(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							mDialog.dismiss();
							sPrint("dr response=" + response.toString());
							int statusCode = response
									.optInt("statusCode", 0);
							if (statusCode == 1) {
								try {
									// The data field is read as a string and re-parsed as a JSON
									// array before Jackson maps it to User objects.
									darenListData = new JSONArray(response
											.optString("data"));
									sPrint("responseData:"
											+ darenListData.toString());
									userList = _mapper.readValue(
											darenListData.toString(),
											new TypeReference<List<User>>() {
											});
									sPrint("user length:" + userList.size());
									CbbConfig.darenList = userList;
									darenAdapter = new DarenAdapter(
											CallHelpActivity.this, userList,
											clickListener);
									drListView.setAdapter(darenAdapter);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (JsonParseException e) {
									e.printStackTrace();
								} catch (JsonMappingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError ve) {
							mDialog.dismiss();
							sPrint("get drList err:" + ve.toString());
							// A failed fetch shows the failure view, whose refresh button calls
							// getDRList again.
							loadFailView.setVisibility(View.VISIBLE);
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Session headers come from Utility.setCookie for every attempt made under the
					// retry policy.
					return Utility.setCookie();
				}
			};
			getDrRequest.setRetryPolicy(CbbConstants.retryPolicy);
			getDrRequest.setTag("callHelp");
			mDialog.show();
			CbbConfig.requestQueue.add(getDrRequest);
		} else {
			userList = CbbConfig.darenList;
			darenAdapter = new DarenAdapter(CallHelpActivity.this, userList,clickListener);
			drListView.setAdapter(darenAdapter);
		}
	}

	@Override
	public void onRefresh() {
		sPrint("refreshing");
		// Refresh is acted on only for the recent-messages tab.
		if (curPage.equals(PAGE_RECENT_MSG)) {
			refreshMsg = true;
			getRctMsg();
		}
	}

	@Override
	public void onLoadMore() {

		// Only msgListView enables load-more, so this always pages the recent list.
		loadMore = true;
		getRctMsg();
	}

	@Override
	public void onClickItem(int position) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts result code 15 from the chat (21, 22) or profile (31) screens, and acts only
		// when the extras carry a true chatFlag and a lastMsg.
		if ((requestCode == 21 || requestCode == 22 || requestCode == 31)
				&& resultCode == 15) {
			if (data.getExtras() != null
					&& data.getExtras().getBoolean("chatFlag")) {
				UserMsgRecord lastMsg = (UserMsgRecord) data.getExtras()
						.getSerializable("lastMsg");
				if (lastMsg != null) {
					long darenId;
					// The contact is the other party of the message: the recipient if the current
					// user sent it, otherwise the sender.
					if (lastMsg.getFromUserId() == CbbConfig.user.getUserId()) {// 自己发的
						darenId = lastMsg.getToUserId();
					} else {
						darenId = lastMsg.getFromUserId();
					}
					RecentMsg temp = null;
					boolean exist = false;
					int existIndex = 0;
					for (int i = 0; i < msgList.size(); i++) {
						RecentMsg rm = msgList.get(i);
						if (rm.getDarenId() == darenId) {
							temp = rm;
							exist = true;
							existIndex = i;
							break;
						}
					}
					if (exist) {
						// Message type 1 is shown as its text; any other type gets a fixed label.
						if (lastMsg.getMsgType() == 1) {
							temp.setLastMsgText(lastMsg.getMsgText());
						} else {
							temp.setLastMsgText("图片");
						}
						temp.setLastSendMsgTime(lastMsg.getSendTime());
						msgList.set(existIndex, temp);
						msgAdapter.setDataList(msgList);
						msgAdapter.notifyDataSetInvalidated();
						msgAdapter.notifyDataSetChanged();
					} else {
						// A message from a contact not in the list triggers a full reload without
						// the dialog.
						updateMsgNum = true;
						getRctMsg();
					}
				}
			}
		}
	}

	/**
	 * Uses notification id 0, so each new notification replaces the previous one; tapping it
	 * relaunches this activity by its component name.
	 */
	public void showNotification(String msg) {
		NotificationManager barmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = new Notification(R.drawable.ic_launcher, msg,
				System.currentTimeMillis());
		notice.defaults = Notification.DEFAULT_ALL;
		notice.flags = Notification.FLAG_AUTO_CANCEL;
		notice.defaults |= Notification.DEFAULT_VIBRATE;
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(getPackageName(), getPackageName()
				+ "." + getLocalClassName());
		appIntent.setComponent(cn);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				appIntent, 0);
		notice.setLatestEventInfo(this, "车包包", msg, contentIntent);
		barmanager.notify(0, notice);
	}

	// 消息接收广播
	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Does nothing while the chat screen is running; otherwise key2 holds JSON whose
			// fromUserId identifies the sender.
			if (context != null && !CbbConfig.isRunChat) {
				String key2 = intent.getExtras().getString("key2");
				JSONObject keyObj = null;
				try {
					keyObj = new JSONObject(key2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				RecentMsg rm = null;
				boolean exist = false;
				int existIndex = 0;
				// The first session whose daren id matches the sender gets its unread count raised
				// by one in place.
				for (int i = 0; i < msgList.size(); i++) {
					rm = msgList.get(i);
					if (rm.getDarenId() == keyObj.optLong("fromUserId")) {
						exist = true;
						existIndex = i;
						int count = rm.getUnReadMsgCount();
						count++;
						rm.setUnReadMsgCount(count);
						break;
					}
				}
				// An unknown sender triggers a full list reload rather than a single-message
				// fetch.
				if (!exist) {
					updateMsgNum = true;
					getRctMsg();
					return;
				}
				// Final copies let the asynchronous callback update the same row.
				final RecentMsg tp = rm;
				final int index = existIndex;
				String reqUrl = CbbConfig.BASE_URL + "/getSingleMsg" + "?uId="
						+ CbbConfig.user.getUserId();
				HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

					@Override
					public void onSuccess(JSONObject response) {
						int statusCode = response.optInt("statusCode", 0);
						if (statusCode == 1) {
							JSONObject data = response.optJSONObject("data");
							String time = data.optString("sendTime", "");
							String txt = data.optString("msgText", "");
							boolean isTopRunning = false;
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							// Plays the sound only when this activity is on top, and posts a
							// notification only when the top task belongs to another package.
							List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
							for (ActivityManager.RunningTaskInfo info : list) {
								String topClassName = info.topActivity
										.getClassName();
								String curClassName = CallHelpActivity.this
										.getClass().getName();
								if (topClassName.equals(curClassName)) {
									playSound();
								}
								if (info.topActivity.getPackageName().equals(
										packgeName)) {
									isTopRunning = true;
									break;
								}
							}
							if (!isTopRunning) {
								showNotification(txt);
							}
							// The fetched text and time become the row's preview, and the adapter
							// is refreshed.
							tp.setLastMsgText(txt);
							tp.setLastSendMsgTime(time);
							msgList.set(index, tp);
							msgAdapter.setDataList(msgList);
							msgAdapter.notifyDataSetInvalidated();
							msgAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onError() {
					}
				};
				// The parsed key2 object is posted as the body, with a null tag instead of
				// "callHelp".
				HttpUtil.newJsonRequest(CallHelpActivity.this, Method.POST,
						reqUrl, keyObj, onBack, null);
			}
		}
	}

	private void playSound() {
		try {
			// Skips starting when the sound is already playing; any player exception is only
			// logged.
			if (!mPlayer.isPlaying()) {
				sPrint("qq sound in callhelp");
				mPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event cancels the dialog's request and unregisters the receiver;
		// the event is then passed to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
				CbbConfig.requestQueue.cancelAll("callHelp");
			}
			unregisterReceiver(msgReceiver);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The receiver may already be gone after back handling, so the resulting
		// IllegalArgumentException is caught.
		CbbConfig.isRunCallHelp = false;
		mPlayer.release();
		try {
			unregisterReceiver(msgReceiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered by the back handling.
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is opened here and closed under the same name in onPause.
		MobclickAgent.onPageStart("求助界面-普通用户");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("求助界面-普通用户");
		MobclickAgent.onPause(this);
	}

	
	// 点击listView 中的人物头像回调方法
	RecentMsgAdapter.HeadImageClickListener headPicClick = new RecentMsgAdapter.HeadImageClickListener() {

		@Override
		public void handleOnClickHeadImage(long userId) {

			// Opens the tapped user's profile with request code 31, which onActivityResult also
			// accepts.
			Bundle bd = new Bundle();
			bd.putLong("userId", userId);
			ActivityUtil.next(CallHelpActivity.this, UserInfoActivity.class,
					bd, 31);

		}

	};
	
	/**
	 * Head-picture taps in the daren list open the same profile screen with request code 31.
	 */
	DarenAdapter.DRHeadPicClick clickListener = new DarenAdapter.DRHeadPicClick() {
		
		@Override
		public void handleOnClickItem(long drId) {
			Bundle bd = new Bundle();
			bd.putLong("userId", drId);
			ActivityUtil.next(CallHelpActivity.this, UserInfoActivity.class,
					bd, 31);
		}
	};
	
	
}
