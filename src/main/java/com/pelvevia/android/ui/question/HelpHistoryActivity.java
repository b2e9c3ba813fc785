/*
 * Shows the logged-in user's help-request history as a list with pull-to-refresh and load-more.
 * `getListdata` builds a POST body containing user id, paging ids and a limit of 10. Two flags,
 * `isRefresh` and `loadMoreMsg`, choose both the request shape and how the response is merged. The
 * first load replaces the adapter's data. A refresh or load-more instead keeps only messages whose
 * ids are not already shown, sorts them by id and prepends or appends them. The list callbacks
 * `onRefresh`, `onLoadMore` and `onEmptyClick` set the flags and then call `getListdata`; a
 * successful response clears them again.
 */
package com.pelvevia.android.ui.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.SelfHelpAdapter;
import com.pelvevia.android.entity.Message;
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
 * 随心问-疑问解答-求助历史
 */
public class HelpHistoryActivity extends BaseActivity implements CbbListView.IXListViewListener {
    private boolean isRefresh = false;
    /**
     * `newInstance` fills this field on its first call and returns the same object on every later
     * call.
     */
    public static HelpHistoryActivity fragment = null;
    private SelfHelpAdapter helpAdapter;
    private CbbListView listView;
    /**
     * Holds the most recently parsed response page. On the first load it also becomes the
     * adapter's list.
     */
    private List<Message> dataList;
    /**
     * Paging ids from the last response; only the refresh request sends them back.
     */
    private Page page;
    /**
     * Together with `isRefresh`, this flag picks the branch in `getListdata` and in its callback.
     * `loadMoreMsg` is checked first, so it wins if both are set.
     */
    private boolean loadMoreMsg = false;

    /**
     * 创建一个不带参数的实例
     */
    public static HelpHistoryActivity newInstance() {
        if (fragment == null) {
            fragment = new HelpHistoryActivity();
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_selfhelp);
        intActionBar();
        initView();
    }

    public void intActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
        View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
        getSupportActionBar().setCustomView(mainActionBarView);

        mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
        mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);

        TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("求助历史");
    }

    private void initView() {
        listView = (CbbListView) findViewById(R.id.selfhelp_list);
        listView.setXListViewListener(this);
        // Load-more starts disabled and pull-to-refresh enabled.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.initEmptyView(this);
        listView.setEmptyOnClickListener(this);
        dataList = new ArrayList<>();
        helpAdapter = new SelfHelpAdapter(this, dataList);
        listView.setAdapter(helpAdapter);
        getListdata();
    }

    /**
     * Rebuilds the adapter around the current `dataList`, which resets the list's content and
     * scroll state.
     */
    private void showList() {
        helpAdapter = new SelfHelpAdapter(this, dataList);
        listView.setAdapter(helpAdapter);
    }

    /**
     * 获取上拉下拉各自的数据
     */
    private void getListdata() {
        // Requires `CbbConfig.user` to be non-null; `HelpActivity` only opens this screen when a
        // user is logged in.
        String reqUrl = CbbConfig.BASE_URL + "/msgInfo/list";
        JSONObject param = new JSONObject();
        JSONObject pageObj = new JSONObject();
        try {
            //判断是上拉还是下拉
            if (loadMoreMsg) {
                // The load-more path and the first-load path bail out to the fault view without
                // sending when `netStats` is false. The refresh path sends regardless.
                if (!CbbConfig.netStats) {
                    listView.showFaultView();
                    return;
                }
                //上拉查询更多信息
                pageObj.put("direction", 1);
                pageObj.put("maxId", 0);
                pageObj.put("minId", 0);
            } else if (isRefresh) {
                //重新查询最新开始
                pageObj.put("direction", 1);
                // Only a refresh sends the stored page ids, falling back to 0 before any page has
                // been received.
                pageObj.put("maxId", page != null ? page.getMaxId() : 0);
                pageObj.put("minId", page != null ? page.getMinId() : 0);
            } else {
                if (!CbbConfig.netStats) {
                    listView.showFaultView();
                    return;
                }
                pageObj.put("direction", 1);
                pageObj.put("maxId", 0);
                pageObj.put("minId", 0);
            }
            param.put("userId", CbbConfig.user.getUserId());
            param.put("page", pageObj);
            // The limit of 10 matches the `< 10` checks that disable further paging once a short
            // batch arrives.
            param.put("limit", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sPrint(reqUrl);
        sPrint(param.toString());
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    JSONObject data = response.optJSONObject("data");
                    JSONObject pageObject = data.optJSONObject("page");
                    JSONArray recordListObj = data.optJSONArray("msgInfos");
                    try {
                        // A missing `page` or `msgInfos` field makes this throw. The empty catch
                        // below then skips the merge and the flag reset, but the loading view is
                        // still stopped.
                        page = _mapper.readValue(pageObject.toString(), Page.class);
                        dataList = _mapper.readValue(recordListObj.toString(), new TypeReference<List<Message>>() {
                        });
                        if (loadMoreMsg) {
                            handleOnGetRecordBack(1);
                        } else if (isRefresh) {
                            handleOnGetRecordBack(0);
                        } else {
                            // First load: an empty result leaves the adapter untouched. Otherwise
                            // the sorted list replaces the adapter data and the view scrolls to
                            // its last row.
                            if (dataList.size() > 0) {
                                dataList = sort(dataList);
                                helpAdapter.setDataList(dataList);
                                //返回数据, 刷新视图
                                helpAdapter.notifyDataSetInvalidated();
                                helpAdapter.notifyDataSetChanged();
                                //滚到Xlistview中现有数据的底部
                                listView.setSelection(helpAdapter.getCount() - 1);
                                // Fewer than 10 items means there is no further page.
                                if (dataList.size() < 10) {
                                    listView.setPullLoadEnable(false);
                                }
                            }
                        }
                        // Clears whichever flag drove this request and ends the matching list
                        // animation; refresh also records the refresh time.
                        if (loadMoreMsg) {
                            loadMoreMsg = false;
                            listView.stopLoadMore();
                        } else if (isRefresh) {
                            isRefresh = false;
                            listView.setRefreshTime(Utility.getStringDate());
                            listView.stopRefresh();
                        }
                    } catch (Exception e) {
                    }
                    listView.stopLoadingView();
                } else {
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                        listView.stopLoadingView();
                    } else {
                        // With a blank error message, a refresh shows the server-fault view and
                        // any other request marks load-more as failed.
                        if (isRefresh) {
                            listView.showServerFaultView();
                        } else {
                            listView.setLoadMoreFault();
                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError ve) {
                // A server reply with an error status always shows the server-fault view. With no
                // reply, the fault shown depends on whether a refresh was running.
                if (ve.networkResponse != null) {
                    listView.showServerFaultView();
                } else if (isRefresh) {
                    listView.showFaultView();
                } else {
                    listView.setLoadMoreFault();
                }
            }
        };
        HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, param, onBack, "getSelfHelp");
    }

    /**
     * `flag` 0 means prepend (refresh) and 1 means append (load-more). Only messages whose id is
     * absent from the adapter's current list are added. For example, if ids 1 and 2 are shown and
     * the response holds 2 and 3, only 3 is added.
     */
    private void handleOnGetRecordBack(int flag) {
        List<Message> temp = new ArrayList<>(); // 临时存放本次请求返回的列表
        try {
            temp.addAll(dataList);
            List<Message> tp = new ArrayList<>(); // 该列表只用来存放临时新加的列表
            List<Message> curList = helpAdapter.getDataList(); // 得到适配器中原有的列表（上一次列表）
            // 遍历当前列表和新加数据的列表 去重
            for (int i = 0; i < temp.size(); i++) {
                boolean exist = false;
                Message u = temp.get(i);
                for (int j = 0; j < curList.size(); j++) {
                    Message umr = curList.get(j);
                    // Duplicates are detected by message id alone.
                    if (u.getMsgInfoId() == umr.getMsgInfoId()) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    tp.add(u);
                }
            }
            // When every returned item is already shown, the adapter and scroll position are left
            // unchanged.
            if (tp.size() > 0) {
                tp = sort(tp);
                if (flag == 0) {//下拉刷新
                    helpAdapter.addRecord(0, tp);
                } else if (flag == 1) {
                    helpAdapter.addRecord(tp);
                }
                helpAdapter.notifyDataSetInvalidated();
                helpAdapter.notifyDataSetChanged();
                if (flag == 0) {
                    // After prepending, this scrolls to the last of the new rows, which sits just
                    // above the earlier content.
                    listView.setSelection(tp.size() - 1);
                    // A short batch switches off whichever paging direction produced it.
                    if (tp.size() < 10)
                        listView.setPullRefreshEnable(false);
                } else if (flag == 1) {
                    listView.setSelection(helpAdapter.getCount() - 1);
                    if (tp.size() < 10)
                        listView.setPullLoadEnable(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 排序
    private List<Message> sort(List<Message> tempList) {
        for (int i = tempList.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (tempList.get(j + 1).getMsgInfoId() < tempList.get(j).getMsgInfoId()) {
                    Message temp = tempList.get(j);
                    tempList.set(j, tempList.get(j + 1));
                    tempList.set(j + 1, temp);
                }
            }
        }
        return tempList;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("求助历史页面");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("求助历史页面");
        MobclickAgent.onResume(this);
    }

    //XListView
    @Override
    public void onRefresh() {
        // Clears the load-more state first so that the callback takes the refresh branch.
        loadMoreMsg = false;
        listView.stopLoadMore();
        isRefresh = true;
        getListdata();
    }

    @Override
    public void onLoadMore() {
        // Clears the refresh state first so that the callback takes the load-more branch.
        isRefresh = false;
        listView.stopRefresh();
        loadMoreMsg = true;
        getListdata();
    }

    @Override
    public void onEmptyClick() {
        if (CbbConfig.netStats) {
            // Retries as a refresh, which means stored page ids are sent if a page was loaded
            // earlier.
            isRefresh = true;
            getListdata();
        }
    }

    @Override
    public void onClickItem(int position) {
    }

    @Override
    public void cancleRequest() {
        // Drops any pending history request that carries the tag passed to `newJsonRequest` in
        // `getListdata`.
        CbbConfig.requestQueue.cancelAll("getSelfHelp");
    }
}
