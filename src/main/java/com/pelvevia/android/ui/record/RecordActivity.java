/*
 * Shows a paged list of records for one user, filterable by record type and sortable in two
 * directions. The user id comes from an intent extra, and a URI query parameter overrides it.
 * getListdata posts a JSON page request. Its callback appends each record as a raw JSON string to
 * listData, fills the type grid on the first page, and replaces the page cursor with the server's.
 * The fields isRefresh, page, nowTypeId and sort decide whether the next request restarts or
 * continues. Results returned by child activities edit listData in place at nowPosition.
 */
package com.pelvevia.android.ui.record;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.RecordAdapter;
import com.pelvevia.android.adapter.RecordAdapter.MyRecordListClick;
import com.pelvevia.android.adapter.RecordTypeAdapter;
import com.pelvevia.android.entity.Page;
import com.pelvevia.android.entity.RecordType;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.RotateAnimation;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.pelvevia.android.utils.view.CbbListView.IXListViewListener;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.FloatingActionButton;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends BaseActivity implements OnClickListener, MyRecordListClick, IXListViewListener{

	/**
	 * Application context, handed to both adapters.
	 */
	private Context context;
	
	/**
	 * Each record is kept as its raw JSON string; the adapter, the detail intents and
	 * onActivityResult all read or replace entries of this same list.
	 */
	private List<String> listData;
    private CbbListView listView;
    private RecordAdapter recordAdapter;
	private RelativeLayout menuLayout = null;
	private Animation slideIn          = null;
    private Animation slideOut         = null;
    private TextView sortDao,sortZheng;
    private ImageView titleTextIcon;
    private GridView gridView;
    private TextView titleText;
    /**
     * Type names shown in the grid, in the same index order as recordTypeList, which the grid
     * click handler depends on.
     */
    private List<String> typeList;
    private RecordTypeAdapter typeAdapter;
    /**
     * Cursor returned by the last response; while null, the next getListdata call takes the reset
     * path.
     */
    private Page page;
    /**
     * True makes getListdata restart from the first page; false continues from the current cursor
     * (load more).
     */
    private boolean isRefresh =false;
    private long userId;
    /**
     * Type id 0 requests records of every type; it is kept together with nowTypeText, whose
     * default is the title shown for the unfiltered list.
     */
    private long nowTypeId = 0;
    private String  nowTypeText="全部";
    private AlphaAnimation mHideAnimation,mShowAnimation = null;
    /**
     * Sent as the page direction: record_sortDao sets 1 and record_sortZheng sets 0; it persists
     * across refreshes.
     */
    private int sort=1;
    /**
     * Raw JSON of the type list from the first page, forwarded to the post and detail activities.
     */
    private String typeString;
    /**
     * Index of the last clicked record; onActivityResult uses it to patch or remove that entry.
     */
    private int nowPosition;
    private List<Map<String, String>> dialogList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        // Defaults to 0 without the extra. A query value such as " 42 " is trimmed and parsed to
        // 42; an unparsable value leaves the extra's id in place.
        userId =  getIntent().getLongExtra("userId", 0);
        Uri intentUri  = getIntent().getData();
        if (intentUri != null) {
        	String uriUserId = intentUri.getQueryParameter("userId");
        	if (uriUserId != null) {
        		try {
        			userId = Long.parseLong(uriUserId.trim());
        		} catch (NumberFormatException e) {
        			e.printStackTrace();
        		}
        	}
        }
        context = getApplicationContext();
        // Runs after userId is resolved, because the action bar shows the write button only when
        // userId matches the logged-in user.
        initActionBar();
        initView();
        nowTypeId = 0;
        // page is still null here, so this first call creates the lists, binds the adapters and
        // builds a fresh cursor.
        listView.showLoadingView();
        getListdata();
        
    }
    /**
     * 初始化布局
     */
    private void initView()
    {
    	gridView = (GridView) findViewById(R.id.record_grid);
		listView = (CbbListView) findViewById(R.id.record_list);
		findViewById(R.id.record_sortView);
		sortDao = (TextView) findViewById(R.id.record_sortDao);
		sortZheng = (TextView) findViewById(R.id.record_sortZheng);
		sortDao.setOnClickListener(this);
		sortZheng.setOnClickListener(this);
		listView.setXListViewListener(this);
 		// Load more stays off until a response brings a full page of 10 records.
 		listView.setPullLoadEnable(false);
 		listView.setPullRefreshEnable(true);

 	    listView.initEmptyView(this);
 	    listView.setEmptyOnClickListener(this);
    	
		menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
    	// Alpha 50 out of 255 gives a translucent backdrop behind the type grid.
    	menuLayout.getBackground().setAlpha(50);
    	// Tapping the backdrop closes the grid without changing the current filter.
    	menuLayout.setOnClickListener(this);
    	
    	FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.button_floating_action);
        floatingActionButton.attachToListView(listView);
        floatingActionButton.setOnClickListener(this);
    	
    	//创建动画
  		slideIn = AnimationUtils.loadAnimation(this, R.anim.push_top_out);	
  		// The backdrop is hidden only when the grid's closing animation ends, so it stays visible
  		// while the grid slides away.
  		slideIn.setAnimationListener(new AnimationListener() {
  			public void onAnimationEnd(Animation animation) {
  				menuLayout.setVisibility(View.GONE);	
  			}
  			public void onAnimationRepeat(Animation animation) {
  			}
  			public void onAnimationStart(Animation animation) {
  			}			
  		});
  		slideOut = AnimationUtils.loadAnimation(this, R.anim.push_top_in);	
    }
    
    /**
     * 设置listView显示
     */
    private void showBBS()
    {
    	// Called once, when listData is first created, so the adapters stay bound to these same
    	// list objects; later loads clear and refill them and only need notifyDataSetChanged.
    	recordAdapter =new RecordAdapter(context, listData);
    	recordAdapter.setRecordListClick(this);
    	listView.setAdapter(recordAdapter);
    	if(typeAdapter==null)
    	{
    		typeAdapter = new RecordTypeAdapter(context,typeList);
        	gridView.setAdapter(typeAdapter); 
        	gridView.setOnItemClickListener(new OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
    				typeAdapter.setChoices(position);
    				typeAdapter.notifyDataSetChanged();
    				// The position indexes recordTypeList, which is valid because typeList was
    				// built by iterating recordTypeList in order.
    				nowTypeId =recordTypeList.get(position).getRecordTypeId();
    				nowTypeText= recordTypeList.get(position).getTypeName();
    	    		gridView.setVisibility(View.GONE);
    	    		gridView.startAnimation(slideIn);
    	    		showTitleAnimation(false);
    	    		titleText.setText(recordTypeList.get(position).getTypeName());
    	    		// A new type filter restarts paging from the first page.
    	    		isRefresh = true;
    	    		getListdata();
    			}
    		});
    	}
    }
    
    private List<RecordType> recordTypeList;
    /**
     * 加载数据。
     */
    private void getListdata()
    {
		// Reset path: taken on the first load or any refresh; a load more skips it and reuses the
		// cursor.
		if(page==null||isRefresh){
			// Offline, the fault view is shown and no request is sent; page is left as it was.
			if(!netWorkStates){					
				listView.showFaultView();
				return;
			}
			// Clearing instead of reallocating keeps the lists the adapters already hold.
			if(listData==null){
				listData = new ArrayList<String>();
				typeList = new ArrayList<String>();
				recordTypeList =new ArrayList<RecordType>();
				showBBS();
			}else
			{
				listData.clear();
				typeList.clear();
				recordTypeList.clear();
			}

			// A cursor with both ids 0 marks the first page, which onSuccess uses to decide
			// whether to load the type list.
			page =new Page();
			page.setDirection(sort);
			page.setMaxId(0);
			page.setMinId(0);
			// Pending list requests are dropped so a stale response cannot append into the
			// just-cleared lists.
			CbbConfig.requestQueue.cancelAll("getRecord");
		}
		String reqUrl = CbbConfig.BASE_URL + "/record/list";
		JSONObject param = new JSONObject();
		 JSONObject jsonPage = new JSONObject();
		try {
			jsonPage.put("direction", page.getDirection());
			jsonPage.put("maxId", page.getMaxId());
			jsonPage.put("minId", page.getMinId());
			param.put("page", jsonPage);
			// The page size of 10 matches the count < 10 end-of-list check in onSuccess.
			param.put("limit", 10);
			param.put("recordTypeId", nowTypeId);
			param.put("userId", userId);
			// doUserId is sent only when a user is logged in.
			if(CbbConfig.user!=null){
				param.put("doUserId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(reqUrl);
		sPrint(param.toString());
		RequestBack onBack = new RequestBack(){

			@Override
			public void onSuccess(JSONObject data) {
				// Only status 1 counts as success; a missing status defaults to 0 and takes the
				// error branch.
				int statusCode = data.optInt("statusCode", 0);
				if(statusCode==1)
				{
					try{
						JSONObject object=data.optJSONObject("data");
			    		JSONArray array = object.optJSONArray("recordVoList");
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {

								listData.add(array.optString(i));
							}
						}
						// Only on the first page is the type list replaced; the grid handler reads
						// the field, so it sees the new list Jackson returns.
						if(page.getMaxId()==0&&page.getMinId()==0){
							JSONArray typeJsonArray = object.optJSONArray("recordTypeList");
							typeString =typeJsonArray.toString();
							recordTypeList = _mapper.readValue(typeJsonArray.toString() ,new TypeReference<List<RecordType>>() {});
				    		for (RecordType type : recordTypeList)
				    		{
				    			typeList.add(type.getTypeName());
				    		}
						}
						
						JSONObject jsonPageObject = object.optJSONObject("page");
						int count =0;
						if(array!=null){
							count = array.length();
						}
						
			    		// Fewer than 10 records means no further pages. This runs before page is
			    		// replaced below, so it tests the request just sent. Example: a load more
			    		// returning 7 records disables pull-load and shows the done marker; a
			    		// first page of 7 only disables it.
			    		if (count < 10) {
							listView.setPullLoadEnable(false);
							if (page.getMinId() != 0 || page.getMaxId() != 0) {
								listView.setLoadMoreDone();
							}
						} else {
							listView.setPullLoadEnable(true);
							listView.stopLoadMore();// 停止加载更多
						}
						// The server's cursor replaces the local one; the next load more sends its
						// direction, maxId and minId.
						page= _mapper.readValue(jsonPageObject.toString(), Page.class);
						
						typeAdapter.notifyDataSetChanged();
			    		recordAdapter.notifyDataSetChanged();
			    		listView.stopRefresh();// 停止刷新
			    		listView.setRefreshTime(Utility.getStringDate());// 刷新
	 			     }catch (Exception e)
					 {
			    	 }
					// Sits outside the try, so the loading animation stops even when parsing
					// throws.
					listView.stopLoadingView();// 停止加载动画
					}else
					{
						String errorDesp = data.optString("errorDesp","");
						// errorDesp不为空，代表服务器返回的信息，不为空直接显示
						if (!TextUtils.isEmpty(errorDesp.trim())) {
							toast(errorDesp);
							listView.stopLoadingView();
						} else {
							// With no server message, a failed refresh shows the full server-fault
							// view, while a failed load more only marks the footer.
							if(isRefresh){
								listView.showServerFaultView();
							}else{
								listView.setLoadMoreFault();// 停止加载更多
							}
						}
					}
			}
			@Override
			public void onError(VolleyError ve) {
			
				// A network response means the server answered with an error status; without one,
				// the request failed before any reply.
				if (ve.networkResponse != null) {
		 	    	listView.showServerFaultView();// 系统故障
				} else {
					if(isRefresh){
						listView.showFaultView();// 网络故障
					}else {
			        	listView.setLoadMoreFault();// 停止加载更多
					}
				}											
			}		
		};
 	    // The "getRecord" tag is what the reset path and cancleRequest cancel by.
 	    HttpUtil.newJsonRequest(RecordActivity.this,Request.Method.POST,reqUrl ,param,onBack, "getRecord");
    }
  
    /**
     * 初始化自定义actionBar
     */
    private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);

		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.VISIBLE);
		TextView titleTexts = (TextView) mainActionBarView
				.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.GONE);
		ImageView imageView = (ImageView) mainActionBarView
				.findViewById(R.id.title_menu1);
		imageView.setImageResource(R.drawable.record_write_btn);
		// The write button is shown only when the logged-in user is viewing their own records.
		if(CbbConfig.user!=null&&CbbConfig.user.getUserId()==userId){
			mainActionBarView.findViewById(R.id.title_menu1).setVisibility(
					View.VISIBLE);
		}else
		{
			mainActionBarView.findViewById(R.id.title_menu1).setVisibility(
					View.GONE);
		}	

		mainActionBarView.findViewById(R.id.title_menu1).setOnClickListener(this);
		titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("全部");
		// The title button toggles the type grid open and closed.
		mainActionBarView.findViewById(R.id.title_textBtn).setOnClickListener(this);
		titleTextIcon = (ImageView) mainActionBarView.findViewById(R.id.tile_textIcon);
		titleTextIcon.setVisibility(View.VISIBLE);

	}


    //设置出现时的动画
  	private void setShowAnimation(View view, int duration) {
  		setShowAnimation(view, duration, null);
  	}
  	private void setShowAnimation(View view, int duration,
  			AnimationListener animationListener) {
  		// A null view or a negative duration is ignored.
  		if (view == null || duration < 0)
  			return;
  		if (mShowAnimation != null)
  			mShowAnimation.cancel();
  		// Any running fade-in is cancelled and a new one built; fillAfter keeps the view at full
  		// opacity once it ends.
  		mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
  		mShowAnimation.setDuration(duration);
  		mShowAnimation.setFillAfter(true);
  		if (animationListener != null)
  			mHideAnimation.setAnimationListener(animationListener);
  		view.startAnimation(mShowAnimation);
  	}
    
  	//设置消失时的动画
  	private void setHideAnimation(View view, int duration) {
  		setHideAnimation(view, duration, null);
  	}
  	private void setHideAnimation(View view, int duration,
  			AnimationListener animationListener) {
  		if (view == null || duration < 0)
  			return;
  		if (mHideAnimation != null) 
  			mHideAnimation.cancel();
  		// Builds a fresh fade-out each call; fillAfter leaves the view transparent after it ends.
  		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
  		mHideAnimation.setDuration(duration);
  		mHideAnimation.setFillAfter(true);
  		if (animationListener != null)
  			mHideAnimation.setAnimationListener(animationListener);
  		view.startAnimation(mHideAnimation);
  	}
  	
    @Override
    protected void onResume() {
        super.onResume();
        // Page analytics tracking started here is closed in onPause.
        MobclickAgent.onPageStart("日记页面");
        MobclickAgent.onResume(this);
    }
  	
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("日记页面"); 
        MobclickAgent.onPause(this);
    }
  	
    /**
     * 显示GridView
     */
    private void showGridView()
    {
    	// The title shows the all-types label whether the grid opens or closes. Closing through
    	// this button also resets the filter to all types and reloads; opening shows the grid and
    	// the backdrop.
    	titleText.setText("全部");
    	if (gridView.getVisibility() == View.VISIBLE) {
    		gridView.setVisibility(View.GONE);
    		gridView.startAnimation(slideIn);
    		nowTypeId =0;
    		nowTypeText="全部";
    		typeAdapter.setChoices(-1);
    		typeAdapter.notifyDataSetChanged();
    		showTitleAnimation(false);
    		isRefresh = true;
    		getListdata();
    	}else
    	{
    		gridView.setVisibility(View.VISIBLE);
    		menuLayout.setVisibility(View.VISIBLE);
    		gridView.startAnimation(slideOut);
    		showTitleAnimation(true);
    	}

    }
    /**
     * 
     * 标题展开动画
     * @param show
     */
    private void  showTitleAnimation(boolean show)
    {
        // Rotates the title arrow around its own center; the flag picks the direction and
        // fillAfter keeps the final angle.
        float centerX = titleTextIcon.getWidth()/2.0f;
        float centerY = titleTextIcon.getHeight()/2.0f; 
        RotateAnimation rotateAnim = null;  
    	if(show)
       {
			rotateAnim = new RotateAnimation(centerX, centerY, true) ;  
       }else{
    	   rotateAnim = new RotateAnimation(centerX, centerY, false) ;   
       }
       rotateAnim.setFillAfter(true);  
       titleTextIcon.startAnimation(rotateAnim);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Closing by the backdrop restores the current type's name as the title and does not
        // reload.
        case R.id.menuLayout:
	    		gridView.setVisibility(View.GONE);
	    		gridView.startAnimation(slideIn);
	    		titleText.setText(nowTypeText);
	    		showTitleAnimation(false);
            break;
        case R.id.title_menu1://发布日记
        	Intent intent = new Intent();
			intent.setClass(RecordActivity.this, RecordPostActivity.class);
			intent.putExtra("type", typeString);
			// The post screen receives the type list JSON under request code 3.
			startActivityForResult(intent, 3);
            break;
        case R.id.record_sortDao:
        	sortDao.setTextColor(getResources().getColor(R.color.green));
        	sortZheng.setTextColor(getResources().getColor(R.color.grey_CCCC99));
        	// Changing the sort order reloads from the first page.
        	sort=1;
			isRefresh = true;
    	    getListdata();
        	break;
        case R.id.record_sortZheng:
        	sortZheng.setTextColor(getResources().getColor(R.color.green));
        	sortDao.setTextColor(getResources().getColor(R.color.grey_CCCC99));
        	sort=0;
			isRefresh = true;
    	    getListdata();
            break;
        case R.id.button_floating_action:
        	// Scrolls the list back to its first row.
        	listView.setSelection(0);
            break;
        case R.id.title_textBtn:
        	showGridView();
        	break;
        default:
            break;
        }
    }
	/**
	 * 记录列表点击事件
	 */
	@Override
	public void recordClick(int position,View view) {
		// Stored so onActivityResult can find the record this result refers to.
		nowPosition =position;
    	switch (view.getId()) {
        case R.id.record_item_pic:
        	Intent intent = new Intent();
	        intent.setClass(RecordActivity.this, RecordDetailActivity.class);
	        // The picture opens the detail screen with the record's full JSON string (request code
	        // 1).
	        intent.putExtra("record", listData.get(position));
	        intent.putExtra("type", typeString);
	        startActivityForResult(intent, 1);
            break;
        case R.id.record_item_contentView:
        	Intent intent2= new Intent();
        	intent2.setClass(RecordActivity.this,RecordReplyDetailActivity.class);
        	try {
        		// The content area opens the reply screen with only the recordId, which optLong
        		// returns as 0 if absent; if the JSON fails to parse, the screen still opens
        		// without that extra.
        		JSONObject jb =new JSONObject(listData.get(position));
        		intent2.putExtra("recordId",jb.optLong("recordId") );
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        startActivityForResult(intent2, 2);
            break;
        default:
            break;
        }
	}
	/**
	 * 长按事件
	 */
	@Override
	public void recordOnLongClick( View view) {
		    // Builds a two-entry dialog menu; choosing the copy entry is detected by its text.
		    dialogList = new ArrayList<Map<String, String>>();
	        Map<String, String> map = new HashMap<String,String>();
	        map.put("text", "复制文字");
	        dialogList.add(map);
	        map = new HashMap<String,String>();
	        map.put("text", "取消");
	        dialogList.add(map);
			new CustomDialog.Builder(RecordActivity.this)
				.setList(dialogList)
				.setItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,int itemPosition, long id) {
						if(dialogList.get(itemPosition).get("text").equals("复制文字"))
		    			{
		    				  // Copies the text of the long-pressed view, which is cast to
		    				  // TextView, to the clipboard.
		    				  ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		    				  TextView textView =(TextView)view;
		    		          cmb.setText(textView.getText().toString());
		    		          toast("复制成功");
		    			}		
					}
				})
				.create().show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode, not requestCode: 1 reloads, 2 records a praise, 3 removes the
		// entry, 4 replaces it with the returned "record" extra; other codes are ignored.
		switch(resultCode)
		{
		//刷新
		case 1:
			isRefresh = true;
    	    getListdata();
			break;
		//点赞
		case 2:
			JSONObject jsonObject = recordAdapter.getItem(nowPosition);
			// Praise is applied locally. Example: praiseCount 4 becomes 5, praise is set true, and
			// the updated JSON string replaces the entry at nowPosition.
			int good= jsonObject.optInt("praiseCount");
			try {
				jsonObject.put("praiseCount", good+1);
				jsonObject.put("praise", true);
				listData.remove(nowPosition);
				listData.add(nowPosition, jsonObject.toString());
				recordAdapter.setDataList(listData);
			    recordAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		//删除
		case 3:
			listData.remove(nowPosition);
			recordAdapter.setDataList(listData);
		    recordAdapter.notifyDataSetChanged();
			break;
		//更新
		case 4:
			listData.remove(nowPosition);
			listData.add(nowPosition, data.getStringExtra("record"));
			recordAdapter.setDataList(listData);
		    recordAdapter.notifyDataSetChanged();
			break;
		}

	}
	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from the first page.
		isRefresh = true;
	    getListdata();
	}
	@Override
	public void onLoadMore() {
		// Load more keeps the cursor from the last response.
		isRefresh = false;
	    getListdata();
	}
	@Override
	public void onEmptyClick() {
		// Tapping the empty view retries only while the network is available.
		if(netWorkStates)
		{
			listView.showLoadingView();
			isRefresh = true;
			getListdata();
		}
	}
	@Override
	public void cancleRequest() {
		// Cancels every pending list request tagged "getRecord".
		CbbConfig.requestQueue.cancelAll("getRecord");		
	}
	
	@Override
	public void onClickItem(int position) {
		
	}




}
