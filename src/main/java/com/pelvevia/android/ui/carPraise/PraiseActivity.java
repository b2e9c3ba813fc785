/*
 * Shows the top-level car brands from the local database grouped under index letters, with a
 * touchable letter bar that jumps the list to a letter's section. Tapping a brand opens one of two
 * panels. When started from car authentication, an expandable list shows the brand's sub-brands
 * and their models, and the chosen model is returned as the result. Otherwise a slide-in panel
 * lists the sub-brands. Every query goes through getChildList by parent id. The letter grouping is
 * kept in the shared CbbConfig.brandListData map and is only rebuilt while that map is empty.
 * initView must run before initData, which fills the list items, letter views and adapters created
 * there.
 */
package com.pelvevia.android.ui.carPraise;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.icu.text.AlphabeticIndex;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BrandsExAdapter;
import com.pelvevia.android.adapter.ChildBrandAdapter;
import com.pelvevia.android.adapter.PraiseAdapter;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.Brands;
import com.pelvevia.android.entity.PraiseItem;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PraiseActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener{
	/** 数据源 */
	private Map<String, List<Brand>> mData = null;
	/** 拼音 */
	private List<String> keys = null;
	/** 整理好的listItem */
	private List<PraiseItem> listItems = null;
	/** 车辆mAdapter */
	private PraiseAdapter pa = null;
	
	/** 主listView */
	private ListView containerList = null;
	/** 拼音container */
	private LinearLayout letters = null;
	/** 拼音dialog（控制） */
	private TextView mDisplayLetter = null;
	private Handler mHandler;
	private Runnable mRunnable;
	
	/** 子品牌显示区域 */
	private RelativeLayout childArea = null;
	private ListView childList = null;
	private ChildBrandAdapter cba = null;
	
	private TextView closeChildArea = null;
	
	private Animation show = null;
	private Animation hide = null;
	private Animation fadeIn = null;
	private Animation fadeOut = null;
	
	/** 未展示 子品牌 提示 */
	private TextView noCarTip = null;
	/** 父品牌名称 */
	private TextView carParentName = null;
	
	
	/** 更加细化的车型选择页面 */
	private LinearLayout brandsListArea = null;
	private ExpandableListView brandsList = null;
	private List<Brands> brandsData = null;
	private BrandsExAdapter beaAdapter = null;
	private TextView brandsFatherName = null;
	
	/** 是否来自车辆认证页面 */
	private boolean isFromCarAuth = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.praise);
		initView();
		initData();
	}

	private void initView(){
		// This flag decides, in the brand click listener below, which of the two panels a brand
		// tap opens.
		isFromCarAuth = getIntent().getExtras().getBoolean("isFromAuth");
		
		// 口碑品牌按拼音首字母分组: 第一次打开时读入本地数据库的顶级品牌 (parentId 为 0)
		if (CbbConfig.brandListData.isEmpty()) {
			// The ICU alphabetic index for the Chinese locale puts each brand name into a bucket;
			// the bucket's label is the section key the brand is stored under.
			AlphabeticIndex.ImmutableIndex<Brand> index = new AlphabeticIndex<Brand>(Locale.CHINA).buildImmutableIndex();
			for (Brand br : getChildList("0")) {
				String py = index.getBucket(index.getBucketIndex(br.getBrandName())).getLabel();
				if (!CbbConfig.brandListData.containsKey(py)) {
					CbbConfig.brandListData.put(py, new ArrayList<Brand>());
				}
				CbbConfig.brandListData.get(py).add(br);
			}
		}
		// The section order, and so the order of list headers and letter-bar cells, is whatever
		// order the shared map's key set iterates in.
		mData = CbbConfig.brandListData;
		keys = new ArrayList<String>();
		Iterator it = mData.keySet().iterator();
		while(it.hasNext()){
			keys.add((String) it.next());
		}
		
		containerList = (ListView) findViewById(R.id.containerList);
		pa = new PraiseAdapter(this);
		listItems = new ArrayList<PraiseItem>();
		letters = (LinearLayout) findViewById(R.id.letters);
		letters.setOnTouchListener(this);
		mDisplayLetter = (TextView) findViewById(R.id.displayLetter);
		mHandler = new Handler();
		// Hides the floating letter; displayLetter reposts this runnable on every touch, so it
		// only runs after touching stops.
		mRunnable = new Runnable() {
            public void run() {
            	mDisplayLetter.startAnimation(AnimationUtils.loadAnimation(PraiseActivity.this, R.anim.hide_letter));
            	mDisplayLetter.setVisibility(View.GONE); // 延迟隐藏
            }
        };

        /* childArea */
        childArea = (RelativeLayout) findViewById(R.id.childArea);
        childList = (ListView) findViewById(R.id.childList);
        closeChildArea = (TextView) findViewById(R.id.closeChildArea);
        closeChildArea.setOnClickListener(this);
        
    	show = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
		hide = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
		
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		
        cba = new ChildBrandAdapter(this);
        childList.setAdapter(cba);
        // Taps in the sub-brand panel go to childClick, which opens the detail page.
        cba.setChildClick(childClick);
        
        noCarTip = (TextView) findViewById(R.id.noCarTip);
        
        carParentName = (TextView) findViewById(R.id.carParentName);
        findViewById(R.id.back).setOnClickListener(this);
        
        brandsListArea = (LinearLayout) findViewById(R.id.brandsListArea);
        brandsList = (ExpandableListView) findViewById(R.id.brandsList);
        brandsData = new ArrayList<Brands>();
        // The adapter gets the same brandsData list that the auth-path click handler clears and
        // refills.
        beaAdapter = new BrandsExAdapter(this,brandsData,chooseCarClick);
        brandsList.setAdapter(beaAdapter);
        brandsFatherName = (TextView) findViewById(R.id.brandsFatherName); 
        findViewById(R.id.brandBack).setOnClickListener(this);
	}
	
	/**
	 * Flattens the map into one list: each key adds a header item followed by its brands. For
	 * example, keys A and B with 2 and 1 brands give 5 items: A, brand, brand, B, brand.
	 */
	private void initData(){
		for(int i=0; i<mData.size(); i++){
			String key = keys.get(i);
			PraiseItem pi = new PraiseItem();
			pi.setType(PraiseItem.type_py);
			pi.setPy(key);
			listItems.add(pi);
			List<Brand> bl = mData.get(key);
			for(int j=0; j<bl.size(); j++){
				Brand br = bl.get(j);
				PraiseItem p = new PraiseItem();
				p.setType(PraiseItem.type_br);
				p.setBr(br);
				listItems.add(p);
			}
		}
		
		// Adds one letter cell per key, in the same order as keys, so a cell's index in the bar is
		// also its index in keys for onTouch.
		for(int i=0; i<keys.size(); i++){
			TextView letter = new TextView(this);
			// Zero height with weight 1 gives every letter cell an equal share of the bar's
			// height.
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
			lp.weight = 1f;
			letter.setLayoutParams(lp);
			letter.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_green_selector));
			letter.setText(keys.get(i));
			letter.setTextColor(Color.GRAY);
			letter.setGravity(Gravity.CENTER);
			letter.setTextSize(14f);
			letter.setPadding(5, 0, 5, 0);
			letters.addView(letter);
		}
		
		pa.setMainListData(listItems);
		containerList.setAdapter(pa);
		pa.setClickListener(listener);
	}
	
	private void displayLetter() {
        // Cancelling the pending hide restarts the 600 ms timer, so the letter stays visible while
        // the finger keeps moving.
        mHandler.removeCallbacks(mRunnable);
        mDisplayLetter.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mRunnable, 600);
    }


	/**
	 * Height of one letter cell, cached on the first touch; 0 means not yet computed.
	 */
	private float mLinearLayoutHeight = 0;
	
	public boolean onTouch(View v, MotionEvent event) {
		// Computed on touch rather than at creation because the measured height is only known
		// after layout. For example, a 400px bar with 20 keys gives 20px cells.
		if (0 == mLinearLayoutHeight) {
            mLinearLayoutHeight = (float) letters.getMeasuredHeight() / keys.size(); 
        }
		int id = v.getId();
		if (R.id.letters == id) {
			float offsetY = event.getY();
			// The cell under the finger: with 20px cells, y=5 and y=15 give index 0, y=25 index 1.
			int itemIdex = (int)(offsetY / mLinearLayoutHeight);
            // A finger above or below the bar gives a negative or too-large index, which is
            // ignored.
            if (itemIdex >= 0 && itemIdex < keys.size()) {
                mDisplayLetter.setText(keys.get(itemIdex));
                displayLetter();
                // The adapter returns the position of that key's header item, and the list scrolls
                // so the header is at the top.
                int index = pa.getPyItemIndex(keys.get(itemIdex));
                containerList.setSelection(index);
            }
		}
		// Consuming every event keeps the MOVE events coming, so dragging along the bar keeps
		// updating the selection.
		return true;
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.closeChildArea:
			childArea.setVisibility(View.GONE);
			childArea.startAnimation(hide);
			break;
		case R.id.back:
			ActivityUtil.goBack(this);
			break;
		case R.id.brandBack:
			brandsListArea.setVisibility(View.GONE);
			brandsListArea.startAnimation(fadeOut); 
			break;
		default:
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back closes the sub-brand panel first, but only on the first key event rather than on
		// repeats; any other case falls through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& childArea.getVisibility() == View.VISIBLE){
			childArea.setVisibility(View.GONE);
			childArea.startAnimation(hide);
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	PraiseAdapter.ItemClickListener listener = new PraiseAdapter.ItemClickListener() {

		@Override
		public void brandChildClick(Brand br) {
			// Builds two levels: the tapped brand's children become groups, and each group holds
			// that child's own children. This takes one query for the tapped brand plus one per
			// child.
			if(isFromCarAuth){
				/** 将点击等切换为展示此品牌下的所有车型 ，并在认证页面显示*/
				brandId =br.getId();
				String fatherName = br.getBrandName();
				brandsFatherName.setText(fatherName);
				List<Brand> children1 = getChildList(String.valueOf(br.getId()));
				if(children1.size() > 0){
					brandsData.clear();
					for(Brand b : children1){
						String name = b.getBrandName();
						List<Brand> brands = getChildList(String.valueOf(b.getId()));
						 Brands bs = new Brands();
						 bs.setFatherBrandName(name);
						 bs.setBrands(brands);
						 brandsData.add(bs); 
					}
					  
					beaAdapter.setDataList(brandsData);
					beaAdapter.notifyDataSetInvalidated();
					beaAdapter.notifyDataSetChanged();
					 
					brandsListArea.setVisibility(View.VISIBLE);
					brandsListArea.startAnimation(fadeIn);
				}else{
					toast("T_T对不起，暂无相关车型数据");
				}
				
			}else{
				
				// Slides the panel in only when it is hidden, so tapping another brand while it is
				// open just swaps its contents.
				if(childArea.getVisibility() != View.VISIBLE){
					childArea.setVisibility(View.VISIBLE);
					childArea.startAnimation(show);
				}
				// If the header already shows this brand's name, the panel already holds its
				// children, so the query is skipped.
				if(br.getBrandName().equals(String.valueOf(carParentName.getText()))){
					sPrint("same click");
				}else{
					carParentName.setText(br.getBrandName());
					List<Brand> children = getChildList(String.valueOf(br.getId()));
					if(children.size() > 0){
						noCarTip.setVisibility(View.GONE);
						childList.setVisibility(View.VISIBLE);
						cba.setChildList(children);
						cba.notifyDataSetInvalidated();
						cba.notifyDataSetChanged();
					}else{
						// A brand with no sub-brands shows the empty tip in place of the list.
						noCarTip.setVisibility(View.VISIBLE);
						childList.setVisibility(View.GONE);
					}
				}
			}
		}
		
	};
	
	private long brandId = 0;
	/**
	 * Returns result code 12 with the brand id saved on the last tap, the group name and the
	 * chosen model.
	 */
	BrandsExAdapter.ItemClick chooseCarClick = new BrandsExAdapter.ItemClick() {

		@Override
		public void handleOnChooseCar(String fatherName,Brand br) {
			Bundle bd = new Bundle();
			bd.putLong("brandId", brandId);
			bd.putString("fatherName", fatherName);
			bd.putSerializable("carInfo", br);
			ActivityUtil.goBackWithResult(PraiseActivity.this, 12, bd);
		}
 
	};
	
	
	/**
	 * Opens the praise detail page for the tapped sub-brand, with request code 11.
	 */
	ChildBrandAdapter.ChildClick childClick = new ChildBrandAdapter.ChildClick() {

		@Override
		public void handleOnItemClick(Brand br) {
			Bundle bd = new Bundle();
			bd.putSerializable("carInfo", br);
			ActivityUtil.next(PraiseActivity.this, PraiseDetailActivity.class, bd, 11);
		}
		
	};
	
	/**
	 * Opens a DBManager per call and closes it after the query. It returns null when no database
	 * could be obtained, and it only closes the database in the case where one was obtained.
	 */
	private List<Brand> getChildList(String parentId){
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		List<Brand> list = null;
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			list = sqlo.findBrandByParentId(sql, parentId);
			dbm.closeDatabase();
		}
		return list;
	}

	
	/**
	 * Page tracking for analytics; onPause ends the same page name.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("选择车型");
		MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择车型");
		MobclickAgent.onPause(this);
	}
	
	
}
