/*
 * Runs a one-to-one chat screen for the account in the "user" extra. It loads that conversation
 * from the chat manager into a list adapter, sends text and picture messages, and redraws when a
 * new-message broadcast for this account arrives. Every send, send callback and matching broadcast
 * ends in refreshList, which re-reads the conversation's messages and scrolls to the newest one.
 * toChatUsername and conversation are set in onCreate before the receiver is registered. The
 * receiver and the static activityInstance are released in onDestroy.
 */
package com.pelvevia.android.ease.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.pelvevia.android.PelveviaApplication;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.image.ChoseImageActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 与达人 (或达人与用户) 的单聊: 显示会话消息, 发送文字与图片, 接收新消息广播.
 * extras: user (ImUser, 聊天对象), text (可选, 打开后自动发送的问题), type (问题分类, 随消息发送)
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code passed to the picture picker that the picture button starts.
	 */
	private static final int REQUEST_IMAGE = 9999;

	/**
	 * 当前打开的聊天界面 (无则为 null), 首页据此判断新消息是否属于正在进行的会话
	 */
	public static ChatActivity activityInstance = null;

	private ImUser toUser;
	/**
	 * Chat account of the other side. It is an empty string when no user extra was given, so the
	 * equals calls in onNewIntent and the receiver never see null.
	 */
	private String toChatUsername;
	/**
	 * Looked up once in initView. Unread resets and every list refresh read from this object.
	 */
	private EMConversation conversation;

	private ListView listView;
	private EditText inputText;
	private MessageAdapter adapter;
	private NewMessageBroadcastReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ease_chat);
		activityInstance = this;
		toUser = (ImUser) getIntent().getSerializableExtra("user");
		// The empty-string fallback keeps toChatUsername non-null for every later comparison.
		toChatUsername = toUser == null ? "" : toUser.getImUserName();
		intActionBar();
		initView();
		// The receiver is registered after initView because its onReceive calls refreshList, which
		// needs adapter and conversation to exist.
		registerMsgReceiver();

		// 随心问带来的问题直接发出
		String text = getIntent().getStringExtra("text");
		if (!TextUtils.isEmpty(text)) {
			// Sent only after the views, conversation and receiver exist, so the new message shows
			// at once through refreshList.
			sendText(text, getIntent().getStringExtra("type"));
		}
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	public void intActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);

		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		String nick = toUser == null ? null : toUser.getImNickname();
		// Shows the nickname, or the chat account when the nickname is null or empty.
		titleText.setText(TextUtils.isEmpty(nick) ? toChatUsername : nick);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.chat_list);
		inputText = (EditText) findViewById(R.id.chat_input);
		findViewById(R.id.chat_sendBtn).setOnClickListener(this);
		findViewById(R.id.chat_picBtn).setOnClickListener(this);

		// Order matters here. The adapter must be set before refreshList, and the unread count is
		// cleared because these messages are now on screen.
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		conversation.resetUnreadMsgCount();
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		refreshList();
	}

	/**
	 * 注册新消息广播 (优先级高于首页的 3, 本会话的消息在此处理后截断)
	 */
	private void registerMsgReceiver() {
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority 5 runs this receiver ahead of lower-priority receivers of the same ordered
		// broadcast, so abortBroadcast in onReceive can keep them from seeing this conversation's
		// messages.
		filter.setPriority(5);
		registerReceiver(msgReceiver, filter);
	}

	private void refreshList() {
		// The adapter keeps whatever list the conversation returns, so this runs after every send,
		// callback and receive. The selection then jumps to the last row, e.g. position 11 when
		// there are 12 messages.
		adapter.setMessages(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0) {
			listView.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * 发送文字消息
	 */
	private void sendText(String content, String type) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		if (!TextUtils.isEmpty(type)) {
			// The optional category travels as a "type" string attribute and is left off when
			// empty.
			message.setAttribute("type", type);
		}
		sendMessage(message);
	}

	/**
	 * 发送图片消息
	 */
	private void sendPicture(String filePath) {
		File file = new File(filePath);
		// A missing file only shows a toast, and nothing is sent.
		if (!file.exists()) {
			toast("图片不存在");
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.addBody(new ImageMessageBody(file));
		sendMessage(message);
	}

	private void sendMessage(EMMessage message) {
		// Text and picture messages both leave through this method, so they get the same receiver,
		// nickname attribute and callbacks.
		message.setReceipt(toChatUsername);
		// 对方收到时用于通知栏显示的昵称
		String nick = PelveviaApplication.currentUserNick;
		// The nickname comes from the application's current nickname, else from the user name of
		// CbbConfig.user. When both are empty the attribute is left out.
		if (TextUtils.isEmpty(nick) && CbbConfig.user != null) {
			nick = CbbConfig.user.getUserName();
		}
		if (!TextUtils.isEmpty(nick)) {
			message.setAttribute("imNickname", nick);
		}
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				// The callbacks are posted to the UI thread because refreshList and toast touch
				// views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshList();
					}
				});
			}

			@Override
			public void onError(int code, String error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toast("发送失败，请检查网络后重试");
						// The list is refreshed on failure too, so the row shows its failed-state
						// marker.
						refreshList();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// Refreshes right away so the new message appears in its sending state before either
		// callback arrives.
		refreshList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_sendBtn:
			// Input is trimmed first. Blank input sends nothing and leaves the box unchanged.
			String content = inputText.getText().toString().trim();
			if (!TextUtils.isEmpty(content)) {
				sendText(content, null);
				inputText.setText("");
			}
			break;
		case R.id.chat_picBtn:
			Bundle bd = new Bundle();
			bd.putInt("width", 0);
			bd.putInt("height", 0);
			bd.putBoolean("isCrop", false);
			ActivityUtil.next(this, ChoseImageActivity.class, bd, REQUEST_IMAGE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picture is sent only when the picker returns result code 9999 with a non-empty "file"
		// extra.
		if (resultCode == 9999 && data != null) {
			String file = data.getStringExtra("file");
			if (!TextUtils.isEmpty(file)) {
				sendPicture(file);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// 推送打开其他联系人的会话时, 重新打开聊天界面
		ImUser user = (ImUser) intent.getSerializableExtra("user");
		// A different contact finishes this screen and starts it again with the new intent, so
		// onCreate rebuilds everything for that contact. The same contact, or no user extra, keeps
		// the current screen.
		if (user != null && !toChatUsername.equals(user.getImUserName())) {
			finish();
			startActivity(intent);
		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("在线求助聊天页面");
		MobclickAgent.onResume(this);
		// Each time the screen returns to the front, the unread count is cleared and the list is
		// re-read.
		conversation.resetUnreadMsgCount();
		refreshList();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("在线求助聊天页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		// Cleared only while it still points at this instance, so a newer chat screen that already
		// replaced it is left alone.
		if (activityInstance == this) {
			activityInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * 新消息广播: 本会话的消息刷新列表并截断广播, 其他会话的消息交给首页提示
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sender account and message id come from the new-message broadcast extras. The
			// message is looked up by its id.
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// Unknown messages, and messages from other accounts, return without aborting, so
			// lower-priority receivers still get the broadcast.
			if (message == null || !toChatUsername.equals(from)) {
				return;
			}
			// Ends the ordered broadcast here, then marks the conversation read because the
			// message is on screen.
			abortBroadcast();
			conversation.resetUnreadMsgCount();
			refreshList();
		}
	}

	/**
	 * 消息列表: 自己发的在右, 对方的在左
	 */
	private class MessageAdapter extends BaseAdapter {
		/**
		 * Starts empty so getCount works before the first refresh. After that, setMessages
		 * replaces it wholesale.
		 */
		private List<EMMessage> messages = new ArrayList<EMMessage>();
		private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		/**
		 * Decoded thumbnails keyed by local path, kept for the adapter's lifetime so rebinding a
		 * row does not decode the file again. Failed decodes are not stored and are tried again on
		 * the next bind.
		 */
		private final Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

		void setMessages(List<EMMessage> list) {
			messages = list;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two row layouts, right for sent and left for received. This count must
			// match the values getItemViewType returns.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns 1 for sent and 0 for received, so recycled rows are only reused for the same
			// side.
			return messages.get(position).getDirect() == EMMessage.Direct.SEND ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EMMessage message = messages.get(position);
			boolean send = message.getDirect() == EMMessage.Direct.SEND;
			// Thanks to the view types, a recycled view always already has the layout for the
			// matching side.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						send ? R.layout.chat_item_r : R.layout.chat_item_l, null);
			}
			// The time is hidden when the gap to the previous message is under 60 000 ms. For
			// example, the previous message at 1 000 000 ms and this one at 1 045 000 ms gives a
			// gap of 45 000, so it is hidden. The first row always shows its time.
			TextView msgTime = (TextView) convertView.findViewById(R.id.msgTime);
			// 与上一条相隔不到一分钟时不显示时间
			if (position > 0 && message.getMsgTime() - messages.get(position - 1).getMsgTime() < 60 * 1000) {
				msgTime.setVisibility(View.GONE);
			} else {
				msgTime.setVisibility(View.VISIBLE);
				msgTime.setText(format.format(new Date(message.getMsgTime())));
			}
			View txtArea = convertView.findViewById(R.id.txtArea);
			View imgArea = convertView.findViewById(R.id.imgArea);
			// Every status view is set on each bind because a recycled row still carries the
			// previous message's state.
			convertView.findViewById(R.id.txtSending).setVisibility(
					send && message.getStatus() == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.txtSendErr).setVisibility(
					message.getStatus() == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.loadImage).setVisibility(View.GONE);
			convertView.findViewById(R.id.imgSendErr).setVisibility(
					message.getStatus() == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
			// Image rows need both the IMAGE type and an ImageMessageBody. Anything else takes the
			// text branch.
			if (message.getType() == EMMessage.Type.IMAGE && message.getBody() instanceof ImageMessageBody) {
				txtArea.setVisibility(View.GONE);
				imgArea.setVisibility(View.VISIBLE);
				final String path = ((ImageMessageBody) message.getBody()).getLocalUrl();
				ImageView img = (ImageView) convertView.findViewById(R.id.recordImg);
				Bitmap bmp = thumbs.get(path);
				if (bmp == null) {
					// Decoded from the local file only on a cache miss.
					bmp = Utility.getImage(path, false, 240);
					if (bmp != null) {
						thumbs.put(path, bmp);
					}
				}
				if (bmp != null) {
					img.setImageBitmap(bmp);
				} else {
					img.setImageResource(R.drawable.ic_default);
				}
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the viewer with a "uri" extra only when the local file exists.
						// Otherwise the viewer gets no source extras and shows its default
						// picture.
						Intent intent = new Intent(ChatActivity.this, ShowBigImage.class);
						File file = new File(path);
						if (file.exists()) {
							intent.putExtra("uri", Uri.fromFile(file));
						}
						startActivity(intent);
					}
				});
			} else {
				imgArea.setVisibility(View.GONE);
				txtArea.setVisibility(View.VISIBLE);
				// Bodies that are not text show a fixed placeholder instead of failing the cast.
				String text = message.getBody() instanceof TextMessageBody
						? ((TextMessageBody) message.getBody()).getMessage() : "[消息]";
				((TextView) convertView.findViewById(R.id.recordText)).setText(
						SmileUtils.getSmiledText(ChatActivity.this, text), TextView.BufferType.SPANNABLE);
			}
			return convertView;
		}
	}
}
