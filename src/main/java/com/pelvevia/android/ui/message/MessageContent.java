/*
 * Shows the detail of one message and lets the user collect or uncollect it, share it and scroll
 * back to the top. The detail comes from the broadcast-message endpoint, or from the collection
 * endpoint when the flag extra is 1. onCreate reads the intent extras, wires the views and action
 * bar, then calls getMessage. Its callback stores the parsed BroadcastContent in a field and calls
 * showMessage to fill the title, time, label and WebView. collectMessage and the share button both
 * read that field and skip their work while it is null. After each successful collect call,
 * collectMessage flips the collected state, so the next tap uses the opposite endpoint.
 */
package com.pelvevia.android.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.BroadcastContent;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.pelvevia.android.utils.view.ObservableScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContent extends BaseActivity implements View.OnClickListener {
    /**
     * Holds a message id when flag is 0 and a collect id when flag is 1; getMessage sends it under
     * msgId or collectId accordingly, and collectMessage sends it as msgId when adding.
     */
    private String msgId;
    private WebView content;
    private TextView title;
    private TextView time;
    private TextView collect;
    /**
     * Null until the detail request succeeds; collectMessage and the share button return early
     * while it is null.
     */
    private BroadcastContent broadcastContent;
    /**
     * Set from the isCollect extra; when true, initView hides the message_menu view.
     */
    private boolean isCollect = false;
    /**
     * A value of 1 switches getMessage to the collection detail endpoint and makes showMessage
     * label the button 收藏; any other value uses the broadcast detail endpoint.
     */
    private int flag = 0;
    private MyEmptyView myEmptyView;
    private ObservableScrollView scrollView;

    /**
     * Both animations are loaded once in initView and replayed each time the floating button is
     * shown or hidden.
     */
    private Animation slideIn = null;
    private Animation slideOut = null;
    private View floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messageitem);
        msgId = getIntent().getStringExtra("msgId");
        isCollect = getIntent().getBooleanExtra("isCollect", false);
        flag = getIntent().getIntExtra("flag", 0);
        initView();
        initActionBar();
        getMessage();
    }

    private void initView() {
        myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
        myEmptyView.setEmptyOnClickListener(this);
        slideIn = AnimationUtils.loadAnimation(MessageContent.this, R.anim.abc_slide_in_bottom);
        slideOut = AnimationUtils.loadAnimation(MessageContent.this, R.anim.abc_slide_out_bottom);
        content = (WebView) findViewById(R.id.message);
        title = (TextView) findViewById(R.id.message_title);
        time = (TextView) findViewById(R.id.message_time);
        collect = (TextView) findViewById(R.id.message_collect);
        findViewById(R.id.message_collect).setOnClickListener(this);
        if (isCollect) {
            findViewById(R.id.message_menu).setVisibility(View.GONE);
        }

        scrollView = (ObservableScrollView) findViewById(R.id.message_scrollView);
        // The listener reads floatingActionButton only when a scroll happens, which is after the
        // end of this method has assigned it.
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(boolean isUp) {
                System.out.println(isUp);
                // The visibility checks run the animation once per change of direction rather than
                // on every scroll event: scrolling up shows the button, scrolling down hides it.
                if (isUp) {
                    //显示
                    if (floatingActionButton.getVisibility() == View.GONE) {
                        floatingActionButton.setVisibility(View.VISIBLE);
                        floatingActionButton.startAnimation(slideIn);
                    }
                } else {
                    //隐藏
                    if (floatingActionButton.getVisibility() == View.VISIBLE) {
                        floatingActionButton.setVisibility(View.GONE);
                        floatingActionButton.startAnimation(slideOut);
                    }
                }
            }
        });

        floatingActionButton = (View) findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(this);
    }

    private void showMessage() {
        title.setText(broadcastContent.getTitle());
        time.setText(broadcastContent.getCreateTime());
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        content.setWebViewClient(new WebViewClient());
        content.getSettings().setDefaultTextEncodingName("utf-8");
        // TEXT_AUTOSIZING exists from KitKat (API 19); older versions fall back to the NORMAL
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        // The server's HTML body is wrapped in the template from getHtmlData before it is loaded.
        content.loadDataWithBaseURL(null, getHtmlData(broadcastContent.getContent()), "text/html", "utf-8", null);
        if (broadcastContent.isCollected()) {
            collect.setText("取消收藏");
        } else {
            collect.setText("收藏");
        }

        // Runs after the isCollected check, so in collection mode the label reads 收藏 whatever
        // isCollected says.
        if (flag == 1) {
            collect.setText("收藏");
        }
    }

    /**
     * 将html的标签数据结合到模板中
     */
    private String getHtmlData(String bodyHTML) {
        // The viewport fits the page to the device width and blocks user zoom; the style scales
        // images down to the screen width and breaks long words so nothing overflows sideways.
        String head = "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +
                "<style>img{max-width: 100%; width:auto; height:auto;}*{word-wrap:break-word;}</style>" +
                "</head>";
        return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
    }

    private void getMessage() {
        myEmptyView.showLoadingView();

        String reqUrl = CbbConfig.BASE_URL + "/broadcastMsg/detail";
        // Collection mode has its own detail endpoint and sends the id as collectId instead of
        // msgId.
        if (flag == 1) {
            reqUrl = CbbConfig.BASE_URL + "/userCollect/detail";
        }
        JSONObject object = new JSONObject();
        try {
            // userId is only sent for a logged-in user; a JSONException from put is printed and
            // the request still goes out with whatever was added.
            if (CbbConfig.user != null)
                object.put("userId", CbbConfig.user.getUserId());
            if (flag == 1) {
                object.put("collectId", msgId);
            } else {
                object.put("msgId", msgId);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        sPrint(object.toString());
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
            @Override
            public void onSuccess(JSONObject response) {
                sPrint(response.toString());

                int statusCode = response.optInt("statusCode", 0);

                if (statusCode == 1) {
                    try {
                        JSONObject data = response.optJSONObject("data");

                        // The whole data object maps to BroadcastContent; a parse failure skips
                        // showMessage and leaves broadcastContent unchanged, but the loading view
                        // is still stopped below.
                        broadcastContent = _mapper.readValue(data.toString(), BroadcastContent.class);

                        showMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    myEmptyView.stopLoadingView();
                } else {
                    // A non-blank errorDesp is toasted and the loading view stopped; otherwise the
                    // server fault view is shown.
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
                // A networkResponse means the server replied with an error status, shown as a
                // server fault; without one, as with no connection or a timeout, the generic fault
                // view is shown.
                if (ve.networkResponse != null)
                    myEmptyView.showServerFaultView();
                else
                    myEmptyView.showFaultView();
            }
        };

        // The tag getMessageContent is the one cancleRequest cancels.
        HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, object, onBack, "getMessageContent");
    }

    @Override
    public void onEmptyClick() {
        if (CbbConfig.netStats) {
            getMessage();
        }
    }


    private void collectMessage() {

        // Collecting needs a logged-in user; otherwise a dialog offers to open
        // LoginRegisterActivity.
        if (CbbConfig.user == null) {

            final CustomDialog.Builder builderdGroup = new CustomDialog.Builder(MessageContent.this);
            builderdGroup.setMessage("收藏功能需要登录");
            builderdGroup.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(MessageContent.this, LoginRegisterActivity.class);
                    startActivityForResult(intent, 101);
                }
            });
            builderdGroup.setPositiveButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderdGroup.create().show();

        } else {

            // Nothing is sent until the detail has loaded, since the choice of endpoint and the
            // collectId both come from broadcastContent.
            if (broadcastContent == null) {
                return;
            }
            // The progress dialog is dismissed in both onSuccess and onError, so every request
            // started here closes it.
            mDialog.show();

            String reqUrl = "";
            // The current collected state picks the call: a collected item is removed by its
            // collectId, an uncollected one is added by msgId.
            if (broadcastContent.isCollected()) {
                reqUrl = CbbConfig.BASE_URL + "/userCollect/remove";
            } else {
                reqUrl = CbbConfig.BASE_URL + "/userCollect/addBroadcastMsg";
            }
            JSONObject object = new JSONObject();
            try {
                object.put("userId", CbbConfig.user.getUserId());
                if (broadcastContent.isCollected()) {
                    object.put("collectId", broadcastContent.getCollectId());
                } else {
                    object.put("msgId", msgId);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            sPrint(object.toString());
            HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    sPrint(response.toString());

                    int statusCode = response.optInt("statusCode", 0);
                    if (statusCode == 1) {
                        // The state and label change only after the server reports status 1, so
                        // they stay in step with a confirmed result.
                        if (broadcastContent.isCollected()) {
                            toast("取消收藏成功");
                            collect.setText("收藏");
                            broadcastContent.setCollected(false);
                        } else {
                            JSONObject data = response.optJSONObject("data");
                            toast("收藏成功");
                            collect.setText("取消收藏");
                            broadcastContent.setCollected(true);
                            // The collectId returned by the add call is stored so a later tap can
                            // remove this item without reloading the detail.
                            broadcastContent.setCollectId(data.optLong("collectId"));
                        }

                    } else {
                        // On failure the collected state and label stay as they were, and the
                        // toast shows errorDesp, or 收藏失败 when that is blank.
                        String errMsg = response.optString("errorDesp", "");
                        if (!TextUtils.isEmpty(errMsg.trim())) {
                            toast(errMsg);
                        } else {
                            toast("收藏失败");
                        }
                    }

                    mDialog.dismiss();
                }

                @Override
                public void onError(VolleyError ve) {
                    // Any Volley error, with or without a server response, gives the same toast.
                    toast("网络连接失败");
                    mDialog.dismiss();
                }
            };

            HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, object, onBack, "collectMessage");
        }
    }

    private void initActionBar() {
        //设置不自己定义Actionbar缺省情况下进页面的标题
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.title_bar));
        //定制需要导入actionbar的布局
        View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
        getSupportActionBar().setCustomView(mainActionBarView);
        mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);//设置返回键显示
        TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);//title右边文字按钮的设置
        titleTexts.setVisibility(View.GONE);
        mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.VISIBLE);
        ((ImageView)mainActionBarView.findViewById(R.id.title_menu1)).setImageResource(R.drawable.bbs_shared);
        mainActionBarView.findViewById(R.id.title_menu1).setOnClickListener(this);//分享按钮
        TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("资讯详情");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_collect:
                collectMessage();
                break;
            case R.id.title_menu1:
                // Sharing needs the loaded detail for its title, image and share URL, so taps
                // before that are ignored.
                if (broadcastContent == null) {
                    break;
                }
                Bundle bundle1 = new Bundle();
                bundle1.putString("content", broadcastContent.getTitle());
                bundle1.putString("title", "【分享】");
                bundle1.putString("picUrl", broadcastContent.getImage());
                bundle1.putString("url", broadcastContent.getShareUrl());
                bundle1.putString("type", "broadcastMsgShare");
                ActivityUtil.next(this, SharedActivity.class, bundle1, 601, R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.floatingActionButton:
                // Scrolls the content straight back to the top.
                scrollView.scrollTo(0, 0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same page name as onPageEnd in onPause, so the start and end calls refer to one page.
        MobclickAgent.onPageStart("资讯详情页面");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("资讯详情页面");
        MobclickAgent.onPause(this);
    }

    @Override
    public void cancleRequest() {
        // Cancels both tags this screen uses, the detail load and the collect toggle.
        CbbConfig.requestQueue.cancelAll("getMessageContent");
        CbbConfig.requestQueue.cancelAll("collectMessage");
    }

}
