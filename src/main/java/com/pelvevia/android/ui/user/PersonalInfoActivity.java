/*
 * Shows the signed-in user's profile and lets each field and the avatar be changed. Text fields
 * are edited in EditUserInfoActivity or ChooseAreaActivity, opened for a result with per-field
 * request codes 31–35, and onActivityResult writes the returned extras into the matching view. For
 * the avatar a bottom menu offers camera or gallery; both write into a temp file from
 * createTempfile, and after cropping setAndUploadHeadPic shows the image, opens the progress
 * dialog and starts an UploadTask. Its success callback sends the hosted image address to the
 * server through a Volley request tagged "modifyHeadImage", and a status code of 1 updates the
 * avatar cache, the shared user and the saved user info.
 */
package com.pelvevia.android.ui.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.AreaInfo;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.upyun.UploadTask;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户信息详情界面
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Request codes for the avatar flow; 0x33–0x35 are 51–53, apart from the field codes 31–35
	 * below, so onActivityResult can tell them apart.
	 */
	public static final int TAKE_PHOTO=0x33;
	public static final int USE_PHOTO=0x34;
	public static final int CROP_PHOTO=0x35;
	/**
	 * Sent under "handleFlag" to EditUserInfoActivity to select which field it edits.
	 */
	public static String FLAG_NAME="modifyname";
	public static String FLAG_HEAD_PIC="modifyheadpic";
	public static String FLAG_CBB_NUM="modifycbbnum";
	public static String FLAG_GENDER="modifygender";
	public static String FLAG_AREA="modifyareainfo";
	public static String FLAG_SIGN="modifysign";
	public static String FLAG_PHONE="phone";
	
	private ImageView pInfoHeadPic=null;
	private User curUser=null;
	
	private TextView piName=null;
	private TextView piCbbNo=null;
	private TextView piSex=null;
	private static TextView piArea=null;
	private TextView piSign=null;
	private TextView pInfoTitle=null;
	
	/**
	 * One request code per editable field; onActivityResult matches them to decide which extra to
	 * read.
	 */
	private int req_name=31;
	private int req_cbbNo=32;
	private int req_gender=33;
	private int req_area=34;
	private int req_sign=35;
	
	private RelativeLayout menuLayout=null;
	
	/**
	 * Base directory chosen in init; dirName is appended to it, and createTempfile puts each image
	 * there.
	 */
	private String Save_Path="";
	private String dirName="/pelvevia/tempfiles/";
	/**
	 * Set per temp file and also handed to the UploadTask.
	 */
	private String curTime=null;
	private String curImgName=null;
	
	private Dialog bDialog=null;
	private UploadTask ut=null;
	
	private Animation animIn=null;
	private Animation animOut=null;
	private Animation slideIn=null;
	private Animation slideOut=null;
	private LinearLayout btnArea=null;
	
	/**
	 * Bitmap decoded from the temp file; it is shown, passed to the upload task, and read back
	 * from the task for the cache after the server accepts it.
	 */
	private Bitmap curImage=null;
	private File mTempFile=null;
	private Uri mUri=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info_activity);
		init();
	}
	
	private void init(){
		animIn=AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);//渐变淡入
		animOut=AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		slideIn=AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);//从底部滑入
		slideOut=AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
		bDialog=CustomAlertDialogFactory.createProgressDialog(this, "正在上传头像,请稍候...");
		
		// Uses external storage when a card is present, otherwise the system root directory.
		if (Utility.isHasSdcard()) {
			Save_Path=Environment.getExternalStorageDirectory().getAbsolutePath();
			sPrint("has card Save_Path:"+Save_Path);
        }else{
        	Save_Path=Environment.getRootDirectory().getAbsolutePath();
        	sPrint("no card Save_Path:"+Save_Path);
        }
		// mkdirs creates the whole chain; its result is only logged, so a failure shows up later
		// when createNewFile throws and the exception is printed.
		File root=new File(Save_Path+dirName);
		if (!root.exists()) {
			boolean r=root.mkdirs();
			sPrint("dir make:"+r);
		}
		
		//获取个人资料
		curUser=CbbConfig.user;
		pInfoHeadPic=(ImageView)findViewById(R.id.pInfoHeadPic);
		// The cache key is the user id as a string, the same key PersonalCenterActivity and the
		// success handler use.
		BitmapDrawable bd=(BitmapDrawable)CbbConfig.headPicCache.get(String.valueOf(curUser.getUserId()));
		if (bd!=null) {
			pInfoHeadPic.setImageBitmap(Utility.toRoundCorner(bd.getBitmap(), 15));
		}
		pInfoTitle=(TextView)findViewById(R.id.pInfoTitle);
		piName=(TextView)findViewById(R.id.piNickName);
		piCbbNo=(TextView)findViewById(R.id.piCbbNo);
		piSex=(TextView)findViewById(R.id.piSex);
		piArea=(TextView)findViewById(R.id.piArea);
		piSign=(TextView)findViewById(R.id.piSign);
		
		//组装数据
		pInfoTitle.setText(String.valueOf(curUser.getUserName()));
		piName.setText(String.valueOf(curUser.getUserName()));
		// Number and phone joined by a space; the same format is rebuilt when the number editor
		// returns without data.
		piCbbNo.setText(String.valueOf(curUser.getBobooNum())+" "+curUser.getPhone());
		piSex.setText(Utility.getGender(curUser.getGender()));
		// Region names are looked up by id string in the shared province, city and county lists;
		// the county is appended with a space only when it is non-empty.
		String pn=CbbConfig.getRegionName(String.valueOf(curUser.getProvinceId()), CbbConfig.provinces);
		String cin=CbbConfig.getRegionName(String.valueOf(curUser.getCityId()), CbbConfig.cities);
		String cou=CbbConfig.getRegionName(String.valueOf(curUser.getDistrictId()), CbbConfig.counties);
		String area=pn+" "+cin;
		if (!TextUtils.isEmpty(cou)) {
			area=area+" ";
			area=area+cou;
		}
		piArea.setText(area);
		piSign.setText(String.valueOf(curUser.getSignature()));
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.modifyHeadPic).setOnClickListener(this);
		findViewById(R.id.modifyNickName).setOnClickListener(this);
		findViewById(R.id.modifyCbbNo).setOnClickListener(this);
		findViewById(R.id.modifySex).setOnClickListener(this);
		findViewById(R.id.modifyArea).setOnClickListener(this);
		findViewById(R.id.modifySign).setOnClickListener(this);
		
		menuLayout=(RelativeLayout)findViewById(R.id.menuLayout);
		// Drawable alpha runs 0–255, so 50 dims the overlay strongly while content stays visible
		// behind it.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);
		findViewById(R.id.takePhotoBtn).setOnClickListener(this);
		findViewById(R.id.usePhotoBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		btnArea=(LinearLayout)findViewById(R.id.btnArea);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// While the progress dialog is up an upload is in flight, so it is dismissed, the
			// upload task cancelled and queued requests tagged "modifyHeadImage" dropped before
			// leaving.
			if (bDialog.isShowing()) {
				bDialog.dismiss();
				ut.cancel(true);
				CbbConfig.requestQueue.cancelAll("modifyHeadImage");
			}
			ActivityUtil.goBack(this);
			break;
			
		// Tapping the dimmed overlay outside the buttons closes the menu just like cancel.
		case R.id.menuLayout:
		case R.id.cancelBtn:
			closeMenuLayout();
			break;
		case R.id.takePhotoBtn:
			closeMenuLayout();
			// The temp file must exist before launch because its file address goes into
			// EXTRA_OUTPUT for the camera to write into.
			createTempfile();
			Intent ppi=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);              
			ppi.putExtra("autofocus", true);
			ppi.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(mTempFile)); 
            startActivityForResult(ppi, TAKE_PHOTO);  
			break;
			
		case R.id.usePhotoBtn:
			closeMenuLayout();
			createTempfile();
			//裁减
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
	        it.setType("image/*");
	        it.putExtra("crop", "true");
	        it.putExtra("aspectX", 1);// aspectX aspectY 是裁剪框宽高的比例
	        it.putExtra("aspectY", 1);
	        it.putExtra("outputX", 100);// outputX outputY 是裁剪后生成图片的宽高
	        it.putExtra("outputY", 100);
	        it.putExtra("scale", true);// 黑边
	        it.putExtra("return-data", false);// 设置为不返回数据
	        it.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图片的压缩类型
	        it.putExtra("noFaceDetection", true);// 是否进行人脸识别
	        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));// 输出地址
	        startActivityForResult(it, USE_PHOTO);
			break;

		case R.id.modifyHeadPic:
			// Fades in the overlay and slides the button area up from the bottom.
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(animIn);
			btnArea.setVisibility(View.VISIBLE);
			btnArea.startAnimation(slideIn);
			break;
		case R.id.modifyNickName:
			toEditUserInfo(FLAG_NAME,req_name);
			break;
		case R.id.modifyCbbNo:
			toEditUserInfo(FLAG_CBB_NUM,req_cbbNo);
			break;
		case R.id.modifySex:
			toEditUserInfo(FLAG_GENDER,req_gender);
			break;
		case R.id.modifyArea:
			// Area uses its own chooser; its result arrives as a serializable "areaInfo".
			ActivityUtil.next(this, ChooseAreaActivity.class, null, req_area);
			break;
		case R.id.modifySign:
			toEditUserInfo(FLAG_SIGN,req_sign);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Puts the field flag under "handleFlag" and opens the editor; the request code later routes
	 * the result in onActivityResult.
	 */
	private void toEditUserInfo(String flag,int req_code){
		Bundle bd=new Bundle();
		bd.putString("handleFlag", flag);
		ActivityUtil.next(this, EditUserInfoActivity.class, bd, req_code);
	}
	
	/**
	 * Expects mTempFile to already hold the cropped image. The dialog is shown before the upload
	 * starts so back handling treats the upload as in progress.
	 */
	private void setAndUploadHeadPic() {
		curImage=Utility.getImage(mTempFile.getAbsolutePath(),false,0);
		pInfoHeadPic.setImageBitmap(Utility.toRoundCorner(curImage, 10));
		bDialog.show();
		doUpload();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		super.onActivityResult(requestCode, resultCode, it);
		sPrint("edit back,req:"+requestCode+",rlt:"+resultCode+",data:"+it);
		
		// Camera path: a shot is passed on to the crop activity writing back to the same file, and
		// the upload starts after CROP_PHOTO. Gallery path crops in the picker itself and uploads
		// straight from USE_PHOTO; when the picker returns a content address instead, that address
		// goes to the crop activity.
		if (requestCode==TAKE_PHOTO) {//拍
			if (resultCode==RESULT_OK) {
				//调用裁剪
				mUri=Uri.fromFile(mTempFile);
				Intent intent=new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mUri,"image/*");
				intent.putExtra("crop","true");// 发送裁剪信号 
				intent.putExtra("aspectX",1);
				intent.putExtra("aspectY",1);
				intent.putExtra("outputX", 100);// 设置下面的生成图
				intent.putExtra("outputY", 100);
				intent.putExtra("scale", true);// 是否保留比例
				intent.putExtra(MediaStore.EXTRA_OUTPUT,mUri);
				intent.putExtra("return-data", false);
		        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图片的压缩类型
				intent.putExtra("noFaceDetection", true);
				startActivityForResult(intent, CROP_PHOTO);
			}else{
				// A cancelled capture deletes the temp file so empty files do not pile up.
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		}else if (requestCode==USE_PHOTO) {//用
			if (resultCode==RESULT_OK) {
				// When the picker hands back a content address, that image goes to the crop
				// activity with read permission granted and output into the temp file; otherwise
				// the picker is taken to have cropped into the temp file already.
				if (it!=null && it.getData()!=null) {
					mUri=Uri.fromFile(mTempFile);
					Intent intent=new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(it.getData(),"image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra("crop","true");
					intent.putExtra("aspectX",1);
					intent.putExtra("aspectY",1);
					intent.putExtra("outputX", 100);
					intent.putExtra("outputY", 100);
					intent.putExtra("scale", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,mUri);
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true);
					startActivityForResult(intent, CROP_PHOTO);
				}else{
					setAndUploadHeadPic();
				}
			}else{
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		}else if (requestCode==CROP_PHOTO) {//裁
			// A cancelled crop leaves the temp file in place and starts no upload.
			if (resultCode==RESULT_OK) {
				setAndUploadHeadPic();
			}
		}else{
			try {
				if (it==null) {
					// With no intent data, only a return from the number editor does anything: it
					// reloads number and phone from the shared user.
					if (requestCode==req_cbbNo) {
						piCbbNo.setText(String.valueOf(CbbConfig.user.getBobooNum())+" "+CbbConfig.user.getPhone());
					}
				}else{
					Bundle bd=it.getExtras();
					if (bd!=null) {
						if (requestCode==req_name) {
							String username=bd.getString("eName");
							pInfoTitle.setText(username);
							piName.setText(username);
						}else if (requestCode==req_sign) {
							piSign.setText(bd.getString("eSign"));
						}else if (requestCode==req_gender) {
							// Gender comes back as a short under "eGender" and is turned into text
							// with the same Utility.getGender call as in init.
							String g=Utility.getGender(bd.getShort("eGender"));
							piSex.setText(g);
						}else if (requestCode==req_area) {
							String regionInfo="";
							// The view changes only when the extras carry "areaInfo"; the text
							// follows init's format, province and city plus an optional county.
							if (bd.containsKey("areaInfo")) {
								AreaInfo ai=(AreaInfo)bd.getSerializable("areaInfo");
								regionInfo=regionInfo+ai.getProvince()+" "+ai.getCity();
								if (!TextUtils.isEmpty(ai.getCounty())) {
									regionInfo=regionInfo+" ";
									regionInfo=regionInfo+ai.getCounty();
								}
								piArea.setText(regionInfo);
							}
						}
						
					}
				}
			} catch (Exception e) {
				// Any exception, such as a bad cast of the extras, is printed and the view keeps
				// its old text.
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * On success the dialog stays open until the server update replies; on error it is only
	 * closed.
	 */
	private UploadTask.UploadBack uplaodSucListener=new UploadTask.UploadBack(){

		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			sPrint("upload suc back,imgUrl:"+imgUrl);
			modifyHeadImage(imgUrl);
		}

		@Override
		public void handleOnUploadError() {
			bDialog.dismiss();
		}
		
	};
	
	private void doUpload(){
		// A new task is built for each upload and given the time stamp, the temp file path and the
		// shown bitmap.
		ut=new UploadTask(uplaodSucListener, true);
		ut.setCurTime(curTime);
		ut.setSourceFile(mTempFile.getAbsolutePath());
		ut.setCur_showImg(curImage);
		ut.execute();
	}
	
	/**
	 * Both views are hidden at once; the out animations play while they disappear.
	 */
	private void closeMenuLayout(){
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b=true;
		// A first back press during an upload cancels the task and request and returns true, so
		// the screen stays; every other key event goes to the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			if (bDialog.isShowing()) {
				bDialog.dismiss();
				ut.cancel(true);
				CbbConfig.requestQueue.cancelAll("modifyHeadImage");
			}else{
				b=super.onKeyDown(keyCode, event);
			}
		}else{
			b=super.onKeyDown(keyCode, event);
		}
		
		return b;
	}
	
	//修改头像
	private void modifyHeadImage(final String headImageUrl){
		// Both JSON objects are put into the query string of a POST to O_BaseUrl with an empty
		// JSON body; a JSON exception is printed and the request is still sent with whatever was
		// filled in.
		JSONObject head=new JSONObject();
		JSONObject user=new JSONObject();
		try {
			head.put("commandCode", "user_update_info");
			head.put("serialNo", "261176198");
			head.put("dfp", "1219nh121android");
			head.put("deviceType", 3);
			user.put("userId", CbbConfig.user.getUserId());
			user.put("headImage", headImageUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sPrint("requestUrl:"+CbbConfig.O_BaseUrl+"?messageHead="+head.toString()+"&parameter="+user.toString());
		JsonObjectRequest modifyUserInfo=new JsonObjectRequest(Request.Method.POST,
				CbbConfig.O_BaseUrl+"?messageHead="+head.toString()+"&parameter="+user.toString(),
				new JSONObject(), 
				new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				bDialog.dismiss();
				sPrint("modify head image back:"+response.toString());
				JSONObject resultObj=response.optJSONObject("result");
				// Only status code 1 updates local state; any other code just closes the dialog.
				if (resultObj.optInt("statusCode", 0)==1) {//更新本地头像
					toast("上传成功");
					// The bitmap from the upload task becomes the cache entry, which is what
					// PersonalCenterActivity shows on its next refresh.
					Bitmap bmp=ut.getCur_showImg();
					CbbConfig.headPicCache.put(String.valueOf(curUser.getUserId()),new BitmapDrawable(bmp));
				
					try {
						CbbConfig.user.setHeadImage(headImageUrl);
						CbbConfig.userObj.put("headImage", headImageUrl);
						// Updates the shared user object and its JSON copy, then saves them
						// through preferencesManager.
						CbbConfig.saveUserInfo(preferencesManager);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError ve) {
				bDialog.dismiss();
				toast("保存头像失败，请稍后重试");
				sPrint("save headImage to server failed");
			}
			
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Each attempt carries the cookie headers from Utility.setCookie.
				return Utility.setCookie();
			}
			
		};
		
		// The tag lets back handling drop this request with cancelAll; the shared queue is created
		// here if it is still null.
		modifyUserInfo.setRetryPolicy(CbbConstants.retryPolicy);
		modifyUserInfo.setTag("modifyHeadImage");
		if (CbbConfig.requestQueue==null) {
			CbbConfig.requestQueue=Volley.newRequestQueue(this);
		}
		CbbConfig.requestQueue.add(modifyUserInfo);

	}
	
	private void createTempfile(){
		// The name is the current date string plus ".png"; if a file of that name already exists
		// it is reused as it is.
		curTime=Utility.getStringDate1();
		curImgName=curTime+".png";
		sPrint("curImgName:"+curImgName);
		mTempFile=new File(Save_Path+dirName,curImgName);
		if (!mTempFile.exists()) {
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one in onPageEnd for the visit to be paired.
		MobclickAgent.onPageStart("用户信息详情界面"); //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("用户信息详情界面");
		MobclickAgent.onPause(this);
	}
	
}
