/*
 * Presents the online-help screen with four buttons: two open web pages of questions, one opens a
 * history view and one starts a chat with an expert. The history and chat buttons first check the
 * shared login state in CbbConfig and, with no user, show a dialog that can open the login screen.
 * Starting a chat reuses the expert cached in CbbConfig.drImUser, or else fetches the expert list,
 * picks one with the fewest offline messages, caches and stores it, then opens the chat. The tip
 * icon is refreshed from the chat manager's unread count on every resume.
 */
package com.pelvevia.android.ui.question;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.ease.chatui.activity.ChatAllHistoryFragment;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.CustomDialog;
import com.easemob.chat.EMChatManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpMainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Builds a HelpActivity with its no-argument constructor; nothing in this class calls it.
	 */
	public static HelpActivity newInstance() {
		return new HelpActivity();
	}
	
	/**
	 * Set in initView during onCreate, so it is non-null by the time onResume reads it.
	 */
	private ImageView tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helpmain);

		initActionBar();
		initView();
	}

	private void initView() {
		// The progress dialog is created here, before any click can reach getDrChat, which shows
		// and dismisses it.
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…", true);
		tip = (ImageView)findViewById(R.id.help_onlineTip);
		findViewById(R.id.help_commonBtn).setOnClickListener(this);
		findViewById(R.id.help_urgentBtn).setOnClickListener(this);
		findViewById(R.id.help_historyBtn).setOnClickListener(this);
		findViewById(R.id.help_onlineBtn).setOnClickListener(this);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));

		View mainActionBarView = (View) LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		// Shows the back control and hides the menu item of the shared action bar layout.
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);

		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("在线求助");

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void cancleRequest() {

	}

	@Override
	public void onPause() {
		super.onPause();
		// These calls pair with the start and resume calls in onResume under the same page name,
		// so analytics timing covers only the period the screen is visible.
		MobclickAgent.onPageEnd("在线求助");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("在线求助");
		MobclickAgent.onResume(this);
		// Any unread chat message, even one, shows the new-message drawable and zero shows the
		// plain icon; since this runs on each resume, coming back from a chat updates it.
		if(EMChatManager.getInstance().getUnreadMsgsCount()>0) {
			tip.setImageResource(R.drawable.nmsg_tip);
		} else {
			tip.setImageResource(R.drawable.allow_icon);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_commonBtn:
		{
			Bundle bd = new Bundle();
			// Both question pages live under CbbConfig.WAP_URL and are passed to WebViewActivity
			// as url and title extras.
			bd.putString("url", CbbConfig.WAP_URL+"/commonQuestion");
			bd.putString("title", "常见问题");
			ActivityUtil.next(this, WebViewActivity.class,bd,1);
		}
			break;
		case R.id.help_urgentBtn:
		{
			Bundle bd = new Bundle();
			bd.putString("url", CbbConfig.WAP_URL+"/urgentQuestion");
			bd.putString("title", "紧急问题");
			ActivityUtil.next(this, WebViewActivity.class,bd,1);
		}
			break;
		case R.id.help_historyBtn:
			// 判断是否登录，没登录给出提示
			if(CbbConfig.user==null)
			new CustomDialog.Builder(this).setMessage("此功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Confirming opens the login screen for a result under request code 101; the
					// other button only dismisses the dialog.
					Intent intent = new Intent(HelpMainActivity.this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				}
			}).setPositiveButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			else if(CbbConfig.isDarenUser) {
				// A logged-in user flagged by isDarenUser sees the chat history list; any other
				// logged-in user sees HelpHistoryActivity.
				ActivityUtil.next(this, ChatAllHistoryFragment.class);
			} else {
				ActivityUtil.next(this, HelpHistoryActivity.class);
			}
			break;
		case R.id.help_onlineBtn:
			intentChat();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 
	 * @Title: intentChat 
	 * @Description: 跳转到聊天
	 */
	private void intentChat() {
		// 判断是否登录，没登录给出提示
		if (CbbConfig.user == null) {
			if(CbbConfig.user==null)
			new CustomDialog.Builder(this).setMessage("求助功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(HelpMainActivity.this, LoginRegisterActivity.class);
					// Same login path as the history button, with request code 101.
					startActivityForResult(intent, 101);
				}
			}).setPositiveButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else {
			getDrChat();
		}
	}
	
	/**
	 * @Title: toCharIntent 
	 * @Description: 跳转到聊天页面
	 */
	private void toCharIntent() {
		// Passes the cached expert as the serializable "user" extra with empty text and type,
		// opening ChatActivity under request code 21.
		Bundle bd = new Bundle();
		bd.putSerializable("user", CbbConfig.drImUser);
		bd.putString("text", "");
		bd.putString("type", "");
		ActivityUtil.next(this, ChatActivity.class, bd, 21);
	}
	
	/**
	 * @Title: getDrChat 
	 * @Description: 获取达人聊天
	 */
	private void getDrChat() {
		// Once chosen, the expert stays in CbbConfig.drImUser, so later taps skip the network
		// request.
		if (CbbConfig.drImUser != null) {
			toCharIntent();
		} else {
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/user/darenList";
			sPrint(reqUrl);
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
				@Override
				public void onSuccess(JSONObject response) {
					// Only statusCode 1 counts as success; a missing code defaults to 0 and leads
					// to the failure toast.
					if(response.optInt("statusCode",0)==1){
						try {
							JSONArray data = response.optJSONArray("data");
							List<ImUser> temp = _mapper.readValue(data.toString(), new TypeReference<List<ImUser>>(){});
							// 保留离线消息数最少的达人
							List<ImUser> userList = new ArrayList<ImUser>();
							// Keeps every expert tied for the smallest offline message count: for
							// counts 3, 1, 1 the first entry is kept, then replaced by the first
							// 1, and the last 1 is added, leaving two. Each count must parse as a
							// decimal integer.
							for (int i = 0; i < temp.size(); i++) {
								ImUser user = temp.get(i);
								if(i==0) {
									userList.add(user);
								} else {
									int tempCount = Integer.parseInt(user.getOfflineMsgCount());
									int userCount = Integer.parseInt(userList.get(0).getOfflineMsgCount());
									if(userCount==tempCount) {
										userList.add(user);
									} else if(userCount>tempCount) {
										userList.clear();
										userList.add(user);
									}
								}
							}
							mDialog.dismiss();
							if(userList.size()!=0)
							{
								// count is the index of the last element, so zero means the single
								// expert is taken directly; otherwise one of the tied experts is
								// picked at random.
								int count = userList.size()-1;
								if(count==0) {
									CbbConfig.drImUser = userList.get(0);
								} else {
									Random random=new Random();
									CbbConfig.drImUser = userList.get(random.nextInt(userList.size()));
								}
								// Stores the chosen expert's IM name, nickname, user id and the
								// current time in preferences before opening the chat.
								preferencesManager.write("imUserName", CbbConfig.drImUser.getImUserName());
								preferencesManager.write("imNickName", CbbConfig.drImUser.getImNickname());
								preferencesManager.write("imUserId", CbbConfig.drImUser.getUserId());
								preferencesManager.write("time", System.currentTimeMillis());
								toCharIntent();
							} else {
								// An empty data array ends here, with the dialog already
								// dismissed.
								toast("获取达人列表失败");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}  else {
						mDialog.dismiss();
						toast("获取达人列表失败");
					}
				}
				
				@Override
				public void onError(VolleyError ve) {
					// Network failures dismiss the dialog and show the same toast as a bad status.
					mDialog.dismiss();
					toast("获取达人列表失败");
				}
			};
			
			// Sends a GET with an empty JSON body and the string getDaRenList; the callbacks above
			// handle the reply.
			HttpUtil.newJsonRequest(this, Request.Method.GET, reqUrl,
					new JSONObject(), onBack, "getDaRenList");
		}
	}
}
