/*
 * Shows a pull-to-refresh list of broadcast messages from /getBroadcast and opens a tapped
 * message, or one of its content entries, in WebViewActivity. getMessage sends the GET request.
 * Its callback parses a successful reply and puts the reversed new items ahead of those already
 * shown. It then signals getMessageListBack with 0 for new data, or 1 for nothing new or a
 * failure. The handler ends any refresh, dismisses the dialog and, on 0, rebinds the adapter. The
 * refresh flag is set by onRefresh and cleared by the handler, and it decides whether the last
 * page ids are sent.
 */
package com.pelvevia.android.ui.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MessageAdapter;
import com.pelvevia.android.entity.BroadcastContent;
import com.pelvevia.android.entity.BroadcastMsg;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.wxapi.WXEntryActivity;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息
 * */
@SuppressLint("HandlerLeak")
public class MessagesActivity extends BaseActivity implements CbbListView.IXListViewListener, View.OnClickListener{
	private Dialog mDialog = null;
	/**
	 * Paging ids from the latest reply that had items. getMessage reads them only during a
	 * refresh.
	 */
	private Page pageObj = null;
	/**
	 * Messages in display order: each reply's items, reversed, sit before the items from earlier
	 * replies.
	 */
	private List<BroadcastMsg> messageListData = null;
	private CbbListView messageListView = null;
	private MessageAdapter msgAdapter = null;
	/**
	 * True from onRefresh until the handler has stopped the pull-to-refresh animation.
	 */
	private boolean refresh = false;
	/**
	 * Position of the last newly inserted item; the handler scrolls the list there after a merge.
	 */
	private int index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		init();
		getMessage();
	}

	private void init(){
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "正在加载数据，请稍候…"); 
		messageListData = new ArrayList<BroadcastMsg>();
		// mListener is set by a field initializer, so it already exists when onCreate calls init.
		msgAdapter = new MessageAdapter(this, messageListData, mListener);
		messageListView = (CbbListView) findViewById(R.id.messageListView);
		messageListView.setAdapter(msgAdapter);
		messageListView.setXListViewListener(this);
		messageListView.setPullLoadEnable(false);
		messageListView.setPullRefreshEnable(true);
		
		pageObj = new Page();
		findViewById(R.id.c_back).setOnClickListener(this);
		((TextView) findViewById(R.id.c_title)).setText("资讯");
		TextView rightBtn = (TextView) findViewById(R.id.c_txt_btn);
		rightBtn.setText("推荐");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
	}

	private void getMessage(){
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL+"/getBroadcast";
		// The first load sends maxId=0&minId=0; a refresh sends the ids from the last page the
		// server returned.
		int maxId=0;
		int minId=0;
		if(refresh){
			maxId = pageObj.getMaxId();	
			minId = pageObj.getMinId();
		}
		String page = "direction=1&maxId="+maxId+"&minId="+minId;
		sPrint("Get msg list url:"+reqUrl+"?"+page);
		reqUrl += "?"+page;
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode",0);
				if(statusCode == 1){
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray newData = data.optJSONArray("broadcastMsgList");
						JSONObject pager = data.optJSONObject("page");
						// An empty array means nothing new: the handler gets 1, and the list and
						// page ids stay unchanged.
						if(newData.length() > 0){
							// With three new items index is 2, which after the reversal below is
							// the slot of the first item the server sent.
							index = newData.length()-1;
							pageObj = _mapper.readValue(pager.toString(), new TypeReference<Page>() {});
							List<BroadcastMsg> temp = _mapper.readValue(newData.toString(),
									new TypeReference<List<BroadcastMsg>>() {});
							List<BroadcastMsg> t = null;
							// The old items are copied out because clear below empties
							// messageListData. Example: shown [A,B] and reply [x,y,z] give
							// [z,y,x,A,B].
							if(messageListData.size() > 0){
								t = new ArrayList<BroadcastMsg>();
								t.addAll(messageListData);
							}
							temp = sort(temp);
							messageListData.clear();
							messageListData.addAll(temp);
							if(t!=null)messageListData.addAll(t);
							// UI updates are left to the handler, which receives 0 here.
							getMessageListBack.sendEmptyMessage(0);
						}else{
							getMessageListBack.sendEmptyMessage(1);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					String errMsg = response.optString("errorDesp","");
					if(!TextUtils.isEmpty(errMsg.trim())){
						toast(errMsg);
					}else{
						toast("获取消息列表失败");
					}
					getMessageListBack.sendEmptyMessage(1);
				}
				// Runs after both status branches, also when a parse exception was caught above.
				mDialog.dismiss();
			}
			
			@Override
			public void onError() {
				toast("网络连接失败");
				mDialog.dismiss();
				getMessageListBack.sendEmptyMessage(1);
			}
		};
		// The tag getMessageList lets onKeyDown cancel this request through cancelAll.
		HttpUtil.newJsonRequest(MessagesActivity.this,Method.GET, reqUrl, new JSONObject(), onBack,"getMessageList");
	}
	// Returns the list in reverse order.
	private List<BroadcastMsg> sort(List<BroadcastMsg> tempList) {
		List<BroadcastMsg> t = new ArrayList<BroadcastMsg>();
		for (int i = 0; i < tempList.size(); i++) {
			BroadcastMsg bm = tempList.get(tempList.size() - 1 - i);
			t.add(bm);
		}
		return t;
	}
	/**
	 * Created without a Looper argument, so it handles messages on the thread that built the
	 * activity. A what of 0 rebinds and scrolls the list; any other value only ends the refresh
	 * and closes the dialog.
	 */
	Handler getMessageListBack = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(refresh){
				refresh = false;
				messageListView.stopRefresh();
			}
			if(mDialog.isShowing())mDialog.dismiss();
			if(msg.what == 0){
				msgAdapter.setList(messageListData);
				msgAdapter.notifyDataSetInvalidated();
				msgAdapter.notifyDataSetChanged();
				messageListView.setSelection(index);
			}
		}
	};
	/**
	 * Both callbacks open WebViewActivity with request code 100 and the URL under the key webUrl;
	 * indexes are positions in messageListData.
	 */
	MessageAdapter.ItemClickListener mListener = new MessageAdapter.ItemClickListener() {
		
		@Override
		public void handleOnItemClick(int index) {
			String url = messageListData.get(index).getCoverUrl();
			Bundle bd = new Bundle();
			bd.putString("webUrl", url);
			ActivityUtil.next(MessagesActivity.this, WebViewActivity.class,bd,100);
		}

		@Override
		public void contentItemClick(int parentIndex, int contentIndex) {
			// parentIndex picks the message, contentIndex an entry in its content list.
			BroadcastMsg msg = messageListData.get(parentIndex);
			BroadcastContent ctt = msg.getBroadcastContentList().get(contentIndex);
			Bundle bd = new Bundle();
			bd.putString("webUrl", ctt.getContextUrl());
			ActivityUtil.next(MessagesActivity.this, WebViewActivity.class,bd,100);
		}
	};
	/**
	 * A first back press during loading only closes the dialog and cancels the list request, so
	 * the activity stays open; other presses take the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 &&
				mDialog.isShowing()){
			mDialog.dismiss();
			CbbConfig.requestQueue.cancelAll("getMessageList");
			handled = true;
		}else{
			handled = super.onKeyDown(keyCode, event);	
		}
		return handled;
	}
	@Override
	public void onClickItem(int position) {
	}

	@Override
	public void onRefresh() {
		refresh = true;
		getMessage();
	}

	/**
	 * Left empty; init turns pull-load off.
	 */
	@Override
	public void onLoadMore() {
	}
	/**
	 * Umeng page timing: onPageStart here pairs with onPageEnd in onPause under the same page
	 * name.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("消息界面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("消息界面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.c_back:
				ActivityUtil.goBack(this);
				break;
			// The right title button, labelled in init, opens WXEntryActivity with fade-in and
			// fade-out animations.
			case R.id.c_txt_btn:
				ActivityUtil.next(this, WXEntryActivity.class, R.anim.abc_fade_in,R.anim.abc_fade_out);
				break;
	
			default:
				break;
		}
	}
}
