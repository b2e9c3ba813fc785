/*
 * Composes a forum post (text plus up to 9 photos for a new topic, or up to 3 for a reply) and
 * sends it to the server. Sending starts in doUploadTask, which compresses and uploads each photo.
 * The upload callbacks share the uploads counter and the postImages list, and the last success
 * calls postBbs. A single progress dialog spans the whole attempt, and dismissing it cancels the
 * request and abandons the attempt by nulling postImages. Late upload callbacks check that list's
 * identity, so they can't post for an abandoned attempt.
 */
package com.pelvevia.android.ui.bbs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsPostsGridAdapter;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;
import com.pelvevia.android.qiniu.UploadTask;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.ImageItem;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表话题 / 回复: text plus photos. A new topic (extra id = board) returns 204 so the board page
 * reloads; a reply (isReply, topicId, parentReplyId) returns 301 with the content and the caller's
 * position.
 */
public class BbsPostsActivity extends BaseActivity implements View.OnClickListener {
	private EditText postText;
	private MyGridView gridView;
	private BbsPostsGridAdapter adapter;
	private List<ImageItem> images;
	private List<String> postImages;
	private int uploads;

	private boolean isReply;
	private int bbsTypeId;
	private long topicId;
	private long parentReplyId;
	private int position;
	private int maxPic;
	private TextView sendBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_bbs_posts);
		Intent it = getIntent();
		isReply = it.getBooleanExtra("isReply", false);
		bbsTypeId = it.getIntExtra("id", 0);
		topicId = it.getLongExtra("topicId", 0);
		// FragmentPager sends parentReplyId as an int, BbsMessageActivity as a long.
		Object parent = it.getExtras() == null ? null : it.getExtras().get("parentReplyId");
		// Works for an Integer or a Long extra because both are Numbers; a missing or non-numeric
		// extra gives 0.
		parentReplyId = parent instanceof Number ? ((Number) parent).longValue() : 0;
		position = it.getIntExtra("position", 0);
		maxPic = isReply ? 3 : 9;
		initActionBar();
		initView();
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
		sendBtn = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		sendBtn.setText("发送");
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setOnClickListener(this);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(isReply ? "回复" : "发表话题");
	}

	private void initView() {
		postText = (EditText) findViewById(R.id.bbs_posts_text);
		postText.setHint(isReply ? "写下你的回复…" : "说说你的用车心得…");
		images = new ArrayList<ImageItem>();
		gridView = (MyGridView) findViewById(R.id.bbs_posts_picGrid);
		gridView.setNumColumns(4);
		adapter = new BbsPostsGridAdapter(this, images);
		gridView.setAdapter(adapter);
		findViewById(R.id.bbs_posts_addPic).setOnClickListener(this);
		// Closing the dialog by hand drops the pending post and the uploads still running, and
		// frees the send button.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				CbbConfig.requestQueue.cancelAll("postBbs");
				postImages = null;
				sendBtn.setClickable(true);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_textsRight1:
			doUploadTask();
			break;
		case R.id.bbs_posts_addPic:
			// The picker also gets the limit and the current count, but the cap is checked here
			// before opening it.
			if (images.size() >= maxPic) {
				toast("最多只能添加" + maxPic + "张图片");
				break;
			}
			Intent intent = new Intent(this, ChoseAcvivity.class);
			intent.putExtra("max", maxPic);
			intent.putExtra("now", images.size());
			startActivityForResult(intent, 1001);
			break;
		default:
			break;
		}
	}

	/**
	 * Compresses and uploads the photos; the last finished upload sends the post.
	 */
	private void doUploadTask() {
		String content = postText.getText().toString();
		// Photos alone are enough for a post here; only blank text with no photos is refused.
		if (TextUtils.isEmpty(content.trim()) && images.isEmpty()) {
			toast("内容不能为空!!");
			return;
		}
		mDialog.show();
		sendBtn.setClickable(false);
		postImages = new ArrayList<String>();
		// The counter starts at the photo count and each successful upload lowers it. For example,
		// 3 photos count down 3→2→1→0, and only the upload that reaches 0 sends the post.
		uploads = images.size();
		if (uploads == 0) {
			postBbs();
			return;
		}
		// Compressed copies go to a folder on external storage when Utility reports an SD card,
		// otherwise under the app's cache directory.
		File dir = new File(Utility.isHasSdcard() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/pelvevia/" : getCacheDir().getAbsolutePath() + "/pelvevia/");
		dir.mkdirs();
		// The list made for this attempt is captured. A later dismissal sets the field to null,
		// and a retry replaces it with a new list. Either way the identity test below fails for
		// uploads still running from this attempt, so they can neither count down nor post.
		final List<String> attempt = postImages;
		UploadTask.UploadBack back = new UploadTask.UploadBack() {
			@Override
			public void handleOnUploadSuccess(String imgUrl) {
				if (attempt == postImages) {
					uploadBack.handleOnUploadSuccess(imgUrl);
				}
			}

			@Override
			public void handleOnUploadError() {
				if (attempt == postImages) {
					uploadBack.handleOnUploadError();
				}
			}
		};
		int i = 0;
		for (ImageItem item : images) {
			String file = item.sourcePath;
			// When a bitmap comes back it is re-encoded as JPEG at quality 90 into a temp file,
			// and that file is uploaded. If there is no bitmap or writing fails, the original path
			// is uploaded.
			Bitmap bmp = Utility.getImage(item.sourcePath, true, 0);
			if (bmp != null) {
				File temp = new File(dir, "bbs" + (i++) + Utility.getStringDate1() + ".jpg");
				try {
					FileOutputStream out = new FileOutputStream(temp);
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					file = temp.getAbsolutePath();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
			// Each photo gets its own UploadTask, all sharing the guarded callback, so finish
			// order decides the order of postImages.
			UploadTask ut = new UploadTask(this, back, CbbConstants.UPYUN_BBS_BUCKET, null);
			ut.setImagePath(file);
			ut.updateTack();
		}
	}

	/**
	 * Reached only through the identity guard in doUploadTask. URLs are appended in the order
	 * uploads finish, not the order the photos were picked.
	 */
	private UploadTask.UploadBack uploadBack = new UploadTask.UploadBack() {
		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			uploads--;
			postImages.add(imgUrl);
			if (uploads == 0) {
				postBbs();
			}
		}

		@Override
		public void handleOnUploadError() {
			toast("图片添加失败");
			// Dismissing fires the dismiss listener, which nulls postImages. This ends the
			// attempt, so the photos still uploading are ignored when they report back.
			mDialog.dismiss();
		}
	};

	/**
	 * POST /bbsReply/save (reply) or /bbsTopic/save (new topic).
	 */
	private void postBbs() {
		// Each image entry pairs its uploaded URL with the bucket constant used for the upload. A
		// reply adds topicId and parentReplyId, while a new topic adds bbsTypeId and, when known,
		// the address.
		final String content = postText.getText().toString();
		JSONObject param = new JSONObject();
		String reqUrl;
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("content", content);
			JSONArray imgs = new JSONArray();
			for (String url : postImages) {
				JSONObject img = new JSONObject();
				img.put("url", url);
				img.put("bucketImage", CbbConstants.UPYUN_BBS_BUCKET);
				imgs.put(img);
			}
			param.put("images", imgs);
			if (isReply) {
				reqUrl = CbbConfig.BASE_URL + "/bbsReply/save";
				param.put("topicId", topicId);
				param.put("parentReplyId", parentReplyId);
			} else {
				reqUrl = CbbConfig.BASE_URL + "/bbsTopic/save";
				param.put("bbsTypeId", bbsTypeId);
				if (CbbConfig.location != null) {
					param.put("address", CbbConfig.location);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Without a body nothing is sent, so the dialog is closed to release the send button.
			mDialog.dismiss();
			return;
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					String toastString = isReply ? "回复成功" : "发表成功";
					JSONObject data = response.optJSONObject("data");
					// A positive score is appended to the toast. For example, score 5 on a new
					// topic reads "发表成功:+5包币".
					if (data != null && data.optInt("score") > 0) {
						toastString += ":+" + data.optInt("score") + "包币";
					}
					toast(toastString);
					Intent intent = new Intent();
					intent.putExtra("position", position);
					if (isReply) {
						intent.putExtra("content", content);
						setResult(301, intent);
					} else {
						// A new topic also broadcasts the board's typeId before returning 204, so
						// a board screen listening for that action can reload.
						Intent board = new Intent("android.intent.action.BbsMainActivity");
						board.putExtra("typeId", bbsTypeId);
						sendBroadcast(board);
						setResult(204, intent);
					}
					mDialog.dismiss();
					finish();
				} else {
					String errMsg = response.optString("errorDesp", "");
					toast(!TextUtils.isEmpty(errMsg.trim()) ? errMsg : "网络错误");
					mDialog.dismiss();
				}
			}

			@Override
			public void onError(VolleyError ve) {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		// The "postBbs" tag is what the dismiss listener and cancleRequest cancel by.
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "postBbs");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker closed without a result intent changes nothing. The result code (2001 camera,
		// 2002 album) decides the branch, and requestCode isn't checked.
		if (data == null) {
			return;
		}
		// 2001 拍照, 2002 相册
		if (resultCode == 2001) {
			String file = data.getStringExtra("SOURCE_FILE");
			ImageItem image = new ImageItem();
			image.sourcePath = file;
			image.thumbnailPath = file;
			images.add(image);
		} else if (resultCode == 2002) {
			List<String> temp = Arrays.asList(data.getStringArrayExtra("image"));
			for (String path : temp) {
				// Album picks are truncated at the cap. For example, with 7 photos and maxPic 9,
				// picking 4 adds only 2.
				if (images.size() >= maxPic) {
					break;
				}
				ImageItem image = new ImageItem();
				image.sourcePath = path;
				image.thumbnailPath = path;
				images.add(image);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(isReply ? "回复页面" : "发帖页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(isReply ? "回复页面" : "发帖页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		// Cancels only the save request. Uploads already started keep running.
		CbbConfig.requestQueue.cancelAll("postBbs");
	}
}
