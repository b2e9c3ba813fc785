/*
 * Lets the user view, edit and save one car record (plate prefix, plate number, chassis number,
 * engine number and registration city) against the server. onCreateView builds the views and sets
 * a default region, then fetches the saved car over HTTP. Whatever the result, the callback runs
 * initCity, which fills the shared region cache in CbbConfig.regionListData from the local SQLite
 * database. That cache is keyed by parent region id, with "0" for the top level. If no car was
 * stored, initCity starts a location lookup; if one was, it fills the form. The city is picked in
 * two taps on one list whose contents follow regionParentId, and the action bar's right text saves
 * the form.
 */
package com.pelvevia.android.ui.user.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.UserCar;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.view.CleanableEditText;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMycar extends BaseFragment implements
		AMapLocationListener, OnClickListener, OnItemClickListener {
	private View contentView;
	private ListView cityListView;
	private MyAdapter adapter;
	/**
	 * The city currently chosen; saveMycar sends its id as cityId, and the location callback and
	 * list taps overwrite it.
	 */
	private Region region;
	/**
	 * Key into CbbConfig.regionListData for the list being shown; "0" is the top level, whose
	 * entries also supply the plate prefixes.
	 */
	private String regionParentId = "0";
	/**
	 * Plate prefixes in the same order as the top-level regions, so spinner index i matches
	 * regionListData.get("0").get(i), which setCityNo relies on.
	 */
	private Object[] cityNo;
	private Spinner myplate;
	private TextView myCity;
	private LinearLayout cityBtn;
	private TextView titleTexts;
	private CleanableEditText myNumber;// 车牌号
	private CleanableEditText myChassis;
	private CleanableEditText myEngine;
	private LocationManagerProxy mLocationManagerProxy;
	private UserCar userCar;

	/**
	 * True once a stored car was mapped from the server; it skips the location lookup and makes
	 * initCity fill the form from userCar.
	 */
	private boolean isSave = false;
	
	public static FragmentMycar newInstance() {
		FragmentMycar fragment = new FragmentMycar();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_mycar, null);
		initView();
		// A default region is set before the fetch, so saveMycar and onLocationChanged have a
		// region to use even when no location fix or stored car arrives.
		region = new Region();
		region.setName("成都");
		region.setRegionId("4101");
		regionParentId = "0";
		// Must run after initView, because both callbacks write into the views that initView looks
		// up.
		getMyCar();
		return contentView;
	}

	private void initView() {
		myNumber = (CleanableEditText) contentView.findViewById(R.id.mycar_number);
		myChassis = (CleanableEditText) contentView.findViewById(R.id.mycar_chassis);
		myEngine = (CleanableEditText) contentView.findViewById(R.id.mycar_engine);
		myCity = (TextView) contentView.findViewById(R.id.mycar_cityNo);
		myplate = (Spinner) contentView.findViewById(R.id.mycar_plate);
		cityListView = (ListView) contentView.findViewById(R.id.mycar_cityList);
		cityListView.setOnItemClickListener(this);
		contentView.findViewById(R.id.mycar_cityBtn).setOnClickListener(this);
		myCity.setOnClickListener(this);
		intActionBar();
	}
	
	public void intActionBar() {
		// Requires the host activity's custom action bar view to contain title_text,
		// title_textsRight and home_messageTip.
		View view = getSherlockActivity().getSupportActionBar().getCustomView();
		TextView title = (TextView) view.findViewById(R.id.title_text);
		title.setText("我的爱车");
		titleTexts = (TextView) view.findViewById(R.id.title_textsRight);
		titleTexts.setVisibility(View.VISIBLE);
		titleTexts.setText("保存");
		titleTexts.setOnClickListener(this);
		View messageView = view.findViewById(R.id.home_messageTip);
		messageView.setVisibility(View.GONE);
	}

	private void intCityListView() {
		getCityNo();
		adapter = new MyAdapter();
		cityListView.setAdapter(adapter);
		// The spinner lists the prefixes collected by getCityNo just above, so getCityNo must run
		// first.
		ArrayAdapter _Adapter = new ArrayAdapter(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, cityNo);
		myplate.setAdapter(_Adapter);
		// With regionParentId still "0" no top-level id matches, so the spinner keeps its first
		// entry until initCity calls setCityNo again.
		setCityNo();
		mDialog.dismiss();
		// Location keeps running after the list is built and is stopped once a fix arrives.
	}
	
	private void getMyCar() {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/userCar/"+CbbConfig.user.getUserId();
		JSONObject param = new JSONObject();
		HttpUtil.RequestBack onBack = new  HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				// A statusCode of 1 means success; a missing field defaults to 0 and takes the
				// error branch.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data").optJSONObject("userCar");
					if (data!=null) {
						try {
							// Mapping failures are only printed, leaving userCar as it was (null
							// on a first load), so the check below leaves isSave false.
							userCar = _mapper.readValue(data.toString(), UserCar.class);
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// isSave is set only when mapping produced a car; initCity reads userCar
						// under this flag.
						isSave = userCar != null;
					}
				} else {
					isSave = false;
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				}
				mDialog.dismiss();
				// Runs on every outcome, so the city list and spinner are built even when the
				// fetch fails.
				initCity();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
				isSave = false;
				initCity();
			}
		};
		// 0: GET
		HttpUtil.newJsonRequest(getActivity(), 0, reqUrl, param, onBack, "GetMyCar");
	}

	private void saveMycar() {
		if (TextUtils.isEmpty(myNumber.getText().toString())||TextUtils.isEmpty(myChassis.getText().toString())||TextUtils.isEmpty(myEngine.getText().toString())||TextUtils.isEmpty(region.getRegionId())
				||TextUtils.isEmpty(myplate.getSelectedItem().toString())) {
			toast("请填写所有信息");
		} else {
		if (userCar==null) {
			userCar = new UserCar();
		}
		userCar.setUserId(CbbConfig.user.getUserId());
		// The stored plate is the spinner prefix followed by the typed number, e.g. prefix "X" and
		// "A123" give "XA123"; initCity reverses this by dropping one leading character.
		userCar.setCarNum(myplate.getSelectedItem().toString()+myNumber.getText().toString());
		userCar.setEngineNum(myEngine.getText().toString());
		userCar.setFrameNum(myChassis.getText().toString());
		userCar.setCityId(region.getRegionId());
		
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/userCar/save";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userCar.getUserId());
			// A carId of 0 means the car has no id yet, and the key is left out of the request.
			if (userCar.getCarId()!=0) {
				param.put("carId", userCar.getCarId());
			}
			param.put("carNum", userCar.getCarNum());
			param.put("frameNum", userCar.getFrameNum());
			param.put("cityId", userCar.getCityId());
			param.put("engineNum", userCar.getEngineNum());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new  HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					toast("保存成功");
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
			}
		};
		// 1: POST
		HttpUtil.newJsonRequest(getActivity(), 1, reqUrl, param, onBack, "SaveMyCar");
		}
	}
	
	private void initCity() {
		mDialog.show();
		// 获取省份列表
		if (CbbConfig.regionListData==null||CbbConfig.regionListData.get(regionParentId)==null||CbbConfig.regionListData.get(regionParentId).size()==0) {
			// initRegions starts location itself when no car is stored, so location starts in only
			// one of the two branches.
			initRegions();
		} else {
			if (!isSave) {
				initLoc();
			}
		}
		// Building the list and spinner dismisses the dialog opened at the start of initCity.
		intCityListView();
		
		if (isSave) {
			// The region is replaced with the database row for the stored city, and its parent id
			// then drives the spinner selection.
			region = findRegionsById(userCar.getCityId());
			myCity.setText(region.getName());
			String carnum=userCar.getCarNum();
			// Drops the single leading prefix character that saveMycar prepended, e.g. "XA123"
			// becomes "A123".
			String carnum1=carnum.substring(1);
			myNumber.setText(carnum1);
			myChassis.setText(userCar.getFrameNum());
			myEngine.setText(userCar.getEngineNum());
			myNumber.setClearDrawableVisible(false);
			myChassis.setClearDrawableVisible(false);
			myEngine.setClearDrawableVisible(false);
			regionParentId = region.getParentId();
			// This second call now uses the stored city's province id, so the spinner selects that
			// province's prefix.
			setCityNo();
		} 
	}

	private void getCityNo() {
		List<String> temp = new ArrayList<String>();
		if (CbbConfig.regionListData!=null&&CbbConfig.regionListData.size()!=0) {
			List<Region> regionList = CbbConfig.regionListData.get("0");
			for (Region region : regionList) {
				temp.add(region.getPlateNumPrefix());
			}
		}
		// When the cache is null or empty this yields an empty array and the spinner shows
		// nothing.
		cityNo = temp.toArray();
	}

	private void initRegions() {
		// CbbConfig.regionListData is shared through the class, so the top-level rows are read
		// from the database only once and later screens reuse them.
		if (!CbbConfig.regionListData.containsKey("0")) {
			DBManager dbm = new DBManager(getActivity());// 引用数据库管理类
			dbm.openDatabase();
			SQLiteDatabase sql = dbm.getDatabase();// 获得打开的数据库
			if (null != sql) {
				SQLOperateImpl sqlo = new SQLOperateImpl();
				List<Region> parentList = sqlo.findByParentId(sql, "0");
				CbbConfig.regionListData.put("0", parentList);
				if (!isSave) {
					initLoc();
				}
				// The database is closed only when getDatabase returned a connection.
				dbm.closeDatabase();
			}
		}
	}

	private void findRegionsCity() {
		// Child lists are loaded lazily per province and kept in the cache, so a later tap on the
		// same province reuses them.
		if (!CbbConfig.regionListData.containsKey(regionParentId)) {
			DBManager dbm = new DBManager(getActivity());// 引用数据库管理类
			dbm.openDatabase();
			SQLiteDatabase sql = dbm.getDatabase();// 获得打开的数据库
			if (null != sql) {
				SQLOperateImpl sqlo = new SQLOperateImpl();
				List<Region> childList = sqlo.findByParentId(sql, regionParentId);
				CbbConfig.regionListData.put(regionParentId, childList);
				dbm.closeDatabase();
			}
		}
	}

	private void setCityNo() {
		// Linear scan of the top-level list; when nothing matches, the spinner selection is left
		// unchanged.
		for (int i = 0; i < CbbConfig.regionListData.get("0").size(); i++) {
			Region region = CbbConfig.regionListData.get("0").get(i);
			if (regionParentId.equals(region.getRegionId())) {
				myplate.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Opens and closes its own database connection for each lookup, and returns null when no
	 * connection is available.
	 */
	private Region findRegionsById(String Id) {
		Region region=null;
		DBManager dbm = new DBManager(getActivity());// 引用数据库管理类
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();// 获得打开的数据库
		if (null != sql) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			region = sqlo.findById(sql, Id);
			dbm.closeDatabase();
		}
		return region;
	}
	
	private Region findRegionsByName(String name) {
		Region region=null;
		DBManager dbm = new DBManager(getActivity());// 引用数据库管理类
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();// 获得打开的数据库
		if (null != sql) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			region = sqlo.findByName(sql, name);
			dbm.closeDatabase();
		}
		return region;
	}
	
	private void initLoc() {
		// Location is delivered to onLocationChanged(AMapLocation), which calls stopLocation after
		// its first callback, so at most one result is used.
		mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
		mLocationManagerProxy.setGpsEnable(false);
		mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		sPrint("quesstart");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的爱车页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的爱车页面");
	}

	@Override
	public void onDestroy() {
		// The listener is removed before the fragment is destroyed, in case no fix ever arrived.
		stopLocation();
		super.onDestroy();
	}
	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		// Clearing the field makes stopLocation safe to call twice, as happens when a fix arrives
		// and the fragment is later destroyed.
		mLocationManagerProxy = null;
	}
	
	/**
	 * Only the AMapLocation overload below handles results; this platform callback and the three
	 * after it do nothing.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_textsRight:
			saveMycar();
			break;
		case R.id.mycar_cityBtn:
			// Returns the picker to the top-level list and hides the form area while the list is
			// shown.
			regionParentId = "0";
			// The adapter reads its count and rows from regionParentId, so invalidating makes it
			// read the top-level list again.
			adapter.notifyDataSetInvalidated();
			contentView.findViewById(R.id.queryCenter).setVisibility(View.GONE);
			cityListView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			sPrint("loc" + amapLocation.getCity());
			// Removes a suffix character from the returned city name so it can match the name
			// stored in the region table.
			String cityName = amapLocation.getCity().replace("市", "");
			region = findRegionsByName(cityName);
			if (region==null) {
				toast("无法获取你当前位置,请手动选择..");
				region = new Region();
				region.setName("成都");
				region.setRegionId("4101");
			}
		} else {
			toast("无法获取你当前位置,请手动选择");
		}
		// Runs in both branches; on failure region keeps its earlier value, the default set in
		// onCreateView.
		myCity.setText(region.getName());
		stopLocation();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The first tap at the top level descends into that province's cities; the second tap, in
		// the else branch, picks a city.
		if (regionParentId.equals("0")) {
			regionParentId = CbbConfig.regionListData.get(regionParentId).get(position)
					.getRegionId();
			findRegionsCity();
			adapter.notifyDataSetInvalidated();
			cityListView.setSelection(0);
		} else {
			// The current region object is changed in place rather than replaced, and
			// regionParentId now holds the province id, so setCityNo selects its prefix.
			region.setName(CbbConfig.regionListData.get(regionParentId).get(position)
					.getName());
			region.setRegionId(CbbConfig.regionListData.get(regionParentId).get(position)
					.getRegionId());
			setCityNo();
			myCity.setText(region.getName());
			contentView.findViewById(R.id.queryCenter).setVisibility(View.VISIBLE);
			cityListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows whichever cached list regionParentId names, so changing that field and notifying the
	 * adapter swaps the rows.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return CbbConfig.regionListData.get(regionParentId).size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not a region; callers read regions from the cache directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles rows; the querycity_item layout's root must be a TextView because of the
			// cast below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.querycity_item, null);
			}
			TextView view = (TextView) convertView;
			String citys = CbbConfig.regionListData.get(regionParentId).get(position)
					.getName();
			view.setText(citys);
			view.setTextColor(Color.BLACK);
			view.setBackgroundResource(R.color.white);
			return convertView;
		}

	}
}
