/*
 * Renders the signed-in user's profile page: a pull-to-zoom scroll view with a header (avatar, fan
 * and following counts, chosen car), a stretchable cover image and a set of entry buttons. On each
 * resume, initScore loads the user's statistics into the header, initMyCrad reads the card-lock
 * flag from the local database, and initUser shows the avatar of the cached user. Every entry
 * button reports to one onClick, which sends signed-out users to login before opening the matching
 * screen; the card entry may first ask for the login password through verifyPassword. A cover
 * change flows through onActivityResult, doUploadTask, the upload callback and saveUserCover.
 * Shared state (user, network flag, lock flag, score, mileage) lives in CbbConfig.
 */
package com.pelvevia.android.ui.index.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.ItemVos;
import com.pelvevia.android.entity.UserCar;
import com.pelvevia.android.qiniu.UploadTask;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.car.ChoseCarActivity;
import com.pelvevia.android.ui.illegal.IllegalQueryActivity;
import com.pelvevia.android.ui.image.ChoseImageActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.maintenance.MaintenanceCountActivity;
import com.pelvevia.android.ui.record.RecordActivity;
import com.pelvevia.android.ui.user.MyFansActivity;
import com.pelvevia.android.ui.user.NewMsgActivity;
import com.pelvevia.android.ui.user.UserBbsActivity;
import com.pelvevia.android.ui.user.act.CollectActivity;
import com.pelvevia.android.ui.user.act.GoldActivity;
import com.pelvevia.android.ui.user.act.InfoActivity;
import com.pelvevia.android.ui.user.act.MyCardActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.pelvevia.android.utils.view.PullToZoomScrollViewEx;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMine extends BaseFragment implements View.OnClickListener {

	private String Save_Path = "";

	private String dirName = "/pelvevia/";

	private TextView fansView;
	private TextView attentionView;

	private String curTime = null;

	/**
	 * Bitmap decoded from the picked file in onActivityResult and held until saveUserCover's
	 * success response; the cover view changes only after the server accepts the new cover path.
	 */
	private Bitmap curImage = null;

	private ImageView headPic;

	private ImageView carBrand;

	private ImageView carPic;

	private TextView carView;

	/**
	 * Password field of the lock dialog, taken from its builder once the dialog is shown; the
	 * confirm handler reads it, and verifyPassword clears it when the server rejects the password
	 * with a message.
	 */
	private EditText text;

	private File mTempFile = null;

	/**
	 * The two photo-source entries for the image chooser; loadViewForCode clears the list first,
	 * so recreating the view does not double them.
	 */
	private List<ItemVos> vosList = new ArrayList<ItemVos>();

	/**
	 * Receives the outcome of the upload started in doUploadTask: on success the returned path is
	 * passed to saveUserCover, on error a toast reports the failure, and both branches dismiss the
	 * progress dialog that doUploadTask opened.
	 */
	private UploadTask.UploadBack uploadSucListener = new UploadTask.UploadBack() {

		@Override
		public void handleOnUploadSuccess(String filePath) {
			saveUserCover(filePath);
			mDialog.dismiss();
		}

		@Override
		public void handleOnUploadError() {
			toast("图片添加失败");
			mDialog.dismiss();
		}
	};

	private View contentView;
	private MyEmptyView myEmptyView;
	private PullToZoomScrollViewEx scrollView;

	public static FragmentMine newInstance() {

		FragmentMine messageFragment = new FragmentMine();
		return messageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_myboboo, null);
		// loadViewForCode must run before initView, because initView looks its widgets up through
		// the header and zoom views that loadViewForCode attaches to scrollView.
		loadViewForCode();
		initView();
		intActionBar();
		return contentView;
	}

	/**
	 * Builds the two photo-source entries and assembles the pull-to-zoom view from three inflated
	 * layouts: header, zoom (cover) and scrolling content.
	 */
	private void loadViewForCode() {

		// 设置拍照相关列表参数
		vosList.clear();
		ItemVos itemVos = new ItemVos();
		itemVos.setMethodName("拍照");
		vosList.add(itemVos);
		ItemVos itemVos1 = new ItemVos();
		itemVos1.setMethodName("相册");
		vosList.add(itemVos1);

		myEmptyView = (MyEmptyView) contentView.findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		scrollView = (PullToZoomScrollViewEx) contentView.findViewById(R.id.scroll_view);
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.mine_headerview, null, false);
		View zoomView = LayoutInflater.from(getActivity()).inflate(R.layout.mine_zoomview, null, false);
		View centerview = LayoutInflater.from(getActivity()).inflate(R.layout.myboboo_centerview, null, false);
		scrollView.setHeaderView(headView);
		scrollView.setZoomView(zoomView);
		scrollView.setScrollContentView(centerview);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int mScreenHeight = displayMetrics.heightPixels;
		int mScreenWidth = displayMetrics.widthPixels;
		// The header spans the full screen width and two fifths of the height, using integer
		// division; for example, a 1080 by 1920 screen gives a 1080 by 768 pixel header.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight * 2 / 5);
		scrollView.setHeaderLayoutParams(headerParams);
	}

	/**
	 * Looks up the header, zoom and content widgets and registers this fragment as their click
	 * listener. Running it again from onPause only replaces listeners with the same ones.
	 */
	private void initView() {
		contentView.findViewById(R.id.mine360).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://openbox.mobilem.360.cn/channel/getUrl?src=cp&app=360box ");
				// ACTION_VIEW hands the fixed link to whatever app the system resolves for it,
				// typically a browser.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		headPic = (ImageView) scrollView.getHeaderView().findViewById(R.id.myboboo_headPic);
		carView = (TextView) scrollView.getHeaderView().findViewById(R.id.myboboo_car);
		attentionView = (TextView) scrollView.getHeaderView().findViewById(R.id.myboboo_attentionNum);
		// The cover image is the only widget taken from the zoom view, so it is the part that
		// stretches when the page is pulled down.
		carPic = (ImageView) scrollView.getZoomView().findViewById(R.id.myboboo_pic);
		fansView = (TextView) scrollView.getHeaderView().findViewById(R.id.myboboo_fansNum);
		carBrand = (ImageView) scrollView.getHeaderView().findViewById(R.id.myboboo_carBrandImage);

		fansView.setOnClickListener(this);
		attentionView.setOnClickListener(this);
		carPic.setOnClickListener(this);
		headPic.setOnClickListener(this);
		carView.setOnClickListener(this);

		((ScrollView) scrollView.getPullRootView()).findViewById(R.id.myboboo_collectBtn).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(R.id.myboboo_recordBtn).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(R.id.myboboo_cardBtn).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(R.id.myboboo_gold).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(R.id.car_illegal).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(R.id.car_count).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(R.id.myboboo_bbsBtn).setOnClickListener(this);
	}

	/**
	 * Loads the user's statistics. Offline, it shows the fault view; with no user, it does
	 * nothing. A statusCode of 1 fills the score, counts, cover, car label and brand icon. Any
	 * other code either toasts errorDesp or shows the server-fault view. A Volley error picks the
	 * fault view by whether a server response arrived.
	 */
	private void initScore() {
		if (!CbbConfig.netStats) {
			myEmptyView.showFaultView();
		} else {
			if (CbbConfig.user != null) {
				myEmptyView.showLoadingView();
				String reqUrl = CbbConfig.BASE_URL + "/statistics/selfInfo";
				JSONObject object = new JSONObject();
				try {
					object.put("userId", CbbConfig.user.getUserId());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				sPrint(object.toString());
				HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
					@Override
					public void onSuccess(JSONObject response) {
						sPrint(response.toString());
						int statusCode = response.optInt("statusCode", 0);
						if (statusCode == 1) {
							try {
								JSONObject data = response.optJSONObject("data");
								// getInt throws when the key is missing, which skips every field
								// below it; the catch still falls through to stopLoadingView.
								CbbConfig.score = data.getInt("sorce");
								fansView.setText("粉丝 " + data.optString("fansNum"));
								attentionView.setText("关注 " + data.optString("attentionNum"));

								if (!TextUtils.isEmpty(data.optString("userCover"))) {
									ImageUtility.getUserCoverImage(data.optString("userCover"), carPic);
								}

								JSONObject userCar = data.optJSONObject("userCarDetailVo");
								if (userCar != null) {
									// The nested object is mapped only when present, and a mapping
									// failure lands in the IOException catch.
									UserCar car = userCar.optJSONObject("userCar") == null ? null : _mapper.readValue(userCar.optJSONObject("userCar").toString(), UserCar.class);

									String factoryNameV = userCar.optString("brandName");
									String factoryNameV1 = userCar.optString("factoryName");
									String factoryNameV2 = userCar.optString("serieName");
									String factoryNameV3 = userCar.optString("specsName");

									// Each name has the shorter names before it stripped out, so
									// that the concatenation repeats nothing. For example, brand
									// "Foo", factory "Foo Auto" and series "Foo Auto A4" become
									// "Foo", " Auto" and " A4", which join to "Foo Auto A4".
									// Missing keys give empty strings, and replacing an empty
									// target with an empty string leaves the text unchanged.
									factoryNameV1 = factoryNameV1.replace(factoryNameV, "");
									factoryNameV2 = factoryNameV2.replace(factoryNameV1, "").replace(factoryNameV, "");
									factoryNameV3 = factoryNameV3.replace(factoryNameV2, "").replace(factoryNameV1, "").replace(factoryNameV, "");

									carView.setText(Utility.checkString(factoryNameV) + Utility.checkString(factoryNameV1) + Utility.checkString(factoryNameV2) + Utility.checkString(factoryNameV3));

									// Bounds must be set because setCompoundDrawables, unlike its
									// WithIntrinsicBounds variant, draws nothing without them.
									Drawable drawable = getResources().getDrawable(R.drawable.arrow_r);
									drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

									// When all four name parts are empty, the label falls back to
									// the choose-a-model prompt, without the arrow.
									if (TextUtils.isEmpty(carView.getText())) {
										carView.setText("请选择车型");
										carView.setCompoundDrawables(null, null, null, null);
									} else {
										carView.setCompoundDrawables(null, null, drawable, null);
										carView.setCompoundDrawablePadding(Utility.dp2px(getSherlockActivity(), 10.0F));
									}

									String userImage = userCar.optString("carBrandImage");
									if (!TextUtils.isEmpty(userImage)) {
										ImageUtility.getBrandImageSmall(userImage, carBrand);
										carBrand.setVisibility(View.VISIBLE);
									} else {
										carBrand.setVisibility(View.GONE);
									}
								} else {
									carView.setText("请选择车型");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The loading view is stopped even after a parse exception, so a bad
							// payload leaves a partly filled header instead of a spinner.
							myEmptyView.stopLoadingView();

						} else {
							String msg = response.optString("errorDesp", "");
							// A message made only of whitespace counts as absent and leads to the
							// server-fault view rather than a toast.
							if (!TextUtils.isEmpty(msg.trim())) {
								toast(msg);
								myEmptyView.stopLoadingView();
							} else {
								myEmptyView.showServerFaultView();
							}
						}
					}

					@Override
					public void onError(VolleyError ve) {
						// Volley sets networkResponse only when the server replied with an error
						// status; without it, the request never got a reply, as on a timeout or
						// with no connection.
						if (ve.networkResponse != null) {
							myEmptyView.showServerFaultView();
						} else {
							myEmptyView.showFaultView();
						}
					}
				};
				HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, object, onBack, "getMyGold");
			}
		}
	}

	@Override
	public void onEmptyClick() {
		if (CbbConfig.netStats) {
			initScore();
		}
	}

	/**
	 * Refreshes CbbConfig.isLock for the current user from the local database. With no user, or
	 * when no database is returned, the flag keeps its previous value. The database is closed only
	 * on the path where it was obtained.
	 */
	private void initMyCrad() {
		DBManager dbm = new DBManager(getActivity());
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			if (CbbConfig.user != null) {
				CbbConfig.isLock = sqlo.isLock(sql, CbbConfig.user.getUserId());
				sqlo.findCards(sql, CbbConfig.user.getUserId());
			}

			dbm.closeDatabase();
		}
	}

	public void intActionBar() {
	}

	/**
	 * Requests the statistics, then either closes the host activity for a signed-out user or shows
	 * the avatar. An empty image path, or the server's default-avatar path, uses the bundled
	 * placeholder instead of a download.
	 */
	private void initUser() {
		initScore();
		if (CbbConfig.user == null) {
			toast("你还没有登陆");
			getActivity().finish();
		} else {
			String icom = CbbConfig.user.getHeadImage();
			if (TextUtils.isEmpty(icom)) {
				headPic.setImageResource(R.drawable.user_default);
			} else {
				if (icom.contains("/headImage/defaultHeadImage_97x97.png")) {
					headPic.setImageResource(R.drawable.user_default);
				} else {
					ImageUtility.getHeadImage(icom, headPic);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		initView();
		// Ends the analytics page timer begun by onPageStart in onResume; the names must match for
		// the pair to be counted as one visit.
		MobclickAgent.onPageEnd("我的主页");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the host activity's action bar layout while this page is shown.
		getSherlockActivity().findViewById(R.id.actionbarLayout).setVisibility(View.GONE);
		if (CbbConfig.user != null) {
			initScore();
			initMyCrad();
			initUser();
		} else {
			// A signed-out user sees zero counts and a not-logged-in car label; no request is
			// made.
			fansView.setText("粉丝 " + 0);
			attentionView.setText("关注 " + 0);
			carView.setText("未登录");
		}
		// When a user exists, initMyCrad has just refreshed this flag; otherwise the icon reflects
		// the last known value.
		if (CbbConfig.isLock) {
			((ImageView) scrollView.getPullRootView().findViewById(R.id.lock_icon)).setVisibility(View.VISIBLE);
		} else {
			((ImageView) scrollView.getPullRootView().findViewById(R.id.lock_icon)).setVisibility(View.GONE);
		}
		MobclickAgent.onPageStart("我的主页");
	}

	/**
	 * Checks the entered login password with the server before opening the card screen. An empty
	 * entry only toasts and leaves the dialog open. Callers reach this only through onClick's
	 * signed-in guard, so CbbConfig.user is set.
	 */
	private void verifyPassword(String pas, final DialogInterface dialog) {
		if (TextUtils.isEmpty(pas)) {
			toast("请填写所有信息");
		} else {
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/user/verifyPassword";
			JSONObject param = new JSONObject();
			try {
				param.put("userId", CbbConfig.user.getUserId());
				param.put("password", pas);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			sPrint(param.optString("userId"));
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					// Only a confirmed password closes the password dialog and opens the card
					// screen; every other outcome leaves the dialog up for another try.
					if (statusCode == 1) {
						dialog.dismiss();
						ActivityUtil.next(getSherlockActivity(), MyCardActivity.class);
					} else {
						String msg = response.optString("errorDesp", "");

						if (!TextUtils.isEmpty(msg.trim())) {
							text.setText("");
							toast(msg);
						} else {
							toast("网络错误");
						}
					}
					mDialog.dismiss();
				}

				@Override
				public void onError(VolleyError ve) {
					mDialog.dismiss();
				}
			};
			HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "verifyPassword");

		}
	}

	@Override
	public void onClick(View v) {
		// A signed-out user is sent to login before any branch runs, so every case below may
		// dereference CbbConfig.user. Request codes used here are 30 (maintenance count), 10 (car
		// choice) and 9999 (cover image); onActivityResult acts only on 9999.
		if (CbbConfig.user == null) {
			ActivityUtil.next(getSherlockActivity(), LoginRegisterActivity.class);
			return;
		}
		switch (v.getId()) {

			case R.id.car_count:
				Intent intent = new Intent(getActivity(), MaintenanceCountActivity.class);
				startActivityForResult(intent, 30);
				break;
			case R.id.car_illegal:
				ActivityUtil.next(getActivity(), IllegalQueryActivity.class);
				break;
			case R.id.title_textsRight1:
				intent = new Intent();
				intent.setClass(getActivity(), NewMsgActivity.class);
				startActivity(intent);

				break;
			case R.id.myboboo_attentionNum:
				intent = new Intent();
				intent.setClass(getActivity(), MyFansActivity.class);
				intent.putExtra("isFans", false);
				startActivity(intent);

				break;
			case R.id.myboboo_fansNum:
				intent = new Intent();
				intent.setClass(getActivity(), MyFansActivity.class);
				intent.putExtra("isFans", true);
				startActivity(intent);
				break;
			case R.id.myboboo_headPic:
				ActivityUtil.next(getSherlockActivity(), InfoActivity.class);
				break;
			case R.id.myboboo_car:
				// A recorded mileage of zero goes straight to the car chooser; otherwise a dialog
				// first warns that changing the car clears the mileage records. The update flag
				// tells the chooser whether the user already has a car.
				if (CbbConfig.nowMileage == 0)// 如果里程记录为空,则直接跳转到选车页面
				{
					intent = new Intent(getSherlockActivity(), ChoseCarActivity.class);
					Bundle bd = new Bundle();
					bd.putBoolean("update", CbbConfig.user.isUserCar());
					intent.putExtras(bd);
					startActivityForResult(intent, 10);
				}
				else {
					// The confirming label sits on the negative button and the declining one on
					// the positive button, the same arrangement as the card-lock dialog below.
					new CustomDialog.Builder(getSherlockActivity()).setMessage("更换爱车后，里程记录将被清除。是否继续？")
							.setNegativeButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(getSherlockActivity(), ChoseCarActivity.class);
									Bundle bd = new Bundle();
									bd.putBoolean("update", CbbConfig.user.isUserCar());
									intent.putExtras(bd);
									startActivityForResult(intent, 10);
								}
							}).setPositiveButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				}
				break;
			case R.id.myboboo_pic:
				Bundle bundle = new Bundle();
				// Requests an uncropped image; what zero width and height mean is decided by
				// ChoseImageActivity.
				bundle.putInt("width", 0);
				bundle.putInt("height", 0);
				bundle.putBoolean("isCrop", false);
				intent = new Intent(getSherlockActivity(), ChoseImageActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 9999);
				getSherlockActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				break;
			case R.id.myboboo_gold:
				ActivityUtil.next(getSherlockActivity(), GoldActivity.class);
				break;
			case R.id.myboboo_cardBtn:
				// With the lock set, the card screen opens only after verifyPassword succeeds. The
				// password field is taken from the builder once the dialog is built and shown; the
				// confirm handler reads it only on a later click, by which time it has been
				// assigned.
				if (CbbConfig.isLock) {
					CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
					builder.setMessage("请输入登录密码");
					builder.setShowPass(true);
					builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							verifyPassword(text.getText().toString(), dialog);
						}
					});

					builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

					builder.create().show();
					text = builder.getPassView();
				} else {
					ActivityUtil.next(getSherlockActivity(), MyCardActivity.class);
				}
				break;
			case R.id.myboboo_bbsBtn:
				intent = new Intent();
				intent.setClass(getActivity(), UserBbsActivity.class);
				intent.putExtra("userId", CbbConfig.user.getUserId());
				startActivity(intent);
				break;
			case R.id.myboboo_recordBtn:
				intent = new Intent();
				intent.setClass(getActivity(), RecordActivity.class);
				intent.putExtra("userId", CbbConfig.user.getUserId());
				startActivity(intent);
				break;
			case R.id.myboboo_collectBtn:
				ActivityUtil.next(getSherlockActivity(), CollectActivity.class);
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker answers with the same code, 9999, as its result code and puts the image path
		// in the file extra. The bitmap is decoded now and kept in curImage for display after the
		// server confirms.
		if (requestCode == 9999 && resultCode == 9999) {
			String file = data.getStringExtra("file");
			curImage = Utility.getImage(file, false, 0);
			doUploadTask(file);
		}
	}

	/**
	 * Shows the progress dialog and uploads the file to the user bucket under the cover directory;
	 * the outcome arrives at uploadSucListener.
	 */
	private void doUploadTask(String file) {
		mDialog.show();
		UploadTask ut = new UploadTask(getActivity(), uploadSucListener, CbbConstants.UPYUN_USER_BUCKET, null);
		ut.setImagePath(file, CbbConstants.UPYUN_DIR_COVER + File.separator);
		ut.updateTack();
	}

	/**
	 * Records the uploaded cover path, its bucket and the user id on the server. Only a statusCode
	 * of 1 swaps the locally decoded bitmap into the cover view. Failures toast errorDesp or a
	 * generic connection message, and every outcome dismisses the progress dialog.
	 */
	private void saveUserCover(String userCover) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/updateUserCover";
		JSONObject params = new JSONObject();
		try {
			params.put("userCover", userCover);
			params.put("bucketUserCover", CbbConstants.UPYUN_USER_BUCKET);
			params.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					carPic.setImageBitmap(curImage);
				} else {
					String msg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(msg.trim())) {
						toast(msg);
					} else {
						toast("网络连接失败");
					}
				}
				mDialog.dismiss();

			}

			@Override
			public void onError(VolleyError ve) {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, params, onBack, "saveUserCover");

	}
}
