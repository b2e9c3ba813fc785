/*
 * Shows the signed-in user's saved items in a pull-to-refresh list and lets the user delete one
 * after confirming in a dialog. Every resume and every pull-down goes through initData with
 * isRefresh set. That path swaps in a fresh list, adapter and zeroed Page before posting to the
 * collect-list endpoint, while pull-up load-more reuses the Page the server last returned as its
 * cursor. The list callback appends into collectList and switches between the list and an
 * empty-state view, and doDelete posts a removal and drops the row only on a success status. Both
 * requests show the base fragment's progress dialog before sending and dismiss it in each
 * callback.
 */
package com.pelvevia.android.ui.user.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.CollectAdapter;
import com.pelvevia.android.entity.Collect;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomDialog;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCollect extends BaseFragment implements
        CollectAdapter.ItemClickListener, View.OnClickListener, CbbListView.IXListViewListener {

    private CbbListView listView;
    private CollectAdapter adapter;
    /**
     * Backing list shared with the adapter; it is replaced on each refresh, and the callbacks read
     * this field, so they append to whichever list is current.
     */
    private List<Collect> collectList;
    /**
     * Cursor for the next list request; it is zeroed on refresh and otherwise overwritten by the
     * page object from each successful response.
     */
    private Page page;
    /**
     * True selects the reset path in initData; it starts true, and onResume, onRefresh and
     * onLoadMore each set it before loading.
     */
    private boolean isRefresh = true;
    /**
     * Root view inflated in onCreateView, kept so the response callback can find the empty-state
     * view.
     */
    private View contenView;

    public static FragmentCollect newInstance() {
        FragmentCollect fragment = new FragmentCollect();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the action bar and list are set up here, but data loading
        // waits for onResume.
        contenView = inflater.inflate(R.layout.fragment_collect, null);
        intActionBar();
        initView();
        return contenView;
    }

    private void initView() {
        listView = (CbbListView) contenView.findViewById(R.id.collect_list);
        collectList = new ArrayList<Collect>();
        adapter = new CollectAdapter(getActivity(), collectList);
        adapter.setCickListener(this);
        listView.setAdapter(adapter);
        // Load-more stays off until a response returns a full page, so onLoadMore cannot run
        // before page has been set by a refresh.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
    }

    /**
     * Reuses the activity's custom action bar view, setting the title text and hiding the
     * right-hand text and the message tip.
     */
    public void intActionBar() {
        View view = getSherlockActivity().getSupportActionBar()
                .getCustomView();
        ((TextView) view.findViewById(R.id.title_text))
                .setText("我的收藏");
        view.findViewById(R.id.title_textsRight).setVisibility(View.GONE);
        view.findViewById(R.id.home_messageTip).setVisibility(View.GONE);
    }

    /**
     * Sends one list request. On refresh it first rebuilds the list, adapter and Page and cancels
     * outstanding requests tagged getCollect, so a stale response cannot append into the new list.
     * On load-more it keeps the current list and sends the Page the server last returned.
     */
    private void initData() {
        mDialog.show();
        if (isRefresh) {
            collectList = new ArrayList<Collect>();
            adapter = new CollectAdapter(getActivity(), collectList);
            adapter.setCickListener(this);
            listView.setAdapter(adapter);
            page = new Page();
            // All three cursor fields start at zero for a first page.
            page.setDirection(0);
            page.setMaxId(0);
            page.setMinId(0);
            CbbConfig.requestQueue.cancelAll("getCollect");
        }
        String reqUrl = CbbConfig.BASE_URL + "/userCollect/list";
        JSONObject object = new JSONObject();
        JSONObject pageObject = new JSONObject();
        try {
            pageObject.put("direction", page.getDirection());
            pageObject.put("maxId", page.getMaxId());
            pageObject.put("minId", page.getMinId());
            // CbbConfig.user must already be set, because its user id is sent with every request.
            object.put("userId", CbbConfig.user.getUserId());
            object.put("page", pageObject);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                sPrint(response.toString());
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        // The returned page replaces the cursor, so the next load-more continues
                        // from where this response ended.
                        page = _mapper.readValue(
                                data.optJSONObject("page").toString(),
                                Page.class);
                        // A missing userCollectList leaves the list unchanged, but the adapter and
                        // the empty-state view are still updated below.
                        if (data.optJSONArray("userCollectList") != null) {
                            List<Collect> temp = _mapper
                                    .readValue(data.optJSONArray(
                                            "userCollectList").toString(),
                                            new TypeReference<List<Collect>>() {
                                            });
                            // A short page means no more data. With a page size of 10, for
                            // example, a response of 7 items turns pull-up loading off, while 10
                            // items keeps it on.
                            if (temp.size() < CbbConfig.pageSize) {
                                listView.setPullLoadEnable(false);
                            } else {
                                listView.setPullLoadEnable(true);
                            }
                            collectList.addAll(temp);
                        }
                        adapter.notifyDataSetChanged();
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        listView.setRefreshTime(Utility.getStringDate());
                        // When no items are held after this response, the list is hidden and the
                        // mycollect_detail view is shown instead.
                        if (collectList.size() == 0) {
                            listView.setVisibility(View.GONE);
                            contenView.findViewById(R.id.mycollect_detail)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            contenView.findViewById(R.id.mycollect_detail)
                                    .setVisibility(View.GONE);
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-success status shows the server's errorDesp when it has non-blank
                    // text, and otherwise a fixed failure message.
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                    } else {
                        toast("获取收藏列表失败");
                    }
                    listView.stopLoadMore();
                    listView.stopRefresh();
                }
                mDialog.dismiss();
            }

            @Override
            public void onError() {
                toast("网络连接失败");
                listView.stopLoadMore();
                listView.stopRefresh();
                mDialog.dismiss();
            }
        };
        // getCollect is the tag that the refresh path cancels.
        HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, object, onBack, "getCollect");

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的收藏页面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the first page, so returning to this screen discards any pages
        // added by load-more.
        isRefresh = true;
        initData();
        MobclickAgent.onPageStart("我的收藏页面");
    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        initData();
    }

    @Override
    public void onLoadMore() {
        isRefresh = false;
        initData();
    }

    @Override
    public void onClickItem(int position) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Removes one saved item on the server and, after a success status, from the local list. The
     * element is captured before the request, so the removal goes by object rather than index, and
     * a list that shifts or is replaced during the request does not lose a different row.
     */
    private void doDelete(final int position){
        mDialog.show();
        String reqUrl = CbbConfig.BASE_URL + "/userCollect/remove";
        final Collect item = collectList.get(position);
        JSONObject object = new JSONObject();
        try {
            object.put("userId", CbbConfig.user.getUserId());
            object.put("collectId", collectList.get(position).getCollectId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        sPrint(object.toString());
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
            
            @Override
            public void onSuccess(JSONObject response) {
                sPrint(response.toString());
                int statusCode = response.optInt("statusCode", 0);
                if(statusCode == 1){
                    toast("操作成功");
                    collectList.remove(item);
                    adapter.notifyDataSetChanged();
                }else{
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                    } else {
                        toast("操作失败");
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
        // The tag collectMessage is not cancelled by the refresh path, so a delete response can
        // still arrive and be applied after a refresh.
        HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, object, onBack, "collectMessage");
    }

    /**
     * Called by the adapter for a row's action. The confirming button is the one wired as the
     * negative button, and only that button calls doDelete.
     */
    @Override
    public void onMyCick(final int position) {
        new CustomDialog.Builder(getActivity())
                .setMessage("删除收藏")
                .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doDelete(position);
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

}
