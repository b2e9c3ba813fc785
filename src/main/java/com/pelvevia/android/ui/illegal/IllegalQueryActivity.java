/*
 * Collects a car's plate, frame and engine numbers plus a city, then opens a violation-result
 * screen with them. onCreate builds the views and action bar, then initCity uses the cached
 * province/city list in CbbConfig.cityList or fetches it. It then fills the province list and
 * plate-prefix spinner and calls getMyCar to prefill the form from the user's saved car. If no
 * saved car is found after a successful request, a location request picks the city instead.
 * getCityCondition shows the frame and engine fields and sets their length limits for the chosen
 * city, and showResult validates against that same city. The city list alternates between
 * provinces and cities through isProvince and provicePosition.
 */
package com.pelvevia.android.ui.illegal;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Citys;
import com.pelvevia.android.entity.Province;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.UserCar;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.view.CleanableEditText;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class IllegalQueryActivity extends BaseActivity implements AMapLocationListener, View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Shared by the province and city levels; its list is listData, which is cleared and refilled
	 * in place so notifyDataSetChanged shows the new level.
	 */
	private MyAdapter adapter;
	
	private List<String> listData;
	
	/**
	 * Set only by getCityCondition; showResult refuses to query while it is still null.
	 */
	private Citys city;
	/**
	 * Cities of the province last tapped, index-aligned with listData while the city level shows,
	 * so a row position maps back to a Citys.
	 */
	private List<Citys> myCitys;
	private TextView myCity;
	private CleanableEditText myChassis,myEngine,myNumber;
	private ListView cityListView;
	
	private View chassisView,chassisLine,engineView;  //车架，发动机号
	
	/**
	 * True while the list shows provinces; onItemClick flips it after every tap, so taps alternate
	 * province then city.
	 */
	private boolean isProvince = true;
	
	private Spinner myplate;
	private LocationManagerProxy mLocationManagerProxy;
	
	private MyEmptyView myEmptyView;
	/**
	 * Becomes true once a saved car with a plate is loaded; when it stays false after the car
	 * request succeeds, a location lookup runs instead.
	 */
	private boolean isSave; //是否登录保存我的车
	
	/**
	 * Index into CbbConfig.cityList of the tapped province, kept so the second tap can resolve the
	 * chosen city.
	 */
	private int provicePosition;
	public static IllegalQueryActivity newInstance() {
		return new IllegalQueryActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.illegalquery_activity);
	
		// initView must run before initCity, because the loaders and their callbacks use the views
		// and listData it creates.
		initView();
		initActionBar();
		
		initCity();
	}
	
	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		// The custom bar shows the back button and title, and hides the menu and right-hand text.
		View view=LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(view);
		
		//返回按钮
		view.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		view.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		
		TextView titleTexts = (TextView)view.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.GONE);
		
		TextView titleText = (TextView)view.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("违章查询");
	}

	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		
		myNumber = (CleanableEditText) findViewById(R.id.mycar_number);
		myChassis = (CleanableEditText) findViewById(R.id.mycar_chassis);
		myEngine = (CleanableEditText) findViewById(R.id.mycar_engine);
		myCity =  (TextView)findViewById(R.id.mycar_cityNo);
		myplate = (Spinner) findViewById(R.id.mycar_plate);
		
		cityListView = (ListView) findViewById(R.id.mycar_cityList);
		
		chassisView = findViewById(R.id.mycar_chassisView);
		chassisLine = findViewById(R.id.mycar_chassisLine);
		engineView = findViewById(R.id.mycar_engineView);
		
		cityListView.setOnItemClickListener(this);
		
		findViewById(R.id.mycar_cityBtn).setOnClickListener(this);
		findViewById(R.id.query_submit).setOnClickListener(this);
		myCity.setOnClickListener(this);
		
		// Created once; intCityListView and onClick refill this same list rather than replacing
		// it.
		listData = new ArrayList<String>();
	}
	
	//获取我的车辆
	private void getMyCar(){
		myEmptyView.showLoadingView();
		// The request path carries the logged-in user's id, so CbbConfig.user must be set before
		// this runs.
		String url = CbbConfig.BASE_URL + "/userCar/"+CbbConfig.user.getUserId();
		final JSONObject obj = new JSONObject();
		
		HttpUtil.RequestBack requestBack = new HttpUtil.RequestBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				// A missing statusCode defaults to 0 and falls into the error branch.
				int statusCode = response.optInt("statusCode", 0);
				 if(statusCode == 1){// 请求成功
					 if(response.optJSONObject("data") != null){
						 JSONObject jsonObject=response.optJSONObject("data").optJSONObject("userCar");
						 if(jsonObject!=null){							
							try {
								UserCar userCar=_mapper.readValue(jsonObject.toString(), UserCar.class);
								
								// The stored plate keeps its one-character province prefix first:
								// the prefix selects the spinner row through setCityNo, and the
								// rest fills the number field.
								if(!TextUtils.isEmpty(userCar.getCarNum())){
									isSave = true;
									userCar.getCarNum().substring(1);
									myNumber.setText(userCar.getCarNum().substring(1));
									
									myChassis.setText(userCar.getFrameNum());
									
									myEngine.setText(userCar.getEngineNum());
									
									setCityNo(userCar.getCarNum().substring(0, 1));
									
									// The saved city id is resolved through the local database to
									// a Region, whose name is matched against city names in the
									// cached list. A match sets the city text, plate prefix and
									// required fields; break only leaves the inner loop, so later
									// provinces are still scanned.
									Region region = findRegionsCity(userCar.getCityId());
									if(region!=null){										
										myCity.setText(region.getName());
										for(Province province : CbbConfig.cityList){
											 List<Citys> citys = province.getCitys();
											for(Citys city : citys){
												if(city.getCity_name().equals(region.getName())){
													myCity.setText(city.getCity_name());
													setCityNo(city.getAbbr());
													getCityCondition(city);
													break;
												}
											}
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						 }
					 }
					 // The loading view stops whether or not a saved car was found.
					 myEmptyView.stopLoadingView();
				 }else{
					 isSave = false;
					 String errMsg = response.optString("errorDesp","");
					 // Server error text, when present, is shown as a toast; a blank message shows
					 // the server-fault view instead.
					 if (!TextUtils.isEmpty(errMsg.trim())) {
							toast(errMsg);
							
							 myEmptyView.stopLoadingView();
						} else {
							myEmptyView.showServerFaultView();
						}
					
				 }
				 // Runs on both branches above, so a failed request or a car without a plate both
				 // fall back to location.
				 if(!isSave){
					 initLoc();
				 }
			}
			
			@Override
			public void onError(VolleyError volleyError) {
				
				// A networkResponse means the server answered with an error; without one the
				// connection itself failed. No location lookup starts on this path.
				if(volleyError.networkResponse != null){
					//服务器错误
					myEmptyView.showServerFaultView();
				}else{
					//连接错误
					myEmptyView.showFaultView();
				}
				
				isSave = false;
			}
		};
		HttpUtil.newJsonRequest(this,Request.Method.GET, url, obj, requestBack,"GetMyCar");
		
	}
	
	@Override
	public void onEmptyClick() {//单击重新加载
		// Reloading starts again from initCity, and only when CbbConfig.netStats is true.
		if(CbbConfig.netStats){
			initCity();
		}
	}
	
	/**
	 * 根据regionId 查询 RegionsCity
	 */
	private Region findRegionsCity(String regionId){
		Region result = null;
		
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sd = dbm.getDatabase();
		// The database is closed only inside this branch, where it was actually obtained.
		if (sd != null) {
			
			SQLOperateImpl sqlo = new SQLOperateImpl();
			result = sqlo.findById(sd, regionId);
			 dbm.closeDatabase();
		}
		return result;
	}
	
	private void intCityListView(){
		
		// Snapshots CbbConfig.cityNo before the spinner adapter is built; setCityNo relies on
		// spinner row i matching cityNo[i].
		getCityNo();	
		listData.clear();
		
		for(Province province : CbbConfig.cityList){
			listData.add(province.getProvince());
		}
		
		adapter = new MyAdapter(listData);
		cityListView.setAdapter(adapter);
		
		//车牌号
		ArrayAdapter<Object> adapterS = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_dropdown_item,cityNo);
		myplate.setAdapter(adapterS);
	}
	
	private void initCity(){
		myEmptyView.showLoadingView();
		
		// The list lives in CbbConfig and is reused across screens; it is fetched only when it is
		// null or empty.
		if (CbbConfig.cityList != null && CbbConfig.cityList.size() != 0) {
			intCityListView();
			getMyCar();
		} else {
			String url = CbbConfig.WEIZHANG_URL + "/citys";
			RequestParams params = new RequestParams();
			String key = "YOUR_API_KEY";
			params.put("key", key);
			
			sPrint(url);
			HttpUtil.post(url, params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable,
							errorResponse);

					myEmptyView.showServerFaultView();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);

					// An absent error_code counts as 0, which is treated as success.
					int error_code = response.optInt("error_code", 0);
					if (error_code == 0) {// 请求成功
						try {
							JSONArray  dataJson = response.optJSONArray("result");
							
							CbbConfig.cityList = _mapper.readValue(dataJson.toString(), new TypeReference<List<Province>>() {
							});
							
							// Appends one plate prefix per province, taken from the abbreviation
							// of that province's first city, in cityList order.
							for (Province province : CbbConfig.cityList) {
								CbbConfig.cityNo.add(province.getCitys().get(0).getAbbr());
							}
							
							// The views are filled and the car is requested only after parsing,
							// because both read cityList and cityNo.
							intCityListView();
							// 获取我的车
							getMyCar();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						String errMsg = response.optString("errorDesp", "");
						if (!TextUtils.isEmpty(errMsg.trim())) {
							toast(errMsg);
							myEmptyView.stopLoadingView();
						} else {
							myEmptyView.showServerFaultView();
						}
					}
				}
			});
		}
	}
	
	
	//根据城市key值来判断查询所需的条件
	private void getCityCondition(Citys masterKey){
		// Stores the city and hides all three fields first, so any field the city does not require
		// stays hidden.
		city = masterKey;
		chassisView.setVisibility(View.GONE);
		chassisLine.setVisibility(View.GONE);
		engineView.setVisibility(View.GONE);
		
		int classa = masterKey.getClassa();
		// classa nonzero means a frame number is required; classno is how many trailing characters
		// are needed, and 0 means the whole number.
		if(classa!=0){//如果要查询车辆相关判断
			chassisView.setVisibility(View.VISIBLE);
			chassisLine.setVisibility(View.VISIBLE);
			
			int classno = masterKey.getClassno();
			myChassis.setHint("请输入" + ((classno == 0) ? "全部" : ("后" + classno)) + "位数车架号");
			
			if(classno != 0){
				String saveChassis = myChassis.getText().toString();
				// Keeps only the trailing classno characters of earlier text and then caps input.
				// With classno 6, "LSVAB12345678" becomes "345678".
				if (!TextUtils.isEmpty(saveChassis)
						&& saveChassis.length() > classno) {
					myChassis.setText(saveChassis.substring(
							saveChassis.length() - classno,
							saveChassis.length()));
				}
				myChassis.setFilters(new InputFilter[]{new InputFilter.LengthFilter(classno)});
			}else{
				// With no count, any limit left over from a previous city is removed.
				myChassis.setFilters(new InputFilter[0]);
			}
		}
		int engine = masterKey.getEngine();
		// Same rule as the frame number: engine nonzero requires the field, and engineno gives the
		// trailing length, where 0 means the whole number.
		if(engine!=0){
			engineView.setVisibility(View.VISIBLE);
			int engineno = masterKey.getEngineno();
			myEngine.setHint("请输入" + ((engineno == 0) ? "全部" : ("后" + engineno)) + "位数发动机号");
			
			if(engineno != 0){
				String saveEngine = myEngine.getText().toString();
				if (!TextUtils.isEmpty(saveEngine)
						&& saveEngine.length() > engineno) {
					myEngine.setText(saveEngine.substring(
							saveEngine.length() - engineno,
							saveEngine.length()));
				}
				myEngine.setFilters(new InputFilter[]{new InputFilter.LengthFilter(engineno)});
			}else{
				myEngine.setFilters(new InputFilter[0]);
			}
		}

	}
	
	/**
	 * Array snapshot whose element order equals the spinner positions.
	 */
	private Object[] cityNo;//定义车牌省份
	private void getCityNo(){//获得读取的车牌省份
		cityNo = CbbConfig.cityNo.toArray();
	}
	
	/**
	 * Linear search by abbreviation that selects the first matching spinner row; with no match the
	 * selection is left unchanged.
	 */
	private void setCityNo(String abbr) {
		for(int i=0;i<cityNo.length;i++){
			String str = (String)cityNo[i];
			if(str.equals(abbr)){
				myplate.setSelection(i);
				break;
			}
		}
	}
	
	private void initLoc(){
		
		// GPS is disabled before requesting, and the fix arrives in
		// onLocationChanged(AMapLocation).
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.setGpsEnable(false);
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, this);
	}
	
	/**
	 * getItem returns the position rather than the text, and each row is cast to TextView, so the
	 * row layout's root must be a TextView.
	 */
	private class MyAdapter extends BaseAdapter{
		
		private List<String> data;
		
		public MyAdapter(List<String> data){
			this.data = data;
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view ==null){
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.querycity_item, null);
			}
			TextView textView = (TextView) view;
			String citys = data.get(position);
			textView.setText(citys);
			textView.setTextColor(Color.BLACK);
			
			return view;
		}	
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page end here and page start in onResume use the same page name, so each visit is
		// tracked as a pair.
		MobclickAgent.onPageEnd("违章查询页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("违章查询页面");
	    MobclickAgent.onResume(this);
	}
	
	//停止定位
	private void stopLocation(){
		if(mLocationManagerProxy != null){
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}
	
	/**
	 * These platform callbacks are left empty; only the AMapLocation callback below handles
	 * results.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the city list and returns to the form when the list is open; otherwise it
		// finishes. The method returns false for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(cityListView.getVisibility() == View.VISIBLE){
				cityListView.setVisibility(View.GONE);
				findViewById(R.id.queryCenter).setVisibility(View.VISIBLE);
			}else{
				finish();
			}
		}
		return false;
	}
	@Override
	public void onBack(View v) {
		if(cityListView.getVisibility() == View.VISIBLE){
			cityListView.setVisibility(View.GONE);
			findViewById(R.id.queryCenter).setVisibility(View.VISIBLE);
		}else{
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mycar_cityBtn: {
			// Always reopens the list at province level and resets isProvince, even if an earlier
			// selection stopped halfway at the city level.
			listData.clear();
			for (Province province : CbbConfig.cityList) {
				listData.add(province.getProvince());
			}

			isProvince = true;
			adapter.notifyDataSetChanged();
			findViewById(R.id.queryCenter).setVisibility(View.GONE);
			cityListView.setVisibility(View.VISIBLE);

		}
		          break;
		case R.id.query_submit:
			showResult();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The plate must have at least 6 characters after trimming. A visible frame or engine field is
	 * checked only for a minimum length, so with engineno 4 "12" is rejected and "1234" passes; a
	 * count of 0 accepts any non-empty text.
	 */
	private void showResult(){
		String cityNo = myplate.getSelectedItem().toString();
		String plateNumber = myNumber.getText().toString().trim();  //车牌号码
		String engineNumber = myEngine.getText().toString().trim();  //发动机
		String vehicleIdNumber = myChassis.getText().toString().trim(); //车架号
		if(!TextUtils.isEmpty(plateNumber) && plateNumber.length() >= 6){
			if(city == null){
				toast("请选择查询城市");
				return;
			}
			
			if(chassisView.getVisibility() == View.VISIBLE){
				if (TextUtils.isEmpty(vehicleIdNumber)
						|| city.getClassno() > vehicleIdNumber.length()) {
					toast("车架号输入不正确");
					return;
				}
			}
			if(engineView.getVisibility() == View.VISIBLE){
				if (TextUtils.isEmpty(engineNumber)
						|| city.getEngineno() > engineNumber.length()) {
					toast("发动机号输入不正确");
					return;
				}
			}
			
			//进入查询结果
			Bundle bundle = new Bundle();
			// The spinner prefix and typed number are joined, e.g. a prefix plus "A12345".
			bundle.putString("plateNumber",cityNo + plateNumber);
			bundle.putString("engineNumber",engineNumber);
			bundle.putString("vehicleIdNumber",vehicleIdNumber);
			bundle.putString("city",city.getCity_code());
			bundle.putString("cityName",city.getCity_name());
			
			ActivityUtil.next(IllegalQueryActivity.this, IllegalShowActivity.class,bundle,
						1);
		}else{
			toast("车牌号输入不正确");
		}
	}
	
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		//定位成功
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			sPrint("loc"+amapLocation.getCity());
			sPrint("pro"+amapLocation.getProvince());
			String city = amapLocation.getCity().replace("市", "");
			boolean isFind = false;
			for (Province province : CbbConfig.cityList) {
				if (province.getProvince().equals(amapLocation.getProvince().replace("省", ""))) {
					for (Citys citys : province.getCitys()) {
						if (citys.getCity_name().equals(city)) {
							myCity.setText(citys.getCity_name());
							setCityNo(citys.getAbbr());
							isFind = true;
							// 获取查询条件详情
							getCityCondition(citys);
							break;
						}
					}
					// Only the first province with a matching name is searched; the loop stops
					// there whether or not a city matched, and a miss shows the manual-choice
					// toast.
					break;
				}
			}
			if(!isFind){
				toast("无法确认你的当前位置,请手动选择");
			}
		} else {
			toast("无法确认你的当前位置,请手动选择");
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// First tap: the province position fills the city level and saves myCitys and
		// provicePosition; the tap that follows picks a city.
		if (isProvince) {
			myCitys = new ArrayList<Citys>();
			listData.clear();
			for (Citys citys : CbbConfig.cityList.get(position).getCitys()) {
				listData.add(citys.getCity_name());
				myCitys.add(citys);
			}
			
			provicePosition = position;

			adapter.notifyDataSetChanged();

		} else {
			findViewById(R.id.queryCenter).setVisibility(View.VISIBLE);
			cityListView.setVisibility(View.GONE);

			myCity.setText(listData.get(position));
			setCityNo(myCitys.get(position).getAbbr());
			// Frame and engine text are cleared because the new city's requirements and length
			// limits may differ.
			myChassis.setText("");
			myEngine.setText("");

			// Resolves the same Citys as myCitys.get(position), through the saved province index.
			getCityCondition(CbbConfig.cityList.get(provicePosition).getCitys().get(position));
		}
		isProvince = !isProvince;
	}

	@Override
	public void cancleRequest() {
		// Cancels queued requests by tag; "GetMyCar" matches the tag that getMyCar uses.
		CbbConfig.requestQueue.cancelAll("GetMyCar");
		CbbConfig.requestQueue.cancelAll("getCityCondition");
	}
}
