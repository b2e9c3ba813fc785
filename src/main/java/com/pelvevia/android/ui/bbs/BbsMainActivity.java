/*
 * Shows a list of board types fetched from the server, with a search panel that searches topics in
 * one board or searches records. onCreate sets up the action bar, the views and an empty adapter,
 * then requests the board types; when they arrive they fill the list and reveal the footer button.
 * Search uses two request paths that share the page cursor, the isRefresh switch and one result
 * list view, whose adapter is replaced whenever a new search starts. Pull-to-refresh and load-more
 * re-enter whichever path isSearchBbs selects, and a registered broadcast raises a board's topic
 * count.
 */
package com.pelvevia.android.ui.bbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsAdapter;
import com.pelvevia.android.adapter.BbsMainAdapter;
import com.pelvevia.android.adapter.BbsRecordAdapter;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.entity.BBsType;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.entity.RecordType;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.record.RecordDetailActivity;
import com.pelvevia.android.ui.record.RecordReplyDetailActivity;
import com.pelvevia.android.ui.user.MyBobooActivity;
import com.pelvevia.android.ui.user.UserInfoActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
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

/**
 * 包包社区主界面
 * 
 */
public class BbsMainActivity extends BaseActivity implements View.OnClickListener,
		BbsMainAdapter.MyBbsMainListClick, BbsRecordAdapter.MyRecordListClick,
		CbbListView.IXListViewListener, BbsAdapter.MyOnMenuClickListener {

	/**
	 * Application context, used to inflate the footer, build the record adapter and start several
	 * screens.
	 */
	private Context context;
	private ListView listView;
	private View footView;
	private View mainActionBarView;
	/**
	 * Registered at the end of initView and unregistered in onDestroy, so the two must stay
	 * paired.
	 */
	private MyBBsMainBroadCastReceiver broadCastReceiver;
	private EditText searchText;
	private TextView searchItem1, searchItem2, searchItem3;
	/**
	 * Both search kinds show their results here; showBBS and showRecord swap its adapter when a
	 * new search starts.
	 */
	private CbbListView searrchListView;// 搜索结果使用的

	/**
	 * Board types from the server, empty until getBbsType succeeds; indexes 0 and 1 back the first
	 * two search items.
	 */
	private List<BBsType> dataList;
	private BbsMainAdapter adapter;
	private BbsAdapter searchBbsAdapter;
	private BbsRecordAdapter searchRecordAdapter;

	/**
	 * Page size sent as limit; a topic page shorter than this turns load-more off.
	 */
	private int topicLimit = 10;
	private boolean isRefresh = false;// 搜索结果是否刷新。默认是加载数据
	/**
	 * Paging cursor that the server returns after each page and that is sent back on the next
	 * request; both search kinds share it, so every new search resets it.
	 */
	private Page page;
	private boolean isSearchBbs = false;// 是否搜索帖子，否则搜索偷窥日记
	private List<BBsTopic> bbsTopics;
	/**
	 * Each record is kept as its raw JSON string, passed on unchanged to the detail screen and
	 * parsed only where one field is needed.
	 */
	private List<String> recordList;
	/**
	 * Labels built from the first record page: one entry for all, then each record type name.
	 */
	private List<String> typeList;
	private List<RecordType> recordTypeList;
	/**
	 * Raw JSON of the record types from the first record page, handed to the record detail screen.
	 */
	private String typeString;
	/**
	 * Index into dataList of the board whose topics are searched; -1 until a search item or the
	 * keyboard action sets it.
	 */
	private int flag = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.activity_bbs_main);
		// initView must run before initData, which attaches the adapter to listView; getBbsType
		// runs last because its callback uses adapter and footView.
		initActionBar();
		initView();
		initData();
		getBbsType();
	}

	// 初始化
	private void initView() {
		listView = (ListView) findViewById(R.id.bbs_main_list);
		footView = LayoutInflater.from(context).inflate(
				R.layout.bbs_main_foot, null);
		footView.findViewById(R.id.bbs_main_foot_btn).setOnClickListener(this);
		// The footer stays hidden until the board types load, so its button never sits under an
		// empty list.
		footView.setVisibility(View.GONE);
		listView.addFooterView(footView);

		searchText = (EditText) findViewById(R.id.bbs_main_searchText);
		searchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The search action is ignored until board types exist, because
						// searchBbsDate reads dataList.get(flag).
						if (actionId == EditorInfo.IME_ACTION_SEARCH && !dataList.isEmpty()) {// actionId
																	// 输入法动作
							if (flag == -1) {// 未选范围时搜索第一个版块
								flag = 0;
							}
							isSearchBbs = true;
							isRefresh = true;
							searchBbsDate();
							findViewById(R.id.bbs_main_searchItem)
									.setVisibility(View.GONE);
							findViewById(R.id.bbs_search_listView)
									.setVisibility(View.VISIBLE);
						}
						// Returning false leaves the action unconsumed, so the default editor
						// handling still runs.
						return false;
					}
				});
		searchItem1 = (TextView) findViewById(R.id.bbs_main_searchItemText1);
		searchItem2 = (TextView) findViewById(R.id.bbs_main_searchItemText2);
		searchItem3 = (TextView) findViewById(R.id.bbs_main_searchItemText3);
		searchItem1.setOnClickListener(this);
		searchItem2.setOnClickListener(this);
		searchItem3.setOnClickListener(this);
		findViewById(R.id.bbs_main_searchBtn).setOnClickListener(this);
		findViewById(R.id.bbs_main_searchView).setOnClickListener(this);
		searrchListView = (CbbListView) findViewById(R.id.bbs_search_list);
		searrchListView.setXListViewListener(this);
		// Load-more stays off until a search returns a full page.
		searrchListView.setPullLoadEnable(false);
		searrchListView.setPullRefreshEnable(true);
		searrchListView.setEmptyView(findViewById(R.id.list_emptyView));
		// Each edit rebuilds the three search-item labels with the typed text and brings the item
		// panel back over any results; empty text hides the panel.
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s) && dataList.size() > 1) {
					// The first two search items are labelled with board types 0 and 1, which
					// matches flag 0 and 1 in onClick. Typing before getBbsType succeeds leaves
					// dataList empty, so the search items are shown only once both types exist.
					searchItem1.setText("搜索" + dataList.get(0).getBbsTypeName()
							+ ":   \"" + s + "\"");
					searchItem2.setText("搜索" + dataList.get(1).getBbsTypeName()
							+ ":   \"" + s + "\"");
					searchItem3.setText("搜索偷窥日记:   \"" + s + "\"");
					findViewById(R.id.bbs_main_searchItem).setVisibility(
							View.VISIBLE);
					findViewById(R.id.bbs_search_listView).setVisibility(
							View.GONE);
				} else {
					searchItem1.setText("");
					searchItem2.setText("");
					searchItem3.setText("");
					findViewById(R.id.bbs_main_searchItem).setVisibility(
							View.GONE);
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
		broadCastReceiver = new MyBBsMainBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		// The broadcast handled here raises the topic count of one board; see
		// MyBBsMainBroadCastReceiver.
		filter.addAction("android.intent.action.BbsMainActivity");
		registerReceiver(broadCastReceiver, filter);

	}

	// 显示软件盘
	private void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(searchText, 0);
	}

	// 初始化数据，创建适配器
	private void initData() {
		dataList = new ArrayList<BBsType>();
		adapter = new BbsMainAdapter(getApplicationContext(), dataList);
		adapter.setRecordListClick(this);
		listView.setAdapter(adapter);
	}

	// 发送网络请求
	private void getBbsType() {
		// The dialog is dismissed at the end of onSuccess and in onError.
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/bbsType/newList";
		JSONObject object = new JSONObject();
		try {
			// userId is added only when a user is logged in; otherwise the body is an empty
			// object.
			if (null != CbbConfig.user) {
				object.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int code = response.optInt("statusCode", 0);
				// statusCode 1 means success; any other code shows errorDesp or, if that is blank,
				// a generic connection message.
				if (code == 1) {
					JSONArray array = response.optJSONObject("data")
							.optJSONArray("bbsTypeResVos");
					try {
						// This assigns a new list, so it must be handed to the adapter through
						// setDataList, which still holds the empty list from initData. If parsing
						// throws, the old list and the hidden footer remain.
						dataList = _mapper.readValue(array.toString(),
								new TypeReference<List<BBsType>>() {
								});
						adapter.setDataList(dataList);
						adapter.notifyDataSetChanged();
						footView.setVisibility(View.VISIBLE);// 适配器加载完成之后，加载脚布局
						adapter.notifyDataSetInvalidated();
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

		// The tag lets cancleRequest drop this request.
		HttpUtil.newJsonRequest(BbsMainActivity.this, 1, reqUrl,
				object, onBack, "bbsType/newList");
	}

	// 初始化actionbar
	private void initActionBar() {
		// The system title and home icon are turned off so the custom view, with its return button
		// and title text, is the whole bar.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		mainActionBarView = LayoutInflater.from(BbsMainActivity.this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu).setVisibility(View.GONE);
		TextView titleTexts = (TextView) mainActionBarView
				.findViewById(R.id.title_textsRight);
		titleTexts.setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("包包社区");
	}

	protected void onResume() {
		super.onResume();
		// Page tracking started here is ended in onPause.
		MobclickAgent.onPageStart("包包社区页面");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("包包社区页面");
		MobclickAgent.onPause(this);
	}

	// 事件处理
	// 具体主题列表
	@Override
	public void bbsMain(int position, View view) {
		Intent intent = new Intent();
		intent.setClass(BbsMainActivity.this, BbsActivity.class);
		// position indexes dataList directly, so the adapter's rows must follow dataList's order.
		intent.putExtra("typeId", dataList.get(position).getBbsTypeId());
		intent.putExtra("typeName", dataList.get(position).getBbsTypeName());
		startActivity(intent);
	}

	// 请求网络，获取搜索结果
	private void searchBbsDate() {
		mDialog.show();
		// The first search, or any refresh, starts over with a fresh topic list, a new adapter and
		// a cursor of direction 1 with max and min ids 0. Load-more keeps the list and sends the
		// cursor from the last response, so new topics are appended.
		if (null == page || isRefresh) {
			bbsTopics = new ArrayList<BBsTopic>();
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			showBBS();
			// Both search kinds use the tag "getBBs", so this drops any queued search of either
			// kind before the new one starts.
			CbbConfig.requestQueue.cancelAll("getBBs");
		}
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/search";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			// flag selects which of the first two board types is searched. It is set to 0 or 1 by
			// the search item clicks, and to 0 by the keyboard search action when none was clicked.
			param.put("bbsTypeId", dataList.get(flag).getBbsTypeId());
			param.put("page", pageObj);
			param.put("limit", topicLimit);
			param.put("content", searchText.getText().toString());
			if (null != CbbConfig.user) {
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(reqUrl);
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int code = response.optInt("statusCode", 0);
				if (code == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray bbsArray = data
								.optJSONArray("bbsTopicVoList");
						List<BBsTopic> temp = _mapper.readValue(
								bbsArray.toString(),
								new TypeReference<List<BBsTopic>>() {
								});
						// Results are appended rather than replaced; a refresh has already
						// supplied an empty list.
						bbsTopics.addAll(temp);
						JSONObject pageObject = data.optJSONObject("page");
						page = _mapper.readValue(pageObject.toString(),
								Page.class);
						// With limit 10, a page of 7 topics turns load-more off, and a page of
						// exactly 10 turns it on even if nothing remains; the next load then comes
						// back short and turns it off.
						if (temp.size() < topicLimit) {
							searrchListView.setPullLoadEnable(false);
						} else {
							searrchListView.setPullLoadEnable(true);
						}
						// The adapter is given the current query text along with the new rows.
						searchBbsAdapter.setSearchText(searchText.getText()
								.toString());
						searchBbsAdapter.notifyDataSetChanged();
						searrchListView.stopLoadMore();
						searrchListView.stopRefresh();
						searrchListView.setRefreshTime(Utility.getStringDate());

					} catch (JsonParseException e1) {
						e1.printStackTrace();
					} catch (JsonMappingException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				} else {
					// The refresh and load indicators are also stopped on a server error, so the
					// list does not stay in its loading state.
					searrchListView.stopLoadMore();
					searrchListView.stopRefresh();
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
				// A network error stops the indicators and the dialog without a toast.
				searrchListView.stopLoadMore();
				searrchListView.stopRefresh();
				mDialog.dismiss();
			}
		};

		HttpUtil.newJsonRequest(BbsMainActivity.this, 1, reqUrl,
				param, onBack, "getBBs");
	}

	// 使用帖子搜索结果的适配器
	private void showBBS() {
		searchBbsAdapter = new BbsAdapter(this, bbsTopics);
		searchBbsAdapter.setClickListener(this);
		searrchListView.setAdapter(searchBbsAdapter);
	}

	// 使用日记搜索结果的适配器
	private void showRecord() {
		// The adapter is built on the current recordList, so it must be rebuilt whenever that list
		// is replaced.
		searchRecordAdapter = new BbsRecordAdapter(context, recordList);
		searchRecordAdapter.setRecordListClick(this);
		searrchListView.setAdapter(searchRecordAdapter);
	}

	/**
	 * Runs the same paging flow as searchBbsDate for records, but sends no bbsTypeId and keeps
	 * each record as a raw string.
	 */
	private void searchRecordDate() {
		mDialog.show();
		// A reset also clears the record type lists, because they are rebuilt only from the first
		// page.
		if (null == page || isRefresh) {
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
			if (null != CbbConfig.user) {
				param.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(reqUrl);
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int code = response.optInt("statusCode", 0);
				if (code == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray array = data.optJSONArray("recordVoList");
						// A missing record array is treated as an empty page.
						if (null != array) {
							for (int i = 0; i < array.length(); i++) {
								recordList.add(array.optString(i));
							}
						}

						JSONObject pageObject = data.optJSONObject("page");
						// A cursor still at zero ids marks the first page, so the type list is
						// read only once per search; this check must come before page is replaced
						// below.
						if (page.getMaxId() == 0 && page.getMinId() == 0) {
							JSONArray typeArray = data
									.optJSONArray("recordTypeList");
							typeString = typeArray.toString();
							recordTypeList = _mapper.readValue(
									typeArray.toString(),
									new TypeReference<List<RecordType>>() {
									});
							typeList.add("全部");
							for (RecordType type : recordTypeList) {
								typeList.add(type.getTypeName());
							}
						}
						page = _mapper.readValue(pageObject.toString(),
								Page.class);
						// Load-more is turned off when the array is missing or holds fewer than 10
						// records.
						if (null == array || array.length() < 10) {
							searrchListView.setPullLoadEnable(false);
						} else {
							searrchListView.setPullLoadEnable(true);
						}
						// The adapter is given the current query text along with the new records.
						searchRecordAdapter.setSearchText(searchText.getText()
								.toString());
						searchRecordAdapter.notifyDataSetChanged();
						searrchListView.stopLoadMore();
						searrchListView.stopRefresh();
						searrchListView.setRefreshTime(Utility.getStringDate());

					} catch (JsonParseException e1) {
						e1.printStackTrace();
					} catch (JsonMappingException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				} else {
					searrchListView.stopLoadMore();
					searrchListView.stopRefresh();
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
				searrchListView.stopLoadMore();
				searrchListView.stopRefresh();
				mDialog.dismiss();
			}
		};

		HttpUtil.newJsonRequest(BbsMainActivity.this, 1, reqUrl,
				param, onBack, "getBBs");
	}

	/**
	 * Adds one to the topic count of the board whose id arrives in the typeId extra, defaulting to
	 * 0 if the extra is missing. It stops at the first match, and an unknown id changes nothing.
	 */
	class MyBBsMainBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int typeId = intent.getIntExtra("typeId", 0);
			for (int i = 0; i < dataList.size(); i++) {
				if (dataList.get(i).getBbsTypeId() == typeId) {
					dataList.get(i).setBbsTopicNum(
							dataList.get(i).getBbsTopicNum() + 1);
					adapter.notifyDataSetChanged();
					break;
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadCastReceiver);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the current search from the first page; isSearchBbs decides
		// which of the two searches runs.
		isRefresh = true;
		if (isSearchBbs) {
			searchBbsDate();
		} else {
			searchRecordDate();
		}

	}

	@Override
	public void onLoadMore() {
		// Load-more continues the current search from the saved cursor instead of resetting it.
		isRefresh = false;
		if (isSearchBbs) {
			searchBbsDate();
		} else {
			searchRecordDate();
		}
	}

	@Override
	public void onClickItem(int mPosition) {

	}

	/**
	 * Hides the action bar at once, then, after a 300 ms sleep on a background thread, shows the
	 * search view, focuses the field and opens the keyboard. Both view changes are posted with
	 * runOnUiThread because views may only be touched on the main thread.
	 */
	private void showSearchView() {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSupportActionBar().hide();
					}
				});
				try {
					sleep(300);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.bbs_main_searchView)
									.setVisibility(View.VISIBLE);
							searchText.requestFocus();
							showKeyboard();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();

	}

	private void hideSearchView() {
		getSupportActionBar().show();
		// Clearing the text fires onTextChanged with empty text, which hides the search items
		// panel; the result list is hidden on the next line.
		searchText.setText("");
		findViewById(R.id.bbs_main_searchView).setVisibility(View.GONE);
		findViewById(R.id.bbs_search_listView).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bbs_main_searchBtn:
			showSearchView();
			break;
		case R.id.bbs_main_searchView:
			hideSearchView();
			break;
		// The first two items search topics in board 0 or board 1, and the third searches records.
		// Each one starts a fresh search, hides the item panel and shows the results.
		case R.id.bbs_main_searchItemText1:
			isRefresh = true;
			isSearchBbs = true;
			flag = 0;
			searchBbsDate();
			findViewById(R.id.bbs_main_searchItem).setVisibility(View.GONE);
			findViewById(R.id.bbs_search_listView).setVisibility(View.VISIBLE);
			break;
		case R.id.bbs_main_searchItemText2:
			isRefresh = true;
			isSearchBbs = true;
			flag = 1;
			searchBbsDate();
			findViewById(R.id.bbs_main_searchItem).setVisibility(View.GONE);
			findViewById(R.id.bbs_search_listView).setVisibility(View.VISIBLE);
			break;
		case R.id.bbs_main_searchItemText3:
			isRefresh = true;
			isSearchBbs = false;
			searchRecordDate();
			findViewById(R.id.bbs_main_searchItem).setVisibility(View.GONE);
			findViewById(R.id.bbs_search_listView).setVisibility(View.VISIBLE);
			break;
		case R.id.bbs_main_foot_btn:
			// The footer button opens VoyeurRecordActivity.
			ActivityUtil.next(BbsMainActivity.this, VoyeurRecordActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(int position, BBsTopic bBsTopic) {
		Intent intent = new Intent();
		intent.setClass(context, BbsMessageActivity.class);
		// The detail screen receives the topic id and the row position.
		intent.putExtra("topicId", bBsTopic.getTopicId());
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void onMenuClick(BBsTopic topic, int position, int type) {
		// Every menu type opens the topic the same way as a plain item click.
		onItemClick(position, topic);
	}

	@Override
	public void onItemLongClick(BBsTopic topic, int position, boolean isDel,
			boolean isReport) {

	}

	@Override
	public void recordClick(final int position, View v) {
		switch (v.getId()) {
		case R.id.record_item_pic:
			Intent intent = new Intent();
			intent.setClass(BbsMainActivity.this, RecordDetailActivity.class);
			// The record's raw JSON string goes to the detail screen together with the type list
			// JSON saved from the first page.
			intent.putExtra("record", recordList.get(position));
			intent.putExtra("type", typeString);
			startActivityForResult(intent, 1);
			break;

		case R.id.record_item_contentBtn:
			Intent intent1 = new Intent();
			intent1.setClass(BbsMainActivity.this,
					RecordReplyDetailActivity.class);
			try {
				// The stored string is parsed only to read recordId; on a JSON error the screen
				// still opens without that extra.
				JSONObject record = new JSONObject(recordList.get(position));
				intent1.putExtra("recordId", record.optLong("recordId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivityForResult(intent1, 2);
			break;

		case R.id.record_item_Header:
			// The record's author id is compared with the logged-in user's id: a match opens
			// MyBobooActivity, and any other id opens UserInfoActivity for that user.
			long userId = searchRecordAdapter.getItem(position).optLong(
					"userId");
			if (CbbConfig.user != null && CbbConfig.user.getUserId() == userId) {
				Intent intent2 = new Intent();
				intent2.setClass(context, MyBobooActivity.class);
				startActivity(intent2);
			} else {
				Intent intent2 = new Intent();
				intent2.setClass(context, UserInfoActivity.class);
				intent2.putExtra("userId", userId);
				startActivity(intent2);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void recordLongClick(String toastMsg) {

	}

	@Override
	public void cancleRequest() {
		// Cancels by tag both the board-type request and any pending search.
		CbbConfig.requestQueue.cancelAll("bbsType/newList");
		CbbConfig.requestQueue.cancelAll("getBBs");
	}
}
