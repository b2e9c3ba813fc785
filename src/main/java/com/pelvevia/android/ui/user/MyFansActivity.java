/*
 * Shows one paged list that is either the user's followers or the users they follow, picked once
 * from the "isFans" intent extra, and lets each row be followed or unfollowed. Pull-to-refresh,
 * load-more and the empty-view click all set isRefresh and call getListdata. On a refresh,
 * getListdata resets the Page cursor and clears the list; it then posts the cursor to the matching
 * list endpoint and appends the decoded rows to listData. addAttention posts a follow or unfollow
 * for one row and flips that row's flag on success. onActivityResult copies back the follow state
 * from the profile screen opened for a row.
 */
package com.pelvevia.android.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MyFansAdapter;
import com.pelvevia.android.entity.Fans;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the list's pull listener and as the adapter's row-click callback, so each user
 * action on this screen ends in one of the methods below.
 */
public class MyFansActivity extends BaseActivity implements CbbListView.IXListViewListener,
        MyFansAdapter.MyFansListClick {

    private CbbListView listView;
    private MyFansAdapter adapter;
    /**
     * After the first load this list is cleared and appended to in place rather than reassigned,
     * with notifyDataSetChanged called after each change.
     */
    private List<Fans> listData;
    /**
     * Paging cursor: reset on a refresh to direction 1 with maxId and minId 0, then replaced by
     * the page object each successful response returns, so the next load-more continues from
     * there.
     */
    private Page page;
    /**
     * Besides the endpoint and title, this picks which id identifies the other user (fromUserId on
     * a follower row, toUserId on a followed row) and which row flag holds the follow state (each
     * or attention).
     */
    private boolean isFans = false;//是否是粉丝页面  true：粉丝  false：关注
    /**
     * True for the first load, pull-to-refresh and empty-view retry, false for load-more;
     * getListdata uses it to decide whether to reset the cursor and list, and the callbacks use it
     * to choose a full fault view over a load-more fault footer.
     */
    private boolean isRefresh = false;
    /**
     * Remembers the row opened in UserInfoActivity so onActivityResult can set that row's flag;
     * it is only valid while listData keeps the same order.
     */
    private int thisPosition;//当前点击的item的position

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfans);

        // Read before initActionBar runs, because the title it sets depends on this flag.
        isFans = getIntent().getBooleanExtra("isFans", false);

        initActionBar();
        initView();
        listView.showLoadingView();
        // Marks the first load as a refresh so getListdata builds the cursor and the list before
        // posting.
        isRefresh = true;
        getListdata();
    }

    // 初始化对象
    private void initView() {
        listView = (CbbListView) findViewById(R.id.fans_list);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        // 初始化空白页面
        listView.initEmptyView(this);
        listView.setEmptyOnClickListener(this);
    }

    private void showList() {
        listData = new ArrayList<Fans>();
        // The adapter is given isFans and this activity as its click callback, which delivers row
        // and button taps to onFansItemClick.
        adapter = new MyFansAdapter(getApplicationContext(), listData, isFans);
        adapter.setListClick(this);
        listView.setAdapter(adapter);
    }

    // 获取关注/粉丝列表
    private void getListdata() {

        // A refresh, or the very first call while page is still null, starts from scratch;
        // load-more skips this block and reuses the cursor that the last response left in page.
        if (page == null || isRefresh) {
            // When offline on a refresh, the fault view is shown and nothing is sent, so the
            // current list and cursor stay as they were.
            if (!netWorkStates) {// 网络连接错误
                listView.showFaultView();
                return;
            }

            // Direction 1 with both ids 0 is the start-of-list cursor; the success handler treats
            // both ids still being 0 as the first page.
            page = new Page();
            page.setDirection(1);
            page.setMaxId(0);
            page.setMinId(0);

            if (listData == null) {
                listData = new ArrayList<Fans>();
                showList();
            } else {
                listData.clear();
                adapter.notifyDataSetChanged();
            }
            // Cancels any list request still pending under the same tag, so a late reply for an
            // older cursor is not delivered into the list that was just cleared.
            CbbConfig.requestQueue.cancelAll("getFans/attention");
        }

        String reqUrl = CbbConfig.BASE_URL + "/fans/attentionList";//关注列表

        if (isFans) {
            reqUrl = CbbConfig.BASE_URL + "/fans/fansList";//粉丝列表
        }

        JSONObject param = new JSONObject();
        JSONObject pageObj = new JSONObject();
        try {
            pageObj.put("direction", page.getDirection());
            pageObj.put("maxId", page.getMaxId());
            pageObj.put("minId", page.getMinId());
            param.put("page", pageObj);
            // Page size 10; the success handler compares the returned row count with this same 10
            // to tell whether more pages may follow.
            param.put("limit", 10);
            if (CbbConfig.user != null) {
                param.put("fromUserId", CbbConfig.user.getUserId());
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        sPrint(reqUrl);
        sPrint(param.toString());

        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {// 回调方法

            @Override
            public void onSuccess(JSONObject response) {
                // A missing statusCode reads as 0, so only an explicit 1 counts as success.
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) { // 获取成功
                    try {
                        JSONObject data = response.optJSONObject("data");
                        JSONArray array = data.optJSONArray("fansUserVos");

                        // Rows are decoded with the activity's Jackson mapper and appended, so a
                        // load-more adds below the rows already shown.
                        List<Fans> tempTop = _mapper.readValue(array.toString(), new TypeReference<List<Fans>>() {
                        });

                        listData.addAll(tempTop);
                        JSONObject pageObject = data.optJSONObject("page");

                        // Fewer than 10 rows means the last page: load-more is turned off, and the
                        // done footer is shown only when the request cursor was not the first
                        // page. Example: a first page of 4 rows disables load-more silently; a
                        // third page of 4 rows also shows the footer.
                        if (array.length() < 10) {
                            listView.setPullLoadEnable(false);
                            if (page.getMinId() != 0 || page.getMaxId() != 0) {
                                listView.setLoadMoreDone();
                            }
                        } else {
                            listView.setPullLoadEnable(true);
                            listView.stopLoadMore();
                        }

                        // The returned page becomes the cursor for the next load-more; it is read
                        // only after the check above, which still needs the request cursor.
                        page = _mapper.readValue(pageObject.toString(), Page.class);
                        adapter.notifyDataSetChanged();
                        listView.stopRefresh();
                        listView.setRefreshTime(Utility.getStringDate());

                    } catch (Exception e) {
                    }

                    // Runs whether or not decoding succeeded, so the loading view never stays up
                    // after a status-1 reply.
                    listView.stopLoadingView();
                } else {// 返回失败
                    // A non-blank errorDesp is shown as a toast; a blank one falls back to the
                    // server fault view on a refresh or to the load-more fault footer otherwise.
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                        listView.stopLoadingView();
                    } else {
                        if (isRefresh) {
                            listView.showServerFaultView();
                        } else {
                            listView.setLoadMoreFault();
                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError ve) {// 网络错误
                // A response object means the server answered with an error status; no response
                // means the request never got an answer, shown as a full fault view or a load-more
                // footer depending on isRefresh.
                if (ve.networkResponse != null) {
                    // 服务器处理错误
                    listView.showServerFaultView();
                } else {
                    if (isRefresh) {
                        listView.showFaultView();
                    } else {
                        listView.setLoadMoreFault();
                    }
                }
            }
        };

        // The tag getFans/attention is the one that the refresh path and cancleRequest cancel.
        HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "getFans/attention");

    }

    /**
     * 设置action bar
     */
    private void initActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
        LayoutInflater inflator = LayoutInflater.from(this);
        View mainActionBarView = inflator.inflate(R.layout.main_action_bar, null);
        getSupportActionBar().setCustomView(mainActionBarView);

        mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
        mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
        TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
        titleTexts.setVisibility(View.GONE);

        TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);
        if (isFans) {
            titleText.setText("我的粉丝");
        } else {
            titleText.setText("我的关注");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFans) {
            MobclickAgent.onPageStart("我的粉丝页面");
        } else {
            MobclickAgent.onPageStart("我的关注页面");
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFans) {
            MobclickAgent.onPageEnd("我的粉丝页面");
        } else {
            MobclickAgent.onPageEnd("我的关注页面");
        }
        MobclickAgent.onPause(this);
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        isRefresh = true;
        getListdata();
    }

    // 上拉加载更多
    @Override
    public void onLoadMore() {
        isRefresh = false;
        getListdata();
    }

    // 空白页面点击时相应的操作
    @Override
    public void onEmptyClick() {
        if (netWorkStates) {
            listView.showLoadingView();
            isRefresh = true;
            getListdata();
        }
    }

    // 普通的IXListView被点击
    @Override
    public void onClickItem(int position) {

    }

    //关注/取消关注 接口
    private void addAttention(final boolean isAdd, final int position) {
        // isAdd is the row's current follow flag: true means already following, so the defriending
        // endpoint unfollows, while false uses the attention endpoint to follow. The dialog shown
        // here is dismissed in both callbacks.
        mDialog.show();
        //添加关注/取消关注 接口
        String reqUrl = CbbConfig.BASE_URL + "/fans/attention";
        if (isAdd) {
            reqUrl = CbbConfig.BASE_URL + "/fans/defriending";// 取消关注
        }

        JSONObject param = new JSONObject();

        try {
            // The other user's id is in fromUserId on a follower row and in toUserId on a followed
            // row.
            if (isFans) {
                param.put("toUserId", listData.get(position).getFromUserId());
            } else {
                param.put("toUserId", listData.get(position).getToUserId());
            }
            param.put("fromUserId", CbbConfig.user.getUserId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        sPrint(reqUrl);
        sPrint(param.toString());

        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {// 回调方法

            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) { // 操作成功
                    if (isFans) {
                        // The flag becomes the opposite of isAdd; for example, tapping a followed
                        // row (isAdd true) unfollows and sets the flag to false.
                        listData.get(position).setEach(isAdd ? false : true);
                    } else {
                        listData.get(position).setAttention(isAdd ? false : true);
                    }
                    adapter.notifyDataSetChanged();
                    if (isAdd) {
                        toast("取消关注成功");
                    } else {
                        toast("关注成功");
                    }
                } else {// 返回失败
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                    } else {
                        toast("网络错误");
                    }
                }
                mDialog.dismiss();
            }

            @Override
            public void onError(VolleyError ve) {// 网络错误
                // A network failure only closes the dialog; the row flag keeps its old value and
                // no toast is shown.
                mDialog.dismiss();
            }
        };

        // This uses its own tag, so a list refresh or cancleRequest does not cancel a follow
        // change.
        HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "addFans/attention");
    }

    @Override
    public void onFansItemClick(int position, View view) {
        // A tap on the follow button toggles the follow state; a tap on any other view id opens
        // that user's profile.
        switch (view.getId()) {
            case R.id.fans_itemBtn://关注or取消关注
                if (isFans) {
                    // Passes the row's current flag as isAdd, so addAttention unfollows when it is
                    // true and follows when it is false.
                    addAttention(listData.get(position).isEach(), position);
                } else {
                    addAttention(listData.get(position).isAttention(), position);
                }
                break;
            default:
                Intent intent = new Intent();
                intent.setClass(this, UserInfoActivity.class);
                if (isFans) {
                    intent.putExtra("userId", listData.get(position).getFromUserId());
                } else {
                    intent.putExtra("userId", listData.get(position).getToUserId());
                }
                // thisPosition is stored so that onActivityResult can find the row the profile
                // screen was opened for.
                startActivityForResult(intent, 10001);
                thisPosition = position;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This switches on resultCode, not requestCode, so any activity returning result 10001
        // sets the remembered row.
        switch (resultCode) {
            case 10001:
                // The flag is set to the follow state UserInfoActivity returns.
                if (isFans) {
                    // A missing isAttention extra reads as false.
                    listData.get(thisPosition).setEach(data.getBooleanExtra("isAttention", false));
                } else {
                    listData.get(thisPosition).setAttention(data.getBooleanExtra("isAttention", false));
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void cancleRequest() {
        // Cancels only list loads; follow and unfollow requests use a different tag.
        CbbConfig.requestQueue.cancelAll("getFans/attention");
    }
}
