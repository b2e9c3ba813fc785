/*
 * Shows the user's collections in a pull-to-refresh, load-more list, fetched with Volley POST
 * requests that carry the session cookie headers. init wires up the list, the adapter, the pager
 * and one progress dialog, and getCollections then builds and sends the page request. onRefresh
 * and onLoadMore set the refresh and loadMore flags before the request goes out, and the response
 * callbacks read them to decide whether to replace or append rows. Tapping a row opens the detail
 * screen, and a result from it can remove that row, while the delete action posts the collect id
 * and drops the row on success.
 */
package com.pelvevia.android.ui.myCollections;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.CollectionsAdapter;
import com.pelvevia.android.entity.Collection;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsActivity extends BaseActivity implements CbbListView.IXListViewListener {
	private CbbListView collectionList = null;
	/**
	 * Holds the page bounds from the last non-empty response; they are sent back only when loading
	 * more.
	 */
	private Page mPager = null;
	private List<Collection> colListData = null;
	/**
	 * Set by onRefresh and read and cleared in the success callback, so it only decides which list
	 * spinner is stopped.
	 */
	private boolean refresh = false;
	/**
	 * Set by onLoadMore before the request; the callbacks read it to choose append over replace
	 * and then clear it.
	 */
	private boolean loadMore = false;
	private CollectionsAdapter mcAdapter = null;
	/**
	 * Position of the row last opened in the detail screen, used by onActivityResult to remove
	 * that row.
	 */
	private int curIndex = 0;
	private Dialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collections);
		// init must run first because getCollections uses mDialog, mPager and the adapter.
		init();
		getCollections();
	}

	private void init() {
		// The fetch and delete requests share this one dialog; each of their callbacks dismisses
		// it.
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		collectionList = (CbbListView) findViewById(R.id.collectionList);
		collectionList.setXListViewListener(this);
		collectionList.setPullLoadEnable(true);
		collectionList.setPullRefreshEnable(true);
		mPager = new Page();
		// itemClickListener is a field initializer, so it is already assigned when onCreate passes
		// it here.
		mcAdapter = new CollectionsAdapter(this, itemClickListener);
		collectionList.setAdapter(mcAdapter);
		colListData = new ArrayList<Collection>();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityUtil.goBack(CollectionsActivity.this);
			}
		});
	}

	/**
	 * Requests the user's collections; pages onward from the last page when loading more.
	 */
	private void getCollections() {
		// The shared queue is created lazily here; deleteUserCollect adds to it without this
		// check, so it depends on a fetch having run first.
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		String reqUrl = new StringBuilder(String.valueOf(CbbConfig.BASE_URL)).append("/getUserCollect").toString();
		reqUrl = new StringBuilder(String.valueOf(reqUrl)).append("?uId=").append(CbbConfig.user.getUserId()).toString();
		JSONObject getColParam = new JSONObject();
		try {
			getColParam.put("userId", CbbConfig.user.getUserId());
			JSONObject pageObj = new JSONObject();
			// A first load or refresh sends zero for direction, maxId and minId, while a load-more
			// sends the bounds kept in mPager.
			if (loadMore) {
				pageObj.put("direction", mPager.getDirection());
				pageObj.put("maxId", mPager.getMaxId());
				pageObj.put("minId", mPager.getMinId());
			} else {
				pageObj.put("direction", 0);
				pageObj.put("maxId", 0);
				pageObj.put("minId", 0);
			}
			getColParam.put("page", pageObj);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint("url:" + reqUrl + "\nParam:" + getColParam.toString());
		JsonObjectRequest getCollectionsReq = new JsonObjectRequest(Request.Method.POST, reqUrl, getColParam,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only one spinner is stopped, and refresh takes precedence over loadMore.
						if (refresh) {
							refresh = false;
							collectionList.stopRefresh();
						} else if (loadMore) {
							collectionList.stopLoadMore();
						}
						// A missing statusCode defaults to 0 and takes the error branch.
						int statusCode = response.optInt("statusCode", 0);
						if (statusCode == 1) {
							sPrint("get collections suc:" + response.toString());
							JSONObject data = response.optJSONObject("data");
							JSONObject pageObj = data.optJSONObject("page");
							JSONArray colList = data.optJSONArray("collectList");
							// An empty load-more page leaves mPager and the list untouched;
							// loadMore is still cleared below, so a later load-more resends the
							// same page bounds.
							if (colList.length() > 0) {
								try {
									// The size is taken before appending so the list scrolls to
									// the first new row; with 20 rows and 10 more loaded, the
									// selection goes to index 20.
									int preIndex = colListData.size();
									mPager = _mapper.readValue(pageObj.toString(), new TypeReference<Page>() {});
									// A first load or refresh replaces the whole list, and a
									// load-more appends the mapped page to it.
									if (!loadMore) {
										colListData = _mapper.readValue(colList.toString(),
												new TypeReference<List<Collection>>() {});
									} else {
										List<Collection> temp = _mapper.readValue(colList.toString(),
												new TypeReference<List<Collection>>() {});
										colListData.addAll(temp);
									}
									mcAdapter.setDataList(colListData);
									mcAdapter.notifyDataSetInvalidated();
									mcAdapter.notifyDataSetChanged();
									if (loadMore)
										collectionList.setSelection(preIndex);
								} catch (JsonParseException e) {
									e.printStackTrace();
								} catch (JsonMappingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								// An empty first load or refresh resets the pager and clears the
								// list before showing the empty-state toast.
								if (!loadMore) {
									mPager = new Page();
									colListData = new ArrayList<Collection>();
									mcAdapter.setDataList(colListData);
									mcAdapter.notifyDataSetInvalidated();
									mcAdapter.notifyDataSetChanged();
									toast("您还没有进行任何收藏哦~", 3000);
								}
							}
						} else {
							// A description that is only whitespace counts as empty and falls back
							// to the generic failure toast.
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim()))
								toast(errMsg);
							else
								toast("获取收藏列表失败");
						}
						// loadMore is cleared on every response, so the next refresh is not
						// treated as an append.
						if (loadMore) {
							loadMore = false;
						}
						mDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						sPrint("err:" + arg0.toString());
						// Only the load-more footer is stopped on a network error.
						if (loadMore) {
							loadMore = false;
							collectionList.stopLoadMore();
						}
						toast("网络连接失败");
						mDialog.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		getCollectionsReq.setRetryPolicy(CbbConstants.retryPolicy);
		getCollectionsReq.setTag("getCol");
		mDialog.show();
		CbbConfig.requestQueue.add(getCollectionsReq);
	}

	@Override
	public void onRefresh() {
		refresh = true;
		getCollections();
	}

	@Override
	public void onLoadMore() {
		loadMore = true;
		getCollections();
	}

	private CollectionsAdapter.ColItemClickListener itemClickListener = new CollectionsAdapter.ColItemClickListener() {
		@Override
		public void handleOnItemClick(int index) {
			curIndex = index;
			// The index comes from the adapter, and the Collection object is passed to the detail
			// screen as a Serializable extra.
			Collection coll = colListData.get(index);
			Bundle bd = new Bundle();
			bd.putSerializable("col", coll);
			// Request code 99 is the one onActivityResult checks for.
			ActivityUtil.next(CollectionsActivity.this, CollectionDetailActivity.class, bd, 99);
		}

		@Override
		public void handleOnDelete(int index) {
			// The row's index is fixed at click time and reused when the delete response arrives.
			deleteUserCollect(index, colListData.get(index).getId());
		}
	};

	@Override
	public void onClickItem(int position) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 99) {
			// Result code 98 with collected false means the item was un-collected on the detail
			// screen, so the row at curIndex is removed locally without refetching.
			if (resultCode == 98) {
				boolean collected = data.getExtras().getBoolean("collected");
				if (!collected) {
					colListData.remove(curIndex);
					mcAdapter.setDataList(colListData);
					mcAdapter.notifyDataSetInvalidated();
					mcAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page timing is started here and ended in onPause, so the two calls must stay paired.
		MobclickAgent.onPageStart("我的收藏界面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的收藏界面");
		MobclickAgent.onPause(this);
	}

	private void deleteUserCollect(final int index, long collId) {
		JSONObject deleteColParam = new JSONObject();
		try {
			deleteColParam.put("userId", CbbConfig.user.getUserId());
			deleteColParam.put("collectId", collId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String reqUrl = new StringBuilder(String.valueOf(CbbConfig.BASE_URL)).append("/deleteUserCollect")
				.append("?uId=").append(CbbConfig.user.getUserId()).toString();
		sPrint("url:" + reqUrl);
		sPrint("param:" + deleteColParam.toString());
		JsonObjectRequest deleteUserColReq = new JsonObjectRequest(Request.Method.POST, reqUrl, deleteColParam,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The dialog is dismissed before the status is checked, so it closes on
						// both success and failure.
						mDialog.dismiss();
						int statusCode = response.optInt("statusCode", 0);
						sPrint("###add user collection back:" + response.toString());
						if (statusCode == 1) {
							toast("取消收藏成功");
							// Removes the row from the adapter's own dataList at the index
							// captured when delete was tapped.
							mcAdapter.dataList.remove(index);
							mcAdapter.notifyDataSetInvalidated();
							mcAdapter.notifyDataSetChanged();
						} else {
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else {
								toast("取消收藏失败");
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						sPrint("##err:" + arg0.toString());
						toast("网络连接失败");
						mDialog.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		deleteUserColReq.setRetryPolicy(CbbConstants.retryPolicy);
		// The tag lets queued requests of this kind be found or cancelled as a group through the
		// Volley queue.
		deleteUserColReq.setTag("deleteUserColl");
		mDialog.show();
		CbbConfig.requestQueue.add(deleteUserColReq);
	}
}
