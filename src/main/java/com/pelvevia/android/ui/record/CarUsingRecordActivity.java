/*
 * Loads and shows the current user's records for the current car, fetched once when the activity
 * is created. onCreate sets the layout, init wires the progress dialog, an empty list and its
 * adapter to the pull-enabled list view, and queryCarUsingRecord then sends a POST through the
 * shared Volley queue. On success the listener appends one header item, built from the global
 * cover or article and the user's cached head picture, plus one item per returned entry, and
 * pushes the list to the adapter. Refresh, load-more and item-click callbacks are empty.
 */
package com.pelvevia.android.ui.record;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.CarUseRecordAdapter;
import com.pelvevia.android.entity.ArtBg;
import com.pelvevia.android.entity.ArtItem;
import com.pelvevia.android.entity.Article;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarUsingRecordActivity extends BaseActivity implements CbbListView.IXListViewListener{

	private CbbListView carUsingRecordList = null;
	private CarUseRecordAdapter mAdapter = null;
	private Dialog mDialog = null;
	
	/**
	 * Shared with mAdapter and filled in place; after a successful load, item 0 is the type 0
	 * header and the rest are type 1 article items.
	 */
	private List<ArtItem> mDataList = null;
	
	/**
	 * Parsed from data.user in the response and given to the adapter as the owner of the listed
	 * articles.
	 */
	private User curArtUser = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_using_record);
		
		init();
		queryCarUsingRecord();
	}
	
	/**
	 * Must run before queryCarUsingRecord, because the response listeners write into mDataList and
	 * mAdapter and dismiss mDialog.
	 */
	private void init(){
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		mDataList = new ArrayList<ArtItem>();
		carUsingRecordList = (CbbListView)findViewById(R.id.articleList);
		carUsingRecordList.setXListViewListener(this);
		carUsingRecordList.setPullLoadEnable(true);
		carUsingRecordList.setPullRefreshEnable(true); 
		
		mAdapter = new CarUseRecordAdapter(CarUsingRecordActivity.this, mDataList);
		carUsingRecordList.setAdapter(mAdapter);
	}

	/**
	 * All request data travels in the URL query string (uId, messageHead and parameter), while the
	 * POST body is an empty JSON object; the Volley queue is created once and kept in CbbConfig
	 * for reuse.
	 */
	private void queryCarUsingRecord(){
		if(CbbConfig.requestQueue == null){
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		
		JSONObject head = new JSONObject();
		JSONObject param = new JSONObject();
		String reqParam = null;

		try {
			head.put("commandCode", "get_car_article_info");
			head.put("serialNo", "261176198");/* 流水号 */
			head.put("dfp", "1219nh121android");/* 设备的唯一标识 */
			head.put("deviceType", 3);
			JSONObject pageObj = new JSONObject();
			pageObj.put("direction", 0);
			pageObj.put("maxId", 0);
			pageObj.put("minId", 0);
			param.put("page", pageObj);

			param.put("carId", CbbConfig.car.getCarId());
			param.put("userId", CbbConfig.user.getUserId());
			param.put("tag", 0);
			
			// If building or encoding throws, reqParam stays null and StringBuilder appends the
			// text "null" after parameter=.
			reqParam = URLEncoder.encode(param.toString(), "Utf-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		//拼接地址
		StringBuilder sb = new StringBuilder();
		sb.append(CbbConfig.O_BaseUrl);
		sb.append("?uId=");
		sb.append(CbbConfig.user.getUserId());
		sb.append("&messageHead=");
		// head goes in as raw JSON text, while parameter uses the encoded form built above.
		sb.append(head.toString());
		sb.append("&parameter=");
		sb.append(reqParam);
		
		String reqUrl = sb.toString();
		sPrint("reqUrl:" + reqUrl);
		
		JsonObjectRequest addCarAuth = new JsonObjectRequest(
			Request.Method.POST,
			reqUrl,
			new JSONObject(),
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					sPrint("get c-u record back:" + response.toString());
					
					// A response without a "result" object is treated as an empty result, which
					// counts as failure.
					JSONObject result = response.optJSONObject("result");
					if (result == null) {
						result = new JSONObject();
					}
					// A missing statusCode reads as 0, so only an explicit 1 takes the success
					// branch; any other value shows errorDesp, but only when it is not blank.
					int statusCode = result.optInt("statusCode", 0);
					if (statusCode == 1) {
						toast("get record suc");
						try {
							// result is looked up again here; it came from the response, since a
							// substituted empty object could not carry statusCode 1.
							JSONObject data = response.optJSONObject("result").optJSONObject("data");
							
							//列表数据
							JSONArray dataList = data.optJSONArray("articleList");
							
							//发贴人信息
							JSONObject curUserObj = data.optJSONObject("user");
							// A parse failure here or in the loop jumps to the catch blocks, so
							// items already appended stay in mDataList and the adapter is not
							// notified.
							curArtUser = _mapper.readValue(curUserObj.toString(), User.class);
							
							//添加头部信息
							ArtBg ab = new ArtBg();
							// The cover takes priority over the article; if both are null, the
							// header keeps only the head picture and nickname.
							if (CbbConfig.cover != null) {
								ab.setBg_url(CbbConfig.cover.getImageUrl());
								ab.setIntro(CbbConfig.cover.getContent());
							} else if (CbbConfig.article != null) {
								ab.setBg_url(CbbConfig.article.getCarPhohos());
								ab.setIntro(CbbConfig.article.getContent());
							}
							
							//设置头像
							Drawable bd = CbbConfig.headPicCache.get(CbbConfig.user.getUserId());
							ab.setHead_pic(bd);
							ab.setNickName(CbbConfig.user.getUserName());
							
							ArtItem aiBg = new ArtItem();
							aiBg.setType(0);
							aiBg.setmArtBg(ab);
							mDataList.add(aiBg);
							
							// Each entry adds one type 1 item with its article and blike flag,
							// e.g. 3 entries give a list of 4 items counting the header.
							for(int i= 0; i<dataList.length(); i++){
								JSONObject obj = (JSONObject) dataList.get(i);
								
								JSONObject artObj = obj.optJSONObject("article");
								Article at = _mapper.readValue(artObj.toString(), Article.class);
								
								boolean t = obj.optBoolean("blike");
								ArtItem ai = new ArtItem();
								ai.setType(1);
								ai.setbLike(t);
								ai.setmArticle(at);
								mDataList.add(ai);
							}
							
							mAdapter.setDataList(mDataList);
							mAdapter.setBelongUser(curArtUser);
							mAdapter.notifyDataSetInvalidated();
							mAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						String errMsg = result.optString("errorDesp", "");
						if(!TextUtils.isEmpty(errMsg.trim())){
							toast(errMsg);
						}
					}
					// Reached after both the success and the error-status branch, so the dialog is
					// dismissed either way.
					mDialog.dismiss();
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError ve) {
					// Network or timeout failures, as decided by the retry policy, end here with a
					// generic message.
					mDialog.dismiss();
					sPrint("##carAuth err:" + ve.toString());
					toast("网络连接失败");
				}
			}
		) {
			// Cookie headers from Utility.setCookie are built on each call, so every attempt
			// carries them.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		addCarAuth.setRetryPolicy(CbbConstants.retryPolicy);
		// The tag lets this request be cancelled on the shared queue with
		// cancelAll("carUsingRecord").
		addCarAuth.setTag("carUsingRecord");
		CbbConfig.requestQueue.add(addCarAuth);
	}
	
	/**
	 * No reload happens on pull-to-refresh; the list keeps what the single query in onCreate
	 * loaded.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onClickItem(int position) {
		
	}
}
