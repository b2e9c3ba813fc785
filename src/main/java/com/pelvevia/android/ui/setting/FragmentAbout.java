/*
 * Shows the About screen: it inflates its layout, sets the shared action-bar title, and routes
 * three tappable views to one click handler. Tapping either contact number copies its text to the
 * clipboard and then opens a chat with that number through a view intent, but only if a specific
 * chat app package is installed. The link view switches the host activity's pager instead.
 * MobclickAgent page tracking is started in onResume and ended in onPause under the same page
 * name.
 */
package com.pelvevia.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 类: FragmentAbout.java <br/>
 * 功能：关于
 */
public class FragmentAbout extends BaseFragment implements View.OnClickListener {
	/**
	 * Root view kept from onCreateView so initView can look up its children after inflation.
	 */
	private View contenView;
	
	public static FragmentAbout newInstance() {
		FragmentAbout f = new FragmentAbout();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout root's params are not resolved against
		// container.
		contenView = inflater.inflate(R.layout.fragment_about, null);
		intActionBar();
		initView();
		return contenView;
	}
	
	/**
	 * Uses the deprecated android.text.ClipboardManager, which takes plain text; the cast to
	 * TextView works because only the two number views route here.
	 */
	@SuppressWarnings("deprecation")
	private void onClickQ1(View view) {
		ClipboardManager cmb = (ClipboardManager) getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		TextView txtQ1 = (TextView) view;
		cmb.setText(txtQ1.getText());
		toast("复制成功马上为你打开QQ");
		openQQ(txtQ1.getText().toString());
	}

	@SuppressWarnings("deprecation")
	private void onClickQ2(View view) {
		ClipboardManager cmb = (ClipboardManager) getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		TextView txtQ2 = (TextView) view;
		cmb.setText(txtQ2.getText());
		toast("复制成功马上为你打开QQ");
		openQQ(txtQ2.getText().toString());
	}
	
	/**
	 * Concatenates the number into the chat URI as is, so 12345 becomes uin=12345; when the
	 * package is absent it only shows an install prompt.
	 */
	private void openQQ(String qqNo){
		
		if (checkIsApkInstalledByPkgName(getActivity(), "com.tencent.mobileqq")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqq://im/chat?chat_type=wpa&uin=" + qqNo + "&version=1&src_type=web"));  
			startActivity(intent);
		}else{
			toast("请安装手机QQ");
		}
	}

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * caught and mapped to false; any found package gives true.
     */
    public static boolean checkIsApkInstalledByPkgName(Context poContext, String strPkgName) {
        PackageInfo loPackageInfo = null;
        try {
            loPackageInfo = poContext.getPackageManager().getPackageInfo(strPkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            loPackageInfo = null;
            e.printStackTrace();
        }

        return loPackageInfo != null;
    }
	
	private void initView() {
		contenView.findViewById(R.id.protocolLink).setOnClickListener(this);
		contenView.findViewById(R.id.about_q1).setOnClickListener(this);
		contenView.findViewById(R.id.about_q2).setOnClickListener(this);
	}

	/**
	 * Expects the host to be a Sherlock activity whose action bar has a custom view containing
	 * title_text.
	 */
	public void intActionBar() {
		View customView = getSherlockActivity().getSupportActionBar()
				.getCustomView();
		TextView titlebarText = (TextView) customView
				.findViewById(R.id.title_text);
		titlebarText.setText("关于车包包");
	}

	@Override
	public void onStart() {
		super.onStart();
		sPrint("quesstart");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("关于车包包");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("关于车包包");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.protocolLink:
			// The pager lives in the host activity, not in this fragment's layout, and is switched
			// straight to page index 4.
			MyViewPager pager = (MyViewPager) getActivity().findViewById(R.id.login_pager);
			pager.setCurrentItem(4);
			break;
		case R.id.about_q1:
			onClickQ1(v);
			break;
		case R.id.about_q2:
			onClickQ2(v);
			break;
		default:
			break;
		}
	}
}
