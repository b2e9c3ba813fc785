package com.pelvevia.android.ui.index.fragment;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.view.spinnerwheel.AbstractWheel;
import com.pelvevia.android.utils.view.spinnerwheel.OnWheelChangedListener;
import com.pelvevia.android.utils.view.spinnerwheel.adapters.NumericWheelAdapter;

public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public ProgressDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private View layout;
		private AbstractWheel ge;
		private AbstractWheel shi;
		private AbstractWheel bai;
		private AbstractWheel qian;
		private AbstractWheel wan;
		private AbstractWheel shiwan;
		private SoundPool sp;
		private int music;
		private TextView dialogNoticeL;
		private TextView dialogNoticeR;

		private OnProgressClickLinterer onOkClickListener;
		private OnProgressClickLinterer onCancelClickListener;

		public Builder(Context context) {
			this.context = context;
			sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		}

		public Builder setOnOkClickLintener(
				OnProgressClickLinterer onOkClickListener) {
			this.onOkClickListener = onOkClickListener;
			return this;
		}

		public Builder setOnCancelClickLintener(
				OnProgressClickLinterer onCancelClickListener) {
			this.onCancelClickListener = onCancelClickListener;
			return this;
		}

		public ProgressDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ProgressDialog dialog = new ProgressDialog(context,
					R.style.Dialog);
			layout = inflater.inflate(R.layout.home_pressdialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((View) layout.findViewById(R.id.home_dialog))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			// set the confirm button
			((View) layout.findViewById(R.id.home_dilogOk))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int one = ge.getCurrentItem();
							int two = shi.getCurrentItem();
							int three = bai.getCurrentItem();
							int four = qian.getCurrentItem();
							int five = wan.getCurrentItem();
							int six = shiwan.getCurrentItem();
							// Wheels hold single digits from ones (ge) up to hundred-thousands
							// (shiwan), giving 0 to 999999. Digits 3,2,1,0,0,0 from ge to shiwan
							// give 123.
							int mileage = one + two * 10 + three * 100 + four
									* 1000 + five * 10000 + six * 100000;

							// A value below the last known mileage does not reach the listener. It
							// reveals the second panel, sized to the first panel's height and
							// centered over it, and asks the user to confirm once more.
							if (mileage < CbbConfig.nowMileage) {

								View content = layout
										.findViewById(R.id.dialog_content);
								View content1 = layout
										.findViewById(R.id.dialog_content1);
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										content.getHeight());

								layoutParams
										.addRule(RelativeLayout.CENTER_IN_PARENT);
								content1.setLayoutParams(layoutParams);
								layout.findViewById(R.id.dialog_content1)
										.setVisibility(View.VISIBLE);
								((TextView) layout
										.findViewById(R.id.home_dialog_notice))
										.setText("请再次确认当前输入里程为"
												+ mileage
												+ "km,系统将为你自动清除大于当前里程值的历史记录!!!");
							} else {
								// where = 1 is a plain confirmation of a value at or above the
								// last known mileage.
								onOkClickListener.onClick(1, mileage);
							}
						}
					});

			((View) layout.findViewById(R.id.home_dilogOk1))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int one = ge.getCurrentItem();
							int two = shi.getCurrentItem();
							int three = bai.getCurrentItem();
							int four = qian.getCurrentItem();
							int five = wan.getCurrentItem();
							int six = shiwan.getCurrentItem();
							int mileage = one + two * 10 + three * 100 + four
									* 1000 + five * 10000 + six * 100000;
								// where = 2 is the second confirmation of a value below the last
								// known mileage, so it is passed on without any check.
								onOkClickListener.onClick(2, mileage);
						}
					});

			// set the cancel button
			((View) layout.findViewById(R.id.home_dilogCen))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			((View) layout.findViewById(R.id.home_dilogCen1))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			dialogNoticeL = ((TextView) layout
					.findViewById(R.id.dialog_noticeL));
			dialogNoticeR = ((TextView) layout
					.findViewById(R.id.dialog_noticeR));
			// SoundPool loads asynchronously, so a play before loading finishes may stay silent.
			music = sp.load(context, R.raw.sound, 1);
			ge = (AbstractWheel) layout.findViewById(R.id.s1);
			// Each wheel offers the digits 0 to 9, does not wrap, and shows five rows.
			ge.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
			ge.setCyclic(false);
			ge.setVisibleItems(5);
			shi = (AbstractWheel) layout.findViewById(R.id.s2);
			shi.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
			shi.setCyclic(false);
			shi.setVisibleItems(5);
			bai = (AbstractWheel) layout.findViewById(R.id.s3);
			bai.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
			bai.setCyclic(false);
			bai.setVisibleItems(5);
			qian = (AbstractWheel) layout.findViewById(R.id.s4);
			qian.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
			qian.setCyclic(false);
			qian.setVisibleItems(5);
			wan = (AbstractWheel) layout.findViewById(R.id.s5);
			wan.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
			wan.setCyclic(false);
			wan.setVisibleItems(5);
			shiwan = (AbstractWheel) layout.findViewById(R.id.s6);
			shiwan.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
			shiwan.setCyclic(false);
			shiwan.setVisibleItems(5);
			setSound(ge);
			setSound(shi);
			setSound(bai);
			setSound(qian);
			setSound(wan);
			setSound(shiwan);
			// Wheels are preset only for a non-zero mileage, so a fresh dialog starts at 000000.
			if (CbbConfig.nowMileage != 0) {
				setProess();
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Needs create() to have run first, because the wheels and notices are assigned there.
		 * 123456 sets the wheels from ge to shiwan to 6,5,4,3,2,1. Values above 999999 lose their
		 * upper digits, so 1234567 shows 234567.
		 */
		public  void setProess() {
			ge.setCurrentItem(CbbConfig.nowMileage % 10);
			shi.setCurrentItem((CbbConfig.nowMileage / 10) % 10);
			bai.setCurrentItem((CbbConfig.nowMileage / 100) % 10);
			qian.setCurrentItem((CbbConfig.nowMileage / 1000) % 10);
			wan.setCurrentItem((CbbConfig.nowMileage / 10000) % 10);
			shiwan.setCurrentItem((CbbConfig.nowMileage / 100000) % 10);
			if (CbbConfig.nowMileage != 0) {
				dialogNoticeL.setText("上次更新:" + CbbConfig.nowMileage + "km.");
				dialogNoticeR.setVisibility(View.GONE);
			} else {
				dialogNoticeL.setText("请参照爱车真实里程表,录入总里程数");
				dialogNoticeR.setVisibility(View.GONE);
			}
		}

		private void setSound(AbstractWheel view) {
			MyWheelChangedListener listener = new MyWheelChangedListener();
			view.addChangingListener(listener);
		}

		/**
		 * Runs on every wheel change. It re-enables OK, then disables it again when the value
		 * equals the last mileage or is 0. The right notice is shown only for a lower, non-zero
		 * value, and a tick sound plays each time.
		 */
		class MyWheelChangedListener implements OnWheelChangedListener {
			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {
				int one = ge.getCurrentItem();
				int two = shi.getCurrentItem();
				int three = bai.getCurrentItem();
				int four = qian.getCurrentItem();
				int five = wan.getCurrentItem();
				int six = shiwan.getCurrentItem();

				int mileage = one + two * 10 + three * 100 + four * 1000 + five
						* 10000 + six * 100000;

				layout.findViewById(R.id.home_dilogOk).setEnabled(true);
				((TextView) layout.findViewById(R.id.home_dilogOk))
						.setTextColor(context.getResources().getColor(
								R.color.green));

				if (mileage < CbbConfig.nowMileage && mileage != 0) {
					dialogNoticeR.setVisibility(View.VISIBLE);
				} else if (mileage == CbbConfig.nowMileage || mileage == 0) {
					layout.findViewById(R.id.home_dilogOk).setEnabled(false);
					((TextView) layout.findViewById(R.id.home_dilogOk))
							.setTextColor(context.getResources().getColor(
									R.color.grey_E5E5E5));
				} else {
					dialogNoticeR.setVisibility(View.GONE);
				}
				sp.play(music, 1F, 1F, 0, 0, 1F);
			}

		}
	}

	/**
	 * where is 1 for a direct confirmation and 2 for a confirmed lower mileage.
	 */
	public interface OnProgressClickLinterer {
		public void onClick(int where, int mileage);
	}
}
