/*
 * Shows one diary from /record/detail above a paged list of its comments from /recordReply/list,
 * with a box for posting a new comment. recordJson holds the diary as the server sent it. Praise
 * and comment results update its counts locally instead of fetching it again, and returnRecord
 * hands it back to the caller. Paging keeps a Page cursor and the isRefresh flag: a refresh
 * replaces the list from a fresh cursor, and load-more appends using the cursor the server
 * returned. Sending and praising need a logged-in user; otherwise onClick opens
 * LoginRegisterActivity, and a result of 101 reloads the diary.
 */
package com.pelvevia.android.ui.record;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsReplyAdapter;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.BBsReply;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.CbbListView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日记评论: the diary on top, its comments below, a comment box at the bottom. Returns 2 after a
 * praise, or 4 with the updated record JSON after a comment.
 */
public class RecordReplyDetailActivity extends BaseActivity implements View.OnClickListener,
		CbbListView.IXListViewListener {
	/**
	 * Taken from the recordId extra; 0 when the extra is absent.
	 */
	private long recordId;
	/**
	 * The recordVo object, or null until the detail arrives. doPraise and returnRecord do nothing
	 * while it is null.
	 */
	private JSONObject recordJson;
	private CbbListView listView;
	private View headView;
	private EditText replyText;
	private BbsReplyAdapter adapter;
	private List<BBsReply> replyList;
	/**
	 * Paging cursor with direction, maxId and minId. It is reset on refresh and replaced by the
	 * server's page object after each successful load.
	 */
	private Page page;
	/**
	 * When true, the next load replaces the list and starts from a fresh cursor; when false, it
	 * appends. It also decides which failure view appears.
	 */
	private boolean isRefresh = true;
	/**
	 * Once a comment has been saved, a later praise returns result 4 with the record instead of 2,
	 * so the caller does not lose the new comment count.
	 */
	private boolean replied = false;
	/**
	 * Page size. A load returning fewer rows than this is taken as the last page.
	 */
	private int limit = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resizing keeps the comment box above the keyboard, and the keyboard starts hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_record_reply);
		recordId = getIntent().getLongExtra("recordId", 0);
		initActionBar();
		initView();
		// The detail and the first page are requested independently, and either may arrive first.
		listView.showLoadingView();
		getRecord();
		getReplyList();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		mainActionBarView.findViewById(R.id.title_textsRight1).setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("日记评论");
	}

	private void initView() {
		replyList = new ArrayList<BBsReply>();
		listView = (CbbListView) findViewById(R.id.record_reply_list);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);
		headView = LayoutInflater.from(this).inflate(R.layout.record_reply_header, null);
		headView.findViewById(R.id.record_reply_zan).setOnClickListener(this);
		// above the list, so the diary stays in sight while the list shows "no comments"
		((ViewGroup) findViewById(R.id.record_reply_headArea)).addView(headView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The header sits in a separate area above the list, so the list's empty view never hides
		// the diary.
		listView.initEmptyView(this);
		listView.setEmptyOnClickListener(this);
		adapter = new BbsReplyAdapter(this, replyList);
		listView.setAdapter(adapter);

		replyText = (EditText) findViewById(R.id.record_reply_edit);
		findViewById(R.id.record_reply_send).setOnClickListener(this);
	}

	/**
	 * POST /record/detail: the diary shown on top.
	 */
	private void getRecord() {
		JSONObject param = new JSONObject();
		try {
			param.put("recordId", recordId);
			// doUserId is sent only when logged in; the praise flag in the response is what
			// showCounts uses to pick the praised label.
			if (CbbConfig.user != null) {
				param.put("doUserId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				if (response.optInt("statusCode", 0) == 1) {
					JSONObject data = response.optJSONObject("data");
					// A missing data or recordVo leaves recordJson null, and showRecord then
					// returns without drawing anything.
					recordJson = data == null ? null : data.optJSONObject("recordVo");
					showRecord();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, CbbConfig.BASE_URL + "/record/detail", param,
				onBack, "recordDetail");
	}

	private void showRecord() {
		if (recordJson == null) {
			return;
		}
		ImageUtility.getHeadImage(recordJson.optString("headImages"),
				(ImageView) headView.findViewById(R.id.record_reply_head));
		((TextView) headView.findViewById(R.id.record_reply_name)).setText(recordJson
				.optString("userName"));
		// Both the event time and the current time are passed as yyyy-MM-dd HH:mm:ss strings for
		// getDataCalculate to compare.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		((TextView) headView.findViewById(R.id.record_reply_time)).setText(Utility
				.getDataCalculate(recordJson.optString("eventTime"), now));
		((TextView) headView.findViewById(R.id.record_reply_content)).setText(SmileUtils
				.getSmiledText(this, recordJson.optString("content")));
		ImageView pic = (ImageView) headView.findViewById(R.id.record_reply_pic);
		JSONArray images = recordJson.optJSONArray("images");
		// Only the first image is shown, as a thumbnail; with no images the view is hidden.
		if (images != null && images.length() > 0) {
			pic.setVisibility(View.VISIBLE);
			ImageUtility.getRecordImageSmaill(images.optJSONObject(0).optString("url"), pic);
		} else {
			pic.setVisibility(View.GONE);
		}
		showCounts();
	}

	private void showCounts() {
		TextView zan = (TextView) headView.findViewById(R.id.record_reply_zan);
		// For example, praise true with praiseCount 5 shows 已赞 5, and praise false shows 赞 5.
		zan.setText((recordJson.optBoolean("praise") ? "已赞 " : "赞 ")
				+ recordJson.optInt("praiseCount"));
		((TextView) headView.findViewById(R.id.record_reply_count)).setText("评论 "
				+ recordJson.optInt("commentCount"));
	}

	/**
	 * POST /recordReply/list, paged.
	 */
	private void getReplyList() {
		// A refresh, or the first call, starts from direction 1 with maxId and minId 0.
		if (isRefresh || page == null) {
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
		}
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			param.put("page", pageObj);
			param.put("limit", limit);
			param.put("recordId", recordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				if (response.optInt("statusCode", 0) == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray array = data.optJSONArray("recordReplyList");
						List<BBsReply> temp = new ArrayList<BBsReply>();
						// A missing array leaves an empty batch, so a refresh still clears the old
						// rows.
						if (array != null) {
							temp = _mapper.readValue(array.toString(),
									new TypeReference<List<BBsReply>>() {
									});
						}
						if (isRefresh) {
							replyList.clear();
						}
						replyList.addAll(temp);
						JSONObject pageObject = data.optJSONObject("page");
						if (pageObject != null) {
							page = _mapper.readValue(pageObject.toString(), Page.class);
						}
						// With limit 10, a batch of 7 turns load-more off and, on a load-more,
						// marks it done. A batch of exactly 10 leaves load-more on.
						if (temp.size() < limit) {
							listView.setPullLoadEnable(false);
							if (!isRefresh) {
								listView.setLoadMoreDone();
							}
						} else {
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {
						e.printStackTrace();
					}
					listView.stopLoadingView();
				} else {
					// A server message is shown as a toast. Without one, a refresh shows the
					// server-fault view and a load-more shows the load-more fault.
					String errMsg = response.optString("errorDesp", "");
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
				// An HTTP response of any kind means a server fault. No response means a network
				// fault, shown as the full view on refresh or as the load-more fault otherwise.
				if (ve.networkResponse != null) {
					listView.showServerFaultView();
				} else if (isRefresh) {
					listView.showFaultView();
				} else {
					listView.setLoadMoreFault();
				}
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, CbbConfig.BASE_URL + "/recordReply/list", param,
				onBack, "recordReplyList");
	}

	/**
	 * POST /recordReply/save
	 */
	private void sendReply() {
		// The comment is sent untrimmed; blank content is rejected.
		final String content = replyText.getText().toString();
		if (TextUtils.isEmpty(content.trim())) {
			toast("内容不能为空!!");
			return;
		}
		mDialog.show();
		JSONObject param = new JSONObject();
		try {
			// CbbConfig.user is set here because onClick sends logged-out users to the login
			// screen first.
			param.put("userId", CbbConfig.user.getUserId());
			param.put("recordId", recordId);
			param.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				if (response.optInt("statusCode", 0) == 1) {
					toast("评论成功");
					replyText.setText("");
					replied = true;
					if (recordJson != null) {
						try {
							// The count is raised locally, for example from 3 to 4, instead of
							// reloading the detail. The updated record is then returned, and the
							// list reloads from the first page.
							recordJson.put("commentCount", recordJson.optInt("commentCount") + 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						showCounts();
					}
					returnRecord();
					isRefresh = true;
					getReplyList();
				} else {
					String errMsg = response.optString("errorDesp", "");
					toast(!TextUtils.isEmpty(errMsg.trim()) ? errMsg : "网络错误");
				}
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
				toast("网络连接失败");
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, CbbConfig.BASE_URL + "/recordReply/save", param,
				onBack, "recordReplySave");
	}

	/**
	 * POST /record/updatePraiseCount, as on RecordDetailActivity.
	 */
	private void doPraise() {
		// Does nothing when the diary has not loaded or is already praised, so the count rises at
		// most once.
		if (recordJson == null || recordJson.optBoolean("praise")) {
			return;
		}
		mDialog.show();
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("recordId", recordId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				if (response.optInt("statusCode", 0) == 1) {
					try {
						recordJson.put("praise", true);
						recordJson.put("praiseCount", recordJson.optInt("praiseCount") + 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					showCounts();
					// Once a comment has been made, the full record is returned so its comment
					// count is not replaced by a plain 2.
					if (replied) {
						returnRecord();
					} else {
						setResult(2);
					}
				} else {
					String errMsg = response.optString("errorDesp", "");
					toast(!TextUtils.isEmpty(errMsg.trim()) ? errMsg : "网络错误");
				}
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, CbbConfig.BASE_URL + "/record/updatePraiseCount",
				param, onBack, "praiseRecord");
	}

	/** 4: the caller replaces its row with this record */
	private void returnRecord() {
		// With no record loaded, no result is set.
		if (recordJson != null) {
			Intent intent = new Intent();
			intent.putExtra("record", recordJson.toString());
			setResult(4, intent);
		}
	}

	@Override
	public void onClick(View v) {
		// While logged out, any click that reaches here opens the login screen with request code
		// 101 instead of acting.
		if (CbbConfig.user == null) {
			startActivityForResult(new Intent(this, LoginRegisterActivity.class), 101);
			return;
		}
		switch (v.getId()) {
		case R.id.record_reply_send:
			sendReply();
			break;
		case R.id.record_reply_zan:
			doPraise();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the result the login host returns on success. Reloading sends doUserId, so the
		// praise state matches the new user.
		if (resultCode == 101) {
			// 登录后刷新点赞状态
			getRecord();
		}
	}

	@Override
	public void onEmptyClick() {
		// The retry does nothing while CbbConfig.netStats is false.
		if (CbbConfig.netStats) {
			listView.showLoadingView();
			isRefresh = true;
			getRecord();
			getReplyList();
		}
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getReplyList();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		getReplyList();
	}

	@Override
	public void onClickItem(int position) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("日记评论页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("日记评论页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		// These four tags match the ones used by the requests in this activity.
		CbbConfig.requestQueue.cancelAll("recordDetail");
		CbbConfig.requestQueue.cancelAll("recordReplyList");
		CbbConfig.requestQueue.cancelAll("recordReplySave");
		CbbConfig.requestQueue.cancelAll("praiseRecord");
	}
}
