/*
 * Shows one forum topic and its replies in a pull-to-refresh list, with the topic drawn as a list
 * header. initReply posts a paged request; a success appends replies to the shared bbsReplies list
 * and replaces the page cursor with the server's one. When the response carries the topic, it also
 * rebuilds the header and the isReport and isDelete flags that the long-press menu reads. Clicks
 * and adapter callbacks lead to a login prompt when there is no user, to the posting screen
 * (request 301), to sharing, or to praise, report and delete requests. Outcomes go back to the
 * caller through setResult with the caller's list position.
 */
package com.pelvevia.android.ui.bbs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsGridAdapter;
import com.pelvevia.android.adapter.BbsMessageAdapter;
import com.pelvevia.android.adapter.BbsReplyItemAdapter;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.BBsReply;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.entity.Images;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.user.UserInfoActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.pelvevia.android.utils.view.MyGridView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  解释:消息详细界面
 */
public class BbsMessageActivity extends BaseActivity implements View.OnClickListener, CbbListView.IXListViewListener,
		BbsMessageAdapter.ItemClickListener, View.OnLongClickListener, BbsReplyItemAdapter.ReplyItemClickListener {
	/**
	 * Pull-to-refresh list; initViews adds the topic header to it before initReply first sets the
	 * adapter.
	 */
	private CbbListView listView;
	private BbsMessageAdapter adapter;
	/**
	 * Created once on the first load and handed to the adapter; later loads clear and refill this
	 * same list, so the adapter only needs notifyDataSetChanged.
	 */
	private List<BBsReply> bbsReplies;
	private MyGridView contentGrid;
	/**
	 * Paging cursor sent with every list request: null before the first load, reset to direction 1
	 * with zero ids on refresh, then replaced by the server's page after each success. Zero maxId
	 * and minId together mark a first load.
	 */
	private Page page;
	/**
	 * Filled only when a list response includes bbsTopicVo; the header, share, praise, report and
	 * delete paths all read it.
	 */
	private BBsTopic topic;
	private long topicId;
	private Context context;
	/**
	 * Chooses whether initReply resets the paging state, and which fault view a failed load shows.
	 */
	private boolean isRefresh = false;
	private MyEmptyView myEmptyView;
	/**
	 * The caller's list position, put back into every result intent so the caller can update that
	 * row.
	 */
	private int topPosition;
	/**
	 * Passed on unchanged as the "id" extra to the posting screen.
	 */
	private int nowTypeId;
	private View headView;
	/**
	 * True only when a logged-in user wrote the topic; adds the delete entry to the menu and makes
	 * onDelete call remove instead of shielding.
	 */
	private boolean isDelete;
	/**
	 * True when the topic was already reported or the user is its author; hides the report entry.
	 * It is false when nobody is logged in.
	 */
	private boolean isReport;
	/**
	 * Held as a field so the menu's click listener matches entries against the same list that
	 * built the dialog.
	 */
	private List<Map<String, String>> dialogList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Progress dialog shown while praise, report and delete requests run, and dismissed in
		// both of their callbacks.
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…", true);
		setContentView(R.layout.activity_bbsmessage);
		topicId = getIntent().getLongExtra("topicId", 0);
		topPosition = getIntent().getIntExtra("position", 0);
		nowTypeId = getIntent().getIntExtra("id", 0);
		getIntent().getBooleanExtra("showEssence", false);
		// Application context, used to inflate the header and to start profile screens with
		// FLAG_ACTIVITY_NEW_TASK.
		context = getApplicationContext();
		initViews();
		initActionBar();
	}

	private void initViews() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		findViewById(R.id.bottom_messageBtn).setOnClickListener(this);
		listView = (CbbListView) findViewById(R.id.bbs_messagelist);
		listView.setXListViewListener(this);
		// Load-more stays off until a response brings back a full page.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		headView = LayoutInflater.from(context).inflate(R.layout.bbs_message_header, null);
		headView.setOnLongClickListener(this);
		listView.addHeaderView(headView);
		contentGrid = (MyGridView) headView.findViewById(R.id.item_messagepicGrid);
		// The loading view stays up until the first list response calls stopLoadingView.
		myEmptyView.showLoadingView();
		initReply();
	}

	private void showReply() {
		// The adapter wraps the activity's own reply list, and this activity receives both its
		// item clicks and its nested-reply clicks.
		adapter = new BbsMessageAdapter(this, bbsReplies, true);
		adapter.setCickListener(this);
		adapter.setReplyItemClickListener(this);
		listView.setAdapter(adapter);
	}

	private void initReply() {
		// The first call (page null) and refreshes reset the paging state; a load-more skips the
		// reset and sends the stored cursor as it is.
		if (page == null || isRefresh) {
			// Offline: shows the fault view and sends no request; the empty view's click retries
			// once the network is back.
			if (!CbbConfig.netStats) {
				myEmptyView.showFaultView();
				return;
			}
			if (bbsReplies == null) {
				bbsReplies = new ArrayList<BBsReply>();
				showReply();
			} else {
				bbsReplies.clear();
			}
			page = new Page();
			page.setDirection(1);
			page.setMaxId(0);
			page.setMinId(0);
			// Cancels any list request still in flight, so an older response cannot append to the
			// list that was just cleared.
			CbbConfig.requestQueue.cancelAll("showBBSMessage");
		}
		String reqUrl = CbbConfig.BASE_URL + "/bbsReply/newList";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", page.getDirection());
			pageObj.put("maxId", page.getMaxId());
			pageObj.put("minId", page.getMinId());
			param.put("page", pageObj);
			param.put("topicId", topicId);
			int replyLimit = 10;
			param.put("replyLimit", replyLimit);
			// doUserId is sent only when a user is logged in.
			if (CbbConfig.user != null) {
				param.put("doUserId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		System.out.println("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				// A missing statusCode reads as 0 and takes the error branch.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray replyObject = data.optJSONArray("bbsReplyVoList");
						// Jackson turns the bbsReplyVoList array into BBsReply objects; a parse
						// failure lands in the IOException catch, which still stops the loading
						// view.
						ArrayList<BBsReply> temp = (ArrayList<BBsReply>) _mapper.readValue(replyObject.toString(),
								new TypeReference<List<BBsReply>>() {
								});
						JSONObject topicJson = data.optJSONObject("bbsTopicVo");
						// The topic and header are refreshed only when the response includes the
						// topic. The adapter then gets the author's id.
						if (topicJson != null) {
							topic = _mapper.readValue(topicJson.toString(), BBsTopic.class);
							initHeader();
							adapter.setUserId(topic.getUserId());
						}
						// Fewer replies than CbbConfig.pageSize means no further page, so
						// load-more is disabled. page here is still the cursor that was sent, so a
						// first load (both ids 0) that returns, say, 3 replies shows no
						// end-of-list marker, while a later short page does.
						if (temp.size() < CbbConfig.pageSize) {
							listView.setPullLoadEnable(false);
							// 首次加载时无需显示没有更多了
							if (page.getMinId() == 0 && page.getMaxId() == 0) {
							} else {
								listView.setLoadMoreDone();
							}

						} else {
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();
						}
						// Appended after the earlier clear on refresh, so a refresh shows only the
						// new first page.
						bbsReplies.addAll(temp);
						JSONObject pageObject = data.optJSONObject("page");
						// The server's page becomes the cursor for the next load-more.
						page = _mapper.readValue(pageObject.toString(), Page.class);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());
					} catch (IOException e) {
						e.printStackTrace();
					}
					myEmptyView.stopLoadingView();
				} else {
					// A non-blank errorDesp is toasted and every loading state stopped. Otherwise
					// a refresh shows the server fault view and a load-more marks its footer as
					// failed.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						myEmptyView.stopLoadingView();
						listView.stopLoadMore();
						listView.stopRefresh();
					} else {
						if (isRefresh) {
							myEmptyView.showServerFaultView();
						} else {
							listView.setLoadMoreFault();
						}

					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
				// Volley sets networkResponse only when the server answered, so that case shows
				// the server fault view; with no answer, a first load or refresh shows the full
				// fault view and a load-more only marks its footer.
				if (ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					if (isRefresh || (page.getMinId() == 0 && page.getMaxId() == 0)) {
						myEmptyView.showFaultView();
					} else {
						listView.setLoadMoreFault();
					}

				}

			}
		};
		HttpUtil.newJsonRequest(getApplicationContext(), Method.POST, reqUrl, param, onBack, "showBBSMessage");
	}

	private void initHeader() {
		// The image grid is rebuilt from the topic's images each time a response carries the
		// topic.
		contentGrid.setAdapter(new BbsGridAdapter(this, topic.getImages(), 1));
		String url = topic.getUserHeadImage();
		ImageView headPic = (ImageView) headView.findViewById(R.id.bbs_messageHeader);
		headPic.setOnClickListener(this);
		ImageUtility.getHeadImage(url, headPic);
		String brandImage = topic.getCarBrandImage();
		// The brand badge loads only when the topic has a brand image URL.
		if (!TextUtils.isEmpty(brandImage)) {
			ImageUtility.getBrandImageSmall(topic.getCarBrandImage(),
					(ImageView) headView.findViewById(R.id.bbs_messageBrandImage));
		}
		((TextView) headView.findViewById(R.id.bbs_messageName)).setText(topic.getUserNickname());
		((TextView) headView.findViewById(R.id.bbs_messagetime)).setText(topic.getCreateTime());
		((TextView) headView.findViewById(R.id.bbs_messagelocation)).setText(topic.getAddress());
		String content = topic.getContent();
		Spannable span = SmileUtils.getSmiledText(context, content);
		// An essence topic gets a token in front of its text, and an icon ImageSpan is laid over
		// the first two characters of the resulting span.
		if (topic.isEssence()) {
			content = "[(jin)]" + content;
			span = SmileUtils.getSmiledText(context, content);
			span.setSpan(new ImageSpan(context, R.drawable.essence_icon), 0, 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		TextView contentView = (TextView) headView.findViewById(R.id.item_messagecontent);
		contentView.setText(span);
		((TextView) headView.findViewById(R.id.bbs_messagetReplyCount)).setText("" + topic.getReplyCount());
		((TextView) headView.findViewById(R.id.bbs_messagetPraiseCount)).setText("" + topic.getPraiseCount());
		ImageView isPraise = (ImageView) headView.findViewById(R.id.bbs_messagetisPraise);
		// The praise icon reflects whether the current user has already praised the topic.
		if (topic.isPraise()) {
			isPraise.setImageResource(R.drawable.zan_click);
		} else {
			isPraise.setImageResource(R.drawable.zan);
		}
		// Recomputed on every header rebuild, so a login followed by a refresh updates both menu
		// flags.
		isReport = CbbConfig.user == null ? false
				: topic.isReport() || CbbConfig.user.getUserId() == topic.getUserId();
		headView.findViewById(R.id.bbs_messagetPraiseBtn).setOnClickListener(this);
		headView.findViewById(R.id.bbs_messagetReplyBtn).setOnClickListener(this);
		headView.findViewById(R.id.bbs_messagetSharedBtn).setOnClickListener(this);
		// Author check by user id; with no user, delete stays off.
		isDelete = CbbConfig.user == null ? false : CbbConfig.user.getUserId() == topic.getUserId();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, so a 301 result from any launched screen runs this path;
		// other result codes are ignored.
		switch (resultCode) {
		case 301:
			// The list reloads, and the header count shows the topic's last known count plus one
			// without waiting for the server. The caller gets 301 with the same position and that
			// count.
			onRefresh();
			((TextView) headView.findViewById(R.id.bbs_messagetReplyCount)).setText(""
					+ (topic.getReplyCount() + 1));// 回复数加一
			Intent intent = new Intent();
			intent.putExtra("position", topPosition);
			intent.putExtra("replyCount", topic.getReplyCount() + 1);
			setResult(301, intent);
			break;
		}
	}

	/**
	 * Custom action bar with a back button and a share button; the share button's click goes to
	 * the share branch of onClick.
	 */
	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.VISIBLE);
		((ImageView) mainActionBarView.findViewById(R.id.title_menu1)).setImageResource(R.drawable.bbs_shared);
		mainActionBarView.findViewById(R.id.title_menu1).setOnClickListener(this);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("热点分享");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("社区帖子页面"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	};

	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("showBBSMessage");
		CbbConfig.requestQueue.cancelAll("REMOVE/SHIELDING");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page tracking started in onResume.
		MobclickAgent.onPageEnd("社区帖子页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// One intent object serves the reply branch; the other branches build their own.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.bottom_messageBtn:
		case R.id.bbs_messagetReplyBtn:
			// With no user, the dialog's negative button (确认) opens login with request 101 and the
			// positive one (取消) just closes the dialog.
			if (CbbConfig.user == null) {
				new CustomDialog.Builder(this).setMessage("社区功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(BbsMessageActivity.this, LoginRegisterActivity.class);
						startActivityForResult(intent, 101);
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				return;
			}
			intent.setClass(BbsMessageActivity.this, BbsPostsActivity.class);
			intent.putExtra("isReply", true);
			intent.putExtra("topicId", topic.getTopicId());
			// Parent reply id 0 marks a reply to the topic itself; replies to an item pass that
			// reply's id instead.
			intent.putExtra("parentReplyId", 0L);
			intent.putExtra("id", nowTypeId);
			startActivityForResult(intent, 301);
			break;
		case R.id.title_menu1:
		case R.id.bbs_messagetSharedBtn:
			// Sharing waits for the topic to load; before that the click does nothing.
			if (topic == null) {
				break;
			}
			Bundle bundle = new Bundle();
			bundle.putString("content", topic.getContent());
			bundle.putString("title", "【分享】");
			bundle.putString("type", "communityShare");
			bundle.putString("url", topic.getShareUrl());
			// The first image is used as the share picture; a URL without that CDN host gets the
			// BbsBucket prefix, and a topic with no images falls back to a bundled drawable.
			if (topic.getImages().size() > 0) {
				String imageUrl = ((Images) topic.getImages().get(0)).getUrl();
				if (!imageUrl.contains("qiniucdn.com")) {
					imageUrl = CbbConstants.BbsBucket + imageUrl;

				}
				bundle.putString("picUrl", imageUrl);
			} else {
				bundle.putInt("picId", R.drawable.shared);
			}

			ActivityUtil.next(BbsMessageActivity.this, SharedActivity.class, bundle, 601, R.anim.abc_fade_in,
					R.anim.abc_fade_out);
			break;
		case R.id.bbs_messageHeader:
			long userId = topic.getUserId();
			// Tapping your own avatar opens the main screen at tab index 4; any other author opens
			// their profile. Both start from the application context, which requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (CbbConfig.user != null && CbbConfig.user.getUserId() == userId) {
				Intent intent1 = new Intent();
				intent1.setClass(context, MainActivity.class);
				intent1.putExtra("index", 4);
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent1);
			} else {
				Intent intent1 = new Intent();
				intent1.setClass(context, UserInfoActivity.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.putExtra("userId", userId);
				context.startActivity(intent1);
			}
			break;
		case R.id.bbs_messagetPraiseBtn:
			if (CbbConfig.user == null) {
				new CustomDialog.Builder(this).setMessage("社区功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(BbsMessageActivity.this, LoginRegisterActivity.class);
						startActivityForResult(intent, 101);
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				return;
			}
			// The topic branch of updatePraiseCount reads the topic fields itself, so the position
			// and list arguments are not used here.
			updatePraiseCount(true, 0, topic.getUserId(), topic.getTopicId(), null);
			break;
		}
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		// Refresh resets paging and reloads from the first page.
		initReply();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		// Load-more keeps page and asks for the next chunk after the stored cursor.
		initReply();
	}

	@Override
	public void onEmptyClick() {
		// Retries only when the network is up; otherwise the fault view stays.
		if (CbbConfig.netStats) {
			myEmptyView.showLoadingView();
			isRefresh = true;
			initReply();
		}
	}

	@Override
	public void onClickItem(int position) {

	}

	/**
	 * isTopic chooses both the endpoint and the body. A topic sends the author, the acting user
	 * and the topicId; a reply sends the given userId and replyId, and on success updates the
	 * entry at position in the list passed in.
	 */
	private void updatePraiseCount(final boolean isTopic, final int position, final long userId, final long replyId,
			final List<BBsReply> bbsReplies) {
		if (CbbConfig.user == null) {
			new CustomDialog.Builder(this).setMessage("社区功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(BbsMessageActivity.this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				}
			}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else if (isTopic ? topic.isPraise() : false) {// 已经点过赞了
			toast("你已经点过赞了,不能重复点赞!");

		} else {
			String reqUrl = CbbConfig.BASE_URL + "/bbsReply/updatePraiseCount";
			if (isTopic) {
				reqUrl = CbbConfig.BASE_URL + "/bbsTopic/updatePraiseCount";
			}
			JSONObject param = new JSONObject();
			try {
				if (isTopic) {
					param.put("userId", topic.getUserId());
					param.put("doUserId", CbbConfig.user.getUserId());
					param.put("topicId", topic.getTopicId());
				} else {
					param.put("userId", userId);
					param.put("doUserId", CbbConfig.user.getUserId());
					param.put("replyId", replyId);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			System.out.println("##" + param.toString());
			// Shown before the request and dismissed in both callbacks.
			mDialog.show();
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						toast("赞赞赞");
						// On success the topic praise updates the header directly, with the count
						// plus one. The caller gets 200 and flag 0. topic.isPraise is set, so a
						// second tap is refused locally.
						if (isTopic) {
							topic.setPraise(true);
							((ImageView) findViewById(R.id.bbs_messagetisPraise))
									.setImageResource(R.drawable.zan_click);
							((TextView) findViewById(R.id.bbs_messagetPraiseCount)).setText(""
									+ (topic.getPraiseCount() + 1));
							Intent intent = new Intent();
							intent.putExtra("position", topPosition);
							intent.putExtra("flag", 0);
							setResult(200, intent);
						} else {
							// Marks the reply as praised and adds one to its count in the list the
							// adapter passed in, then redraws the rows.
							bbsReplies.get(position).setPraise(true);
							bbsReplies.get(position).setPraiseCount(bbsReplies.get(position).getPraiseCount() + 1);
							adapter.notifyDataSetChanged();
						}

					} else {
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
				public void onError(VolleyError ve) {
					mDialog.dismiss();
				}
			};
			// The tag matches the one cancleRequest cancels.
			HttpUtil.newJsonRequest(getApplicationContext(), Method.POST, reqUrl, param, onBack, "REMOVE/SHIELDING");
		}
	}

	/**
	 * Reports the topic: refused when not logged in or when the user is the author; otherwise it
	 * posts author, acting user and topic id.
	 */
	private void updateReport() {
		if (CbbConfig.user == null) {
			new CustomDialog.Builder(this).setMessage("社区功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(BbsMessageActivity.this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				}
			}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else if (CbbConfig.user.getUserId() == topic.getUserId()) {
			toast("自己不能对自己举报!");
		} else {
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/updateReportCount";
			JSONObject param = new JSONObject();
			try {
				param.put("userId", topic.getUserId());
				param.put("doUserId", CbbConfig.user.getUserId());
				param.put("topicId", topic.getTopicId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			System.out.println("##" + param.toString());
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						toast("操作成功");
						// Marking it reported locally removes the report entry from the next
						// long-press menu.
						topic.setReport(true);
						isReport = true;
						Intent intent = new Intent();
						intent.putExtra("position", topPosition);
						intent.putExtra("flag", 2);
						// Result 202 with flag 2 tells the caller which row was reported.
						setResult(202, intent);
					} else {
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
				public void onError(VolleyError ve) {
					mDialog.dismiss();
				}
			};
			HttpUtil.newJsonRequest(getApplicationContext(), Method.POST, reqUrl, param, onBack, "BBSREPORT");
		}
	}

	/**
	 * Removes the topic when the user is its author, otherwise shields it for this user; only the
	 * remove body carries the author's userId.
	 */
	public void onDelete() {
		if (CbbConfig.user == null) {
			new CustomDialog.Builder(this).setMessage("社区功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(BbsMessageActivity.this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				}
			}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else {
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/shielding";
			if (isDelete) {
				reqUrl = CbbConfig.BASE_URL + "/bbsTopic/remove";
			}
			JSONObject param = new JSONObject();
			try {
				if (isDelete) {
					param.put("userId", topic.getUserId());
					param.put("doUserId", CbbConfig.user.getUserId());
					param.put("topicId", topic.getTopicId());
				} else {
					param.put("doUserId", CbbConfig.user.getUserId());
					param.put("topicId", topic.getTopicId());
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			System.out.println("##" + param.toString());
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						toast("操作成功");
						Intent intent = new Intent();
						intent.putExtra("position", topPosition);
						setResult(203, intent);
						// On success the caller gets 203 with the position, and this screen
						// closes.
						finish();
					} else {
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
				public void onError(VolleyError ve) {
					mDialog.dismiss();
				}
			};
			HttpUtil.newJsonRequest(getApplicationContext(), Method.POST, reqUrl, param, onBack, "REMOVE/SHIELDING");
		}
	}

	/**
	 * Handles buttons inside a reply row. The praise icon praises that reply, and the reply button
	 * opens the posting screen aimed at it.
	 */
	@Override
	public void onMyCick(View view, final int position, final long userId, final long replyId,
			final List<BBsReply> bbsReplies) {
		switch (view.getId()) {
		case R.id.bbs_messageitemMenu:
			updatePraiseCount(false, position, userId, replyId, bbsReplies);
			break;
		case R.id.bbs_messagetItemReplyBtn:
			if (CbbConfig.user == null) {
				new CustomDialog.Builder(this).setMessage("社区功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(BbsMessageActivity.this, LoginRegisterActivity.class);
						startActivityForResult(intent, 101);
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				return;
			}
			Intent intent = new Intent();
			intent.setClass(this, BbsPostsActivity.class);
			intent.putExtra("isReply", true);
			intent.putExtra("isReplyItem", true);// 这个参数用来标识用户点击的是item的回复,不是底部的回复
			// Topic and parent ids come from this activity's reply list at the given position, not
			// from the list passed in.
			intent.putExtra("topicId", this.bbsReplies.get(position).getTopicId());
			intent.putExtra("parentReplyId", this.bbsReplies.get(position).getReplyId());
			intent.putExtra("id", nowTypeId);
			startActivityForResult(intent, 301);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Before the topic loads the long press is not consumed, and no menu is built.
		if (topic == null) {
			return false;
		}
		// The menu is rebuilt on each press from the current flags. An author gets copy, delete,
		// cancel; another user who has not reported gets copy, report, cancel. Because the entries
		// shift, clicks match on text rather than index.
		dialogList = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "复制文字");
		dialogList.add(map);
		Map<String, String> map1 = new HashMap<String, String>();
		if (this.isDelete) {
			map1.put("text", "删除");
			dialogList.add(map1);
		}
		if (!isReport) {
			map1 = new HashMap<String, String>();
			map1.put("text", "举报");
			dialogList.add(map1);
		}
		map1 = new HashMap<String, String>();
		map1.put("text", "取消");
		dialogList.add(map1);
		new CustomDialog.Builder(this).setList(dialogList).setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int index, long id) {

				if (dialogList.get(index).get("text").equals("复制文字")) {
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					TextView view1 = (TextView) view;
					// Copies the topic's full content to the clipboard, not the tapped menu row's
					// text.
					clipboardManager.setText(topic.getContent());
					toast("复制成功");
				}
				if (dialogList.get(index).get("text").equals("删除")) {
					onDelete();
				}
				if (dialogList.get(index).get("text").equals("举报")) {
					// isReport is checked again in case a report succeeded while the menu was
					// open.
					if (!isReport) {
						updateReport();
						return;
					}

				}
			}

		}).create().show();
		return true;
	}

	@Override
	public void onItemLongClick(final int position) {
		// Fixed menu of copy and cancel, so index 0 is always copy.
		ArrayList<Map<String, String>> dialogList = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "复制文字");
		dialogList.add(map);
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("text", "取消");
		dialogList.add(map1);
		new CustomDialog.Builder(this).setList(dialogList).setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				switch (index) {
				case 0:
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					TextView view1 = (TextView) view;
					// The adapter's position indexes the activity's reply list.
					clipboardManager.setText(bbsReplies.get(position).getContent());
					toast("复制成功");
					break;

				default:
					break;
				}
			}
		}).create().show();

	}

	@Override
	public void onReplyItemCick(View view, int position, long replyId) {
		if (CbbConfig.user == null) {
			new CustomDialog.Builder(this).setMessage("社区功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(BbsMessageActivity.this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				}
			}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, BbsPostsActivity.class);
		intent.putExtra("isReply", true);
		intent.putExtra("isReplyItem", true);// 这个参数用来标识用户点击的是item的回复,不是底部的回复
		intent.putExtra("topicId", topic.getTopicId());
		intent.putExtra("parentReplyId", replyId);
		intent.putExtra("id", nowTypeId);
		startActivityForResult(intent, 301);
	}
}
