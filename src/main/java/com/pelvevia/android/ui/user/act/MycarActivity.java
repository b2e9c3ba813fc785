/*
 * Lets the signed-in user view and save one car record (plate, frame number, engine number and
 * city) on a server. The city is picked from a two-level region list or guessed from a network
 * location fix. onCreate wires the views and sets a default city, then getMyCar fetches the saved
 * car. Whichever way that request ends, initCity loads top-level regions from the local database
 * into the shared CbbConfig.regionListData cache and fills the plate-prefix spinner and the list.
 * It then either fills the form from the saved car or starts a one-shot location request.
 * regionParentId is the cache key of the list on screen, and it is also the province whose prefix
 * the spinner selects.
 */
package com.pelvevia.android.ui.user.act;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.UserCar;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.view.CleanableEditText;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的爱车类
 */
public class MycarActivity extends BaseActivity implements AMapLocationListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * City the car is registered in; its id is sent as cityId on save, and onItemClick overwrites
     * its name and id in place.
     */
    private Region region;
    /**
     * Key into CbbConfig.regionListData for the rows MyAdapter shows; "0" means the top-level
     * list, and any other value is a province id that setCityNo matches in the spinner.
     */
    private String regionParentId="0"; //当前列表的上级区id,起始区编号为0
    private UserCar userCar; 
    /**
     * Set true only when the server returned a car that parsed; it decides whether initCity fills
     * the form or starts location.
     */
    private boolean isSave=false;  //是否已经保存过我的爱车，默认未保存
	private LocationManagerProxy mLocationManagerProxy;//定位
	private CleanableEditText myNumber;// 车牌号后面部分
	private CleanableEditText myChassis;//车架号
	private CleanableEditText myEngine;	// 发动机号
	private Spinner myplate;
	private TextView myCity;
	private LinearLayout cityBtn;
	private ListView cityListView;
	/**
	 * Plate prefixes in the same order as the top-level region list, so spinner index i matches
	 * regionListData.get("0").get(i).
	 */
	private Object[] cityNo; // 从数据库里读取
    /**
     * 我的爱车首页类
     * @return  MycarActivity
     */
	public static MycarActivity newInstance(){
		// Built with the plain constructor, so this call runs no lifecycle method such as
		// onCreate.
		MycarActivity mycarActivity=new MycarActivity();
		return mycarActivity;
	}
	
	
	/**
	 * initView must run before getMyCar, because the request callbacks write into the views; the
	 * default city keeps region non-null if location later fails.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_mycar);
		initView();
		region=new Region();
		region.setName("成都");
		region.setRegionId("4101");
		regionParentId="0";
		// 获取车辆数据
		getMyCar(); //获取我的爱车
	}
	

	/**
	 * 初始化控件
	 */
	private void initView(){
		
		myNumber=((CleanableEditText)findViewById(R.id.mycar_number));
		myChassis=((CleanableEditText)findViewById(R.id.mycar_chassis));
		myEngine=((CleanableEditText)findViewById(R.id.mycar_engine));
		
		myCity=(((TextView)findViewById(R.id.mycar_cityNo)));
		myplate=(((Spinner)findViewById(R.id.mycar_plate)));
	    cityListView=(ListView)findViewById(R.id.mycar_cityList);
	    
	    cityListView.setOnItemClickListener(this);
	    findViewById(R.id.mycar_cityBtn).setOnClickListener(this);
	    ((TextView)findViewById(R.id.mycar_cityNo)).setOnClickListener(this);
		
		intActionBar();
	}
	
	/**
	 * 初始化actionbar
	 */
	public void intActionBar(){
	    getSupportActionBar().setDisplayShowCustomEnabled(true);  
	    getSupportActionBar().setDisplayShowTitleEnabled(false);  
		getSupportActionBar().setDisplayShowHomeEnabled(false);		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
        View abv = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);  
        getSupportActionBar().setCustomView(abv); 
        abv.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
        ((TextView)abv.findViewById(R.id.title_text)).setText("我的爱车");
        TextView titleTexts=(TextView)abv.findViewById(R.id.title_textsRight1);
        titleTexts.setVisibility(View.VISIBLE);
        titleTexts.setText("保存");
        titleTexts.setOnClickListener(this);    
        
        abv.findViewById(R.id.home_messageTip).setVisibility(View.GONE);  
	}
	
	
	
	
	private void intCityListView(){
		getCityNo(); //获取省份编号数据
		adapter=new MyAdapter();
		cityListView.setAdapter(adapter);		
		ArrayAdapter<Object> adapters=new ArrayAdapter<Object>(this,android.R.layout.simple_spinner_dropdown_item,this.cityNo);
		myplate.setAdapter(adapters);
		setCityNo();
		mDialog.dismiss();
		// Location is stopped once a fix arrives in onLocationChanged, or when the screen is
		// destroyed.
	}
	/**
	 * 获取当前用户的我的爱车信息
	 */
	private void getMyCar() {
		mDialog.show();
		// The user id is taken from CbbConfig.user, so a user must be set before this screen
		// opens.
		String reqUrl = CbbConfig.BASE_URL+"/userCar/"+CbbConfig.user.getUserId();
		JSONObject param = new JSONObject();
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				// A missing statusCode defaults to 0 and takes the error branch, like any value
				// other than 1.
				int statusCode = response.optInt("statusCode",0);
				if (statusCode == 1) {
					JSONObject dataObj = response.optJSONObject("data");
					JSONObject UserCarObj = dataObj.optJSONObject("userCar");
					if (UserCarObj != null) {
						String jsonStr = UserCarObj.toString();
						try {
							// If parsing fails, userCar stays null and isSave is left false.
							userCar = _mapper.readValue(jsonStr, UserCar.class);//获取用户爱车信息
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A data object without userCar skips this line, so isSave keeps its
						// previous value.
						isSave=userCar!=null;
					}
				} else {   //返回错误
				    isSave=false;
					String errorMsg = response.optString("errorDesp","");
					if (!TextUtils.isEmpty(errorMsg.trim())) {
						toast(errorMsg);
					} else {
						toast("网络错误");
					}
				}
	            // initCity runs after both outcomes, so the region list and spinner are built even
	            // when no car could be fetched.
	            mDialog.dismiss(); 
	            initCity(); //获取城市列表
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
				isSave=false;
			    initCity();
			}
		};
		HttpUtil.newJsonRequest(this, Method.GET, reqUrl, param, onBack, "GetMyCar");
	} 
	/**
	 * 保存我的爱车
	 */
	private void saveMycar(){
		// All three text fields, the city id and the spinner prefix must be non-empty, or nothing
		// is sent.
		if(TextUtils.isEmpty(myNumber.getText().toString())
				|| TextUtils.isEmpty(myChassis.getText().toString())
				|| TextUtils.isEmpty(myEngine.getText().toString())
				|| TextUtils.isEmpty(region.getRegionId())
				|| TextUtils.isEmpty(myplate.getSelectedItem().toString())	
				){
			toast("请填写所有信息");
		}else{
			if (userCar == null) {
				userCar = new UserCar();
			}
			userCar.setUserId(CbbConfig.user.getUserId());
			// The stored plate is the prefix followed by the typed part; a one-character prefix P
			// with A12345 gives PA12345, which initCity later splits again with substring(1).
			userCar.setCarNum(myplate.getSelectedItem().toString()+myNumber.getText().toString());  //本身汽车车牌号加上省份编号
			userCar.setEngineNum(myEngine.getText().toString());
			userCar.setFrameNum(myChassis.getText().toString());
			userCar.setCityId(region.getRegionId());  //获取所选城市的Id
			
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL+"/userCar/save";
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userCar.getUserId());
				// When getCarId() returns 0 no carId key is sent; a car loaded by getMyCar keeps
				// its id here.
				if (userCar.getCarId()!=0) {
					param.put("carId", userCar.getCarId());
				}		
				param.put("carNum", userCar.getCarNum());
				param.put("frameNum", userCar.getFrameNum());
				param.put("cityId", userCar.getCityId());
				param.put("engineNum", userCar.getEngineNum());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sPrint(param.toString());
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode",0);
					if (statusCode == 1) {
						toast("保存成功");
					} else {   //返回错误
					    
						String errorMsg = response.optString("errorDesp","");
						if (!TextUtils.isEmpty(errorMsg.trim())) {
							toast(errorMsg);
						} else {
							toast("网络错误");
						}
					}
		            // isSave is not changed after a successful save; only getMyCar sets it.
		            mDialog.dismiss(); 
				}
	
				@Override
				public void onError(VolleyError ve) {
					mDialog.dismiss();
				}
			};
			HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "SaveMyCar");			
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * 初始化城市
	 */
	private void initCity(){ // 获取当前选择的城市
		mDialog.show();

		// The top-level list is loaded only if the cache has no rows for regionParentId, which is
		// "0" at this point; initLoc is then started inside initRegions, so the else-if keeps it
		// from starting twice.
		if(CbbConfig.regionListData==null || CbbConfig.regionListData.get(regionParentId)==null || CbbConfig.regionListData.get(regionParentId).size()==0){  //加载全国地区
			initRegions();
		}else if(!isSave){
			initLoc();
		}	
		// Must follow initRegions, since getCityNo and the adapter read the top-level list it
		// caches.
		intCityListView();
		if(isSave){
			// Looks the saved city up in the database by id; its parent id then selects the
			// matching province in the spinner.
			region=findRegionsById(userCar.getCityId());//有爱车,开始初始化界面,爱车信息
			myCity.setText(region.getName());
		    // Drops the first character, the prefix that saveMycar put in front of the typed
		    // number.
		    String carnum=userCar.getCarNum().substring(1);
		    myNumber.setText(carnum);
		    myChassis.setText(userCar.getFrameNum());
		    myEngine.setText(userCar.getEngineNum());
			myNumber.setClearDrawableVisible(false);
			myChassis.setClearDrawableVisible(false);
			myEngine.setClearDrawableVisible(false);
			
			regionParentId=region.getParentId(); //所选城市的上级
			setCityNo();//选中省份
		}
	}
	
	/**
	 * 获取省份编号
	 */
	private void getCityNo(){
		List<String> temp=new ArrayList<String>();
		if(CbbConfig.regionListData!=null && CbbConfig.regionListData.size()!=0){
			// Reads the "0" list even when the map holds only other keys; the guard checks only
			// that the map is not empty.
			for (Region regions : CbbConfig.regionListData.get("0")) {
				temp.add(regions.getPlateNumPrefix());
			}		
		}
		// An empty map leaves cityNo as an empty array, so the spinner has no items.
		cityNo=temp.toArray();
	}
	
	
	/**
	 * 从数据库加载全国一级地区
	 */
	private void initRegions(){
			// The loaded list stays in the static cache, so later calls skip the database once "0"
			// is present.
			if(!CbbConfig.regionListData.containsKey("0")){
			   DBManager dbm=new DBManager(this);
			   dbm.openDatabase();
			   SQLiteDatabase sql=dbm.getDatabase();
		       if(sql!=null){
		           SQLOperateImpl sqlo= new SQLOperateImpl();
		          //获取全国地区
                List<Region> parentList = sqlo.findByParentId(sql, "0");
		            CbbConfig.regionListData.put("0", parentList); //增加地区
		        	// The location request starts only after the database opened; if getDatabase
		        	// returns null, neither regions nor location are loaded.
		        	if(!isSave){
		               initLoc();
		   			}
		            dbm.closeDatabase();
	           }
			}
	}
	/**
	 * 从数据库加载当前上级地区的下级地区
	 */
	private void findRegionsCity(){
			// Child lists are cached per parent id, so each province is read from the database at
			// most once.
			if(!CbbConfig.regionListData.containsKey(regionParentId)){
			    DBManager dbm=new DBManager(this);
			   dbm.openDatabase();
			   SQLiteDatabase sql=dbm.getDatabase();
		       if(sql!=null){
		           SQLOperateImpl sqlo= new SQLOperateImpl();
                List<Region> childList = sqlo.findByParentId(sql, regionParentId);
		            CbbConfig.regionListData.put(regionParentId, childList);
		            dbm.closeDatabase();
	           }
			}
	}
	
	/**
	 * 将所选城市所属省份显示在控件上
	 */
	private void setCityNo(){		
		// Matches regionParentId against top-level ids; while it is "0" no province normally
		// matches and the spinner keeps its current item.
		for(int i=0;i<CbbConfig.regionListData.get("0").size();i++){
			Region region=CbbConfig.regionListData.get("0").get(i);
			if(regionParentId.equals(region.getRegionId())){
				myplate.setSelection(i); // 选中对应省份
				break;
			}
		}
	}
	
	
	
	/**
	 * Returns null when the database cannot be opened or SQLOperateImpl finds no region.
	 */
	private Region findRegionsById(String Id){
		Region region=null;
		   DBManager dbm=new DBManager(this);
		   dbm.openDatabase();
		   SQLiteDatabase sql=dbm.getDatabase();
	       if(sql!=null){
	           SQLOperateImpl sqlo= new SQLOperateImpl();
	           region=sqlo.findById(sql, Id);
	           dbm.closeDatabase();
           }
		   return region;
	}
	
	/**
	 * Same lookup as findRegionsById but by name; onLocationChanged uses it to map the located
	 * city onto a region.
	 */
	private Region findRegionsByName(String name){
		Region region=null;
		DBManager dbm=new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql=dbm.getDatabase();
		if(sql!=null){
	        SQLOperateImpl sqlo= new SQLOperateImpl();
	        region=sqlo.findByName(sql, name);
	        dbm.closeDatabase();
        }
		return region;
	}

	
	/**
	 * 启动定位
	 */
	private void initLoc(){
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		//间隔时间为-1，则定位只定一次
		mLocationManagerProxy.setGpsEnable(false);
		//false表示纯网络定位
		mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		sPrint("quesstart");
	}
	@Override
	public void onPause(){
		super.onPause();
		//统计分析  用于展现自定义pv名称
		MobclickAgent.onPageEnd("我的爱车页面");
	}
	@Override
	public void onResume(){
		super.onResume();
		//统计分析  用于展现自定义pv名称
		MobclickAgent.onPageStart("我的爱车页面");
	}
	@Override
	public void onDestroy(){
		// Releases a location request that is still running if the screen closes before a fix
		// arrives.
		stopLocation();
		super.onDestroy();
	}
	
	/**停止定位*/
	private void stopLocation(){
	    if (mLocationManagerProxy != null) {
	        mLocationManagerProxy.removeUpdates(this);
	        mLocationManagerProxy.destory();
	    }
	    // Nulling the field makes a second call a no-op, so stopping after a fix and again in
	    // onDestroy is harmless.
	    mLocationManagerProxy = null;
	} 
	
	/**
	 * The plain platform callbacks do nothing; only the AMapLocation overload below acts on a fix.
	 */
	@Override
	public void onLocationChanged(Location location) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_textsRight1:  //保存
			saveMycar();
			break;
        case R.id.mycar_cityBtn:
            // Resets the list to the top level so the user starts again from provinces, then swaps
            // the form area for the list.
            regionParentId="0";
            adapter.notifyDataSetInvalidated();
            findViewById(R.id.queryCenter).setVisibility(View.GONE);
            cityListView.setVisibility(View.VISIBLE);
            break;		
		default:
			break;
		}
	}
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
	    // Error code 0 marks a usable fix; any other outcome keeps the current region and only
	    // shows a toast.
	    if (amapLocation != null&& amapLocation.getAMapException().getErrorCode() == 0) {
	    	sPrint("loc"+amapLocation.getCity());
	    	// The located name carries the suffix 市 while the database stores names without it, so
	    	// 成都市 becomes 成都 before the lookup.
	    	String cityName=amapLocation.getCity().replace("市","");  //去掉‘市’字，定位中是选择的市名称
	    	region=findRegionsByName(cityName); //定位出来的现在的城市
            if(region==null){
                toast("无法获取你当前位置,请手动选择..");
    		    region=new Region();
    			region.setName("成都");
    			region.setRegionId("4101");
            }
		}else{
			toast("无法获取你当前位置,请手动选择");
		}
	    // Runs on both paths, then stops location, so one fix (or one failure) ends the request.
	    myCity.setText(region.getName());
	    stopLocation();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking from the top-level list descends one level: the chosen province id becomes the
        // list key and its cities are loaded into the cache before the list refreshes.
        if(regionParentId.equals("0")){
        	regionParentId=CbbConfig.regionListData.get(regionParentId).get(position).getRegionId();
			findRegionsCity(); // 有大到小级,第一级到第二级
			adapter.notifyDataSetInvalidated();
			cityListView.setSelection(0);
        }else{
        	// At the city level the choice is copied into region, and setCityNo selects the
        	// province, since regionParentId now holds the province id.
        	region.setName(CbbConfig.regionListData.get(regionParentId).get(position).getName());
        	region.setRegionId(CbbConfig.regionListData.get(regionParentId).get(position).getRegionId());		  
 			setCityNo();
        	myCity.setText(region.getName());
            findViewById(R.id.queryCenter).setVisibility(View.VISIBLE);
            cityListView.setVisibility(View.GONE);
        }
	}
	
    /**
     * Created in intCityListView; onClick and onItemClick call it, so it must exist before the
     * user taps the list.
     */
    private MyAdapter adapter ;
    private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Assumes the cache holds a list for regionParentId; findRegionsCity adds it only when
			// the database opens.
			return CbbConfig.regionListData.get(regionParentId).size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Region; rows are read straight from the cache in
			// getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// A recycled row is reused as-is; the layout's root must be a TextView for the
				// cast below.
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.querycity_item, null);
			}
			TextView view = (TextView) convertView;
			String citys=CbbConfig.regionListData.get(regionParentId).get(position).getName();
			view.setText(citys);
			view.setTextColor(Color.BLACK);
			view.setBackgroundResource(R.color.white);
			return convertView;
		}  	
    } 
    @Override
	public void cancleRequest() {
		// Cancels only requests tagged GetMyCar; a SaveMyCar request in flight is left running.
		CbbConfig.requestQueue.cancelAll("GetMyCar");
	}
}
