/*
 * Lets the user submit a car for verification: a model chosen on another screen, a plate number
 * forced to upper case, and a plate photo taken with the camera (rotated upright, then cropped) or
 * picked from the gallery. Every photo path writes into one temp file under the storage root, and
 * onActivityResult routes each returned request code to update the preview and the shared fields
 * source_file and isSelectedImg. On confirm, check validates the three inputs; the image is then
 * uploaded through UploadTask unless that same file already has a URL, and the URL plus car data
 * go to the server in a Volley POST. On success the car is stored in CbbConfig and the screen
 * moves on to CreateCoverActivity.
 */
package com.pelvevia.android.ui.record;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.Car;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.carPraise.PraiseActivity;
import com.pelvevia.android.upyun.UploadTask;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 车辆认证界面
 */
public class CarAuthenticationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes are matched in onActivityResult, so the four values must stay distinct.
     */
    private static final int IS_FROM_AUTH = 100; // 选择车型

    private static final int REQ_TAKE_PHOTO = 101; // 拍摄照片

    private static final int REQ_USE_PHOTO = 102; // 从图库中选择图片

    private static final int REQ_PHOTO_CROP = 103; // 图片剪裁

    /**
     * The four animations are loaded once in init and shared by showMenu and closeMenuLayout.
     */
    private Animation fadeIn = null;

    private Animation fadeOut = null;

    private Animation slideInBottom = null;

    private Animation slideOutBottom = null;

    private ImageView brandPic; // 车牌照

    /**
     * Also handed to the upload task in uploadUPYun.
     */
    private Bitmap curImage = null; // 当前展示的大图片

    private Dialog mDialog = null;

    private LinearLayout btnArea; // 弹出菜单按钮区域

    private EditText writeBrand = null; // 输入的车牌号

    private TextView carType = null; // 车的类型

    /**
     * Single temp file shared by the camera, gallery and crop flows; createTempFile replaces it on
     * each takePhoto or usePhoto call.
     */
    private File mTempFile = null;

    private Uri mUri = null;

    private RelativeLayout menuLayout;

    private UploadTask ut = null; // 上传图片任务

    private String curImgName = null; // 当前的图片名称

    /**
     * Timestamp produced by createTempFile; it names the image and is passed to the upload task.
     */
    private String curTime = null;

    private String Save_Path = null; // 照片存储的根目录

    private String dirName = "/pelvevia/tempfiles/"; // 存储路径

    private LinearLayout addBrandPicArea; // 选择车牌的区域

    /**
     * Last upper-cased plate text; comparing against it stops the watcher from looping when its
     * own setText fires afterTextChanged again.
     */
    private String tempText = null;
    
    private Brand br = null; // 品牌

    /**
     * Set to true only after a gallery pick that produced a non-empty file or after a crop result;
     * check() refuses to submit while it is false.
     */
    private boolean isSelectedImg = false; // 是否选择了图片上传

    /**
     * Absolute path of the image that confirm will upload.
     */
    private String source_file = null; // 源文件路径

    /**
     * Stays 0 until a model comes back from the chooser.
     */
    private long brandId = 0;

    /**
     * Path of the file most recently sent to upload; together with tempImgUrl it lets confirm
     * reuse a URL instead of uploading the same file again.
     */
    private String tempSourceFile = null;

    /**
     * Cleared at the start of every upload and set only on success, so after a failed upload the
     * next confirm uploads again.
     */
    private String tempImgUrl = null;

    /**
     * Built in addCarAuthInfo and copied into CbbConfig.car only when the server reports success.
     */
    private Car mCar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_authentication);

        init();
        // When the activity is recreated while another app handles a request, the temp file path
        // and timestamp are restored so onActivityResult can still find the image.
        if (savedInstanceState != null) {
            String tempPath = savedInstanceState.getString("tempFile");
            if (tempPath != null) {
                mTempFile = new File(tempPath);
                // The image name is the temp file's own name, matching what createTempFile set.
                curImgName = mTempFile.getName();
            }
            curTime = savedInstanceState.getString("curTime");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTempFile != null) {
            outState.putString("tempFile", mTempFile.getAbsolutePath());
        }
        outState.putString("curTime", curTime);
    }

    /**
     * Copies the content behind a URI into the file in 8 KB chunks. It returns silently if no
     * stream opens, and I/O errors are only printed, so callers check the file length afterwards.
     */
    private void copyUriToFile(Uri uri, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return;
            }
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On each ACTION_DOWN, hides the keyboard if the tap falls outside the focused EditText, then
     * dispatches normally. Other actions go to the window first and fall back to onTouchEvent when
     * nothing consumed them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean defResult = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isHideInput(view, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            defResult = super.dispatchTouchEvent(ev);
        } else {
            if (getWindow().superDispatchTouchEvent(ev)) {
                defResult = true;
            } else {
                defResult = onTouchEvent(ev);
            }
        }
        return defResult;
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * bounds; the comparisons are strict, so a touch on an edge counts as outside. Example: a
     * field at left 20, top 300, size 400x80 spans x 20..420, y 300..380; a tap at (100, 500) is
     * outside, so the keyboard is hidden.
     */
    public boolean isHideInput(View view, MotionEvent ev) {
        boolean isInputHide = false;
        if (view != null && (view instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (!(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom)) {
                isInputHide = true;
            }
        }
        return isInputHide;
    }

    private void init() {
    	
    	// Photos go under external storage when Utility reports a card, otherwise under the system
    	// root directory; the dirName subfolder is created if it is missing.
    	if (Utility.isHasSdcard()) {
            Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath();
            sPrint("has card Save_Path:" + Save_Path);
        } else {
            Save_Path = Environment.getRootDirectory().getAbsolutePath();
            sPrint("no card Save_Path:" + Save_Path);
        }
    	File rootFile = new File(Save_Path + dirName);
        if (!rootFile.exists()) {
            boolean isMkdir = rootFile.mkdirs();
            sPrint("新建目录:" + isMkdir);
        }
    	
        addBrandPicArea = (LinearLayout) findViewById(R.id.addBrandPicArea);

        mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");

        fadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
        slideInBottom = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
        slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);

        brandPic = (ImageView) findViewById(R.id.brandPic);

        menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
        // Background alpha 50 out of 255 makes the menu overlay a light, mostly transparent
        // dimming layer.
        menuLayout.getBackground().setAlpha(50);
        btnArea = (LinearLayout) findViewById(R.id.btnArea);
        carType = (TextView) findViewById(R.id.carType);

        writeBrand = (EditText) findViewById(R.id.writeBrand);
        writeBrand.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Upper-cases the plate as it is typed. setText re-enters this method, but the
                // second time ts equals tempText, so nothing happens and the loop ends. Example:
                // typing "a" gives "A"; tempText becomes "A" and setText("A") re-enters with an
                // equal value. Empty text is left alone.
                String ts = String.valueOf(s);
                if (!TextUtils.isEmpty(ts)) {
                    ts = ts.toUpperCase();
                    if (tempText == null) {
                        tempText = ts;

                        writeBrand.setText(tempText.toUpperCase());
                        // Moves the cursor to the end, since setText would otherwise reset its
                        // position.
                        writeBrand.setSelection(tempText.length());
                    } else {
                        if (!ts.equals(tempText)) {
                            tempText = ts;
                            writeBrand.setText(tempText);
                            writeBrand.setSelection(tempText.length());
                        }
                    }
                }
            }
        });

        brandPic.setOnClickListener(this);
        menuLayout.setOnClickListener(this);

        findViewById(R.id.takePhotoBtn).setOnClickListener(this);
        findViewById(R.id.usePhotoBtn).setOnClickListener(this);
        findViewById(R.id.cancelBtn).setOnClickListener(this);
        findViewById(R.id.changeCarBrandPic).setOnClickListener(this);
        findViewById(R.id.chooseCar).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
    }

    /**
     * Shows the dim overlay and slides up the button area holding camera, gallery and cancel.
     */
    private void showMenu() {
        menuLayout.setVisibility(View.VISIBLE);
        menuLayout.startAnimation(fadeIn);
        btnArea.setVisibility(View.VISIBLE);
        btnArea.startAnimation(slideInBottom);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                ActivityUtil.goBack(this);
                break;
            case R.id.confirm:
                if (check()) {
                    // 图片未变且已上传成功时直接提交已有的图片地址，否则重新上传图片
                    if (tempSourceFile != null) {
                        if (tempImgUrl == null) {
                            tempSourceFile = source_file;
                            uploadUPYun(source_file);
                        } else if (tempSourceFile.equals(source_file)) {
                            addCarAuthInfo(tempImgUrl);
                        } else {
                            tempSourceFile = source_file;
                            uploadUPYun(source_file);
                        }
                    } else {
                        tempSourceFile = source_file;
                        uploadUPYun(source_file);
                    }
                }
                break;
            case R.id.chooseCar:
                // Opens the model chooser with the isFromAuth flag; its result returns under
                // IS_FROM_AUTH with carInfo, brandId and fatherName.
                Bundle bd = new Bundle();
                bd.putBoolean("isFromAuth", true);
                ActivityUtil.next(this, PraiseActivity.class, bd, IS_FROM_AUTH);
                break;
            case R.id.brandPic:
                showMenu();
                break;
            case R.id.changeCarBrandPic:
                showMenu();
                break;
            // Tapping the dimmed overlay closes the menu just as cancel does.
            case R.id.menuLayout:
            case R.id.cancelBtn:
                closeMenuLayout();
                break;
            case R.id.takePhotoBtn:
                // The menu is closed before launching the camera or gallery so it is not left open
                // on return.
                closeMenuLayout();
                takePhoto();
                break;
            case R.id.usePhotoBtn:
                closeMenuLayout();
                usePhoto();
                break;
            default:
                break;
        }
    }

    /**
     * Checks model, then plate, then image, in that order; the first missing item is toasted and
     * false is returned.
     */
    private boolean check() {
        boolean flag = false;
        String carSer = String.valueOf(carType.getText()).trim();
        String cNum = String.valueOf(writeBrand.getText()).trim();
        if (TextUtils.isEmpty(carSer)) {
            toast("请选择车型");
        } else if (TextUtils.isEmpty(cNum)) {
            toast("请输入车牌号");
        } else if (!isSelectedImg) {
            toast("请选择或拍摄车牌照片");
        } else {
            flag = true;
        }
        return flag;
    }

    private void closeMenuLayout() {
        btnArea.setVisibility(View.GONE);
        btnArea.startAnimation(slideOutBottom);
        menuLayout.setVisibility(View.GONE);
        menuLayout.startAnimation(fadeOut);
    }

    private void takePhoto() {
        // The camera needs mounted external storage because it is told to write straight into the
        // temp file through EXTRA_OUTPUT.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            toast("存储卡已取出，拍照功能将暂不可用");
        } else {
            createTempFile();
            // 调用系统的拍照功能
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定调用相机拍照后照片的储存路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mTempFile));
            intent.putExtra("autofocus", true);
            startActivityForResult(intent, REQ_TAKE_PHOTO);
        }
    }

    private void usePhoto() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            toast("SD卡不可用");
        } else {
            // Asks a gallery picker for an image with crop extras and the temp file as output; if
            // the picker ignores the output extra, onActivityResult copies from the returned URI
            // instead.
            createTempFile();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, REQ_USE_PHOTO);
        }
    }

    // 新建临时文件图片
    private void createTempFile() {
        // A new timestamp on each call gives each capture its own file name and refreshes curTime
        // for the upload. The empty file is created up front so it exists before the other app
        // writes into it; creation errors are only printed.
        curTime = Utility.getStringDate1();

        curImgName = curTime + ".png";
        sPrint("curImgName:" + curImgName);
        mTempFile = new File(Save_Path + dirName, curImgName);
        if (!mTempFile.exists()) {
            try {
                mTempFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        sPrint("photo return:reqCode:" + requestCode + ",rstCode:" + resultCode + ",data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case IS_FROM_AUTH:
                // Null data means the chooser returned nothing, so the current model is kept.
                if (data != null) {
                    Bundle dd = data.getExtras();
                    br = (Brand) dd.getSerializable("carInfo");
                    brandId = dd.getLong("brandId");
                    String fatherName = dd.getString("fatherName");
                    sPrint("brandName:" + br.getBrandName());
                    // Shown as parent name, dash, brand name, e.g. "X" and "Y" become "X-Y";
                    // check() later requires this text to be non-empty.
                    carType.setText(fatherName + "-" + br.getBrandName());
                }
                break;
            case REQ_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {

                    try {
                        String tPath = mTempFile.getAbsolutePath();
                        // If the photo's stored rotation is above zero, it is decoded, rotated and
                        // saved back into the same file so the crop step receives an upright
                        // image.
                        int digree = Utility.readPicDegree(tPath);
                        if (digree > 0) {
                            curImage = Utility.getImage(tPath, false, 0);
                            curImage = Utility.rotateBitmapByDegree(curImage, digree);
                            Utility.saveBmp(curImage, mTempFile);
                        }

                        mUri = Uri.fromFile(mTempFile);

                        // The crop activity reads and overwrites the same temp file, and its
                        // result returns as REQ_PHOTO_CROP; any failure here is only printed.
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(mUri, "image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra("scale", true);
                        intent.putExtra("output", mUri);
                        intent.putExtra("return-data", false);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        intent.putExtra("noFaceDetection", true);
                        startActivityForResult(intent, REQ_PHOTO_CROP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A cancelled capture removes the empty or partial temp file.
                    if (mTempFile.exists()) {
                        mTempFile.delete();
                    }
                }
                break;
            case REQ_USE_PHOTO:
                if (resultCode == RESULT_OK) {

                    // A picker that ignored EXTRA_OUTPUT leaves the temp file empty; the picked
                    // image is then copied in from the returned URI.
                    if (mTempFile.length() == 0 && data != null && data.getData() != null) {
                        copyUriToFile(data.getData(), mTempFile);
                    }
                    // Only a non-empty file counts as a selection; otherwise the file is deleted
                    // and the previous selection stays.
                    if (mTempFile.length() > 0) {
                        curImage = Utility.getImage(mTempFile.getAbsolutePath(), false, 0);

                        brandPic.setImageBitmap(curImage);

                        addBrandPicArea.setVisibility(View.GONE);
                        brandPic.setVisibility(View.VISIBLE);

                        isSelectedImg = true;
                        source_file = mTempFile.getAbsolutePath();
                    } else {
                        mTempFile.delete();
                    }
                } else {
                    if (mTempFile.exists()) {
                        mTempFile.delete();
                    }
                }
                break;
            case REQ_PHOTO_CROP:
                // Loads the image back from the temp file the crop was told to overwrite and marks
                // it as selected for upload; this branch does not look at resultCode.
                curImage = Utility.getImage(mTempFile.getAbsolutePath(), false, 0);

                brandPic.setImageBitmap(curImage);

                addBrandPicArea.setVisibility(View.GONE);
                brandPic.setVisibility(View.VISIBLE);

                isSelectedImg = true;
                source_file = mTempFile.getAbsolutePath();
                break;
            default:
                break;
        }
    }

    // 上传图片到UPYun
    private void uploadUPYun(String sourceFile) {
        // The progress dialog stays up until the upload error callback or the server response
        // dismisses it. Clearing tempImgUrl first means a failed upload leaves it null.
        mDialog.show();
        tempImgUrl = null;
        ut = new UploadTask(uploadSucListener); // 定义上传任务
        ut.setSourceFile(sourceFile);
        ut.setCur_showImg(curImage);
        ut.setCurTime(curTime);
        ut.execute(); // 执行异步任务
    }

    // 上传图片回调函数
    private UploadTask.UploadBack uploadSucListener = new UploadTask.UploadBack() {

        @Override
        public void handleOnUploadSuccess(String imgUrl) {
            // Keeps the URL so a later confirm with the same file can skip the upload, then
            // submits the car.
            tempImgUrl = imgUrl;
            sPrint("上传云服务器成功，imgUrl:" + imgUrl);
            addCarAuthInfo(imgUrl);
        }

        @Override
        public void handleOnUploadError() {
            // tempImgUrl stays null here, so the next confirm uploads again.
            toast("图片上传失败，请您稍候重试");
            mDialog.dismiss();
        }
    };

    // 提交车辆认证信息
    private void addCarAuthInfo(String carImgUrl) {
        // The shared static queue in CbbConfig is created on first use.
        if (CbbConfig.requestQueue == null) {
            CbbConfig.requestQueue = Volley.newRequestQueue(this);
        }

        // The request is split into a head with command and client fields and a body holding the
        // car serialized through Utility.CreateJson; any exception is only printed, so the body
        // may be sent incomplete.
        JSONObject paramsHead = new JSONObject();
        JSONObject paramsBody = new JSONObject();
        try {
            paramsHead.put("commandCode", "add_car"); // 具体业务功能代码
            paramsHead.put("serialNo", "261176198"); // 请求序列号
            paramsHead.put("dfp", "1219nh121android"); // 客户端编号
            paramsHead.put("deviceType", 3); // 设备类型
            mCar = new Car();
            mCar.setCarNum(String.valueOf(writeBrand.getText()));
            mCar.setUserId(CbbConfig.user.getUserId());
            mCar.setCarName(String.valueOf(carType.getText()));
            mCar.setCarImage(carImgUrl);
            mCar.setCarBrandId(brandId);
            String carParam = Utility.CreateJson(_mapper, mCar);
            
            paramsBody.put("car", new JSONObject(carParam));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        String addCarParam = paramsBody.toString();
        sPrint("addCarParam:" + addCarParam);

        try {
            // The body is URL-encoded as UTF-8 (charset names are case-insensitive) because it
            // travels in the query string.
            addCarParam = URLEncoder.encode(addCarParam, "Utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // All data travels in the query string; the POST body itself is an empty JSON object.
        String addCarAuthUrl =
                CbbConfig.O_BaseUrl + "?uId=" + CbbConfig.user.getUserId() + "&messageHead="
                        + paramsHead.toString() + "&parameter=" + addCarParam;
        sPrint("reqUrl:" + addCarAuthUrl);
        JsonObjectRequest jr =
                new JsonObjectRequest(Request.Method.POST, addCarAuthUrl, new JSONObject(),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                sPrint("###addCarAuth back:" + response.toString());
                                // A missing result is replaced by an empty object, whose
                                // statusCode defaults to 0 and so counts as failure; only 1 means
                                // success.
                                JSONObject result = response.optJSONObject("result");
                                if (result == null) {
                                    result = new JSONObject();
                                }
                                if (result.optInt("statusCode", 0) == 1) {
                                    toast("提交成功");
                                    // On success the car is stored globally and persisted before
                                    // moving to the next screen and closing this one.
                                    CbbConfig.car = mCar;
                                    CbbConfig.saveCarInfo(_mapper, preferencesManager);
                                    ActivityUtil.next(CarAuthenticationActivity.this, CreateCoverActivity.class);
                                    finish();
                                } else {
                                    // The server's errorDesp is shown unless it is blank or the
                                    // literal text "null", in which case a generic message is
                                    // used.
                                    String errNote =
                                            result.optString("errorDesp", "");
                                    if (!TextUtils.isEmpty(errNote.trim())
                                            && !errNote.equals("null")) {
                                        toast(errNote);
                                    } else {
                                        toast("提交失败");
                                    }
                                }
                                // Dismissed in both branches, so the dialog shown by uploadUPYun
                                // always closes after a response.
                                mDialog.dismiss();
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or HTTP failures close the dialog and show a connection
                                // error; the uploaded URL is kept for a retry.
                                mDialog.dismiss();
                                sPrint("##carAuth err:" + error.toString());
                                toast("网络连接失败");
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Every request carries the headers returned by Utility.setCookie.
                        return Utility.setCookie();
                    }
                };

        jr.setRetryPolicy(CbbConstants.retryPolicy);
        // The tag lets pending requests from this screen be cancelled as a group through the
        // queue.
        jr.setTag("carAuth");
        CbbConfig.requestQueue.add(jr);
    }
}
