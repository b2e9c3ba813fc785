/*
 * Shows the signed-in user's own forum topics in a pull-to-refresh list, loaded from the server
 * page by page, and lets the user delete one after confirming. onCreateView and onRefresh set
 * isRefresh, so initBbsDate clears the list and the paging cursor and binds a new adapter.
 * onLoadMore leaves them alone, so the next page is appended. Each request sends the Page cursor,
 * and the page the server returns replaces bbsPage, so the next load-more continues from there.
 * bbsTopics is shared by the adapter, both network callbacks and onDelete, whose position indexes
 * into it.
 */
package com.pelvevia.android.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MyBbsAdapter;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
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

public class FragmentMybbs extends BaseFragment implements CbbListView.IXListViewListener,MyBbsAdapter.MyOnMenuClickListener{
	
	private View contenView;
	private CbbListView listView;
	private Page bbsPage;									// 翻页控制器
	private List<BBsTopic> bbsTopics;
	private MyBbsAdapter adapter;
	/**
	 * Sent unchanged in every list request as topicLimit and replyLimit.
	 */
	private int topicLimit = 5;
	private int replyLimit=0;
	private int position;
	/**
	 * When true, the next initBbsDate starts over from an empty list. onLoadMore sets it false so
	 * results accumulate.
	 */
	private boolean isRefresh=false;
	public static FragmentMybbs newInstance() {
		FragmentMybbs fragment = new FragmentMybbs();
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contenView = inflater.inflate(R.layout.fragment_mybbs, null);
		// Set before the first load so initBbsDate builds the list and adapter. bbsPage is also
		// still null at this point.
		isRefresh=true;
		initView();
		intActionBar();
		initBbsDate();
		return contenView;
	}

	private void initView() {
		listView=(CbbListView) contenView.findViewById(R.id.mybbs_list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
	}

	public void intActionBar() {
		View v = getSherlockActivity().getSupportActionBar().getCustomView();
		((TextView) v.findViewById(R.id.title_text)).setText("我的帖子");
	}

	/**
	 * The adapter holds the bbsTopics list itself, so later addAll/remove calls plus
	 * notifyDataSetChanged update the view. It must be rebuilt whenever bbsTopics is replaced by a
	 * new list.
	 */
	private void showBBS() {
		adapter = new MyBbsAdapter(getActivity(), bbsTopics);
		adapter.setClickListener(this);
		listView.setAdapter(adapter);
	}

	private void initBbsDate() {
		mDialog.show();

		// Starts from direction 1 with both ids at 0 and binds the empty list right away, so the
		// old rows vanish before the response arrives.
		if (bbsPage == null || isRefresh) {
			bbsTopics = new ArrayList<BBsTopic>();
			bbsPage = new Page();
			bbsPage.setDirection(1);
			bbsPage.setMaxId(0);
			bbsPage.setMinId(0);
			showBBS();
		}

		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/list";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", bbsPage.getDirection());
			pageObj.put("maxId", bbsPage.getMaxId());
			pageObj.put("minId", bbsPage.getMinId());
			
			param.put("page", pageObj);
			param.put("topicLimit", topicLimit);
			param.put("replyLimit", replyLimit);
			// Requires CbbConfig.user to be set.
			param.put("userId", CbbConfig.user.getUserId());
			
		} catch (JSONException e1) {
			e1.printStackTrace();

		}
		System.out.println("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				
				if (statusCode == 1) {
					// 回调操作
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray bbsArray = data.optJSONArray("bbsTopicVoList");
						// Appended rather than replaced. After a refresh the list was emptied
						// above, so it then holds only this page.
						List<BBsTopic> temp = _mapper.readValue(bbsArray.toString(), new TypeReference<List<BBsTopic>>() {});
						bbsTopics.addAll(temp);

						JSONObject pageObject = data.optJSONObject("page");
						// The server's page replaces the local cursor and is sent back on the next
						// load-more.
						bbsPage = _mapper.readValue(pageObject.toString(),Page.class);

						// A short page turns load-more off. For example, with a pageSize of 10, 7
						// topics disable it, while exactly 10 leave it on even if nothing more
						// follows.
						if (temp.size() < CbbConfig.pageSize) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}

						adapter.notifyDataSetChanged();
						listView.stopLoadMore();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
						// An empty result hides the list and shows the mybbs_detail view instead.
						if (bbsTopics.size() == 0) {
							listView.setVisibility(View.GONE);
							contenView.findViewById(R.id.mybbs_detail).setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.VISIBLE);
							contenView.findViewById(R.id.mybbs_detail).setVisibility(View.GONE);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// A blank or missing errorDesp falls back to a generic toast.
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
			public void onError() {
				// On a transport error the list keeps whatever it already showed.
				mDialog.dismiss();
			}

		};
		HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, param,onBack, "GetMyBBs");
	}

	@Override
	public void onStart() {
		super.onStart();
		sPrint("quesstart");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的帖子页面");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的帖子页面");
	}

	/**
	 * Both pull gestures reuse initBbsDate and differ only in the isRefresh flag.
	 */
	@Override
	public void onRefresh() {
		isRefresh=true;
		initBbsDate();	
	}

	@Override
	public void onLoadMore() {
		isRefresh=false;
		initBbsDate();
	}

	@Override
	public void onClickItem(int position) {
		
	}

	/**
	 * Called from the adapter's menu. It shows a confirmation dialog, and only its 确认 button goes
	 * on to onDelete.
	 */
	@Override
	public void onClick(final int position) {
		
		new CustomDialog.Builder(getActivity())
		.setMessage("删除收藏")	
		.setNegativeButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
						onDelete(position);
					}
				})
		.setPositiveButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	/**
	 * Sends the topic owner's id, the acting user's id and the topic id. The same position is used
	 * again in the callback, so it assumes bbsTopics has not changed while the request was in
	 * flight.
	 */
	private void onDelete(final int position) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/remove";
		JSONObject param = new JSONObject();
		try{
		param.put("userId", bbsTopics.get(position).getUserId());
		param.put("doUserId", CbbConfig.user.getUserId());
		param.put("topicId", bbsTopics.get(position).getTopicId());
		
		}catch (JSONException e1) {
			e1.printStackTrace();

		}
		System.out.println("##"+param.toString());

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					toast("操作成功");
					// The row is removed locally only after the server reports success, with no
					// reload from the server.
					bbsTopics.remove(position);
					adapter.notifyDataSetChanged();
				}else {
					String errMsg=response.optString("errorDesp","");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				

				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
			}
		};

		HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, param,
				onBack, "REMOVE/SHIELDING");
	}
	/**
	 * Opens the topic's message screen with its id and list position. Any result comes back with
	 * request code 201.
	 */
	@Override
	public void onItemClick(int position, BBsTopic topic) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), BbsMessageActivity.class);
		intent.putExtra("topicId", topic.getTopicId());
		intent.putExtra("position", position);
		startActivityForResult(intent, 201);
	}
}
