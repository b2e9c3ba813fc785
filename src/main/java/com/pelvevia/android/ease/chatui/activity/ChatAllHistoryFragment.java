/*
 * Lists every conversation in the chat manager that has at least one message, ordered by newest
 * last message, and opens ChatActivity for the tapped row. refresh rebuilds the list in onResume
 * and whenever the receiver registered in onCreate gets a broadcast whose msg extra is "newMsg".
 * The receiver is removed in onDestroy. Row titles come from getNickName, which reads the
 * imNickname attribute that ChatActivity attaches to outgoing messages.
 */
package com.pelvevia.android.ease.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.CommonUtils;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 达人的求助会话列表 (以 Activity 打开): 列出聊天管理中的全部会话, 最新的在前; 点击进入 ChatActivity.
 * 收到广播 android.intent.action.ChatAllHistoryFragment (msg=newMsg) 时刷新.
 */
public class ChatAllHistoryFragment extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	private HistoryAdapter adapter;
	private NewMsgReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_history);
		intActionBar();
		listView = (ListView) findViewById(R.id.chat_history_list);
		// The empty view replaces the list whenever refresh finds no conversation with messages.
		listView.setEmptyView(findViewById(R.id.chat_history_empty));
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		receiver = new NewMsgReceiver();
		// Registered in onCreate and removed in onDestroy, so broadcasts also refresh the list
		// while the screen is paused or covered.
		registerReceiver(receiver, new IntentFilter("android.intent.action.ChatAllHistoryFragment"));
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
		titleText.setText("求助历史");
	}

	/**
	 * 读取全部有消息的会话, 按最后一条消息时间倒序
	 */
	private void refresh() {
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			// Skipping empty conversations also means getLastMessage, in both the comparator and
			// getView, is only called on conversations that have messages.
			if (conversation.getMsgCount() > 0) {
				list.add(conversation);
			}
		}
		Collections.sort(list, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				long ta = a.getLastMessage().getMsgTime();
				long tb = b.getLastMessage().getMsgTime();
				// Compares explicitly rather than subtracting, so two long times never overflow an
				// int result. For example, ta 2000 and tb 1000 return -1, which puts a first.
				return ta == tb ? 0 : (ta > tb ? -1 : 1);
			}
		});
		adapter.setList(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 会话对方的昵称: 取对方发来的消息中带的 imNickname, 没有时为聊天账号
	 */
	private String getNickName(EMConversation conversation) {
		List<EMMessage> messages = conversation.getAllMessages();
		// Walks back from the newest message, so the latest nickname the other side sent wins.
		// Sent messages are skipped because their imNickname belongs to this user.
		for (int i = messages.size() - 1; i >= 0; i--) {
			EMMessage m = messages.get(i);
			if (m.getDirect() == EMMessage.Direct.RECEIVE) {
				String nick = m.getStringAttribute("imNickname", null);
				if (!TextUtils.isEmpty(nick)) {
					return nick;
				}
			}
		}
		// Falls back to the account when no received message carries a nickname, e.g. a
		// conversation holding only sent messages.
		return conversation.getUserName();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EMConversation conversation = (EMConversation) adapter.getItem(position);
		// Builds an ImUser with only the account and nickname, the two fields ChatActivity reads
		// from the user extra.
		ImUser user = new ImUser();
		user.setImUserName(conversation.getUserName());
		user.setImNickname(getNickName(conversation));
		Bundle bd = new Bundle();
		bd.putSerializable("user", user);
		ActivityUtil.next(this, ChatActivity.class, bd, 21);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("达人求助历史页面");
		MobclickAgent.onResume(this);
		// Re-read on every return, so unread badges cleared inside ChatActivity are gone when
		// coming back.
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("达人求助历史页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	private class NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other value of msg is ignored.
			if ("newMsg".equals(intent.getStringExtra("msg"))) {
				refresh();
			}
		}
	}

	private class HistoryAdapter extends BaseAdapter {
		private List<EMConversation> list = new ArrayList<EMConversation>();
		/**
		 * The year is left out, so row times show only month, day, hour and minute.
		 */
		private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

		void setList(List<EMConversation> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// There is only one row layout, so any recycled view fits, and every field is set
			// again below.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatAllHistoryFragment.this).inflate(
						R.layout.chat_history_item, null);
			}
			EMConversation conversation = list.get(position);
			// The digest is passed through the emoticon replacement, so emoticon keys in the last
			// message show as pictures.
			EMMessage last = conversation.getLastMessage();
			((TextView) convertView.findViewById(R.id.history_name)).setText(getNickName(conversation));
			((TextView) convertView.findViewById(R.id.history_message)).setText(
					SmileUtils.getSmiledText(ChatAllHistoryFragment.this,
							CommonUtils.getMessageDigest(last, ChatAllHistoryFragment.this)),
					TextView.BufferType.SPANNABLE);
			((TextView) convertView.findViewById(R.id.history_time)).setText(
					format.format(new Date(last.getMsgTime())));
			TextView unread = (TextView) convertView.findViewById(R.id.history_unread);
			int count = conversation.getUnreadMsgCount();
			// The badge is hidden at zero so a recycled row does not keep an old count.
			if (count > 0) {
				unread.setText(String.valueOf(count));
				unread.setVisibility(View.VISIBLE);
			} else {
				unread.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
