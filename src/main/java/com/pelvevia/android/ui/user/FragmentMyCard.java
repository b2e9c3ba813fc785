/*
 * Shows the signed-in user's stored ID-card images in a list, loaded from a local SQLite database,
 * and lets the user add a card with the camera or from the gallery, open a card full size, delete
 * it, and toggle a lock flag. onCreateView sets up the action bar and views, and initMyCard fills
 * the adapter from the database. The add button opens a popup menu. A photo or picked image is
 * written as a JPEG whose path goes into SOURCE_FILE, and doUploadTask hands that path to
 * CardPostsActivity. onActivityResult ties these steps together through the shared mTempFile,
 * SOURCE_FILE and thisPosition fields and the static CbbConfig.isLock.
 */
package com.pelvevia.android.ui.user;

import android.app.Activity;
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
import android.view.ViewGroup;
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
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.upyun.UploadTask;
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

public class FragmentMyCard extends BaseFragment implements View.OnClickListener,MyCardGridAdapter.MyClickListener {

	private View contenView;
	private TextView titleTexts;
	private List<UserCard> mDataList;
	private ListView listView;
	private MyCardGridAdapter adapter;

	public static FragmentMyCard newInstance() {
		FragmentMyCard fragment = new FragmentMyCard();
		return fragment;
	}

	private RelativeLayout menuLayout = null;
	private LinearLayout btnArea = null;
	
	private Animation animIn = null;
	private Animation animOut = null;
	
	private Animation slideIn = null;
	private Animation slideOut = null;

	private String Save_Path = "";
	private String dirName = "/pelvevia/UserCard/";
	private String curTime = null;
	private String curImgName = null;
	
	private UploadTask ut = null;
	private Bitmap curImage = null;
	
	private File mTempFile = null;
	private Uri mUri = null;
	
	/**
	 * Set by myclck and read later by removeCard when the full-size view returns result code 5, so
	 * it must still index the same entry of mDataList at that point.
	 */
	private int thisPosition;//记录是查看哪张证件图片的索引
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores the camera target file when the fragment is recreated while the camera is open,
		// because the TAKE_PHOTO result reads mTempFile; the value comes from onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
			mTempFile = new File(savedInstanceState.getString("tempFile"));
		}
		contenView = inflater.inflate(R.layout.fragment_mycard, null);
		mDataList = new ArrayList<UserCard>();
		ImageItem bean = new ImageItem();
		
		intActionBar();
		initView();
		return contenView;
	}

	private void initView() {
		// Card images are stored under external storage when a card is present, otherwise under
		// the app cache dir, with dirName appended, e.g. "<root>/pelvevia/UserCard/".
		if(Utility.isHasSdcard()){
			Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath();
			sPrint("has card Save_Path:"+Save_Path);
		}else{
			Save_Path = getActivity().getCacheDir().getAbsolutePath();
			sPrint("no card Save_Path:"+Save_Path);
		}
		
		File root =new File(Save_Path + dirName);
		if(!root.exists())
		{
			// mkdirs also creates missing parents; its result is only logged, so a failure shows
			// up later when files in this folder cannot be created.
			boolean r = root.mkdirs();
			sPrint("dir make:"+r);
		}
		
		animIn = AnimationUtils.loadAnimation(getActivity() , R.anim.abc_fade_in);
		animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
		
		slideIn  = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
		slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_bottom);
		listView = (ListView)contenView.findViewById(R.id.mycard_list);
		/**
		 * view 为当列表无数据时显示的内容
		 */
		View view = contenView.findViewById(R.id.mycard_detail);
		// The list shows this view by itself while the adapter is empty; onResume and removeCard
		// also set its visibility by hand.
		listView.setEmptyView(view);

		initMyCard();
		contenView.findViewById(R.id.card_addPic).setOnClickListener(this);

		//初始化弹出选择菜单的各个组件
		menuLayout = (RelativeLayout)contenView.findViewById(R.id.menuLayout);
		// Alpha runs from 0 to 255, so 50 gives a mostly transparent dimmed backdrop behind the
		// popup buttons.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);
		
		contenView.findViewById(R.id.takePhotoBtn).setOnClickListener(this);
		contenView.findViewById(R.id.usePhotoBtn).setOnClickListener(this);
		contenView.findViewById(R.id.cancelBtn).setOnClickListener(this);
		
		btnArea = (LinearLayout)contenView.findViewById(R.id.btnArea);
	}

	public void intActionBar() {
		View view = getSherlockActivity().getSupportActionBar().getCustomView();
		TextView title = (TextView) view.findViewById(R.id.title_text);
		title.setText("我的证件");
		titleTexts = (TextView) view.findViewById(R.id.title_textsRight);
		titleTexts.setVisibility(View.VISIBLE);
		/************************************************ 设置加锁按钮 *********************************************************/
		titleTexts.setText("加锁");
		// The label names the action the button will perform: "解锁" (unlock) while the static flag
		// is locked, "加锁" (lock) otherwise.
		if (CbbConfig.isLock) {
			titleTexts.setText("解锁");
		}
		/************************************************ 设置加锁按钮 *********************************************************/
		titleTexts.setOnClickListener(this);

	}

	/**
	 * mDataList is replaced by the query result, and a new adapter is built around that same list,
	 * so removeCard can later mutate it and call notifyDataSetChanged. If the database cannot be
	 * opened, the list stays empty after the clear.
	 */
	private void initMyCard() {
		mDataList.clear();
		
		DBManager dbm = new DBManager(getActivity());
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			mDataList = sqlo.findCards(sql, CbbConfig.user.getUserId());
			dbm.closeDatabase();
		}

		adapter = new MyCardGridAdapter(getActivity(), mDataList);
		adapter.setClickListener(this);
		listView.setAdapter(adapter);
		
		for(UserCard s:mDataList){
			sPrint(s.getImage());
		}
	}
	
	/**
	 * The title label and toast follow CbbConfig.isLock, not the parameter, so callers must update
	 * the flag first, as the title button case does before calling this.
	 */
	private void saveLock(boolean lock){
		sPrint(CbbConfig.isLock+"");
		
		DBManager dbm = new DBManager(getActivity());
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			sqlo.setLock(sql,lock);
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

		case R.id.card_addPic:
			//首添按钮菜单展开动画
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(animIn);

			btnArea.setVisibility(View.VISIBLE);
			btnArea.startAnimation(slideIn);
			
			break;
		// A tap on the dimmed backdrop closes the menu just like the cancel button.
		case R.id.menuLayout:
		case R.id.cancelBtn:
			closeMenuLayout();//关闭弹出菜单
			break;
		case R.id.takePhotoBtn://启动系统相机拍照
			closeMenuLayout();//关闭弹出菜单
			// The target file must exist before the camera starts, because its Uri is passed as
			// EXTRA_OUTPUT and the result handler reads the photo back from mTempFile.
			createTempfile();

			Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intents.putExtra("autofocus", true);// 自动对焦
			intents.putExtra(MediaStore.EXTRA_OUTPUT, 
			Uri.fromFile(mTempFile));
			startActivityForResult(intents, TAKE_PHOTO);
			break;
		case R.id.usePhotoBtn://从相册选取
			closeMenuLayout();//关闭弹出菜单
			createTempfile();

			Intent pickIntent = null;
			if (Build.VERSION.SDK_INT < 19) {
				pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pickIntent.setType("image/*");
			} else {
				pickIntent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			startActivityForResult(pickIntent, USE_PHOTO);
			break;
		case R.id.title_textsRight:
			// Locking is only allowed for login type 3. Other users get a dialog whose "确认" button
			// opens LoginRegisterActivity with request code 101, and whose "取消" button only
			// dismisses it.
			if(CbbConfig.loginType!=3)
			{
				CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());	
				builder.setMessage("加锁请使用手机号登录");
				builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						Intent intent = new Intent(getActivity(),LoginRegisterActivity.class);
						startActivityForResult(intent, 101);
					}
				});
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}else{
				// The flag is flipped first so that saveLock stores and displays the new state.
				CbbConfig.isLock = !CbbConfig.isLock;
				saveLock(CbbConfig.isLock);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes are checked before request codes: 4001, set by the card posting screen,
		// reloads the list, and 5, from the full-size view, deletes the card at thisPosition,
		// whatever request was made.
		if (resultCode == 4001) {
			initMyCard();
		} else if (resultCode == 5) {//从大图删除证件
			removeCard();
		} else if(requestCode == TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {//拍照后准备上传
				// The photo is decoded, turned by the degree Utility.readPicDegree reports, and
				// written back over the same file as JPEG at quality 100, even though
				// createTempfile gave it a .png name.
				SOURCE_FILE = mTempFile.getAbsolutePath();
					
				curImage = Utility.getImage(SOURCE_FILE, true, 0);
				int degree = Utility.readPicDegree(SOURCE_FILE);
				if (degree != 0) {
					curImage = Utility.mRotaingImageView(degree, curImage);
				}
				FileOutputStream out = null;
				try {
					// If the stream cannot be opened, the photo is not saved and no upload starts.
					out = new FileOutputStream(new File(SOURCE_FILE));
					curImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					toast("图片添加失败");
					return;
				}
				
				doUploadTask();				
			} else {//放弃拍照 
				// The camera was cancelled, so the empty file made by createTempfile is removed.
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		} else if (requestCode == USE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {//从相册选取后准备上传
				if (data != null) {
					Uri selectedImage = data.getData();

					if (selectedImage != null) {
						sendPicByUri(selectedImage);
					}
				}
			} else {
				// The gallery path never writes to mTempFile, so on cancel the empty file created
				// before picking is deleted.
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		}
	} 
	
	/*私有方法*/
	//相册选图准备上传
	private void sendPicByUri(Uri selectedImage) {  
		// The path is first looked up in the DATA column of the content Uri; if the resolver
		// returns no cursor, the Uri path is used directly as a file path.
		Cursor cursor = getActivity().getContentResolver()
				.query(selectedImage,null, null, null, null);
		if (cursor != null) {
			String picturePath = null;
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columnIndex >= 0) {
					picturePath = cursor.getString(columnIndex);
				}
			}
			cursor.close();
			// A missing column or row leaves picturePath null; the literal text "null" is rejected
			// as well.
			if (picturePath != null && !picturePath.equals("null")) {
				sendPicture(picturePath);	
			} else {
				toast("找不到图片");
			}
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				toast("找不到图片");
			} else {
				sendPicture(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Copies the chosen image into the card folder as a new JPEG at quality 90, named with the
	 * current timestamp. The local curTime, curImgName and mTempFile shadow the fields, so the
	 * field mTempFile still points at the empty file made before picking.
	 */
	private void sendPicture(String path) {
		String curTime = Utility.getStringDate1();
		String curImgName = curTime + ".jpg";
		File mTempFile = new File(Save_Path+ dirName, curImgName);
		curImage = Utility.getImage(path, true, 0);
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
		// SOURCE_FILE is set only after a successful write, so a failed copy never starts the
		// posting screen.
		SOURCE_FILE = mTempFile.getAbsolutePath();
		
		doUploadTask();
	}
	//跳转证件发布页上传图片
	private String  imgUrl;
	/**
	 * Passes the local image path under "file" and uses request code 4001; onActivityResult
	 * reloads the list when that screen returns result code 4001.
	 */
	private void doUploadTask(){
		Intent intent = new Intent();
        intent.setClass(getActivity(), CardPostsActivity.class);
        intent.putExtra("image", imgUrl);
        intent.putExtra("name", "");
        intent.putExtra("file", SOURCE_FILE);
        startActivityForResult(intent, 4001);
	}
	//关闭首添按钮弹出菜单
	private void closeMenuLayout(){
		// Visibility is set to GONE at once, and the out animations still play on the views as
		// they disappear.
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}
	
	//创建临时图片文件
	private void createTempfile(){
		// The file name is the timestamp from Utility.getStringDate1 plus ".png"; if a file with
		// that name already exists it is reused. A failed createNewFile is only logged, and the
		// field still points at the path.
		curTime = Utility.getStringDate1();
		curImgName = curTime + ".png";
		mTempFile = new File(Save_Path+ dirName, curImgName);
		if (!mTempFile.exists()) {
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}

	
	private void removeCard() {
		// Deletes the card chosen in the last myclck from the database, removes it from the list
		// shared with the adapter, then sets the empty view by hand, e.g. removing the last of one
		// card makes the size 0 and shows mycard_detail.
		UserCard card = mDataList.get(thisPosition);
		DBManager dbm = new DBManager(getActivity());
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			sqlo.removeMyCard(sql, card);
			dbm.closeDatabase();
		}
		mDataList.remove(thisPosition);
		adapter.notifyDataSetChanged();
		toast("操作成功");
		if(mDataList!=null){
			if(mDataList.size()!=0){
				contenView.findViewById(R.id.mycard_detail).setVisibility(View.GONE);
			}else{
				contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
			}
		}
		else{
			contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTempFile != null) {
			// Keeps the temp file path across recreation so onCreateView can restore it before the
			// camera result arrives.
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
		 // Ends the analytics page started in onResume under the same page name.
		 MobclickAgent.onPageEnd("我的证件页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Resyncs the empty view with the current list size each time the fragment comes back to
		// the foreground.
		if(mDataList!=null){
			if(mDataList.size()!=0){
				contenView.findViewById(R.id.mycard_detail).setVisibility(View.GONE);
			}else{
				contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
			}
		}
		else{
			contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
		}
		   MobclickAgent.onPageStart("我的证件页面"); 
	}

	
	String SOURCE_FILE;//图片本地路径
	
	
	/**
	 * Request codes for the camera and gallery; they differ from 4001, 101 and 601, which are used
	 * for the other screens started here.
	 */
	public static final int TAKE_PHOTO = 51;
	public static final int USE_PHOTO = 52;

	public static String FLAG_NAME = "modifyname";
	public static String FLAG_HEAD_PIC = "modifyheadpic";
	public static String FLAG_CBB_NUM = "modifycbbnum";
	public static String FLAG_GENDER = "modifygender";
	public static String FLAG_AREA = "modifyareainfo";
	public static String FLAG_SIGN = "modifysign";
	public static String FLAG_PHONE = "phone";

	@Override
	public void myclck(int position, View v) {
		String filePath = mDataList.get(position).getImage().toString();
		String name = mDataList.get(position).getName();
		thisPosition = position;

		Intent intent = new Intent(getActivity(),
				ShowBigImage.class);

		intent.putExtra("truePath", filePath);
		intent.putExtra("remotepath",CbbConstants.CardBucket+filePath);
		intent.putExtra("isCard", true);
		intent.putExtra("cardName",name);
		intent.putExtra("id", mDataList.get(position).getId());
		startActivityForResult(intent, 601);
		
	}
}
