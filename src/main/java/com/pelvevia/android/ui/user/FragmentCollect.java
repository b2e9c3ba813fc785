/*
 * Lists the user's saved items in pages and lets the user remove one. onResume and pull-to-refresh
 * reset the page cursor and the list, then post userId and the cursor to the list endpoint.
 * Load-more sends the cursor returned by the last reply. Replies are mapped with Jackson into
 * Collect rows that are added to collectList. An item tap opens a confirm dialog, and a confirmed
 * remove deletes the row locally once the server reports success. collectList, adapter and page
 * are shared by the load and delete callbacks.
 */
package com.pelvevia.android.ui.user;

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

	private View contenView;
	private CbbListView listView;
	private CollectAdapter adapter;

	private List<Collect> collectList;
	/**
	 * Chooses whether initData starts over or goes on from the current page cursor. It is set by
	 * onResume, onRefresh and onLoadMore just before each call.
	 */
	private boolean isRefresh = true;
	/**
	 * Paging cursor. Each successful reply replaces it, so the next load-more sends the server's
	 * own values back.
	 */
	private Page page;

	public static FragmentCollect newInstance() {
		FragmentCollect fragment = new FragmentCollect();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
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
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
	}

	public void intActionBar() {

		TextView titleText = (TextView) getSherlockActivity()
				.getSupportActionBar().getCustomView()
				.findViewById(R.id.title_text);
		titleText.setText("我的收藏");

	}

	private void initData() {
		mDialog.show();
		// On refresh, a new list and a new adapter are built together. A new adapter is needed
		// because the old one still holds the old list object.
		if (isRefresh) {
			collectList = new ArrayList<Collect>();
			adapter = new CollectAdapter(getActivity(), collectList);
			adapter.setCickListener(this);
			listView.setAdapter(adapter);
			page = new Page();
			page.setDirection(0);
			page.setMaxId(0);
			page.setMinId(0);
		}
		String reqUrl = CbbConfig.BASE_URL + "/userCollect/list";
		JSONObject object = new JSONObject();
		JSONObject pageObject = new JSONObject();
		try {
			pageObject.put("direction", page.getDirection());
			pageObject.put("maxId", page.getMaxId());
			pageObject.put("minId", page.getMinId());
			// Uses CbbConfig.user without a null check, so a user must be set before this fragment
			// loads.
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
						// The page from the reply is stored before the rows are parsed, so later
						// load-more requests carry it.
						page = _mapper.readValue(
								data.optJSONObject("page").toString(),
								Page.class);
						if (data.optJSONArray("userCollectList") != null) {
							List<Collect> temp = _mapper.readValue(data
											.optJSONArray("userCollectList").toString(),
									new TypeReference<List<Collect>>() {
									});
							// A page smaller than CbbConfig.pageSize is taken as the last one and
							// turns off load-more. A full page turns it on.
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
						// With no rows at all, the list is hidden and the mycollect_detail view is
						// shown in its place.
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
		HttpUtil.newJsonRequest(getActivity(), 1, reqUrl,
				object, onBack, "getCollect");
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
		// Each return to the fragment reloads from the first page, so the list is rebuilt every
		// time it is shown.
		isRefresh = true;
		initData();
		MobclickAgent.onPageStart("我的收藏页面");
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onClickItem(int position) {

	}

	@Override
	public void onMyCick(final int position) {
		// The button set with setNegativeButton carries the confirm label and runs doDelete. The
		// one set with setPositiveButton only closes the dialog.
		new CustomDialog.Builder(getActivity()).setMessage("删除收藏")
				.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doDelete(position);
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * The item is captured before the request, so if the list is reloaded before the reply comes
	 * back, no other row is removed.
	 */
	private void doDelete(final int position) {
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
				if (statusCode == 1) {
					toast("操作成功");
					// Removes by the captured object through List.remove(Object), not by position.
					// The empty view is not updated here.
					collectList.remove(item);
					adapter.notifyDataSetChanged();
				} else {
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
		HttpUtil.newJsonRequest(getActivity(), 1, reqUrl,
				object, onBack, "collectMessage");
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		initData();
	}

	@Override
	public void onLoadMore() {
		// Keeps the current list and page, so initData appends the next page after the rows
		// already loaded.
		isRefresh = false;
		initData();
	}

}
