/*
 * Shows a brand's reviews in four tabs: an official rating list plus good, middling and bad user
 * review lists, switched by tab clicks in onClick. Each tab is fetched through getPraiseInfo,
 * which builds a GET URL and sends a request tagged "getPraise". Its callback parses the JSON with
 * _mapper into shared fields and posts a message code to the getPraiseBack handler, which updates
 * the views. Per-tab flags record whether data has arrived (get...back) and whether a request is
 * in flight (isget...), and switching tabs cancels the other tabs' requests. Pull-to-refresh
 * reruns the fetch, and a result from AddPraiseActivity reloads one user tab through
 * updatePraiseInfo.
 */
package com.pelvevia.android.ui.carPraise;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.JudgeAdapter;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.Judgement;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.entity.PraiseInfo;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CbbListView;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the tab headers, back and add buttons, and as the
 * pull-to-refresh listener for the three user review lists.
 */
public class PraiseDetailActivity extends BaseActivity implements View.OnClickListener,CbbListView.IXListViewListener{

	/**
	 * Id of the brand passed in the intent; it is sent as "sid" for the official list and as "id"
	 * for the user lists.
	 */
	private long                        curCarId         = 0;
	private List<PraiseInfo>            praiseData       = null;
	/**
	 * Holds one of the four page_* values below and drives both closePrePage and the routing of
	 * every response in getPraiseInfo.
	 */
	private int                         prePage          = 0;    //0:官方评分；1：好评；2：中评；3：差评 
	/**
	 * Fixed tab codes that must match the case labels 0 to 3 in closePrePage, which switches on
	 * the raw numbers.
	 */
	private int 						page_official    = 0;
	private int                         page_good        = 1;
	private int                         page_soso        = 2;
	private int                         page_bad         = 3;
	private ScrollView                  officialPraiseArea = null;
	private LinearLayout                goodPraiseArea   = null;
	private LinearLayout  				sosoPraiseArea   = null;
	private LinearLayout				badPraiseArea    = null;
	private LinearLayout                officialPraiseInfo = null;
	private CbbListView                 goodList         = null;
	private CbbListView                 sosoList         = null;
	private CbbListView                 badList          = null;
	private JudgeAdapter                goodAdapter      = null;
	private JudgeAdapter                sosoAdapter      = null;
	private JudgeAdapter                badAdapter       = null;
	private List<Judgement>             goodData         = null;
	private List<Judgement>             sosoData         = null;
	private List<Judgement>             badData          = null;
	private Page                        goodPageObj      = null;
	private Page                        sosoPageObj      = null;
	private Page                        badPageObj       = null;
	/**
	 * Set once a tab's data has been shown, so returning to that tab reuses the views instead of
	 * fetching again.
	 */
	private boolean                     getgoodback      = false;
	private boolean                     getsosoback      = false;
	private boolean                     getbadback       = false;
	private boolean						getofficialback  = false;
	/**
	 * True while a tab's request is in flight; they are cleared on success, by handler message 2,
	 * or when another tab cancels the request.
	 */
	private boolean					    isgetgood        = false;
	private boolean						isgetsoso        = false;
	private boolean						isgetbad         = false;
	private boolean                     isgetofficial    = false;
	/**
	 * True while a list's pull-to-refresh header is showing, so the handler knows which list needs
	 * stopRefresh.
	 */
	private boolean                     refreshGood      = false;
	private boolean                     refreshSoso      = false;
	private boolean                     refreshBad       = false;
	/**
	 * Underline bars under the four tab headers; the selected tab's bar is green and the others
	 * are set to colour 0, which is transparent.
	 */
	private TextView                    line1            = null;
	private TextView                    line2            = null;
	private TextView                    line3            = null;
	private TextView                    line4            = null;
	/**
	 * Built in code rather than inflated, and added to the official list only when that list comes
	 * back empty.
	 */
	private TextView                    noPraiseTip      = null;
	private TextView                    goodPraiseTip    = null;
	private TextView                    sosoPraiseTip    = null;
	private TextView                    badPraiseTip     = null;
	private RelativeLayout              praiseTypesArea  = null;
	private LinearLayout                userLoading      = null;
	private LinearLayout                officialLoading  = null;
	/**
	 * The Brand from the intent extras; it is reused as the "brand" extra when opening
	 * AddPraiseActivity.
	 */
	private Brand                       curBr             = null;
	
	/**
	 * init must run before the first fetch because getPraiseInfo reads curCarId and the views it
	 * sets; the activity opens on the official tab, which matches prePage's start value of 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_praise_detail);
		init();
		getPraiseInfo(page_official);
	}

	//初始化view
	private void init(){
		// Requires a Serializable Brand under "carInfo" in the intent extras.
		curBr = (Brand)this.getIntent().getExtras().getSerializable("carInfo");
		curCarId = curBr.getId();
		((TextView)this.findViewById(R.id.carDetailTitle)).setText(curBr.getBrandName());
		officialPraiseArea = (ScrollView)this.findViewById(R.id.officialPraiseArea);
		officialLoading    = (LinearLayout)this.findViewById(R.id.officialLoading);
		goodPraiseArea   = (LinearLayout)this.findViewById(R.id.goodPraiseArea);
		sosoPraiseArea   = (LinearLayout)this.findViewById(R.id.sosoPraiseArea);
		badPraiseArea    = (LinearLayout)this.findViewById(R.id.badPraiseArea);
		officialPraiseInfo  = (LinearLayout)this.findViewById(R.id.offcialPraiseList);
		this.findViewById(R.id.officialPraise).setOnClickListener(this);
		this.findViewById(R.id.goodPraise).setOnClickListener(this);
		this.findViewById(R.id.sosoPraise).setOnClickListener(this);
		this.findViewById(R.id.badPraise).setOnClickListener(this);
		
		// Each user tab starts with direction 0 and max and min id 0, so the first request for a
		// tab sends direction=0.
		goodPageObj  = new Page();
		goodPageObj.setDirection(0);
		goodPageObj.setMaxId(0);
		goodPageObj.setMinId(0);
		sosoPageObj  = new Page();
		sosoPageObj.setDirection(0);
		sosoPageObj.setMaxId(0);
		sosoPageObj.setMinId(0);
		badPageObj   = new Page();
		badPageObj.setDirection(0);
		badPageObj.setMaxId(0);
		badPageObj.setMinId(0);
		
		// All three lists allow pull-to-refresh but not load-more, so onLoadMore is never
		// triggered.
		goodList     =  (CbbListView)this.findViewById(R.id.goodPraiseList);
		sosoList     =  (CbbListView)this.findViewById(R.id.sosoPraiseList);
		badList      =  (CbbListView)this.findViewById(R.id.badPraiseList);
		goodList.setXListViewListener(this);
		sosoList.setXListViewListener(this);
		badList.setXListViewListener(this);
		goodList.setPullRefreshEnable(true);
		sosoList.setPullRefreshEnable(true);
		badList.setPullRefreshEnable(true);
		goodList.setPullLoadEnable(false);
		sosoList.setPullLoadEnable(false);
		badList.setPullLoadEnable(false);
		
		goodAdapter = new JudgeAdapter(this);
		sosoAdapter = new JudgeAdapter(this);
		badAdapter  = new JudgeAdapter(this);
		
		line1          = (TextView)this.findViewById(R.id.line1);
		line2          = (TextView)this.findViewById(R.id.line2);
		line3          = (TextView)this.findViewById(R.id.line3);
		line4          = (TextView)this.findViewById(R.id.line4);
		
		// The 5 px vertical padding and size-14 text are set directly because this view has no
		// layout resource.
		noPraiseTip   = new TextView(this);
		LinearLayout.LayoutParams tipParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		noPraiseTip.setLayoutParams(tipParam);
		noPraiseTip.setGravity(Gravity.CENTER);
		noPraiseTip.setPadding(0, 5, 0, 5);
		noPraiseTip.setText("暂无口碑信息");
		noPraiseTip.setTextColor(getResources().getColor(R.color.black_));
		noPraiseTip.setTextSize(14);
		
		//为列表绑定适配器
		goodList.setAdapter(goodAdapter);
		sosoList.setAdapter(sosoAdapter);
		badList.setAdapter(badAdapter);
		
		praiseTypesArea = (RelativeLayout)this.findViewById(R.id.praiseTypesArea);
		userLoading     = (LinearLayout)praiseTypesArea.findViewById(R.id.loadingLayout);
		goodPraiseTip   = (TextView)this.findViewById(R.id.goodPraiseTip);
		sosoPraiseTip   = (TextView)this.findViewById(R.id.sosoPraiseTip);
		badPraiseTip    = (TextView)this.findViewById(R.id.badPraiseTip);
		//为达人添加口碑
		TextView addUserPraise = (TextView)this.findViewById(R.id.addUserPraise);
		// The add-review button is shown only for users flagged by CbbConfig.isDarenUser; its
		// listener is attached either way.
		if(CbbConfig.isDarenUser){
			addUserPraise.setVisibility(View.VISIBLE);
		}
		addUserPraise.setOnClickListener(this);
		this.findViewById(R.id.back).setOnClickListener(this);
	}
	
	/**
	 * Each tab branch does nothing if that tab is already shown. Otherwise it hides the old tab
	 * through closePrePage, shows the new one, cancels the other tabs' pending fetches, and
	 * fetches only if this tab has no data yet.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				ActivityUtil.goBack(this);
				break;
			case R.id.officialPraise:
				// Hides the user-review area, which holds the shared userLoading spinner and the
				// three lists.
				if(prePage != this.page_official){
					closePrePage();
					praiseTypesArea.setVisibility(View.GONE);
					line1.setBackgroundColor(getResources().getColor(R.color.green));
					prePage = page_official;
					officialPraiseArea.setVisibility(View.VISIBLE);
					// cancelAll("getPraise") drops every request with that tag, so a single call
					// covers all three user tabs.
					if(isgetgood || isgetsoso || isgetbad){
						isgetgood = false;
						isgetsoso = false;
						isgetbad  = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					// The official tab fetches again only if no result has been shown, because
					// handler messages 0 and 1 add rows to the official list and never clear it.
					if(!getofficialback){
						officialLoading.setVisibility(View.VISIBLE);
						getPraiseInfo(prePage);
					}
				}
				break;
			case R.id.goodPraise:
				// Hides the official spinner on every click, even when the good tab is already the
				// current tab.
				officialLoading.setVisibility(View.GONE);
				if(prePage != this.page_good){
					closePrePage();
					praiseTypesArea.setVisibility(View.VISIBLE);
					line2.setBackgroundColor(getResources().getColor(R.color.green));
					prePage = page_good;
					goodPraiseArea.setVisibility(View.VISIBLE);
					if(isgetsoso){
						isgetsoso = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					if(isgetbad){
						isgetbad = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					if(isgetofficial){
						isgetofficial = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					// If the good list already loaded, the shared spinner is hidden, since it may
					// still be visible from another tab.
					if(!getgoodback){
						userLoading.setVisibility(View.VISIBLE);
						// A new request is sent only when isgetgood is false.
						if(!isgetgood){
							getPraiseInfo(page_good);
						}
					}
					else{
						userLoading.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.sosoPraise:
				officialLoading.setVisibility(View.GONE);
				if(prePage != this.page_soso){
					closePrePage();
					praiseTypesArea.setVisibility(View.VISIBLE);
					line3.setBackgroundColor(getResources().getColor(R.color.green));
					prePage = page_soso;
					sosoPraiseArea.setVisibility(View.VISIBLE);
					if(isgetgood){
						isgetgood = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					if(isgetbad){
						isgetbad = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					if(isgetofficial){
						isgetofficial = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					// Same pattern as the good tab, using the middling flags and
					// wPublicPraiseType=3.
					if(!getsosoback){
						userLoading.setVisibility(View.VISIBLE);
						if(!isgetsoso){
							getPraiseInfo(page_soso);
						}
						
					}
					else{
						userLoading.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.badPraise:
				officialLoading.setVisibility(View.GONE);
				if(prePage != this.page_bad){
					closePrePage();
					praiseTypesArea.setVisibility(View.VISIBLE);
					line4.setBackgroundColor(getResources().getColor(R.color.green));
					prePage = page_bad;
					badPraiseArea.setVisibility(View.VISIBLE);
					
					if(isgetgood){
						isgetgood = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					if(isgetsoso){
						isgetsoso = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					if(isgetofficial){
						isgetofficial = false;
						CbbConfig.requestQueue.cancelAll("getPraise");
					}
					// Same pattern as the good tab, using the bad flags and wPublicPraiseType=4.
					if(!getbadback){
						userLoading.setVisibility(View.VISIBLE);
						if(!isgetbad){
							getPraiseInfo(page_bad);
						}
					}
					else{
						userLoading.setVisibility(View.GONE);
					}
				}
				break;
			// Request code 31 is the value onActivityResult checks before reloading a user tab.
			case R.id.addUserPraise:
				Bundle bd = new Bundle();
				bd.putSerializable("brand", curBr);
				ActivityUtil.next(this, AddPraiseActivity.class,bd,31);
				break;
		}
	}
	
	/**
	 * Undoes what a tab click shows for the tab in prePage. It must run before prePage is changed,
	 * or the wrong tab would be hidden.
	 */
	private void closePrePage(){
		switch(prePage){
		case 0:
			officialPraiseArea.setVisibility(View.GONE);
			line1.setBackgroundColor(0);
			break;
		case 1:
			goodPraiseArea.setVisibility(View.GONE);
			line2.setBackgroundColor(0);
			break;
		case 2:
			sosoPraiseArea.setVisibility(View.GONE);
			line3.setBackgroundColor(0);
			break;
		case 3:
			badPraiseArea.setVisibility(View.GONE);
			line4.setBackgroundColor(0);
			break;
		}
	}
	
	/**
	 * Reloads one user tab after a review is added, given the wPublicPraiseType value "2", "3" or
	 * "4". It routes the result by that type rather than by prePage, so the tab is refreshed even
	 * if it is not the one shown.
	 */
	private void updatePraiseInfo(String praiseType){
		
		final String type = praiseType;
		String reqUrl = CbbConfig.BASE_URL + "/getWPublicPraise";
		String condition = "?uId=" + CbbConfig.user.getUserId() + "&id=" + curCarId;
		condition += "&wPublicPraiseType=" + praiseType;
		// Always asks for the first page, with direction, maxId and minId all 0, and ignores the
		// tab's stored Page.
		condition += "&direction=0&maxId=0&minId=0";
		reqUrl += condition;
		sPrint(reqUrl);
		
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				
				// A response whose statusCode is not 1 sends no message, so no spinner or flag is
				// changed.
				if (response.optInt("statusCode", 0) == 1) {
					sPrint("[update praise info suc]");
					JSONObject data = response.optJSONObject("data");
					if(data != null){
						JSONObject pageInfo = data.optJSONObject("page");
						JSONArray judgeList = data.optJSONArray("publicPraiseDetilList");
						try {
							// For example, type "3" fills sosoPageObj and sosoData and posts
							// message 4. Any other string matches no branch and posts nothing.
							if(type.equals("2")){
								goodPageObj  = _mapper.readValue(pageInfo.toString(), Page.class);
								goodData = _mapper.readValue(judgeList.toString(), new TypeReference<List<Judgement>>(){});
								getPraiseBack.sendEmptyMessage(3);
							}
							else if(type.equals("3")){
								sosoPageObj  = _mapper.readValue(pageInfo.toString(), Page.class);
								sosoData = _mapper.readValue(judgeList.toString(), new TypeReference<List<Judgement>>(){});
								getPraiseBack.sendEmptyMessage(4);
							}
							else if(type.equals("4")){
								badPageObj   = _mapper.readValue(pageInfo.toString(), Page.class);
								badData = _mapper.readValue(judgeList.toString(), new TypeReference<List<Judgement>>(){});
								getPraiseBack.sendEmptyMessage(5);
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onError() {
				toast("网络连接失败");
				getPraiseBack.sendEmptyMessage(2);
			}
            
		};
		
		// Tagged "updatePraise", so the cancelAll("getPraise") calls on tab switch, refresh and
		// back key do not cancel it.
		HttpUtil.newJsonRequest(this, Request.Method.GET, reqUrl,new JSONObject(), onBack,"updatePraise");
		
	}
	
	/**
	 * On the first press of back, cancels pending tab fetches before the default handling. A held
	 * key with repeat count above 0 skips the cancel.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			CbbConfig.requestQueue.cancelAll("getPraise");
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//获取记录信息
	private void getPraiseInfo(int curPage){
		// Builds the URL for one tab and marks it in flight. For the official tab it is BASE_URL +
		// "/getGfPublicPraise?uId=<user>&sid=<car>". For a user tab, for example the good tab with
		// car 57 and direction 0, it is
		// "/getWPublicPraise?uId=<user>&id=57&wPublicPraiseType=2&direction=0&maxId=0&minId=0".
		String reqUrl = "";
		if(curPage == page_official){
			isgetofficial = true;
			reqUrl = CbbConfig.BASE_URL + "/getGfPublicPraise";
			reqUrl += "?uId=" + CbbConfig.user.getUserId() + "&sid=" + curCarId;
		}
		else{
			reqUrl = CbbConfig.BASE_URL + "/getWPublicPraise";
			// maxId and minId stay 0 for every request; only direction is taken from the tab's
			// Page object.
			int direction = 0;
			int maxId = 0;
			int minId = 0;
			String condition = "?uId=" + CbbConfig.user.getUserId() + "&id=" + curCarId;
			if(curPage == page_good){
				isgetgood = true;
				condition += "&wPublicPraiseType=2";
				direction = goodPageObj.getDirection();
			}
			else if(curPage == page_soso){
				isgetsoso = true;
				condition += "&wPublicPraiseType=3";
				direction = sosoPageObj.getDirection();
			}
			else if(curPage == page_bad){
				isgetbad = true;
				condition += "&wPublicPraiseType=4";
				direction = badPageObj.getDirection();
			}
			
			condition += "&direction=" + direction +"&maxId=" + maxId + "&minId=" + minId;
			reqUrl += condition;
			
		}
		sPrint("[getPraiseInfo]" + reqUrl);
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					sPrint("[get praiseData suc]");
					JSONObject data = response.optJSONObject("data");
					if(data != null){
						// The response is routed by prePage as it is when the response arrives,
						// not by the curPage it was requested for.
						if(prePage == page_official){
							JSONArray tempList = data.optJSONArray("gfPublicPraiseList");
							// A missing list and an empty list both lead to message 1, which shows
							// noPraiseTip.
							if(tempList == null){
								getPraiseBack.sendEmptyMessage(1);
							}
							else{
								// praiseData is reset to null before parsing, so a parse failure
								// leaves it null and the handler gets message 2 rather than 0.
								if(tempList.length() > 0){
									praiseData = null;
									try {
										praiseData = _mapper.readValue(tempList.toString(), new TypeReference<List<PraiseInfo>>(){});
									} catch (JsonParseException e) {
										e.printStackTrace();
									} catch (JsonMappingException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// Message 2 is sent instead when parsing threw.
									getPraiseBack.sendEmptyMessage(praiseData != null ? 0 : 2);
								}
								else{
									getPraiseBack.sendEmptyMessage(1);
								}
							}
							
						}
						else{
							// If "page" or "publicPraiseDetilList" is missing, toString on the
							// null value throws NullPointerException, which these catch clauses do
							// not handle.
							JSONObject pageInfo = data.optJSONObject("page");
							JSONArray judgeList = data.optJSONArray("publicPraiseDetilList");
							try {
								// Each branch replaces that tab's Page and list before posting the
								// tab's message. A parse exception is only printed and posts no
								// message.
								if(prePage == page_good){
									goodPageObj  = _mapper.readValue(pageInfo.toString(), Page.class);
									goodData = _mapper.readValue(judgeList.toString(), new TypeReference<List<Judgement>>(){});
									getPraiseBack.sendEmptyMessage(3);
								}
								else if(prePage == page_soso){
									sosoPageObj  = _mapper.readValue(pageInfo.toString(), Page.class);
									sosoData = _mapper.readValue(judgeList.toString(), new TypeReference<List<Judgement>>(){});
									getPraiseBack.sendEmptyMessage(4);
								}
								else if(prePage == page_bad){
									badPageObj   = _mapper.readValue(pageInfo.toString(), Page.class);
									badData = _mapper.readValue(judgeList.toString(), new TypeReference<List<Judgement>>(){});
									getPraiseBack.sendEmptyMessage(5);
								}
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				   
				}
				else{
					// Any statusCode other than 1 is handled like an empty official result
					// (message 1) on the official tab, and as a failed request (message 2) otherwise.
					getPraiseBack.sendEmptyMessage(prePage == page_official ? 1 : 2);
				}
				
			}

			@Override
			public void onError() {
				toast("网络连接失败");
				getPraiseBack.sendEmptyMessage(2);
			}
            
		};
		
		// The "getPraise" tag is what the cancelAll calls in onClick, onRefresh and onKeyDown use
		// to drop these requests.
		HttpUtil.newJsonRequest(this, Request.Method.GET, reqUrl,new JSONObject(), onBack,"getPraise");
	}
	
	/**
	 * Runs on the main thread. Message codes: 0 official entries, 1 no official entries, 3/4/5
	 * good/middling/bad list loaded, 2 a failed request, which stops every spinner and clears the
	 * in-flight flags.
	 */
	Handler getPraiseBack     = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Each success case marks its tab as loaded and clears its in-flight flag, so later
            // clicks on that tab do not fetch again.
            switch(msg.what){
            case 0:
            	getofficialback = true;
            	isgetofficial   = false;
            	officialLoading.setVisibility(View.GONE);
            	//为官方评分视图添加数据项
        		LayoutInflater li = getLayoutInflater();
                // praiseData cannot be null here, because message 0 is sent only after a
                // successful, non-null parse.
                for(PraiseInfo pi : praiseData){
            		View v = li.inflate(R.layout.praise_info_item, null);
            		TextView name = (TextView)v.findViewById(R.id.name);
            		TextView content = (TextView)v.findViewById(R.id.content);
            		// An entry whose name is "标题" is shown under the label "口碑"; other names are
            		// shown as they are.
            		name.setText(pi.getName().equals("标题")?"口碑":pi.getName());
            		content.setText(pi.getContent());
            		officialPraiseInfo.addView(v);
            	}
            	break;
            case 1:
            	getofficialback = true;
            	isgetofficial   = false;
            	officialLoading.setVisibility(View.GONE);
            	//官方评分信息为空的情况下，显示暂无口碑
            	officialPraiseInfo.addView(noPraiseTip);
            	break;
            case 2:
            	// Stops every list whose refresh is active, because a failure message does not say
            	// which request failed.
            	if(refreshGood){
            		refreshGood = false;
            		goodList.stopRefresh();
            	}
            	if(refreshSoso){
            		refreshSoso = false;
            		sosoList.stopRefresh();
            	}
            	if(refreshBad){
            		refreshBad = false;
            		badList.stopRefresh();
            	}
            	// Clearing all in-flight flags lets the next tab click send a fresh request.
            	isgetgood     = false;
            	isgetsoso     = false;
            	isgetbad      = false;
            	isgetofficial = false;
            	userLoading.setVisibility(View.GONE);
            	officialLoading.setVisibility(View.GONE);
            	break;
            case 3:
            	// stopRefresh runs only if this list was pulled; a load started by a tab click has
            	// refreshGood false.
            	if(refreshGood){
            		refreshGood = false;
					goodList.stopRefresh();
				}
            	getgoodback = true;
            	isgetgood   = false;
            	userLoading.setVisibility(View.GONE);
            	// A null or empty list shows goodPraiseTip and leaves the adapter with its earlier
            	// data.
            	if(goodData != null && goodData.size() > 0){
            		goodPraiseTip.setVisibility(View.GONE);
            		goodAdapter.setJudges(goodData);
            		goodAdapter.notifyDataSetInvalidated();
            		goodAdapter.notifyDataSetChanged();
            	}
            	else{
            		goodPraiseTip.setVisibility(View.VISIBLE);
            	}
            	break;
            case 4:
            	if(refreshSoso){
            		refreshSoso = false;
            		sosoList.stopRefresh();
				}
            	getsosoback = true;
            	isgetsoso   = false;
            	userLoading.setVisibility(View.GONE);
            	// Same handling as message 3, for the middling list.
            	if(sosoData != null && sosoData.size() > 0){
            		sosoPraiseTip.setVisibility(View.GONE);
            		sosoAdapter.setJudges(sosoData);
            		sosoAdapter.notifyDataSetInvalidated();
            		sosoAdapter.notifyDataSetChanged();
            	}
            	else{
            		sosoPraiseTip.setVisibility(View.VISIBLE);
            	}
            	break;
            case 5:
            	if(refreshBad){
            		refreshBad = false;
            		badList.stopRefresh();
				}
            	getbadback = true;
            	isgetbad   = false;
            	userLoading.setVisibility(View.GONE);
            	// Same handling as message 3, for the bad list.
            	if(badData != null && badData.size() > 0){
            		badPraiseTip.setVisibility(View.GONE);
            		badAdapter.setJudges(badData);
            		badAdapter.notifyDataSetInvalidated();
            		badAdapter.notifyDataSetChanged();
            	}
            	else{
            		badPraiseTip.setVisibility(View.VISIBLE);
            	}
            	break;
            }
        }
    };
	
    /**
     * Acts only on request code 31 with result code 32 and a non-null intent. Any exception, such
     * as missing extras, is printed and the tab is not reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (data != null && requestCode == 31 && resultCode == 32) {
    		try {
    			String type = data.getExtras().getString("praiseType");
    			// The returned "praiseType" string is passed as is, so it must be one of "2", "3"
    			// or "4" for a tab to reload.
    			updatePraiseInfo(type);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
	/**
	 * Marks the current list as refreshing and stops any other list's refresh header, so only one
	 * is active. It then cancels pending tab fetches and refetches the current tab.
	 */
	@Override
	public void onRefresh() {
		
		if(prePage == page_good){
			refreshGood = true;
			if(refreshSoso){
				refreshSoso = false;
				sosoList.stopRefresh();
			}
			if(refreshBad){
				badList.stopRefresh();
				refreshBad = false;
			}
		}
		if(prePage == page_soso){
			refreshSoso = true;
			if(refreshGood){
				goodList.stopRefresh();
				refreshGood = false;
			}
			if(refreshBad){
				badList.stopRefresh();
				refreshBad = false;
			}
		}
		if(prePage == page_bad){
			refreshBad  = true;
			if(refreshGood){
				goodList.stopRefresh();
				refreshGood = false;
			}
			if(refreshSoso){
				sosoList.stopRefresh();
				refreshSoso = false;
			}
		}
		sPrint("prePage:"+prePage+",start refresh");
		// Cancelling first means any in-flight fetch for another tab is dropped before the new
		// request goes out; this refresh reuses the same tag.
		CbbConfig.requestQueue.cancelAll("getPraise");
		getPraiseInfo(prePage);
	}

	/**
	 * Left empty because pull-to-load is turned off for all three lists in init.
	 */
	@Override
	public void onLoadMore() {
		
	}

	/**
	 * Left empty; tapping an item in the review lists does nothing here.
	 */
	@Override
	public void onClickItem(int position) {
		
	}

	  /**
	   * Reports the start of the "口碑详情" page view and the session resume to the Umeng analytics
	   * agent.
	   */
	  @Override
	  protected void onResume() {
	        super.onResume();
	        MobclickAgent.onPageStart("口碑详情");
	        MobclickAgent.onResume(this);
	    }
	    /**
	     * Pairs with onResume by ending the same named page view before pausing the session.
	     */
	    @Override
	    protected void onPause() {
	        super.onPause();
	        MobclickAgent.onPageEnd("口碑详情");
	        MobclickAgent.onPause(this);
	    }

}
