/*
 * Lists the user's Gold records under a header showing CbbConfig.score, and at start shows the
 * first notice from /notice/list in a dialog. onCreate runs intNotice and initMyGold once. After
 * that only pull-to-refresh, load-more and the empty-view tap reload, since onResume just reports
 * analytics. initMyGold posts a cursor and a limit to /gold/list, and isRefresh chooses between a
 * reset and continuing from the page the last reply returned. Both requests report faults through
 * the same list view, so either can replace its loading view.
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
import com.pelvevia.android.adapter.MyGoldAdapter;
import com.pelvevia.android.entity.Gold;
import com.pelvevia.android.entity.GoldNotice;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoldActivity extends BaseActivity implements
		CbbListView.IXListViewListener {

	private CbbListView listView;

	/**
	 * Header holding the score text; it is set once in initView and later reloads do not update
	 * it.
	 */
	private View headView;
	private List<Gold> dataList;
	private MyGoldAdapter adapter;
	private Page page;
	/**
	 * Starts false and is set true in onCreate before the first load; the callbacks of both
	 * requests read it when a reply arrives.
	 */
	private boolean isRefresh = false;
	/**
	 * Page size sent to /gold/list; fewer rows back means the last page.
	 */
	private int limit = 10;

	public static GoldActivity newInstance() {
		return new GoldActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_gold);
		// Both first loads are full reloads, so the flag is set before either request is built.
		isRefresh = true;
		intActionBar();
		initView();
		listView.showLoadingView();
		intNotice();
		initMyGold();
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
				.setText("攒包币");
		mainActionBarView.findViewById(R.id.title_textsRight1).setVisibility(
				View.GONE);
		mainActionBarView.findViewById(R.id.home_messageTip).setVisibility(
				View.GONE);
	}

	private void initView() {
		listView = (CbbListView) findViewById(R.id.gold_list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);

		headView = LayoutInflater.from(this).inflate(R.layout.gold_top_layout,
				null);
		((TextView) headView.findViewById(R.id.gold_score)).setText("已攒得:"
				+ CbbConfig.score + "包币");
		// Added before showBBS sets the adapter, an order that older ListView versions require for
		// headers.
		listView.addHeaderView(headView);
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
	}

	private void intNotice() {
		// Offline: shows the fault view and skips the notice; initMyGold checks the network on its
		// own.
		if (!CbbConfig.netStats) {
			listView.showFaultView();
		} else {

			Page topPage = new Page();
			// A fresh cursor each time with limit 1, so only one notice is asked for.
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
				param.put("limit", 1);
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
							JSONObject data = response.optJSONObject("data");
							JSONArray list = data.optJSONArray("list");
							List<GoldNotice> temp = _mapper.readValue(
									list.toString(),
									new TypeReference<List<GoldNotice>>() {
									});
							// The dialog appears only when the list holds at least one notice, and
							// shows the first one's title and content separated by a blank line.
							if (temp != null && temp.size() != 0) {
								new CustomDialog.Builder(GoldActivity.this)
										.setPositiveButton(
												"我知道了",
												new android.content.DialogInterface.OnClickListener() {
													// The button listener has an empty body.
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												})
										.setMessage(
												temp.get(0).getTitle()
														+ "\n\n"
														+ temp.get(0)
																.getContent())
										.create().show();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Ends the loading view shared with the gold list, whichever reply lands
						// first.
						listView.stopLoadingView();
					} else {
						String errMsg = response.optString("errorDesp", "");
						if (!TextUtils.isEmpty(errMsg.trim())) {
							toast(errMsg);
							listView.stopLoadingView();
						} else {
							// Notice errors use the same refresh or load-more fault views as the
							// gold list.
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
			HttpUtil.newJsonRequest(this, 1, reqUrl, param, onBack, "notice_list");
		}

	}

	private void showBBS() {
		// Called only when dataList is first created; later refreshes clear the same list and
		// reuse this adapter.
		adapter = new MyGoldAdapter(this, dataList);
		listView.setAdapter(adapter);
	}

	/**
	 * 刷新/加载包币记录
	 */
	private void initMyGold() {
		// A missing cursor forces a reset too, so the first call works whatever the flag says.
		if (page == null || isRefresh) {
			if (!CbbConfig.netStats) {
				listView.showFaultView();
				return;
			}
			if (dataList == null) {
				dataList = new ArrayList<Gold>();
				showBBS();
			} else {
				dataList.clear();
				adapter.notifyDataSetChanged();
			}
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			// Drops a pending gold list request so its reply cannot append to the list just
			// cleared.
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
		HttpUtil.RequestBack onBaack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray bbsArray = data.optJSONArray("list");

						List<Gold> temp = _mapper.readValue(bbsArray.toString(),
								new TypeReference<List<Gold>>() {
								});
						// Rows are appended before the page check; on a refresh the list was
						// cleared first, so they replace the old ones.
						dataList.addAll(temp);
						JSONObject pageObject = data.optJSONObject("page");
						// Fewer rows than asked for ends paging, and
						// the first page (both ids 0) has no footer to mark done.
						if (temp.size() < limit) {
							listView.setPullLoadEnable(false);
							// For example, with limit 10, a load-more that gets 4 rows had sent a
							// cursor with a nonzero id, so the footer is marked done; a first page
							// of 4 only turns load-more off.
							if (page.getMinId() != 0 || page.getMaxId() != 0) {
								listView.setLoadMoreDone();
							}
						} else {
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}

						// Saved so the next load-more continues from the server's cursor.
						page = _mapper.readValue(pageObject.toString(),
								Page.class);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Runs even when parsing threw and skipped the notify and stopRefresh above.
					listView.stopLoadingView();
				} else {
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
				// An HTTP error reply shows the server fault view in either mode; no reply at all
				// shows the fault view on refresh or the load-more fault footer otherwise.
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

		HttpUtil.newJsonRequest(this, 1, reqUrl, object, onBaack, "GoldList");

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("攒金币页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only analytics here; the data is not reloaded on return to this screen.
		MobclickAgent.onPageStart("攒金币页面");
		MobclickAgent.onResume(this);
	}

	// ***************************************IXListViewListener*************************************
	@Override
	public void onRefresh() {
		isRefresh = true;
		initMyGold();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		initMyGold();
	}

	@Override
	public void onEmptyClick() {
		// Retries both the notice and the list, and only when the network flag reports a
		// connection.
		if (CbbConfig.netStats) {
			listView.showLoadingView();
			isRefresh = true;
			intNotice();
			initMyGold();
		}
	}

	@Override
	public void onClickItem(int postion) {
	}

	@Override
	public void cancleRequest() {
		// Cancels both tags this screen queues its requests under.
		CbbConfig.requestQueue.cancelAll("GoldList");
		CbbConfig.requestQueue.cancelAll("notice_list");
	}
}
