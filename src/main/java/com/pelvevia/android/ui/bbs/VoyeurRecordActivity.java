/*
 * Two-tab screen showing FragmentRecord pages in a CustomViewPager; each fragment's arguments
 * carry a flag of 0 or 1 and a name from CbbConstants.RECORDTYPENAME. Buttons in the custom action
 * bar switch pages, and the page listener swaps their backgrounds to mark the selected tab. The
 * right tab requires a logged-in user; without one, a dialog offers to open LoginRegisterActivity.
 * onResume and onPause report page time to the Umeng analytics agent.
 */
package com.pelvevia.android.ui.bbs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MainFragmentAdapter;
import com.pelvevia.android.ui.BaseFragmentActivity;
import com.pelvevia.android.ui.bbs.fragment.FragmentRecord;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.CustomViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class VoyeurRecordActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private CustomViewPager pager;
    /**
     * Assigned only in initActionBar, which onCreate calls after initViews, so the page listener
     * may use these buttons only after onCreate returns.
     */
    private Button left;
    private Button right;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voyeur);
        initViews();
        initActionBar();
    }

    private void initViews() {
        // The progress dialog is stored in the inherited mDialog field; it is only created here,
        // not shown.
        mDialog = CustomAlertDialogFactory.createProgressDialog(this,
                "请稍候…", true);
        List<SherlockFragment> mFragmentList = new ArrayList<SherlockFragment>();
        pager = (CustomViewPager) findViewById(R.id.bbs_pager);
        // Builds exactly two fragments, so RECORDTYPENAME needs at least two entries; the flag
        // tells each fragment which list it serves.
        for (int i = 0; i < 2; i++) {
            FragmentRecord fragment = FragmentRecord.newInstance();
            Bundle bd = new Bundle();
            bd.putInt("flag", i);
            bd.putString("text", CbbConstants.RECORDTYPENAME[i]);
            fragment.setArguments(bd);
            mFragmentList.add(fragment);
        }
        FragmentPagerAdapter pagerAdapter = new MainFragmentAdapter(
                getSupportFragmentManager(), mFragmentList);
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(0);
        pager.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Marks the selected side with the "click" background and resets the other;
                // positions other than 0 and 1 change nothing.
                switch (position) {
                    case 0:
                        left.setBackgroundResource(R.drawable.login_leftclick);
                        right.setBackgroundResource(R.drawable.login_right);
                        break;
                    case 1:
                        left.setBackgroundResource(R.drawable.login_left);
                        right.setBackgroundResource(R.drawable.login_rightclick);
                        break;

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putFloat("set", position + positionOffset);
                if (positionOffset == 0.0) {
                    data.putFloat("set", position);
                }
                msg.setData(data);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

    }


    private void initActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.title_bar));
        // The custom bar replaces the title and home views turned off above; it shows the return
        // control, a sort icon and the two tab buttons, and hides the title text.
        View mainActionBarView = LayoutInflater.from(this).inflate(
                R.layout.main_action_bar, null);
        getSupportActionBar().setCustomView(mainActionBarView);
        mainActionBarView.findViewById(R.id.return_main).setVisibility(
                View.VISIBLE);
        mainActionBarView.findViewById(R.id.title_menu1).setVisibility(
                View.VISIBLE);
        ((ImageView) mainActionBarView.findViewById(R.id.title_menu1))
                .setImageResource(R.drawable.sort_icon);
        ((TextView) mainActionBarView.findViewById(R.id.title_text))
                .setVisibility(View.GONE);
        left = (Button) mainActionBarView.findViewById(R.id.title_left);
        right = (Button) mainActionBarView.findViewById(R.id.title_right);
        left.setText("热门");
        right.setText("关注");
        left.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void cancleRequest() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("偷窥日记"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("偷窥日记"); // 保证 onPageEnd 在 MobclickAgent.onPause 之前调用
        MobclickAgent.onPause(this);

    }

    /**
     * The left button always goes to page 0. The right button goes to page 1 only when
     * CbbConfig.user is set.
     */
    @Override
    public void onClick(View v) {

        Intent homeIntent = new Intent();
        switch (v.getId()) {
            case R.id.title_left:
                if (pager != null)
                    pager.setCurrentItem(0);
                break;
            case R.id.title_right:
                if (CbbConfig.user == null) {

                    CustomDialog.Builder builder = new CustomDialog.Builder(
                            VoyeurRecordActivity.this);
                    // The negative button, labelled "确认", dismisses and opens login with request
                    // code 101; the positive button, labelled "取消", only dismisses.
                    builder.setMessage("此功能需要登录").setNegativeButton("确认",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Intent tent = new Intent(
                                            VoyeurRecordActivity.this, LoginRegisterActivity.class);
                                    startActivityForResult(tent, 101);

                                }
                            }).setPositiveButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                    // Returns before switching pages, so the logged-out user stays on the left
                    // tab.
                    return;
                }
                if (pager != null)
                    pager.setCurrentItem(1);
                break;
        }
    }
}
