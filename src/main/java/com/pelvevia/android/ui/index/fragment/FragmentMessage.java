/*
 * Loads broadcast messages page by page from /broadcastMsg/list into a pull-to-refresh list, and
 * the newest message of a fresh load also fills a swipeable header carousel. onRefresh,
 * onEmptyClick and onLoadMore set isRefresh and then call getMessage. isRefresh decides whether
 * the paging cursor restarts and the list is replaced, or whether the new page is added to the
 * end. After each successful answer, the server's page object becomes the cursor for the next
 * load. Requests carry the tag getMessageList, which onDestroy cancels.
 */
package com.pelvevia.android.ui.index.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MessageAdapter;
import com.pelvevia.android.adapter.ViewPagerAdapter;
import com.pelvevia.android.entity.BroadcastMsg;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.IconTabPageIndicator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资讯 (tab 0 of MainActivity): the newest broadcast as a carousel on top, then the broadcast
 * list, newest first. Pull down reloads, pull up loads older ones.
 */
public class FragmentMessage extends BaseFragment implements CbbListView.IXListViewListener {

	private View contentView;
	private CbbListView listView;
	private View headView;
	private ViewPager topPager;
	private MessageAdapter adapter;
	/**
	 * This list is shared with the adapter, which is notified after each in-place change.
	 */
	private List<BroadcastMsg> messageListData;
	/**
	 * The paging cursor; a refresh replaces it, and each successful answer overwrites it with the
	 * server's.
	 */
	private Page page;
	private boolean isRefresh = true;
	/**
	 * A page with fewer items than this means nothing older remains.
	 */
	private int pageSize = 5;

	public static FragmentMessage newInstance() {
		return new FragmentMessage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_message, null);
		initView(inflater);
		listView.showLoadingView();
		getMessage();
		return contentView;
	}

	private void initView(LayoutInflater inflater) {
		messageListData = new ArrayList<BroadcastMsg>();
		listView = (CbbListView) contentView.findViewById(R.id.message_list);
		listView.setXListViewListener(this);
		// Loading more stays off until the first full page arrives.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);

		headView = inflater.inflate(R.layout.message_header, null);
		topPager = (ViewPager) headView.findViewById(R.id.message_topPager);
		// The header stays hidden until showTop gets a message that has content.
		headView.setVisibility(View.GONE);
		listView.addHeaderView(headView);

		listView.initEmptyView(getActivity());
		listView.setEmptyOnClickListener(this);

		adapter = new MessageAdapter(getActivity(), messageListData);
		// Rows open their broadcast themselves (MessageAdapter).
		listView.setAdapter(adapter);
	}

	/* 从服务器分页获取资讯列表 */
	private void getMessage() {
		// A refresh drops the previous cursor; loading more reuses the one the server last
		// returned.
		if (isRefresh) {
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
		}
		String reqUrl = CbbConfig.BASE_URL + "/broadcastMsg/list?";
		// uId is added only when a user is logged in.
		if (CbbConfig.user != null) {
			reqUrl += "uId=" + CbbConfig.user.getUserId() + "&";
		}
		// Example: with user 7 and a fresh cursor the URL ends in
		// list?uId=7&direction=1&maxId=0&minId=0&pageSize=5.
		reqUrl += "direction=1&maxId=" + page.getMaxId() + "&minId=" + page.getMinId()
				+ "&pageSize=" + pageSize;
		sPrint("Get msg list url:" + reqUrl);

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray newData = data.optJSONArray("broadcastMsgList");
						List<BroadcastMsg> temp = new ArrayList<BroadcastMsg>();
						if (newData != null) {
							// The TypeReference keeps the element type so Jackson builds
							// BroadcastMsg objects.
							temp = _mapper.readValue(newData.toString(),
									new TypeReference<List<BroadcastMsg>>() {
									});
						}
						// Only a refresh replaces the carousel, using the first item; an empty
						// answer hides the header.
						if (isRefresh) {
							messageListData.clear();
							showTop(temp.size() > 0 ? temp.get(0) : null);
						}
						messageListData.addAll(temp);
						adapter.notifyDataSetChanged();

						// A short page means nothing older remains.
						if (temp.size() < pageSize) {
							listView.setPullLoadEnable(false);
							if (!isRefresh) {
								listView.setLoadMoreDone();
							}
						} else {
							// A full page may have more behind it, so pulling up stays enabled.
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}
						JSONObject pageObject = data.optJSONObject("page");
						if (pageObject != null) {
							page = _mapper.readValue(pageObject.toString(), Page.class);
						}
						// 已读
						preferencesManager.write("unReadMessage", 0);
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Reached even after a parse failure, so the loading view never stays up.
					listView.stopLoadingView();
				} else {
					String errMsg = response.optString("errorDesp", "");
					// A server message is shown as a toast; without one, a refresh shows the
					// server-fault view and a load-more marks its footer as failed.
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						listView.stopLoadingView();
					} else if (isRefresh) {
						listView.showServerFaultView();
					} else {
						listView.setLoadMoreFault();
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
				// An HTTP response means the server answered with an error; no response means the
				// network failed.
				if (ve.networkResponse != null) {
					listView.showServerFaultView();
				} else if (isRefresh) {
					listView.showFaultView();
				} else {
					listView.setLoadMoreFault();
				}
			}
		};
		HttpUtil.newJsonRequest(getActivity(), Request.Method.GET, reqUrl, new JSONObject(), onBack,
				"getMessageList");
	}

	/**
	 * 顶部轮播: the cover and contents of the newest broadcast.
	 */
	private void showTop(BroadcastMsg msg) {
		if (msg == null || msg.getBroadcastContentList() == null) {
			headView.setVisibility(View.GONE);
			return;
		}
		ViewPagerAdapter topAdapter = new ViewPagerAdapter(getActivity(), getActivity(), msg);
		topPager.setAdapter(topAdapter);
		// The carousel is endless; start in the middle so it can be swiped both ways.
		topPager.setCurrentItem(topAdapter.getSize() * 1000);
		headView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tab's tip dot is cleared once the news are on screen.
		View indicator = getSherlockActivity().findViewById(R.id.main_indicator);
		if (indicator != null) {
			((IconTabPageIndicator) indicator).setTipState(0, View.GONE);
		}
		MobclickAgent.onPageStart("每日资讯页面");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("每日资讯页面");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CbbConfig.requestQueue.cancelAll("getMessageList");
	}

	@Override
	public void onEmptyClick() {
		// When CbbConfig.netStats is false, a tap on the empty view does nothing.
		if (CbbConfig.netStats) {
			isRefresh = true;
			listView.showLoadingView();
			getMessage();
		}
	}

	@Override
	public void onRefresh() {
		// A pull-down restarts from the newest messages and replaces the list.
		isRefresh = true;
		getMessage();
	}

	@Override
	public void onLoadMore() {
		// A pull-up keeps the current cursor and appends older messages.
		isRefresh = false;
		getMessage();
	}

	@Override
	public void onClickItem(int position) {
	}
}
