/*
 * Shows the community board list and a search overlay on top of it. On each resume, getBbsType
 * posts to /bbsType/newList and fills dataList, which BbsMainAdapter displays; board taps, search
 * suggestions and the topic search all read that list by index. showSearchView opens the overlay
 * and hideSearchView closes it; typing offers three suggestions, and picking one runs
 * searchBbsDate (topics in board 0 or 1) or searchRecordDate (records). Both searches share
 * searrchListView, page, isRefresh and the "getBBs" request tag. The host activity must implement
 * BackHandlerInterface and route back presses to onBackPressed.
 */
package com.pelvevia.android.ui.index.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsMainAdapter;
import com.pelvevia.android.adapter.BbsMainAdapter.MyBbsMainListClick;
import com.pelvevia.android.adapter.BbsRecordSearchAdapter;
import com.pelvevia.android.adapter.BbsRecordSearchAdapter.MyRecordListClick;
import com.pelvevia.android.adapter.BbsSearchAdapter;
import com.pelvevia.android.adapter.BbsSearchAdapter.MyOnMenuClickListener;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.entity.BBsType;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.entity.RecordType;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.bbs.BbsActivity;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
import com.pelvevia.android.ui.bbs.VoyeurRecordActivity;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.record.RecordDetailActivity;
import com.pelvevia.android.ui.record.RecordReplyDetailActivity;
import com.pelvevia.android.ui.user.UserInfoActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CbbListView.IXListViewListener;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.pelvevia.android.utils.view.MyListView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表主页
 * 
 */
public class FragmentBbs extends BaseFragment implements OnClickListener,
		MyBbsMainListClick, MyRecordListClick, IXListViewListener, MyOnMenuClickListener {

	private View contentView;
	private List<BBsType> dataList;
	/**
	 * Each entry is one record kept as a raw JSON string; recordClick parses it again or passes it
	 * on unchanged.
	 */
	private List<String> recordList;// 随手拍数据
	private List<RecordType> recordTypeList;
	/**
	 * Display names for record types, with "全部" first; filled only from the first page of a record
	 * search.
	 */
	private List<String> typeList;
	private BbsMainAdapter adapter;
	private BbsSearchAdapter searchBbsSearchAdapter;// 包包搜索数据adater
	private BbsRecordSearchAdapter searchRecordAdapter;// 随手拍搜索数据adater
	private MyListView listView;
	private View footView;
	private EditText searchText;// 搜索输入框
	private TextView searchItem1, searchItem2, searchItem3;
	private Context context;
	private CbbListView searrchListView;// 搜索数据列表
	private MyEmptyView myEmptyView;// 空信息
	private List<BBsTopic> bbsTopics ;
	/**
	 * Paging cursor shared by both searches. It is null until the first search and is reset
	 * whenever isRefresh is true; after each successful response it is replaced by the server's
	 * page object.
	 */
	private Page page ;
	private int topicLimit = 10;// 每页加载数量
	/**
	 * True means the next search call discards the current results and page and starts from
	 * direction 1 with maxId and minId at 0; false means it appends using the current page.
	 */
	private boolean isRefresh = false;
	/**
	 * Remembers which search ran last, so onRefresh and onLoadMore call the same endpoint again:
	 * topics when true, records when false.
	 */
	private boolean isSearchBbs = false;
	/**
	 * Raw JSON of recordTypeList from the first record page, forwarded unparsed to
	 * RecordDetailActivity.
	 */
	private String typeString;// 随手拍类型 json字符串
	/**
	 * Index into dataList for the topic search's bbsTypeId; -1 means no board has been chosen yet.
	 */
	private int flag = -1;

	/**
	 * Holds the instance most recently created by newInstance; each call overwrites it.
	 */
	public static FragmentBbs fragment;

	public static FragmentBbs newInstance() {
		fragment = new FragmentBbs();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must run before initData because the listeners it installs read dataList and
		// the views; initData then creates the empty list before any text event or response can
		// arrive.
		contentView = inflater.inflate(R.layout.activity_bbs_main, null);
		context = getSherlockActivity();
		initActionBar();
		initView();
		initData();
		return contentView;
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		myEmptyView = (MyEmptyView) contentView.findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		listView = (MyListView) contentView.findViewById(R.id.bbs_main_list);
		// The footer's button opens VoyeurRecordActivity. It stays hidden until getBbsType
		// succeeds, so it never appears under an empty list.
		footView = LayoutInflater.from(context).inflate(
				R.layout.bbs_main_foot, null);
		footView.findViewById(R.id.bbs_main_foot_btn).setOnClickListener(this);
		footView.setVisibility(View.GONE);

		listView.addFooterView(footView);
		searchText = (EditText) contentView.findViewById(R.id.bbs_main_searchText);
		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH && !dataList.isEmpty()) {
					// Enter runs a topic search with the flag last chosen; with no scope chosen
					// yet it searches the first board.
					if (flag == -1) {
						flag = 0;
					}
					isSearchBbs = true;
					isRefresh = true;
					searchBbsDate();
					contentView.findViewById(R.id.bbs_main_searchItem).setVisibility(View.GONE);
					contentView.findViewById(R.id.bbs_search_listView).setVisibility(View.VISIBLE);
				}
				// Returning false leaves the editor action to default handling even after a search
				// has started.
				return false;
			}
		});
		searchItem1 = (TextView) contentView.findViewById(R.id.bbs_main_searchItemText1);
		searchItem2 = (TextView) contentView.findViewById(R.id.bbs_main_searchItemText2);
		searchItem3 = (TextView) contentView.findViewById(R.id.bbs_main_searchItemText3);
		searchItem1.setOnClickListener(this);
		searchItem2.setOnClickListener(this);
		searchItem3.setOnClickListener(this);
		contentView.findViewById(R.id.bbs_main_searchBtn).setOnClickListener(this);
		contentView.findViewById(R.id.bbs_main_searchView).setOnClickListener(this);
		searrchListView = (CbbListView) contentView.findViewById(R.id.bbs_search_list);
		searrchListView.setXListViewListener(this);
		// Load-more stays off until a search page comes back full; the search callbacks switch it
		// on and off from then on.
		searrchListView.setPullLoadEnable(false);
		searrchListView.setPullRefreshEnable(true);
		searrchListView.initEmptyView(getSherlockActivity());
		searrchListView.setEmptyOnClickListener(this);
		
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s) && dataList.size() > 1) {
					// The labels read dataList slots 0 and 1, so suggestions are shown only once
					// the type list holds at least two entries. Before getBbsType succeeds the list
					// is empty.
					searchItem1.setText("搜索" + dataList.get(0).getBbsTypeName() + ":   \"" + s
							+ "\"");
					searchItem2.setText("搜索" + dataList.get(1).getBbsTypeName() + ":   \"" + s
							+ "\"");
					searchItem3.setText("搜索偷窥日记:   \"" + s + "\"");
					contentView.findViewById(R.id.bbs_main_searchItem).setVisibility(View.VISIBLE);
					contentView.findViewById(R.id.bbs_search_listView).setVisibility(View.GONE);
					
				}else{
					searchItem1.setText("");
					searchItem2.setText("");
					searchItem3.setText("");
					contentView.findViewById(R.id.bbs_main_searchItem).setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * 显示键盘
	 */
	private void showKeyboard(){
		// showSearchView calls requestFocus first, because showSoftInput acts on the focused view.
		InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(searchText, 0);
	}

	/**
	 * 初始化填充数据
	 */
	private void initData() {
		// The adapter is built around this list. getBbsType later swaps in a new list through
		// setDataList, so the field and the adapter stay in step.
		dataList = new ArrayList<BBsType>();

		adapter = new BbsMainAdapter(context, dataList);
		adapter.setRecordListClick(this);
		listView.setAdapter(adapter);
	}

	/**
	 * 获取BBS大类
	 */
	private void getBbsType() {
		// With CbbConfig.netStats false, no request is made and the empty view shows the network
		// fault state.
		if (!CbbConfig.netStats) {
			myEmptyView.showFaultView();
		} else {
			myEmptyView.showLoadingView();
			String reqUrl = CbbConfig.BASE_URL + "/bbsType/newList";
			JSONObject object = new JSONObject();
			try {
				// userId is sent only for a logged-in user; otherwise the body is an empty JSON
				// object.
				if (CbbConfig.user != null) {
					object.put("userId", CbbConfig.user.getUserId());
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
			RequestBack onBack = new RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);

					// A missing statusCode counts as 0, so anything other than an explicit 1 goes
					// to the error branch.
					if (statusCode == 1) {

						JSONArray array = response.optJSONObject("data")
								.optJSONArray("bbsTypeResVos");
						try {
							// If readValue throws, the field is not reassigned, so the previous
							// list and adapter contents stay in place.
							dataList = _mapper.readValue(array.toString(),
									new TypeReference<List<BBsType>>() {
									});

							adapter.setDataList(dataList);
							adapter.notifyDataSetChanged();
							// The footer is shown only after the first successful load.
							footView.setVisibility(View.VISIBLE);
							adapter.notifyDataSetInvalidated();
						} catch (IOException e) {

							e.printStackTrace();
						}
						myEmptyView.stopLoadingView();
					} else {
						String errMsg = response.optString("errorDesp", "");

						// A non-blank errorDesp is toasted and the loading view is stopped. A
						// blank one shows the server fault view instead.
						if (!TextUtils.isEmpty(errMsg.trim())) {
							toast(errMsg);
							myEmptyView.stopLoadingView();
						} else {
							myEmptyView.showServerFaultView();
						}
					}
				}

				@Override
				public void onError(VolleyError ve) {
					// A non-null networkResponse means the server answered with an error status,
					// so it counts as a server fault; no response at all counts as a network
					// fault.
					if (ve.networkResponse != null) {
						myEmptyView.showServerFaultView();
					} else {
						myEmptyView.showFaultView();
					}
				}
			};
			// The "bbsType/newList" tag lets onDestroy cancel this request.
			HttpUtil.newJsonRequest(getSherlockActivity(), Method.POST,
					reqUrl, object, onBack, "bbsType/newList");
		}
	}

	private void initActionBar() {
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("包包社区页面"); // 统计页面
		// The board list is fetched again on every resume, not only on first creation.
		getBbsType();

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("包包社区页面");
		getSherlockActivity().findViewById(R.id.actionbarLayout)
				.setVisibility(View.VISIBLE);
		// Leaving the page closes the search overlay and restores the action bar, so the next
		// resume shows the plain board list.
		hideSearchView();
	}

	/**
	 * 跳转帖子列表
	 */
	@Override
	public void bbsMain(int position, View view) {
		Intent intent = new Intent();
		intent.setClass(getSherlockActivity(), BbsActivity.class);
		// position indexes dataList directly, which holds only while the adapter shows that same
		// list.
		intent.putExtra("typeId", dataList.get(position).getBbsTypeId());
		intent.putExtra("typeName", dataList.get(position).getBbsTypeName());
		startActivity(intent);
	}

	/**
	 * 搜索话题
	 */
	private void searchBbsDate() {
		// Example: the first search, or a refresh, creates an empty bbsTopics list and page (1, 0,
		// 0), then binds a fresh adapter. A load-more (isRefresh false) keeps both and appends.
		if (page == null || isRefresh) {
			if (!CbbConfig.netStats) {
				searrchListView.showFaultView();
				return;
			}
			bbsTopics = new ArrayList<BBsTopic>();
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			showBBS();
			// Cancels any earlier search still in flight under the shared tag, so an older
			// response cannot append to the new list.
			CbbConfig.requestQueue.cancelAll("getBBs");
		}
		// The loading view is shown for load-more calls as well as for a fresh search.
		searrchListView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/search";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();

		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			// flag picks the type by index: item 1 sets 0, item 2 sets 1 (the IME key sets 0 when
			// none was chosen).
			param.put("bbsTypeId", dataList.get(flag).getBbsTypeId());
			param.put("page", pageObj);
			param.put("limit", topicLimit);
			param.put("content", searchText.getText().toString());
			if (CbbConfig.user != null) {
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint(reqUrl);
		sPrint(param.toString());
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {

				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray bbsArray = data.optJSONArray("bbsTopicVoList");
						List<BBsTopic> temp = _mapper.readValue(bbsArray.toString(),
								new TypeReference<List<BBsTopic>>() {
								});
						// Results are appended. A refresh starts from the empty list created
						// above, so it effectively replaces the old ones.
						bbsTopics.addAll(temp);
						JSONObject pageObject = data.optJSONObject("page");
						// Example with a limit of 10: a first page of 7 topics turns load-more off
						// with no "done" marker, because the request page still has both ids at 0.
						// A later page of 3 turns it off and also marks loading as done.
						if (temp.size() < topicLimit) {// 更多按钮
							searrchListView.setPullLoadEnable(false);
							if (page.getMinId() != 0 || page.getMaxId() != 0) {
								searrchListView.setLoadMoreDone();
							}
						} else {
							searrchListView.setPullLoadEnable(true);
							searrchListView.stopLoadMore();
						}
						// The page is replaced only after the size check, so that check above
						// still sees the cursor that was sent with this request.
						page = _mapper.readValue(pageObject.toString(),
								Page.class);
						// The adapter receives the query text, taken again at the time of the
						// response.
						searchBbsSearchAdapter.setSearchText(searchText
								.getText().toString());
						searchBbsSearchAdapter.notifyDataSetChanged();
						searrchListView.stopRefresh();
						searrchListView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {

						e.printStackTrace();
					}
					searrchListView.stopLoadingView();
				} else {
					String errMsg = response.optString("errorDesp", "");

					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						searrchListView.stopLoadingView();
					} else {
						searrchListView.showServerFaultView();
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
				if (ve.networkResponse != null) {
					searrchListView.showServerFaultView();
				} else {
					searrchListView.showFaultView();
				}
			}
		};

		HttpUtil.newJsonRequest(getSherlockActivity(), Method.POST, reqUrl,
				param, onBack, "getBBs");
	}

	/**
	 * Builds a new adapter around the current bbsTopics list and rebinds searrchListView to it.
	 * This must happen whenever bbsTopics is recreated.
	 */
	private void showBBS() {
		searchBbsSearchAdapter = new BbsSearchAdapter(context, bbsTopics);
		searchBbsSearchAdapter.setClickListener(this);
		searrchListView.setAdapter(searchBbsSearchAdapter);
	}

	/**
	 * 显示随手拍搜索结果列表
	 */
	private void showRecord() {
		searchRecordAdapter = new BbsRecordSearchAdapter(context, recordList);
		searchRecordAdapter.setRecordListClick(this);
		searrchListView.setAdapter(searchRecordAdapter);
	}

	/**
	 * 搜索随手拍记录
	 */
	private void searchRecordDate() {
		// This follows the same reset rule as searchBbsDate. It also clears typeList and
		// recordTypeList, because they are refilled only from a first page.
		if (page == null || isRefresh) {
			if (!CbbConfig.netStats) {
				searrchListView.showFaultView();
				return;
			}
			recordList = new ArrayList<String>();
			typeList = new ArrayList<String>();
			recordTypeList = new ArrayList<RecordType>();
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			showRecord();
			CbbConfig.requestQueue.cancelAll("getBBs");
		}
		searrchListView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/record/search";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();

		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			param.put("page", pageObj);
			param.put("limit", topicLimit);
			param.put("content", searchText.getText().toString());
			if (CbbConfig.user != null) {
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint(reqUrl);
		sPrint(param.toString());
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {

				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray array = data.optJSONArray("recordVoList");
						// A missing recordVoList counts as an empty page.
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								recordList.add(array.optString(i));
							}
						}

						JSONObject pageObject = data.optJSONObject("page");
						// maxId and minId are both 0 only for the first request, so the type list
						// is parsed once per new search.
						if (page.getMaxId() == 0 && page.getMinId() == 0) {
							JSONArray typeArray = data
									.optJSONArray("recordTypeList");
							typeString = typeArray.toString();
							recordTypeList = _mapper
									.readValue(typeArray.toString(),
											new TypeReference<List<RecordType>>() {
											});
							// "全部" goes first, so typeList index i + 1 matches recordTypeList
							// index i.
							typeList.add("全部");
							for (RecordType type : recordTypeList) {
								typeList.add(type.getTypeName());
							}
						}

						// The page-full threshold here is a literal 10, not topicLimit; the two
						// agree only while topicLimit stays 10.
						if (array == null || array.length() < 10) {// 更多按钮
							searrchListView.setPullLoadEnable(false);
							if (page.getMinId() != 0 || page.getMaxId() != 0) {
								searrchListView.setLoadMoreDone();
							}
						} else {
							searrchListView.setPullLoadEnable(true);
							searrchListView.stopLoadMore();
						}

						page = _mapper.readValue(pageObject.toString(),
								Page.class);
						searchRecordAdapter.setSearchText(searchText.getText()
								.toString());
						searchRecordAdapter.notifyDataSetChanged();
						searrchListView.stopRefresh();
						searrchListView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {

						e.printStackTrace();
					}
					searrchListView.stopLoadingView();
				} else {
					String errMsg = response.optString("errorDesp", "");

					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						searrchListView.stopLoadingView();
					} else {
						searrchListView.showServerFaultView();
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
				if (ve.networkResponse != null) {
					searrchListView.showServerFaultView();
				} else {
					searrchListView.showFaultView();
				}
			}

		};
		HttpUtil.newJsonRequest(getSherlockActivity(), Method.POST, reqUrl,
				param, onBack, "getBBs");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both tags are cancelled so no callback touches the views after the fragment is
		// destroyed.
		CbbConfig.requestQueue.cancelAll("bbsType/newList");
		CbbConfig.requestQueue.cancelAll("getBBs");
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh restarts whichever search ran last.
		isRefresh = true;
		if (isSearchBbs) {
			searchBbsDate();
		} else {
			searchRecordDate();
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more continues the last search from the stored page cursor.
		isRefresh = false;
		if (isSearchBbs) {
			searchBbsDate();
		} else {
			searchRecordDate();
		}
	}

	@Override
	public void onClickItem(int position) {
		
		
	}

	/**
	 * 显示搜索界面
	 */
	private void showSearchView(){
		final Activity activity = getSherlockActivity();
		// A worker thread allows the 300 ms pause between hiding the activity chrome and showing
		// the overlay without blocking the UI thread.
		new Thread(){
			
			public void run() {
				// The activity is captured up front because getSherlockActivity can be null if the
				// fragment detaches during the delay. Every UI touch here goes through
				// runOnUiThread because this runs on a worker thread.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						activity.findViewById(R.id.actionbarLayout)
								.setVisibility(View.GONE);
						activity.findViewById(R.id.main_indicator)
								.setVisibility(View.GONE);
					}
				});
				
				try {
					// If the sleep is interrupted, the catch skips the second runnable, so the
					// bars stay hidden but the overlay never opens.
					sleep(300L);
				
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						contentView.findViewById(R.id.bbs_main_searchView).setVisibility(
								View.VISIBLE);
						searchText.requestFocus();
						showKeyboard();
					}
				});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// This anonymous Thread was built without a Runnable, so Thread.run has no target
				// to call and returns at once.
				super.run();
			}
		}.start();
	}
	/**
	 * 关闭搜索界面
	 */
	private void hideSearchView(){
		// Clearing the text fires onTextChanged with empty text, which hides the suggestions. This
		// method does not restore actionbarLayout; each caller does that itself.
		searchText.setText("");
		contentView.findViewById(R.id.bbs_main_searchView).setVisibility(
				View.GONE);
		contentView.findViewById(R.id.bbs_search_listView).setVisibility(
				View.GONE);
		getSherlockActivity().findViewById(R.id.main_indicator)
		.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bbs_main_searchBtn:
			showSearchView();
			break;
		case R.id.bbs_main_searchView:
			getSherlockActivity().findViewById(R.id.actionbarLayout)
					.setVisibility(View.VISIBLE);
			hideSearchView();
			break;
		// Suggestion 1 searches topics in dataList slot 0, and suggestion 2 uses slot 1. Both
		// force a fresh search.
		case R.id.bbs_main_searchItemText1:
			isRefresh = true;
			isSearchBbs = true;
			flag = 0;
			searchBbsDate();
			contentView.findViewById(R.id.bbs_main_searchItem).setVisibility(
					View.GONE);
			contentView.findViewById(R.id.bbs_search_listView).setVisibility(
					View.VISIBLE);
			break;
		case R.id.bbs_main_searchItemText2:
			isRefresh = true;
			isSearchBbs = true;
			flag = 1;
			searchBbsDate();
			contentView.findViewById(R.id.bbs_main_searchItem).setVisibility(
					View.GONE);
			contentView.findViewById(R.id.bbs_search_listView).setVisibility(
					View.VISIBLE);
			break;
		// The record search leaves flag unchanged; only isSearchBbs switches later refreshes to
		// the record endpoint.
		case R.id.bbs_main_searchItemText3:
			isRefresh = true;
			isSearchBbs = false;
			searchRecordDate();
			contentView.findViewById(R.id.bbs_main_searchItem).setVisibility(
					View.GONE);
			contentView.findViewById(R.id.bbs_search_listView).setVisibility(
					View.VISIBLE);
			break;

		case R.id.bbs_main_foot_btn:
			ActivityUtil.next(getSherlockActivity(), VoyeurRecordActivity.class);
			break;
		}
	}

	/**
	 * 话题item点击,帖子详情页
	 */
	@Override
	public void onItemClick(int position, BBsTopic bbsTopic) {
		Intent intent = new Intent();
		intent.setClass(context, BbsMessageActivity.class);
		intent.putExtra("topicId", bbsTopic.getTopicId());
		intent.putExtra("position", position);
		startActivity(intent);
		// The action bar is restored before leaving, because the search overlay may have hidden
		// it.
		getSherlockActivity().findViewById(R.id.actionbarLayout).setVisibility(
				View.VISIBLE);
	}

	/**
	 * 话题菜单点击,进入帖子详情页
	 */
	@Override
	public void onMenuClick(BBsTopic topic, int position, int viewId) {
		// The menu click ignores viewId and opens the topic detail, just like a row tap.
		onItemClick(position, topic);

	}

	/**
	 * 话题item长按
	 */
	@Override
	public void onItemLongClick(BBsTopic topic, int position, boolean isdel,
			boolean isreport) {

	}

	@Override
	public void recordClick(int position, View view) {
		getSherlockActivity().findViewById(R.id.actionbarLayout).setVisibility(
				View.VISIBLE);
		// view.getId() decides the target: the picture opens the record detail with the raw JSON
		// and typeString, the content button opens replies by recordId, and the header opens a
		// user page.
		switch (view.getId()) {
		case R.id.record_item_pic:
			Intent intent = new Intent();
			intent.setClass(getSherlockActivity(), RecordDetailActivity.class);
			intent.putExtra("record", recordList.get(position));
			intent.putExtra("type", typeString);
			startActivityForResult(intent, 1);
			break;
		case R.id.record_item_contentBtn:
			Intent intent1 = new Intent();
			intent1.setClass(getSherlockActivity(),
					RecordReplyDetailActivity.class);
			try {
				// recordId is parsed from the stored JSON string. If parsing fails, the extra is
				// left out but the activity still starts.
				intent1.putExtra("recordId", new JSONObject(recordList
						.get(position)).optLong("recordId"));
			} catch (JSONException e) {

				e.printStackTrace();
			}
			startActivityForResult(intent1, 2);
			break;
		case R.id.record_item_Header:
			// The user's own header opens MainActivity with index 4; any other user's opens
			// UserInfoActivity with that userId.
			long userId = searchRecordAdapter.getItem(position).optLong(
					"userId");
			if (CbbConfig.user != null && CbbConfig.user.getUserId() == userId) {
				Intent intent2 = new Intent();
				intent2.setClass(context, MainActivity.class);
				intent2.putExtra("index", 4);
				startActivity(intent2);
			} else {
				Intent intent2 = new Intent();
				intent2.setClass(context, UserInfoActivity.class);
				intent2.putExtra("userId", userId);
				startActivity(intent2);
			}
			break;
		}
	}

	@Override
	public void recordLongClick(String record) {

	}
	
	@Override
	public void onEmptyClick() {
		// Retries the board fetch only when CbbConfig.netStats reports a connection; otherwise the
		// tap does nothing.
		if (CbbConfig.netStats) {
			getBbsType();
		}
		
	}

    /**
     * Set in onCreate from the host activity and used in onStart.
     */
    protected BackHandlerInterface backHandlerInterface;

    public static interface BackHandlerInterface {
        public void setSelectedFragment(FragmentBbs selectedFragment);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment refuses to attach to a host that cannot receive it as the selected
        // fragment, and fails with ClassCastException in onCreate.
        if (!(getSherlockActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getSherlockActivity();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // The fragment registers itself on every start, so the host's back handling follows
        // whichever fragment started most recently.
        backHandlerInterface.setSelectedFragment(this);
    }

    /**
     * 搜索界面显示时关闭它并返回false,否则返回true
     */
    public boolean onBackPressed() {
    	boolean result = false;
    	// Only the overlay's visibility is checked. When it is open, the back press is used to
    	// close it and restore the action bar.
    	if (contentView.findViewById(R.id.bbs_main_searchView).getVisibility() == View.VISIBLE) {
    		getSherlockActivity().findViewById(R.id.actionbarLayout)
    				.setVisibility(View.VISIBLE);
			hideSearchView();
		}else{
			result = true;
		}
        return result;
    }

}
