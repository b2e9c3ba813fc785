/*
 * Lets the signed-in user change their password. The single done button runs checkPwd, which
 * requires all three boxes to be filled and the new and repeated values to match; only then does
 * updatePassword post the old, new and repeated passwords with the user id. On statusCode 1 the
 * host activity's pager returns to item 0; otherwise the server's errorDesp, or a fallback, is
 * toasted. The boxes are emptied at creation and again on every onStart.
 */
package com.pelvevia.android.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类: FragmentPwd.java <br/>
 * 功能：修改密码
 */
public class FragmentPwd extends BaseFragment implements View.OnClickListener {
    /**
     * Owned by the host activity, looked up in initView and used to leave this screen after a
     * successful change.
     */
    private MyViewPager pager;
    private EditText pwd;
    private EditText newPwd;
    private EditText repeatPwd;
    private View contenView; 
    
	public static FragmentPwd newInstance() {
		FragmentPwd f = new FragmentPwd();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contenView = inflater.inflate(R.layout.fragment_pwd, null);
		intActionBar();
		initView();
		return contenView;
	}
	
	private void initView() {
	    pager = (MyViewPager) getActivity().findViewById(R.id.login_pager);
	    pwd = (EditText) contenView.findViewById(R.id.option_pwd);
	    newPwd = (EditText) contenView.findViewById(R.id.option_newpwd);
	    repeatPwd = (EditText) contenView.findViewById(R.id.option_repeatpwd);
	    contenView.findViewById(R.id.option_done).setOnClickListener(this);
	    
	    pwd.setText("");
	    newPwd.setText("");
	    repeatPwd.setText("");
	}
	
	private void intActionBar() {
		View customView = getSherlockActivity().getSupportActionBar().getCustomView();
		TextView titlebarText = (TextView) customView.findViewById(R.id.title_text);
		titlebarText.setText("修改密码");
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	// Clears the boxes each time the fragment starts again, so passwords typed earlier are not
    	// shown on return.
    	pwd.setText("");
        newPwd.setText("");
        repeatPwd.setText("");
    }
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("修改密码页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("修改密码页面");
	}
	
	/**
	 * Any empty box fails first with the empty message; with old a, new b1 and repeat b2 all
	 * filled, the match check fails instead.
	 */
	private boolean checkPwd(){
        if(TextUtils.isEmpty(pwd.getText().toString()) || TextUtils.isEmpty(newPwd.getText().toString()) || TextUtils.isEmpty(repeatPwd.getText().toString())){
            toast("密码不能为空");
            return false;
        }else if(!newPwd.getText().toString().equals(repeatPwd.getText().toString())){
            toast("密码不一致");
            return false;
        }
        return true;
    }
	
	/**
	 * The dialog is shown before the body is built; values are read from the boxes at this moment,
	 * and CbbConfig.user must be set.
	 */
	private void updatePassword() {
		mDialog.show();

		String reqUrl = CbbConfig.BASE_URL + "/user/updatePassword";
		JSONObject param = new JSONObject();
		try {
            param.put("userId", CbbConfig.user.getUserId());
            param.put("oldPwd", pwd.getText().toString());
            param.put("password", newPwd.getText().toString());
            param.put("confirmedPassword", repeatPwd.getText().toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
			    if (response.optInt("statusCode", 0) == 1) {
	                toast("修改成功");
	                pager.setCurrentItem(0);
	            } else {
	                String errMsg = response.optString("errorDesp", "");
	                if(!TextUtils.isEmpty(errMsg.trim())){
	                    toast(errMsg);
	                }else{
	                    toast("网络错误");
	                }
	            }
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				// A network error only closes the dialog, with no message to the user.
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "updatePassword");
	}

	@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.option_done:
                // Nothing is sent unless checkPwd passes.
                if(checkPwd()){
                    updatePassword();
                }					
				break;
			
			default:
				break;
			}
		}
}
