/*
 * Builds the settings page shown inside SettingActivity's pager. Clicks on its rows switch the
 * shared MyViewPager to another page, open the login screen for a result, clear the cache, open
 * the app market, run an update check or log out. The update check posts the installed
 * versionName. When the server reports a different version with a nonzero type, a dialog's
 * download button starts and binds DownloadService, and the ServiceConnection then registers the
 * progress callback and starts the binder. Logout posts the user id, and on statusCode 1 resets
 * the static CbbConfig session on a worker thread and finishes the activity. onDestroy unbinds or
 * stops the service according to the isBinded and binder state the connection left.
 */
package com.pelvevia.android.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.PelveviaApplication;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.update.DownloadService;
import com.pelvevia.android.ui.update.ICallbackResult;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.DataCleanManager;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.MyViewPager;
import com.easemob.EMCallBack;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSetting extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; initView and initPhone look up every row through it.
     */
    private View contentView;

    private TextView phoneText;

    private TextView cacheText;

    /**
     * Belongs to the hosting activity's layout, not this fragment's, so the host must contain a
     * login_pager view.
     */
    private MyViewPager pager;

    public static FragmentSetting newInstance() {

        return new FragmentSetting();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        sPrint("onCreateView");
        // With a null parent the root's layout params from the XML are not applied.
        contentView = inflater.inflate(R.layout.fragment_setting, null);

        initView();
        // Reads the host's custom action bar view, so the host must already have installed one
        // containing title_text and title_textsRight1, as SettingActivity does in onCreate.
        intActionBar();
        return contentView;
    }

    public void intActionBar() {

        View view = getSherlockActivity().getSupportActionBar().getCustomView();

        ((TextView) view.findViewById(R.id.title_text)).setText("设置");
        view.findViewById(R.id.title_textsRight1).setVisibility(View.GONE);
    }

    private void initView() {

        contentView.findViewById(R.id.setting_about).setOnClickListener(this);
        contentView.findViewById(R.id.setting_advice).setOnClickListener(this);
        contentView.findViewById(R.id.setting_check).setOnClickListener(this);
        contentView.findViewById(R.id.setting_phone).setOnClickListener(this);
        contentView.findViewById(R.id.setting_pwd).setOnClickListener(this);
        contentView.findViewById(R.id.setting_clean).setOnClickListener(this);
        contentView.findViewById(R.id.logoutBtn).setOnClickListener(this);

        phoneText = (TextView) contentView.findViewById(R.id.setting_phoneText);
        cacheText = (TextView) contentView.findViewById(R.id.cacheSize);
        pager = (MyViewPager) getActivity().findViewById(R.id.login_pager);

        try {
            // If computing the size throws, the text keeps whatever the layout set.
            cacheText.setText(DataCleanManager.getTotalCacheSize(getActivity()) + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        initPhone();
    }

    /**
     * Three outcomes: no user hides both the password row and the logout button; a user with an
     * empty phone hides only the password row; a user with a phone shows the number and both
     * controls. Both are first reset to VISIBLE so a later call after login undoes earlier hiding.
     */
    private void initPhone() {

        phoneText.setText("未注册");
        contentView.findViewById(R.id.setting_pwd).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.logoutBtn).setVisibility(View.VISIBLE);
        if (CbbConfig.user != null) {
            if (!TextUtils.isEmpty(CbbConfig.user.getPhone())) {
                phoneText.setText(CbbConfig.user.getPhone());
            } else {
                contentView.findViewById(R.id.setting_pwd).setVisibility(View.GONE);
            }
        }else{
            contentView.findViewById(R.id.setting_pwd).setVisibility(View.GONE);
            contentView.findViewById(R.id.logoutBtn).setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Only unbind while bound, because unbinding a connection that is not bound throws
        // IllegalArgumentException.
        if (isBinded) {
            System.out.println(" onDestroy   unbindservice");
            getActivity().unbindService(conn);
        }

        // The service is stopped only when the binder reports a cancelled download; otherwise it
        // keeps running after the fragment is gone.
        if (binder != null && binder.isCanceled()) {
            System.out.println(" onDestroy  stopservice");
            Intent it = new Intent(getActivity(), DownloadService.class);
            getActivity().stopService(it);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        MobclickAgent.onPageEnd("设置主页面");
    }

    @Override
    public void onResume() {

        super.onResume();
        MobclickAgent.onPageStart("设置主页面");
    }

    /**
     * Compares version names by string equality, not versionCode. Example: installed "1.2", server
     * "1.3" with type 1 gives the optional dialog; server "1.2", or any type 0, shows nothing.
     */
    private void checkUpdate() {

        PackageManager manager = getActivity().getPackageManager();
        try {

            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String appVersion = info.versionName; // 版本名
            int currentVersionCode = info.versionCode;
            System.out.println(currentVersionCode + " " + appVersion);
            // Shown before the request and dismissed in both callbacks.
            mDialog.show();
            String reqUrl = CbbConfig.BASE_URL + "/version/check";
            JSONObject param = new JSONObject();
            param.put("version", appVersion);
            sPrint(param.toString());
            HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

                @Override
                public void onSuccess(JSONObject response) {

                    // A missing statusCode defaults to 0 and takes the error branch.
                    if (response.optInt("statusCode", 0) == 1) {

                        JSONObject data = response.optJSONObject("data");
                        String code = data.optString("version");
                        int type = data.optInt("type");

                        if (!appVersion.equals(code) && type != 0) {
                            showUpdateDialog(type);
                        }

                    } else {

                        String errMsg = response.optString("errorDesp", "");
                        // A blank or whitespace-only errorDesp falls back to the generic network
                        // error toast.
                        if (!TextUtils.isEmpty(errMsg.trim())) {
                            toast(errMsg);
                        } else {
                            toast("网络错误");
                        }

                    }

                    mDialog.dismiss();

                }

                @Override
                public void onError(VolleyError ve) {

                    mDialog.dismiss();
                }
            };

            HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "verifyupdate");

        } catch (PackageManager.NameNotFoundException | JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Fires asynchronously after bindService in the download button handler.
     */
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            isBinded = false;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            binder = (DownloadService.DownloadBinder) service;
            sPrint("服务启动!!!");
            isBinded = true;
            // The callback is registered before start so the first progress reports reach the
            // dialog.
            binder.addCallback(callback);
            binder.start();
        }
    };

    private ProgressDialog dialog;

    /**
     * Receives either the string "finish", which ends the whole process, or an Integer percentage;
     * any other result must be an Integer or the cast fails.
     */
    private ICallbackResult callback = new ICallbackResult() {

        @Override
        public void OnBackResult(Object result) {

            if ("finish".equals(result)) {

                System.exit(0);

            } else {

                int progress = (Integer) result;
                // dialog is already set here because showProgressDialog runs right after
                // bindService, before the asynchronous connection callback.
                dialog.setProgress(progress);

            }

        }
    };

    /**
     * Set only by onServiceConnected; stays null if the download was never started.
     */
    private DownloadService.DownloadBinder binder;

    /**
     * Tracks whether conn is bound so onDestroy does not unbind twice after the cancel button
     * already did.
     */
    private boolean isBinded;

    /**
     * 下载弹出框
     */
    private void showProgressDialog() {

        // Not cancellable by back or outside touch, so the negative button is the only way to stop
        // the download from this dialog.
        dialog = new ProgressDialog(getActivity());

        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        dialog.setCancelable(false); // 点击返回键是否退出下载

        dialog.setCanceledOnTouchOutside(false); // 触屏外是否取消下载

        dialog.setIcon(R.drawable.ic_launcher);

        dialog.setTitle("提示");

        dialog.setMax(100);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Unbinds, clears the flag, stops the service started with checkIntent, then
                // cancels the notification and the download through the binder obtained earlier.
                getActivity().unbindService(conn);
                isBinded = false;
                getActivity().stopService(checkIntent);
                binder.cancelNotification();
                binder.cancel(true);
            }
        });
        dialog.setMessage("正在下载安装包,请稍等!");
        dialog.show();

    }

    /**
     * Set when the download starts and reused by the cancel button to stop the same service.
     */
    private Intent checkIntent;

    /**
     * 提示更新
     */
    private void showUpdateDialog(int type) {

        // Non-cancelable: with type 2 there is no negative button, so the download button is the
        // only way to close the dialog; other nonzero types get only the title and download
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("检测到新版本");
        switch (type) {
            case 1:
                builder.setMessage("是否下载更新?");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                break;
            case 2:

                builder.setMessage("当前版本为强制更新!");
                break;
            default:
                break;

        }

        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkIntent = new Intent(getActivity(), DownloadService.class);
                // Started before binding so the service keeps running on its own until
                // stopService, rather than living only as long as the binding.
                getActivity().startService(checkIntent);
                getActivity().bindService(checkIntent, conn, Context.BIND_AUTO_CREATE);
                showProgressDialog();
            }
        });
        builder.show();
    }

    /**
     * 到市场评论
     */
    private void judge() {

        try {
            // With no market app, startActivity throws ActivityNotFoundException and the catch
            // shows a toast.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            toast("未找到APP应用市场");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code; 101 re-runs initPhone, broadcasts
        // flag 0 to the fragmentMain action and marks the activity result as 1.
        switch (resultCode) {

        case 101:
            initPhone();
            Intent intent = new Intent("android.intent.action.fragmentMain");// 自定义Intent
            intent.putExtra("flag", 0);
            getActivity().sendBroadcast(intent); // 发送Broadcast
            getActivity().setResult(1);
            break;

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.setting_pwd:
            // Page indices follow the order SettingActivity adds fragments: 1 phone, 2 password, 3
            // about.
            pager.setCurrentItem(2);
            break;
        case R.id.setting_phone:// 重新设置电话
            // A user without a phone is treated like no user: both open LoginRegisterActivity with
            // request code 101, whose result returns through onActivityResult.
            if (CbbConfig.user == null) {
                Intent inte = new Intent(getActivity(), LoginRegisterActivity.class);
                inte.putExtra("flag", true);// 表明跳转过来的的是FragmentSetting
                startActivityForResult(inte, 101);
            } else {// 重设手机登录的用户进行下面
                if(!TextUtils.isEmpty(CbbConfig.user.getPhone())){
                    pager.setCurrentItem(1);
                }else{
                    Intent inte = new Intent(getActivity(), LoginRegisterActivity.class);
                    inte.putExtra("flag", true);// 表明跳转过来的的是FragmentSetting
                    startActivityForResult(inte, 101);
                }
            }

            break;
        case R.id.setting_clean:
            // Runs outside the try, so only the size refresh and toast are guarded.
            DataCleanManager.clearAllCache(getActivity());
            try {
                toast("清除成功");
                cacheText.setText(DataCleanManager.getTotalCacheSize(getActivity()) + "");
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            break;

        case R.id.setting_check:
            checkUpdate();
            break;

        case R.id.setting_advice:
            judge();
            break;
        case R.id.setting_about:
            pager.setCurrentItem(3);
            break;
        case R.id.logoutBtn:
            doLogout();
            break;
        }
    }

    private void doLogout(){
        // The shared request queue is created lazily on first use.
        if (CbbConfig.requestQueue == null) {
            CbbConfig.requestQueue = Volley.newRequestQueue(getActivity());
        }
        JSONObject jsonParam = new JSONObject();
        try {
            // A null CbbConfig.user throws here and the catch only dismisses the dialog; initPhone
            // hides the logout button in that case.
            jsonParam.put("userId", CbbConfig.user.getUserId());
            sPrint("logout:"+CbbConfig.BASE_URL + "/user/logOut");
            JsonObjectRequest logoutReq = new JsonObjectRequest(Method.POST,
                    CbbConfig.BASE_URL + "/user/logOut",
                    jsonParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mDialog.dismiss();
                            int statusCode = response.optInt("statusCode", 0);
                            // Any status other than 1 just dismisses the dialog with no message.
                            if (statusCode == 1) {
                                sPrint("###log out suc:"+response.toString());
                                //LogOut suc
                                clearUserInfo();
                                Bundle resultBundle = new Bundle();
                                resultBundle.putBoolean("logout", true);
                                // Also logs out of the chat session; success is ignored and errors
                                // are only printed.
                                PelveviaApplication.getInstance().logout(new EMCallBack() {

                                    @Override
                                    public void onSuccess() {
                                    }
                                    @Override
                                    public void onProgress(int progress, String status) {

                                    }
                                    @Override
                                    public void onError(int code, String message) {
                                        sPrint(message);
                                    }
                                });
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mDialog.dismiss();
                            sPrint("##err:"+error.toString());
                            toast("网络连接失败");
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Sends the stored login cookie so the server can identify the session being
                    // closed.
                    return Utility.setCookie();
                }
            };
            logoutReq.setRetryPolicy(CbbConstants.retryPolicy);
            mDialog.show();
            CbbConfig.requestQueue.add(logoutReq);
        }catch (Exception e){
            e.printStackTrace();
            mDialog.dismiss();
        }
    }

    private void clearUserInfo(){
        // Cleared synchronously first so code running before the worker thread already sees no
        // user.
        CbbConfig.user = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                CbbConfig.user = null;
                CbbConfig.userObj = null;
                CbbConfig.COOKIE = null;
                CbbConfig.nowMileage = 0;
                CbbConfig.maxMileage = 0;
                CbbConfig.upperMileage = 0;
                CbbConfig.minMileage = 0;
                CbbConfig.isLock = false;
                SocializeListeners.SocializeClientListener listener = new SocializeListeners.SocializeClientListener() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(int status, SocializeEntity entity) {

                    }
                };
                if (CbbConfig.mController == null) {
                    CbbConfig.mController = UMServiceFactory.getUMSocialService("com.umeng.login");
                }
                // Removes stored third-party authorization for loginType 2 (SINA) or 4 (WEIXIN);
                // other login types need nothing here.
                switch (CbbConfig.loginType) {
                    case 2:
                        CbbConfig.mController.deleteOauth(getActivity(), SHARE_MEDIA.SINA, listener);
                        break;
                    case 4:
                        CbbConfig.mController.deleteOauth(getActivity(), SHARE_MEDIA.WEIXIN, listener);
                        break;
                    default:
                        break;
                }
                try {
                    // Saves the now-cleared fields, then the stored keys below are blanked
                    // explicitly.
                    CbbConfig.saveUserInfo(preferencesManager);
                }catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                preferencesManager.write("cbbUser", "");
                preferencesManager.write("carInfo", "");
                preferencesManager.write("coverInfo", "");
                preferencesManager.write("articleInfo", "");
                preferencesManager.write("loginCookie", "");
                preferencesManager.write("time", 0L);
                if (CbbConfig.globalTencentObj!=null) {
                    if (CbbConfig.globalTencentObj.isSessionValid()) {
                        CbbConfig.globalTencentObj.logout(getActivity());
                    }
                }
                // Result 0 tells the caller the user logged out before the settings screen closes.
                getSherlockActivity().setResult(0);
                getSherlockActivity().finish();
            }
        }).start();

    }

}
