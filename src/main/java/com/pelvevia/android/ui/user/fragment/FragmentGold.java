/*
 * Shows the user's coin balance, a list of coin records with pull-to-refresh and load-more, and
 * the latest notice in a popup. onCreateView sets the header and binds the list, then fires two
 * independent requests: intNotice asks for one notice and initMyGold asks for the first page of
 * records. Refresh and load-more both call initMyGold, which uses isRefresh to choose between
 * resetting the list, adapter and Page and continuing from the Page the server last returned. Both
 * requests show the base fragment's progress dialog and dismiss it when their response or error
 * arrives.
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
import com.pelvevia.android.adapter.MyGoldAdapter;
import com.pelvevia.android.entity.Gold;
import com.pelvevia.android.entity.GoldNotice;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGold extends BaseFragment implements CbbListView.IXListViewListener {

    private CbbListView listView;
    private MyGoldAdapter adapter;
    /**
     * Rows shown by the adapter; the reset path of initMyGold creates a new list and a new adapter
     * together.
     */
    private List<Gold> dataList;
    /**
     * Record cursor: null until the first load, then replaced by the page from each successful
     * response.
     */
    private Page page;
    /**
     * Cursor for the notice request; it is rebuilt at zero each time, so every notice request asks
     * for the same first page.
     */
    private Page topPage;
    private boolean isRefresh;
    private View contenView;
    /**
     * Records requested per page; it is also the threshold that decides whether load-more stays
     * enabled.
     */
    private int limit = 10;
    /**
     * One notice per request; only the first one returned is shown.
     */
    private int topLimit = 1;

    public static FragmentGold newInstance() {
        FragmentGold fragment = new FragmentGold();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contenView = inflater.inflate(R.layout.fragment_gold, null);
        // Set before initMyGold so the first call takes its reset path; page is also null at that
        // point, which triggers the reset on its own.
        isRefresh = true;
        intActionBar();
        initView();
        intNotice();
        initMyGold();
        return contenView;
    }

    public void intActionBar() {
        View view = getSherlockActivity().getSupportActionBar()
                .getCustomView();
        ((TextView) view.findViewById(R.id.title_text))
                .setText("攒包币");
        view.findViewById(R.id.title_textsRight).setVisibility(View.GONE);
        view.findViewById(R.id.home_messageTip).setVisibility(View.GONE);
    }

    private void initView() {
        ((TextView) contenView.findViewById(R.id.gold_score)).setText("已攒得:"
                + CbbConfig.score + "包币");
        listView = (CbbListView) contenView.findViewById(R.id.gold_list);
        listView.setXListViewListener(this);
        // Load-more stays off until a response holds a full page of records.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
    }

    /**
     * Fetches a single notice and, if one comes back, shows its title and content in a dialog.
     */
    private void intNotice() {
        mDialog.show();
        topPage = new Page();
        topPage.setDirection(0);
        topPage.setMaxId(0);
        topPage.setMinId(0);
        String reqUrl = CbbConfig.BASE_URL + "/notice/list";
        JSONObject param = new JSONObject();
        JSONObject pageObj = new JSONObject();
        try {
            pageObj.put("direction", topPage.getDirection());
            pageObj.put("maxId", topPage.getMaxId());
            pageObj.put("minId", topPage.getMinId());
            param.put("limit", topLimit);
            param.put("page", pageObj);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    try {
                        JSONArray list = response.optJSONObject("data")
                                .optJSONArray("list");
                        List<GoldNotice> temp = _mapper.readValue(
                                list.toString(),
                                new TypeReference<List<GoldNotice>>() {
                                });
                        // Show the latest notice in a dialog
                        if (temp != null && temp.size() != 0 && getActivity() != null) {
                            new CustomDialog.Builder(getActivity())
                                    .setPositiveButton(
                                            "我知道了",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            })
                                    .setMessage(
                                            temp.get(0).getTitle() + "\n\n"
                                                    + temp.get(0).getContent())
                                    .create().show();
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                    } else {
                        toast("网络连接失败");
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
        HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, param, onBack, "notice_list");

    }

    /**
     * Creates a new adapter over the current dataList and attaches it. It must run after dataList
     * is reassigned so that the adapter and the callbacks work on the same list.
     */
    private void showBBS() {
        adapter = new MyGoldAdapter(getActivity(), dataList);
        listView.setAdapter(adapter);
    }

    private void initMyGold() {
        mDialog.show();
        // Reset path: a fresh list and adapter, a Page with direction 1 and zero ids, and
        // cancellation of outstanding GoldList requests so a stale response cannot append into the
        // new list.
        if (page == null || isRefresh) {
            dataList = new ArrayList<Gold>();
            page = new Page();
            page.setDirection(1);
            page.setMaxId(0);
            page.setMinId(0);
            showBBS();
            CbbConfig.requestQueue.cancelAll("GoldList");
        }
        String reqUrl = CbbConfig.BASE_URL + "/gold/list";
        JSONObject object = new JSONObject();
        JSONObject pageObj = new JSONObject();
        try {
            pageObj.put("direction", page.getDirection());
            pageObj.put("maxId", page.getMaxId());
            pageObj.put("minId", page.getMinId());
            object.put("page", pageObj);
            object.put("limit", limit);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        sPrint(object.toString());

        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        JSONArray bbsArray = data.optJSONArray("list");
                        List<Gold> temp = _mapper.readValue(
                                bbsArray.toString(),
                                new TypeReference<List<Gold>>() {
                                });
                        // Records are appended. On load-more each page extends the list, and a
                        // refresh starts from the empty list made in the reset path.
                        dataList.addAll(temp);

                        JSONObject pageObject = data.optJSONObject("page");
                        // The returned page becomes the cursor that the next load-more sends.
                        page = _mapper.readValue(pageObject.toString(),
                                Page.class);
                        // With limit 10, for example, six returned records turn load-more off and
                        // ten keep it on.
                        if (temp.size() < limit) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                        adapter.notifyDataSetChanged();
                        listView.stopLoadMore();
                        listView.stopRefresh();
                        listView.setRefreshTime(Utility.getStringDate());
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    String errMsg = response.optString("errorDesp", "");
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                    } else {
                        toast("网络连接失败");
                    }
                }
                // Both list animations are stopped again outside the try, so they end even when
                // parsing threw or the status was not success.
                listView.stopLoadMore();
                listView.stopRefresh();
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
        HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, object, onBack, "GoldList");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("攒金币页面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing reloads here; records load in onCreateView and afterwards only on pull gestures.
        MobclickAgent.onPageStart("攒金币页面");

    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        initMyGold();
    }

    @Override
    public void onLoadMore() {
        // Keeps the list and page, so the request continues from the server's last cursor.
        isRefresh = false;
        initMyGold();
    }

    @Override
    public void onClickItem(int position) {

    }

}
