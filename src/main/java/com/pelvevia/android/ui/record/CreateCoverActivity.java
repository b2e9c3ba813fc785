/*
 * Lets a user build a car cover by taking or picking a picture, cropping it, entering a topic and
 * an introduction, then uploading the image and submitting the cover. A camera shot or gallery
 * image is first copied into a timestamped temp PNG under Save_Path + dirName. It is rotated when
 * Utility.readPicDegree reports a positive angle, and the system crop activity then writes its
 * output back into that same file. The crop result shows the preview, sets isSelectedImg and
 * records source_file. On submit, check() gates the form; then either the last uploaded URL is
 * reused or UploadTask uploads source_file and its success callback calls createCarCover, which
 * posts a Volley request and on statusCode 1 stores the cover and opens the usage record screen.
 */
package com.pelvevia.android.ui.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.SubmitFrontCoverInfo;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.upyun.UploadTask;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCoverActivity  extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes that pick the onActivityResult branch; the camera and gallery branches both
	 * launch the crop request.
	 */
	private static final int REQ_TAKE_PHOTO = 101;
	private static final int REQ_USE_PHOTO = 102;
	private static final int REQ_PHOTO_CROP = 103;
	/**
	 * Set in init to external storage when Utility.isHasSdcard() is true, otherwise to the system
	 * root directory; every temp image path starts with it.
	 */
	private String Save_Path = null;
	private String dirName = "/pelvevia/tempfiles/";
	private RelativeLayout menuLayout;
	private LinearLayout btnArea;
	private Animation fadeIn = null;
	private Animation fadeOut = null;
	private Animation slideInBottom = null;
	private Animation slideOutBottom = null;
	
	private EditText carTopic = null;//爱车主题
	private EditText carIntro = null;//爱车介绍
	private Dialog mDialog = null;
	
	private String curImgName = null;//当前图片名称
	private String curTime = null;//当前图片所以时间
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so a camera or crop result that
	 * arrives after the activity is recreated still finds its target file.
	 */
	private File mTempFile = null;
	private Bitmap curImage = null;//当前显示为戳过的图片
	private ImageView addCover = null;
	private ImageView coverPic = null;
	/**
	 * Becomes true only in the crop branch of onActivityResult, and check() refuses to submit
	 * until then.
	 */
	private boolean isSelectedImg = false;//是否选择了图片
	
	private String source_file = null;//将要上传的图片路径
	/**
	 * Compared with source_file on submit; while both paths match and tempImgUrl is set, the
	 * upload step is skipped.
	 */
	private String tempSourceFile = null;//已经上传图片（临时记录）
	private String tempImgUrl = null;//上传图片后的路径（临时记录，用于下次提交的区分，如果所填数据一致，可用此图片路径进行提交，否则就使用上次的路径，用source_file在云端上传）
	private UploadTask ut = null;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_cover);
		init();
		// Restores the temp file and derives curImgName from its file name, for example
		// "<curTime>.png", matching what createTempFile built.
		if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
			mTempFile = new File(savedInstanceState.getString("tempFile"));
			curImgName = mTempFile.getName();
			curTime = savedInstanceState.getString("curTime");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTempFile != null) {
			outState.putString("tempFile", mTempFile.getAbsolutePath());
		}
		// curTime is written even when it is null; onCreate then restores null rather than a stale
		// time.
		outState.putString("curTime", curTime);
	}
	
	private void init(){
		
		if(Utility.isHasSdcard()){
			Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath();
			sPrint("has card Save_Path:"+Save_Path);
		}else{
			Save_Path = Environment.getRootDirectory().getAbsolutePath();
			sPrint("no card Save_Path:"+Save_Path);
		}
		
		// The result of mkdirs is only logged; if the directory cannot be made, the later
		// createNewFile in createTempFile throws and its stack trace is printed.
		File root = new File(Save_Path + dirName);
		if (!root.exists()) {
			boolean r = root.mkdirs();
			sPrint("新建目录:" + r);
		}
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		menuLayout = (RelativeLayout)findViewById(R.id.menuLayout);
		// An alpha of 50 out of 255 leaves the menu backdrop about 20% opaque.
		menuLayout.getBackground().setAlpha(50);//0~255透明度值 
		
		btnArea = (LinearLayout)findViewById(R.id.btnArea);
		
		addCover = (ImageView)findViewById(R.id.addCover);
		coverPic = (ImageView)findViewById(R.id.coverPic);
		
		carTopic = (EditText)findViewById(R.id.carTopic);
		carIntro = (EditText)findViewById(R.id.carIntro);
		
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		slideInBottom = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
		slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
		
		menuLayout.setOnClickListener(this);
		addCover.setOnClickListener(this);
		coverPic.setOnClickListener(this);
		findViewById(R.id.takePhotoBtn).setOnClickListener(this);
		findViewById(R.id.usePhotoBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.createCoverBtn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				ActivityUtil.goBack(this);
				break;
			case R.id.createCoverBtn:
				// Three submit cases: no earlier upload, so upload; an earlier upload of the same
				// file with a known URL, so submit straight away; otherwise upload again. For
				// example, after an upload succeeds but the server rejects the cover, a second tap
				// with the same picture calls createCarCover with the stored URL and uploads
				// nothing.
				if(check()){
					String tempImgUrl = this.tempImgUrl;
					if(tempSourceFile != null){
						if(this.tempImgUrl == null){
							tempSourceFile = source_file;
							uploadUPYun(source_file);
						}else{
							if(tempSourceFile.equals(source_file)){
								createCarCover(this.tempImgUrl);
							}else{
								tempSourceFile = source_file;
								uploadUPYun(source_file);
							}
						}
					}else{
						tempSourceFile = source_file;
						uploadUPYun(source_file);
					}
				}
				break;
			case R.id.addCover:
			case R.id.coverPic:
				showMenu();
				break;
			case R.id.menuLayout:
			case R.id.cancelBtn:
				hideMenu();
				break;
			case R.id.takePhotoBtn:
				hideMenu();
				takePhoto();
				break;
			case R.id.usePhotoBtn:
				hideMenu();
				usePhoto();
				break;
		}
	}
	
	/**
	 * Fields are checked in order (image, topic, introduction) and only the first failure is
	 * toasted; trimming makes whitespace-only text count as empty.
	 */
	private boolean check(){
		String title = String.valueOf(carTopic.getText()).trim();
		String content = String.valueOf(carIntro.getText()).trim();
		boolean checkFlag = false;
		if(!isSelectedImg){
			toast("请选择或拍摄封面图片");
		}else if(TextUtils.isEmpty(title)){
			toast("请输入爱车主题");
		}else if(TextUtils.isEmpty(content)){
			toast("请输入爱车介绍");
		}else{
			checkFlag = true;
		}
		return checkFlag;
	}
	
	/**
	 * Visibility is set before each animation starts, so the menu appears at once and the fade and
	 * slide play over it.
	 */
	private void showMenu(){
		menuLayout.setVisibility(View.VISIBLE);
		menuLayout.startAnimation(fadeIn);
		btnArea.setVisibility(View.VISIBLE);
		btnArea.startAnimation(slideInBottom);
	}
	
	private void hideMenu(){
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOutBottom);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(fadeOut);
	}
	
    /**
     * On ACTION_DOWN it hides the soft keyboard when the touch falls outside the focused EditText
     * and then dispatches normally; other actions go to the window first and fall back to
     * onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isHideInput(v, ev)) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                if (imm != null) {  
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
                }  
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }
	
	/**
	 * Compares the touch point with the view bounds in window coordinates, using strict
	 * inequalities so a touch exactly on an edge counts as outside. For example, an EditText at
	 * left 20, top 100, 300 wide and 50 high keeps the keyboard for x in (20, 320) and y in (100,
	 * 150); a touch at y = 160 hides it. A focused view that is not an EditText never hides it.
	 */
	public  boolean isHideInput(View v, MotionEvent event) {
	    if (v != null && (v instanceof EditText)) {  
            int[] leftTop = { 0, 0 };  
            v.getLocationInWindow(leftTop);  
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();  
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {  
                return false;  
            } else {  
                return true;  
            }  
        }  
       return false;  
	}
	
	/**
	 * The temp file is created before the camera intent, so EXTRA_OUTPUT can point the camera's
	 * full-size output at it.
	 */
	private void takePhoto(){
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			toast("存储卡已取出，拍照功能将暂不可用");
		}else{
			createTempFile();
			Intent intent = new Intent( "android.media.action.IMAGE_CAPTURE");
			intent.putExtra("autofocus", true); // 自动对焦
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
			startActivityForResult(intent, REQ_TAKE_PHOTO);
		}
	}
	
	private void usePhoto(){
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			toast("SD卡不可用");
		}else{
			Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
			getImage.addCategory(Intent.CATEGORY_OPENABLE);
			getImage.setType("image/*");
			startActivityForResult(getImage, REQ_USE_PHOTO);
		}
	}
	
	/**
	 * The name comes from Utility.getStringDate1() plus ".png"; two calls that get the same time
	 * string share one file, because an existing file is neither recreated nor cleared.
	 */
	private void createTempFile(){
		curTime = Utility.getStringDate1();
		curImgName = curTime+".png";
		sPrint("curImgName:"+curImgName);
		mTempFile = new File(Save_Path + dirName,curImgName);
		if(!mTempFile.exists()){
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sPrint("photo return:reqCode:"+requestCode+",rstCode:"+resultCode+",data:"+data);
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			// The camera wrote straight into mTempFile; it is rotated in place when needed, and
			// the crop then reads from and writes to the same URI.
			case REQ_TAKE_PHOTO:
				if(resultCode == Activity.RESULT_OK){
					try{
						String tPath = mTempFile.getAbsolutePath();
						int deg = Utility.readPicDegree(tPath);
						if(deg >0){
							curImage = Utility.getImage(tPath, false, 0);
							curImage = Utility.rotateBitmapByDegree(curImage, deg);
			            	Utility.saveBmp(curImage, mTempFile);
			            }

						Uri mUri = Uri.fromFile(mTempFile);
						Intent intent = new Intent("com.android.camera.action.CROP");  
						intent.setDataAndType(mUri, "image/*");
						intent.putExtra("crop", "true");  
						intent.putExtra("scale", true);//黑边  
					    intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);  
					    intent.putExtra("return-data", false); 
					    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					    intent.putExtra("noFaceDetection", true);
					    startActivityForResult(intent, REQ_PHOTO_CROP);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					// A cancelled capture leaves the empty file from createTempFile, so it is
					// deleted here.
					if(mTempFile.exists()){
						mTempFile.delete();
					}
				}
				break;
			case REQ_USE_PHOTO:
				if(resultCode == Activity.RESULT_OK){
					// Resolves the picked content URI to a file path through the MediaStore DATA
					// column; when no row or column comes back, the path stays null and the branch
					// stops with a toast.
					Uri mUri = data.getData();
			        String[] filePathColumn = { MediaStore.Images.Media.DATA };   
			        Cursor cursor = getContentResolver().query(mUri, filePathColumn, null, null, null);   
			        String picturePath = null;
			        if (cursor != null) {
			        	if (cursor.moveToFirst()) {
			        		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);   
			        		if (columnIndex >= 0) {
			        			picturePath = cursor.getString(columnIndex);   
			        		}
			        	}
			        	cursor.close(); 
			        }
			        if (picturePath == null){
			        	System.out.println("##Picture Path is null");
			        	toast("获取图片失败，请您稍后重试");
			        	return;
			        }
			        // The picked image is copied into a new temp file, so the rotation and the
			        // crop overwrite that copy and never the user's original picture.
			        if (picturePath != null){
			           curImage = Utility.getImage(picturePath,false,0);
			           createTempFile();
			           Utility.saveBmp(curImage, mTempFile);
			        }
			        // The angle is read from the original file and the rotated bitmap is saved
			        // over the copy.
			        int deg = Utility.readPicDegree(picturePath);
					if(deg >0){
						curImage = Utility.rotateBitmapByDegree(curImage, deg);
		            	Utility.saveBmp(curImage, mTempFile);
		            }
					Uri u = Uri.fromFile(mTempFile);
			        Intent intent = new Intent("com.android.camera.action.CROP");  
					intent.setDataAndType(u, "image/*");
					intent.putExtra("crop", "true");  
					intent.putExtra("scale", true);//黑边  
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);  
				    intent.putExtra("return-data", false); 
				    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				    intent.putExtra("noFaceDetection", true);
				    startActivityForResult(intent, REQ_PHOTO_CROP);
				}else{
					if((mTempFile != null) && (mTempFile.exists())){
						mTempFile.delete();
					}
				}
				break;
		   // Reloads the cropped file for the preview, swaps the add button for the picture, and
		   // makes this file the next upload's source_file.
		   case REQ_PHOTO_CROP:
			   curImage = Utility.getImage(mTempFile.getAbsolutePath(), false, 0);
			   coverPic.setImageBitmap(curImage);
			   addCover.setVisibility(View.GONE);
			   coverPic.setVisibility(View.VISIBLE);
			   isSelectedImg = true;
			   source_file = mTempFile.getAbsolutePath();
			   break;
		}
	}
	
	/**
	 * Kept in a field so that the success handler stores the same object that was submitted.
	 */
	private SubmitFrontCoverInfo mCover = null;
	/**
	 * Lazily creates the shared request queue, then builds a JSON message head and a
	 * SubmitFrontCoverInfo serialized by Utility.CreateJson and URL-encoded. Both go in the query
	 * string, while the POST body is an empty JSON object.
	 */
	private void createCarCover(String carImgUrl){
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		JSONObject head = new JSONObject();
		String reqParam = null;
		try {
			head.put("commandCode", "submit_front_cover_info");
			head.put("serialNo", "261176198");
			head.put("dfp", "1219nh121android");
			head.put("deviceType", 3);
			
			mCover = new SubmitFrontCoverInfo();
			mCover.setGeoHash("abc");
			mCover.setUserId(CbbConfig.user.getUserId());
			mCover.setCarId(CbbConfig.car.getCarId());
			mCover.setContent(String.valueOf(carIntro.getText()));
			mCover.setImageUrl(carImgUrl);
			mCover.setTitle(String.valueOf(carTopic.getText()));
			mCover.setAddress("{}");
			mCover.setLat(0);
			mCover.setLng(0);
			String reqStr = Utility.CreateJson(_mapper, mCover);
			sPrint("submit_front_cover_info Param:"+reqStr);
			reqParam = URLEncoder.encode(reqStr, "Utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If building the parameter threw, reqParam is still null and the request is sent with the
		// text "null" as its parameter.
		String reqUrl = CbbConfig.O_BaseUrl + "?uId="+CbbConfig.user.getUserId()+"&messageHead=" + head.toString() + "&parameter="
				+ reqParam;
		sPrint("reqUrl:" + reqUrl);
		JsonObjectRequest addCarAuth = new JsonObjectRequest(Method.POST, reqUrl,
				new JSONObject(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						sPrint("###createCover back:" + response.toString());
						// A response without a "result" object is treated as an empty result,
						// which counts as failure.
						JSONObject rst = response.optJSONObject("result");
						if(rst == null){
							rst = new JSONObject();
						}
						// Only statusCode 1 counts as success; a missing code defaults to 0 and is
						// handled as failure.
						int result = rst.optInt("statusCode",0);
						if(result == 1){
							toast("提交成功");
							CbbConfig.cover = mCover;
							CbbConfig.saveCoverInfo(_mapper,preferencesManager);
							ActivityUtil.next(CreateCoverActivity.this, CarUsingRecordActivity.class);
							finish();
						}else{
							// A non-blank server message under "errorDesp" is shown; otherwise a
							// generic failure toast is shown.
							String errorDesc = rst.optString("errorDesp","");
							if(!TextUtils.isEmpty(errorDesc.trim())){
								toast(errorDesc);
							}else{
								toast("提交失败");
							}
						}
						// Runs after both branches, closing the progress dialog that uploadUPYun
						// opened.
						mDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError ve) {
						mDialog.dismiss();
						sPrint("##carAuth err:" + ve.toString());
						toast("网络连接失败");
					}
				}){
			/**
			 * @Description 设置cookie到请求头，以便连接服务器
			 * @see com.android.volley.Request#getHeaders()
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		// setTag lets the shared queue cancel this request by the "carAuth" tag.
		addCarAuth.setRetryPolicy(CbbConstants.retryPolicy);
		addCarAuth.setTag("carAuth");
		CbbConfig.requestQueue.add(addCarAuth);
	}
	
	
	/**
	 * Success first records the uploaded URL, so a later submit of the same file can reuse it, and
	 * then submits the cover; errors only toast and close the dialog.
	 */
	private UploadTask.UploadBack uploadSucListener = new UploadTask.UploadBack() {
		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			tempImgUrl = imgUrl;
			String url = imgUrl;
			sPrint("上传云服务器成功，imgUrl:"+url);
			createCarCover(url);
		}
		
		@Override
		public void handleOnUploadError() {
			toast("图片上传失败，请您稍候重试");
			mDialog.dismiss();
		}
	};
	/**
	 * tempImgUrl is cleared before uploading, so a failed upload cannot leave an older URL paired
	 * with the new tempSourceFile; the dialog shown here is closed by one of the upload or request
	 * callbacks.
	 */
	private void uploadUPYun(String sourceFile){
		tempImgUrl = null;
		mDialog.show();
		ut = new UploadTask(uploadSucListener);
		ut.setPath(true); // the cover is shown from the car bucket
		ut.setSourceFile(sourceFile);
		ut.setCur_showImg(curImage);
		ut.setCurTime(curTime);
		ut.execute();
	}
}
