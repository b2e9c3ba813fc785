/*
 * Binds or changes the signed-in user's phone number across two pages of one layout. On page one
 * the user enters a number, requests a code and submits it; once the code is confirmed, page two
 * asks for a password (and a confirmation while that row is visible) and sends the bind request.
 * The three requests share the number, code and passwords held in fields, the progress dialog and
 * CbbConfig's user. Each treats statusCode 1 as success and otherwise toasts errorDesp or a
 * fallback. A worker thread counts secend down from 120, and a main-thread handler redraws the
 * code button.
 */
package com.pelvevia.android.ui.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类: FragmentPhone.java <br/>
 * 功能：绑定或修改手机号
 */
public class FragmentPhone extends BaseFragment implements View.OnClickListener {
    private View contentView;
    private MyViewPager pager;

    private LinearLayout pwdView;
    private LinearLayout page1;
    private LinearLayout page2;
    private EditText settingPhone;
    private EditText settingVCode;
    private EditText pass;
    private LinearLayout repatView;
    private EditText repeatPass;

    /**
     * Filled by checked(0) and reused by the code, verify and bind requests, so it holds the
     * number last validated.
     */
    private String phoneNo = null;
    private String password;
    private String repeatPassword;
    private TextView getCodeText;
    /**
     * Read from the code box on the next-step click and sent by both verifyBindVCode and
     * bindPhone.
     */
    private String vCode = null;
    /**
     * Seconds left before another code can be requested; onClick only requests a code while it is
     * 0.
     */
    private int secend = 0;

    public static FragmentPhone newInstance() {
        FragmentPhone f = new FragmentPhone();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_phone, null);
        intActionBar();
        initView();
        return contentView;
    }

    private void initView() {

        pager = (MyViewPager) getActivity().findViewById(R.id.login_pager);
        getCodeText = (TextView) contentView.findViewById(R.id.settingGetRVCode);
        settingVCode = (EditText) contentView.findViewById(R.id.settingVCode);
        settingPhone = (EditText) contentView.findViewById(R.id.settingPhone);
        pass = (EditText) contentView.findViewById(R.id.settingPwd);
        repeatPass = (EditText) contentView.findViewById(R.id.settingRepeatPwd);
        pwdView = (LinearLayout) contentView.findViewById(R.id.pwdView);
        repatView = (LinearLayout) contentView.findViewById(R.id.repeatPwdView);

        page1 = (LinearLayout) contentView.findViewById(R.id.phone_page1);
        page2 = (LinearLayout) contentView.findViewById(R.id.phone_page2);
        contentView.findViewById(R.id.toNext).setOnClickListener(this);
        contentView.findViewById(R.id.toChangePhone).setOnClickListener(this);
        getCodeText.setOnClickListener(this);

        settingVCode.setText("");
        settingPhone.setText("");
        pass.setText("");
        repeatPass.setText("");
    }

    /**
     * Defaults the title to changing the number, then switches it to binding when a user is loaded
     * but has an empty phone.
     */
    public void intActionBar() {
        View customView = getSherlockActivity().getSupportActionBar().getCustomView();
        TextView titlebarText = (TextView) customView.findViewById(R.id.title_text);
        titlebarText.setText("修改手机号");
        if (CbbConfig.user != null) {
            if (TextUtils.isEmpty(CbbConfig.user.getPhone())) {
            	((TextView) customView.findViewById(R.id.title_text)).setText("绑定手机号");
            }
        }
    }

    /**
     * flag 0 validates the phone box into phoneNo; flag 1 reads both password boxes into fields
     * and requires the confirmation only while its row is visible; any other flag passes. On
     * failure it toasts the first problem and returns false.
     */
    private boolean checked(int flag) {
        if (flag == 0) {
            phoneNo = String.valueOf(settingPhone.getText()).trim();
            if (TextUtils.isEmpty(phoneNo)) {
                toast("请输入手机号");
                return false;
            } 
            // A prefix containing 14 must be 145 or 147, so 14612345678 stops here while
            // 14712345678 goes on to the pattern; the length guard keeps substring in bounds.
            if (phoneNo.length() > 3) {
				String s3 = phoneNo.substring(0, 3);
				if (s3.contains("14"))
					if (!(s3.equals("147") || s3.equals("145"))) {
						toast(getString(R.string.user_login_input_phone_error));
						return false;
					}
			}
            // 13、15、18、14(仅限145和147)
            if (!Pattern.compile("1[3458]\\d{9}").matcher(phoneNo).matches()) {
                toast(getString(R.string.user_login_input_phone_error));
                return false;
            }
        } else if (flag == 1) {
            password = String.valueOf(pass.getText());
            if (TextUtils.isEmpty(password)) {
                toast("请输入密码");
                return false;
            }
            repeatPassword = String.valueOf(repeatPass.getText());
            if (repatView.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(repeatPassword)) {
                    toast("请输入确认密码");
                    return false;
                } 
            } 
        }
        
        return true;
    }

    /**
     * Creates the shared Volley queue on first use, then sends the number, app name and user id;
     * expects CbbConfig.user to be set.
     */
    private void getVerifyCode() {
        if (CbbConfig.requestQueue == null) {
            CbbConfig.requestQueue = Volley.newRequestQueue(getActivity());
        }

        JSONObject param = new JSONObject();
        try {
            param.put("phoneNumber", phoneNo);
            param.put("appName", "车包包");
            param.put("userId", CbbConfig.user.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = CbbConfig.BASE_URL + "/user/getVCodeForBindingPone";
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                sPrint("get register verify code back:" + response.toString());
                // 1:成功
                if (response.optInt("statusCode", 0) == 1) {
                    toast("验证码发送成功");
                    // The password section is revealed only after a code has been sent, and the
                    // resend countdown starts at the same moment.
                    pwdView.setVisibility(View.VISIBLE);
                    codeSecend();
                } else {
                	String errMsg = response.optString("errorDesp", "");
                	if(!TextUtils.isEmpty(errMsg.trim())){
                		toast(errMsg);
                	}else{
                		toast("获取验证码失败");
                	}
                }
                mDialog.dismiss();
            }

            @Override
            public void onError(VolleyError ve) {
                toast("网络连接失败");
                mDialog.dismiss();
            }
        };
        // The dialog is shown before the request is queued, and each callback dismisses it
        // whatever the outcome.
        mDialog.show();
        HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "getRegVerCode");
    }

    /**
     * Sets 120, then a worker thread posts one message and decrements once per second until secend
     * reaches 0, so the label counts down for about two minutes.
     */
    private void codeSecend() {
        secend = 120;
        new Thread() {
            public void run() {
                super.run();
                while (secend > 0) {
                    handler.sendEmptyMessage(0);
                    secend--;
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getCodeText.setText("重新发送 (" + secend + ")");
            getCodeText.setTextSize(13f);
        };
    };

    /**
     * Confirms the code for phoneNo; on statusCode 1 it hides page one and shows page two,
     * otherwise the user stays on page one.
     */
    private void verifyBindVCode() {
        JSONObject param = new JSONObject();
        try {
            param.put("userId", CbbConfig.user.getUserId());
            param.put("verificationCode", vCode);
            param.put("phoneNumber", phoneNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = CbbConfig.BASE_URL + "/user/bindCodeNumber";
        sPrint("url:" + reqUrl);
        sPrint(param.toString());
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                sPrint("校对验证码返回信息:" + response.toString());
                // 1:成功
                if (response.optInt("statusCode", 0) == 1) {
                    page1.setVisibility(View.GONE);
                    page2.setVisibility(View.VISIBLE);
                } else {
                	String errMsg = response.optString("errorDesp", "");
                	if(!TextUtils.isEmpty(errMsg.trim())){
                		toast(errMsg);
                	}else{
                		toast("验证码错误");
                	}
                }
                mDialog.dismiss();
            }

            @Override
            public void onError(VolleyError ve) {
                toast("网络连接失败");
                mDialog.dismiss();
            }
        };
        mDialog.show();
        HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "getRegVerCode");
    }

    /**
     * Sends the code and both passwords with the user id. On success it writes phoneNo into the
     * cached userObj, persists it, updates the user object and returns the pager to item 0.
     */
    private void bindPhone() {
        JSONObject param = new JSONObject();
        try {
            param.put("userId", CbbConfig.user.getUserId());
            param.put("verificationCode", vCode);
            param.put("password", password);
            param.put("confirmedPassword", repeatPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = CbbConfig.BASE_URL + "/user/bindPhoneNumber";
        sPrint("url:" + reqUrl);
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                sPrint("校对验证码返回信息:" + response.toString());
                // 1:成功
                if (response.optInt("statusCode", 0) == 1) {
                    toast("操作成功");
                    try {
                        // A JSON or encoding failure while saving is only logged; the in-memory
                        // user is still updated below.
                        CbbConfig.userObj.put("phone", phoneNo);
                        CbbConfig.saveUserInfo(preferencesManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    CbbConfig.user.setPhone(phoneNo);
                    pager.setCurrentItem(0);
                } else {
                	String errMsg = response.optString("errorDesp", "");
                	if(!TextUtils.isEmpty(errMsg.trim())){
                		toast(errMsg);
                	}else{
                		toast("验证码错误");
                	}
                }
                mDialog.dismiss();
            }

            @Override
            public void onError(VolleyError ve) {
                toast("网络连接失败");
                mDialog.dismiss();
            }
        };
        mDialog.show();
        HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "getRegVerCode");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.settingGetRVCode:
            if (checked(0) && secend == 0) {
                getVerifyCode();
            }
            break;

        case R.id.toNext:
            // The code is read before validation so verifyBindVCode sees it; the phone is checked
            // again because it may have been edited after the code was requested.
            vCode = String.valueOf(settingVCode.getText());
            if (checked(0)) {
                if (TextUtils.isEmpty(vCode)) {
                    toast("请输入验证码");
                    return;
                }
                verifyBindVCode();
            }
            break;

        case R.id.toChangePhone:
            if (checked(1)) {
                bindPhone();
            }
            break;
        default:
            break;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("设置手机页面");
    }

    /**
     * Each return to the screen clears all boxes, shows page one again and sets secend to 0, which
     * ends a running countdown loop at its next check.
     */
    @Override
    public void onResume() {
        super.onResume();
        settingVCode.setText("");
        settingPhone.setText("");
        pass.setText("");
        repeatPass.setText("");
        secend = 0;
        page1.setVisibility(View.VISIBLE);
        page2.setVisibility(View.GONE);
        MobclickAgent.onPageStart("设置手机页面");
    }

}
