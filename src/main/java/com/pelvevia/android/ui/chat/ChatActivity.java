/*
 * Runs a one-to-one chat with one other user, whose id comes from a RecentMsg or a User extra
 * depending on the flag extra. Sending goes through ChatMsgAdapter. Incoming messages arrive as
 * broadcasts, and only those from the current partner trigger a fetch of the message, which is
 * appended to the list. The public static fields chatted, lastMsg and chatListView are reset on
 * each create, and back returns the first two to the caller as result 15. CbbConfig.isRunChat is
 * true, and the receiver is registered, from create until destroy.
 */
package com.pelvevia.android.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.ChatMsgAdapter;
import com.pelvevia.android.ease.chatui.activity.ShowBigImage;
import com.pelvevia.android.entity.RecentMsg;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserMsgRecord;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.callHelp.UserInfoActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与达人的聊天 (旧版, 求助列表 callHelp/* 使用). extras: flag ("daren": user 为 User; "message": msg 为 RecentMsg).
 * 发送经 ChatMsgAdapter (/addUserMsg); 推送的新消息经 /getSingleMsg 取回. 返回 resultCode 15 带 chatFlag, lastMsg.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/** 消息列表, ChatMsgAdapter 添加消息后滚动到底部 */
	public static ListView chatListView;
	/** 本次是否收发过消息 */
	public static boolean chatted = false;
	/** 最近一条消息, 返回给会话列表 */
	public static UserMsgRecord lastMsg = null;

	private ChatMsgAdapter adapter;
	private EditText inputText;
	private MsgReceiver msgReceiver;
	/** 聊天对方的用户ID */
	private long toUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_old_chat);
		// Static state outlives the activity, so it is reset here to keep a previous chat's flag
		// or message from being reported.
		chatted = false;
		lastMsg = null;
		CbbConfig.isRunChat = true;
		// Resolved once and cached in CbbConfig; later opens reuse the cached value.
		if (CbbConfig.drUser == null) {
			CbbConfig.drUser = drUser();
		}

		String title = "";
		String flag = getIntent().getStringExtra("flag");
		RecentMsg msg = null;
		// Any flag other than "message", including none, reads the user extra; if the extra is
		// missing, toUserId stays 0 and the title is empty.
		if ("message".equals(flag)) {
			msg = (RecentMsg) getIntent().getSerializableExtra("msg");
			if (msg != null) {
				toUserId = msg.getDarenId();
				title = msg.getSendMsgUserName();
			}
		} else {
			User user = (User) getIntent().getSerializableExtra("user");
			if (user != null) {
				toUserId = user.getUserId();
				title = user.getUserName();
			}
		}
		((TextView) findViewById(R.id.c_title)).setText(title);
		findViewById(R.id.c_back).setOnClickListener(this);
		findViewById(R.id.chat_sendBtn).setOnClickListener(this);
		inputText = (EditText) findViewById(R.id.chat_input);

		chatListView = (ListView) findViewById(R.id.chatListView);
		adapter = new ChatMsgAdapter(this, new ArrayList<UserMsgRecord>(), itemClick);
		chatListView.setAdapter(adapter);

		// A chat opened from the message list is seeded with its last message as an incoming text
		// from the partner; otherwise, when CbbConfig.isDarenUser is false, the welcome notice is
		// shown.
		if (msg != null && !TextUtils.isEmpty(msg.getLastMsgText())) {
			// 会话列表中的最近一条消息
			UserMsgRecord r = new UserMsgRecord();
			r.setFromUserId(toUserId);
			r.setFromUserHeadPic(msg.getSendMsgUserHeadPic());
			r.setToUserId(CbbConfig.user.getUserId());
			r.setToUserHeadPic(CbbConfig.user.getHeadImage());
			r.setMsgText(msg.getLastMsgText());
			r.setMsgType(1);
			r.setMsgId(msg.getMsgId());
			// Falls back to the current time when the message list gave no send time.
			r.setSendTime(TextUtils.isEmpty(msg.getLastSendMsgTime()) ? Utility.getStringDate()
					: msg.getLastSendMsgTime());
			adapter.addRecord(r);
			adapter.notifyDataSetChanged();
		} else if (!CbbConfig.isDarenUser && CbbConfig.drUser != null) {
			adapter.showWelcomeNotice();
		}

		msgReceiver = new MsgReceiver();
		// Registered here and unregistered in onDestroy, so pushes are still heard while the
		// screen is paused.
		registerReceiver(msgReceiver, new IntentFilter(CbbConstants.updateChatMsgStr));
	}

	/**
	 * 官方达人 (CbbConfig.DR_USER_ID): 欢迎语与缺省头像用它的资料; 达人通讯录未取回时只知其ID
	 */
	private static User drUser() {
		// Looks up CbbConfig.DR_USER_ID in the cached list; when the list is absent or lacks that
		// id, a User holding only the id is returned, so the result is never null.
		if (CbbConfig.darenList != null) {
			for (User u : CbbConfig.darenList) {
				if (u.getUserId() == CbbConfig.DR_USER_ID) {
					return u;
				}
			}
		}
		User u = new User();
		u.setUserId(CbbConfig.DR_USER_ID);
		return u;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.c_back:
			goBack();
			break;
		case R.id.chat_sendBtn:
			String text = inputText.getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				// Empty or whitespace-only input sends nothing; the adapter gets the partner id
				// and the current time string.
				adapter.addUserMsg(toUserId, text, Utility.getStringDate());
				inputText.setText("");
			}
			break;
		}
	}

	/**
	 * 返回会话列表, 带回本次聊天标记与最近一条消息
	 */
	private void goBack() {
		Bundle bd = new Bundle();
		// Returns whatever chatted and lastMsg hold at this point, false and null if nothing set
		// them during this chat.
		bd.putBoolean("chatFlag", chatted);
		bd.putSerializable("lastMsg", lastMsg);
		ActivityUtil.goBackWithResult(this, 15, bd);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press is handled, so holding the key does not call
		// goBack repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 取回推送来的一条新消息
	 */
	private void getSingleMsg(JSONObject keyObj) {
		// The user id goes in the query string, and the broadcast's key object is sent as the POST
		// body.
		String reqUrl = CbbConfig.BASE_URL + "/getSingleMsg" + "?uId=" + CbbConfig.user.getUserId();
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				if (response.optInt("statusCode", 0) == 1) {
					JSONObject data = response.optJSONObject("data");
					if (data == null) {
						return;
					}
					UserMsgRecord r = new UserMsgRecord();
					// Missing fields fall back to the partner as sender, the current user as
					// receiver, type 1 and the current time.
					r.setFromUserId(data.optLong("fromUserId", toUserId));
					r.setFromUserHeadPic(data.optString("fromUserHeadPic", ""));
					r.setToUserId(data.optLong("toUserId", CbbConfig.user.getUserId()));
					r.setToUserHeadPic(data.optString("toUserHeadPic", ""));
					r.setMsgText(data.optString("msgText", ""));
					r.setMsgType(data.optInt("msgType", 1));
					r.setMsgId(data.optLong("msgId", 0));
					r.setSendTime(data.optString("sendTime", Utility.getStringDate()));
					adapter.addRecord(r);
					adapter.notifyDataSetChanged();
					// Scrolls to the new last row, then records the message as this chat's
					// lastMsg.
					chatListView.setSelection(adapter.getCount() - 1);
					chatted = true;
					lastMsg = r;
				}
			}
		};
		HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, keyObj, onBack, "getSingleMsg");
	}

	/**
	 * 推送的新消息 (key2 中有 fromUserId): 来自当前聊天对象的才取回显示
	 */
	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key2 = intent.getStringExtra("key2");
			if (TextUtils.isEmpty(key2)) {
				return;
			}
			try {
				JSONObject keyObj = new JSONObject(key2);
				// Pushes from anyone other than the current partner are ignored by this screen.
				if (keyObj.optLong("fromUserId") == toUserId) {
					getSingleMsg(keyObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private ChatMsgAdapter.ItemClick itemClick = new ChatMsgAdapter.ItemClick() {
		@Override
		public void headPicClick(long userId) {
			Bundle bd = new Bundle();
			bd.putLong("userId", userId);
			ActivityUtil.next(ChatActivity.this, UserInfoActivity.class, bd, 31);
		}

		@Override
		public void imgClickListener(long msgId) {
			// Linear search for the record with the clicked message id; its text is the image
			// path, appended to the bucket prefix.
			for (int i = 0; i < adapter.getCount(); i++) {
				UserMsgRecord r = (UserMsgRecord) adapter.getItem(i);
				if (r.getMsgId() == msgId) {
					Intent intent = new Intent(ChatActivity.this, ShowBigImage.class);
					intent.putExtra("remotepath", CbbConstants.CarBucket + r.getMsgText());
					startActivity(intent);
					return;
				}
			}
		}

		@Override
		public void textClickListener(TextView tv, String msgText) {
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Uses the older text ClipboardManager, which takes plain text.
			clipboardManager.setText(msgText);
			toast("复制成功");
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("求助聊天页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("求助聊天页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("getSingleMsg");
		CbbConfig.requestQueue.cancelAll("sendMsg");
	}

	@Override
	protected void onDestroy() {
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		// Cleared after the receiver is removed and before super.onDestroy.
		CbbConfig.isRunChat = false;
		super.onDestroy();
	}
}
