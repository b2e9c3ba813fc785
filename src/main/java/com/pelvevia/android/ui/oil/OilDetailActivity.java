/*
 * Shows the signed-in user's fuel consumption over a date range and refreshes the whole screen
 * from one server request. initView seeds two date labels with three months ago and today, and
 * getOilData builds its query from the labels' text, so initView must run first. The labels and
 * the Calendars time and timeNext are updated together: the text feeds the request and the share
 * link, while the Calendars bound each date picker. The request is reissued on create, after a
 * date is picked, when a started screen returns result code 1, and on retry from the empty view.
 */
package com.pelvevia.android.ui.oil;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能 油耗统计界面
 */
public class OilDetailActivity extends BaseActivity implements View.OnClickListener{

	private ImageView carPic;
	private MyEmptyView myEmptyView;
	TextView oildetailnowPrice;
	TextView oildetailpriceNotice;
	TextView oildetailcustomPrice;
	TextView oildetailNotice;
	TextView startTime;
	TextView endTime;
	private LineChart mLineChart;
	/**
	 * Start of the range: the initial date of the start picker and the earliest date the end
	 * picker allows.
	 */
	private Calendar time;
	/**
	 * End of the range: the latest date the start picker allows, so the start can never pass the
	 * end.
	 */
	private Calendar timeNext;
	TextView cartitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oildetail);
		initActionBar();
		initView();
		getOilData();
	}
	
	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		oildetailnowPrice = (TextView) findViewById(R.id.oildetail_nowPrice);
		oildetailpriceNotice = (TextView) findViewById(R.id.oildetail_priceNotice);
		oildetailcustomPrice = (TextView) findViewById(R.id.oildetail_customPrice);
		oildetailNotice = (TextView) findViewById(R.id.oildetail_notice);
		startTime = (TextView) findViewById(R.id.oildetail_startTime);
		endTime = (TextView) findViewById(R.id.oildetail_endTime);
		carPic = (ImageView) findViewById(R.id.oildetail_carPic);
		
		findViewById(R.id.oildetail_addBtn).setOnClickListener(this);
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		
		time = Calendar.getInstance();
		timeNext = Calendar.getInstance();
		
		// Calendar clamps the day when the target month is shorter, so the 31st lands on the last
		// day of that earlier month.
		time.add(Calendar.MONTH, -3);

		// Calendar months are 0-based, hence the +1 in the label; e.g. month index 2 is written as
		// 3, with no zero padding.
		int year = time.get(Calendar.YEAR);
		int month = time.get(Calendar.MONTH);
		int day = time.get(Calendar.DAY_OF_MONTH);
		// 起始日期
		startTime.setText(year + "." + (month + 1) + "." + day);
		year = timeNext.get(Calendar.YEAR);
		month = timeNext.get(Calendar.MONTH);
		day = timeNext.get(Calendar.DAY_OF_MONTH);
		// 结束日期为今天
		endTime.setText(year + "." + (month + 1) + "." + day);
		
		cartitle = (TextView) findViewById(R.id.car_title);
		
		mLineChart = (LineChart) findViewById(R.id.oildetail_chat);
		//设置一些chart表的属性
		showChart(mLineChart);
	}
	
	/**
	 * Sets chart styling once, before any data exists; getOilData later swaps in data and toggles
	 * only the grid lines.
	 */
	private void showChart(LineChart lineChart) {
		XAxis xAxis = lineChart.getXAxis();
		xAxis.setDrawGridLines(true);
		xAxis.setAvoidFirstLastClipping(true);//图表将避免第一个和最后一个标签条目被减掉在图表或屏幕的边缘

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		
		lineChart.setDrawBorders(false);  //是否在折线图上添加边框
		//设置左方间隔线
		YAxis leftAxis = lineChart.getAxisLeft();
		leftAxis.setDrawGridLines(true);//设置y轴上刻度的横线的显示
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		//不显示右方数据
		YAxis rightAxis = lineChart.getAxisRight();
		rightAxis.setEnabled(false);
		
		lineChart.setDescription("油耗曲线图");
		lineChart.setDescriptionTextSize(16f);
		// Left empty because the separate chatNodata view handles the no-data message.
		lineChart.setNoDataText("");//没值时显示的数据
		lineChart.setNoDataTextDescription("");//没值时显示的描述
		lineChart.setDrawGridBackground(false);
		lineChart.setTouchEnabled(true);                    //设置是否可以触摸
		lineChart.setDragEnabled(true);                     //是否可以拖拽
		lineChart.setScaleEnabled(true);                    //是否可以缩放
		lineChart.setHighlightEnabled(false);      //是否可高亮显示(如果为false，在点击曲线的时候不显示数值)
		lineChart.setPinchZoom(false);
		//设置图表的背景色
		lineChart.setBackgroundColor(getResources().getColor(R.color.white_fefefe));
		lineChart.setVisibleXRange(10);
		
		Legend mLegend = lineChart.getLegend();                 //设置比例图标示，折线图示（就表格名字）
		mLegend.setEnabled(false);
		
		// Animates both axes over 5000 ms each.
		lineChart.animateXY(5000, 5000);
	}
	
	/**
	    * 
	    * 设置线
	    * 
	    */
	private LineData getLineData(ArrayList<String> xValues,ArrayList<Entry> yValues){
		
        // Builds a single filled line; each entry's x index is its position in xValues, which
        // supplies the matching label.
        LineDataSet lineDataSet = new LineDataSet(yValues, "");
        lineDataSet.setLineWidth(1.75f); // 线宽
        lineDataSet.setCircleSize(5f);// 显示的圆形大小
        lineDataSet.setColor(Color.BLACK);// 显示颜色
        lineDataSet.setCircleColor(Color.RED);// 圆形的颜色
        lineDataSet.setHighLightColor(Color.BLACK); // 高亮的线的颜色
        lineDataSet.setDrawFilled(true);
        
        ArrayList<LineDataSet> lineDataSets = new ArrayList<LineDataSet>();
        lineDataSets.add(lineDataSet); // add the datasets
        
        LineData lineData = new LineData(xValues, lineDataSets);
        
        return lineData;
	}
	
	/**
	 * Shows the loading view, then requests data for the current label range; every outcome either
	 * replaces that view or leaves a toast.
	 */
	private void getOilData(){
		myEmptyView.showLoadingView();
		
		String start = startTime.getText().toString().replaceAll("\\.", "-");
		String end = endTime.getText().toString().replaceAll("\\.", "-");
		
		// CbbConfig.user must be set here, since getUserId is called on it directly.
		String reqUrl = CbbConfig.BASE_URL + "/oilConsumption/homePage?startTime="+start+"&endTime="+end+"&userId="+CbbConfig.user.getUserId();
		
		JSONObject param = new JSONObject();
		
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				// Only status 1 counts as success; a missing field defaults to 0 and goes to the
				// error branch.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					// "#.##" keeps at most two decimals and drops trailing zeros: 7.456 gives
					// "7.46", 8.0 gives "8".
					DecimalFormat df = new DecimalFormat("#.##");
					if(data != null){
						JSONObject oilConsumption = data.optJSONObject("oilConsumption");
						if(oilConsumption != null){
							oildetailnowPrice.setText(df.format(oilConsumption.optDouble("oilConsumptionNum")) + "升/每百公里");
						}else{
							oildetailnowPrice.setText("— —");
						}
						JSONObject oilConsumptionStandard = data.optJSONObject("oilConsumptionStandard");
						if(oilConsumptionStandard != null){
							// Shown unformatted, unlike the current value, so 8.0 reads "8.0".
							double value = oilConsumptionStandard.optDouble("value1");
							oildetailcustomPrice.setText(value + "升/每百公里");
						}else{
							oildetailcustomPrice.setText("— —");
						}
						//品牌图片
						String brandUrl = data.optString("carBrandImage");
						// With no image URL the ImageView keeps whatever it showed before.
						if(!TextUtils.isEmpty(brandUrl)){
							ImageUtility.getBrandImageSmall(brandUrl, carPic);
						}
						//建议描述
						JSONObject oilConsumptionSuggestion = data.optJSONObject("oilConsumptionSuggestion");
						if(oilConsumptionSuggestion != null){
							String description = oilConsumptionSuggestion.optString("description");
							String levelText =	oilConsumptionSuggestion.optString("levelText");
							String color = oilConsumptionSuggestion.optString("color");
							
							oildetailpriceNotice.setText(levelText);
							// The server colour is given without '#'; on an empty or malformed
							// value the current text colour is kept.
							try {
								oildetailpriceNotice.setTextColor(Color.parseColor("#" + color));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							// INVISIBLE below keeps the level label's space so the layout does not
							// shift.
							oildetailpriceNotice.setVisibility(View.VISIBLE);
							findViewById(R.id.oildetail_noticeText).setVisibility(View.VISIBLE);
							
							// The description is rendered as HTML markup, not plain text.
							oildetailNotice.setText(Html.fromHtml(description));
							oildetailNotice.setVisibility(View.VISIBLE);
						}else{
							oildetailpriceNotice.setVisibility(View.INVISIBLE);
							
							// This text is set but the view is hidden in the same branch.
							oildetailNotice.setText("数据完善中，敬请期待。。。");
							oildetailNotice.setVisibility(View.GONE);
							findViewById(R.id.oildetail_noticeText).setVisibility(View.GONE);
						}
						//车型：去掉名称中重复的品牌、厂商、车系部分
						JSONObject cartypeCodeNameVo = data.optJSONObject("cartypeCodeNameVo");
						if(cartypeCodeNameVo != null){
							String brandName = cartypeCodeNameVo.optString("brandName");
							String factoryName = cartypeCodeNameVo.optString("factoryName");
							String serieName = cartypeCodeNameVo.optString("serieName");
							String specsName = cartypeCodeNameVo.optString("specsName");
							
							// Each name is stripped of the parts before it, using the already
							// shortened parts. Example: brand "Alpha", factory "Alpha Motors"
							// becomes " Motors"; series "Alpha Motors Z" loses " Motors" then
							// "Alpha", giving " Z"; specs "Alpha Z 2.0T" loses " Z" then "Alpha",
							// giving " 2.0T"; the title reads "Alpha Motors Z 2.0T".
							factoryName = factoryName.replace(brandName, "");
							serieName = serieName.replace(factoryName, "").replace(brandName, "");
							specsName = specsName.replace(serieName, "").replace(factoryName, "").replace(brandName, "");
							cartitle.setText(Utility.checkString(brandName) + Utility.checkString(factoryName) + Utility.checkString(serieName) + Utility.checkString(specsName));
						}
						
						//油耗评测图表
						ArrayList<String> xValues = new ArrayList<String>();
						ArrayList<Entry> yValues = new ArrayList<Entry>();
						// Each item needs a "startTime" in "yyyy-MM-dd HH:mm:ss", which is
						// relabelled as zero-padded "yyyy.MM.dd", and an "oilConsumptionNum".
						JSONArray oilConsumptions = data.optJSONArray("oilConsumptions");
						if(oilConsumptions != null && oilConsumptions.length() > 0){
							for( int i = 0 ;i < oilConsumptions.length();i++){
								JSONObject item = oilConsumptions.optJSONObject(i);
								//获取数据
								//x 轴
								SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									Date date = formatter.parse(item.optString("startTime"));
									SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy.MM.dd");
									String  dateString = formatter2.format(date);
									xValues.add(dateString);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// The value is rounded to two decimals through the text form and
								// parsed back so chart points match the displayed precision; a
								// missing field counts as 0.
								String yEnity = String.valueOf(Math.round(item.optDouble("oilConsumptionNum", 0) * 100) / 100.0);
								// The x index is the loop counter, so points are spaced evenly by
								// position rather than by date.
								yValues.add(new Entry(Float.parseFloat(yEnity),i));
							}
							// These visibility calls run after the suggestion branch and override
							// it, so the advice is hidden whenever there are no points.
							oildetailNotice.setVisibility(View.VISIBLE);
							findViewById(R.id.oildetail_noticeText).setVisibility(View.VISIBLE);
							
							findViewById(R.id.chatNodata).setVisibility(View.GONE);
							
							// Grid lines are drawn only when there is data, so an empty chart
							// shows a blank area behind chatNodata.
							mLineChart.getXAxis().setDrawGridLines(true);
							mLineChart.getAxisLeft().setDrawGridLines(true);
						}else{
							oildetailNotice.setVisibility(View.GONE);
							findViewById(R.id.oildetail_noticeText).setVisibility(View.GONE);
							
							findViewById(R.id.chatNodata).setVisibility(View.VISIBLE);
							
							mLineChart.getXAxis().setDrawGridLines(false);
							mLineChart.getAxisLeft().setDrawGridLines(false);
						}
						//给chart加上数据
						LineData lineData =  getLineData(xValues,yValues);
						//曲线上添加值格式
						lineData.setValueFormatter(new ValueFormatter() {
							/** 保留到小数点2位*/
						    private DecimalFormat df = new DecimalFormat("#.##");
						    @Override
						    public String getFormattedValue(float v) {
						        return df.format(v);
						    }
						});
						//添加数据
						mLineChart.setData(lineData);
						//刷新界面
						mLineChart.invalidate();
						// The loading view is stopped only after every view is filled; a success
						// status without "data" shows the server-fault view instead.
						myEmptyView.stopLoadingView();
					} else {
						myEmptyView.showServerFaultView();
					}
				} else {
					// A non-blank errorDesp is toasted and the previous content stays visible; a
					// blank one shows the server-fault view.
					String errMsg = response.optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim())){
						toast(errMsg);
						myEmptyView.stopLoadingView();
					}else{
						myEmptyView.showServerFaultView();
					}
				}
			}
			
			@Override
			public void onError(VolleyError ve) {
				// A networkResponse means the server answered with an error status; without one
				// the request never got a reply, so the general fault view is shown.
				if (ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					myEmptyView.showFaultView();
				}
			}
		};
		
		HttpUtil.newJsonRequest(this, 0, reqUrl, param, onBack, "getOilData");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any screen returning result code 1 triggers a reload, whatever the request code.
		if(resultCode == 1){
			getOilData();
		}
	}
	
	@Override
	public void onEmptyClick() {
		// Retry is ignored while CbbConfig.netStats is false.
		if(CbbConfig.netStats){
			getOilData();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initActionBar(){
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("油耗");
		ImageView menu1 = (ImageView) mainActionBarView.findViewById(R.id.title_menu1);
		ImageView menu2 = (ImageView) mainActionBarView.findViewById(R.id.title_menu2);
		ImageView menu3 = (ImageView) mainActionBarView.findViewById(R.id.title_menu3);
		menu1.setImageResource(R.drawable.oil_add);
		menu2.setImageResource(R.drawable.oil_history);
		menu3.setImageResource(R.drawable.bbs_shared);//分享
		//添加按钮已在页面中，隐藏标题栏的添加按钮
		menu1.setVisibility(View.GONE);
		menu2.setVisibility(View.VISIBLE);
		menu3.setVisibility(View.VISIBLE);
		menu1.setOnClickListener(this);
		menu2.setOnClickListener(this);
		menu3.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause under the same name string, so
		// both must change together.
		MobclickAgent.onPageStart("故障警示页面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("故障警示页面");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void cancleRequest() {
		// Cancels requests on the shared queue carrying the "getOilData" tag, the tag given at the
		// request call.
		CbbConfig.requestQueue.cancelAll("getOilData");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_menu2://油耗历史
			Intent intent = new Intent();
			intent.setClass(this, OilHistoryActivity.class);
			// Request code 2; the screen reloads only if the history screen returns result code 1.
			startActivityForResult(intent, 2);
			break;
		case R.id.title_menu3://分享
			Bundle bundle = new Bundle();
			// The share content is the car title; the link carries the same user and date range as
			// the data request, but on WAP_URL.
			bundle.putString("content", cartitle.getText().toString());
			bundle.putString("title", "【油耗】专家教你如何降低油耗");
			bundle.putInt("picId",R.drawable.shared);
			bundle.putString("type", "OilConsumptionShare");
			String start = startTime.getText().toString().replaceAll("\\.", "-");
			String end = endTime.getText().toString().replaceAll("\\.", "-");
			bundle.putString("url", CbbConfig.WAP_URL+"/oilConsumption/detail?userId="+CbbConfig.user.getUserId()+"&startTime="+ start +"&endTime="+end);
			// Request code 601 with fade-in and fade-out transitions.
			ActivityUtil.next(OilDetailActivity.this, SharedActivity.class, bundle, 601,R.anim.abc_fade_in,R.anim.abc_fade_out);
			break;
		case R.id.oildetail_startTime://起始时间
			int year = time.get(Calendar.YEAR);
			int month = time.get(Calendar.MONTH);
			int day = time.get(Calendar.DAY_OF_MONTH);
			// Opens at the current start date; choosing a date updates the label and time, then
			// reloads.
			DatePickerDialog dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					startTime.setText(year+"."+(monthOfYear+1)+"."+dayOfMonth);
					// set changes only the date fields; the time of day stays as it was.
					time.set(year, monthOfYear, dayOfMonth);
					getOilData();
				}
			}, year, month, day);
			dialog.getDatePicker().setMaxDate(timeNext.getTimeInMillis());
			dialog.show();
			break;
		case R.id.oildetail_endTime://结束时间
			int yearn = timeNext.get(Calendar.YEAR);
			int monthn = timeNext.get(Calendar.MONTH);
			int dayn = timeNext.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dialogn = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view,int year, int monthOfYear, int dayOfMonth) {
					endTime.setText(year+"."+(monthOfYear+1)+"."+dayOfMonth);
					timeNext.set(year, monthOfYear, dayOfMonth);
					getOilData();
				}

			}, yearn, monthn, dayn);
			// The end date is kept between the chosen start and now.
			dialogn.getDatePicker().setMaxDate(System.currentTimeMillis());
			dialogn.getDatePicker().setMinDate(time.getTimeInMillis());
			dialogn.show();
			break;
		case R.id.oildetail_addBtn://添加按钮
			Intent intents = new Intent();
			intents.setClass(this, OilAddactivity.class);
			startActivityForResult(intents, 1);//1 代表从 OilAddactivity 返回到本界面
			break;
		default:
			break;
		}
	}
}
