/*
 * Shows a paged list of broadcast messages from the server, and the list's pull gestures drive
 * further requests. onCreate builds the list and action bar, then calls getMessage. getMessage
 * builds a GET URL from the shared page cursor and the isRefresh flag. Its callback prepends the
 * returned items, replaces the cursor with the page object the server sent back, and updates the
 * loading, fault and badge state. onRefresh and onLoadMore only set isRefresh before calling
 * getMessage, so that flag decides whether the cursor and list are reset first.
 */
package com.pelvevia.android.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MessageAdapter;
import com.pelvevia.android.entity.BroadcastMsg;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.BadgeUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CbbListView;
import com.easemob.chat.EMChatManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements View.OnClickListener, CbbListView.IXListViewListener {

    private CbbListView listView;
    private MessageAdapter adapter;
    /**
     * Created once in initView and handed to the adapter; later code only clears it or inserts
     * into it, then calls notifyDataSetChanged.
     */
    private List<BroadcastMsg> messageListData = null;
    private BroadcastMsg msgObj;

    /**
     * When true, getMessage starts over with a zero cursor and an emptied list; when false it
     * continues from the current page cursor. onLoadMore sets it true and onRefresh sets it false.
     */
    private boolean isRefresh = true;

    /*page start*/
    private Page page;
    /**
     * Items requested per call, and also the threshold for more data: a response with fewer items,
     * e.g. 3 against 5, turns off the pull-refresh gesture.
     */
    private int pageSize = 5;

    /*page end*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initView();
        initActionBar();
        getMessage();
    }

    private void initView() {
        messageListData = new ArrayList<BroadcastMsg>();
        listView = (CbbListView) findViewById(R.id.message_list);

        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);

        listView.initEmptyView(this);
        listView.setEmptyOnClickListener(this);

        adapter = new MessageAdapter(this, messageListData);
        listView.setAdapter(adapter);
    }

    /*从服务器分页获取资讯列表*/
    private void getMessage() {
        listView.showLoadingView();

        String reqUrl = CbbConfig.BASE_URL + "/broadcastMsg/historyList";

        // The reset happens before the URL is built, so the request carries maxId=0 and minId=0,
        // and the old rows are already gone from the adapter while it runs.
        if (isRefresh) {
            page = new Page();
            page.setMaxId(0);
            page.setMinId(0);

            messageListData.clear();
            adapter.notifyDataSetChanged();
        }

        // direction is always 1; maxId and minId echo the last page object, e.g.
        // maxId=0&minId=0&pageSize=5 after a reset.
        String pageUrl = "direction=1&";
        pageUrl += "maxId=" + page.getMaxId() + "&";
        pageUrl += "minId=" + page.getMinId() + "&";
        pageUrl += "pageSize=" + pageSize;

        reqUrl += "?";
        // uId is only added for a logged-in user, so anonymous requests carry just the paging
        // parameters.
        if (CbbConfig.user != null) {
            reqUrl += "uId=" + CbbConfig.user.getUserId() + "&";
        }
        reqUrl += pageUrl;

        sPrint("Get msg list url:" + reqUrl);

        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
            @Override
            public void onSuccess(JSONObject response) {
                sPrint(response.toString());

                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    try {
                        int typeId = messageListData.size();

                        JSONObject data = response.optJSONObject("data");

                        JSONArray newData = data.optJSONArray("broadcastMsgList");

                        // A null array leaves the list untouched and only stops the loading view
                        // below; an empty array is shown as a server fault.
                        if (newData != null) {
                            if (newData.length() > 0) {
                                List<BroadcastMsg> temp = _mapper.readValue(newData.toString(),
                                        new TypeReference<List<BroadcastMsg>>() {
                                        });

                                // Each item is inserted at index 0, so the batch lands above the
                                // existing rows in reverse server order: returned [A, B, C] with
                                // existing [D] gives [C, B, A, D].
                                for (BroadcastMsg msg : temp) {
                                    messageListData.add(0, msg);
                                }

                                adapter.notifyDataSetChanged();
                                adapter.notifyDataSetInvalidated();

                                // After a reset the list jumps to its last row; otherwise the
                                // index equals the number of prepended items, which is where the
                                // previously first row now sits, e.g. 5 new items put the old top
                                // row at position 5.
                                if (isRefresh)
                                    listView.setSelection(adapter.getCount() - 1);
                                else
                                    listView.setSelection(temp.size());

                                // A successful non-empty load clears the stored unread-message
                                // counter.
                                preferencesManager.write("unReadMessage", 0);

                                if (temp.size() < pageSize)
                                    listView.setPullRefreshEnable(false);

                                // The server's page object replaces the cursor, so the next
                                // getMessage without a reset continues from these ids.
                                JSONObject pageObject = data.optJSONObject("page");
                                page = _mapper.readValue(pageObject.toString(), Page.class);

                                // The app badge shows the chat unread count when the chat
                                // connection is up, and 0 otherwise.
                                int unRead = 0;
                                if (EMChatManager.getInstance().isConnected())
                                    unRead = EMChatManager.getInstance().getUnreadMsgsCount();

                                BadgeUtil.getInstance(getApplicationContext()).sendBadgeNumber(unRead);

                                listView.stopLoadMore();
                                listView.stopRefresh();
                            } else {
                                listView.showServerFaultView();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Runs even when parsing threw IOException, so the loading view is dismissed
                    // after any status-1 reply.
                    listView.stopLoadingView();
                } else {
                    // A non-blank errorDesp is toasted and the list stays as it was; a missing or
                    // blank one falls back to the server fault view.
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                        listView.stopLoadingView();
                    } else {
                        listView.showServerFaultView();
                    }
                }
            }

            @Override
            public void onError(VolleyError ve) {
                // A networkResponse means the server answered with an error status, shown as a
                // server fault; without one, as with no connection or a timeout, the network fault
                // view is shown.
                if (ve.networkResponse != null)
                    listView.showServerFaultView();
                else
                    listView.showFaultView();
            }
        };

        HttpUtil.newJsonRequest(this, Request.Method.GET, reqUrl, new JSONObject(), onBack, "getMessageList");
    }

    @Override
    public void onEmptyClick() {
        // Retries only when CbbConfig.netStats reports a connection; otherwise the tap is ignored.
        if (CbbConfig.netStats) {
            getMessage();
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
        mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
        TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
        titleTexts.setVisibility(View.GONE);
        TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("每日资讯");
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.mainPicArea:
                intent = new Intent();
                intent.setClass(this, MessageContent.class);
                // The id goes as a String under msgId, which MessageContent reads with
                // getStringExtra.
                intent.putExtra("msgId", msgObj.getBroadcastMsgId() + "");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same page name as onPageEnd in onPause, so the start and end calls refer to one page.
        MobclickAgent.onPageStart("每日资讯页面");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("每日资讯页面");
        MobclickAgent.onPause(this);
    }

    @Override
    public void cancleRequest() {
        // Same tag as the request built in getMessage, so any list request still queued or running
        // is dropped.
        CbbConfig.requestQueue.cancelAll("getMessageList");
    }

    @Override
    public void onRefresh() {
        // Keeps the current cursor and list, so the next page is prepended above the rows already
        // shown.
        isRefresh = false;
        getMessage();
    }

    @Override
    public void onLoadMore() {
        // Resets the cursor and clears the list before requesting from the start again.
        isRefresh = true;
        getMessage();
    }

    @Override
    public void onClickItem(int itemId) {

    }

}
