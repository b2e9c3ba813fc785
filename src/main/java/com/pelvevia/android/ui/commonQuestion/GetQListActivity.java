/*
 * Shows a paged, pull-to-refresh list of common questions for one question class, loaded from the
 * server's getQ endpoint. onCreate reads the class id and title from the intent, wires the list
 * view to the adapter, then sends the first request. onRefresh and onLoadMore each set a flag and
 * call the same request method. The response listener replaces or appends to listData, hands that
 * list to the adapter, and stores the server's page info in mPage, whose cursors drive the next
 * non-refresh request. A tapped item goes to QDetailActivity, which also reads the static title.
 */
package com.pelvevia.android.ui.commonQuestion;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.QListAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.entity.QListItem;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetQListActivity extends BaseActivity implements View.OnClickListener, CbbListView.IXListViewListener {

	// common question class Title
	public static String title = null;
	
	// the id of the common question class
	private int qId = 0;

	// the page object for listView paging control
	private Page mPage = null;

	// the list data
	private List<QListItem> listData = null;

	private QListAdapter mAdapter = null;

	private CbbListView mListView = null;

	private Dialog mDialog = null;

	/**
	 * These flags record which kind of request is pending; they pick the URL cursors, append
	 * versus replace, whether the dialog shows and which list spinner to stop, and both listeners
	 * clear them.
	 */
	private boolean refresh = false;
	private boolean loadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_question_list);
		init();
		getQList();
	}

	private void init() {

		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");

		// The intent must carry extras, or getExtras() returns null and this line throws; a
		// missing "qId" yields 0.
		qId = getIntent().getExtras().getInt("qId");
		title = getIntent().getExtras().getString("title");
		
		((TextView)findViewById(R.id.title)).setText(title);
		
		mPage = new Page();
		mPage.init(true);

		listData = new ArrayList<QListItem>();
		// ic is a field initializer, so it is already set when this runs inside onCreate.
		mAdapter = new QListAdapter(listData, this, ic);

		mListView = (CbbListView) findViewById(R.id.qListView);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.searchBtn).setOnClickListener(this);
	}

	// request get question list
	private void getQList() {
		// url
		String reqUrl = CbbConfig.BASE_URL + "/getQ";
		
		// param
		reqUrl += "?qClassId=" + qId;
		
		// A refresh ignores mPage and sends zero cursors, asking for the list from the start.
		if (refresh) {
			reqUrl += "&direction=0&maxId=0&minId=0";
		} else {
			reqUrl += "&direction=" + mPage.getDirection() + "&maxId=" + mPage.getMaxId() + "&minId=" + mPage.getMinId();
		}
		
		JsonObjectRequest mRequst = new JsonObjectRequest(Method.GET, reqUrl, new JSONObject(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						sPrint("get qlist back:" + response.toString());
						int statusCode = response.optInt("statusCode", 0);

						if (statusCode == 1) {
							try {
								JSONArray dataList = response.optJSONObject("data").optJSONArray("qList");
								// Load-more appends to the existing list; otherwise listData is
								// replaced, and since ic reads the field, clicks follow whichever
								// list the adapter was last given.
								if (loadMore) {
									List<QListItem> temp = _mapper.readValue(dataList.toString(), new TypeReference<List<QListItem>>() {});
									listData.addAll(temp);
								} else {
									listData = _mapper.readValue(dataList.toString(), new TypeReference<List<QListItem>>() {});
								}
								
								// With an empty result the adapter and mPage keep their previous
								// values, so the next load-more reuses the old cursors.
								if (listData.size() > 0) {
									// get the page info
									JSONObject pager = response.optJSONObject("data").optJSONObject("page");
	
									mAdapter.setListData(listData);
									mAdapter.notifyDataSetInvalidated();
									mAdapter.notifyDataSetChanged();
	
									// The page read here supplies getDirection, getMaxId and
									// getMinId for the next getQList call that is not a refresh.
									mPage = _mapper.readValue(pager.toString(), Page.class);
								} else {
									toast("暂无相关数据");
								}
							} catch (Exception e) {
								// A missing data or qList object throws inside the try and is only
								// logged; control still reaches the flag reset below.
								e.printStackTrace();
							}

						} else {
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else
								toast("获取问题列表失败");
						}
						// This runs for both good and bad status codes, so the pull spinner always
						// stops once a response arrives.
						if (refresh) {
							refresh = false;
							mListView.stopRefresh();
							mListView.setRefreshTime(Utility.getStringDate());
						}
						if (loadMore) {
							loadMore = false;
							mListView.stopLoadMore();
						}
						mDialog.dismiss();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the refresh/loadMore flags are cleared, the list
						// spinners stopped and the dialog dismissed.
						sPrint("##err:" + error.toString());
						toast("网络连接失败");
						if (refresh) {
							refresh = false;
							mListView.stopRefresh();
						}
						if (loadMore) {
							loadMore = false;
							mListView.stopLoadMore();
						}
						// dismiss is called even when the dialog was never shown for a pull
						// request.
						mDialog.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		mRequst.setRetryPolicy(CbbConstants.retryPolicy);
		mRequst.setTag("getQList");
		
		// The progress dialog only covers the initial load; pull gestures show their own
		// indicator.
		if (!(refresh || loadMore)) {
			mDialog.show();
		}
		CbbConfig.requestQueue.add(mRequst);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ActivityUtil.goBack(this);
			break;
		}
	}

	private QListAdapter.ItemClick ic = new QListAdapter.ItemClick() {

		@Override
		public void handleOnClickItem(int position) {
			try {
				// The position is used directly as an index into listData; an out-of-range index
				// is caught and logged.
				QListItem item = listData.get(position);
				Bundle bd = new Bundle();
				bd.putSerializable("item", item);
				ActivityUtil.next(GetQListActivity.this, QDetailActivity.class, bd, 0);
				
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("常见问题列表");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("常见问题列表");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		// Each gesture sets its flag before calling the shared request method, which reads it when
		// building the URL.
		refresh = true;
		getQList();
	}

	@Override
	public void onLoadMore() {
		loadMore = true;
		getQList();
	}

	@Override
	public void onClickItem(int position) {
	}

}
