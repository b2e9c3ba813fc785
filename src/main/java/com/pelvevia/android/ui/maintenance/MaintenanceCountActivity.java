/*
 * Shows a pull-to-refresh, paged, expandable list of mileage statistics, where each group is a
 * count record and its children are mileage log entries, both kept as JSON strings. getCountData
 * drives loading. On first load, on refresh or after a delete, it discards the lists and the
 * paging cursor, hands fresh lists to the adapter and then posts the current Page cursor. The
 * response appends groups and children and replaces the cursor for the next load-more. Deleting a
 * child asks for confirmation, posts the log and count ids, signals the caller and a broadcast
 * receiver, and then reloads from scratch.
 */
package com.pelvevia.android.ui.maintenance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.CountExpandAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbExandListView;
import com.pelvevia.android.utils.view.CbbExandListView.IXListViewListener;
import com.pelvevia.android.utils.view.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceCountActivity extends BaseActivity implements
		CountExpandAdapter.CountItemClickListener, IXListViewListener {

	private CbbExandListView listView;
	private List<String> groupData;
	/**
	 * Child lists keyed by group index, so key i pairs with groupData.get(i); the success handler
	 * keeps the keys continuous across pages.
	 */
	private Map<Integer, List<String>> childData;
	private CountExpandAdapter adapter;
	/**
	 * Index of the group last expanded by a tap, used to collapse it when another group is opened.
	 */
	private int sign = 0;
	/**
	 * isRefresh selects a full reload and also decides which error view appears; isDelete forces a
	 * reset before the request. Both are cleared at the end of every server reply.
	 */
	private boolean isRefresh = false, isDelete = false;

	private boolean flag;// 用于区分从哪个页面跳转
	private int errorMileage;// 传过来的里程数据
	/**
	 * Paging cursor; null means nothing has loaded yet, which getCountData treats like a refresh.
	 */
	private Page page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user cannot dismiss the progress dialog, so it stays up until the delete request
		// answers.
		mDialog.setCancelable(false);
		setContentView(R.layout.activity_count);
		// flag and mileage come from the launching Intent and are passed to the adapter; they
		// default to false and 0.
		flag = getIntent().getBooleanExtra("flag", false);
		errorMileage = getIntent().getIntExtra("mileage", 0);
		initActionBar();
		initView();

		getCountData();
	}

	private void initView() {
		listView = (CbbExandListView) findViewById(R.id.list);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
		listView.setXListViewListener(this);

		groupData = new ArrayList<String>();
		childData = new HashMap<Integer, List<String>>();
		adapter = new CountExpandAdapter(getApplicationContext(), groupData,
				childData);
		adapter.setItemClickListener(this);
		adapter.setFlag(flag);
		adapter.setMileage(errorMileage);

		listView.setAdapter(adapter);
		// Taking over group clicks lets the list use its animated expand and collapse; returning
		// true stops the default toggle from also running.
		listView.setOnGroupClickListener(new OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Collapses the previously opened group first, so opening a group closes
						// the one opened before it.
						if (sign != groupPosition) {
							listView.collapseGroupWithAnimation(sign);
						}
						if (listView.isGroupExpanded(groupPosition)) {
							listView.collapseGroupWithAnimation(groupPosition);
						} else {
							listView.expandGroupWithAnimation(groupPosition);
							sign = groupPosition;
							// Opening a group clears the adapter's checked child position.
							adapter.setCheckPosition("");
						}
						return true;
					}
				});

	}

	/**
	 * getCountData replaces the list objects with new ones, so this must run after each reset;
	 * otherwise the adapter would keep reading the old lists while new rows go into the new ones.
	 */
	private void initDate() {
		adapter.setGroupData(groupData);
		adapter.setChildData(childData);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取统计列表
	 */
	private void getCountData() {
		//第一次加载或者刷新时，分组数据清零
		if (page == null || isRefresh) {
			// Without a network, the fault view replaces the list and no request is sent; this
			// check applies only on first load and refresh, not on load-more.
			if (!netWorkStates) {
				listView.showFaultView();
				return;
			}
			// 展开的与其他不同，收缩
			if (listView.isGroupExpanded(sign) && sign != 0) {
				listView.collapseGroupWithAnimation(sign);
			}
			// 刷新时，重置，展开第一个
			sign = 0;
			groupData = new ArrayList<String>();
			childData = new HashMap<Integer, List<String>>();
			page = new Page();
			// A fresh cursor with direction 1 and both ids set to 0 asks the server for the first
			// page.
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			initDate();
		}
		// 显示加载中视图
		listView.showLoadingView();

		// 删除记录后重置分页
		if (isDelete) {
			groupData = new ArrayList<String>();
			childData = new HashMap<Integer, List<String>>();
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			initDate();
		}

		// 获取数据的接口
		CbbConfig.requestQueue.cancelAll("getMaintenanceCount");
		String reqUrl = CbbConfig.BASE_URL + "/mileageLog/list";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			param.put("page", pageObj);
			// Requests five groups per page.
			param.put("limit", 5);

			if (CbbConfig.user != null)
				param.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint("##" + param.toString());
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {

				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					JSONArray array = data.optJSONArray("userCarMileageCounts");
					// New groups are appended, so their child keys start at the current size: with
					// 5 groups already loaded and 3 arriving, the children go under keys 5, 6 and
					// 7.
					int childSize = childData.size();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.optJSONObject(i);
						JSONArray childArray = object
								.optJSONArray("mileageLogs");
						List<String> childList = new ArrayList<String>();
						for (int j = 0; j < childArray.length(); j++) {
							JSONObject chilObject = childArray.optJSONObject(j);
							childList.add(chilObject.toString());
						}
						groupData.add(object
								.optJSONObject("userCarMileageCount")
								.toString());
						childData.put(childSize + i, childList);
					}

					JSONObject pageObject = data.optJSONObject("page");
					try {
						// The server's page object becomes the cursor for the next onLoadMore; if
						// parsing fails, the previous cursor is kept.
						page = _mapper.readValue(pageObject.toString(),
								Page.class);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// A batch shorter than CbbConfig.pageSize is taken as the last page, so
					// pull-up loading is turned off.
					if (array.length() < CbbConfig.pageSize) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
					listView.stopLoadMore();
					listView.stopRefresh();
					listView.setRefreshTime(Utility.getStringDate());
					listView.stopLoadingView();

				} else {
					// A server message appears as a toast and the list stays in place; without
					// one, a refresh shows the server fault view and a load-more shows the
					// load-more fault state.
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
				// 下拉刷新和上拉加载更多赋初始值
				isDelete = false;
				isRefresh = false;

				// Group 0 is expanded after every reply that leaves rows in the list, which
				// matches sign being reset to 0.
				if (groupData.size() != 0) {
					listView.expandGroupWithAnimation(0);
				}
			}

			@Override
			public void onError(VolleyError ve) {
				// A network response means the server answered with an error; no response means
				// the request never got an answer, which is shown differently for refresh and
				// load-more. The flags are not cleared on this path.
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
		HttpUtil.newJsonRequest(MaintenanceCountActivity.this, Method.POST,
				reqUrl, param, onBack, "getMaintenanceCount");
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);// 自定义显示title
		getSupportActionBar().setDisplayShowTitleEnabled(false);// 不显示标题
		getSupportActionBar().setDisplayShowHomeEnabled(false);// 不显示图标
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));

		// 设置自定义的标题栏视图
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		// 返回键可见
		mainActionBarView.findViewById(R.id.return_main)
				.setVisibility(View.VISIBLE);

		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(
				View.GONE);
		TextView titleTexts = (TextView) mainActionBarView
				.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.GONE);

		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("统计分析");
	}

	/**
	 * Returns null when the string does not parse.
	 */
	private JSONObject stringToJson(String str) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * 网络请求删除里程记录
	 */
	private void doDelete(int groupPosition, int childPosition) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/mileageLog/remove/3.1";
		JSONObject param = new JSONObject();
		try {
			// The positions index straight into the stored JSON strings, so they must refer to the
			// current lists; the ids read here identify the log entry and its count record to the
			// server.
			int userCarMileageLogId = stringToJson(
					childData.get(groupPosition).get(childPosition)).getInt(
					"userCarMileageLogId");
			int userCarMileageCountId = stringToJson(
					groupData.get(groupPosition)).getInt(
					"userCarMileageCountId");

			param.put("userId", CbbConfig.user.getUserId());
			param.put("userCarMileageLogId", userCarMileageLogId);
			param.put("userCarMileageCountId", userCarMileageCountId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		System.out.println("##" + param.toString());
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					response.optJSONObject("data");
					// A deletion can change the totals of any group, so the whole list reloads as
					// a refresh instead of removing a single row.
					isRefresh = true;
					// Result code 30 and the broadcast with flag 1 tell the launching screen and
					// the homepage receiver that the mileage data changed.
					setResult(30);
					
					Intent intent=new Intent("android.intent.action.HomepageActivity");
					intent.putExtra("flag", 1);
					sendBroadcast(intent);
					
					getCountData();
					// Clears the checked child, since positions shift after the reload.
					adapter.setCheckPosition("");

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
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(MaintenanceCountActivity.this, Method.POST,
				reqUrl, param, onBack, "delMaintenanceCount");
	}

	@Override
	public void countItemClick(final int groupPosition, final int childPosition) {
		CustomDialog customDialog;
		// The confirm label sits on the builder's negative button and runs the delete, while the
		// positive button only dismisses the dialog.
		customDialog = new CustomDialog.Builder(
				MaintenanceCountActivity.this)
				.setMessage("删除里程")
				.setNegativeButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								doDelete(groupPosition, childPosition);
							}
						})
				.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		customDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("里程统计页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("里程统计页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getCountData();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		getCountData();
	}

	@Override
	public void onEmptyClick() {
		// Retries from the empty view only when the network is up; otherwise the tap does nothing.
		if (netWorkStates) {
			getCountData();
		}
	}

	@Override
	public void onClickItem(int position) {

	}

	/**
	 * These tags must match those passed to HttpUtil.newJsonRequest in getCountData and doDelete.
	 */
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("getMaintenanceCount");
		CbbConfig.requestQueue.cancelAll("delMaintenanceCount");
	}
}
