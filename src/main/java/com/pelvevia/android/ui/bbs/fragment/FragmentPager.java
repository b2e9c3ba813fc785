/*
 * Shows one forum board's topics in a pull-to-refresh list and sends praise, report, delete/shield
 * and reply actions for them to the server. initBbsDate posts the page cursor to
 * "/bbsTopic/newList", adds the parsed topics to bbsTopics and stores the returned cursor for the
 * next load-more. bbsTopics is the list the adapter draws, and positions from the adapter and from
 * returned activity results index into it. onCreateView must set flag and nowTypeId before
 * initView, because initView starts the first request and reads the announcement. The loading
 * dialog opens before each request and closes in both the success and error callbacks.
 */
package com.pelvevia.android.ui.bbs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsAdapter;
import com.pelvevia.android.entity.Announcement;
import com.pelvevia.android.entity.BBsReply;
import com.pelvevia.android.entity.BBsTopic;
import com.pelvevia.android.entity.Images;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.bbs.BbsActivity;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
import com.pelvevia.android.ui.bbs.BbsPostsActivity;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomDialog;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the list's refresh and load-more callbacks and for the
 * adapter's click, menu and long-press callbacks.
 */
public class FragmentPager extends BaseFragment implements View.OnClickListener,
		CbbListView.IXListViewListener, BbsAdapter.MyOnMenuClickListener {
	private View contenView;
	private CbbListView listView;
	/**
	 * This list object is shared with the adapter, so a refresh that replaces it must also build a
	 * new adapter through showBBS, or the screen would keep showing the old list.
	 */
	private List<BBsTopic> bbsTopics;
	private BbsAdapter adapter;
	/**
	 * A null value means nothing has loaded yet, which makes initBbsDate start a new list and
	 * cursor; otherwise it holds the cursor the server returned last.
	 */
	private Page bbsPage;
	private Context context;
	private TextView announcementView;
	/**
	 * This value is sent as bbsTypeId, and -1 is sent as 0.
	 */
	private int nowTypeId;
	/**
	 * Sent on each request; the has-more check after a response compares against
	 * CbbConfig.pageSize, not this value.
	 */
	private int topicLimit = 5;
	private int replyLimit = 3;
	/**
	 * True makes the next initBbsDate clear the list and cursor; false appends to the current list
	 * using the stored cursor.
	 */
	private boolean isRefresh = false;
	private int flag = 0;// 当前界面在 typeLists 中的位置

	/**
	 * No arguments are set here, yet onCreateView reads "id" and initBbsDate reads "text", so the
	 * caller must call setArguments with both before the fragment is shown.
	 */
	public static FragmentPager newInstance() {
		FragmentPager mFragment = new FragmentPager();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contenView = inflater.inflate(R.layout.fragment_bbspager, null);
		// Clearing the cursor makes a recreated view reload from the first page instead of
		// appending to topics that belonged to an earlier view.
		bbsPage = null;
		flag = getArguments().getInt("id");
		// The board id comes from the "id" argument; when at least two types are loaded, the type
		// at that position is used instead.
		nowTypeId = flag;
		// For example, with three types loaded and id 1, nowTypeId becomes the type id of the
		// second entry; with one type the raw id is kept, but showAnnouncement still indexes
		// typeLists with flag.
		if (BbsActivity.typeLists != null && BbsActivity.typeLists.size() >= 2) {
			nowTypeId = BbsActivity.typeLists.get(flag).getBbsType()
					.getBbsTypeId();
		}
		// initView needs this context to inflate the header and build the adapter.
		context = getActivity();
		initView();
		return contenView;
	}

	private void initView() {
		listView = (CbbListView) contenView.findViewById(R.id.bbs_list);

		listView.setXListViewListener(this);

		// Load-more stays off until a response returns a full page.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);

		View headView = LayoutInflater.from(context).inflate(
				R.layout.bbs_header, null);
		// The header is added here, before initBbsDate sets the adapter through showBBS.
		listView.addHeaderView(headView);
		announcementView = (TextView) headView
				.findViewById(R.id.bbs_Announcement);
		// bbsPage is still null at this point, so this call creates the list and adapter and then
		// sends the first request.
		initBbsDate();
		showAnnouncement();
	}

	/**
	 * With no types loaded, a fixed message is shown; if the current type has no announcements,
	 * the header keeps its layout text; otherwise the first announcement's content is shown.
	 */
	private void showAnnouncement() {
		if (BbsActivity.typeLists == null || BbsActivity.typeLists.size() == 0) {
			announcementView.setText("车包包社区功能正在逐步完善");
		} else {
			if (BbsActivity.typeLists.get(flag).getBbsAnnouncementList() == null
					|| BbsActivity.typeLists.get(flag).getBbsAnnouncementList()
							.size() == 0) {
			} else {
				announcementView.setText(((Announcement) BbsActivity.typeLists.get(flag)
						.getBbsAnnouncementList().get(0)).getContent());
			}
		}
	}

	/**
	 * Child activities report what changed through resultCode, and the "position" extra tells
	 * which topic changed, so the list is patched in place without reloading.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When no data comes back the position stays 0; cases 201 and 301 read extras from data,
		// so they need data to be non-null.
		int position = 0;
		if (data != null) {
			position = data.getIntExtra("position", 0);
		}
		// Only the codes listed here change anything; any other result, such as one from the login
		// screen, is ignored.
		switch (resultCode) {
		case 200:
			// Mirrors a successful praise: the topic is marked praised and its count goes up by
			// one.
			bbsTopics.get(position).setPraise(true);
			bbsTopics.get(position).setPraiseCount(
					bbsTopics.get(position).getPraiseCount() + 1);
			adapter.notifyDataSetChanged();
			break;
		case 201:
			BBsReply bbsReply = new BBsReply();
			bbsReply.setUserHeadImage(data.getStringExtra("head"));
			bbsReply.setUserNickname(data.getStringExtra("name"));
			bbsReply.setContent(data.getStringExtra("content"));
			// The new reply goes in at index 0, so it appears first among the topic's reply
			// previews.
			bbsTopics.get(position).getBbsReplyList().add(0, bbsReply);
			bbsTopics.get(position).setReplyCount(
					bbsTopics.get(position).getReplyCount() + 1);
			adapter.notifyDataSetChanged();
			break;
		case 202:
			bbsTopics.get(position).setReport(true);
			adapter.notifyDataSetChanged();
			break;
		case 203:
			bbsTopics.remove(position);
			adapter.notifyDataSetChanged();
			break;
		case 204:
			// Marks a refresh so that initBbsDate clears the list and reloads from the first page.
			isRefresh = true;
			initBbsDate();
			break;
		case 301:
			// 回复过来
			BBsReply bbsReply1 = new BBsReply();
			bbsReply1.setUserHeadImage(CbbConfig.user.getHeadImage());
			bbsReply1.setUserNickname(CbbConfig.user.getUserName());
			bbsReply1.setContent(data.getStringExtra("content"));
			bbsTopics.get(position).getBbsReplyList().add(0, bbsReply1);
			// Uses the replyCount extra when present; otherwise the old count plus one, so a count
			// of 4 becomes 5.
			bbsTopics.get(position).setReplyCount(data.getIntExtra("replyCount",
					bbsTopics.get(position).getReplyCount() + 1));
			adapter.notifyDataSetChanged();
			break;

		}
	}

	/**
	 * Loads one page of topics. On the first load or a refresh it resets the list and cursor; on
	 * load-more it sends the cursor from the last response and appends the results.
	 */
	private void initBbsDate() {
		mDialog.show();
		// The reset starts the cursor at direction 1 with maxId and minId 0, and showBBS binds a
		// new adapter to the new empty list, so the old topics leave the screen before the
		// response arrives.
		if (null == bbsPage || isRefresh) {
			bbsTopics = new ArrayList<BBsTopic>();
			bbsPage = new Page();
			bbsPage.setDirection(1);
			bbsPage.setMaxId(0);
			bbsPage.setMinId(0);
			showBBS();
		}
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/newList";
		JSONObject param = new JSONObject();
		JSONObject pageObj = new JSONObject();
		try {
			pageObj.put("direction", bbsPage.getDirection());
			pageObj.put("maxId", bbsPage.getMaxId());
			pageObj.put("minId", bbsPage.getMinId());

			param.put("page", pageObj);
			param.put("topicLimit", topicLimit);
			param.put("replyLimit", replyLimit);
			// -1 is sent as 0 in the bbsTypeId field.
			if (nowTypeId != -1) {
				param.put("bbsTypeId", nowTypeId);
			} else {
				param.put("bbsTypeId", 0);
			}
			// The "text" argument chooses which topic type the server returns.
			param.put("topicType", getArguments().getString("text"));// 当前标签

			// doUserId is sent only when a user is logged in.
			if (CbbConfig.user != null) {
				param.put("doUserId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(reqUrl);
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {

				// Only statusCode 1 counts as success; a missing code defaults to 0 and takes the
				// error branch.
				int statusCode = response.optInt("statusCode", 0);// 状态码
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						// 解析bbstopic
						JSONArray bbsArray = data
								.optJSONArray("bbsTopicVoList");
						// Jackson parses the topic array; after a reset the list is empty, so
						// appending works as a full replace.
						List<BBsTopic> temp = _mapper.readValue(
								bbsArray.toString(),
								new TypeReference<List<BBsTopic>>() {
								});
						bbsTopics.addAll(temp);
						JSONObject pageObject = data.optJSONObject("page");
						// The server's page object replaces the cursor, so the next load-more
						// continues from where this page ended.
						bbsPage = _mapper.readValue(pageObject.toString(),
								Page.class);
						// 判断是否还有更多数据
						if (temp.size() < CbbConfig.pageSize) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						adapter.notifyDataSetChanged();
						listView.stopLoadMore();
						listView.stopRefresh();
						listView.setRefreshTime(Utility.getStringDate());

						// The bbs_detail view is shown only when the list is empty after this
						// response.
						if (bbsTopics.size() == 0) {
							contenView.findViewById(R.id.bbs_detail)
									.setVisibility(View.VISIBLE);
						} else {
							contenView.findViewById(R.id.bbs_detail)
									.setVisibility(View.GONE);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					listView.stopLoadMore();
					listView.stopRefresh();
					String errMsg = response.optString("errorDesp", "");
					// A blank or whitespace-only errorDesp shows the generic network error message
					// instead.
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
				listView.stopLoadMore();
				listView.stopRefresh();
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, param,
				onBack, "getBBs");
	}

	/**
	 * Builds a new adapter over the current bbsTopics and makes this fragment its click listener,
	 * replacing any earlier adapter.
	 */
	private void showBBS() {
		adapter = new BbsAdapter(context, bbsTopics);
		adapter.setClickListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onRefresh() {
		// 刷新
		isRefresh = true;
		initBbsDate();
	}

	@Override
	public void onLoadMore() {
		// 加载
		isRefresh = false;
		initBbsDate();

	}

	@Override
	public void onClickItem(int position) {

	}

	/**
	 * isDelete selects "/bbsTopic/remove", which also sends the topic owner's userId, or
	 * "/bbsTopic/shielding". Either way, success removes the topic at position from the local
	 * list.
	 */
	public void deleteBBs(final int position, boolean isDelete) {
		// 删除该话题 删除.屏蔽
		if (CbbConfig.user == null) {
			// The button labeled confirm is set as the negative button and opens the login screen
			// with request code 101; the cancel label is on the positive button and only closes
			// the dialog.
			new CustomDialog.Builder(getActivity()).setMessage("社区功能需要登录")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(getActivity(),
									LoginRegisterActivity.class);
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
		// A user whose blacklist flag is set gets a message, and no request is sent.
		if (CbbConfig.user.isBack()) {
			toast("你已经被拉黑,请联系车包包达人");
			return;
		}
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/bbsTopic/shielding";
		if (isDelete) {
			reqUrl = CbbConfig.BASE_URL + "/bbsTopic/remove";
		}
		JSONObject param = new JSONObject();
		try {
			if (isDelete) {
				param.put("userId",
						bbsTopics.get(position).getUserId());
				param.put("doUserId", CbbConfig.user.getUserId());
				param.put("topicId",
						bbsTopics.get(position).getTopicId());
			} else {
				param.put("doUserId", CbbConfig.user.getUserId());
				param.put("topicId",
						bbsTopics.get(position).getTopicId());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);// 状态码
				if (statusCode == 1) {
					toast("操作成功");
					// The index removed is the one captured when the request was made.
					bbsTopics.remove(position);
					adapter.notifyDataSetChanged();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						// The failure response may carry the user's current blacklist flag;
						// optBoolean gives false when the key is missing. The user is then
						// re-serialized into CbbConfig.userObj and saved, so the flag lasts past
						// this screen.
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							CbbConfig.user.setBack(data.optBoolean("back"));
						}
						try {
							CbbConfig.userObj = new JSONObject(
									Utility.CreateJson(_mapper, CbbConfig.user));
							CbbConfig.saveUserInfo(preferencesManager);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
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

	// 点赞
	private void updatePraiseCount(final BBsTopic bbsTopic,
			final int position) {
		// 登录,点过赞,自己,拉黑
		if (CbbConfig.user == null) {
			new CustomDialog.Builder(getActivity()).setMessage("社区功能需要登录")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(getActivity(),
									LoginRegisterActivity.class);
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
		if (bbsTopic.isPraise()) {
			toast("你已经点过赞了!");
			return;
		}
		if (CbbConfig.user.getUserId() == bbsTopic.getUserId()) {
			toast("自己不能对自己点赞!");
			return;
		}
		if (CbbConfig.user.isBack()) {
			toast("你已经被拉黑,请联系车包包达人");
			return;
		}
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL
				+ "/bbsTopic/updatePraiseCount";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", bbsTopic.getUserId());
			param.put("doUserId", CbbConfig.user.getUserId());
			param.put("topicId", bbsTopic.getTopicId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);// 状态码
				if (statusCode == 1) {
					toast("赞赞赞");
					// The list entry at position is updated rather than the bbsTopic argument,
					// which the adapter's list is expected to hold at that index.
					bbsTopics.get(position).setPraise(true);
					bbsTopics.get(position).setPraiseCount(
							bbsTopics.get(position).getPraiseCount() + 1);
					adapter.notifyDataSetChanged();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							CbbConfig.user.setBack(data.optBoolean("back"));
						}
						try {
							CbbConfig.userObj = new JSONObject(
									Utility.CreateJson(_mapper, CbbConfig.user));
							CbbConfig.saveUserInfo(preferencesManager);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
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

	// 举报
	private void updateReport(final BBsTopic bbsTopic, final int position) {
		// 登录,自己,拉黑
		if (CbbConfig.user == null) {
			new CustomDialog.Builder(getActivity()).setMessage("社区功能需要登录")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(getActivity(),
									LoginRegisterActivity.class);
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
		if (CbbConfig.user.getUserId() == bbsTopic.getUserId()) {
			toast("自己不能对自己举报!");
			return;
		}
		if (CbbConfig.user.isBack()) {
			toast("你已经被拉黑,请联系车包包达人");
			return;
		}
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL
				+ "/bbsTopic/updateReportCount";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", bbsTopic.getUserId());
			param.put("doUserId", CbbConfig.user.getUserId());
			param.put("topicId", bbsTopic.getTopicId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);// 状态码
				if (statusCode == 1) {
					toast("操作成功");
					bbsTopics.get(position).setReport(true);
					adapter.notifyDataSetChanged();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							CbbConfig.user.setBack(data.optBoolean("back"));
						}
						try {
							CbbConfig.userObj = new JSONObject(
									Utility.CreateJson(_mapper, CbbConfig.user));
							CbbConfig.saveUserInfo(preferencesManager);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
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
				onBack, "BBSREPORT");
	}

	/**
	 * Opens the topic detail screen with the topic id and list position; the result codes it
	 * returns are handled in onActivityResult with that position.
	 */
	@Override
	public void onItemClick(int position, BBsTopic bbsTopic) {
		// 点击了列表
		Intent intent = new Intent();
		intent.setClass(context, BbsMessageActivity.class);
		intent.putExtra("topicId", bbsTopic.getTopicId());
		intent.putExtra("position", position);
		startActivityForResult(intent, 201);
	}

	@Override
	public void onMenuClick(BBsTopic bbsTopic, int position, int viewId) {
		// 菜单事件
		switch (viewId) {
		case R.id.bbs_itemtPraiseBtn:
			updatePraiseCount(bbsTopic, position);
			break;
		case R.id.bbs_itemtReplyBtn:
			// 评论
			if (CbbConfig.user == null) {
				new CustomDialog.Builder(getActivity()).setMessage("社区功能需要登录")
						.setNegativeButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(getActivity(),
										LoginRegisterActivity.class);
								startActivityForResult(intent, 101);
							}

						}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
				return;
			}
			if (CbbConfig.user.isBack()) {
				toast("你已经被拉黑,请联系车包包达人");
				return;
			}
			// Opens the post screen in reply mode with parentReplyId 0 and request code 301;
			// result code 301 then adds the reply to this topic's previews.
			Intent intent = new Intent();
			intent.setClass(getActivity(), BbsPostsActivity.class);
			intent.putExtra("isReply", true);
			intent.putExtra("topicId", bbsTopic.getTopicId());
			intent.putExtra("parentReplyId", 0);
			intent.putExtra("position", position);
			startActivityForResult(intent, 301);
			break;
		case R.id.bbs_itemtSharedCount:
			// 分享:
			Bundle bundle = new Bundle();
			bundle.putString("content", bbsTopics.get(position).getContent());
			bundle.putString("title", "下载APP,分享用车点滴生活");
			bundle.putString("type", "communityShare");
			if (bbsTopics.get(position).getImages().size() > 0) {
				bundle.putString("picUrl", CbbConstants.BbsBucket
						+ ((Images) bbsTopics.get(position).getImages().get(0)).getUrl());
			} else {
				bundle.putInt("picId", R.drawable.ic_launcher);
			}
			ActivityUtil.next(getActivity(), SharedActivity.class, bundle, 601,
					R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilt on each long press, so the menu always matches the pressed topic's flags.
	 */
	private List<Map<String, String>> dialogList;

	@Override
	public void onItemLongClick(final BBsTopic bbsTopic, final int position,
			final boolean isDelete, final boolean isReport) {
		// 长按列表事件
		dialogList = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "复制文字");
		dialogList.add(map);
		Map<String, String> map1 = new HashMap<String, String>();

		if (isDelete) {
			map1.put("text", "删除");
		} else {
			map1.put("text", "屏蔽");
		}

		dialogList.add(map1);
		if (!isReport) {
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("text", "举报");
			dialogList.add(map2);
		}
		map1 = new HashMap<String, String>();
		map1.put("text", "取消");
		dialogList.add(map1);

		new CustomDialog.Builder(getActivity()).setList(dialogList)
				.setItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int p, long id) {
						switch (p) {
						case 0:
							// 复制
							ClipboardManager clipboardManager = (ClipboardManager) getActivity()
									.getSystemService(Context.CLIPBOARD_SERVICE);
							TextView tBtn = (TextView) view;
							// The clipboard gets the topic's full content, not the text of the
							// tapped menu row.
							clipboardManager.setText(bbsTopic.getContent());
							toast("复制成功");
							break;
						case 1:
							// Passes isDelete through, so this entry deletes or shields to match
							// its label.
							deleteBBs(position, isDelete);
							break;
						case 2:
							// 举报（已举报时此位置为“取消”）
							if (!isReport) {
								updateReport(bbsTopic, position);
							}
							break;
						default:

							break;
						}
					}
				}).create().show();
	}
}
