/*
 * Lets the user pick a province and then a city from the region lists held in CbbConfig, sends the
 * choice to the server as a user update, and hands it back to the calling screen with result code
 * 66. The three ListViews share one layout, and only one of them is visible at a time. goCities
 * and backToPreList swap that visibility with slide animations. The back button and the Back key
 * both read it to decide whether to step back one list or leave. curPro, curCit and curCou hold
 * the picks that modifyUserInfo sends and that its response handler copies into CbbConfig.userObj
 * and an AreaInfo.
 */
package com.pelvevia.android.ui.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.RegionAdapter;
import com.pelvevia.android.entity.AreaInfo;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChooseAreaActivity extends BaseActivity{

	private ListView proviceList = null;
	private ListView cityList = null;
	private ListView countyList = null;
	
	private RegionAdapter proadapter = null;
	private RegionAdapter ciadapter = null;
	private RegionAdapter coadapter = null;
	
	private List<Region> prolist = null;
	private List<Region> cilist = null;
	private List<Region> colist = null;
	
	private Region curPro = null;
	private Region curCit = null;
	private Region curCou = null;
	
	private Animation inFromRight = null;
    private Animation outToLeft = null;
    private Animation inFromLeft = null;
    private Animation outToRight = null;
	
    private Dialog mDialog = null;
    
    /**
     * Taken from the "level" extra and left at 0 when there are no extras. Only when it equals
     * searchBreakLaw (2) is the title view looked up and retitled, so every later setText on title
     * sits behind the same test.
     */
    private int level = 0;
    private int defaultLevel = 0;
    private int searchBreakLaw = 2;
    
    private TextView title = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.province_list);
		init();
	}
	
	private void init()
	{
		Bundle bd = this.getIntent().getExtras();
		if( bd != null )
		{
			// Bundle.getInt returns 0 when the key is missing, which keeps the default title.
			this.level = bd.getInt("level");
		}
		
		if( level == searchBreakLaw )
		{
			title = (TextView)findViewById(R.id.title);
			title.setText("选择省份");
		}
		
		inFromRight = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
        outToLeft = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
        inFromLeft = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
        outToRight = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
        // One progress dialog serves every request; onKeyDown uses isShowing to tell whether Back
        // should cancel a request in flight.
        mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
        
		// The three region lists are filled once at start (InitActivity). The province list is
		// shared with CbbConfig and not copied. The city and county lists belong to this screen and
		// are refilled in place from CbbConfig.cities and counties.
		prolist = CbbConfig.provinces;
		cilist = new ArrayList<Region>();
		colist = new ArrayList<Region>();
		
		proviceList = (ListView)findViewById(R.id.provinceList);
		// The adapter is built over prolist itself, so the click index below is also a position in
		// prolist.
		proadapter = new RegionAdapter(this, prolist);
		proviceList.setAdapter(proadapter);
		proviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				curPro = prolist.get(index);
				goCities(curPro.getRegionId());
			}
		});
		
		cityList = (ListView)findViewById(R.id.cityList);
		ciadapter = new RegionAdapter(this, cilist);
		cityList.setAdapter(ciadapter);
		// Picking a city saves the province and city through modifyUserInfo, which returns them.
		// goCounties and the county list are never reached from this listener.
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				curCit = cilist.get(index);
				// The chosen province and city are saved first; modifyUserInfo returns 66 with them.
				modifyUserInfo();
			}
		});
		
		countyList = (ListView)findViewById(R.id.countyList);
		coadapter = new RegionAdapter(this, colist);
		coadapter.setNeedPoint(false);
		countyList.setAdapter(coadapter);
		countyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// curCou is set only here, so a district id is sent and saved only after a county
				// was tapped.
				curCou = colist.get(index);
				modifyUserInfo();
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Checks the visible list: from cities it slides back to provinces, from counties
				// it slides back to cities, and only from provinces does it leave, returning 66
				// with a null bundle and no AreaInfo.
				if( cityList.getVisibility() == View.VISIBLE )
	    		{
					backToPreList("city");
	    		}
	    		else if( countyList.getVisibility() == View.VISIBLE )
	    		{
	    			backToPreList("county");
	    		}
				else if( proviceList.getVisibility() == View.VISIBLE )
	    		{
					ActivityUtil.goBackWithResult(ChooseAreaActivity.this, 66, null);
	    		}
			}
		});
	}
	
	/**
	 * Slides out the provinces and slides in the cities, then keeps only the cities whose parentId
	 * equals the province id. For example, province id "11" keeps every city with parentId "11".
	 */
	private void goCities(String parentid)
	{
		proviceList.setVisibility(View.GONE);
		
		if( level == searchBreakLaw )
		{
			title.setText("选择城市");
		}
		
		cityList.setVisibility(View.VISIBLE);
		
		proviceList.startAnimation(outToLeft);
        cityList.startAnimation(inFromRight);
        
        // Cleared in place because ciadapter was built over this same list instance; a new list
        // would leave the adapter showing the old cities.
        cilist.clear();
        for( Region r : CbbConfig.cities )
        {
        	if( r.getParentId().equals(parentid))
        	{
        		cilist.add(r);
        	}
        }
        ciadapter.setDataList(cilist);
        ciadapter.notifyDataSetInvalidated();
        ciadapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills colist the same way from CbbConfig.counties. If there are any, the county list slides
	 * in. If there are none, the province and city names are returned with 66 at once, and no
	 * server request is made.
	 */
	private void goCounties(String parentid)
	{
		colist.clear();
        for( Region r : CbbConfig.counties )
        {
        	if( r.getParentId().equals(parentid))
        	{
        		colist.add(r);
        	}
        }
        
        if( colist.size() > 0)
        {
        	cityList.setVisibility(View.GONE);
        	countyList.setVisibility(View.VISIBLE);
        	cityList.startAnimation(outToLeft);
        	countyList.startAnimation(inFromRight);
        	
        	coadapter.setDataList(colist);
        	coadapter.notifyDataSetInvalidated();
        	coadapter.notifyDataSetChanged();
        }
        else
        {
        	sPrint("no more counties");
        	Bundle bd = new Bundle();
			AreaInfo ai = new AreaInfo();
			ai.setProvince(curPro.getName());
			ai.setCity(curCit.getName());
			bd.putSerializable("areaInfo", ai);
			ActivityUtil.goBackWithResult(ChooseAreaActivity.this, 66, bd);
        }
	}
	
	/**
	 * "city" returns to provinces; "county" also clears curCou, so a stale district id is not sent
	 * with a later city pick.
	 */
	private void backToPreList(String cur)
	{
		if( cur.equals("city"))
		{
			cityList.setVisibility(View.GONE);
			proviceList.setVisibility(View.VISIBLE);
			cityList.startAnimation(outToRight);
        	proviceList.startAnimation(inFromLeft);
		}
		else if( cur.equals("county") )
		{
			curCou = null;
			countyList.setVisibility(View.GONE);
			cityList.setVisibility(View.VISIBLE);
			countyList.startAnimation(outToRight);
        	cityList.startAnimation(inFromLeft);
		}
	}
	
	/**
	 * 拦截Back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 覆写该函数屏蔽系统返回键
		// Acts only on the first event of a held key. Returning true consumes it, so the system
		// does not finish the activity on its own.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if( mDialog.isShowing() )
			{
				mDialog.dismiss();
				// The tag matches the one set in modifyUserInfo. A cancelled Volley request
				// delivers to neither listener, so the screen stays on the current list.
				CbbConfig.requestQueue.cancelAll("modifyArea");
			}
			else
			{
				if( cityList.getVisibility() == View.VISIBLE )
				{
					backToPreList("city");
	    		}
	    		else if( countyList.getVisibility() == View.VISIBLE )
	    		{
	    			backToPreList("county");
	    		}
				else if( proviceList.getVisibility() == View.VISIBLE )
	    		{
					ActivityUtil.goBackWithResult(ChooseAreaActivity.this, 66, null);
	    		}
			}
			
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**http请求后台，修改个人信息*/
    private void modifyUserInfo()
    {
    	// The queue is created lazily and stored in CbbConfig, so later screens reuse it.
    	if( CbbConfig.requestQueue == null )
    	{
    		CbbConfig.requestQueue = Volley.newRequestQueue(this);
    	}
    	
    	JSONObject head = new JSONObject();
        JSONObject user = new JSONObject();
        try {
			head.put("commandCode", "user_update_info");
			head.put("serialNo", "261176198");
			head.put("dfp", "1219nh121android");
			head.put("deviceType", 3);
			user.put("userId", CbbConfig.user.getUserId());
			// Region ids are strings and are parsed to int. A non-numeric id throws inside the
			// try, and the request still goes out with only the fields put so far.
			int provinceId = Integer.parseInt(curPro.getRegionId());
			user.put("provinceId", provinceId);
			int cityId = Integer.parseInt(curCit.getRegionId());
			user.put("cityId", cityId);
			if( curCou != null )
			{
				int districtId = Integer.parseInt(curCou.getRegionId());
				user.put("districtId", districtId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Both objects travel in the query string as raw JSON text; the POST body is an empty JSON
        // object.
        String requestUrl = CbbConfig.O_BaseUrl + "?messageHead=" + head.toString() + "&parameter=" + user.toString();
        sPrint("##requestUrl:" + requestUrl);
        
       	JsonObjectRequest modifyArea = new JsonObjectRequest(Method.POST, requestUrl, new JSONObject(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sPrint("modify area back:" + response.toString());
				mDialog.dismiss();
				// statusCode defaults to 0 and only 1 counts as success. Any other status just
				// closes the dialog and leaves the user on the city list.
				JSONObject result = response.optJSONObject("result");
				int status = result.optInt("statusCode",0);
				if( status == 1 )
				{
					Bundle bd = new Bundle();
					try {
						// Ids are stored here as their original strings, although they were sent
						// as ints.
						CbbConfig.userObj.put("provinceId", curPro.getRegionId());
						CbbConfig.userObj.put("cityId", curCit.getRegionId());
						
						AreaInfo ai = new AreaInfo();
						ai.setProvince(curPro.getName());
						ai.setCity(curCit.getName());
						if( curCou != null )
						{
							ai.setCounty(curCou.getName());
							CbbConfig.userObj.put("districtId", curCou.getRegionId());
						}
						
						bd.putSerializable("areaInfo", ai);
						// Persists userObj only after the new ids, and the district when present,
						// have been put.
						CbbConfig.saveUserInfo(preferencesManager);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even if the try above threw, in which case the bundle may lack
					// areaInfo.
					ActivityUtil.goBackWithResult(ChooseAreaActivity.this, 66, bd);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError ve) {
				// On a network failure the dialog closes and the current list stays, so the user
				// can pick again.
				mDialog.dismiss();
				toast("网络链接失败，请稍后重试");
				sPrint("modify userinfo err:" + ve.toString());
			}
		})
		{

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                
                return Utility.setCookie();
            }
        };
        // The shared retry policy from CbbConstants decides timeouts and retries before the error
        // listener fires.
        modifyArea.setRetryPolicy(CbbConstants.retryPolicy);
        modifyArea.setTag("modifyArea");
        mDialog.show();
        CbbConfig.requestQueue.add(modifyArea);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Page start and end are paired with onPause under the same page name for the analytics
    	// library.
    	MobclickAgent.onPageStart("选择地区");
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("选择地区");
    	MobclickAgent.onPause(this);
    }
}
