/*
 * Shows the signed-in user's account hub: name, avatar, gold score and a lock icon, plus buttons
 * that switch the host activity's MyViewPager (login_pager) to pages 1–6. onCreateView asks the
 * server for the gold score, binds the views, reads the lock flag for the user from local SQLite,
 * then fills in the user info. State is shared through CbbConfig: user, score, isLock and
 * headPicCache. While isLock is set, the card button first asks for the login password and only
 * switches to page 3 once the server accepts it.
 */
package com.pelvevia.android.ui.user;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMyboboo extends BaseFragment implements View.OnClickListener{

	private View contentView;
	private ImageView headPic;
	private TextView nameView,gold;
	private MyViewPager pager;
	private EditText text;
	public static FragmentMyboboo newInstance() {
		FragmentMyboboo fragment = new FragmentMyboboo();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView=inflater.inflate(R.layout.fragment_myboboo, null);
		// Runs before initView, so the callback looks the gold view up itself if it is not bound
		// yet. initMyCrad runs after initView, so onResume re-applies the lock icon from the
		// updated flag.
		initScore();
		initView();
		initMyCrad();
		initUser();
		intActionBar();
		return contentView;
	}
	
	/**
	 * Skipped entirely when nobody is signed in. The score is kept in CbbConfig.score, so initView
	 * shows the last known value until a response arrives.
	 */
	private void initScore(){
		if(CbbConfig.user!=null){
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/getMyGold";
		JSONObject object=new JSONObject();
		try {
			object.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(object.toString());
		HttpUtil.RequestBack onBack=new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				int  statusCode=response.optInt("statusCode", 0);
				if(statusCode==1){
					try {
						JSONObject object=response.optJSONObject("data");
						// A missing score key throws JSONException, which is caught and only
						// logged, leaving the previous score.
						CbbConfig.score=object.getInt("score");
						if (gold==null) {
							gold=(TextView) contentView.findViewById(R.id.my_gold);
						}
						gold.setText(CbbConfig.score+"金币");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					String errMsg=response.optString("errorDesp","");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络连接失败");
					}
				}
				mDialog.dismiss();
			}
			
			@Override
			public void onError() {
				toast("网络连接失败");
				mDialog.dismiss();
				
			}
		};
	HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, object, onBack, "getMyGold");
	}
	}
	
	/**
	 * Reads the lock flag for the current user into CbbConfig.isLock. If getDatabase returns null,
	 * the flag is left as it was and closeDatabase is not called.
	 */
	private void initMyCrad(){
		DBManager dbm=new DBManager(getActivity());
		dbm.openDatabase();
		SQLiteDatabase sql=dbm.getDatabase();
		if(sql!=null){
			SQLOperateImpl sqlo=new SQLOperateImpl();
			if(CbbConfig.user!=null){
			CbbConfig.isLock=sqlo.isLock(sql, CbbConfig.user.getUserId());}
			dbm.closeDatabase();
		}
	}
	
	public void intActionBar() {
		View v = getSherlockActivity().getSupportActionBar().getCustomView();
		((TextView) v.findViewById(R.id.title_text)).setText("我的包包");
		v.findViewById(R.id.title_textsRight).setVisibility(View.GONE);
	}
	
	private void initView(){
		headPic=(ImageView) contentView.findViewById(R.id.myboboo_headPic);
		nameView=(TextView) contentView.findViewById(R.id.myboboo_name);
		contentView.findViewById(R.id.myboboo_carBtn).setOnClickListener(this);
		contentView.findViewById(R.id.myboboo_cardBtn).setOnClickListener(this);
		contentView.findViewById(R.id.myboboo_bbsBtn).setOnClickListener(this);
		contentView.findViewById(R.id.myboboo_infoBtn).setOnClickListener(this);
		contentView.findViewById(R.id.myboboo_gold).setOnClickListener(this);
		contentView.findViewById(R.id.myboboo_collectBtn).setOnClickListener(this);
		
		gold=(TextView) contentView.findViewById(R.id.my_gold);
		gold.setText(CbbConfig.score+"金币");
		// The pager belongs to the host activity, not to this fragment's layout.
		pager=(MyViewPager) getActivity().findViewById(R.id.login_pager);
		if(CbbConfig.isLock){
			((ImageView)contentView.findViewById(R.id.lock_icon)).setImageResource(R.drawable.unlock_icon);
		}else{
			((ImageView)contentView.findViewById(R.id.lock_icon)).setImageResource(R.drawable.lock_icon);
		}
	}
	
	/**
	 * Without a user it toasts and finishes the host activity, though onCreateView still returns
	 * its view.
	 */
	private void initUser(){
		if(CbbConfig.user==null){
			toast("您还没有登陆");
			getActivity().finish();
		}else{
			nameView.setText(CbbConfig.user.getUserName());
			// The avatar cache is keyed by the user id as a string, and its value is cast to
			// BitmapDrawable.
			if (CbbConfig.headPicCache.containsKey(String.valueOf(CbbConfig.user.getUserId()))) {
				BitmapDrawable bd =  (BitmapDrawable) CbbConfig.headPicCache.get(String.valueOf(CbbConfig.user.getUserId()));
				headPic.setImageBitmap(bd.getBitmap());
			}else {
				// After either branch the default myboboouser_default image is what remains set,
				// since it is applied last.
				if(CbbConfig.user.getHeadImage().contains("defaultHeadImage")){
					headPic.setImageResource(R.drawable.user_default);		
				}
				headPic.setImageResource(R.drawable.myboboouser_default);
			}
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sPrint("onDestroy");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Re-running initView re-registers the click listeners and refreshes the gold text and
		// lock icon from CbbConfig.
		initView();
		MobclickAgent.onPageEnd("我的主页");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		sPrint(CbbConfig.isLock+"");
		// Re-applied on every resume because isLock may have changed since initView ran, for
		// example by initMyCrad during creation.
		if(CbbConfig.isLock){
		((ImageView)contentView.findViewById(R.id.lock_icon)).setImageResource(R.drawable.unlock_icon);
		}else{
		((ImageView)contentView.findViewById(R.id.lock_icon)).setImageResource(R.drawable.lock_icon);
		}
		MobclickAgent.onPageStart("我的主页");
	}
	
	/**
	 * An empty password returns before any request. On success it dismisses the password dialog
	 * and moves to page 3. On rejection it clears the field and leaves the dialog open.
	 */
	private void verifyPassword( final String pass, final DialogInterface dialog) {
		if (TextUtils.isEmpty(pass)) {
			toast("请填写所有信息");
			return;
		}
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/verifyPassword";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("password",pass);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					dialog.dismiss();
					pager.setCurrentItem(3);
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						// text is the dialog's password field, captured in onClick right after the
						// dialog is shown.
						text.setText("");
						toast(errMsg);
					} else {
						toast("网络错误");
					}

				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				mDialog.dismiss();

			}
		};
		HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, param,
				onBack, "verifyPassword");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myboboo_infoBtn:
			pager.setCurrentItem(1);
			break;
		case R.id.myboboo_carBtn:
			pager.setCurrentItem(2);// 爱车档案页面
			break;
		case R.id.myboboo_cardBtn:
			if(CbbConfig.isLock){
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			builder.setMessage("请输入登录密码");
			builder.setShowPass(true);
			builder.setNegativeButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							verifyPassword(text.getText()
									.toString(), dialog);
						}
					});
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
			// Assigned after show(). The confirm listener reads it only when tapped, by which time
			// it is set.
			text = builder.getPassView();
		}else{
			pager.setCurrentItem(3);
		}
			break;
		case R.id.myboboo_bbsBtn:
			pager.setCurrentItem(4);
			break;
		case R.id.myboboo_collectBtn:
			pager.setCurrentItem(5);
			break;
		// Falls into default, which only breaks.
		case R.id.myboboo_gold:
			pager.setCurrentItem(6);
		default:
			break;
		}
	}
	
}
