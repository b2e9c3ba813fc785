/*
 * A car purchase cost calculator screen. The price typed into carPrice drives a chain of fee
 * fields: purchase tax, necessary cost, price-based insurance, down payment, loan amount, monthly
 * payment, and the full-payment and loan totals. onClick dispatches radio and checkbox taps. Each
 * tap updates choose* flags, index fields and pre*Radio selections, then recalculates through
 * reCalculateBizInsure, reCalculateTotalQK and calculateDKFee. All results live in shared instance
 * fields, so derived fees such as abatement and no-duty must be recomputed after the fees they are
 * based on. The firstPay watcher runs again whenever code calls firstPay.setText.
 */
package com.pelvevia.android.ui.selfHelp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 购车计算器
 */
public class BuyCarCalculatorActivity extends BaseActivity implements View.OnClickListener {

	/* 认证载重 */
	private final int[] arrCertifiedCapacity = {300, 420, 480, 900, 1920, 3480, 5280};
	/* 意外险 */
	private final int[] arrAccInsureFee = {950, 1100};
	/* 车损险基础费用 */
	private final int[] feeBasicInsure = {459, 550};
	/* 第三方责任险 */
	private final int[] thirdResInsureBelow6 = {516, 746, 924, 1252, 1630};
	/**
	 * thirdResInsureBelow6 and thirdResInsureAbove6 are both indexed by thirdResInsureIndex (0..4,
	 * one per radio1..radio5). The choice between them follows seatCountWay: 0 selects Below6 and
	 * 1 selects Above6.
	 */
	private final int[] thirdResInsureAbove6 = {478, 674, 821, 1094, 1425};
	/* 划痕 */
	private final int[] arrCarScratchInsure = {400, 570, 760, 1140};
	/* 首付比例 */
	private final float[] arrFirstPayRate = {0.3f, 0.4f, 0.5f, 0.6f};
	/* 还款利率 */
	private final float[] arrRepaymentRate = {6.56f, 6.65f, 6.65f, 6.90f, 6.90f};

	/**
	 * qkStr prefixes the full-payment total. dkStr and dkStr_ frame the loan total and its extra
	 * cost in calculateDKFee, giving dkStr + "120000元" + dkStr_ + "5000元".
	 */
	private final String qkStr = "全款购车预计花费总额";
	private final String dkStr = "贷款购车预计花费总额";
	private final String dkStr_ = ",比全款购车多花费";

	/**
	 * mainBtnArea swaps between two background drawables to mark the chosen purchase mode.
	 * lornArea is shown only in loan mode (buyWay 1).
	 */
	private LinearLayout mainBtnArea = null;
	private LinearLayout lornArea = null;

	/**
	 * btn1..btn7 map to arrCertifiedCapacity indices 0..6 through handleOnClickRadio. The chosen
	 * value becomes feeUsing.
	 */
	private ImageView btn1 = null, btn2 = null, btn3 = null, btn4 = null, btn5 = null, btn6 = null, btn7 = null;// 费用1
	/**
	 * radioB6 sets seatCountWay 0 and radioA6 sets 1. That value indexes arrAccInsureFee and
	 * feeBasicInsure, and picks the third-party table.
	 */
	private ImageView radioB6 = null, radioA6 = null;// 费用2
	/**
	 * Coverage radios for third-party insurance, mapped to indices 0..4. They react only while the
	 * third-party box is checked.
	 */
	private ImageView radio1 = null, radio2 = null, radio3 = null, radio4 = null, radio5 = null;// 费用3.1
	/**
	 * Glass origin radios. radioChina sets isMIChina to true, radioImport to false, and both react
	 * only while glass insurance is checked.
	 */
	private ImageView radioImport = null, radioChina = null;// 费用3.2
	/**
	 * Scratch radios map to arrCarScratchInsure indices 0..3. They react only while scratch
	 * insurance is checked.
	 */
	private ImageView radioTwoT = null, radioFiveT = null, radioTenT = null, radioTwintyT = null;// 费用3.3
	/**
	 * The first four map to arrFirstPayRate indices 0..3. radioSelfDefine is index 4, which has no
	 * rate and lets the user type the down payment.
	 */
	private ImageView radioThirtyP = null, radioFourtyP = null, radioFiftyP = null, radioSixtyP = null, radioSelfDefine = null;// 费用4
	/**
	 * Loan terms of 1..5 years, stored as repaymentIndex 0..4. The index picks the annual percent
	 * rate from arrRepaymentRate and gives months = (index + 1) * 12.
	 */
	private ImageView radioOneYear = null, radioTwoYear = null, radioThreeYear = null, radioFourYear = null, radioFiveYear = null;// 可选贷款

	/**
	 * carPrice is the input every calculation starts from. firstPay is filled in by code from the
	 * selected ratio and is enabled for typing only in self-defined mode.
	 */
	private EditText carPrice = null;
	private EditText firstPay = null;

	private TextView nesCost = null, tax1 = null, tax3 = null;
	private TextView accidentInsure = null, bizInsure = null, thirdResInsure = null, loseInsure = null, glassInsure = null, burnInsure = null,
	        abatementInsure = null, noDutyInsure = null, carPsDutyInsure = null, carScratchInsure = null, subTitle = null;

	private TextView lornAmount = null, payPerMonth = null, firstPeriodPay = null, lornSub = null;

	/* 保险选择 */
	private ImageView cbThird = null;
	private ImageView cbLoseCar = null;
	private ImageView cbGlass = null;
	private ImageView cbBurn = null;
	private ImageView cbAbatement = null;
	private ImageView cbNoDuty = null;
	private ImageView cbCarPsDuty = null;
	private ImageView cbCarScratch = null;

	/**
	 * The parsed car price. resetFees returns it to 0 when the field becomes empty or holds only
	 * ".".
	 */
	private float carAmount = 0f;
	private float feeFirstPay = 0f;
	/**
	 * feeQK is the full-payment total, carAmount + feeNesCost + feeBizInsure rounded, written by
	 * reCalculateTotalQK. calculateDKFee subtracts it to get the loan's extra cost.
	 */
	private float feeQK = 0f;
	private float feeDK = 0f;

	/**
	 * Purchase tax, set to round(carAmount / 1.17 * 0.1). For example, a price of 117000 gives
	 * 10000.
	 */
	private double feeBuying = 0f;
	/**
	 * feeLicense is a fixed part of feeNesCost. feeUsing starts at 300, which equals
	 * arrCertifiedCapacity[0] for the default btn1. feeAcciInsure starts at 950, which equals
	 * arrAccInsureFee[0] for the default seat class.
	 */
	private int feeLicense = 500;
	private int feeUsing = 300;
	private int feeAcciInsure = 950;

	/**
	 * Optional commercial insurance fees. Unchecking an option sets its fee to 0, and
	 * reCalculateBizInsure sums all eight into feeBizInsure.
	 */
	private int feeThirdResInsure = 0;
	private int feeLoseCarInsure = 0;
	private int feeGlassBrokenInsure = 0;
	private int feeBurnInsure = 0;
	private int feeAbatement = 0;
	private int feeNoDuty = 0;
	private int feeCarPersonDuty = 0;
	private int feeCarScratchInsure = 0;

	/**
	 * feeNesCost = feeBuying + feeLicense + feeUsing + feeAcciInsure. feeLorn = round(carAmount -
	 * feeFirstPay). feePerMonth is the annuity payment for feeLorn.
	 */
	private int feeNesCost = 0;
	private int feeBizInsure = 0;
	private int feeLorn = 0;
	private int feePerMonth = 0;

	private int buyWay = 0;// 0全款 1 贷款
	private int seatCountWay = 0;// 0 6座以下 1 6座以上
	/**
	 * Flags mirror the checkbox drawables. Abatement and no-duty can be checked only while
	 * third-party is checked, and scratch only while car damage is checked. Unchecking a parent
	 * also clears its dependants.
	 */
	private boolean chooseThirdResInsure = false;
	private boolean chooseLoseCarInsure = false;
	private boolean chooseGlassBrokenInsure = false;
	/**
	 * Picks the glass rate: 0.0015 when true, 0.0025 when false.
	 */
	private boolean isMIChina = false;
	private boolean chooseBurnInsure = false;
	private boolean chooseAbatementInsure = false;
	private boolean chooseNoDutyInsure = false;
	private boolean chooseCarPsDutyInsure = false;
	private boolean chooseCarScratchInsure = false;

	/**
	 * Current selections in each radio group. firstPayIndex 4 means a self-defined amount, so
	 * arrFirstPayRate is never read with that index.
	 */
	private int thirdResInsureIndex = 0;
	private int carScratchInsureIndex = 0;
	private int firstPayIndex = 0;
	private int repaymentIndex = 0;

	/**
	 * Each group remembers its selected radio, so a handler can reset the old one's drawable and
	 * ignore a tap on the radio already selected. initView sets them all to index 0 of each group.
	 */
	private ImageView preUsingRadio = null;
	private ImageView preAccidentRadio = null;
	private ImageView preThirdResRadio = null;
	private ImageView preCarScratchRadio = null;
	private ImageView preFirstPayRadio = null;
	private ImageView preRepaymentRadio = null;

	/**
	 * Car damage fee = round(carAmount * loseCarPer) + feeBasicInsure[seatCountWay]. For example,
	 * 100000 with seat class 0 gives 1088 + 459 = 1547.
	 */
	private float loseCarPer = 0.01088f;

	/**
	 * cbox and radio are the unchecked and unselected images. cbox_ and radio_ are the checked and
	 * selected ones.
	 */
	private Drawable cbox = null, cbox_ = null, radio = null, radio_ = null;

	/**
	 * The last raw text of carPrice. It is null before the first edit, and the first-pay radios
	 * and the commercial insurance display are skipped while it is null or empty.
	 */
	private String typeAmount = null;

	/**
	 * initView must run after setContentView, because every findViewById lookup depends on the
	 * inflated layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_car_calculator);
		initView();
	}

	/**
	 * On ACTION_DOWN, a touch outside the focused EditText hides the soft keyboard before normal
	 * dispatch. Other actions skip super and go to the window first, falling back to onTouchEvent
	 * if the window does not consume them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isHideInput(v, ev)) {
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (im != null) {
					im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			b = super.dispatchTouchEvent(ev);
		} else {
			Window win = getWindow();
			if (win.superDispatchTouchEvent(ev)) {
				b = true;
			} else {
				b = onTouchEvent(ev);
			}
		}
		return b;
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its
	 * rectangle from getLocationInWindow. The comparisons are strict, so a touch exactly on an
	 * edge counts as outside. Null or non-EditText focus returns false and keeps the keyboard as
	 * it is.
	 */
	public boolean isHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int leftTop[] = new int[2];
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Caches the four state drawables, binds views, registers this activity as click listener for
	 * every radio area and checkbox, sets the default pre*Radio selections, and attaches the two
	 * text watchers.
	 */
	private void initView() {
		cbox = getResources().getDrawable(R.drawable.checkbox);
		cbox_ = getResources().getDrawable(R.drawable.checkbox_);
		radio = getResources().getDrawable(R.drawable.radio);
		radio_ = getResources().getDrawable(R.drawable.radio_);

		mainBtnArea = (LinearLayout) findViewById(R.id.mainBtnArea);
		lornArea = (LinearLayout) findViewById(R.id.lornArea);

		tax1 = (TextView) findViewById(R.id.tax1);
		tax3 = (TextView) findViewById(R.id.tax3);

		nesCost = (TextView) findViewById(R.id.nesCost);

		accidentInsure = (TextView) findViewById(R.id.accidentInsure);
		bizInsure = (TextView) findViewById(R.id.bizInsure);

		thirdResInsure = (TextView) findViewById(R.id.thirdResInsure);
		loseInsure = (TextView) findViewById(R.id.loseInsure);
		glassInsure = (TextView) findViewById(R.id.glassInsure);
		burnInsure = (TextView) findViewById(R.id.burnInsure);
		abatementInsure = (TextView) findViewById(R.id.abatementInsure);
		noDutyInsure = (TextView) findViewById(R.id.noDutyInsure);
		carPsDutyInsure = (TextView) findViewById(R.id.carPsDutyInsure);
		carScratchInsure = (TextView) findViewById(R.id.carScratchInsure);

		subTitle = (TextView) findViewById(R.id.subTitle);
		lornAmount = (TextView) findViewById(R.id.lornAmount);
		payPerMonth = (TextView) findViewById(R.id.payPerMonth);
		firstPeriodPay = (TextView) findViewById(R.id.firstPeriodPay);
		lornSub = (TextView) findViewById(R.id.lornSub);

		btn1 = (ImageView) findViewById(R.id.btn1);
		btn2 = (ImageView) findViewById(R.id.btn2);
		btn3 = (ImageView) findViewById(R.id.btn3);
		btn4 = (ImageView) findViewById(R.id.btn4);
		btn5 = (ImageView) findViewById(R.id.btn5);
		btn6 = (ImageView) findViewById(R.id.btn6);
		btn7 = (ImageView) findViewById(R.id.btn7);

		radioB6 = (ImageView) findViewById(R.id.radioB6);
		radioA6 = (ImageView) findViewById(R.id.radioA6);

		cbThird = (ImageView) findViewById(R.id.cbThird);
		cbLoseCar = (ImageView) findViewById(R.id.cbLoseCar);
		cbGlass = (ImageView) findViewById(R.id.cbGlass);
		cbBurn = (ImageView) findViewById(R.id.cbBurn);
		cbAbatement = (ImageView) findViewById(R.id.cbAbatement);
		cbNoDuty = (ImageView) findViewById(R.id.cbNoDuty);
		cbCarPsDuty = (ImageView) findViewById(R.id.cbCarPsDuty);
		cbCarScratch = (ImageView) findViewById(R.id.cbCarScratch);

		radio1 = (ImageView) findViewById(R.id.radioFiftyT);
		radio2 = (ImageView) findViewById(R.id.oneHT);
		radio3 = (ImageView) findViewById(R.id.twoHT);
		radio4 = (ImageView) findViewById(R.id.fiveHT);
		radio5 = (ImageView) findViewById(R.id.oneMillion);

		radioImport = (ImageView) findViewById(R.id.radioImport);
		radioChina = (ImageView) findViewById(R.id.radioChina);

		radioTwoT = (ImageView) findViewById(R.id.twoT);
		radioFiveT = (ImageView) findViewById(R.id.fiveT);
		radioTenT = (ImageView) findViewById(R.id.tenT);
		radioTwintyT = (ImageView) findViewById(R.id.twintyT);

		radioThirtyP = (ImageView) findViewById(R.id.thirtyP);
		radioFourtyP = (ImageView) findViewById(R.id.fourtyP);
		radioFiftyP = (ImageView) findViewById(R.id.fiftyP);
		radioSixtyP = (ImageView) findViewById(R.id.sixtyP);
		radioSelfDefine = (ImageView) findViewById(R.id.selfDefine);

		radioOneYear = (ImageView) findViewById(R.id.oneYear);
		radioTwoYear = (ImageView) findViewById(R.id.twoYear);
		radioThreeYear = (ImageView) findViewById(R.id.threeYear);
		radioFourYear = (ImageView) findViewById(R.id.fourYear);
		radioFiveYear = (ImageView) findViewById(R.id.fiveYear);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.buyCarFullBtn).setOnClickListener(this);
		findViewById(R.id.btnBuyCarLorn).setOnClickListener(this);
		findViewById(R.id.btnArea1).setOnClickListener(this);
		findViewById(R.id.btnArea2).setOnClickListener(this);
		findViewById(R.id.btnArea3).setOnClickListener(this);
		findViewById(R.id.btnArea4).setOnClickListener(this);
		findViewById(R.id.btnArea5).setOnClickListener(this);
		findViewById(R.id.btnArea6).setOnClickListener(this);
		findViewById(R.id.btnArea7).setOnClickListener(this);

		findViewById(R.id.accBtnArea1).setOnClickListener(this);
		findViewById(R.id.accBtnArea2).setOnClickListener(this);

		findViewById(R.id.radioFiftyTArea).setOnClickListener(this);
		findViewById(R.id.oneHTArea).setOnClickListener(this);
		findViewById(R.id.twoHTArea).setOnClickListener(this);
		findViewById(R.id.fiveHTArea).setOnClickListener(this);
		findViewById(R.id.oneMillionArea).setOnClickListener(this);

		findViewById(R.id.importArea).setOnClickListener(this);
		findViewById(R.id.mdiChinaArea).setOnClickListener(this);

		findViewById(R.id.twoTArea).setOnClickListener(this);
		findViewById(R.id.fiveTArea).setOnClickListener(this);
		findViewById(R.id.tenTArea).setOnClickListener(this);
		findViewById(R.id.twintyTArea).setOnClickListener(this);

		findViewById(R.id.thirtyPArea).setOnClickListener(this);
		findViewById(R.id.fourtyPArea).setOnClickListener(this);
		findViewById(R.id.fiftyPArea).setOnClickListener(this);
		findViewById(R.id.sixtyPArea).setOnClickListener(this);
		findViewById(R.id.defineArea).setOnClickListener(this);

		findViewById(R.id.oneYearArea).setOnClickListener(this);
		findViewById(R.id.twoYearArea).setOnClickListener(this);
		findViewById(R.id.threeYearArea).setOnClickListener(this);
		findViewById(R.id.fourYearArea).setOnClickListener(this);
		findViewById(R.id.fiveYearArea).setOnClickListener(this);

		cbThird.setOnClickListener(this);
		cbLoseCar.setOnClickListener(this);
		cbGlass.setOnClickListener(this);
		cbBurn.setOnClickListener(this);
		cbAbatement.setOnClickListener(this);
		cbNoDuty.setOnClickListener(this);
		cbCarPsDuty.setOnClickListener(this);
		cbCarScratch.setOnClickListener(this);

		// These defaults are index 0 of each group, matching the initial index fields, feeUsing
		// and feeAcciInsure.
		preUsingRadio = btn1;
		preAccidentRadio = radioB6;
		preThirdResRadio = radio1;
		preCarScratchRadio = radioTwoT;
		preFirstPayRadio = radioThirtyP;
		preRepaymentRadio = radioOneYear;

		carPrice = (EditText) findViewById(R.id.carPrice);
		firstPay = (EditText) findViewById(R.id.firstPay);

		carPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Kept in a field so onClick and reCalculateBizInsure can tell whether a price has
				// been entered.
				typeAmount = String.valueOf(s);

				if (!TextUtils.isEmpty(typeAmount)) {
					// A lone "." cannot be parsed as a number, so it is handled like an empty
					// field.
					if (!typeAmount.equals(".")) {

						carAmount = Float.parseFloat(typeAmount);

						// In ratio mode the down payment follows the new price: 100000 at index 0
						// gives 30000. In self-defined mode the typed amount is kept and only
						// clamped down to the price.
						if (firstPayIndex != 4) {
							float rate = arrFirstPayRate[firstPayIndex];
							feeFirstPay = Math.round(carAmount * rate);

							// setText triggers the firstPay watcher, which reparses this value and
							// recomputes the loan amount.
							firstPay.setText(String.valueOf(feeFirstPay).replace(".0", ""));
						} else if (feeFirstPay > carAmount) {
							feeFirstPay = carAmount;
							firstPay.setText(String.valueOf(feeFirstPay).replace(".0", ""));
						}

						reCalculateLornAmount();
						calculatePayPerMonth();

						// 购置费
						feeBuying = Math.round(carAmount / 1.17 * 0.1);
						tax1.setText(String.valueOf(feeBuying).replace(".0", ""));

						// For example, a price of 117000 gives feeBuying 10000, and 10000 + 500 +
						// 300 + 950 = 11750.
						feeNesCost = (int) (feeBuying + feeLicense + feeUsing + feeAcciInsure);
						nesCost.setText(String.valueOf(feeNesCost).replace(".0", ""));

						// This uses feeBizInsure as it stands now. reCalculateBizInsure below
						// rewrites the same text after the price-dependent insurance fees are
						// updated.
						firstPeriodPay.setText(String.valueOf(feeFirstPay + feeNesCost + feeBizInsure).replace(".0", ""));

						// Glass, burn and car damage insurance depend on the price, so they are recomputed on
						// every edit while checked. Other options are fixed amounts or follow from
						// these.
						if (chooseGlassBrokenInsure) {
							// A price of 100000 gives 250 at the imported rate or 150 at the
							// domestic rate.
							float glassRate = 0.0025f;
							if (isMIChina) {
								glassRate = 0.0015f;
							}

							feeGlassBrokenInsure = Math.round(carAmount * glassRate);
							glassInsure.setText(String.valueOf(feeGlassBrokenInsure));
						}

						if (chooseBurnInsure) {
							// A price of 100000 gives a burn fee of 150.
							feeBurnInsure = (int) Math.round(carAmount * 0.0015);
							burnInsure.setText(String.valueOf(feeBurnInsure));
						}

						if (chooseLoseCarInsure) {
							// The car damage fee must be updated before abatement, which is
							// derived from it.
							feeLoseCarInsure = Math.round(carAmount * loseCarPer) + feeBasicInsure[seatCountWay];
							loseInsure.setText(String.valueOf(feeLoseCarInsure));
						}

						if (chooseAbatementInsure) {
							// Abatement is 20% of third-party plus car damage: (516 + 1547) * 0.2
							// = 412.6, which rounds to 413.
							feeAbatement = (int) Math.round((feeThirdResInsure + feeLoseCarInsure) * 0.2);
							abatementInsure.setText(String.valueOf(feeAbatement));
						}

						reCalculateBizInsure();
						reCalculateTotalQK();
					} else {
						// A lone "." clears the price-dependent fees, just as an empty field does.
						resetFees();
					}
				} else {
					resetFees();
				}
			}
		});

		firstPay.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				String defineAmount = String.valueOf(s);

				if (!TextUtils.isEmpty(defineAmount) && !defineAmount.equals(".")) {
					// Strips one leading zero, so "05" becomes "5". setText runs this watcher
					// again with the stripped text, and this call then continues with the same
					// text.
					if ((defineAmount.length() > 1) && (defineAmount.indexOf("0") == 0)) {
						defineAmount = defineAmount.replaceFirst("0", "");
						firstPay.setText(defineAmount);
						try {
							// setText moves the cursor to the start, so it is put back at the end
							// for continued typing.
							firstPay.setSelection(defineAmount.length());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					feeFirstPay = Float.parseFloat(defineAmount);

					// The down payment may not exceed the price. Typing 120000 against a price of
					// 100000 rewrites the field to 100000.
					if (feeFirstPay > carAmount) {
						feeFirstPay = carAmount;

						String tp = String.valueOf(feeFirstPay).replace(".0", "");
						firstPay.setText(tp);

						try {
							firstPay.setSelection(tp.length());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// reCalculateLornAmount also refreshes the monthly payment and the loan
					// subtitle.
					reCalculateLornAmount();
					firstPeriodPay.setText(String.valueOf(feeFirstPay + feeNesCost + feeBizInsure).replace(".0", ""));
				}
			}
		});
	}

	/**
	 * Zeroes only the price-dependent values and their labels. Third-party, fixed-amount options,
	 * feeFirstPay, feeLorn and feeQK keep their values, and the subtitle shows 0 for the current
	 * mode.
	 */
	private void resetFees() {
		carAmount = 0f;
		feeBuying = 0f;
		feeNesCost = 0;
		feeGlassBrokenInsure = 0;
		feeBurnInsure = 0;
		feeLoseCarInsure = 0;
		feeBizInsure = 0;

		tax1.setText("0");
		loseInsure.setText("0");
		nesCost.setText("0");
		glassInsure.setText("0");
		burnInsure.setText("0");
		bizInsure.setText("0");

		if (buyWay == 0) {
			subTitle.setText((qkStr + "0元"));
		} else {
			subTitle.setText((dkStr + "0元"));
		}
	}

	/**
	 * Radio groups set their index or mode field before calling the shared handler, because each
	 * handler reads that field to look up fees.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ActivityUtil.goBack(this);
			break;
		case R.id.buyCarFullBtn:
			buyWay = 0;

			lornArea.setVisibility(View.GONE);
			mainBtnArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_buy_car_bg));

			// Shows the feeQK last computed by reCalculateTotalQK; it is not recalculated here.
			subTitle.setText((qkStr + feeQK + "元").replace(".0", ""));

			break;
		case R.id.btnBuyCarLorn:
			buyWay = 1;
			lornArea.setVisibility(View.VISIBLE);
			mainBtnArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_buy_car_bg_));
			// Shows the loan total from the current monthly payment, down payment and fees without
			// recomputing them.
			calculateDKFee();
			break;
		case R.id.btnArea1:
			handleOnClickRadio(btn1, 0);
			break;
		case R.id.btnArea2:
			handleOnClickRadio(btn2, 1);
			break;
		case R.id.btnArea3:
			handleOnClickRadio(btn3, 2);
			break;
		case R.id.btnArea4:
			handleOnClickRadio(btn4, 3);
			break;
		case R.id.btnArea5:
			handleOnClickRadio(btn5, 4);
			break;
		case R.id.btnArea6:
			handleOnClickRadio(btn6, 5);
			break;
		case R.id.btnArea7:
			handleOnClickRadio(btn7, 6);
			break;
		case R.id.accBtnArea1:
			// seatCountWay must be set before handleOnChooseInsure, which uses it to index the fee
			// tables.
			seatCountWay = 0;
			handleOnChooseInsure(radioB6);
			break;
		case R.id.accBtnArea2:
			seatCountWay = 1;
			handleOnChooseInsure(radioA6);
			break;
		case R.id.cbThird:

			// Unchecking third-party also unchecks abatement and no-duty, since both are derived
			// from the third-party fee and require it.
			if (chooseThirdResInsure) {
				cbThird.setBackgroundDrawable(cbox);

				feeThirdResInsure = 0;
				thirdResInsure.setText("0");

				if (chooseAbatementInsure) {
					cbAbatement.setBackgroundDrawable(cbox);
					feeAbatement = 0;
					abatementInsure.setText("0");
					chooseAbatementInsure = false;
				}

				if (chooseNoDutyInsure) {
					cbNoDuty.setBackgroundDrawable(cbox);
					feeNoDuty = 0;
					noDutyInsure.setText("0");
					chooseNoDutyInsure = false;
				}
			} else {
				cbThird.setBackgroundDrawable(cbox_);
				if (seatCountWay == 0) {
					feeThirdResInsure = thirdResInsureBelow6[thirdResInsureIndex];
				} else {
					feeThirdResInsure = thirdResInsureAbove6[thirdResInsureIndex];
				}
				thirdResInsure.setText(String.valueOf(feeThirdResInsure));

			}

			// The flag flips only after the branch, so the branch above reads the state from
			// before the tap.
			chooseThirdResInsure = !chooseThirdResInsure ? true : false;

			reCalculateBizInsure();

			break;
		case R.id.radioFiftyTArea:
			// The coverage index is stored only while third-party is checked. Otherwise the tap is
			// ignored and the old index stays.
			if (chooseThirdResInsure) {
				handleOnChooseThirdResInsure(radio1, 0);
			}
			break;
		case R.id.oneHTArea:
			if (chooseThirdResInsure) {
				handleOnChooseThirdResInsure(radio2, 1);
			}
			break;
		case R.id.twoHTArea:
			if (chooseThirdResInsure) {
				handleOnChooseThirdResInsure(radio3, 2);
			}
			break;
		case R.id.fiveHTArea:
			if (chooseThirdResInsure) {
				handleOnChooseThirdResInsure(radio4, 3);
			}
			break;
		case R.id.oneMillionArea:
			if (chooseThirdResInsure) {
				handleOnChooseThirdResInsure(radio5, 4);
			}
			break;

		case R.id.cbLoseCar:
			if (!chooseLoseCarInsure) {
				cbLoseCar.setBackgroundDrawable(cbox_);

				// Uses the same formula as the price watcher: rate times price plus the base fee
				// for the seat class.
				feeLoseCarInsure = Math.round(carAmount * loseCarPer) + feeBasicInsure[seatCountWay];
				loseInsure.setText(String.valueOf(feeLoseCarInsure));
			} else {
				cbLoseCar.setBackgroundDrawable(cbox);

				feeLoseCarInsure = 0;
				loseInsure.setText("0");

				// Scratch insurance depends on car damage, so it is cleared along with it.
				if (chooseCarScratchInsure) {
					cbCarScratch.setBackgroundDrawable(cbox);
					feeCarScratchInsure = 0;
					carScratchInsure.setText("0");
					chooseCarScratchInsure = false;
				}
			}

			chooseLoseCarInsure = !chooseLoseCarInsure ? true : false;

			// Abatement includes feeLoseCarInsure, so it is refreshed after car damage changes.
			if (chooseAbatementInsure) {
				feeAbatement = (int) Math.round((feeThirdResInsure + feeLoseCarInsure) * 0.2);
				abatementInsure.setText(String.valueOf(feeAbatement));
			}

			reCalculateBizInsure();
			break;
		case R.id.cbGlass:
			if (!chooseGlassBrokenInsure) {
				cbGlass.setBackgroundDrawable(cbox_);

				float glassRate = 0.0025f;
				// The origin last chosen while glass was checked still decides the rate when glass
				// is checked again.
				if (isMIChina) {
					glassRate = 0.0015f;
				}

				feeGlassBrokenInsure = Math.round(carAmount * glassRate);
				glassInsure.setText(String.valueOf(feeGlassBrokenInsure));
			} else {
				cbGlass.setBackgroundDrawable(cbox);

				feeGlassBrokenInsure = 0;
				glassInsure.setText("0");
			}

			chooseGlassBrokenInsure = !chooseGlassBrokenInsure ? true : false;
			reCalculateBizInsure();
			break;
		case R.id.importArea:
			// Origin taps are ignored while glass is unchecked, so isMIChina changes only while
			// glass insurance is active.
			if (chooseGlassBrokenInsure) {
				isMIChina = false;
				handleOnChooseGlassInsure();
			}
			break;
		case R.id.mdiChinaArea:
			if (chooseGlassBrokenInsure) {
				isMIChina = true;
				handleOnChooseGlassInsure();
			}
			break;
		case R.id.cbBurn:
			if (chooseBurnInsure) {
				cbBurn.setBackgroundDrawable(cbox);
				feeBurnInsure = 0;
				burnInsure.setText("0");
			} else {
				cbBurn.setBackgroundDrawable(cbox_);

				feeBurnInsure = (int) Math.round(carAmount * 0.0015);
				burnInsure.setText(String.valueOf(feeBurnInsure));
			}

			chooseBurnInsure = !chooseBurnInsure ? true : false;
			reCalculateBizInsure();
			break;
		case R.id.cbAbatement:
			if (chooseThirdResInsure) {
				if (chooseAbatementInsure) {
					cbAbatement.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox));
					feeAbatement = 0;
					abatementInsure.setText("0");
				} else {
					cbAbatement.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox_));
					// The same 20% of third-party plus car damage used wherever abatement is
					// refreshed.
					feeAbatement = (int) Math.round((feeThirdResInsure + feeLoseCarInsure) * 0.2);
					abatementInsure.setText(String.valueOf(feeAbatement));
				}

				chooseAbatementInsure = !chooseAbatementInsure ? true : false;
				reCalculateBizInsure();
			} else {
				toast("勾选\"第三方责任险\"以后才能进行此操作");
			}

			break;
		case R.id.cbNoDuty:
			if (chooseThirdResInsure) {
				if (chooseNoDutyInsure) {
					cbNoDuty.setBackgroundDrawable(cbox);
					feeNoDuty = 0;
					noDutyInsure.setText("0");
				} else {
					cbNoDuty.setBackgroundDrawable(cbox_);
					// No-duty is 20% of the third-party fee: 516 * 0.2 = 103.2, which rounds to
					// 103.
					feeNoDuty = (int) Math.round(feeThirdResInsure * 0.2);
					noDutyInsure.setText(String.valueOf(feeNoDuty));
				}

				chooseNoDutyInsure = !chooseNoDutyInsure ? true : false;
				reCalculateBizInsure();
			} else {
				toast("勾选\"第三方责任险\"以后才能进行此操作");
			}

			break;
		case R.id.cbCarPsDuty:
			if (chooseCarPsDutyInsure) {
				cbCarPsDuty.setBackgroundDrawable(cbox);
				feeCarPersonDuty = 0;
				carPsDutyInsure.setText("0");
			} else {
				cbCarPsDuty.setBackgroundDrawable(cbox_);
				// A fixed amount that does not depend on price or seat class.
				feeCarPersonDuty = 50;
				carPsDutyInsure.setText(String.valueOf(feeCarPersonDuty));
			}

			chooseCarPsDutyInsure = !chooseCarPsDutyInsure ? true : false;
			reCalculateBizInsure();
			break;
		case R.id.cbCarScratch:
			if (chooseLoseCarInsure) {
				if (chooseCarScratchInsure) {
					cbCarScratch.setBackgroundDrawable(cbox);
					feeCarScratchInsure = 0;
					carScratchInsure.setText("0");
				} else {
					cbCarScratch.setBackgroundDrawable(cbox_);
					// Uses the scratch tier last selected, defaulting to index 0.
					feeCarScratchInsure = arrCarScratchInsure[carScratchInsureIndex];
					carScratchInsure.setText(String.valueOf(feeCarScratchInsure));
				}

				chooseCarScratchInsure = !chooseCarScratchInsure ? true : false;
				reCalculateBizInsure();
			} else {
				toast("勾选\"车辆损失险\"以后才能进行此操作");
			}

			break;
		case R.id.twoTArea:
			// The index is set before the handler, which reads it to look up the fee.
			if (chooseCarScratchInsure) {
				carScratchInsureIndex = 0;
				handleOnChooseCarScratchInsure(radioTwoT);
			}
			break;
		case R.id.fiveTArea:
			if (chooseCarScratchInsure) {
				carScratchInsureIndex = 1;
				handleOnChooseCarScratchInsure(radioFiveT);
			}
			break;
		case R.id.tenTArea:
			if (chooseCarScratchInsure) {
				carScratchInsureIndex = 2;
				handleOnChooseCarScratchInsure(radioTenT);
			}
			break;
		case R.id.twintyTArea:
			if (chooseCarScratchInsure) {
				carScratchInsureIndex = 3;
				handleOnChooseCarScratchInsure(radioTwintyT);
			}
			break;

		case R.id.thirtyPArea:
			// Ratio selection needs a typed price. Without one, the tap leaves both the index and
			// the radio unchanged.
			if (typeAmount != null && !TextUtils.isEmpty(typeAmount)) {
				firstPayIndex = 0;
				handleOnChooseFirstPay(radioThirtyP);
			}
			break;
		case R.id.fourtyPArea:
			if (typeAmount != null && !TextUtils.isEmpty(typeAmount)) {
				firstPayIndex = 1;
				handleOnChooseFirstPay(radioFourtyP);
			}
			break;
		case R.id.fiftyPArea:
			if (typeAmount != null && !TextUtils.isEmpty(typeAmount)) {
				firstPayIndex = 2;
				handleOnChooseFirstPay(radioFiftyP);
			}
			break;
		case R.id.sixtyPArea:
			if (typeAmount != null && !TextUtils.isEmpty(typeAmount)) {
				firstPayIndex = 3;
				handleOnChooseFirstPay(radioSixtyP);
			}
			break;
		case R.id.defineArea:
			if (typeAmount != null && !TextUtils.isEmpty(typeAmount)) {
				firstPayIndex = 4;
				handleOnChooseFirstPay(radioSelfDefine);
			}
			break;
		case R.id.oneYearArea:
			// Term taps have no precondition. With no price, feeLorn is 0 and the monthly payment
			// comes out as 0.
			repaymentIndex = 0;
			hanleOnChooseRepayment(radioOneYear);
			break;
		case R.id.twoYearArea:
			repaymentIndex = 1;
			hanleOnChooseRepayment(radioTwoYear);
			break;
		case R.id.threeYearArea:
			repaymentIndex = 2;
			hanleOnChooseRepayment(radioThreeYear);
			break;
		case R.id.fourYearArea:
			repaymentIndex = 3;
			hanleOnChooseRepayment(radioFourYear);
			break;
		case R.id.fiveYearArea:
			repaymentIndex = 4;
			hanleOnChooseRepayment(radioFiveYear);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when the selected term is tapped again. Otherwise it moves the selection and
	 * recomputes the payment with the new repaymentIndex.
	 */
	private void hanleOnChooseRepayment(ImageView curRadio) {
		if (preRepaymentRadio != curRadio) {
			preRepaymentRadio.setBackgroundDrawable(radio);
			curRadio.setBackgroundDrawable(radio_);
			preRepaymentRadio = curRadio;

			calculatePayPerMonth();
		}
	}

	/**
	 * Standard annuity formula with monthly rate r = annual percent / 1200. For feeLorn 70000 at
	 * 6.56% over 12 months, r ≈ 0.0054667 and the payment is about 6043. A loan amount of 0 gives
	 * 0.
	 */
	private void calculatePayPerMonth() {
		float rate = 0.0f;
		rate = arrRepaymentRate[repaymentIndex] / 1200;
		int months = (repaymentIndex + 1) * 12;

		// M=[P*R*(1+R)12]/[(1+R)12-1]
		feePerMonth = (int) Math.round((feeLorn * rate * Math.pow((1 + rate), months)) / (Math.pow((1 + rate), months) - 1));

		// Total repaid plus the down payment, such as 6043 * 12 + 30000 = 102516, shown as the
		// loan cost before fees.
		float temp = feePerMonth * (repaymentIndex + 1) * 12 + feeFirstPay;
		lornSub.setText(String.valueOf(temp).replace(".0", ""));

		payPerMonth.setText(String.valueOf(feePerMonth).replace(".0", ""));

		// Recalculates the loan subtitle text from the new monthly payment.
		calculateDKFee();
	}

	/**
	 * Loan total = all monthly payments + down payment + necessary cost + commercial insurance.
	 * The extra cost is that total minus feeQK, and both are truncated to int for display.
	 */
	private void calculateDKFee() {
		float tp = feePerMonth * (repaymentIndex + 1) * 12 + feeFirstPay + feeNesCost + feeBizInsure;
		float m = tp - feeQK;

		String t = (dkStr + (int) tp + "元" + dkStr_ + (int) m + "元");
		subTitle.setText(t);
	}

	/**
	 * Ratio mode disables typing and derives the amount. Self-defined mode resets it to 0 and
	 * enables the field. In both modes setText fires the firstPay watcher before the loan amount
	 * is recomputed here.
	 */
	private void handleOnChooseFirstPay(ImageView curRadio) {
		if (preFirstPayRadio != curRadio) {
			preFirstPayRadio.setBackgroundDrawable(radio);
			curRadio.setBackgroundDrawable(radio_);
			preFirstPayRadio = curRadio;

			if (firstPayIndex != 4) {
				firstPay.setEnabled(false);

				float rate = arrFirstPayRate[firstPayIndex];
				feeFirstPay = Math.round(carAmount * rate);

				firstPay.setText(String.valueOf(feeFirstPay).replace(".0", ""));
			} else {
				feeFirstPay = 0f;
				firstPay.setText("0");

				firstPay.setEnabled(true);

				final String temp = String.valueOf(firstPay.getText());
				try {
					firstPay.setSelection(temp.length());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			reCalculateLornAmount();

			firstPeriodPay.setText(String.valueOf(feeFirstPay + feeNesCost + feeBizInsure).replace(".0", ""));
		}
	}

	/**
	 * Loan amount is price minus down payment, such as 100000 - 30000 = 70000. The monthly payment
	 * and the loan subtitle follow from it.
	 */
	private void reCalculateLornAmount() {
		feeLorn = Math.round(carAmount - feeFirstPay);
		lornAmount.setText(String.valueOf(feeLorn).replace(".0", ""));

		calculatePayPerMonth();
	}

	/**
	 * Sums the eight optional fees. The sum is always stored, but bizInsure shows it only after a
	 * price has been typed. The first-period amount and totals are refreshed from it.
	 */
	private void reCalculateBizInsure() {
		feeBizInsure = feeThirdResInsure + feeLoseCarInsure + feeGlassBrokenInsure + feeBurnInsure + feeAbatement + feeNoDuty + feeCarPersonDuty
		        + feeCarScratchInsure;

		if (typeAmount != null && !TextUtils.isEmpty(typeAmount)) {
			bizInsure.setText(String.valueOf(feeBizInsure).replace(".0", ""));
		}

		firstPeriodPay.setText(String.valueOf(feeFirstPay + feeNesCost + feeBizInsure).replace(".0", ""));

		reCalculateTotalQK();
	}

	/**
	 * Ignores a tap on the scratch tier already selected. Otherwise it moves the selection and
	 * takes the fee from carScratchInsureIndex, set by the caller.
	 */
	private void handleOnChooseCarScratchInsure(ImageView curRadio) {
		if (preCarScratchRadio != curRadio) {
			preCarScratchRadio.setBackgroundDrawable(radio);
			curRadio.setBackgroundDrawable(radio_);
			preCarScratchRadio = curRadio;

			feeCarScratchInsure = arrCarScratchInsure[carScratchInsureIndex];
			carScratchInsure.setText(String.valueOf(feeCarScratchInsure));

			reCalculateBizInsure();
		}
	}

	/**
	 * The selected origin sets both radio drawables and the glass fee, with the same rates as the
	 * price watcher: 0.0015 domestic, 0.0025 imported.
	 */
	private void handleOnChooseGlassInsure() {
		if (isMIChina) {
			feeGlassBrokenInsure = (int) Math.round(carAmount * 0.0015);

			radioChina.setBackgroundDrawable(radio_);
			radioImport.setBackgroundDrawable(radio);
		} else {
			feeGlassBrokenInsure = (int) Math.round(carAmount * 0.0025);

			radioImport.setBackgroundDrawable(radio_);
			radioChina.setBackgroundDrawable(radio);
		}

		glassInsure.setText(String.valueOf(feeGlassBrokenInsure));
		reCalculateBizInsure();
	}

	/**
	 * The index is stored even when the same radio is tapped again. Fees are recomputed only when
	 * the selection changes, and abatement and no-duty are updated from the new third-party fee.
	 */
	private void handleOnChooseThirdResInsure(ImageView radio, int index) {
		thirdResInsureIndex = index;

		if (preThirdResRadio != radio) {
			preThirdResRadio.setBackgroundDrawable(getResources().getDrawable(R.drawable.radio));
			radio.setBackgroundDrawable(getResources().getDrawable(R.drawable.radio_));
			preThirdResRadio = radio;

			if (seatCountWay == 0) {
				feeThirdResInsure = thirdResInsureBelow6[index];
			} else {
				feeThirdResInsure = thirdResInsureAbove6[index];
			}

			thirdResInsure.setText(String.valueOf(feeThirdResInsure));

			if (chooseAbatementInsure) {
				feeAbatement = (int) Math.round((feeThirdResInsure + feeLoseCarInsure) * 0.2);
				abatementInsure.setText(String.valueOf(feeAbatement));
			}

			if (chooseNoDutyInsure) {
				feeNoDuty = (int) Math.round(feeThirdResInsure * 0.2);
				noDutyInsure.setText(String.valueOf(feeNoDuty));
			}

			reCalculateBizInsure();
		}
	}

	/**
	 * Switching seat class changes accident insurance and the seat-dependent third-party and car
	 * damage fees. Derived abatement and no-duty fees and the totals are then recomputed.
	 */
	private void handleOnChooseInsure(ImageView insureBtn) {
		if (preAccidentRadio != insureBtn) {
			preAccidentRadio.setBackgroundDrawable(getResources().getDrawable(R.drawable.radio));
			insureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.radio_));
			preAccidentRadio = insureBtn;
			// The caller has already set seatCountWay, which picks 950 or 1100.
			feeAcciInsure = arrAccInsureFee[seatCountWay];
			accidentInsure.setText(String.valueOf(feeAcciInsure));

			// Accident insurance is part of feeNesCost, so the necessary cost and totals must
			// follow the new seat class.
			reCalculateFeeNesCost();

			if (chooseThirdResInsure) {
				feeThirdResInsure = seatCountWay == 0 ? thirdResInsureBelow6[thirdResInsureIndex] : thirdResInsureAbove6[thirdResInsureIndex];
				thirdResInsure.setText(String.valueOf(feeThirdResInsure));
			}

			if (chooseLoseCarInsure) {
				feeLoseCarInsure = Math.round(carAmount * loseCarPer) + feeBasicInsure[seatCountWay];
				loseInsure.setText(String.valueOf(feeLoseCarInsure));
			}

			// Runs after both base fees above are updated, so abatement uses the new seat class
			// values.
			if (chooseThirdResInsure && chooseAbatementInsure) {
				feeAbatement = (int) Math.round((feeThirdResInsure + feeLoseCarInsure) * 0.2);
				abatementInsure.setText(String.valueOf(feeAbatement));
			}

			if (chooseThirdResInsure && chooseNoDutyInsure) {
				feeNoDuty = (int) Math.round(feeThirdResInsure * 0.2);
				noDutyInsure.setText(String.valueOf(feeNoDuty));
			}

			reCalculateBizInsure();
		}
	}

	/**
	 * Recomputes only when carPrice has non-blank text, so without a price the new usage or
	 * accident fee is stored but not summed.
	 */
	private void reCalculateFeeNesCost() {

		if (!TextUtils.isEmpty(String.valueOf(carPrice.getText()).trim())) {
			feeNesCost = (int) (feeBuying + feeLicense + feeUsing + feeAcciInsure);
			nesCost.setText(String.valueOf(feeNesCost).replace(".0", ""));
			firstPeriodPay.setText(String.valueOf(feeFirstPay + feeNesCost + feeBizInsure).replace(".0", ""));

			reCalculateTotalQK();
		}
	}

	/**
	 * Moves the usage selection and sets feeUsing from arrCertifiedCapacity, such as index 3
	 * giving 900, then refreshes the necessary cost.
	 */
	private void handleOnClickRadio(ImageView btn, int index) {
		if (preUsingRadio != btn) {
			preUsingRadio.setBackgroundDrawable(getResources().getDrawable(R.drawable.radio));
			btn.setBackgroundDrawable(radio_);
			preUsingRadio = btn;

			feeUsing = arrCertifiedCapacity[index];
			tax3.setText(String.valueOf(feeUsing));

			reCalculateFeeNesCost();
		}
	}

	/**
	 * Full-payment total, such as 100000 + 11750 + 0 = 111750. In loan mode the subtitle is
	 * rebuilt by calculateDKFee instead.
	 */
	private void reCalculateTotalQK() {
		feeQK = Math.round(carAmount + feeNesCost + feeBizInsure);

		if (buyWay == 0) {
			subTitle.setText((qkStr + feeQK + "元").replace(".0", ""));
		} else {
			calculateDKFee();
		}
	}

	/**
	 * Starts the analytics page record, which onPause ends.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("购车计算器");
		MobclickAgent.onResume(this);
	}

	/**
	 * Ends the page record started in onResume, so each visit is paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("购车计算器");
		MobclickAgent.onPause(this);
	}
}
