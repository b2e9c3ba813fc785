/*
 * Shows a paged list of forum topics posted by the user whose id arrives as an intent extra, and
 * lets each topic be opened or deleted. onCreate sets up the pull-to-refresh list and the action
 * bar, then initBbsDate posts a page request. Its response appends topics to the shared bbsTopics
 * list behind the adapter and replaces bbsPage with the server's page cursor. Refresh, load-more
 * and the empty-view retry all reuse initBbsDate, and isRefresh decides whether the list and
 * cursor are reset first. Deleting asks for confirmation, posts a removal request and drops the
 * row on success.
 */
package com.pelvevia.android.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MyBbsAdapter;
import com.pelvevia.android.adapter.MyBbsAdapter.MyOnMenuClickListener;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CbbListView.IXListViewListener;
import com.pelvevia.android.utils.view.CustomDialog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBbsActivity extends BaseActivity implements IXListViewListener,
		MyOnMenuClickListener {
	private CbbListView listView;
	private MyBbsAdapter adapter;
	private List<BBsTopic> bbsTopics;
	/**
	 * Paging cursor. Null means nothing has been loaded yet. After each successful load it is
	 * replaced by the page object the server returns.
	 */
	private Page bbsPage;
	/**
	 * Page size. A response with fewer topics than this is treated as the last page.
	 */
	private int topicLimit = 10;
	/**
	 * Set by onRefresh and cleared by onLoadMore. initBbsDate reads it to choose between resetting
	 * and appending.
	 */
	private boolean isRefresh = false;
	private long userId;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_mybbs);
		// Falls back to 0 when the extra is missing.
		userId = this.getIntent().getLongExtra("userId", 0);

		initView();
		intActionBar();
		initBbsDate();
	}

	private void initView() {
		listView = (CbbListView) this.findViewById(R.id.mybbs_list);
		listView.setXListViewListener(UserBbsActivity.this);
		// Load-more stays off until a full page has arrived.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
	}

	/** 初始化ActionBar */
	public void intActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				UserBbsActivity.this.getResources().getDrawable(
						R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(UserBbsActivity.this)
				.inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(
				View.GONE);
		TextView titleTexts = (TextView) mainActionBarView
				.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);

		// The title reads "my topics" only when a logged-in user is viewing their own id;
		// otherwise it shows the other-user title.
		if (null != CbbConfig.user && userId == CbbConfig.user.getUserId())
			titleText.setText("我的话题");
		else
			titleText.setText("Ta的话题");
	}

	/** 加载话题列表 */
	private void showBBS() {
		// Called right after bbsTopics is replaced, so the adapter is built over the new list.
		adapter = new MyBbsAdapter(this, bbsTopics, userId);
		adapter.setClickListener(this);
		listView.setAdapter(adapter);
	}

	/** 获取话题列表 */
	private void initBbsDate() {

		// A first load or a refresh clears the list and cursor, while load-more keeps both and
		// sends the last cursor. When offline, the fault view is shown and nothing is reset or
		// requested.
		if (null == bbsPage || isRefresh) {
			if (!netWorkStates) {
				listView.showFaultView();
				return;
			}
			bbsTopics = new ArrayList<BBsTopic>();
			bbsPage = new Page();
			bbsPage.setDirection(1);
			// With both ids at 0 the cursor counts as fresh; onSuccess checks this before marking
			// the end of the list.
			bbsPage.setMaxId(0);
			bbsPage.setMinId(0);
			showBBS();
			// The callbacks append to whichever bbsTopics is current, so in-flight list requests
			// are cancelled before they can add stale rows to the new list.
			CbbConfig.requestQueue.cancelAll("GetMyBBs");
		}
		listView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/newList";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", bbsPage.getDirection());
			pageObj.put("maxId", bbsPage.getMaxId());
			pageObj.put("minId", bbsPage.getMinId());
			param.put("page", pageObj);
			param.put("topicLimit", topicLimit);
			param.put("replyLimit", 0);
			param.put("userId", userId);
			// doUserId is sent only when someone is logged in.
			if (null != CbbConfig.user)
				param.put("doUserId", CbbConfig.user.getUserId());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("##" + param.toString());
		RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				// A missing statusCode defaults to 0 and takes the error branch.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {// 成功，将数据填充
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray bbsArray = data.optJSONArray("bbsTopicVoList");
						List<BBsTopic> temp = _mapper.readValue(bbsArray.toString(),
								new TypeReference<List<BBsTopic>>() {
								});
						bbsTopics.addAll(temp);

						JSONObject pageObject = data.optJSONObject("page");
						// bbsPage still holds the request cursor here. For example, with a limit
						// of 10 and 4 topics returned, load-more is turned off, and the end marker
						// is shown only if this was a later page (a non-zero id).
						if (temp.size() < topicLimit) {
							listView.setPullLoadEnable(false);
							if (bbsPage.getMinId() != 0
									|| bbsPage.getMaxId() != 0) {
								listView.setLoadMoreDone();
							}
						} else {
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}

						// The cursor is replaced after the end-of-list check, so the next
						// load-more sends the server's page.
						bbsPage = _mapper.readValue(pageObject.toString(),
								Page.class);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {
						e.printStackTrace();
					}
					listView.stopLoadingView();
				} else {
					// A server message is toasted. Without one, a refresh or an empty list gets
					// the full-screen fault view, and a failed load-more only marks the footer.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						listView.stopLoadingView();
					} else if (isRefresh || bbsTopics.isEmpty()) {
						listView.showServerFaultView();
					} else {
						listView.setLoadMoreFault();
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {

				// A received HTTP response counts as a server fault; no response counts as a
				// network fault.
				if (ve.networkResponse != null) {
					listView.showServerFaultView();
				} else if (isRefresh || bbsTopics.isEmpty()) {
					listView.showFaultView();
				} else {
					listView.setLoadMoreFault();
				}
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
				"GetMyBBs");

	}

	@Override
	public void onPause() {
		super.onPause();
		if (null != CbbConfig.user && userId == CbbConfig.user.getUserId())
			MobclickAgent.onPageEnd("我的话题页面");
		else
			MobclickAgent.onPageEnd("Ta的话题页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != CbbConfig.user && userId == CbbConfig.user.getUserId())
			MobclickAgent.onPageStart("我的话题页面");
		else
			MobclickAgent.onPageStart("Ta的话题页面");
		MobclickAgent.onResume(this);
	}

	public void onRefresh() {
		isRefresh = true;
		initBbsDate();

	}

	public void onLoadMore() {
		isRefresh = false;
		initBbsDate();

	}

	/**
	 * Retries from the empty view only when online, using whatever isRefresh and cursor the last
	 * call left.
	 */
	public void onEmptyClick() {
		if (netWorkStates) {
			initBbsDate();
		}
	}

	public void onClickItem(final int tag) {

	}

	public void onClick(final int position) {
		// The "confirm" text sits on the negative button and is the one that deletes; the positive
		// "cancel" button only dismisses.
		new CustomDialog.Builder(this).setMessage("删除帖子")
				.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onDelete(position);
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/** 删除话题 */
	private void onDelete(final int position) {
		// The progress dialog stays up until either callback dismisses it.
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/remove";
		JSONObject param = new JSONObject();
		try {

			// position indexes bbsTopics as the adapter reported it. A logged-in user is required,
			// since CbbConfig.user is read directly on the next line.
			param.put("userId", bbsTopics.get(position).getUserId());
			param.put("doUserId", CbbConfig.user.getUserId());
			param.put("topicId", bbsTopics.get(position).getTopicId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("##" + param.toString());
		RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {

				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					toast("操作成功");
					// The row is removed only after the server confirms, using the position
					// captured when the dialog was confirmed.
					bbsTopics.remove(position);
					adapter.notifyDataSetChanged();
				} else {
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
			public void onError(VolleyError ve) {

				// On a transport error only the dialog closes; the list stays as it was and no
				// message is shown.
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
				"REMOVE/SHIELDING");

	}

	/**
	 * Opens the topic detail with request code 201 and passes along the row position.
	 */
	public void onItemClick(final int position, BBsTopic bbsTopic) {
		Intent intent = new Intent();
		intent.setClass(UserBbsActivity.this, BbsMessageActivity.class);
		intent.putExtra("topicId", bbsTopic.getTopicId());
		intent.putExtra("position", position);
		startActivityForResult(intent, 201);

	}

	/**
	 * Cancels both request tags used by this screen, the list load and the removal.
	 */
	@Override
	public void cancleRequest() {
		// 取消未完成的请求
		CbbConfig.requestQueue.cancelAll("GetMyBBs");
		CbbConfig.requestQueue.cancelAll("REMOVE/SHIELDING");
	}
}
