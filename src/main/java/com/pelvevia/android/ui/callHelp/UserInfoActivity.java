/*
 * Loads a user's profile from the server and offers three actions on it: open a chat, open the
 * rating screen, or add or remove the user on the viewer's blacklist. init() stores the "userId"
 * extra in the static qUserId before queryUserInfo() runs, and JudgeDRActivity reads the same
 * field. The profile reply fills qUser, the text views and bAddBackList. addToBackListAction()
 * uses bAddBackList to pick its endpoint and flips it on success. The chat screen's result comes
 * back through onActivityResult as chated and umr. Both back paths hand these to the caller with
 * result code 15.
 */
package com.pelvevia.android.ui.callHelp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserMsgRecord;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.chat.ChatActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Static, so JudgeDRActivity can read it after being started from here; each new instance
	 * overwrites it in init().
	 */
	public static long qUserId; //请求的用户id
	private User qUser = null;   //查看的用户
	
	private TextView name = null;//昵称
	private TextView address = null;//地址
	private TextView signature = null;//个性签名
	private TextView judgeBtn = null; //评价
	
	private Button sendMsgBtn = null;//发消息
	private Button deleteBtn = null;//加入或取消黑名单

	private ImageView userHeadPic = null;
	
	private Dialog mDialog = null;  //进度条
	/**
	 * Comes from the profile reply and flips after each successful toggle. It decides the
	 * endpoint, the request tag and the button text.
	 */
	private boolean bAddBackList = false;//是否在黑名单中
	
	/**
	 * Set only from ChatActivity's result; when true, back returns chatFlag and lastMsg to the
	 * caller.
	 */
	private boolean chated = false;   //是否发送了消息
	private UserMsgRecord umr = null; //发送的消息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_activity);
		init();
		queryUserInfo(); //查询用户信息
	}

	private void init() {
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍后…");
		// The launching intent must carry extras; Bundle.getLong returns 0 when the "userId" key
		// is absent.
		qUserId = this.getIntent().getExtras().getLong("userId");//要查看的用户id
		
		((TextView)findViewById(R.id.c_title)).setText("详细资料");
		name = (TextView)findViewById(R.id.userName);
		address = (TextView)findViewById(R.id.address);
		signature = (TextView)findViewById(R.id.signature);
		
		userHeadPic = (ImageView)findViewById(R.id.userHeadPic);
		
		sendMsgBtn = (Button)findViewById(R.id.sendMsgBtn);
		sendMsgBtn.setOnClickListener(this);
		deleteBtn = (Button)findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(this);
		judgeBtn = (TextView)findViewById(R.id.c_txt_btn);
		judgeBtn.setText("评价");
		judgeBtn.setVisibility(View.VISIBLE);
		judgeBtn.setOnClickListener(this);
		findViewById(R.id.c_back).setOnClickListener(this);
		
		// Helper ("daren") users get a plain send label and never see the rating button.
		if(CbbConfig.isDarenUser){
			sendMsgBtn.setText("发消息");//发消息,回复求助
			judgeBtn.setVisibility(View.GONE);
		}else 
			sendMsgBtn.setText("发消息求助");
		
		//缓存的头像做圆角处理
		Drawable curHeadPic = CbbConfig.headPicCache.get(String.valueOf(qUserId));
		BitmapDrawable bd = (BitmapDrawable) curHeadPic;
		if (bd != null)
			userHeadPic.setImageBitmap(Utility.toRoundCorner(bd.getBitmap(), 12));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.c_back:
			if(chated){
				Bundle bd = new Bundle();
				bd.putBoolean("chatFlag", chated); //将消息标记传回去
				bd.putSerializable("lastMsg", umr); //将最近一条消息传回去
				// Result code 15 lets the caller refresh its conversation list with the latest
				// message.
				ActivityUtil.goBackWithResult(this, 15, bd);
			}
			else ActivityUtil.goBack(this);
			break;
		case R.id.sendMsgBtn:
			Bundle bd = new Bundle();
			bd.putString("flag", "daren");
			bd.putSerializable("user", qUser); 
			// Request code 11 is what onActivityResult checks for when the chat screen returns.
			ActivityUtil.next(this, ChatActivity.class, bd,11);
			break;
		case R.id.c_txt_btn:
			ActivityUtil.next(this, JudgeDRActivity.class);
			break;
		case R.id.deleteBtn:
			addToBackListAction();
			break;
		}
	}

	/**
	 * 查询用户信息
	 */
	private void queryUserInfo() {
		String reqUrl = CbbConfig.BASE_URL + "/getUserInfo";
		// The query carries both the viewer's id and the viewed user's id.
		reqUrl += ("?userId=" + CbbConfig.user.getUserId()+"&queryUserId="+qUserId);
		sPrint("url:"+reqUrl);
		JsonObjectRequest getMsgRequest = new JsonObjectRequest(Method.GET, reqUrl, new JSONObject(), 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				sPrint("query userInfo back:"+response.toString());
				// Status 1 means success; a missing statusCode defaults to 0 and takes the error
				// branch.
				if(response.optInt("statusCode", 0) == 1){
					JSONObject data = response.optJSONObject("data");
					try {
						// optBoolean gives false when the key is missing, so the button then
						// offers adding to the blacklist.
						bAddBackList = data.optBoolean("bAddBackList");
                        qUser = _mapper.readValue(data.optJSONObject("user").toString(), new TypeReference<User>(){});
                        
                        name.setText(qUser.getUserName());
                        
                        //地址
                        String pro = CbbConfig.getRegionName(String.valueOf(qUser.getProvinceId()),CbbConfig.provinces);
                        String cit = CbbConfig.getRegionName(String.valueOf(qUser.getCityId()),CbbConfig.cities);
                        String cou = CbbConfig.getRegionName(String.valueOf(qUser.getDistrictId()),CbbConfig.counties);
                        address.setText(pro+" " +cit+" "+cou);
                        
                        signature.setText(qUser.getSignature());
                        
                        if(bAddBackList)
                        	deleteBtn.setText("取消黑名单");
                        else deleteBtn.setText("加入黑名单");
                        
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					// Shows the server's errorDesp when it is not blank; otherwise a generic
					// failure toast.
					String errMsg = response.optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim()))
						toast(errMsg);
					else toast("获取用户信息失败，请稍候重试");
				}
				// Reached after the parse catches as well, so the dialog closes on every reply
				// path.
				mDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sPrint("err:"+error.toString());
				toast("网络连接失败");
				mDialog.dismiss();
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		getMsgRequest.setRetryPolicy(CbbConstants.retryPolicy);
		getMsgRequest.setTag("queryUserInfo");
		mDialog.show();
		CbbConfig.requestQueue.add(getMsgRequest);
	}

	/**
	 * 加入或取消黑名单
	 */
	private void addToBackListAction() {
		String reqUrl = CbbConfig.BASE_URL ;
		// The current flag picks the endpoint: in the list means cancel, not in it means add.
		if(bAddBackList) reqUrl += "/cancelAddBackList";//取消黑名单
		else  reqUrl += "/addUserToBackList";//添加到黑名单
		reqUrl += ("?uId=" + CbbConfig.user.getUserId());
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("userId", CbbConfig.user.getUserId());
			jParam.put("toUserId", qUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint("url:"+reqUrl+"\nparam:"+jParam.toString());
		JsonObjectRequest getMsgRequest = new JsonObjectRequest(Method.POST, reqUrl, jParam, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				sPrint("addToBackListAction back:"+response.toString());
				int statusCode = response.optInt("statusCode", 0);
				if(statusCode == 1){
					// The flag flips only on status 1. For example, false sends addUserToBackList,
					// a reply of 1 makes it true, and the button then reads "取消黑名单".
					bAddBackList = !bAddBackList;
					if(bAddBackList)
						deleteBtn.setText("取消黑名单");
					else deleteBtn.setText("加入黑名单");
				}else{
					String errMsg = response.optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim()))
						toast(errMsg);
					else toast("操作失败，请稍候重试");
				}
				mDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sPrint("err:"+error.toString());
				toast("网络连接失败");
				mDialog.dismiss();
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		getMsgRequest.setRetryPolicy(CbbConstants.retryPolicy);
		// The tag follows the same flag, which stays unchanged until the reply arrives, so
		// onKeyDown's cancelAll picks the matching tag.
		if(bAddBackList) getMsgRequest.setTag("cancelBackList");
		else getMsgRequest.setTag("addBackList");
		mDialog.show();
		CbbConfig.requestQueue.add(getMsgRequest);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the dialog shows, back cancels the pending blacklist request and still falls
		// through to super. With no dialog and a chat sent, back returns the chat result and
		// consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(mDialog.isShowing()){
				if(bAddBackList)
					CbbConfig.requestQueue.cancelAll("cancelBackList");
				else CbbConfig.requestQueue.cancelAll("addBackList");
			}else if(chated){
				Bundle bd = new Bundle();
				bd.putBoolean("chatFlag", chated);
				bd.putSerializable("lastMsg", umr);
				ActivityUtil.goBackWithResult(this, 15, bd);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the chat screen's result is handled; lastMsg is read only when chatFlag is true.
		if(resultCode == 15 && requestCode == 11){
			Bundle bd = data.getExtras();
			if(bd != null){
				chated = bd.getBoolean("chatFlag");   //获取消息标记
				if(chated)
					umr = (UserMsgRecord) bd.getSerializable("lastMsg"); //获取最后一条消息
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd/onPause in onPause for page and duration analytics.
		MobclickAgent.onPageStart("查看用户信息"); //统计页面
		MobclickAgent.onResume(UserInfoActivity.this); //统计时长
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("查看用户信息");
		MobclickAgent.onPause(UserInfoActivity.this);
	}
}
