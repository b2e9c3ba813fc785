/*
 * Shows the user's gold score and a paged history of gold entries, and shows the latest notice in
 * a dialog. onCreateView sends two requests at once: a notice list request for one entry and the
 * first page of the gold list. Both share mDialog. Refresh starts the gold list over with a new
 * list, adapter and cursor. Load-more sends back the page cursor from the last reply and adds the
 * rows it returns. dataList, adapter and page hold the paging state between requests.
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
import com.pelvevia.android.adapter.MyGoldAdapter;
import com.pelvevia.android.entity.Gold;
import com.pelvevia.android.entity.GoldNotice;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGold extends BaseFragment implements CbbListView.IXListViewListener {

	private CbbListView listView;
	private View contenView;
	private List<Gold> dataList;

	private MyGoldAdapter adapter;
	/**
	 * Set by onCreateView, onRefresh and onLoadMore before each initMyGold call to choose between
	 * restarting and continuing.
	 */
	private boolean isRefresh;
	/**
	 * Page size sent with each gold request, and also the count that decides whether load-more
	 * stays on.
	 */
	private int limit = 10;
	private Page page;

	/**
	 * Only one notice is asked for, and only the first one returned is shown.
	 */
	private int topLimit = 1;
	private Page topPage;

	public static FragmentGold newInstance() {
		FragmentGold fragment = new FragmentGold();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contenView = inflater.inflate(R.layout.fragment_gold, null);
		isRefresh = true;
		intActionBar();
		initView();
		intNotice();
		initMyGold();
		return contenView;
	}

	public void intActionBar() {

		TextView titleText = (TextView) getSherlockActivity()
				.getSupportActionBar().getCustomView()
				.findViewById(R.id.title_text);
		titleText.setText("攒金币");

	}

	private void initView() {
		((TextView) contenView.findViewById(R.id.gold_score)).setText("已攒得:"+CbbConfig.score+"金币");
		listView = (CbbListView) contenView.findViewById(R.id.gold_list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
	}

	private void intNotice() {
		mDialog.show();
		topPage = new Page();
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
			param.put("limit", topLimit);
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
						// The dialog needs an attached activity, so a reply that comes after the
						// fragment has left shows nothing.
						if (temp != null && temp.size() != 0 && getActivity() != null) {
							new CustomDialog.Builder(getActivity())
							.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setMessage(temp.get(0).getTitle()+"\n\n"+ temp.get(0).getContent())
							.create().show();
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
						toast("网络连接失败");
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
				param, onBack, "notice_list");
	}

	/**
	 * Binds a new adapter to the current dataList. It must run whenever dataList is replaced, or
	 * the list would keep showing the old rows.
	 */
	private void showBBS() {
		adapter = new MyGoldAdapter(getActivity(), dataList);
		listView.setAdapter(adapter);
	}

	/**
	 * 初始化数据
	 */
	private void initMyGold() {
		mDialog.show();
		// A null page means no load has run yet, so the first call resets just as a refresh does.
		if (page == null || isRefresh) {
			dataList = new ArrayList<Gold>();
			page = new Page();
			// The gold list starts with direction 1, while the notice and saved-item requests
			// start with 0.
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			showBBS();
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
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray bbsArray = data.optJSONArray("list");
						List<Gold> temp = _mapper.readValue(
								bbsArray.toString(),
								new TypeReference<List<Gold>>() {
								});
						dataList.addAll(temp);
						JSONObject pageObject = data.optJSONObject("page");
						page = _mapper.readValue(pageObject.toString(),
								Page.class);
						// With limit 10, a reply of 10 rows leaves load-more on, and a reply of 7
						// turns it off as the last page.
						if (temp.size() < limit) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						adapter.notifyDataSetChanged();
						listView.stopLoadMore();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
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
						toast("网络连接失败");
					}
				}
				// The list's loading state is stopped here on every outcome of the reply,
				// including parse failures caught above.
				listView.stopLoadMore();
				listView.stopRefresh();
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
				object, onBack, "GoldList");

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("攒金币页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("攒金币页面");
	}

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
	public void onClickItem(int position) {
	}

}
