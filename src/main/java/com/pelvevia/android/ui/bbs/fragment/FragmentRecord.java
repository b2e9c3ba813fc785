/*
 * Shows one pageable list of diary records, each kept as a raw JSON string, loaded by paged POST
 * requests. onCreateView reads flag and text from the arguments, builds a request tag for that
 * flag, sets up the list and adapter, and calls loadFirst. Pull-to-refresh, load-more and the
 * empty-view click all lead to getListdata, where isRefresh decides whether the cursor resets and
 * the list is cleared. After each success the server's page object replaces the local cursor, and
 * the results of screens opened from a row patch, remove or reload the row at nowPosition.
 */
package com.pelvevia.android.ui.bbs.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsRecordAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.record.RecordDetailActivity;
import com.pelvevia.android.ui.record.RecordReplyDetailActivity;
import com.pelvevia.android.ui.user.UserInfoActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of 偷窥日记 (VoyeurRecordActivity): flag 0 lists the hot diaries of everybody, flag 1
 * the diaries of the users you follow (login needed).
 */
public class FragmentRecord extends BaseFragment implements CbbListView.IXListViewListener,
		BbsRecordAdapter.MyRecordListClick {

	private View contentView;
	private CbbListView listView;
	private BbsRecordAdapter adapter;
	/**
	 * Shared with the adapter through setDataList. Rows are JSON strings, so an edit parses a row,
	 * changes it and stores it back as a string.
	 */
	private List<String> recordList;
	/**
	 * The JSON text of recordTypeList from the last response that had one, passed on to the detail
	 * screen. It is null until then.
	 */
	private String typeString;
	/**
	 * Null until the first getListdata call. onResume uses null to mean that this page has never
	 * loaded.
	 */
	private Page page;
	/**
	 * True resets the cursor and replaces the list; false appends the next page.
	 */
	private boolean isRefresh = true;
	/**
	 * Read from the arguments, 0 when missing: 0 selects the hot list and 1 the followed list.
	 */
	private int flag;
	private String text;
	/**
	 * A response with fewer rows than this means there is nothing more to load.
	 */
	private int limit = 10;
	/**
	 * Index of the last clicked row; onActivityResult applies its changes to this row.
	 */
	private int nowPosition;
	/** one per page: the two pages load at once, and each refresh cancels only its own request */
	private String tag = "getRecord";

	/**
	 * Sets no arguments, so flag stays 0 and text stays null unless the caller sets them.
	 */
	public static FragmentRecord newInstance() {
		return new FragmentRecord();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_record, null);
		Bundle bd = getArguments();
		if (bd != null) {
			flag = bd.getInt("flag", 0);
			text = bd.getString("text");
		}
		// For example, flag 1 gives "getRecord1". The two pages then never cancel each other's
		// requests.
		tag = "getRecord" + flag;
		initView();
		// Runs after initView, because it uses listView.
		loadFirst();
		return contentView;
	}

	private void initView() {
		recordList = new ArrayList<String>();
		listView = (CbbListView) contentView.findViewById(R.id.record_list);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(true);
		// Load-more stays off until a full page arrives.
		listView.setPullLoadEnable(false);
		listView.initEmptyView(getActivity());
		listView.setEmptyOnClickListener(this);
		adapter = new BbsRecordAdapter(getActivity(), recordList);
		adapter.setRecordListClick(this);
		listView.setAdapter(adapter);
	}

	private void loadFirst() {
		// The followed page has nothing to show without a user.
		if (flag == 1 && CbbConfig.user == null) {
			return;
		}
		// Reads the app-wide flag and shows the fault view without sending a request.
		if (!CbbConfig.netStats) {
			listView.showFaultView();
			return;
		}
		listView.showLoadingView();
		// The first load always resets the cursor and the list.
		isRefresh = true;
		getListdata();
	}

	/**
	 * POST /record/hotList (flag 0) or /record/attentionList (flag 1), paged like /record/list.
	 */
	private void getListdata() {
		// On a refresh or a first call the cursor restarts at direction 1 with both ids 0.
		if (isRefresh || page == null) {
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			// Cancels any request of this tag that is still running, so an old response cannot
			// land in the new list.
			CbbConfig.requestQueue.cancelAll(tag);
		}
		String reqUrl = CbbConfig.BASE_URL + (flag == 1 ? "/record/attentionList" : "/record/hotList");
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			param.put("page", pageObj);
			param.put("limit", limit);
			// userId is sent only when someone is logged in.
			if (CbbConfig.user != null) {
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				// Only statusCode 1 counts as success; a missing code reads as 0 and takes the
				// error branch.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					// Only a refresh clears the list; load-more appends to the rows already shown.
					if (isRefresh) {
						recordList.clear();
					}
					JSONArray array = data.optJSONArray("recordVoList");
					// A missing array is read as zero rows.
					int size = array == null ? 0 : array.length();
					for (int i = 0; i < size; i++) {
						// Rows stay raw JSON strings, as the detail screens take them.
						recordList.add(array.optString(i));
					}
					JSONArray typeArray = data.optJSONArray("recordTypeList");
					// When a response has no type list, the previous typeString is kept.
					if (typeArray != null) {
						typeString = typeArray.toString();
					}
					try {
						// Without a page object the old cursor stays, and the next load-more sends
						// it again.
						JSONObject pageObject = data.optJSONObject("page");
						if (pageObject != null) {
							page = _mapper.readValue(pageObject.toString(), Page.class);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Example: with limit 10, 7 rows turn load-more off, while 10 rows keep it on.
					if (size < limit) {
						listView.setPullLoadEnable(false);
						// The "all loaded" footer is shown only for load-more, not for a refresh.
						if (!isRefresh) {
							listView.setLoadMoreDone();
						}
					} else {
						listView.setPullLoadEnable(true);
						listView.stopLoadMore();
					}
					// The list is handed back to the adapter before notifying it.
					adapter.setDataList(recordList);
					adapter.notifyDataSetChanged();
					listView.stopRefresh();
					listView.setRefreshTime(Utility.getStringDate());
					listView.stopLoadingView();
				} else {
					listView.stopLoadMore();
					listView.stopRefresh();
					String errMsg = response.optString("errorDesp", "");
					// An error text that is empty or only whitespace counts as missing and takes
					// the fault views.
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
				listView.stopLoadMore();
				listView.stopRefresh();
				// A network response here means the server answered with an HTTP error, so the
				// server fault view shows even on load-more. A null response is a network failure.
				if (ve.networkResponse != null) {
					listView.showServerFaultView();
				} else if (isRefresh) {
					listView.showFaultView();
				} else {
					listView.setLoadMoreFault();
				}
			}
		};
		// Queued with this page's tag, so cancelAll(tag) can stop it.
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, tag);
	}

	@Override
	public void recordClick(int position, View view) {
		// Stored before any screen is launched, so the result can find the row.
		nowPosition = position;
		switch (view.getId()) {
		case R.id.record_item_pic:
			Intent intent = new Intent(getActivity(), RecordDetailActivity.class);
			// The row is passed on as its raw JSON string.
			intent.putExtra("record", recordList.get(position));
			intent.putExtra("type", typeString);
			startActivityForResult(intent, 1);
			break;
		case R.id.record_item_contentBtn:
			Intent intent1 = new Intent(getActivity(), RecordReplyDetailActivity.class);
			// onActivityResult branches only on resultCode, so request codes 1 and 2 are handled
			// the same way.
			intent1.putExtra("recordId", adapter.getItem(position).optLong("recordId"));
			startActivityForResult(intent1, 2);
			break;
		case R.id.record_item_Header:
			long userId = adapter.getItem(position).optLong("userId");
			// 自己的头像进入"我的"
			if (CbbConfig.user != null && CbbConfig.user.getUserId() == userId) {
				Intent intent2 = new Intent(getActivity(), MainActivity.class);
				// Opens MainActivity at index 4 for the user's own avatar.
				intent2.putExtra("index", 4);
				startActivity(intent2);
			} else {
				Intent intent2 = new Intent(getActivity(), UserInfoActivity.class);
				intent2.putExtra("userId", userId);
				startActivity(intent2);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void recordLongClick(String str) {
		ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(
				Context.CLIPBOARD_SERVICE);
		// Copies the text of the long-pressed row to the clipboard, then confirms with a toast.
		cmb.setText(str);
		toast("复制成功");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the list has shrunk below the remembered index, for example after a refresh, nothing
		// is patched, so set and remove cannot go out of range.
		if (nowPosition >= recordList.size()) {
			return;
		}
		switch (resultCode) {
		case 1:// 编辑后刷新
			// Reloads the whole list from a reset cursor.
			isRefresh = true;
			getListdata();
			break;
		case 2:// 点赞
			JSONObject jsonObject = adapter.getItem(nowPosition);
			try {
				// Updates the row locally without reloading; for example, praiseCount 4 becomes 5,
				// and praise is set to true.
				jsonObject.put("praiseCount", jsonObject.optInt("praiseCount") + 1);
				jsonObject.put("praise", true);
				recordList.set(nowPosition, jsonObject.toString());
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 3:// 删除
			// Later rows shift down by one, so nowPosition now points at the next row.
			recordList.remove(nowPosition);
			adapter.notifyDataSetChanged();
			break;
		case 4:// 更新
			// The row is replaced only when the result carries a record string.
			if (data != null && data.getStringExtra("record") != null) {
				recordList.set(nowPosition, data.getStringExtra("record"));
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A login made from the followed page's prompt shows up on return.
		if (flag == 1 && CbbConfig.user != null && page == null) {
			// Reached when this is the followed page, a user is now logged in and page is still
			// null. That happens when loadFirst returned early because nobody was logged in.
			loadFirst();
		}
		// The page name is the fixed label plus text. onPause ends the page with the same name.
		MobclickAgent.onPageStart("偷窥日记" + (text == null ? "" : text));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("偷窥日记" + (text == null ? "" : text));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels this page's requests so their callbacks do not update a destroyed view.
		CbbConfig.requestQueue.cancelAll(tag);
	}

	@Override
	public void onEmptyClick() {
		// The empty or fault view reloads from scratch through loadFirst.
		loadFirst();
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getListdata();
	}

	@Override
	public void onLoadMore() {
		// Keeps the current cursor and list, so the next page is appended.
		isRefresh = false;
		getListdata();
	}

	/**
	 * Does nothing here; row clicks arrive through recordClick instead.
	 */
	@Override
	public void onClickItem(int position) {
	}
}
