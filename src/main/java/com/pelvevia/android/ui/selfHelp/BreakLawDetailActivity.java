/*
 * Shows the result of a violation query handed over as a JSON string in the intent extra "data".
 * Each element of the "Data" array becomes a BreakLawItem shown in a ListView through
 * BreakLawAdapter. The top-level DataCount, sumFineAmount and sumPorint values fill three summary
 * text views. All parsing and view binding happen once in init, which runs after setContentView so
 * the view lookups succeed. onResume and onPause report page timing to the analytics agent.
 */
package com.pelvevia.android.ui.selfHelp;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BreakLawAdapter;
import com.pelvevia.android.entity.BreakLawItem;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 违章查询结果
 * @ClassName: BreakLawDetailActivity 
 */
public class BreakLawDetailActivity extends BaseActivity {
	/**请求结果*/
	private TextView breakTimes = null;
	private TextView punishMoney = null;
	private TextView decreasePoint = null;
	
	/**数据结果列表*/
	private List<BreakLawItem> dataList = null;
	private BreakLawAdapter bla = null;
	private ListView breakLawList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.break_law_detail);
		init();
	}

	private void init(){
		JSONObject dtObj = null;
		try {
			// If the string is not valid JSON, the constructor throws and the catch falls back to
			// an empty object and list, so the screen shows blank summaries and no rows.
			dtObj = new JSONObject(getIntent().getExtras().getString("data"));
			JSONArray detail = dtObj.optJSONArray("Data");
			dataList = new ArrayList<BreakLawItem>();
			// A missing or non-array "Data" makes optJSONArray return null, which this condition
			// turns into zero iterations instead of a crash.
			for(int i=0;detail != null && i<detail.length();i++){
				JSONObject obj = (JSONObject) detail.get(i);
				BreakLawItem bli = new BreakLawItem();
				// Missing keys become empty strings, so the adapter gets text rather than null.
				bli.setCityViolationRoad(obj.optString("CityViolationRoad",""));
				bli.setFineAmount(obj.optString("FineAmount",""));
				bli.setPorint(obj.optString("Porint",""));
				bli.setRegulationName(obj.optString("RegulationName",""));
				bli.setViolationTime(obj.optString("ViolationTime",""));
				dataList.add(bli);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (dtObj == null) {
				dtObj = new JSONObject();
			}
			// When parsing fails partway through the array, dataList already exists, so the rows
			// added before the failure are kept.
			if (dataList == null) {
				dataList = new ArrayList<BreakLawItem>();
			}
		}
		breakLawList = (ListView) findViewById(R.id.breakLawList);
		bla = new BreakLawAdapter(this,dataList);
		breakLawList.setAdapter(bla);
		
		breakTimes = (TextView)findViewById(R.id.breakTimes);
		punishMoney = (TextView)findViewById(R.id.punishMoney);
		decreasePoint = (TextView)findViewById(R.id.decreasePoint);
		// optString without a fallback gives "" for an absent key, so the empty object from the
		// catch leaves these fields blank.
		breakTimes.setText(dtObj.optString("DataCount"));
		punishMoney.setText(dtObj.optString("sumFineAmount")); 
		decreasePoint.setText(dtObj.optString("sumPorint"));
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityUtil.goBack(BreakLawDetailActivity.this);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page start here and the page end in onPause bracket the time this screen is visible.
		MobclickAgent.onPageStart("违章查询结果界面");
		MobclickAgent.onResume(this); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("违章查询结果界面");
		MobclickAgent.onPause(this);
	}
	
}
