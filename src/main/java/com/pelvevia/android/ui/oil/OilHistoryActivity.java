/*
 * Shows the user's fuel-consumption records in a pull-to-refresh list, with records stored in the
 * local SQLite table first and pages fetched from the server appended after them. `listData` is
 * the same list object the adapter displays, so every add or remove is followed by a notify call.
 * `page` is the paging cursor returned by the server, and `isRefresh` decides whether
 * `getListdata` clears the list and starts over or appends the next page. Tapping an item reveals
 * edit and delete actions in the custom action bar. Delete and upload go through the database or
 * Volley, depending on whether the item's local flag is set.
 */
package com.pelvevia.android.ui.oil;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.OilHistoryAdapter;
import com.pelvevia.android.entity.Oil;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.OilDBManager;
import com.pelvevia.android.utils.OilSQLOperateImpl;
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

public class OilHistoryActivity extends BaseActivity implements
		CbbListView.IXListViewListener, View.OnClickListener, OilHistoryAdapter.OnItemSaveClickListener {
	/**
	 * Pull-to-refresh list; its header rows shift click positions relative to adapter indexes.
	 */
	private CbbListView listView;
	private OilHistoryAdapter adapter;
	private List<Oil> listData;
	/**
	 * Null until the first load; afterwards it holds the cursor the server returned with the last
	 * page.
	 */
	private Page page;// 页码
	/**
	 * True means the next `getListdata` call clears the list and restarts paging; false means it
	 * appends the next page.
	 */
	private boolean isRefresh = true;// 下拉刷新的标志
	private TextView title1 , title2;// 右菜单

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		initActionBar();
		initView();
		getListdata();
	}

	/**
	 * 页面布局初始化
	 */
	private void initView() {
		listView = (CbbListView) findViewById(R.id.list);
		listView.setDividerHeight(Utility.dp2px(this, 10.0F));
		listView.setXListViewListener(this);
		// Load-more starts disabled and is enabled only after a response returns a full page of 5
		// records.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
		listData = new ArrayList<Oil>();
		// The adapter holds `listData` itself, so changes to this list show after
		// `notifyDataSetChanged`.
		adapter = new OilHistoryAdapter(this, listData);
		adapter.setSaveClickListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position counts the list's header views, so they are subtracted to get
				// the adapter index.
				adapter.setChoice(position - listView.getHeaderViewsCount());
				adapter.notifyDataSetChanged();
				// The edit and delete actions stay hidden in the bar until an item is chosen.
				// They are hidden again whenever the list is reloaded or an item is deleted.
				title1.setVisibility(View.VISIBLE);
				title2.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 设置标题栏
	 */
	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);// 使自定义生效
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);// 设置自定义
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("油耗数据管理");

		// The two right-hand actions act on the adapter's chosen item, so they must stay hidden
		// while nothing is chosen.
		title1 = (TextView) mainActionBarView
				.findViewById(R.id.title_textsRight1);
		title2 = (TextView) mainActionBarView
				.findViewById(R.id.title_textsRight2);
		title1.setText("修改");
		title2.setText("删除");
		
		title1.setOnClickListener(this);
		title2.setOnClickListener(this);
	}
	
	/**
	 * 初始化本地数据
	 */
	private void getLocalDb(){
		OilDBManager dbm = new OilDBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		OilSQLOperateImpl sqli = new OilSQLOperateImpl();
		// Each stored row's params column holds an `Oil` serialized as JSON, which is parsed back
		// into a full object below.
		List<Oil> temp = sqli.getOilList(sql);
		for (Oil oil : temp) {
			try {
				Oil tempOil = _mapper.readValue(oil.getParams(),Oil.class);
				// The database row id is copied onto the parsed object so that `delLocalDb` can
				// later delete exactly this row.
				tempOil.setId(oil.getId());
				// The local flag routes later delete and save actions to the database instead of
				// the server.
				tempOil.setLocal(true);
				listData.add(tempOil);
			} catch (JsonMappingException e) {
				// A row that fails to parse is only logged and left out of the list; the remaining
				// rows still load.
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		dbm.closeDatabase();
	}

	/**
	 * 获取油耗列表
	 */
	private void getListdata() {

		// A reset happens on the first load, where `page` is null, and on every refresh; otherwise
		// the current cursor is reused to fetch the next page.
		if (page == null || isRefresh) {// 第一次刷新
			// 检查网络
			if (!netWorkStates) {
				// Returning here keeps the existing list and selection unchanged when there is no
				// network.
				listView.showFaultView();
				return;
			}
			if (listData == null) {
				listData = new ArrayList<Oil>();
				adapter.setDataList(listData);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
			} else {
				listData.clear();
			}
			// Clearing the list invalidates the chosen index, so the edit and delete actions are
			// hidden again.
			title1.setVisibility(View.GONE);
			title2.setVisibility(View.GONE);

			listView.showLoadingView();
			// Local records are added synchronously before the request goes out, so they always
			// come before server records in the list.
			getLocalDb();
			// A cursor with both ids at 0 asks the server for its first page.
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			// 取消上次请求
			CbbConfig.requestQueue.cancelAll("getOilList");
		}

		String reqUrl = CbbConfig.BASE_URL + "/oilConsumption/list";
		// Direction is always 1 and the page size is fixed at 5, matching the length check in the
		// response handler.
		String params = "?userId=" + CbbConfig.user.getUserId()
				+ "&direction=1&maxId=" + page.getMaxId() + "&minId="
				+ page.getMinId() + "&pageSize=5";
		reqUrl += params;
		// The GET request carries no body fields; everything is in the query string.
		JSONObject param = new JSONObject();
		sPrint(params);
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							JSONArray array = data
									.optJSONArray("oilConsumptions");
							if (array != null && array.length() > 0) {
								List<Oil> tempList = _mapper.readValue(
										array.toString(),
										new TypeReference<List<Oil>>() {
										});
								listData.addAll(tempList);
							}
							JSONObject pageObject = data.optJSONObject("page");
							// A short page means there is no more data. The "done" footer appears
							// only when the old cursor was non-zero. For example, a first refresh
							// returning 3 records just disables load-more, while a load-more
							// returning 2 records also shows the footer.
							if ((array != null ? array.length() : 0) < 5) {
								listView.setPullLoadEnable(false);
								if (page.getMinId() != 0 || page.getMaxId() != 0) {
									listView.setLoadMoreDone();
								}
							} else {
								listView.setPullLoadEnable(true);
								listView.stopLoadMore();
							}
							// The server's page object replaces the cursor, so the next load-more
							// continues from it. Any exception in this block skips the remaining
							// steps and falls through to stopping the loading view.
							page = _mapper.readValue(pageObject.toString(),
									Page.class);
							adapter.notifyDataSetChanged();
						}
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (Exception e) {
						// 数据解析异常
					}
					listView.stopLoadingView();
				} else {
					String errMsg = response.optString("errorDesp", "");

					// A non-blank server message is shown as a toast; without one, a refresh shows
					// the full server-fault view and a load-more only marks its footer as failed.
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
				// A network response means the server answered with an error status; without one,
				// the request never reached the server.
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
		HttpUtil.newJsonRequest(this, Method.GET, reqUrl, param, onBack,
				"getOilList");

	}

	@Override
	public void onEmptyClick() {
		// The empty view only retries when the network is available; otherwise the tap does
		// nothing.
		if (netWorkStates) {
			listView.showLoadingView();
			isRefresh = true;
			getListdata();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("故障警示页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("故障警示页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("getOilList");
		CbbConfig.requestQueue.cancelAll("delOil");
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getListdata();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		getListdata();
	}

	@Override
	public void onClickItem(int position) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 means the edit screen changed data, so the list is reloaded and result 1
		// is passed on to this activity's caller.
		if (resultCode == 1) {// 返回新增的值
			isRefresh = true;
			getListdata();
			setResult(1);
		} 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_textsRight1://修改
			Intent intent = new Intent();
			intent.setClass(this, OilAddactivity.class);
			intent.putExtra("update", true);
			try {
				// The chosen record is sent as JSON in the "data" extra. If serialization fails,
				// the edit screen still starts, just without that extra.
				String oilString = Utility.CreateJson(_mapper, adapter
						.getItem(adapter.getChoice()));
				intent.putExtra("data", oilString);
			} catch (IOException e) {
				e.printStackTrace();
			}
			startActivityForResult(intent, 2);
			break;
		case R.id.title_textsRight2://删除
			new CustomDialog.Builder(this)
					.setMessage("确认删除")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The local flag set in `getLocalDb` decides whether the record is
							// deleted from the database or on the server.
							if(adapter.getItem(adapter.getChoice()).isLocal()){
								delLocalDb(adapter.getChoice(),adapter.getItem(adapter.getChoice()).getId());
							} else {
								deleteOil(adapter.getChoice());
							}
						}
					})
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 删除油耗记录
	 */
	private void deleteOil(final int position) {
		// The progress dialog is dismissed in every success and error branch below.
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/oilConsumption/del";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("oilConsumptionId", adapter.getItem(position)
					.getOilConsumptionId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					// `position` was captured when the request was sent, so the list must not
					// change while the request is pending.
					listData.remove(position);
					adapter.notifyDataSetChanged();
					title1.setVisibility(View.GONE);
					title2.setVisibility(View.GONE);
					setResult(1);
					toast("删除成功");
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("服务器正在保养,请稍后再试");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				if (ve.networkResponse != null) {
					toast("服务器正在保养,请稍后再试");
				} else {
					toast("网络连接失败,请检查网络");
				}
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
				"delOil");
	}

	/**
	 * 保存到服务器
	 */
	@Override
	public void onItemSaveClick(int position) {
		saveOil(position);
	}

	/********************
	 * 保存本地油耗记录到服务器
	 *******************/
	private void saveOil(final int position) {
		final Oil oil = adapter.getItem(position);
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/oilConsumption/add";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("mileage", oil.getMileage());
			param.put("oilType", oil.getOilType());
			param.put("oilMeter", oil.getOilMeter());
			param.put("price", oil.getPrice());
			param.put("totalMoney", oil.getTotalMoney());
			// Converts a date written with Chinese year, month and day markers into hyphen form;
			// "Y年M月D日" becomes "Y-M-D".
			String time = oil.getStartTime().replace("年", "-").replace("月", "-")
					.replace("日", "");
			param.put("startTime", time);
			
			param.put("fillOil", oil.isFillOil());
			param.put("lampLight", oil.isLampLight());
			param.put("forget", oil.isForget());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		param.toString();
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					toast("保存成功");
					// After a successful upload, the local copy is deleted and the list is
					// reloaded from scratch, so the record then appears once, as a server record.
					delLocalDb(position,oil.getId());
					onRefresh();
					setResult(1);
				} else {
					String errMsg = response.optString("errorDesp", "");
					response.optInt("errorCode", 0);
					// A failure with no message shows no toast; only the dialog is closed.
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				if (ve.networkResponse != null) {
					toast("服务器正在保养");
				} else {
					toast("咦?网络连接失败,请检查网络");
				}
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
				"getOilType");
	}

	/**
	 * 删除本地记录
	 */
	private void delLocalDb(int position, int oilId) {
		OilDBManager dbm = new OilDBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		OilSQLOperateImpl sqli = new OilSQLOperateImpl();
		// Deletes by database id, while the in-memory list is updated by adapter position; both
		// must refer to the same record.
		sqli.deleteOil(sql, oilId);
		dbm.closeDatabase();
		listData.remove(position);
		adapter.notifyDataSetChanged();
		// Removing an item clears the selection, so the edit and delete actions are hidden again.
		title1.setVisibility(View.GONE);
		title2.setVisibility(View.GONE);
	}
}
