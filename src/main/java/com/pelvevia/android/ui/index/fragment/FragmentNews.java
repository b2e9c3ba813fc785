package com.pelvevia.android.ui.index.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.user.NewMessageActivity;
import com.pelvevia.android.ui.user.PraiseMessageActivity;
import com.pelvevia.android.ui.user.SystemMessageActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.IconTabPageIndicator;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNews extends BaseFragment implements View.OnClickListener {

    private View contentView;
    private IconTabPageIndicator indicator;

    private MyEmptyView myEmptyView;
    private TextView bbsNotice;
    private TextView recordNotice;
    private TextView zanNotice;
    private TextView systemNotice;

    private View systemTip;

    private View bbsTip;

    private View recordTip;

    private View zanTip;
    public static FragmentNews fragment;
    /**
     * Each call overwrites the static field, so it always refers to the most recently created
     * instance.
     */
    public static FragmentNews newInstance() {
        fragment=new FragmentNews();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.activity_newmsg, null);
        initActionBar();
        initView();
        return contentView;
    }

    private void initView() {
        // The indicator is looked up in the hosting activity, not in this fragment's layout, so
        // the activity must contain R.id.main_indicator before initView runs.
        indicator=(IconTabPageIndicator) getSherlockActivity().findViewById(R.id.main_indicator);
        myEmptyView = (MyEmptyView) contentView.findViewById(R.id.myEmptyView);
        myEmptyView.setEmptyOnClickListener(this);

        bbsNotice = (TextView) contentView.findViewById(R.id.msg_bbsNotice);
        recordNotice = (TextView) contentView.findViewById(R.id.msg_recordNotice);
        zanNotice = (TextView) contentView.findViewById(R.id.msg_zanNotice);
        systemNotice = (TextView) contentView.findViewById(R.id.msg_systemNotice);
        contentView.findViewById(R.id.msg_recordBtn).setOnClickListener(this);
        contentView.findViewById(R.id.msg_bbsBtn).setOnClickListener(this);
        contentView.findViewById(R.id.msg_zanBtn).setOnClickListener(this);
        contentView.findViewById(R.id.msg_systemBtn).setOnClickListener(this);

        bbsTip = contentView.findViewById(R.id.msg_bbsTip);
        recordTip = contentView.findViewById(R.id.msg_recordTip);
        zanTip = contentView.findViewById(R.id.msg_zanTip);
        systemTip = contentView.findViewById(R.id.msg_systemTip);
    }

    /**
     * Does nothing without a logged-in user. Otherwise it shows the loading view and posts the
     * user id.
     */
    private void initData() {
        if (CbbConfig.user != null) {
            myEmptyView.showLoadingView();
            String reqUrl = CbbConfig.BASE_URL + "/userMessage/message";
            JSONObject object = new JSONObject();
            try {
                object.put("userId",CbbConfig.user.getUserId());
            } catch (JSONException e1) {

                e1.printStackTrace();
            }
            sPrint(object.toString());
            HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

                @Override
                public void onSuccess(JSONObject response) {
                    sPrint(response.toString());
                    // A missing statusCode defaults to 0, so it takes the error branch like any
                    // other non-1 value.
                    int statusCode = response.optInt("statusCode", 0);
                    if (statusCode == 1) {
                        JSONObject data = response.optJSONObject("data");
                        // 初始化消息提示
                        bbsTip.setVisibility(View.GONE);
                        recordTip.setVisibility(View.GONE);

                        if (data != null) {
                            boolean recordRed = data.optBoolean("recordRed");
                            boolean bbsTopicRed = data.optBoolean("bbsTopicRed");
                            boolean systemMessagesRed = data.optBoolean("systemMessagesRed");
                            boolean praiseRed = data.optBoolean("praiseRed");
                            // 是否有消息
                            if (recordRed) {
                                recordTip.setVisibility(View.VISIBLE);
                            }
                            if (bbsTopicRed) {
                                bbsTip.setVisibility(View.VISIBLE);
                            }
                            if (systemMessagesRed) {
                                systemTip.setVisibility(View.VISIBLE);
                            }

                            if (praiseRed) {
                                zanTip.setVisibility(View.VISIBLE);
                            }
                            // Tab 3 gets a dot if any of the four flags is set. INVISIBLE rather
                            // than GONE keeps its space in the tab layout.
                            indicator.setTipState(3, (recordRed || bbsTopicRed || systemMessagesRed || praiseRed) ? View.VISIBLE : View.INVISIBLE);
                            JSONObject recordMessage = data.optJSONObject("recordMessage");
                            JSONObject bbsTopicMessage = data.optJSONObject("bbsTopicMessage");
                            JSONObject systemMessagesVo = data.optJSONObject("systemMessagesVo");
                            JSONObject praiseListVo = data.optJSONObject("praiseListVo");

                            if (recordMessage != null) {
                                JSONObject recordReply = recordMessage.optJSONObject("recordReply");
                                String username = recordMessage.optString("operName");

                                String content = recordReply.optString("content");
                                JSONArray images = recordReply.optJSONArray("images");
                                // The image placeholder is used only when the text is empty and at
                                // least one image is attached. Empty text with no images gives
                                // "name:" and nothing after it.
                                if (TextUtils.isEmpty(content)
                                        && images != null && images.length() > 0) {
                                    content = "[图片]";
                                }
                                // Turns emoji codes in the text into images before display.
                                Spannable span = SmileUtils.getSmiledText(getSherlockActivity(),
                                        username + ":" + content);
                                recordNotice.setText(span);
                            }
                            if (bbsTopicMessage != null) {
                                JSONObject bbsReply = bbsTopicMessage.optJSONObject("bbsReply");
                                String username = bbsTopicMessage.optString("operName");

                                String content = bbsReply.optString("content");
                                JSONArray images = bbsReply.optJSONArray("images");
                                if (TextUtils.isEmpty(content)
                                        && images != null && images.length() > 0) {
                                    content = "[图片]";
                                }

                                Spannable span = SmileUtils.getSmiledText(getSherlockActivity(),
                                        username + ":" + content);
                                bbsNotice.setText(span);
                            }

                            if (praiseListVo != null) {
                                String content =praiseListVo.optString("content");
                                String username = praiseListVo.optString("userName");
                                if (TextUtils.isEmpty(content)) {
                                }
                                Spannable span = SmileUtils.getSmiledText(getSherlockActivity(),
                                        username + "赞了我的话题");
                                zanNotice.setText(span);
                            }

                            if (systemMessagesVo != null) {
                                String content = systemMessagesVo.optString("content");

                                SmileUtils.getSmiledText(getSherlockActivity(),
                                        content);
                                systemNotice.setText("车包包系统发来的消息");
                            }
                        }
                        myEmptyView.stopLoadingView();
                    } else {
                        // For any status other than 1, a non-blank errorDesp is toasted and
                        // loading stops. A blank, whitespace-only or missing one shows the server
                        // fault view instead.
                        String errMsg = response.optString("errorDesp", "");
                        if (!TextUtils.isEmpty(errMsg.trim())) {
                            toast(errMsg);
                            myEmptyView.stopLoadingView();
                        } else {
                            myEmptyView.showServerFaultView();
                        }

                    }
                }

                @Override
                public void onError(VolleyError ve) {
                    // A non-null networkResponse means the server answered with an error status,
                    // so the server fault view is shown. Null means no response arrived at all, so
                    // the general fault view is shown.
                    if (ve.networkResponse != null) {
                        myEmptyView.showServerFaultView();
                    } else {
                        myEmptyView.showFaultView();
                    }
                }
            };

            // 执行请求
            HttpUtil.newJsonRequest(getSherlockActivity(), Method.POST, reqUrl, object, onBack, "getNewMsg");
        }
    }

    @Override
    public void onEmptyClick() {
        // Retry from the empty view only when CbbConfig.netStats is true.
        if (CbbConfig.netStats)
            initData();
    }

    private void initActionBar() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the dots refresh after returning from a message screen.
        if (CbbConfig.user != null) {
            initData();
        }
        // Must stay paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("消息页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("消息页面");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This switches on resultCode, not requestCode. Each child screen must return the code of
        // the tip it clears: 0 forum, 1 record, 2 praise, 3 system. These are the same numbers
        // onClick uses as request codes.
        switch (resultCode) {
            case 0: {
                bbsTip.setVisibility(View.GONE);
                break;
            }
            case 1: {
                recordTip.setVisibility(View.GONE);
                break;
            }
            case 2: {
                zanTip.setVisibility(View.GONE);
                break;
            }
            case 3: {
                systemTip.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a logged-in user every button opens the login screen instead of a message list.
        if (CbbConfig.user == null) {
            ActivityUtil.next(getSherlockActivity(), LoginRegisterActivity.class);
        } else {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.msg_systemBtn: {
                    intent.setClass(getSherlockActivity(), SystemMessageActivity.class);
                    startActivityForResult(intent, 3);
                    break;
                }
                case R.id.msg_zanBtn: {
                    intent.setClass(getSherlockActivity(), PraiseMessageActivity.class);
                    startActivityForResult(intent, 2);
                    break;
                }
                case R.id.msg_bbsBtn: {
                    intent.setClass(getSherlockActivity(), NewMessageActivity.class);
                    // The forum and record lists share one activity, and the isRecord extra
                    // selects which one it shows.
                    intent.putExtra("isRecord", false);
                    startActivityForResult(intent, 0);
                    break;
                }
                case R.id.msg_recordBtn: {
                    intent.setClass(getSherlockActivity(), NewMessageActivity.class);
                    intent.putExtra("isRecord", true);
                    startActivityForResult(intent, 1);
                    break;
                }
            }

        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancels any in-flight request with the tag used in initData, so Volley does not deliver
        // its callback to views of a destroyed fragment.
        CbbConfig.requestQueue.cancelAll("getNewMsg");
    }

}
