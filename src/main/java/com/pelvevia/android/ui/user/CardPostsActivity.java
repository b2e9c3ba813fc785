/*
 * Adds a card or edits a card, with a name and an image, in the local SQLite database. onCreate
 * reads the "image", "name", "file", "id" and "flag" extras. flag picks the title, and a file path
 * or an image URL fills the preview. On save, a chosen local file is uploaded first. A successful
 * upload inserts a new card when cardId is 0, or updates the existing card with the uploaded URL.
 * Without a file, only the name is updated and the old image is kept. Both database paths set
 * result 4001 and finish, but only when the database opened.
 */
package com.pelvevia.android.ui.user;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.UserCard;
import com.pelvevia.android.qiniu.UploadTask;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.umeng.analytics.MobclickAgent;

public class CardPostsActivity extends BaseActivity implements View.OnClickListener {
	private int cardId;
	private EditText posts_text;
	private String ImageItem, SOURCE_FILE, name;
	private int flag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_cardposts);
		ImageItem = getIntent().getStringExtra("image");
		name = getIntent().getStringExtra("name");
		SOURCE_FILE = getIntent().getStringExtra("file");
		// Defaults to 0 when the extra is absent, and the upload handler treats 0 as "insert a new
		// card".
		cardId = getIntent().getIntExtra("id", 0);
		flag = getIntent().getIntExtra("flag", 0);
		initViews();
		initActionBar();
	}

	private void initViews() {
		posts_text = (EditText) findViewById(R.id.cardPost_text);
		if (!TextUtils.isEmpty(this.name)) {
			posts_text.setText(this.name);
		}
		final ImageView imageView = (ImageView) findViewById(R.id.cardPost_picGrid);
		// If both a file and an image URL are given, the local preview is set first and then
		// ImageUtility loads the URL into the same ImageView.
		if (!TextUtils.isEmpty(this.SOURCE_FILE)) {
			Bitmap curImage = Utility.getImage(this.SOURCE_FILE, true, 0);
			imageView.setImageBitmap(curImage);
		}
		if (!TextUtils.isEmpty(this.ImageItem)) {
			ImageUtility.getCardImageSmaill(this.ImageItem, imageView);
		}
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.GONE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		((ImageView) mainActionBarView.findViewById(R.id.title_menu1)).setImageResource(R.drawable.bbs_write);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		// flag 0 titles the screen for adding, 1 for renaming and 2 for changing the image. Any
		// other value leaves the layout's default title text.
		switch (flag) {
		case 0:
			titleText.setText("添加证件");
			break;
		case 1:
			titleText.setText("修改名称");
			break;
		case 2:
			titleText.setText("修改图片");
			break;
		}
		TextView returnText = (TextView) mainActionBarView.findViewById(R.id.actionBarReturnText);
		returnText.setVisibility(View.VISIBLE);
		returnText.setText("取消");
		TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.VISIBLE);
		titleTexts.setText("保存");
		// The save button is the only view wired to onClick in this activity.
		titleTexts.setOnClickListener(CardPostsActivity.this);

	}

	private void saveCardInFile(String url) {
		UserCard card = new UserCard();
		card.setImage(url);
		// An empty name field falls back to a fixed default card name.
		if (TextUtils.isEmpty(this.posts_text.getText())) {
			card.setName("证件名称");
		} else {
			card.setName(this.posts_text.getText().toString());
		}
		card.setUserId(CbbConfig.user.getUserId());
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		// If the database cannot be opened, nothing is saved, no message is shown and the activity
		// stays open.
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			sqlo.addMyCard(sql, card);
			dbm.closeDatabase();
			setResult(4001);
			CardPostsActivity.this.finish();
		}
	}

	private void updateCardInFile() {
		UserCard card = new UserCard();
		// Without a new file this is the image passed in the "image" extra. After an upload, the
		// success handler sets ImageItem to the new URL before calling here.
		card.setImage(this.ImageItem);
		card.setName(this.posts_text.getText().toString());
		card.setUserId(CbbConfig.user.getUserId());
		card.setId(this.cardId);
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			sqlo.updateMyCard(sql, card);
			dbm.closeDatabase();
			setResult(4001);
			CardPostsActivity.this.finish();
		}
	}

	private void doUploadTask() {
		// The progress dialog is dismissed in both upload callbacks, on success and on failure.
		mDialog.show();
		UploadTask ut = new UploadTask(this, uploadSucListener, CbbConstants.UPYUN_CARD_BUCKET, null);
		ut.setImagePath(this.SOURCE_FILE, "qn_");
		ut.updateTack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_textsRight1:
			// A non-empty file path means a new image was picked, so it must be uploaded to get a
			// URL before anything is written.
			if (!TextUtils.isEmpty(this.SOURCE_FILE)) {
				doUploadTask();
			} else {
				updateCardInFile();
			}
			break;
		}
	}

	/**
	 * Created when the activity object is constructed, but it reads cardId only when the upload
	 * finishes, so it sees the value set in onCreate.
	 */
	private UploadTask.UploadBack uploadSucListener = new UploadTask.UploadBack() {
		@Override
		public void handleOnUploadSuccess(String url) {
			mDialog.dismiss();
			// For example, "id" absent gives cardId 0, so a new card is inserted with the uploaded
			// URL. "id" 7 updates card 7 with that URL.
			if (cardId == 0) {
				saveCardInFile(url);
			} else {
				ImageItem = url;
				updateCardInFile();
			}
		}

		@Override
		public void handleOnUploadError() {
			toast("图片添加失败");
			mDialog.dismiss();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("社区发帖页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("社区发帖页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
	}
}
