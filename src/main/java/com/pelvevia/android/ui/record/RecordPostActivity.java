/*
 * Writes a new diary entry or edits an existing one: a type picked from the caller's list, text
 * and up to 9 photos. onCreate parses the type list and, when editing, the record; initView fills
 * the form from them. On send, doUploadTask re-sends the URLs of photos the record already had and
 * uploads only new ones. The last upload to finish (or the loop itself, when nothing is uploaded)
 * calls postRecord. As in the forum screen, dismissing the progress dialog cancels the request and
 * nulls postImages so late upload callbacks of that attempt are ignored.
 */
package com.pelvevia.android.ui.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BbsPostsGridAdapter;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;
import com.pelvevia.android.entity.RecordType;
import com.pelvevia.android.qiniu.UploadTask;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.ImageItem;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.MyGridView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写日记 / 编辑日记: a type (from the caller's record-type JSON), text and photos. Returns result 1
 * with the saved record as a JSON string under "record".
 */
public class RecordPostActivity extends BaseActivity implements View.OnClickListener {
	private static final int MAX_PIC = 9;

	private EditText postText;
	private Spinner typeSpinner;
	private BbsPostsGridAdapter adapter;
	private List<ImageItem> images;
	private List<String> postImages;
	private List<RecordType> recordTypeList;
	private int uploads;
	private boolean update;
	private JSONObject record;
	private TextView sendBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_record_post);
		update = getIntent().getBooleanExtra("update", false);
		recordTypeList = new ArrayList<RecordType>();
		String type = getIntent().getStringExtra("type");
		if (!TextUtils.isEmpty(type)) {
			try {
				// If the "type" JSON fails to parse, the list stays empty. The spinner is then
				// hidden and no recordTypeId is sent.
				recordTypeList = _mapper.readValue(type, new TypeReference<List<RecordType>>() {
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String recordStr = getIntent().getStringExtra("record");
		// The record is only read in edit mode. If it fails to parse, record stays null, so the
		// request goes to /record/save even though the title still follows the update flag.
		if (update && recordStr != null) {
			try {
				record = new JSONObject(recordStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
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
		sendBtn.setText("发布");
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setOnClickListener(this);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(update ? "编辑日记" : "写日记");
	}

	private void initView() {
		postText = (EditText) findViewById(R.id.record_post_text);
		typeSpinner = (Spinner) findViewById(R.id.record_post_type);
		List<String> names = new ArrayList<String>();
		for (RecordType t : recordTypeList) {
			names.add(t.getTypeName());
		}
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, names);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);

		images = new ArrayList<ImageItem>();
		MyGridView gridView = (MyGridView) findViewById(R.id.record_post_picGrid);
		gridView.setNumColumns(4);
		adapter = new BbsPostsGridAdapter(this, images);
		gridView.setAdapter(adapter);
		findViewById(R.id.record_post_addPic).setOnClickListener(this);

		if (record != null) {
			// 编辑: the record's text, type and uploaded photos (kept as they are)
			postText.setText(record.optString("content"));
			long typeId = record.optLong("recordTypeId");
			// Selects the type whose id matches the record's. If none matches, the spinner stays
			// on position 0; if several match, the last one wins.
			for (int i = 0; i < recordTypeList.size(); i++) {
				if (recordTypeList.get(i).getRecordTypeId() == typeId) {
					typeSpinner.setSelection(i);
				}
			}
			JSONArray imgs = record.optJSONArray("images");
			for (int i = 0; imgs != null && i < imgs.length(); i++) {
				ImageItem item = new ImageItem();
				item.sourcePath = imgs.optJSONObject(i).optString("url");
				item.thumbnailPath = item.sourcePath;
				// Marking the photo as already uploaded makes doUploadTask reuse its URL instead
				// of uploading it again.
				item.isUpdate = true;
				images.add(item);
			}
			adapter.notifyDataSetChanged();
		}
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				CbbConfig.requestQueue.cancelAll("postRecord");
				// the uploads still running belong to a dropped attempt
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
		case R.id.record_post_addPic:
			if (images.size() >= MAX_PIC) {
				toast("最多只能添加" + MAX_PIC + "张图片");
				break;
			}
			Intent intent = new Intent(this, ChoseAcvivity.class);
			intent.putExtra("max", MAX_PIC);
			intent.putExtra("now", images.size());
			startActivityForResult(intent, 1001);
			break;
		default:
			break;
		}
	}

	private void doUploadTask() {
		// Unlike forum topics, an entry needs text; photos alone are refused.
		if (TextUtils.isEmpty(postText.getText().toString().trim())) {
			toast("内容不能为空!!");
			return;
		}
		mDialog.show();
		sendBtn.setClickable(false);
		postImages = new ArrayList<String>();
		// The count starts at all photos, and each kept photo lowers it in the loop. For example,
		// 2 kept and 1 new give 3→1, so the single upload's success reaches 0 and posts.
		uploads = images.size();
		File dir = new File(Utility.isHasSdcard() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/pelvevia/" : getCacheDir().getAbsolutePath() + "/pelvevia/");
		dir.mkdirs();
		int i = 0;
		for (ImageItem item : images) {
			if (item.isUpdate) {
				// already uploaded
				postImages.add(item.sourcePath);
				uploads--;
				continue;
			}
			String file = item.sourcePath;
			Bitmap bmp = Utility.getImage(item.sourcePath, true, 0);
			if (bmp != null) {
				File temp = new File(dir, "record" + (i++) + Utility.getStringDate1() + ".jpg");
				try {
					FileOutputStream out = new FileOutputStream(temp);
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					file = temp.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			UploadTask ut = new UploadTask(this, uploadBackFor(postImages), CbbConstants.UPYUN_CAR_BUCKET, null);
			ut.setImagePath(file);
			ut.updateTack();
		}
		// The zero test comes after the loop because kept photos are only subtracted inside it.
		// When every photo was kept, or there are none, the entry is sent right away.
		if (uploads == 0) {
			postRecord();
		}
	}

	private UploadTask.UploadBack uploadBack = new UploadTask.UploadBack() {
		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			uploads--;
			postImages.add(imgUrl);
			if (uploads == 0) {
				postRecord();
			}
		}

		@Override
		public void handleOnUploadError() {
			toast("图片添加失败");
			mDialog.dismiss();
		}
	};

	/**
	 * Each attempt's uploads get a callback bound to that attempt's list. Once postImages has been
	 * nulled by dismissal or replaced by a retry, their results are dropped.
	 */
	private UploadTask.UploadBack uploadBackFor(final List<String> batch) {
		return new UploadTask.UploadBack() {
			@Override
			public void handleOnUploadSuccess(String imgUrl) {
				if (batch == postImages) {
					uploadBack.handleOnUploadSuccess(imgUrl);
				}
			}

			@Override
			public void handleOnUploadError() {
				if (batch == postImages) {
					uploadBack.handleOnUploadError();
				}
			}
		};
	}

	/**
	 * POST /record/save (new) or /record/update (edit).
	 */
	private void postRecord() {
		final JSONObject param = new JSONObject();
		// The endpoint is chosen by whether a parsed record exists, not by the update flag.
		String reqUrl = CbbConfig.BASE_URL + (record != null ? "/record/update" : "/record/save");
		final RecordType type = recordTypeList.isEmpty() ? null
				: recordTypeList.get(typeSpinner.getSelectedItemPosition());
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("content", postText.getText().toString());
			if (type != null) {
				param.put("recordTypeId", type.getRecordTypeId());
			}
			JSONArray imgs = new JSONArray();
			for (String url : postImages) {
				JSONObject img = new JSONObject();
				img.put("url", url);
				img.put("bucketImage", CbbConstants.UPYUN_CAR_BUCKET);
				imgs.put(img);
			}
			param.put("images", imgs);
			// An edit identifies the record by its recordId. A new entry instead carries the
			// current mileage and, when known, the address.
			if (record != null) {
				param.put("recordId", record.optLong("recordId"));
			} else {
				param.put("mileage", CbbConfig.nowMileage);
				if (CbbConfig.location != null) {
					param.put("address", CbbConfig.location);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					JSONObject saved = data == null ? null : data.optJSONObject("recordVo");
					// When the reply has no recordVo, the result is assembled locally. An edit
					// mutates the parsed record with the sent content, images and type; a new
					// entry starts from an empty object.
					if (saved == null) {
						// The server sent no record back: the edited copy stands in for it.
						saved = record != null ? record : new JSONObject();
						try {
							saved.put("content", param.opt("content"));
							saved.put("images", param.opt("images"));
							if (type != null) {
								saved.put("recordTypeId", type.getRecordTypeId());
								saved.put("recordTypeName", type.getTypeName());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					toast(record != null ? "修改成功" : "发布成功");
					Intent intent = new Intent();
					intent.putExtra("record", saved.toString());
					// The caller gets result code 1 with the saved or assembled record as a JSON
					// string.
					setResult(1, intent);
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
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "postRecord");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		if (resultCode == 2001) {
			ImageItem image = new ImageItem();
			image.sourcePath = data.getStringExtra("SOURCE_FILE");
			image.thumbnailPath = image.sourcePath;
			images.add(image);
		} else if (resultCode == 2002) {
			// Album picks beyond MAX_PIC are dropped. For example, 8 photos plus 3 picked leaves
			// 9.
			for (String path : Arrays.asList(data.getStringArrayExtra("image"))) {
				if (images.size() >= MAX_PIC) {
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
		MobclickAgent.onPageStart("写日记页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("写日记页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		// Cancels only the save request tagged "postRecord". Running uploads are left to the
		// identity guard.
		CbbConfig.requestQueue.cancelAll("postRecord");
	}
}
