/*
 * Shows a car-maintenance reminder screen with two pages: page1 lists the maintenance items with
 * the method chosen for each, plus a mileage dial and reminder text, and page2 records a finished
 * maintenance by mileage, date and type. onCreate builds the views, restores any per-user cached
 * method choices into CbbConfig.methodString, then initPlan posts the plan request. The response
 * fills methodString (the adapter's data), list (the server's own suggestions), vosList and
 * typeListData, merges cached choices back in, and writes the cache again. Tapping an item opens a
 * choice dialog whose confirm updates the adapter item and the cache. Saving posts every item's
 * current method with the date and mileage, and on success it clears the cache and closes the
 * screen.
 */
package com.pelvevia.android.ui.fault;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.PlanAdapter;
import com.pelvevia.android.entity.BaoYang;
import com.pelvevia.android.entity.ItemVos;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CircleProgressBar;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaoYangRemindActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView listView;
	/**
	 * Backing list of the adapter; the user's method changes are written into these items and sent
	 * as "contents" on save.
	 */
	private List<BaoYang> methodString;
	private PlanAdapter adapter;
	/**
	 * Index-parallel copies of each item's server-suggested doMethods and content, kept apart so
	 * the suggestion survives after the user changes methodString.
	 */
	private List<BaoYang> list;
	/**
	 * Options for the item dialog that is open, rebuilt on every showChoiceDialog call; the
	 * confirm callback reads the picked option from it by index.
	 */
	private List<ItemVos> dialogList;
	private CircleProgressBar circleProgressBar;
	private TextView nowMileView;

	// group2
	private View page1;
	private View page2;
	private View submitBtn;
	private TextView timeView, mileageView, typeView;
	/**
	 * Date of the maintenance being recorded; it starts as today and is changed by the date
	 * picker.
	 */
	private Calendar time;// 时间选择
	private MyEmptyView myEmptyView;
	private TextView lastTime, lastMileage, suggestionText, notices,
			noticeText, noticeMileage, noticeTime;
	/**
	 * typeListData holds the maintenance-type options from the first item group; vosList holds
	 * every method option from the server's "itemsVos".
	 */
	private List<ItemVos> typeListData, vosList;
	private String[] dialogStr = null;
	/**
	 * Returned by the plan request and echoed back in the save request; cleared after a successful
	 * save.
	 */
	private String userCarBaoYangPushLogId;
	private int baoyangMileage;
	private String baoyangTime;
	private TextView titleText;
	/**
	 * Number field of the mileage dialog, reassigned each time that dialog is built; its watcher
	 * and confirm button read it.
	 */
	private EditText dialogText;
	/**
	 * Index into typeListData of the chosen maintenance type; the server default sets it, and a
	 * successful save resets it to 0.
	 */
	private int typeSelects = 0;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baoyang_remind);
		initActionBar();

		// Must run before initDate, which attaches the adapter to the listView found here.
		initView();
		list = new ArrayList<BaoYang>();
		methodString = new ArrayList<BaoYang>();
		vosList = new ArrayList<ItemVos>();
		initDate();
		// Restores the cache only when nothing is held in memory and the key userId + "_baoyang"
		// exists; if parsing fails, the stack trace is printed and the in-memory list stays as it
		// was.
		if ((CbbConfig.methodString == null || CbbConfig.methodString.size() == 0)
				&& preferencesManager.contains(CbbConfig.user.getUserId()
						+ "_baoyang")) {
			String preStr = preferencesManager.getString(
					CbbConfig.user.getUserId() + "_baoyang", "");
			try {
				CbbConfig.methodString = _mapper.readValue(preStr,
						new TypeReference<List<BaoYang>>() {
						});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs after the restore so the response handler can merge the cached choices into the
		// fresh list.
		initPlan();
	}

	private void initView() {
		lastMileage = (TextView) findViewById(R.id.baoyang_lastMileage);
		lastTime = (TextView) findViewById(R.id.baoyang_lastTime);
		suggestionText = (TextView) findViewById(R.id.baoyang_suggestion);
		notices = (TextView) findViewById(R.id.baoyang_notice);
		noticeMileage = (TextView) findViewById(R.id.baoyang_noticeMileage);
		noticeText = (TextView) findViewById(R.id.baoyang_noticeText);
		noticeTime = (TextView) findViewById(R.id.baoyang_noticeTime);
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		page1 = findViewById(R.id.baoyang_page1);
		page2 = findViewById(R.id.baoyang_page2);
		timeView = (TextView) findViewById(R.id.baoyang_time);
		mileageView = (TextView) findViewById(R.id.baoyang_mileage);
		typeView = (TextView) findViewById(R.id.baoyang_type);
		typeListData = new ArrayList<ItemVos>();
		nowMileView = (TextView) findViewById(R.id.baoyang_mileageView);

		// 完成液晶屏组件
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
		findViewById(R.id.baoyang_mileageBtn).setOnClickListener(this);
		findViewById(R.id.baoyang_timeBtn).setOnClickListener(this);
		findViewById(R.id.baoyang_typeBtn).setOnClickListener(this);
		submitBtn = findViewById(R.id.baoyang_remind_submit);
		submitBtn.setOnClickListener(this);
		findViewById(R.id.baoyang_remind_save).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.plan_list);
		// 时间选择
		time = Calendar.getInstance();
		int year = time.get(Calendar.YEAR);
		int month = time.get(Calendar.MONTH);
		int day = time.get(Calendar.DAY_OF_MONTH);
		timeView.setText(year + "/" + (month + 1) + "/" + day);
		mileageView.setText("");
		// The dial animation reads the static CbbConfig mileage fields, so those must already be
		// set when this screen opens.
		startProgress();
		nowMileView.setText(CbbConfig.nowMileage + "km");
	}

	/** 动出进度条 */
	private void startProgress() {
		// Two stages: the dial sweeps from its current value up to 100 in one second, then the end
		// listener animates it to the real progress; a zero odometer resets the dial first so the
		// sweep starts from empty.
		if (CbbConfig.nowMileage == 0) {// 没有里程表 数据 是0 则进度为 0
			circleProgressBar.setProgress(0);
		}
		float progress = circleProgressBar.getProgress();

		ObjectAnimator animator = ObjectAnimator.ofFloat(circleProgressBar,
				"progress", progress, 100);
		animator.setDuration(1000);
		animator.start();
		/** 调整为实际进度 */
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				float progress = 0;
				// Progress is the share of the min-to-max mileage window already driven: min 5000,
				// max 10000, now 7500 gives 2500 / 5000 * 100 = 50; max 0 leaves it at 0.
				if (CbbConfig.maxMileage != 0) {
					progress = ((float) (CbbConfig.nowMileage - CbbConfig.minMileage))
							/ (float) (CbbConfig.maxMileage - CbbConfig.minMileage)
							* 100;
				}
				float slide = circleProgressBar.getProgress();
				// Only the lower bound is clamped, so a negative value such as mileage below min
				// starts the dial at 0.
				if (progress < 0) {
					progress = 0;
				}

				ObjectAnimator animatorend = ObjectAnimator.ofFloat(
						circleProgressBar, "progress", slide, progress);
				animatorend.setDuration(1000);
				animatorend.start();

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}

	private void initDate() {
		adapter = new PlanAdapter(getApplicationContext(), methodString);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Subtracting the header count turns the list row into an index into the adapter's
				// data.
				showChoiceDialog(position - listView.getHeaderViewsCount());
			}
		});
	}

	/** 选择提醒方式 */
	private void showChoiceDialog(final int position) {
		// Builds the option list for one item from vosList, marks the server's suggestion and
		// preselects the current choice.
		final BaoYang baoyang = adapter.getItem(position);
		// doMethodsResultList is a comma-separated list of method ids: "1,3" keeps the vosList
		// entries with id 1 or 3, in vosList order; a piece that is not an integer makes parseInt
		// throw NumberFormatException.
		String[] doMethodsResults = baoyang.getDoMethodsResultList().split(",");
		dialogList = new ArrayList<ItemVos>();
		/** 从所有列表中挑出自己所需要的 */
		for (int i = 0; i < vosList.size(); i++) {
			for (int j = 0; j < doMethodsResults.length; j++) {
				if (vosList.get(i).getMethodId() == Integer
						.parseInt(doMethodsResults[j])) {
					dialogList.add(vosList.get(i));
					break;
				}
			}
		}
		/** 判断有没有建议选项(): 如果有 把自己所保养的项目排到第一个 */
		for (int i = 0; i < dialogList.size(); i++) {
			ItemVos vos = dialogList.get(i);
			if (list.get(position).getDoMethods() == vos.getMethodId()) {
				dialogList.remove(i);
				if (!vos.getMethodName().contains("(建议)")) {
					vos.setMethodName(vos.getMethodName() + "(建议)");
				}
				dialogList.add(0, vos);
			} else {
				// The ItemVos objects are shared with vosList, so a suffix added for one item
				// would persist; removing it here keeps other items' dialogs unmarked.
				vos.setMethodName(vos.getMethodName().replace("(建议)", ""));
			}
		}
		// Stays -1 when the item's current method is not among the options, and is passed on as
		// the dialog selection.
		int yourChioce = -1;
		// 找出当前保养方式在列表中的位置
		for (int i = 0; i < dialogList.size(); i++) {
			if (dialogList.get(i).getMethodId() == baoyang.getDoMethods()) {
				yourChioce = i;
				break;
			}
		}

		// Here the positive button is labelled cancel and does nothing; the negative button is
		// labelled confirm and applies the choice.
		CustomDialog.Builder builder = new CustomDialog.Builder(BaoYangRemindActivity.this)
				.setSingelChoise(true, dialogList)
				.setSelection(yourChioce)
				.setPositiveButton("取消",
						new CustomDialog.Builder.OnDialogListClickListener() {

							@Override
							public void onClick(int which) {
							}
						})
				.setNegativeButton("确认",
						new CustomDialog.Builder.OnDialogListClickListener() {

							@Override
							public void onClick(int which) {
								// which is -1 when nothing is selected, and then the item stays
								// unchanged.
								if (which != -1) {
									BaoYang baoyang = adapter
											.getItem(position);
									baoyang.setDoMethods(dialogList.get(which)
											.getMethodId());
									baoyang.setMethodName(dialogList
											.get(which).getMethodName());
									baoyang.setContentColor(dialogList.get(
											which).getMethodColor());
									try {
										// The choice is stored both in memory and in preferences
										// so that a later visit or a refetch with the same items
										// can restore it.
										CbbConfig.methodString = adapter
												.getDataList();
										preferencesManager
												.write(CbbConfig.user
														.getUserId()
														+ "_baoyang",
														Utility.CreateJson(
																_mapper,
																adapter.getDataList()));
									} catch (IOException e) {
										e.printStackTrace();
									}
									// 刷新adapter
									adapter.notifyDataSetChanged();
									adapter.notifyDataSetInvalidated();
									sPrint(which
											+ "---"
											+ baoyang.getDoMethods());
								}
							}
						});
		// Server suggestion 0 means no suggestion, and the dialog then shows the item's content as
		// its title.
		if (list.get(position).getDoMethods() == 0) {// 无建议
			builder.setSingelTitle(list.get(position).getBaoYangContent());
		}
		builder.create().show();
	}

	/** 获得app还是原厂建议方式默认方式（将App默认保养方式）的索引值 */
	private int getMothodId(int position) {
		// Returns the vosList index of the item's current method, or -1 when no option has that
		// id.
		BaoYang baoyang = adapter.getItem(position);

		for (int i = 0; i < vosList.size(); i++) {
			if (vosList.get(i).getMethodId() == baoyang.getDoMethods()) {
				return i;
			}
		}
		return -1;
	}

	/** 初始化保养计划 */
	private void initPlan() {
		// netWorkStates comes from the base activity; when offline no request is sent and the
		// fault view is shown.
		if (!netWorkStates) {
			myEmptyView.showFaultView();
			return;
		} else {
			myEmptyView.showLoadingView();
			// Cleared before each request so that a retry from the empty view does not append
			// duplicate rows.
			methodString.clear();
			String reqUrl = CbbConfig.BASE_URL
					+ "/userCarBaoYangContent/list/3.1";
			JSONObject param = new JSONObject();
			try {
				param.put("userId", CbbConfig.user.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println("##" + param.toString());
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
				@Override
				public void onSuccess(JSONObject response) {
					// statusCode 1 means success; any other code shows the non-blank errorDesp as
					// a toast and the empty view.
					int code = response.optInt("statusCode", 0);
					if (code != 1) {
						String msg = response.optString("errorDesp", "");
						if (!TextUtils.isEmpty(msg.trim())) {
							toast(msg);
						}
						myEmptyView.showEmptyView();
						return;
					}
					try {
						JSONObject data = response.optJSONObject("data");
						JSONArray jarray = data.optJSONArray("contents");
						// Only a non-empty "contents" array makes the rest of the data parsed;
						// otherwise the submit button is disabled.
						if (jarray != null && jarray.length() > 0) {
							for (int i = 0; i < jarray.length(); i++) {
								BaoYang baoyang = new BaoYang();
								JSONObject item = jarray.optJSONObject(i);
								baoyang.setUserCarBaoYangContentId(item
										.optLong("userCarBaoYangContentId"));
								baoyang.setDoMethods(item
										.optInt("doMethods"));
								baoyang.setItemName(item.optJSONObject("carBaoYangItem").optString("itemName"));
								baoyang.setBaoYangContent(item
										.optString("baoYangContent"));
								baoyang.setContentColor(item
										.optInt("contentColor"));
								baoyang.setDoMethodsResultList(item.optString("doMethodsResultList"));
								baoyang.setShowFlag(item.optBoolean("showFlag"));
								// 只在 保养提醒 时用的
								baoyang.setMethodName("");
								methodString.add(baoyang);
								
								// A separate copy, so that changing the adapter item later cannot
								// alter the recorded suggestion.
								BaoYang tmp = new BaoYang();
								tmp.setDoMethods(baoyang.getDoMethods());
								tmp.setBaoYangContent(baoyang.getBaoYangContent());
								list.add(tmp);
							}
							vosList = _mapper.readValue(data
									.optJSONArray("itemsVos").toString(),
									new TypeReference<List<ItemVos>>() {
									});
							

							JSONArray carBaoYangItemGroupVos = data
									.optJSONArray("carBaoYangItemGroupVos");
							
							// Only the first item group supplies the maintenance types:
							// typeSelects points to the item matching baoyangDefaultId, and the
							// item matching originalBaoyangDefaultId gets the "(原厂推荐)" suffix.
							if (carBaoYangItemGroupVos==null||carBaoYangItemGroupVos.length()==0) {
								
							}else {
								
								JSONArray jarray1 = carBaoYangItemGroupVos
										.optJSONObject(0).optJSONArray(
												"carBaoYangItems");
								int baoyangDefaultId = carBaoYangItemGroupVos
										.optJSONObject(0).optInt(
												"baoyangDefaultId");
								int originalBaoyangDefaultId = carBaoYangItemGroupVos
										.optJSONObject(0).optInt(
												"originalBaoyangDefaultId");
								for (int i = 0; i < jarray1.length(); i++) {
									ItemVos vos = new ItemVos();
									JSONObject item = jarray1
											.optJSONObject(i);
									vos.setMethodName(item
											.optString("itemName"));
									vos.setMethodId(item.optInt("itemId"));
									if (baoyangDefaultId == vos.getMethodId()) {
										typeSelects = i;
									}
									
									if (originalBaoyangDefaultId == vos
											.getMethodId()) {
										vos.setMethodName(item
												.optString("itemName")
												+ "(原厂推荐)");
									}
									typeListData.add(vos);
								}
								// If no item matches the default id, typeSelects keeps its earlier
								// value, which starts at 0.
								if (typeListData.size() > 0) {
									typeView.setText(typeListData.get(typeSelects).getMethodName());
								}
							}
							// 如果重新请求，且新的列表个数相同
							if (CbbConfig.methodString != null
									&& CbbConfig.methodString.size() != 0
									&& CbbConfig.methodString.size() == methodString
											.size()) {
								for (int i = 0; i < CbbConfig.methodString
										.size(); i++) {
									BaoYang baoyangTemp = CbbConfig.methodString.get(i);
									if (baoyangTemp.getUserCarBaoYangContentId() == methodString
											.get(i).getUserCarBaoYangContentId()) {
										methodString
												.get(i)
												.setMethodName(
														baoyangTemp
																.getMethodName());
										methodString
												.get(i)
												.setBaoYangContent(
														baoyangTemp
																.getBaoYangContent());
										methodString
												.get(i)
												.setContentColor(
														baoyangTemp
																.getContentColor());
										methodString
												.get(i)
												.setDoMethods(
														baoyangTemp
																.getDoMethods());
										methodString
												.get(i)
												.setItemName(
														baoyangTemp
																.getItemName());
									}
								}
							}
							// Writes the merged list back so that the cache matches what the
							// screen shows.
							preferencesManager.write(CbbConfig.user.getUserId()
									+ "_baoyang",
									Utility.CreateJson(_mapper, methodString));
							userCarBaoYangPushLogId = data
									.optString("userCarBaoYangPushLogId");
							baoyangMileage = data.optInt("baoyangMileage");
							baoyangTime = data.optString("baoyangTime");
							submitBtn.setEnabled(true);
							// baoyangTime arrives as yyyy-MM-dd and is shown as yyyy/MM/dd; any
							// other format throws ParseException, which skips the rest of this
							// display and setResult(2).
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd");
							Date date = null;
							if (!TextUtils.isEmpty(baoyangTime)) {
								date = format.parse(baoyangTime);
							}
							SimpleDateFormat formatTo = new SimpleDateFormat(
									"yyyy/MM/dd");
							// A missing date or zero mileage is treated as a new car with no
							// earlier maintenance, so the last-maintenance row is hidden.
							if (date == null || baoyangMileage == 0) {// 保养时间或里程为空则视为新车
								findViewById(R.id.baoyang_lastView).setVisibility(
										View.GONE);
							} else {
								lastMileage.setText("上次保养里程" + baoyangMileage + "km");
								lastTime.setText(formatTo.format(date));
							}
							// 建议
							suggestionText.setText("本次保养里程建议" + CbbConfig.maxMileage
									+ "km");
							// 提醒
							float total = CbbConfig.maxMileage
									- CbbConfig.minMileage;

							noticeMileage.setVisibility(View.GONE);
							noticeText.setVisibility(View.GONE);
							noticeTime.setVisibility(View.GONE);
							// Kilometres left until the upper mark: max 10000 and now 10300 give
							// -300, shown as "已超过 300km".
							int mileageLeft = CbbConfig.maxMileage - CbbConfig.nowMileage;

							// 0,0表示二者均未设置(minMileage最小保养里程 maxMileage最大保养里程)
							if (!(CbbConfig.minMileage == 0 && CbbConfig.maxMileage == 0)) {// 都为0
																							// 表示没有里程，和日期提醒
								// 里程 --
								if (mileageLeft < 0) {
									notices.setText("已超过");
									noticeMileage.setText((Math.abs(mileageLeft)) + "km");
									noticeMileage.setVisibility(View.VISIBLE);
								} else if (mileageLeft == 0) {
									notices.setText("该保养了");
								} else {// 日期
									if (CbbConfig.mileageTime < 0) {
										notices.setText("已超过");
										noticeTime.setText(Math
												.abs(CbbConfig.mileageTime) + "天");
										noticeTime.setVisibility(View.VISIBLE);
									} else if (CbbConfig.mileageTime == 0) {
										notices.setText("该保养了");
									} else if (CbbConfig.mileageTime == 9999) {

										if (CbbConfig.nowMileage > 0) {
											notices.setText("剩");
											noticeMileage.setText((Math.abs(mileageLeft))
													+ "km");
											noticeMileage.setVisibility(View.VISIBLE);
										} else if (CbbConfig.nowMileage == 0) {

										} else {// 无 公里提醒

										}

									} else {
										notices.setText("剩");
										noticeMileage.setText((Math.abs(mileageLeft)) + "km");
										noticeMileage.setVisibility(View.VISIBLE);
										noticeText.setText("或");
										noticeText.setVisibility(View.VISIBLE);
										noticeTime.setText(Math
												.abs(CbbConfig.mileageTime) + "天");
										noticeTime.setVisibility(View.VISIBLE);
									}
								}

							}
						} else {
							submitBtn.setEnabled(false);
						}
						// The caller receives result 2 whenever parsing got this far, including
						// the empty-contents case.
						setResult(2);

					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Runs even after a caught parse or mapping error, so the loading view always
					// stops on a successful response.
					adapter.notifyDataSetChanged();
					myEmptyView.stopLoadingView();
				}

				@Override
				public void onError(VolleyError ve) {
					// A networkResponse means the server answered with an error status; without
					// one the request failed in the network, and that gets the plain fault view.
					if (ve.networkResponse != null) {
						myEmptyView.showServerFaultView();
					} else {
						myEmptyView.showFaultView();
					}
				}
			};
			// The "getPlan" tag lets cancleRequest cancel this request.
			HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, param,
					onBack, "getPlan");
		}
	}

	@Override
	public void onEmptyClick() {
		// Retry from the empty view happens only when the network is up.
		if (netWorkStates) {
			initPlan();
		}
	}

	@SuppressWarnings("deprecation")
	private void initActionBar() {
		// A custom view replaces the title bar; titleText is kept so the page switches can change
		// the title.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		View view = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(view);
		view.findViewById(R.id.return_main).setVisibility(View.VISIBLE);

		view.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		TextView titleTexts = (TextView) view
				.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.GONE);

		titleText = (TextView) view.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("保养关爱");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("保养关爱页面"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("保养关爱页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on page2 returns to page1 and skips super, so the activity stays open.
			if (page2.getVisibility() == View.VISIBLE) {
				page2.setVisibility(View.GONE);
				page1.setVisibility(View.VISIBLE);
				titleText.setText("保养关爱");
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBack(View view) {
		// The action-bar return button follows the same page2 to page1 rule as the back key.
		if (page2.getVisibility() == View.VISIBLE) {
			page2.setVisibility(View.GONE);
			page1.setVisibility(View.VISIBLE);
			titleText.setText("保养关爱");
			return;
		}
		super.onBack(view);
	}

	private void saveBaoyang() {
		// The progress dialog is dismissed in every callback path of this request.
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangLog/save/3.2";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			// Mileage is sent as the text of mileageView, which the mileage dialog only fills with
			// a value not above the odometer.
			param.put("baoYangMileage", mileageView.getText().toString());
			int year = time.get(Calendar.YEAR);
			int month = time.get(Calendar.MONTH);
			int day = time.get(Calendar.DAY_OF_MONTH);
			// Sent as year-month-day without zero padding, with month + 1 for the zero-based
			// Calendar month.
			param.put("baoYangTime", year + "-" + (month + 1) + "-" + day);
			param.put("userCarBaoYangPushLogId", userCarBaoYangPushLogId);
			JSONArray jArray = new JSONArray();
			// Each item is sent with its current method, including any changes made in the choice
			// dialog.
			for (BaoYang bao : methodString) {
				JSONObject item = new JSONObject();
				item.put("userCarBaoYangContentId",
						bao.getUserCarBaoYangContentId());
				item.put("doMethods", bao.getDoMethods());
				jArray.put(item);
			}
			// itemId is sent only when maintenance types were loaded.
			if (typeListData.size() > 0) {
				param.put("itemId", typeListData.get(typeSelects).getMethodId());
			}
			param.put("contents", jArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int code = response.optInt("statusCode", 0);
				if (code != 1) {
					String msg = response.optString("errorDesp", "");
					// An errorDesp of null or the text "null" closes the dialog with no message.
					if (msg == null || msg.equals("null")) {
						mDialog.dismiss();
						return;
					}
					if (!TextUtils.isEmpty(msg.trim())) {
						toast(msg);
					} else {
						toast("网络错误");
					}
				} else {// 成功
					// On success the cache is removed from preferences and memory, the push log id
					// and type index are reset, a broadcast with flag 2 is sent, and result 3 is
					// set before finishing.
					preferencesManager.delete(CbbConfig.user.getUserId()
							+ "_baoyang");
					CbbConfig.methodString = null;
					userCarBaoYangPushLogId = null;
					typeSelects = 0;
					Intent mIntent = new Intent("android.intent.action.fragmentMain");
					mIntent.putExtra("flag", 2);
					sendBroadcast(mIntent);
					setResult(3);
					toast("提交成功");
					finish();
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, param,
				onBack, "saveBaoyang");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Submit only switches to the record page; saving happens through baoyang_remind_save.
		case R.id.baoyang_remind_submit:
			page1.setVisibility(View.GONE);
			page2.setVisibility(View.VISIBLE);
			titleText.setText("我要保养");
			break;
		case R.id.baoyang_timeBtn:
			// 时间选择
			if (time == null) {
				time = Calendar.getInstance();
			}
			int year = time.get(Calendar.YEAR);
			int month = time.get(Calendar.MONTH);
			int day = time.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							timeView.setText(year + "/" + (monthOfYear + 1)
									+ "/" + dayOfMonth);
							// Keeps time in step with the label, since saveBaoyang reads the date
							// from time.
							time.set(year, monthOfYear, dayOfMonth);
						}
					}, year, month, day);
			// Future dates cannot be picked.
			dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
			dialog.show();
			break;
		case R.id.baoyang_mileageBtn:

			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("请输入里程");
			builder.setShowPass(true);
			builder.setWatcher(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (!TextUtils.isEmpty(s)) {
						// The text turns red only for values above both the odometer and 999999;
						// with the 7-digit limit that means 1000000 to 9999999 when above
						// nowMileage.
						int mil = Integer.parseInt(s.toString());
						if (mil > CbbConfig.nowMileage && mil > 999999) {
							dialogText.setTextColor(0xffff0000);
						} else {
							dialogText.setTextColor(getResources().getColor(
									R.color.black_4C4C4C));
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// 拿到确定按钮并设置监听
			builder.setNegativeButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Empty input does nothing; a value above the odometer clears the
							// field and keeps the dialog open: with an odometer of 8000, 9000 is
							// rejected and 7500 is accepted.
							if (!TextUtils.isEmpty(dialogText.getText())) {
								int mil = Integer.parseInt(dialogText.getText()
										.toString());
								if (mil > CbbConfig.nowMileage) {
									dialogText.setText("");
									toast("本次保养输入里程" + mil + "与里程表总数"
											+ CbbConfig.nowMileage + "矛盾,请重新输入",
											Toast.LENGTH_LONG);
								} else {
									mileageView.setText(dialogText.getText());
									dialog.dismiss();
								}
							}
						}
					});
			// 拿到取消按钮并设置监听
			builder.setPositiveButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// create() must come first, since getPassView returns the field that the listeners
			// above and below use.
			final Dialog myDialog = builder.create();

			dialogText = builder.getPassView();

			// The hint shows the mileage already entered, which is empty until a value is
			// confirmed.
			dialogText.setHint(mileageView.getText());
			dialogText.setInputType(InputType.TYPE_CLASS_NUMBER);// 数字 键盘
			dialogText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							7) });

			// 获得焦点时显示软键盘
			dialogText
					.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// The keyboard is forced visible once the number field gets focus.
							if (hasFocus) {
								myDialog.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			myDialog.show();
			break;
		case R.id.baoyang_typeBtn:
			// Confirm stores the picked index in typeSelects, which saveBaoyang uses to send
			// itemId.
			new CustomDialog.Builder(BaoYangRemindActivity.this)
					.setSingelChoise(true, typeListData)
					.setSelection(typeSelects)
					.setPositiveButton("取消",
							new CustomDialog.Builder.OnDialogListClickListener() {

								@Override
								public void onClick(int which) {
									// 不理
								}
							})
					.setNegativeButton("确认",
							new CustomDialog.Builder.OnDialogListClickListener() {

								@Override
								public void onClick(int which) {
									if (which != -1) {
										typeSelects = which;
										typeView.setText(typeListData.get(which).getMethodName());
									}
								}
							}).create().show();
			break;
		case R.id.baoyang_remind_save:
			// Only mileage is checked, because the date always has a value, today by default.
			if (TextUtils.isEmpty(mileageView.getText())) {
				toast("你还未输入里程");
			} else {
				saveBaoyang();
			}
			break;
		default:
			break;
		}
	}

	private void showKeyboard() {
		// 显示软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(dialogText, 0);
	}

	@Override
	public void cancleRequest() {
		// Cancels by the same tags given to the plan and save requests.
		CbbConfig.requestQueue.cancelAll("getPlan");
		CbbConfig.requestQueue.cancelAll("saveBaoyang");
	}
}
