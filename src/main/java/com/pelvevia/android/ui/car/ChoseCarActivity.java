/*
 * Walks the user down three levels of the bundled car database, brand, series and model, showing
 * each level in one plain string list, then posts the chosen model to the server. One set of
 * parallel lists (rows, ids, letters, names) is refilled by fill for whichever level is on screen.
 * The level field tells onItemClick and onKeyDown how to read a tapped position or a back press.
 * Brand and series choices are kept in fields so later queries and the final save can use them.
 * The letter bar is visible only at brand level. A successful save marks the cached user as having
 * a car and returns result 10.
 */
package com.pelvevia.android.ui.car;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.car.view.IIndexBarFilter;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CarDBManager;
import com.pelvevia.android.utils.CarSQLOperateImpl;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择车型: brand (A–Z, with a letter bar) → series → model, read from the bundled car database
 * (car.db). The chosen model is saved to the user's car; the caller gets result 10.
 */
public class ChoseCarActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		IIndexBarFilter {
	/**
	 * Current depth of the brand, series and model walk; each show method sets it, and onItemClick
	 * and onKeyDown read it.
	 */
	private static final int LEVEL_BRAND = 0;
	private static final int LEVEL_SERIES = 1;
	private static final int LEVEL_SPECS = 2;

	private ListView listView;
	private LinearLayout letterBar;
	private TextView letterShow;
	private TextView pathText;
	private ArrayAdapter<String> adapter;
	/**
	 * Display strings bound to the adapter; this list object is given to the ArrayAdapter once, so
	 * fill clears and refills it in place rather than replacing it.
	 */
	private List<String> rows = new ArrayList<String>();
	/** ids and first letters of the rows shown */
	private List<String> ids = new ArrayList<String>();
	private List<String> letters = new ArrayList<String>();
	/**
	 * Plain names, parallel to rows, so a click can read a name without the group prefix or
	 * padding.
	 */
	private List<String> names = new ArrayList<String>();

	private int level = LEVEL_BRAND;
	/**
	 * Selections carried forward: the brand fields feed the series query and the path text, the
	 * series fields feed the model query, and all of them go into the save request.
	 */
	private String brandId;
	private String brandName;
	private String seriesId;
	private String seriesName;
	/**
	 * The series row's group column, which in the series query is the maker name; it is kept only
	 * for the save request.
	 */
	private String factoryName;
	/**
	 * True when the screen is opened to change an existing car; here it only changes the title.
	 */
	private boolean update;

	private CarDBManager dbm;
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chose_car);
		update = getIntent().getBooleanExtra("update", false);
		initActionBar();
		listView = (ListView) findViewById(R.id.car_list);
		letterBar = (LinearLayout) findViewById(R.id.car_letters);
		letterShow = (TextView) findViewById(R.id.car_letterShow);
		pathText = (TextView) findViewById(R.id.car_path);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The database is opened before the first query and stays open until onDestroy.
		dbm = new CarDBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		// The bar's letters are built only once, here; each show method then switches its
		// visibility.
		showBrands();
		initLetterBar();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		mainActionBarView.findViewById(R.id.title_textsRight1).setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(update ? "更换车型" : "选择车型");
	}

	/**
	 * Runs a query on car.db and fills the list: column 0 id, 1 name, 2 first letter or group.
	 */
	private void fill(String sql, String[] args, boolean withLetter) {
		rows.clear();
		ids.clear();
		letters.clear();
		names.clear();
		// When there is no database handle or no CarBrands table, the lists stay empty but the
		// adapter is still refreshed, so the screen shows an empty list.
		if (db != null && new CarSQLOperateImpl().tabIsExist(db, "CarBrands")) {
			Cursor cursor = db.rawQuery(sql, args);
			String lastGroup = null;
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				// A null group is stored as an empty string so the equals test below and the
				// comparison in filterList never meet null.
				String group = cursor.getString(2) == null ? "" : cursor.getString(2);
				ids.add(id);
				names.add(name);
				letters.add(group);
				// The group (letter, maker or year) is written on the first row of each group.
				if (withLetter && !group.equals(lastGroup)) {
					// For groups A, A, B the rows become "A    name1", "      name2", "B
					// name3", while letters keeps the group on every row so the letter bar can
					// still find it.
					rows.add(group + "    " + name);
				} else {
					rows.add("      " + name);
				}
				lastGroup = group;
			}
			cursor.close();
		}
		// Scrolling back to the top keeps a new level from opening at the previous level's scroll
		// offset.
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
	}

	private void showBrands() {
		level = LEVEL_BRAND;
		// Ordered by first letter, so all brands of one letter are contiguous and filterList can
		// jump to the first match.
		fill("select brandId, brandName, bfirstletter from CarBrands order by bfirstletter, brandName",
				null, true);
		letterBar.setVisibility(View.VISIBLE);
		pathText.setText("请选择品牌");
	}

	private void showSeries() {
		level = LEVEL_SERIES;
		// Ordered by maker, so the group written on the first row of each block is the maker name.
		fill("select seriesId, serieName, factoryName from CarSeries where brandId = ? order by factoryName, seriesorder",
				new String[] { brandId }, true);
		letterBar.setVisibility(View.GONE);
		pathText.setText(brandName);
	}

	private void showSpecs() {
		level = LEVEL_SPECS;
		// Newest year first; the year is the group written on the first row of each year block.
		fill("select specsId, specsName, yearName from CarSpecs where seriesId = ? order by yearName desc, specsName",
				new String[] { seriesId }, true);
		letterBar.setVisibility(View.GONE);
		pathText.setText(brandName + " > " + seriesName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the lists filled by the last fill call, which is why level must
		// always match the list on screen.
		switch (level) {
		case LEVEL_BRAND:
			brandId = ids.get(position);
			brandName = names.get(position);
			showSeries();
			break;
		case LEVEL_SERIES:
			seriesId = ids.get(position);
			seriesName = names.get(position);
			// At series level the letters list holds the maker name, not a letter.
			factoryName = letters.get(position);
			showSpecs();
			break;
		case LEVEL_SPECS:
			// At model level a tap saves instead of descending; the level does not change, so a
			// failed save leaves the model list in place.
			saveCar(ids.get(position), names.get(position));
			break;
		default:
			break;
		}
	}

	/**
	 * A–Z on the right of the brand list; touching a letter jumps to its first brand.
	 */
	private void initLetterBar() {
		// Twenty-six children, each with height 0 and weight 1, so they share the bar height
		// evenly.
		for (char c = 'A'; c <= 'Z'; c++) {
			TextView tv = new TextView(this);
			tv.setText(String.valueOf(c));
			tv.setTextSize(11);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					0, 1));
			letterBar.addView(tv);
		}
		letterBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int count = letterBar.getChildCount();
				// Lifting or cancelling the touch hides the big letter overlay; every other action
				// moves the selection.
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					letterShow.setVisibility(View.GONE);
					return true;
				}
				// Each letter owns an equal slice of the bar; a 520 px bar gives 20 px cells, so a
				// touch at y = 45 maps to index 2, the letter C.
				float cell = (float) letterBar.getHeight() / count;
				// Guarded so that a bar not yet measured, with height 0, gives index 0 instead of
				// dividing by zero.
				int current = cell <= 0 ? 0 : (int) (event.getY() / cell);
				// Clamped because a drag can leave the bar, giving a negative y or a y past the
				// last cell.
				current = Math.max(0, Math.min(count - 1, current));
				String letter = ((TextView) letterBar.getChildAt(current)).getText().toString();
				filterList(event.getY(), current, letter);
				return true;
			}
		});
	}

	@Override
	public void filterList(float height, int current, String indexchar) {
		letterShow.setText(indexchar);
		letterShow.setVisibility(View.VISIBLE);
		// Jumps to the first row whose group matches, ignoring case; if no brand has that letter,
		// the list stays where it is.
		for (int i = 0; i < letters.size(); i++) {
			if (indexchar.equalsIgnoreCase(letters.get(i))) {
				listView.setSelection(i);
				break;
			}
		}
	}

	/**
	 * POST /userCar/updateCarType {userId, brandId, seriesId, specsId} and the names shown for them
	 */
	private void saveCar(String specsId, String specsName) {
		// Without a logged-in user nothing is sent and no dialog is shown.
		if (CbbConfig.user == null) {
			return;
		}
		mDialog.show();
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			// The ids come from the database as strings and are sent as numbers.
			param.put("brandId", Long.parseLong(brandId));
			param.put("seriesId", Long.parseLong(seriesId));
			param.put("specsId", Long.parseLong(specsId));
			param.put("brandName", brandName);
			param.put("factoryName", factoryName);
			param.put("serieName", seriesName);
			param.put("specsName", specsName);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				// statusCode 1 means success; any other value shows the server's errorDesp, or a
				// generic network message when that is blank.
				if (response.optInt("statusCode", 0) == 1) {
					// The cached user now has a car.
					try {
						if (CbbConfig.userObj != null) {
							CbbConfig.userObj.put("userCar", true);
							// Writes the changed cached user back through preferencesManager so
							// the flag is kept.
							CbbConfig.saveUserInfo(preferencesManager);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					toast("保存成功");
					// Result 10 tells the caller, such as MyCarActivity, to reload the car.
					setResult(10);
					ActivityUtil.goBack(ChoseCarActivity.this);
				} else {
					String errMsg = response.optString("errorDesp", "");
					toast(!TextUtils.isEmpty(errMsg.trim()) ? errMsg : "网络错误");
				}
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
				toast("网络连接失败");
			}
		};
		// The tag saveCarType is what cancleRequest cancels.
		HttpUtil.newJsonRequest(this, Method.POST, CbbConfig.BASE_URL + "/userCar/updateCarType",
				param, onBack, "saveCarType");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one level before leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK && level != LEVEL_BRAND) {
			// From models, back returns to the same brand's series, queried again with the stored
			// brandId; from series it returns to brands.
			if (level == LEVEL_SPECS) {
				showSeries();
			} else {
				showBrands();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes through the manager only when onCreate obtained a database handle.
		if (db != null) {
			dbm.closeDatabase();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page start here pairs with page end in onPause.
		MobclickAgent.onPageStart("选择车型页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择车型页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("saveCarType");
	}
}
