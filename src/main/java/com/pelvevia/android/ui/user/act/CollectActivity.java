/*
 * Shows the current user's Collect entries in a pull-to-refresh list and lets the user delete one.
 * initData posts the user id and a paging cursor to /userCollect/list. onResume, onRefresh and
 * onEmptyClick call it in refresh mode, which clears the list and resets the cursor; onLoadMore
 * keeps the cursor the last reply returned. The shared isRefresh flag picks the mode and also
 * which fault view the callbacks show. Deleting goes from onMyCick through a confirm dialog to
 * doDelete, which drops the row locally once the server accepts.
 */
package com.pelvevia.android.ui.user.act;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.CollectAdapter;
import com.pelvevia.android.entity.Collect;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomDialog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity implements
		CollectAdapter.ItemClickListener, View.OnClickListener,
		CbbListView.IXListViewListener {

	private CbbListView listView;
	/**
	 * Backs the adapter directly, so every change here must be followed by
	 * adapter.notifyDataSetChanged().
	 */
	private List<Collect> collectList;
	private CollectAdapter adapter;
	/**
	 * Paging cursor: reset to direction 1 with both ids 0 on refresh, then replaced by the "page"
	 * object of each successful reply, so a load-more sends the server's own cursor back.
	 */
	private Page page;
	/**
	 * True for a full reload, false for the next page; the callbacks read it when the reply
	 * arrives, not when the request was sent.
	 */
	private boolean isRefresh = true;

	public static CollectActivity newInstance() {
		return new CollectActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_collect);
		intActionBar();
		initView();
	}

	private void initView() {
		listView = (CbbListView) findViewById(R.id.collect_list);
		collectList = new ArrayList<Collect>();
		adapter = new CollectAdapter(this, collectList);
		adapter.setCickListener(this);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
	}

	public void intActionBar() {
		// 加载自定义的布局
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		// 载入自定义的view
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		((TextView) mainActionBarView.findViewById(R.id.title_text))
				.setText("我的收藏");
		mainActionBarView.findViewById(R.id.title_textsRight1).setVisibility(
				View.GONE);
		mainActionBarView.findViewById(R.id.home_messageTip).setVisibility(
				View.GONE);
	}

	/**
	 * 刷新/加载访问接口
	 */
	private void initData() {
		// Only a refresh touches the cursor; a load-more goes straight to the request with the
		// page kept from the last reply.
		if (isRefresh) {
			if (!CbbConfig.netStats) {
				listView.showFaultView();
				return;
			}
			// Rebuilds list and adapter if the list is gone; otherwise empties it in place so the
			// adapter keeps its reference.
			if (collectList == null) {
				collectList = new ArrayList<Collect>();
				adapter = new CollectAdapter(this, collectList);
				adapter.setCickListener(this);
				listView.setAdapter(adapter);
			} else {
				collectList.clear();
				adapter.notifyDataSetChanged();
			}
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			// Drops any list request still in flight so a late reply cannot append old rows to the
			// list just cleared.
			CbbConfig.requestQueue.cancelAll("getCollect");

		}
		String reqUrl = CbbConfig.BASE_URL + "/userCollect/list";
		JSONObject object = new JSONObject();
		JSONObject pageObject = new JSONObject();
		try {
			pageObject.put("direction", page.getDirection());
			pageObject.put("maxId", page.getMaxId());
			pageObject.put("minId", page.getMinId());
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
						if (data.optJSONArray("userCollectList") != null) {
							List<Collect> temp = _mapper.readValue(data
									.optJSONArray("userCollectList").toString(),
									new TypeReference<List<Collect>>() {
									});
							// A short page means no more data. The cursor checked here is still
							// the one sent, so the done footer shows only after a load-more: if
							// the page size were 10, a first page of 7 rows just disables
							// load-more, while a later page of 7 also marks the footer done.
							if (temp.size() < CbbConfig.pageSize) {
								listView.setPullLoadEnable(false);
								if (page.getMinId() != 0 || page.getMaxId() != 0) {
									listView.setLoadMoreDone();
								}
							} else {
								listView.setPullLoadEnable(true);
								listView.stopLoadMore();
							}
							collectList.addAll(temp);
						}

						// Stored even when the list key is absent, so the next load-more continues
						// from this cursor.
						page = _mapper.readValue(data.optJSONObject("page")
								.toString(), Page.class);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Runs even if parsing threw, which skips the notify and stopRefresh above.
					listView.stopLoadingView();
				} else {

					// A non-blank errorDesp is shown as a toast; a blank one counts as a server
					// fault.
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
			public void onError(VolleyError ve) {
				// A networkResponse means the server answered with an error, shown as a server
				// fault in both modes; none means no reply came at all.
				if (ve.networkResponse != null) {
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
		HttpUtil.newJsonRequest(this, 1, reqUrl, object, onBack, "getCollect");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page end and pause pair with the page start and resume in onResume for Umeng analytics.
		MobclickAgent.onPageEnd("我的收藏页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from scratch each time the screen returns to the front.
		isRefresh = true;
		listView.showLoadingView();
		initData();
		MobclickAgent.onPageStart("我的收藏页面");
		MobclickAgent.onResume(this);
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
	public void onEmptyClick() {
		// Retries only when the network flag says it is up; otherwise the tap does nothing.
		if (CbbConfig.netStats) {
			listView.showLoadingView();
			isRefresh = true;
			initData();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onClickItem(int postion) {

	}

	/**
	 * 删除收藏
	 * 
	 * @param position
	 */
	private void doDelete(final int position) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/userCollect/remove";
		// Kept so the success callback removes this object rather than whatever sits at position
		// by then.
		final Collect item = collectList.get(position);
		JSONObject object = new JSONObject();
		try {
			object.put("userId", CbbConfig.user.getUserId());
			// The position must still index collectList when this runs. The tapped item, not the
			// position, is removed on success, so a reload before the response drops no other row.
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
					collectList.remove(item);
					adapter.notifyDataSetChanged();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("服务器正在保养");
					}
				}
				mDialog.dismiss();
			}
			@Override
			public void onError(VolleyError ve) {
				// A network error closes the progress dialog without a message and leaves the list
				// unchanged.
				mDialog.dismiss();
			}

		};
		HttpUtil.newJsonRequest(this, 1, reqUrl, object, onBack, "collectMessage");
	}

	@Override
	public void onMyCick(final int position) {
		// The confirm label sits on the negative button, which runs doDelete; the cancel label
		// sits on the positive one and only closes the dialog.
		new CustomDialog.Builder(CollectActivity.this)
				.setMessage("删除收藏")
				.setNegativeButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								doDelete(position);
							}
						})
				.setPositiveButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	@Override
	public void cancleRequest() {
		// Cancels the list and delete requests by the tags they were queued under.
		CbbConfig.requestQueue.cancelAll("getCollect");
		CbbConfig.requestQueue.cancelAll("collectMessage");
	}
}
