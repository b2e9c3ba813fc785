/*
 * Shows a bottom sheet of share targets for content passed in the launching intent, and posts that
 * content to the platform the user taps through the Umeng social SDK. onCreate reads the extras
 * before init builds the sheet and initShared configures the SDK, so every field that
 * setShareContent uses is already set. In initShared, configPlatforms registers the platform
 * handlers before setShareContent attaches per-platform content to the same mController. After a
 * post returns code 200 with a logged-in user, postScore reports the share to the server and
 * closes the screen when the server answers; every other outcome closes the screen at once.
 */
package com.pelvevia.android.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the backdrop, the cancel button and all six platform buttons, and
 * onClick dispatches on the view id.
 */
public class SharedActivity extends Activity implements View.OnClickListener {


	private          Animation      slideIn          =null;
	private LinearLayout            chooseArea       =null;
	private RelativeLayout          menuLayout;
	private Toast                   toast;
	private int                     isWebView        =0;
	/**
	 * The single social service instance that holds every handler, share content, listener and
	 * post call in this activity.
	 */
	private final UMSocialService   mController      = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * Progress dialog that both postScore callbacks dismiss before the screen closes.
	 */
	private Dialog                  mDialog          =null;
	/**
	 * picId is only used as the image when the picUrl extra is empty.
	 */
	private int                     picId;
	private String                  pic;
	private String                  content;
	/**
	 * url may be replaced with a default in setShareContent, and all platform contents read the
	 * updated value.
	 */
	private String                  url;
	private String                  type;
	private String                  title;
	//用于服务器统计          
	public static final String SHARE_OIL           = "OilConsumptionShare";          //油耗计算
	public static final String SHARE_RECORD        = "ShareRecord"        ;          //保养记录
	public static final String SHARE_SYMPTOM       = "UserZhishiku02Share";              //询问专家
	public static final String SHARED_BBS          = "communityShare"     ;             //用车交流
	public static final String SHARED_MESSAGE      = "broadcastMsgShare"  ;             //广播
	public static final String SHARED_FRIEND       = "recommendToFriends" ;             //推荐好友

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		// One Toast instance is reused, so a new message replaces the text of the one already
		// showing instead of queuing behind it.
		toast   = Toast.makeText(this, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER,0, 0);
		this.setContentView(R.layout.share_wx);
		 // The intent must carry extras, and "content" must not be null, because setShareContent
		 // calls length() on it.
		 Bundle  bd = this.getIntent().getExtras();
		   content     =  bd.getString("content");
		   title       =  bd.getString("title");
		   pic         =  bd.getString("picUrl");//图片地址
		   picId       =  bd.getInt("picId");
		   type        =  bd.getString("type");//分享来源
		   url         =  bd.getString("url");
		init();
		initShared();
	}
	  //返回键
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		boolean result = false;
  		// The repeat count check means only the first event of a held back key closes the screen,
  		// so goBack runs once.
  		if (keyCode == KeyEvent.KEYCODE_BACK
  				&& event.getRepeatCount() == 0) {
  			ActivityUtil.goBack(this,R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
  			result = true;
  		} else {
  			result = super.onKeyDown(keyCode, event);
  		}
  		return result;
  	}
	private void init() {
		slideIn = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
		chooseArea = (LinearLayout) this.findViewById(R.id.chooseArea);
		chooseArea.setVisibility(View.VISIBLE);
		chooseArea.startAnimation(slideIn);	
		menuLayout = (RelativeLayout)this.findViewById(R.id.menuLayout);
		// 85 out of 255 leaves the backdrop partly transparent; every exit path sets it back to 0
		// before calling goBack.
		menuLayout.getBackground().setAlpha(85);
		// Tapping the dimmed area outside the chooser closes the screen just as cancel does.
		menuLayout.setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		findViewById(R.id.shareQQZone).setOnClickListener(this);
		findViewById(R.id.shareWxCircle).setOnClickListener(this);
		findViewById(R.id.shareWxFriends).setOnClickListener(this);
		findViewById(R.id.shareQQFriends).setOnClickListener(this);
		findViewById(R.id.shareQQWeibo).setOnClickListener(this);
		findViewById(R.id.shareSinaWeibo).setOnClickListener(this);
		slideIn = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
	}
	private void initShared() {
		configPlatforms();
		setShareContent();
	}
	/**
	 * 配置分享内容
	 */
	private void setShareContent() {
		// 以下是配置第三方平台的授权和分享，点击进行授权和分享操作
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		 UMImage urlImage = null;
	 // A remote image URL takes priority; for example, picUrl "" with picId set builds the image
	 // from the drawable resource instead.
	 if(TextUtils.isEmpty(pic)){
		 urlImage = new UMImage(this, picId);
	 } else {
		 urlImage = new UMImage(this, pic);
	 }
       // A missing target url falls back to the download page under CbbConfig.MOBILE_URL, so every
       // platform gets a link.
       if (TextUtils.isEmpty(url)) {
    	   url =  CbbConfig.MOBILE_URL+"/download.html";
       }
		// 添加QQ,Qzone平台
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
		//分享内容
		mController.setShareContent(content);
		//分享图片
		mController.setShareMedia(urlImage);
		//微信
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(content);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(url);
		weixinContent.setShareMedia(urlImage);
		mController.setShareMedia(weixinContent);
		//朋友圈
		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content);
		// The Moments title joins title and content with two spaces, for example "Tips" and "Save
		// fuel" become "Tips  Save fuel".
		circleMedia.setTitle(title +"  "+ content);
		circleMedia.setShareMedia(urlImage);
		circleMedia.setTargetUrl(url);
		mController.setShareMedia(circleMedia);
    
		//QQ空间
		// 设置QQ空间分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(content);
		qzone.setTargetUrl(url);
		qzone.setTitle(title);
		qzone.setShareImage(urlImage);
		mController.setShareMedia(qzone);
		//QQ朋友
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTitle(title);
		qqShareContent.setShareContent(content);
		qqShareContent.setTargetUrl(url);
		qqShareContent.setShareImage(urlImage);
		mController.setShareMedia(qqShareContent);
		//腾讯微博
		String weiboText = content;
		if (content.length()> 100) {
			weiboText =content.substring(0,100);
		}
		TencentWbShareContent tencent = new TencentWbShareContent();
		tencent.setTitle(title);
		tencent.setShareContent(weiboText + "\n"+url);//这里放分享文字
		tencent.setTargetUrl(url);
		tencent.setShareImage(urlImage);	
	    mController.setShareMedia(tencent);
		//新浪微博
		SinaShareContent sinaShareContent = new SinaShareContent();
		sinaShareContent.setTitle(title);
		sinaShareContent.setShareContent( weiboText + "\n" +  url);
		sinaShareContent.setTargetUrl(url);
		sinaShareContent.setShareImage(urlImage);
		mController.setShareMedia(sinaShareContent);
	}

	/**
	 * 集成需要分享的平台
	 */
	private void configPlatforms() {
		// 添加新浪SSO授权
		SinaSsoHandler sinaSsoHandler = new SinaSsoHandler();
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		sinaSsoHandler.setShareAfterAuthorize(false);
		// 添加腾讯微博SSO授权
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		// 注册分享回调监听
		mController.registerListener(new UmengSnsPostListener());
		// 添加QQ、QZone平台
		addQQQZonePlatform();

		// 添加微信、微信朋友圈平台
		addWXPlatform();
	}

	/**
	 * @功能描述 : 添加微信平台分享
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WX_APP_ID";
		String appSecret = "YOUR_WX_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this,appId,appSecret);
		wxHandler.addToSocialSDK();
		wxHandler.showCompressToast(false);
		
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this,appId,appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * @功能描述 : 添加QQ平台支持 QQ分享的内容， 包含四种类型， 即单纯的文字、图片、音乐、视频. 参数说明 : title, summary,
	 *       image url中必须至少设置一个, targetUrl必须设置,网页地址必须以"http://"开头 . title :
	 *       要分享标题 summary : 要分享的文字概述 image url : 图片地址 [以上三个参数至少填写一个] targetUrl
	 *       : 用户点击该分享时跳转到的目标地址 [必填]
	 */
	private void addQQQZonePlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId,
				appKey);
		// This fixed target url belongs to the QQ handler; the QQShareContent built in
		// setShareContent sets its own target url from the activity's url field.
		qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
		qqSsoHandler.addToSocialSDK();

		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}
	
	/** 使用SSO授权必须添加如下代码 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO logins return here; the handler is looked up by request code and is null for results
		// that did not come from SSO, which are ignored.
		super.onActivityResult(requestCode, resultCode, data);
		
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		
		if (ssoHandler!= null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	/**
	 * 分享到第三方平台
	 * @param arg
	 */
	private void postShared(SHARE_MEDIA arg) {
		// Posts the already configured content to one platform; code 200 in onComplete means the
		// share succeeded.
		mController.postShare(SharedActivity.this, arg, new SocializeListeners.SnsPostListener() {
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
					sPrint(""+eCode);
					if(eCode == 200){
					     // With a logged-in user, postScore handles closing after the server
					     // replies, so this branch does not close the screen itself.
					     if(CbbConfig.user != null){
						   postScore();//更新金币
					      }else {
					  	     menuLayout.getBackground().setAlpha(0);
							 ActivityUtil.goBack(SharedActivity.this,R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
					     }
					} else {
					  	 // Any code other than 200 closes the screen without a message here; the
					  	 // -101 case also gets a toast from UmengSnsPostListener.
					  	 menuLayout.getBackground().setAlpha(0);
						 ActivityUtil.goBack(SharedActivity.this,R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
					}
				}
			});
	}
	/** 更新金币 */
	private void postScore() {
		String reqUrl = CbbConfig.BASE_URL+"/user/updateScore";
		// The request body is {"userId", "type"}; a JSONException while building it is only
		// printed, and the request is still sent.
		JSONObject object = new JSONObject();
		try {
			object.put("userId", CbbConfig.user.getUserId());
			object.put("type", type);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {		
			@Override
			public void onSuccess(JSONObject response) {	
				// statusCode 1 means success; a missing statusCode defaults to 0 and takes the
				// failure branch.
				int statusCode = response.optInt("statusCode",0);
				if (statusCode ==1){
				  try {
					 JSONObject  data = response.optJSONObject("data");
					if (data != null){
					   // getInt throws when "score" is missing, which the catch below absorbs; a
					   // reward toast appears only when the score is above 0.
					   int score = data.getInt("score");
					if (score>0)
						toast("分享成功:+"+score+"包币");
					}
				} catch (JSONException e) {	 
					e.printStackTrace();
				}	
				}else {//失败		
					// An empty or whitespace-only errorDesp falls back to a fixed server
					// maintenance message.
					String errMsg =response.optString("errorDesp","");
					if(!TextUtils.isEmpty(errMsg.trim())){
						toast(errMsg);
					}else
						toast("服务器正在保养");
				}
				// Runs after either branch, so the dialog is dismissed and the screen closes
				// whatever the server returned.
				mDialog.dismiss();
				menuLayout.getBackground().setAlpha(0);
				ActivityUtil.goBack(SharedActivity.this,R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
			}
			@Override
			public void onError(VolleyError ve) {
				toast("服务器正在保养");
				mDialog.dismiss();
				menuLayout.getBackground().setAlpha(0);
				ActivityUtil.goBack(SharedActivity.this,R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
			}
		};
		// "updateMyGold" is passed to HttpUtil together with the callbacks above.
		HttpUtil.newJsonRequest(SharedActivity.this,Method.POST,reqUrl,object,onBack,"updateMyGold");
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancelBtn:
		// Cancel and a backdrop tap share the close path; each platform button below maps to one
		// SHARE_MEDIA value.
		case R.id.menuLayout:
			menuLayout.getBackground().setAlpha(0);
			ActivityUtil.goBack(this,R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
			break;
        case R.id.shareWxCircle:
        	postShared(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
        case R.id.shareQQZone:
        	 postShared(SHARE_MEDIA.QZONE);
            break;
        case R.id.shareSinaWeibo:
        	postShared(SHARE_MEDIA.SINA);
            break;
        case R.id.shareQQWeibo:
        	 postShared(SHARE_MEDIA.TENCENT);
            break;
        case R.id.shareWxFriends:
        	postShared(SHARE_MEDIA.WEIXIN);
            break;
        case R.id.shareQQFriends:
        	postShared(SHARE_MEDIA.QQ);
            break;
		default:
			break;
		}
	}

	/**
	 * Listener registered for the whole controller; it ignores success and all failure codes
	 * except -101, which gets a short toast.
	 */
	private class UmengSnsPostListener implements SocializeListeners.SnsPostListener {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
			if (eCode == 200) {
				//分享成功
			} else {
				if (eCode == -101) {
					String eMsg = "没有授权";
					Toast.makeText(SharedActivity.this.getApplicationContext(),eMsg, Toast.LENGTH_SHORT).show();	
				}
			}
		}
	}

	/**
	 * Prints to standard output with a "##" prefix, and only while CbbConfig.logEnable is on.
	 */
	public void sPrint(String msg) {
		if(CbbConfig.logEnable)
			System.out.println("##" + msg);
	}
	/** 显示toast */
	public void toast(String msg) {
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setText(msg);
		toast.show();
	}
}
