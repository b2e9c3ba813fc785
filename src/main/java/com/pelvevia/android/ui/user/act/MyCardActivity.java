/*
 * Shows the signed-in user's stored cards as a list loaded from the local database, lets the user
 * add a card image from the camera or the gallery, and toggles a lock flag held in CbbConfig and
 * saved to the database. Adding an image opens a bottom menu, and the captured or chosen picture
 * is written as a JPEG under the save directory. Its path is then handed to CardPostsActivity,
 * whose result code 4001 reloads the list. Tapping a row records its position and opens
 * ShowBigImage, and a result code of 5 from there deletes the card at that recorded position.
 */
package com.pelvevia.android.ui.user.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MyCardGridAdapter;
import com.pelvevia.android.ease.chatui.activity.ShowBigImage;
import com.pelvevia.android.entity.UserCard;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.user.CardPostsActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.ImageItem;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyCardActivity extends BaseActivity implements View.OnClickListener,MyCardGridAdapter.MyClickListener{

	public static MyCardActivity newInstance() {
		MyCardActivity fragment = new MyCardActivity();

		return fragment;
	}

	public static String FLAG_NAME = "modifyname";
	public static String FLAG_HEAD_PIC = "modifyheadpic";
	public static String FLAG_CBB_NUM = "modifycbbnum";
	public static String FLAG_GENDER = "modifygender";
	public static String FLAG_AREA = "modifyareainfo";
	public static String FLAG_SIGN = "modifysign";
	public static String FLAG_PHONE = "phone";
	
	private RelativeLayout menuLayout = null;
	private LinearLayout btnArea = null;
	private Animation animIn = null;
	private Animation animOut = null;
	private Animation slideIn = null;
	private Animation slideOut = null;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the camera and gallery
	 * replies apart by these.
	 */
	public static final int TAKE_PHOTO = 51;// 拍摄照片
	public static final int USE_PHOTO = 52;// 从相册选取
	/**
	 * Set once in initView to external storage when a card is present, else the app cache
	 * directory; every image file below lives under this plus dirName.
	 */
	private String Save_Path = "";// 存储路径
	private String dirName = "/pelvevia/"; // 文件夹名称
	private Bitmap curImage = null;
	/**
	 * Holds the file the camera writes into; it is saved in onSaveInstanceState and restored in
	 * onCreate, so the TAKE_PHOTO result can still find it after the activity is recreated.
	 */
	private File mTempFile = null;
	private Uri mUri = null;
	/**
	 * Absolute path of the image most recently written; doUploadTask sends it as the "file" extra.
	 */
	String SOURCE_FILE;
	private String  imgUrl;
	private List<UserCard>mDataList;
	private TextView titleTexts;
	private ListView  listView;
	private MyCardGridAdapter adapter;
	/**
	 * Set by myclck and read later by removeCard, so deletion always targets the row that was last
	 * opened.
	 */
	private int thisPosition;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path only when one was saved, so a fresh start leaves
		// mTempFile null.
		if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
			mTempFile = new File(savedInstanceState.getString("tempFile"));
		}
		setContentView(R.layout.fragment_mycard);
		mDataList = new ArrayList<UserCard>();
		new ImageItem();
		intActionBar();
		initView();
	}

	private void initView() {
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath();
			sPrint("has card Save_Path:" + Save_Path);
		} else {
			Save_Path = getCacheDir().getAbsolutePath();
			sPrint("no card Save_Path:" + Save_Path);
		}
		// 确保指定路径存在
		File root = new File(Save_Path + dirName);
		// Creates the image folder up front so that createTempfile and sendPicture can create
		// files inside it.
		if (!root.exists()) {
			boolean r = root.mkdirs();
			sPrint("dir make:" + r);
		}
		// 选图菜单的动画
		animIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		animOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		slideIn = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
		slideOut = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
		listView=(ListView)findViewById(R.id.mycard_list);
		View view=findViewById(R.id.mycard_detail);
		// The detail view is shown by the ListView whenever the adapter is empty; onResume and
		// removeCard also set its visibility directly.
		listView.setEmptyView(view);
		initMyCard();
		findViewById(R.id.card_addPic).setOnClickListener(this);
		menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
		// Alpha runs from 0 to 255, so 50 leaves the menu backdrop mostly see-through.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);
		findViewById(R.id.takePhotoBtn).setOnClickListener(this);
		findViewById(R.id.usePhotoBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		btnArea = (LinearLayout) findViewById(R.id.btnArea);
	}
	public void intActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);

		// 自定义titleBar
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		((TextView) mainActionBarView.findViewById(R.id.title_text)).setText("我的证件");
		titleTexts=(TextView)mainActionBarView.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.VISIBLE);
		titleTexts.setText("加锁");
	    // The label names the action a tap will take, so a locked state shows the unlock text.
	    if(CbbConfig.isLock){
	    	titleTexts.setText("解锁");
	    }
		titleTexts.setOnClickListener(this);
		
		mainActionBarView.findViewById(R.id.home_messageTip).setVisibility(View.GONE);

	}
	/**
	 * Rebuilds the list from the database for the current user and installs a new adapter, so it
	 * is safe to call again after a card is added.
	 */
	private void initMyCard() {
		mDataList.clear();
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			// Replaces the list cleared above with the query result, so the adapter and removeCard
			// work on the same list.
			mDataList = sqlo.findCards(sql, CbbConfig.user.getUserId());
			dbm.closeDatabase();
		}		
		adapter=new MyCardGridAdapter(MyCardActivity.this,mDataList);
		adapter.setClickListener(this);
		listView.setAdapter(adapter);
		for(UserCard uc:mDataList){
			sPrint(uc.getImage());
		}
	}
	/**
	 * Saves the flag and updates the label and toast from CbbConfig.isLock, which the caller has
	 * already flipped to match isLock.
	 */
	private void saveLock(boolean isLock) {
		sPrint(CbbConfig.isLock+"");
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			sqlo.setLock(sql,isLock);
			dbm.closeDatabase();
		}		
		if(CbbConfig.isLock){
			titleTexts.setText("解锁");
			toast("加锁成功");
		}else{
			titleTexts.setText("加锁");	
			toast("解锁成功");
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 菜单选择
		case R.id.takePhotoBtn:
			closeMenuLayout();
			// 创建临时文件
			createTempfile();
			// 拍摄
			Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes the full-size picture to the temp file given as EXTRA_OUTPUT,
			// which is why createTempfile must run first.
			intents.putExtra("autofocus", true);
			intents.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
			// 打开系统所有可以相机调用
			startActivityForResult(intents, TAKE_PHOTO);
			break;
		case R.id.usePhotoBtn:
			closeMenuLayout();
			// 创建临时文件
			createTempfile();
			// 从相册选取
			Intent intent;
			// Below API 19 a generic content picker filtered to images is used; from 19 on, the
			// gallery is picked from the external media store.
			if (Build.VERSION.SDK_INT < 19) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			} else {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}

			startActivityForResult(intent, USE_PHOTO);
			break;
		case R.id.cancelBtn:// 取消
		case R.id.menuLayout:
			closeMenuLayout();
			break;
			case R.id.card_addPic:
				menuLayout.setVisibility(View.VISIBLE);
				menuLayout.startAnimation(animIn);
				btnArea.setVisibility(View.VISIBLE);
				btnArea.startAnimation(slideIn);
				break;
			case R.id.title_textsRight1:
				// Locking is allowed only for login type 3, which the dialog text ties to
				// phone-number login; other users are offered the login screen instead.
				if(CbbConfig.loginType !=3){
					CustomDialog.Builder builder = new CustomDialog.Builder(MyCardActivity.this);
					builder.setMessage("加锁请使用手机号登录");
					// The confirm action sits on the negative button and the cancel action on the
					// positive one, so the labels, not the button roles, decide what each does.
					builder.setNegativeButton("确认", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(MyCardActivity.this, LoginRegisterActivity.class);
									startActivityForResult(intent, 101);
								}
							});
					builder.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					// Flips the shared flag before saving, so saveLock sees the new value.
					CbbConfig.isLock=CbbConfig.isLock?false:true;
					saveLock(CbbConfig.isLock);
				}
				break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes are checked before request codes, so a 4001 or 5 from any launched screen
		// refreshes or deletes whatever was requested.
		if(resultCode==4001){
			// 刷新证件列表
			initMyCard();

		}else if(resultCode==5){
			// 删除了证件
			removeCard();
		}
		else if (requestCode == TAKE_PHOTO) {
			if (resultCode == RESULT_OK) {
				// The camera overwrote the temp file, so the file is re-read, rotated if its
				// stored angle is nonzero, and written back in place at full JPEG quality.
				SOURCE_FILE = mTempFile.getAbsolutePath();
				curImage = Utility.getImage(SOURCE_FILE, true, 0);
				// 图片带有旋转角度时进行纠正
				int degree = Utility.readPicDegree(SOURCE_FILE);
				if (degree != 0) {
					curImage = Utility.mRotaingImageView(degree, curImage);
				}
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(new File(SOURCE_FILE));
					curImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (IOException e) {
					// If the stream could not be opened, the method returns before the upload.
					e.printStackTrace();
					toast("图片添加失败");
					return;
				}
				// 上传
				doUploadTask();
			} else {
				// On cancel the empty temp file made by createTempfile is removed.
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		} else if (requestCode == USE_PHOTO) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendPicByUri(selectedImage);
					}
				}
			} else {
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		}
	}
	/**
	 * Resolves a picked content URI to a file path through the media DATA column and, when the
	 * query returns no cursor, treats the URI's own path as a file path.
	 */
	private void sendPicByUri(Uri selectedImage) {
		Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
		if (cursor != null) {
			boolean hasRow = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// The path is read only when the cursor has a row and the column exists; otherwise it
			// stays null and the not-found toast follows.
			String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			// Also rejects the literal text "null" as a missing path.
			if (picturePath == null || picturePath.equals("null")) {
				toast("找不到图片");
				return;
			}
			sendPicture(picturePath);
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				toast("找不到图片");
				return;
			}
			sendPicture(file.getAbsolutePath());
		}
	}

	/**
	 * Copies the picked image into a new time-named JPEG at quality 90 under the app folder and
	 * uploads that copy, so the gallery original is left untouched.
	 */
	private void sendPicture(String img_path) {
		String curTime = Utility.getStringDate1();
		String curImgName = curTime + ".jpg";
		// This local file hides the field of the same name, so the camera temp file kept in the
		// field is not changed here.
		File mTempFile = new File(Save_Path + dirName, curImgName);
		curImage = Utility.getImage(img_path, true, 0);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(mTempFile);
			curImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			toast("图片添加失败");
			return;
		}
		SOURCE_FILE = mTempFile.getAbsolutePath();
		// 上传
		doUploadTask();
	}
	/**
	 * Opens CardPostsActivity with request code 4001; a result code of 4001 back from it reloads
	 * the list in onActivityResult.
	 */
	private void doUploadTask() {
		Intent intent = new Intent();
		intent.setClass(MyCardActivity.this, CardPostsActivity.class);
		intent.putExtra("image", imgUrl);
		intent.putExtra("name", "");
		intent.putExtra("file", SOURCE_FILE);
		startActivityForResult(intent, 4001);
	}
	private void closeMenuLayout() {
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}

	/**
	 * Makes an empty time-named PNG file inside the image folder and keeps it in mTempFile as the
	 * camera's output target.
	 */
	private void createTempfile() {
		String curTime = Utility.getStringDate1();
		String curImgName = curTime + ".png";
		mTempFile = new File(Save_Path);
		if (!mTempFile.exists()) {
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mTempFile = new File(Save_Path + dirName, curImgName);
		if (!mTempFile.exists()) {
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Deletes the card at thisPosition from the database, then from the in-memory list, and
	 * refreshes the adapter and the empty-state view.
	 */
	private void removeCard() {
		UserCard uc = mDataList.get(thisPosition);// 当前选中的证件
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			sqlo.removeMyCard(sql,uc);
			dbm.closeDatabase();
		}
		// Removing from the list after the database call keeps thisPosition pointing at the same
		// card for both steps.
		mDataList.remove(thisPosition);
		adapter.notifyDataSetChanged();
		toast("操作成功");
		// With one card left, the delete leaves size 0 and so shows the empty-state detail view.
		if(mDataList!=null){
			if(mDataList.size()!=0){
				findViewById(R.id.mycard_detail).setVisibility(View.GONE);
			}else{
				findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);

			}
		}else{
			findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);

		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTempFile != null) {
			outState.putString("tempFile", mTempFile.getAbsolutePath());
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的证件页面");
	}
	@Override
	public void onResume() {
		super.onResume();
		// Shows the empty-state view only when there are no cards; with any card loaded it is
		// hidden.
		if(mDataList!=null){
			if(mDataList.size()!=0){
				findViewById(R.id.mycard_detail).setVisibility(View.GONE);
			}else{
				findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);

			}
		}else{
			findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);

		}
		MobclickAgent.onPageStart("我的证件页面");
	}
	@Override
	public void cancleRequest() {

	}
	/**
	 * Opens the full-size viewer for the tapped card, passing both the stored path and a remote
	 * URL built from CardBucket.
	 */
	@Override
	public void myclck(int position, View v) {
		// 跳转到大图页面
		String filePath = mDataList.get(position).getImage();
		String name = mDataList.get(position).getName();
		thisPosition=position;
		Intent intent = new Intent(MyCardActivity.this, ShowBigImage.class);
		intent.putExtra("truePath", filePath);
		// Stored names starting with "qn" get the "?imageView2" query and Suffix appended, so
		// "qnabc.jpg" becomes CardBucket + "qnabc.jpg?imageView2" + Suffix; any other name is only
		// prefixed with CardBucket.
		if (filePath.startsWith("qn")) {
			filePath = CbbConstants.CardBucket + filePath + "?imageView2" + CbbConstants.Suffix;

		} else {
			filePath = CbbConstants.CardBucket + filePath;

		}
		intent.putExtra("remotepath", filePath);
		intent.putExtra("isCard", true);
		intent.putExtra("cardName", name);
		intent.putExtra("id", mDataList.get(position).getId());
		startActivityForResult(intent,601);
	}
	
}
