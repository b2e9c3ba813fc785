/*
 * Shows the questions of one category fetched from the server, opens a chosen question's answer as
 * HTML, and routes the user to a chat with an expert. The activity runs in two modes tracked by
 * isQuestion. In list mode, getQCList fills listData and refreshList turns it into numbered rows.
 * In answer mode, getQAnswer loads the answer text into the WebView, and Back in this mode
 * re-fetches the list instead of leaving. The bottom bar and the new-message marker depend on the
 * logged-in user's type. A broadcast receiver registered in onCreate and unregistered in onDestroy
 * toggles that marker. The chosen chat partner is cached in CbbConfig.drImUser and in preferences.
 */
package com.pelvevia.android.ui.question;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.QuestionAdapter;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.ease.chatui.activity.ChatAllHistoryFragment;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.entity.QAnswer;
import com.pelvevia.android.entity.QListItem;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.ListViewForScrollView;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the send button and the chat-history link, and item clicks on the question
 * list.
 */
public class QuestionActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ListViewForScrollView listView;
    private WebView webView;
    /**
     * Questions of the current category as parsed from the last list response; null until that
     * response arrives. Adapter row i+1 shows item i.
     */
    private List<QListItem> listData = null;
    /**
     * Strings behind the adapter; refreshList clears and refills this same list, then notifies the
     * adapter that was given it.
     */
    private List<String> dataList;
    private QuestionAdapter adapter;
    /**
     * True in list mode and false while an answer is shown; back handling, item clicks and
     * refreshList all branch on it.
     */
    private boolean isQuestion = true;
    /**
     * Answer last loaded by getQAnswer; refreshList reads it only when isQuestion is false.
     */
    private QAnswer answer = null;
    /**
     * Category id taken from the "id" extra and sent as qClassId in every list request.
     */
    private String qClassID;
    private TextView titleText;
    private String title;
	private MyEmptyView myEmptyView;
    /**
     * Marker for unread chat messages; initViews and the broadcast receiver set its visibility.
     */
    private ImageView newMsgTip = null;
    private MyMsgBroadCastReceiver broadCastReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CbbConfig.display = getWindowManager().getDefaultDisplay();
        setContentView(R.layout.activity_question);

        // Read before initViews, because initViews already calls getQCList, which sends this id.
        qClassID = getIntent().getStringExtra("id");
        initViews();
        // titleText is assigned inside initActionBar, so it must run before the title is set on
        // the next lines.
        initActionBar();
        title = getIntent().getStringExtra("name");
        titleText.setText(title);

        //注册广播接收器
        broadCastReceiver =new  MyMsgBroadCastReceiver();
        IntentFilter myIntentFilter = new IntentFilter();
        // The receiver only reacts to broadcasts carrying this action string.
        myIntentFilter.addAction("android.intent.action.QuestionActivity");
        //注册广播
        registerReceiver(broadCastReceiver, myIntentFilter);
    }

    /**
     * Shows a full-screen guide image in a dialog that the Back key cannot cancel. The flag is
     * saved as false as soon as the dialog shows, so later launches skip it.
     */
    private void showGuideDialog() {
        ImageView view = new ImageView(getApplicationContext());

        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The empty listener makes the view clickable, so it takes part in touch handling.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        view.setBackgroundResource(R.drawable.guide_helpbg);

        final Dialog dialog = new Dialog(this, R.style.Transparent);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        CbbConfig.isFirstUsingHelp = false;
        preferencesManager.write("isFirstUsingHelp", false);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the top-right 150-pixel square closes the guide; with screenWidth 1080, w
                // is 930, so a touch at x ≥ 930 and y ≤ 150 dismisses it.
                int w = CbbConfig.screenWidth - 150;
                if (event.getX() >= w && event.getY() <= 150)
                    dialog.dismiss();
                // Returning false leaves the event to the view's own handling.
                return false;
            }
        });
    }

    /**
     * Binds the views, may show the guide, sets up the adapter, starts the first list request,
     * then adapts the bottom bar to the logged-in user.
     */
    private void initViews() {
    	myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		
        // Defaults to true, so the guide appears until showGuideDialog has saved false.
        CbbConfig.isFirstUsingHelp = preferencesManager.getBoolean(
                "isFirstUsingHelp", true);
        if (CbbConfig.isFirstUsingHelp) {
            showGuideDialog();
        }

        // mDialog is the shared progress dialog that getQAnswer and getDrChat show and dismiss.
        mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…",
                true);

        listView = (ListViewForScrollView) findViewById(R.id.question_list);

        webView = (WebView) findViewById(R.id.question_webView);
        webView.setBackgroundColor(Color.parseColor("#f2f2f2"));

        LinearLayout layout = (LinearLayout) findViewById(R.id.question_content);

        ImageView bottom_sendBtn = (ImageView) findViewById(R.id.bottom_sendBtn);
        bottom_sendBtn.setOnClickListener(this);
        homeText = (EditText) findViewById(R.id.bottom_sendMessage);
        TextView homeTextDr = (TextView) findViewById(R.id.home_bottomDr);
        homeTextDr.setOnClickListener(this);

        newMsgTip = (ImageView) findViewById(R.id.bottom_sendTip);
        newMsgTip.setVisibility(View.GONE);

        // The adapter is bound before getQCList runs, so the response callback can refresh it.
        dataList = new ArrayList<String>();
        adapter = new QuestionAdapter(getApplicationContext(), dataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // 请求数据
        getQCList();
        // With no logged-in user, this block is skipped and the bottom bar keeps its layout
        // defaults.
        if (CbbConfig.user != null) {
            // 登录人员是否达人
            if (CbbConfig.user.getUserType() == 2) {
                CbbConfig.isDarenUser = true;
                homeTextDr.setVisibility(View.VISIBLE);
                homeText.setVisibility(View.GONE);
                bottom_sendBtn.setVisibility(View.GONE);

                if (EMChatManager.getInstance().getUnreadMsgsCount() > 0) {
                    newMsgTip.setVisibility(View.VISIBLE);
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The marker sits farther from the right edge here than in the other branch, where
                // the send button is visible.
                layoutParams.setMargins(0, 15, 200, 0);
                newMsgTip.setLayoutParams(layoutParams);
            } else {
                CbbConfig.isDarenUser = false;
                homeTextDr.setVisibility(View.GONE);
                homeText.setVisibility(View.VISIBLE);
                bottom_sendBtn.setVisibility(View.VISIBLE);

                // Other users see the marker only for unread messages in the cached expert's
                // conversation; if no expert is cached, the check is skipped.
                if (CbbConfig.drImUser != null) {
                    EMConversation conversation = EMChatManager.getInstance()
                            .getConversation(CbbConfig.drImUser.getImUserName());
                    if (conversation.getUnreadMsgCount() > 0) {
                        newMsgTip.setVisibility(View.VISIBLE);
                    }
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.setMargins(0, 0, 5, 0);
                newMsgTip.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * In answer mode, the title-bar back button reloads the list from the server instead of
     * closing.
     */
    @Override
    public void onBack(View view) {
        if (isQuestion) {
            super.onBack(view);
        } else {
            getQCList();
        }
    }

    /**
     * Consumes the hardware Back key in both modes: in list mode it finishes the activity, and in
     * answer mode it re-fetches the list. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isQuestion) {
                finish();
            } else {
                getQCList();
            }
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    /**
     * Puts the views back into list mode and rebuilds the rows. Example: with two questions, the
     * rows become the header plus "1.<first text>" and "2.<second text>".
     */
    @SuppressLint("NewApi")
    private void refreshList() {
        dataList.clear();
        // Loading an empty document clears any answer still shown.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        listView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        findViewById(R.id.question_detail).setVisibility(View.VISIBLE);
        titleText.setText(title);
        webView.clearCache(true);
        webView.clearHistory();
        webView.setBottom(0);

        if (isQuestion) {
            dataList.add("你可能想找,请点击");
            // Requires listData to be non-null; getQCList assigns it just before calling here.
            for (int i = 0; i < listData.size(); i++) {
                dataList.add((i + 1) + "." + listData.get(i).getqText());
            }
        } else {
            // In answer mode, the rows become the question text followed by the answer text.
            dataList.add(answer.getqText());
            dataList.add(answer.getaText());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position 0 is the header row, so position n maps to listData item n-1; for example,
        // tapping row 2 opens listData.get(1). Clicks in answer mode are ignored.
        if (position != 0 && isQuestion) {
            getQAnswer(listData.get(position - 1).getqId());
        }
    }

    /**
     * POSTs the question id to the detail endpoint. A statusCode of 1 maps "data" to a QAnswer and
     * switches to answer mode. Any other status shows a toast with errorDesp or a generic message.
     * Both callbacks dismiss the progress dialog.
     */
    private void getQAnswer(String qId) {
        mDialog.show();
        String reqUrl = CbbConfig.BASE_URL + "/question/detail";

        JSONObject param = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            param.put("qId", qId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        System.out.println("##" + param.toString());
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        answer = _mapper.readValue(data.toString(),
                                QAnswer.class);

                        // isQuestion is cleared here, so the next Back re-fetches the list instead
                        // of leaving.
                        isQuestion = false;
                        listView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        findViewById(R.id.question_detail).setVisibility(
                                View.GONE);
                        titleText.setText("达人在线");
                        webView.getSettings().setDefaultTextEncodingName("UTF-8");// 设置默认为utf-8
                        // The answer text is rendered as HTML with a null base URL.
                        webView.loadDataWithBaseURL(null, answer.getaText(),
                                "text/html", "utf-8", null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    String errMsg = response.optString("errorDesp", "");
                    // An errorDesp that is missing or only blanks falls back to the generic toast.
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
                toast("网络错误");
                mDialog.dismiss();
            }
        };

        // The "getQAnswer" tag lets cancleRequest cancel this request.
        HttpUtil.newJsonRequest(getApplicationContext(), Request.Method.POST, reqUrl,
                param, onBack, "getQAnswer");

    }

    // 获取该分类下的问题列表
    private void getQCList() {
    	myEmptyView.showLoadingView();
        // POSTs the category id with every paging field set to 0. A statusCode of 1 parses
        // "questionList" into listData and rebuilds the list. Other outcomes drive the empty
        // view's states.
        String reqUrl = CbbConfig.BASE_URL + "/question/list";
        JSONObject param = new JSONObject();
        JSONObject page = new JSONObject();
        try {
            page.put("direction", 0);
            page.put("maxId", 0);
            page.put("minId", 0);
            param.put("page", page);
            param.put("qClassId", qClassID);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        System.out.println("##" + param.toString());
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        JSONArray dataList = data.optJSONArray("questionList");
                        listData = _mapper.readValue(dataList.toString(),
                                new TypeReference<List<QListItem>>() {
                                });
                        // Set before refreshList, because refreshList chooses its rows from this
                        // flag.
                        isQuestion = true;
                        refreshList();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The loading view is stopped after the try, so it also stops when parsing
                    // throws.
                    myEmptyView.stopLoadingView();
                } else {
                    String errMsg = response.optString("errorDesp", "");
                    // A non-blank errorDesp is toasted and the loading view stopped; a blank one
                    // shows the server-fault view instead.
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
                // A non-null networkResponse means the server replied with an error, so the
                // server-fault view shows; with no response at all, the general fault view shows.
                if(ve.networkResponse != null){
        			myEmptyView.showServerFaultView();
        		}else{
        			myEmptyView.showFaultView();
        		}
            }
        };

        HttpUtil.newJsonRequest(getApplicationContext(), Request.Method.POST, reqUrl,
                param, onBack, "getQList");

    }
    
    @Override
	public void onEmptyClick() {
		// The retry from the empty view only fires when CbbConfig.netStats is true.
		if(CbbConfig.netStats){
			getQCList();
		}
	}

    /**
     * Replaces the action bar with a custom view showing a return control and a title. It also
     * assigns titleText, which the rest of the class writes to.
     */
    private void initActionBar() {

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.title_bar));
        View mainActionBarView = LayoutInflater.from(this).inflate(
                R.layout.main_action_bar, null);
        getSupportActionBar().setCustomView(mainActionBarView);
        mainActionBarView.findViewById(R.id.return_main).setVisibility(
                View.VISIBLE);
        mainActionBarView.findViewById(R.id.actionBarReturnText).setVisibility(
                View.GONE);
        titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bottomDr:
                // Opening the chat history hides the marker at once; later changes arrive through
                // the receiver.
                ActivityUtil.next(this, ChatAllHistoryFragment.class);
                newMsgTip.setVisibility(View.GONE);
                break;
            case R.id.bottom_sendBtn:
                intentChat();
                break;
            default:
                break;
        }
    }

    /**
     * Text typed by the user, passed to the chat screen as "text" and cleared after.
     */
    private EditText homeText;

    /**
     * Logged-out users get a dialog whose negative button opens LoginRegisterActivity with request
     * code 101; its positive button only dismisses. Logged-in users go on to getDrChat.
     */
    private void intentChat() {
        if (CbbConfig.user == null) {
            if (CbbConfig.user == null) {
                new CustomDialog.Builder(QuestionActivity.this)
                        .setMessage("求助功能需要登录")
                        .setNegativeButton("确认",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        final int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(
                                                QuestionActivity.this,
                                                LoginRegisterActivity.class);
                                        startActivityForResult(intent, 101);
                                    }
                                })
                        .setPositiveButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        final int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        } else {

            getDrChat();
        }
    }

    /**
     * Bundles the cached expert, the typed text and the category title, starts ChatActivity with
     * request code 21, clears the input and finishes this activity. CbbConfig.drImUser must
     * already be set.
     */
    private void toCharIntent() {
        Bundle bd = new Bundle();
        bd.putSerializable("user", CbbConfig.drImUser);
        String text = homeText.getText().toString();
        bd.putString("text", text);
        bd.putString("type", title);
        ActivityUtil.next(QuestionActivity.this, ChatActivity.class, bd, 21);
        homeText.setText("");
        finish();
    }

    /**
     * Reuses the cached expert when there is one. Otherwise it GETs the expert list, picks one
     * with the fewest offline messages, caches and saves that choice, and opens the chat.
     */
    private void getDrChat() {
        if (CbbConfig.drImUser != null) {
            toCharIntent();
        } else {
            mDialog.show();
            String reqUrl = CbbConfig.BASE_URL + "/user/darenList";
            sPrint(reqUrl);
            HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

                @Override
                public void onSuccess(JSONObject response) {
                    int statusCode = response.optInt("statusCode", 0);
                    if (statusCode == 1) {

                        try {
                            JSONArray data = response.optJSONArray("data");
                            List<ImUser> temp = _mapper.readValue(
                                    data.toString(),
                                    new TypeReference<List<ImUser>>() {
                                    });
                            // 保留离线消息数最少的达人
                            List<ImUser> userList = new ArrayList<ImUser>();
                            // Keeps every user tied for the lowest offline count. Example: counts
                            // 3, 1, 1, 2 keep the first user, replace him with the second (1 < 3),
                            // add the third (tie), and skip the fourth (2 > 1), leaving two
                            // candidates.
                            for (int i = 0; i < temp.size(); i += 1) {
                                ImUser user = temp.get(i);
                                if (i == 0) {
                                    userList.add(user);
                                } else {
                                    // Offline counts arrive as strings and are parsed; each
                                    // comparison uses the first kept user as the current minimum.
                                    int tempCount = Integer.parseInt(user
                                            .getOfflineMsgCount());
                                    int userCount = Integer.parseInt(userList
                                            .get(0).getOfflineMsgCount());
                                    if (userCount == tempCount) {
                                        userList.add(user);
                                    } else if (userCount > tempCount) {
                                        userList.clear();
                                        userList.add(user);
                                    }
                                }
                            }
                            mDialog.dismiss();
                            if (userList.size() != 0) {
                                // count is the index of the last candidate, so 0 means exactly one
                                // candidate.
                                int count = userList.size() - 1;
                                if (count == 0) {
                                    // 只有一位候选达人
                                    CbbConfig.drImUser = userList.get(0);
                                } else {
                                    // Ties are broken by a uniform random pick among the kept
                                    // candidates.
                                    Random random = new Random();
                                    CbbConfig.drImUser = userList
                                            .get(random.nextInt(userList.size()));
                                }

                                // Saves the chosen expert's name, nickname, id and the current
                                // time, so the choice is kept in preferences as well as in
                                // CbbConfig.
                                preferencesManager.write("imUserName",
                                        CbbConfig.drImUser.getImUserName());
                                preferencesManager.write("imNickName",
                                        CbbConfig.drImUser.getImNickname());
                                preferencesManager.write("imUserId",
                                        CbbConfig.drImUser.getUserId());
                                preferencesManager.write("time",
                                        System.currentTimeMillis());
                                toCharIntent();
                            } else {
                                // An empty list from a successful response is reported the same
                                // way as a failed request.
                                toast("获取达人列表失败");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mDialog.dismiss();
                        toast("获取达人列表失败");
                    }
                }

                @Override
                public void onError(VolleyError ve) {
                    mDialog.dismiss();
                    toast("获取达人列表失败");
                }
            };
            // GET with an empty JSON body, tagged "getDaRenList".
            HttpUtil.newJsonRequest(QuestionActivity.this, Request.Method.GET, reqUrl,
                    new JSONObject(), onBack, "getDaRenList");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(broadCastReceiver);
    }

    /**
     * Inner class, so it can reach newMsgTip directly.
     */
    class MyMsgBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 根据标志显示或隐藏新消息提示
            int flag = intent.getIntExtra("flag", 0);
            // A missing flag defaults to 0 and hides the marker; values other than 0 and 1 leave
            // it unchanged.
            switch (flag){
                case 0:
                    newMsgTip.setVisibility(View.GONE);
                    break;
                case 1:
                    newMsgTip.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page start and end calls here and in onPause are balanced across the resume and
        // pause cycle.
        MobclickAgent.onPageStart("自助问题页面");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("自助问题页面");
        MobclickAgent.onPause(this);
    }

    @Override
    public void cancleRequest() {
        // Cancels queued requests tagged "getQAnswer"; the list and expert requests use other tags
        // and are not affected.
        CbbConfig.requestQueue.cancelAll("getQAnswer");
    }
}
