/*
 * Uploads one local image file to an UpYun bucket on a background thread and reports the result to
 * an UploadBack listener on the UI thread. A constructor picks the bucket, secret and directory,
 * and setDir or setPath can override them afterwards. setSourceFile, and normally setCurTime, must
 * be called before execute. doInBackground reads only the image size, builds a remote name, gets a
 * policy and signature from UpYunUtils and uploads. onPostExecute turns a non-null result into the
 * stored path.
 */
package com.pelvevia.android.upyun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;

import java.io.File;

public class UploadTask extends AsyncTask<Void, Void, String> {

    private Bitmap cur_showImg;
    private String sourceFile = null;
    private UploadBack uploadBackListener;
    private String uploadBucket, uploadKS;
    private String curPostImgName;
    private String uploadDir;
    private boolean coverImage;
    private String curTime;
    
    /**
     * Targets the BBS bucket at the root directory.
     */
    public UploadTask(UploadBack ubl){
    	cur_showImg = null;
    	sourceFile = null;
    	curPostImgName = null;
    	curTime = null;
    	uploadBackListener = null;
    	uploadBucket = null;
    	uploadDir = null;
    
    	uploadBackListener = ubl;
    	uploadBucket = CbbConstants.UPYUN_BBS_BUCKET;
    	uploadKS = CbbConstants.UpYun_BBSBucket_secret;
    	uploadDir = File.separator;
    	
    	coverImage = false;
    }
    
    /**
     * If header is true, the user bucket's head directory is used; otherwise the cover directory
     * is used and coverImage is set.
     */
    public UploadTask(UploadBack ubl,boolean header){
    	cur_showImg = null;
    	sourceFile = null;
    	curPostImgName = null;
    	curTime = null;
    	uploadBackListener = null;
    	uploadBucket = null;
    	uploadDir = null;
    
    	uploadBackListener = ubl;
    	uploadBucket = CbbConstants.UPYUN_USER_BUCKET;
    	uploadKS = CbbConstants.UpYun_UserBucket_secret;
    	if(header){
    		uploadDir = File.separator + CbbConstants.UPYUN_DIR_HEAD + File.separator;
    	}else{
    		coverImage = true;
    		uploadDir = File.separator + CbbConstants.UPYUN_DIR_COVER + File.separator;
    	}
    }
    
    /**
     * Changes only the directory and keeps the bucket chosen by the constructor.
     */
    public void setDir(){
    	uploadDir = File.separator + CbbConstants.UPYUN_DIR_FEEDBACK + File.separator;
    }
    
    //根据“车”或“卡包”设置当前路径
    public void setPath(boolean car){
    	// Both branches reset the directory to root, so calling this after setDir discards the
    	// feedback directory.
    	if(car){
        	uploadBucket = CbbConstants.UPYUN_CAR_BUCKET;
        	uploadKS = CbbConstants.UpYun_CarBucket_secret;
        	uploadDir = File.separator;
    	}
    	else{
        	uploadBucket = CbbConstants.UPYUN_CARD_BUCKET;
        	uploadKS = CbbConstants.UpYun_CardBucket_secret;
        	uploadDir = File.separator;
    	}
    }
    
    @Override
    protected String doInBackground(Void... arg0) {
    	String reUrl = null;
    	
    	// Without a source file the result is null, so onPostExecute reports an error.
    	if(sourceFile == null){
    		return null;
    	}
    	
    	BitmapFactory.Options newOpts = null;
    	
    	try
        {
    	  newOpts = new BitmapFactory.Options(); 
          
          // only read the image size, the pixels are not decoded
          newOpts.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(sourceFile,newOpts); 
          int w = newOpts.outWidth; 
          int h = newOpts.outHeight;
          // Gives a value from 0 to 999999, which separates uploads by the same user with the same
          // curTime.
          int ran = (int)(Math.random()*1000000);
          // For example, user 42, curTime "t", ran 7 and an 800x600 image give
          // "42_t_7.png_800x600"; if curTime was never set, the text "null" appears.
          curPostImgName = CbbConfig.user.getUserId() + "_" +
        		  curTime + "_" + ran + ".png" + "_" + w + "x" + h;
          String name= uploadDir +   curPostImgName;
          // The expiration is in epoch seconds, 50000 seconds (about 13.9 hours) from now.
          long  expiration = (System.currentTimeMillis() / 1000) + 50000;
          String policy = UpYunUtils.makePolicy(name, expiration, uploadBucket);
          String signature = UpYunUtils.signature(policy + "&" + uploadKS);
          String ret = Uploader.upload(policy, signature, uploadBucket, sourceFile);
          reUrl = ret;
        }catch (UpYunException e)
        {
            e.printStackTrace();
        }
        return reUrl;
    }
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	if(result != null){
    		// The listener gets the directory plus the generated name, not the string the uploader
    		// returned.
    		String imgUrl = uploadDir + curPostImgName;
    		uploadBackListener.handleOnUploadSuccess(imgUrl);
    	}
    	else{
    		uploadBackListener.handleOnUploadError();
    	}
    }
    
    public interface UploadBack{
    	void handleOnUploadSuccess(String resultUrl);
    	void handleOnUploadError();
    }

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

    public Bitmap getCur_showImg() {
		return cur_showImg;
	}

	public void setCur_showImg(Bitmap cur_showImg) {
		this.cur_showImg = cur_showImg;
	}

	public String getCurTime() {
		return curTime;
	}

	public void setCurTime(String curTime) {
		this.curTime = curTime;
	}
    
    
}
