/*
 * Shows the signed-in user's saved ID cards from a local database and lets them add new card
 * photos or toggle a lock flag. The add button opens a bottom menu. A camera shot or a gallery
 * pick is written as a JPEG file, and that path is handed to CardPostsActivity. When that activity
 * returns result 4001, the list is reloaded. Tapping a card opens a full-size viewer and records
 * the card's position in thisPosition; if the viewer returns result 5, that card is deleted.
 * Save_Path must be set by initView before any photo step runs.
 */
package com.pelvevia.android.ui.user.fragment;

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
import com.pelvevia.android.ui.user.CardPostsActivity;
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
		/**
		 * 标题
		 */
		private TextView titleTexts;
		/**Fragment View*/
	    private View contenView;
		/**
		 * Cards shown by the adapter; initMyCard replaces it with the database result, and
		 * removeCard indexes into it by thisPosition.
		 */
		private List<UserCard> mDataList;
		private MyCardGridAdapter adapter;
		private ListView listView;

		/**
		 * The slide animations move btnArea in and out, while animIn and animOut fade menuLayout.
		 */
		private Animation  slideIn,slideOut;

		/**
		 * Request codes for the camera and gallery intents, matched in onActivityResult.
		 */
		public static final int TAKE_PHOTO = 0x33;
		public static final int USE_PHOTO = 0x34;
		public static String FLAG_NAME = "modifyname";
		public static String FLAG_HEAD_PIC = "modifyheadpic";
		public static String FLAG_CBB_NUM = "modifycbbnum";
		public static String FLAG_GENDER = "modifygender";
		public static String FLAG_AREA = "modifyareainfo";
		public static String FLAG_SIGN = "modifysign";
		public static String FLAG_PHONE = "phone";
		
		/**
		 * Storage root chosen in initView; it is empty until then, so createTempfile and
		 * sendPicture would build paths relative to "/pelvevia/".
		 */
		private String Save_Path = "";	// 原始图片存放路径

		private String dirName = "/pelvevia/";
		/**
		 * Set by myclck before the viewer opens and read by removeCard when the viewer returns
		 * result 5.
		 */
		private int thisPosition;
		/**
		 * Absolute path of the prepared image, passed to CardPostsActivity as the "file" extra.
		 */
		String SOURCE_FILE;
		private UploadTask ut = null;
		private Bitmap curImage = null;
		/**
		 * Camera output target; its path is saved in onSaveInstanceState and restored in
		 * onCreateView, so it survives recreation of the fragment while the camera app is in
		 * front.
		 */
		private File mTempFile = null;
		private Uri mUri = null;
		public static FragmentMyCard newInstance(){
			FragmentMyCard fragment = new FragmentMyCard();
			return fragment;
		}
		
	    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
				mTempFile = new File(savedInstanceState.getString("tempFile"));
			}
			// The view must be inflated first, because initView looks up every widget through
			// contenView.
			contenView = inflater.inflate(R.layout.fragment_mycard, null);	
			mDataList = new ArrayList<UserCard>();
			new ImageItem();
			intActionBar();
			initView();
			return contenView;
		}
		private void initView(){
			  // Images go to external storage when a card is present, or to the app cache
			  // otherwise. The "/pelvevia/" folder is created under that root if it is missing.
			  if(Utility.isHasSdcard()){
					Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath();
					sPrint("has card Save_Path:" + Save_Path);
				} else {
					Save_Path = FragmentMyCard.this.getActivity().getCacheDir().getAbsolutePath();
					sPrint("no card Save_Path:" + Save_Path);
				}
				File root = new File(Save_Path + dirName);
				if(!root.exists()){
					boolean r = root.mkdirs();
					sPrint("dir make:" + r);
				}
			
			animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
			animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
			
			slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
			slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_bottom);
			
			listView = (ListView) contenView.findViewById(R.id.mycard_list);
			View view = contenView.findViewById(R.id.mycard_detail);
			// The detail view appears in place of the list whenever the adapter has no rows.
			listView.setEmptyView(view );
			// This must come after listView is assigned, since initMyCard sets the adapter on it.
			initMyCard();
			contenView.findViewById(R.id.card_addPic).setOnClickListener(this);
			menuLayout = (RelativeLayout)contenView.findViewById(R.id.menuLayout);
			// An alpha of 50 out of 255 leaves the overlay background about 20% opaque.
			menuLayout.getBackground().setAlpha(50);
			menuLayout.setOnClickListener(this);
			contenView.findViewById(R.id.takePhotoBtn).setOnClickListener(this);
			contenView.findViewById(R.id.usePhotoBtn).setOnClickListener(this);
			contenView.findViewById(R.id.cancelBtn).setOnClickListener(this);
			btnArea = (LinearLayout)contenView.findViewById(R.id.btnArea);
		}
		/**
		 * The right-hand label names the action a tap will perform: it reads "加锁" while unlocked
		 * and "解锁" while CbbConfig.isLock is true.
		 */
		public void intActionBar(){
			View view = getSherlockActivity().getSupportActionBar().getCustomView();
			TextView title_text=(TextView)view.findViewById(R.id.title_text);
			title_text.setText("我的证件");
			titleTexts = (TextView) view.findViewById(R.id.title_textsRight);
			titleTexts.setVisibility(View.VISIBLE);
			titleTexts.setText("加锁");
			if(CbbConfig.isLock){
				titleTexts.setText("解锁");
			}
			titleTexts.setOnClickListener(this);
			
			view.findViewById(R.id.home_messageTip).setVisibility(View.GONE);
		}
		
		/**
		 * The list is cleared first, so if the database cannot be opened the fragment shows an
		 * empty list and its empty view. A new adapter is built on every call.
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
			for(UserCard uc: mDataList) {
				sPrint(uc.getImage());
			}
		}
		/**
		 * The label and toast read CbbConfig.isLock rather than the parameter; they agree only
		 * because onClick flips the flag before calling this.
		 */
		private void saveLock(boolean lock){
			sPrint(""+CbbConfig.isLock);
			DBManager dbm = new DBManager(getActivity());
			dbm.openDatabase();
			SQLiteDatabase sql = dbm.getDatabase();
			if (sql != null) {
				SQLOperateImpl sqlo = new SQLOperateImpl();
				sqlo.setLock(sql, lock);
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
			// Tapping the dimmed overlay behaves the same as the cancel button.
			case R.id.menuLayout:
			case R.id.cancelBtn:
				closeMenuLayout();
				break;
			case R.id.title_textsRight:
				// Locking is offered only when loginType is 3. Otherwise, the dialog's "确认" button
				// opens the login screen with request code 101, and "取消" just dismisses it.
				if(CbbConfig.loginType != 3){
					new CustomDialog.Builder(getActivity()).setMessage("加锁请使用手机号登录")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
							startActivityForResult(intent,101);
						}
					})
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
				}else{
					// The flag is toggled in memory first; saveLock then persists it and updates
					// the label.
					CbbConfig.isLock = !CbbConfig.isLock;
					saveLock(CbbConfig.isLock);
				}
				break;
			case R.id.card_addPic:
				// The overlay fades in and the button area slides up from the bottom.
				menuLayout.setVisibility(View.VISIBLE);
				menuLayout.startAnimation(animIn);
				btnArea.setVisibility(View.VISIBLE);
				btnArea.startAnimation(slideIn);
				break;
		// 拍照上传
			case R.id.takePhotoBtn:
					closeMenuLayout();
					// The temp file is created before the intent is built, so EXTRA_OUTPUT points
					// at a file that already exists.
					createTempfile();
					Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intents.putExtra("autofocus", true);
					intents.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(mTempFile));
					startActivityForResult(intents, TAKE_PHOTO);

				break;
			case R.id.usePhotoBtn:
					closeMenuLayout();
					createTempfile();
					Intent intent = null;
					if (Build.VERSION.SDK_INT < 19) {
						intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
					} else {
						intent = new Intent(Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					}
					startActivityForResult(intent, USE_PHOTO);
			   break;
			default:
				break;
			}
		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Result codes are checked before request codes, so 4001 from CardPostsActivity and 5
			// from the viewer are handled no matter which request started them.
			if(resultCode==4001){
				//添加证件后刷新列表
				initMyCard();
			}else if(resultCode==5){
				//删除证件
				removeCard();
			}else if(requestCode == TAKE_PHOTO){
				if (resultCode == Activity.RESULT_OK) {
					// The camera wrote the full image into mTempFile. It is decoded, turned
					// upright when the stored degree is non-zero, and written back over the same
					// file as JPEG at quality 100.
					SOURCE_FILE = mTempFile.getAbsolutePath();
					curImage = Utility.getImage(SOURCE_FILE, true, 0); 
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
						e.printStackTrace();
						toast("图片添加失败");
						// If the write fails, the upload screen is not opened.
						return;
					}
					doUploadTask();
				} else {
					// The camera was cancelled, so the placeholder created by createTempfile is
					// removed.
					if (mTempFile.exists()) {
						mTempFile.delete();
					}
				}	
			}else if (requestCode == USE_PHOTO) {
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = null;
					// If no intent or URI comes back, nothing happens and no message is shown.
					if (data != null) {
						selectedImage = data.getData();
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
		 * The URI is turned into a file path through the "_data" column. If there is no row or no
		 * such column, or the value is the text "null", "找不到图片" is shown. If the query returns no
		 * cursor at all, the URI's own path is checked on disk instead.
		 */
		private void sendPicByUri(Uri selectedImage) {
			Cursor cursor = getActivity().getContentResolver().query(
					selectedImage, null, null, null, null);
			if (cursor != null) {
				boolean hasRow = cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex("_data");
				String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

				cursor.close();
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
		 * The picked image is copied into the app folder as a new file named from the current time
		 * with a .jpg extension, at JPEG quality 90. The local mTempFile hides the field, so the
		 * saved camera path is left untouched.
		 */
		private void sendPicture(String path) {
			
			String curTime = Utility.getStringDate1();
			String curImgName = curTime + ".jpg";
			File mTempFile = new File(Save_Path + dirName, curImgName);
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
			SOURCE_FILE = mTempFile.getAbsolutePath();
			doUploadTask();
		}
		private String imgUrl;
		/**
		 * Opens CardPostsActivity with the image file and an empty name under request 4001; the
		 * list refresh happens when that activity returns result 4001.
		 */
		private void doUploadTask() {
			Intent intent=new Intent();
			intent.setClass(getActivity(), CardPostsActivity.class);
			intent.putExtra("image", imgUrl);
			intent.putExtra("name", "");
			intent.putExtra("file", SOURCE_FILE);
			startActivityForResult(intent, 4001);
		}
		
		/**
		 * Both views are hidden at once while their slide-out and fade-out animations play.
		 */
		private void closeMenuLayout(){
			btnArea.setVisibility(View.GONE);
			btnArea.startAnimation(slideOut);
			menuLayout.setVisibility(View.GONE);
			menuLayout.startAnimation(animOut);
		}
		
		private RelativeLayout menuLayout = null;
		private LinearLayout btnArea = null;
		private Animation animIn = null, animOut = null;
		private String curTime = null,curImgName=null;
		/**
		 * Builds a timestamp name with a .png extension and creates an empty file under the
		 * "/pelvevia/" folder for the camera to write into. A failed create is only printed, and
		 * mTempFile is still assigned.
		 */
		private void createTempfile() {
			curTime = Utility.getStringDate1();
			curImgName = curTime + ".png";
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
		 * Depends on thisPosition still being a valid index into mDataList. The row is deleted
		 * from the database first, then from the list, and the adapter is refreshed.
		 */
		private void removeCard(){
			UserCard card = mDataList.get(thisPosition);
			DBManager dbm = new DBManager(getActivity());
			dbm.openDatabase();
			SQLiteDatabase sql = dbm.getDatabase();
			if (sql != null) {
				SQLOperateImpl sqlo = new SQLOperateImpl();
				sqlo.removeMyCard(sql,card);
				dbm.closeDatabase();
			}
			mDataList.remove(thisPosition);
			adapter.notifyDataSetChanged();
			toast("操作成功");
			// The empty view is shown when no cards remain and hidden otherwise.
			if (mDataList != null) {
			    if (mDataList.size() != 0) {
			    	contenView.findViewById(R.id.mycard_detail).setVisibility(View.GONE);
			    } else {
			    	contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
			    }
			} else {
			    contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Stored only once a temp file exists; onCreateView reads it back under the same key.
			if (mTempFile != null) {
				outState.putString("tempFile", mTempFile.getAbsolutePath());
			}
		}
		public void onStart(){
			super.onStart();
		}
		
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("我的证件页面");
		}

		/**
		 * The empty view visibility is refreshed on each return. The analytics page start here
		 * pairs with the page end in onPause under the same page name.
		 */
		public void onResume() {
			super.onResume();
			if (mDataList != null) {
			    if (mDataList.size() != 0) {
			    	contenView.findViewById(R.id.mycard_detail).setVisibility(View.GONE);
			    } else {
			    	contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
			    }
			} else {
			    contenView.findViewById(R.id.mycard_detail).setVisibility(View.VISIBLE);
			}
			MobclickAgent.onPageStart("我的证件页面");
		}
		/**
		 * Adapter callback for a tapped card. It remembers the position for removeCard, then opens
		 * the viewer with the local path, a remote path made by prefixing CardBucket, the name and
		 * the id. The viewer runs under request 601.
		 */
		@Override
		public void myclck(int position,View v) {
			final String filePath = mDataList.get(position).getImage().toString();
			String name = mDataList.get(position).getName();
			thisPosition = position;
			Intent intent = new Intent(getActivity(),ShowBigImage.class);
			intent.putExtra("truePath", filePath);
			intent.putExtra("remotepath", CbbConstants.CardBucket+filePath);
			intent.putExtra("isCard", true);
			intent.putExtra("cardName", name);
			intent.putExtra("id", mDataList.get(position).getId());
			startActivityForResult(intent, 601);
		}
	}
