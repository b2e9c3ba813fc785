/*
 * Screen for entering or editing one refuelling record: date, mileage, fuel type, unit price,
 * amount paid, volume, and three check-box flags. onCreate reads the update extras, builds the
 * action bar and views, then getOilType loads the fuel-type list from the server, or from the copy
 * cached in preferences when that request fails. Only after that list exists does setUpdateData
 * fill the form for an edit. Text watchers on price and amount recompute volume as amount / price.
 * On save, checkInput gates saveOil, which posts an add or update request; on success it remembers
 * price and type in preferences, and when the request fails a new record, or an edited local one,
 * is written to the local SQLite store instead.
 */
package com.pelvevia.android.ui.oil;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.ItemVos;
import com.pelvevia.android.entity.OilType;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.OilDBManager;
import com.pelvevia.android.utils.OilSQLOperateImpl;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every row button, the save button and the empty view, all routed
 * through the single onClick switch below.
 */
public class OilAddactivity extends BaseActivity implements View.OnClickListener{

    TextView oiladdtime,oiladdtype,oiladdSave;
    EditText oiladdmil,oiladdprice,oiladdmoney,oiladdmeter;
    CheckBox fillOil,lampLight,forget;
    private Calendar time;

    /**
     * typeList and dialogList are built in the same order from the same response, so a position in
     * the choice dialog indexes both lists.
     */
    private List<OilType> typeList;
    private List<ItemVos> dialogList;
    /**
     * Index into typeList of the fuel type to send; onClick and saveOil recompute it by matching
     * the shown type name.
     */
    private int typeSelection = 0;
    private MyEmptyView myEmptyView;
    /**
     * Set from the intent's "update" extra; it chooses edit behaviour in getOilType, onResume,
     * saveOil and its error callback.
     */
    private boolean isUpdate = false;
    /**
     * Starts as the intent's "id" extra and is replaced in setUpdateData by the server or local
     * record id.
     */
    private int id = 0;
    /**
     * Only setUpdateData sets this, and that runs only for updates, so it is true only when
     * isUpdate is also true.
     */
    private boolean isUpdateLocal =false;
    /**
     * Echoed back unchanged in the update request for a server record.
     */
    private String createTimestamp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addoil);
        isUpdate = getIntent().getBooleanExtra("update",false);
        id = getIntent().getIntExtra("id",0);
        initActionBar();
        initView();
        getOilType();
    }

    private void initView(){
        myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
        myEmptyView.setEmptyOnClickListener(this);
        findViewById(R.id.oiladd_timeBtn).setOnClickListener(this);
        findViewById(R.id.oiladd_milBtn).setOnClickListener(this);
        findViewById(R.id.oiladd_typeBtn).setOnClickListener(this);
        findViewById(R.id.oiladd_priceBtn).setOnClickListener(this);
        findViewById(R.id.oiladd_moneyBtn).setOnClickListener(this);
        findViewById(R.id.oiladd_oilBtn).setOnClickListener(this);
        findViewById(R.id.oiladd_save).setOnClickListener(this);
        oiladdtime = (TextView) findViewById(R.id.oiladd_time);
        oiladdmil = (EditText) findViewById(R.id.oiladd_mil);
        oiladdtype = (TextView) findViewById(R.id.oiladd_type);
        oiladdprice = (EditText) findViewById(R.id.oiladd_price);
        oiladdmoney = (EditText) findViewById(R.id.oiladd_money);
        oiladdmeter = (EditText) findViewById(R.id.oiladd_meter);
        oiladdSave = (TextView) findViewById(R.id.oiladd_save);
        fillOil=(CheckBox) findViewById(R.id.oiladd_fillOil);
        lampLight=(CheckBox) findViewById(R.id.oiladd_lampLight);
        forget=(CheckBox) findViewById(R.id.oiladd_forget);
        // The calendar starts at today and is the date the picker opens on.
        time = Calendar.getInstance();
        int year=time.get(Calendar.YEAR);
        int month=time.get(Calendar.MONTH);
        int day=time.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, so one is added for display; the label is unpadded, and
        // saveOil turns it into year-month-day by replacing the three characters.
        oiladdtime.setText(year + "年" + (month+1)+"月"+ day+"日");//默认当前时间

        // With select-all on focus, typing into a field replaces its old value instead of
        // appending to it.
        oiladdmil.setSelectAllOnFocus(true);
        oiladdmoney.setSelectAllOnFocus(true);
        oiladdmeter.setSelectAllOnFocus(true);

        // 修改单价时，置空金额和油量
        oiladdprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when price gains focus; losing focus shows nothing.
                if (hasFocus) {
                    String money = oiladdmoney.getText().toString();
                    String meter = oiladdmeter.getText().toString();
                    String priceText = oiladdprice.getText().toString();

                    // The warning appears only when amount, volume and price are all filled,
                    // because only then would a new price contradict the other two.
                    if (!TextUtils.isEmpty(money) && !TextUtils.isEmpty(meter) && !TextUtils.isEmpty(priceText)) {
                        new CustomDialog.Builder(OilAddactivity.this)
                            .setMessage("修改\"单价\"后，请重新填写\"金额\"或\"油量\"")
                            .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing amount fires the amount watcher with empty text,
                                    // which skips the calculation, so volume stays empty too.
                                    dialog.dismiss();
                                    oiladdmoney.setText("");
                                    oiladdmeter.setText("");
                                    showKeyboard(oiladdprice);
                                }
                            }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Dropping focus means the next time price is focused the
                                    // warning check runs again.
                                    oiladdprice.clearFocus();
                                }
                            }).create().show();
                    }

                }
            }
        });

        // 添加文本改变监听
        oiladdprice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // watch oiladdprice
                String money = oiladdmoney.getText().toString();
                String meter = oiladdmeter.getText().toString();

                // Volume = amount / price. For example, 300 / 7.5 gives 40. Input that does not
                // parse as a number, such as "." alone, is skipped. A price of 0
                // gives Infinity, which the formatter shows as the infinity sign.
                if (!TextUtils.isEmpty(money) && !TextUtils.isEmpty(s)) {
                    Double m, p;
                    try {
                        m = Double.parseDouble(money);
                        p = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Double result = m / p;

                    DecimalFormat df = new DecimalFormat("#.##");
                    oiladdmeter.setText(String.valueOf(df.format(result)));                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Recomputes volume whenever the amount changes, using the current price.
        oiladdmoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // watch oiladdmoney
                String priceText = oiladdprice.getText().toString();
                String meter = oiladdmeter.getText().toString();

                // Needs both price and amount; typing 2, 0, 0 with price 7.5 shows 0.27, then
                // 2.67, then 26.67, since the format keeps at most two decimals.
                if (!TextUtils.isEmpty(priceText) && !TextUtils.isEmpty(s)) {
                    Double m, p;
                    try {
                        m = Double.parseDouble(s.toString());
                        p = Double.parseDouble(priceText);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Double result = m / p;

                    DecimalFormat df = new DecimalFormat("#.##");
                    oiladdmeter.setText(String.valueOf(df.format(result)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        oiladdmeter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // watch oiladdmeter
                String money = oiladdmoney.getText().toString();
                String priceText = oiladdprice.getText().toString();


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Called only from getOilType when isUpdate is true, after typeList is filled, because the
     * type lookup below walks that list.
     */
    private void setUpdateData(){
        //将原内容展示
        try {
            JSONObject item = new JSONObject(getIntent().getStringExtra("data"));
            // For a local record the "id" read below replaces this, so the id used later is the
            // local row id.
            if(isUpdate)
                id = item.optInt("oilConsumptionId");
            isUpdateLocal = item.optBoolean("local");
            // Local records store the date as year-month-day only, while server records also carry
            // a time, so each needs its own parser; a date that fails to parse leaves today's
            // label in place.
            if(isUpdateLocal){
                id = item.optInt("id");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = formatter.parse(item.optString("startTime"));
                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy年MM月dd日");
                    String dateString = formatter1.format(date);
                    oiladdtime.setText(dateString);
                }catch (ParseException e){
                    e.printStackTrace();
                }

            }else{
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = formatter.parse(item.optString("startTime"));
                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy年MM月dd日");
                    String dateString = formatter1.format(date);
                    oiladdtime.setText(dateString);
                }catch (ParseException e){
                    e.printStackTrace();
                }
            }


            // Numbers are shown with at most two decimals, for example 7.456 becomes 7.46.
            DecimalFormat df = new DecimalFormat("#.##");
            oiladdmil.setText(""+df.format(item.optDouble("mileage")));
            oiladdprice.setText(""+df.format(item.optDouble("price")));
            oiladdmeter.setText(""+df.format(item.optDouble("oilMeter")));
            // Amount is set last, which fires the amount watcher, so the shown volume becomes
            // totalMoney / price (300 and 7.5 give 40) rather than the stored oilMeter.
            oiladdmoney.setText(""+df.format(item.optDouble("totalMoney")));
            // If no type id matches, the label keeps the first type that getOilType set before
            // calling here.
            for (OilType type : typeList) {
                if(type.getOilConsumptionTypeId() == item.optInt("oilType")){
                    oiladdtype.setText(type.getTypeName());
                    break;
                }
            }
            fillOil.setChecked(item.optBoolean("fillOil"));
            lampLight.setChecked(item.optBoolean("lampLight"));
            forget.setChecked(item.optBoolean("forget"));
            createTimestamp = item.optString("createTimestamp");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initActionBar(){
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.title_bar));
        View mainActionBarView =LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
        getSupportActionBar().setCustomView(mainActionBarView);
        mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
        TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("加油");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("加油页面"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
        // Runs on every resume, not only the first, so the last saved price replaces whatever is
        // in the field; it is skipped for edits so the loaded price is kept.
        if(preferencesManager.contains("oilPrice") && !isUpdate){
            oiladdprice.setText(preferencesManager.getString("oilPrice",""));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("加油页面");
        MobclickAgent.onPause(this);
    }

    /**
     * 获取系统油类型
     */
    private void getOilType(){
        // The loading view covers the form until the type list is known.
        myEmptyView.showLoadingView();
        String reqUrl = CbbConfig.BASE_URL+"/oilConsumption/oilType?"+CbbConfig.user.getUserId();
        JSONObject param = new JSONObject();
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode",0);
                if(statusCode ==1){
                    JSONArray jsonArray  = response.optJSONArray("data");
                    // When statusCode is not 1 or the list is empty, nothing here runs and the
                    // loading view stays up.
                    if(jsonArray!=null && jsonArray.length()>0){
                        try {
                            typeList = _mapper.readValue(
                                    jsonArray.toString(),
                                    new TypeReference<List<OilType>>() {
                                    });
                            dialogList = new ArrayList<>();
                            // The raw list is cached so onError can rebuild the form without a
                            // connection.
                            preferencesManager.write("oilType",jsonArray.toString());
                            for (OilType type: typeList) {
                                ItemVos item = new ItemVos();
                                item.setMethodName(type.getTypeName());
                                dialogList.add(item);
                            }
                            // A new record defaults to the type saved after the last successful
                            // save; edits and first use start from the first type, and
                            // setUpdateData may then replace it.
                            if(preferencesManager.contains("oilTypeItem") && !isUpdate){
                                oiladdtype.setText(preferencesManager.getString("oilTypeItem",""));
                            }else{
                                oiladdtype.setText(typeList.get(0).getTypeName());
                            }

                            if(isUpdate)
                                setUpdateData();
                            myEmptyView.stopLoadingView();
                        }catch (IOException e){
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onError(VolleyError ve) {
                myEmptyView.stopLoadingView();
                // Falls back to the cached type list; only when no cache exists does the error
                // view replace the form.
                String oil = preferencesManager.getString("oilType","");
                if(TextUtils.isEmpty(oil)){
                    // A present networkResponse means the server answered with an error; none
                    // means it was never reached.
                    if(ve.networkResponse!=null){
                        myEmptyView.showServerFaultView();
                    }else{
                        myEmptyView.showFaultView();
                    }
                }else{
                    try {
                        typeList = _mapper.readValue(
                                oil.toString(),
                                new TypeReference<List<OilType>>() {
                                });
                        dialogList = new ArrayList<>();
                        for (OilType type: typeList) {
                            ItemVos item = new ItemVos();
                            item.setMethodName(type.getTypeName());
                            dialogList.add(item);
                        }
                        if(preferencesManager.contains("oilTypeItem") && !isUpdate){
                            oiladdtype.setText(preferencesManager.getString("oilTypeItem",""));
                        }else{
                            oiladdtype.setText(typeList.get(0).getTypeName());
                        }

                        if(isUpdate)
                            setUpdateData();
                    }catch (IOException e){
                        e.printStackTrace();
                        if(ve.networkResponse!=null){
                            myEmptyView.showServerFaultView();
                        }else{
                            myEmptyView.showFaultView();
                        }
                    }
                }
            }
        };
        HttpUtil.newJsonRequest(this, Request.Method.GET, reqUrl, param, onBack
                ,"getOilType");
    }
    // 保存到本地数据
    private void saveLocalDb(String param){
        // Opens the database, inserts the JSON body built by saveOil, then closes it before
        // leaving the screen.
        OilDBManager dbm = new OilDBManager(this);
        dbm.openDatabase();
        SQLiteDatabase sql = dbm.getDatabase();
        OilSQLOperateImpl sqli = new OilSQLOperateImpl();
        sqli.addOil(sql,param);
        dbm.closeDatabase();
        toast("已保存到本地,请到油耗历史记录里面同步到服务器");
        // No setResult is called here, so the caller receives the default cancelled result rather
        // than the 1 sent after a server save.
        finish();
    }
    // 更新本地数据
    private void updateLocalDb(String param,int oilId){
        // The record is located by oilId, which for local edits is the row id read in
        // setUpdateData.
        OilDBManager dbm = new OilDBManager(this);
        dbm.openDatabase();
        SQLiteDatabase sql = dbm.getDatabase();
        OilSQLOperateImpl sqli = new OilSQLOperateImpl();
        sqli.updateOil(sql, param, oilId);
        dbm.closeDatabase();
        toast("已修改,请到油耗历史记录里面同步到服务器");
        finish();
    }

    private void saveOil(){
        mDialog.show();
        String reqUrl = CbbConfig.BASE_URL+"/oilConsumption/add";
        // Only edits of server records use the update endpoint; a local record being edited is
        // posted as a new record.
        if(isUpdate && !isUpdateLocal){
            reqUrl = CbbConfig.BASE_URL+"/oilConsumption/update";
        }
        JSONObject param = new JSONObject();
        try {
            if(isUpdate && !isUpdateLocal){
                param.put("oilConsumptionId",id);
                param.put("createTimestamp",createTimestamp);
            }
            param.put("userId", CbbConfig.user.getUserId());
            // typeList must already be loaded; saving relies on getOilType having filled it.
            param.put("mileage",oiladdmil.getText());
            // The type sent is the one shown, which may have come from preferences or setUpdateData.
            for (int i = 0; i < typeList.size(); i++) {
                if (typeList.get(i).getTypeName().equals(oiladdtype.getText().toString())) {
                    typeSelection = i;
                }
            }
            // If no name matches, the previous typeSelection is kept, starting from 0.
            param.put("oilType", typeList.get(typeSelection).getOilConsumptionTypeId());
            param.put("oilMeter",oiladdmeter.getText());
            param.put("price",oiladdprice.getText());
            param.put("totalMoney", oiladdmoney.getText());
            // The display label is converted to the server's year-month-day form; picker dates are
            // unpadded, while loaded dates keep their two-digit month and day.
            String time =  oiladdtime.getText().toString().replace("年","-").replace("月","-").replace("日","");
            param.put("startTime",time);
            param.put("fillOil",fillOil.isChecked());
            param.put("lampLight",lampLight.isChecked());
            param.put("forget",forget.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is captured as a string now so the error callback can store exactly what was
        // sent.
        final String paramString = param.toString();
        HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
            @Override
            public void onSuccess(JSONObject response) {
                int statusCode = response.optInt("statusCode",0);
                if(statusCode ==1){
                    if(isUpdate){
                        toast("修改成功");
                    }else{
                        toast("保存成功");
                    }
                    // These two values are read back by onResume and getOilType to prefill the
                    // next new record.
                    preferencesManager.write("oilPrice",oiladdprice.getText().toString());//保存当前单价
                    preferencesManager.write("oilTypeItem",typeList.get(typeSelection).getTypeName());//保存当前油类型
                    // Result code 1 tells the calling screen that the server accepted the record.
                    setResult(1);
                    finish();
                }else{
                    String errMsg = response.optString("errorDesp","");
                    int errCode = response.optInt("errorCode",0);
                    // The server's error text is shown only when it is non-blank and not the
                    // literal word "null".
                    if(!TextUtils.isEmpty(errMsg.trim())&&!errMsg.equals("null"))
                        toast(errMsg,1);
                }
                mDialog.dismiss();
            }

            @Override
            public void onError(VolleyError ve) {
                // At most one branch runs, since isUpdateLocal implies isUpdate; a failed edit of
                // a server record is stored nowhere and the form stays open.
                if(isUpdateLocal){
                    updateLocalDb(paramString, id);
                }
                if(!isUpdate)
                    saveLocalDb(paramString);
                mDialog.dismiss();
            }
        };
        HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, param, onBack
                ,"saveOil");
    }

    @Override
    public void onEmptyClick() {
        // A retry from the empty view is made only when the shared network flag reports a
        // connection.
        if(CbbConfig.netStats){
            getOilType();
        }
    }

    @Override
    public void cancleRequest() {
        // These tags must match the ones passed to newJsonRequest in getOilType and saveOil, or
        // the requests are not cancelled.
        CbbConfig.requestQueue.cancelAll("getOilType");
        CbbConfig.requestQueue.cancelAll("saveOil");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.oiladd_timeBtn:
                if(time==null){
                    time = Calendar.getInstance();
                }
                int year=time.get(Calendar.YEAR);
                int month=time.get(Calendar.MONTH);
                int day=time.get(Calendar.DAY_OF_MONTH);
                // The picker opens on the last chosen date because onDateSet also moves the time
                // calendar.
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        oiladdtime.setText(year + "年" + (monthOfYear+1)+"月"+ dayOfMonth+"日");
                        time.set(year,monthOfYear,dayOfMonth);
                    }
                },year,month,day );
                // Dates after the current moment cannot be picked.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis() );
                dialog.show();
                break;
            case R.id.oiladd_milBtn:
                oiladdmil.selectAll();
                showKeyboard(oiladdmil);
                break;
            case R.id.oiladd_typeBtn:
                // Finds the index of the shown type so the choice dialog opens with it
                // preselected.
                for (int i=0;i<dialogList.size();i++){
                    if (dialogList.get(i).getMethodName().
                            equals(oiladdtype.getText().toString())){
                        typeSelection=i;
                    }
                }
                CustomDialog.Builder builder = new CustomDialog.Builder(this)
                        .setSingelChoise(true,dialogList)
                        .setSelection(typeSelection)
                        .setItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long rowId) {
                                // A position of -1 means no row, so the selection and label are
                                // left as they were.
                                if(position!=-1) {
                                    typeSelection = position;
                                    oiladdtype.setText(typeList.get(position).getTypeName());//更改选择的文本
                                }
                                mDialog.dismiss();
                            }
                        })
                        .setPositiveButton("取消", new CustomDialog.Builder.OnDialogListClickListener() {
                            @Override
                            public void onClick(int position) {
                            }
                        });
                builder.create().show();
                // Clearing the fields' focus means the next tap on price counts as a focus gain
                // again and re-runs the price warning check.
                oiladdmeter.clearFocus();
                oiladdprice.clearFocus();
                oiladdmoney.clearFocus();
                oiladdmeter.clearFocus();
                break;
            case R.id.oiladd_priceBtn:
                oiladdprice.selectAll();
                showKeyboard(oiladdprice);
                break;
            case R.id.oiladd_moneyBtn:
                oiladdmoney.selectAll();
                showKeyboard(oiladdmoney);
                break;
            case R.id.oiladd_oilBtn:
                oiladdmeter.selectAll();
                showKeyboard(oiladdmeter);
                break;
            case R.id.oiladd_save:
                // The request is sent only when every required field is filled.
                if(checkInput())
                    saveOil();
                break;
        }
    }

    public boolean checkInput(){
        boolean isPass =false;
        // Fields are checked in the order mileage, price, amount, volume, and only the first empty
        // one is reported and focused.
        if(TextUtils.isEmpty(oiladdmil.getText())){
            toast("请输入里程");
            showKeyboard(oiladdmil);
        }else if(TextUtils.isEmpty(oiladdprice.getText())){
            toast("请输入单价");
            showKeyboard(oiladdprice);
        } else if(TextUtils.isEmpty(oiladdmoney.getText())){
            toast("请输入金额");
            showKeyboard(oiladdmoney);
        }else if (TextUtils.isEmpty(oiladdmeter.getText())){
            toast("请输入油量");
            showKeyboard(oiladdmeter);
        }else
            isPass = true;
        return isPass;
    }

    private void showKeyboard(EditText et){
        // The soft keyboard is shown for the focused view, so focus is requested first; focusing
        // price this way can also trigger its warning dialog.
        et.requestFocus();
        // 弹出软键盘
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(et, 0);

    }
}
