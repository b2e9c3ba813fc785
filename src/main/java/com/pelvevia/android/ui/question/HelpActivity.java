/*
 * Shows the Q&A home screen, which has six category buttons and a "history" action in the title
 * bar. On creation it fetches the category list from the server with a GET request, parses it with
 * the inherited `_mapper` and sorts it by order number into `classList`. Each category button maps
 * to a fixed index in that sorted list. That index picks the class id and name passed to
 * `QuestionActivity`. The history action opens `HelpHistoryActivity` when a user is logged in, and
 * otherwise offers to open the login screen.
 */
package com.pelvevia.android.ui.question;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.QClass;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 随心问-疑问解答-主页面
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private Dialog mDialog = null; // 等待对话框
    private MyEmptyView myEmptyView;
    /**
     * Holds the categories sorted ascending by order number. It stays null until the first
     * successful parse, and every button relies on its positions 0 to 5.
     */
    private List<QClass> classList;

    public static HelpActivity newInstance() {
        return new HelpActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_answer);
        initView();
        getQClass();
        initActionBar();
    }

    private void initView() {
        myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
        myEmptyView.setEmptyOnClickListener(this);

        mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…", true);

        // All six buttons share `onClick`, which turns each view id into a fixed list index for
        // `intentQuestion`.
        findViewById(R.id.usecar_btn).setOnClickListener(this);
        findViewById(R.id.buycar_btn).setOnClickListener(this);
        findViewById(R.id.keepcar_btn).setOnClickListener(this);
        findViewById(R.id.other_btn).setOnClickListener(this);
        findViewById(R.id.fault_btn).setOnClickListener(this);
        findViewById(R.id.insurance_btn).setOnClickListener(this);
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

        TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
        titleTexts.setVisibility(View.VISIBLE);
        titleTexts.setText("历史");
        titleTexts.setOnClickListener(this);

        TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("疑问解答");
    }


    /**
     * Sorts `classList` in place, so list positions follow the server's order numbers rather than
     * the order the categories arrived in.
     */
    private void orderList() {
        Comparator<QClass> comparator = new Comparator<QClass>() {
            @Override
            public int compare(QClass q1, QClass q2) {
                // Gives ascending order: order numbers 3, 1, 2 end up as 1, 2, 3, so index 0 is
                // the category whose order number is 1.
                return q1.getOrderNum().compareTo(q2.getOrderNum());
            }
        };
        Collections.sort(classList, comparator);
    }
    /**
     * 分类列表查询
     */
    private void getQClass() {
        // The loading view stays up until a response path either stops it or replaces it with a
        // fault view.
        myEmptyView.showLoadingView();
        String reqUrl = CbbConfig.BASE_URL + "/qclass/list";
        JSONObject param = new JSONObject();
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing status code defaults to 0 and is handled as a failure; only 1 counts
                // as success.
                int statusCode = response.optInt("statusCode", 0);
                if (statusCode == 1) {
                    try {
                        // Reading `data` as a string and re-parsing it accepts the field whether
                        // the server sends it as an object or as JSON text.
                        JSONObject data = new JSONObject(response.optString("data"));
                        JSONArray qcList = data.getJSONArray("qcList");
                        classList = _mapper.readValue(qcList.toString(), new TypeReference<List<QClass>>() {});
                        orderList();
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    // Runs even when parsing threw. In that case `classList` keeps its previous
                    // value (null on the first load), and a later button press will trigger a
                    // refetch.
                    myEmptyView.stopLoadingView();
                } else {
                    String errMsg = response.optString("errorDesp", "");
                    // A non-blank server message is shown as a toast and the screen is left
                    // usable. A blank or missing message shows the server-fault view instead.
                    if (!TextUtils.isEmpty(errMsg.trim())) {
                        toast(errMsg);
                        myEmptyView.stopLoadingView();
                    } else {
                        myEmptyView.showServerFaultView();
                    }
                }
            }

            @Override
            public void onError(VolleyError ve) {
                // A present `networkResponse` means the server answered with an error status. Its
                // absence means no reply arrived at all, for example a timeout or no connection.
                if (ve.networkResponse != null) {
                    myEmptyView.showServerFaultView();
                } else {
                    myEmptyView.showFaultView();
                }
            }
        };
        // The tag "getQClass" is the one `cancleRequest` cancels by, so the two must stay
        // identical.
        HttpUtil.newJsonRequest(this, Request.Method.GET, reqUrl, param, onBack, "getQClass");
    }

    @Override
    public void onEmptyClick() {
        // Retries only while `CbbConfig.netStats` is true; otherwise the tap on the empty view
        // does nothing.
        if (CbbConfig.netStats) {
            getQClass();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("疑问解答");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("疑问解答");
    }

    /**
     * Opens the question list for the category at position `flag` in the sorted list, with `flag`
     * ranging from 0 to 5.
     */
    private void intentQuestion(int flag){
        // Six buttons index positions 0 to 5, so fewer than six categories would go out of bounds.
        // In that case the list is refetched and the user is told the request failed.
        if (classList == null || classList.size() < 6) {
            getQClass();
            toast("网络访问失败");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", classList.get(flag).getClassId());
        bundle.putString("name", classList.get(flag).getText());
        // Request code 1 identifies this launch to any result handler.
        ActivityUtil.next(this, QuestionActivity.class, bundle, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_textsRight1:
                //历史记录
                if (CbbConfig.user == null) {
                    // The labels are swapped relative to the button roles: the negative button
                    // confirms and goes to login, and the positive button cancels.
                    new CustomDialog.Builder(this).setMessage("此功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(HelpActivity.this, LoginRegisterActivity.class);
                            // Request code 101 marks the login launch.
                            startActivityForResult(intent, 101);
                        }
                    }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                } else {
                    ActivityUtil.next(this, HelpHistoryActivity.class);
                }
                break;
                // 车辆保养
            case R.id.keepcar_btn:
                intentQuestion(0);
                break;
                // 车辆故障
            case R.id.fault_btn:
                intentQuestion(1);
                break;
                // 车辆使用
            case R.id.usecar_btn:
                intentQuestion(2);
                break;
                // 车辆保险
            case R.id.insurance_btn:
                intentQuestion(3);
                break;
                // 购车疑问
            case R.id.buycar_btn:
                intentQuestion(4);
                break;
                // 其他问题
            case R.id.other_btn:
                intentQuestion(5);
                break;
            default:
                break;
        }
    }

    @Override
    public void cancleRequest() {
        // Drops any pending category request that carries the tag used in `getQClass`.
        CbbConfig.requestQueue.cancelAll("getQClass");
    }
}
