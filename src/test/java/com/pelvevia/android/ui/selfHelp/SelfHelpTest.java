/*
 * Robolectric tests for three self-help screens. The purchase calculator is driven only by text
 * entry and clicks, and the figures shown after each step are asserted, so each assertion pins the
 * value produced by the inputs before it. The web violation query screen is fed, in chosen orders,
 * the WebView callbacks that a result page would trigger, and the query it posts is checked in the
 * backend's store. The older result screen is opened with a JSON extra and its rendered texts are
 * compared.
 */
package com.pelvevia.android.ui.selfHelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import backend.Backend;

/** The self-help screens: the purchase calculator and the older violation query and result screens. */
@RunWith(RobolectricTestRunner.class)
public class SelfHelpTest {

    /**
     * Set before each test; only the web query tests read its store, looking for posted queries.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /**
     * Sets the target class on the given intent, so any extras already put on it reach the opened
     * screen.
     */
    private static Activity open(Class<? extends Activity> type, Intent extras) throws Exception {
        return Harness.open(extras.setClass(RuntimeEnvironment.getApplication(), type));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks in the given order; order matters because a cover is only accepted once the cover it
     * depends on is ticked.
     */
    private static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * At price 100000 the full-payment total, 110297, is the price plus nesCost 10297. With the
     * three covers ticked, bizInsure is their sum, 516 + 1547 + 103 = 2166.
     */
    @Test
    public void aFullPaymentAndALoanAreEstimatedWithInsuranceThatFollowsTheSeatClass() throws Exception {
        Activity calc = open(BuyCarCalculatorActivity.class, new Intent());
        ((EditText) calc.findViewById(R.id.carPrice)).setText("100000");
        assertEquals("8547", text(calc, R.id.tax1));
        assertEquals("10297", text(calc, R.id.nesCost));
        assertEquals("全款购车预计花费总额110297元", text(calc, R.id.subTitle));

        click(calc, R.id.cbThird, R.id.cbLoseCar, R.id.cbNoDuty);
        assertEquals(Arrays.asList("516", "1547", "103", "2166"), Arrays.asList(text(calc, R.id.thirdResInsure),
                text(calc, R.id.loseInsure), text(calc, R.id.noDutyInsure), text(calc, R.id.bizInsure)));
        // accBtnArea2 sets accidentInsure to 1100 and reprices all three covers; bizInsure becomes
        // 478 + 1638 + 96 = 2212.
        click(calc, R.id.accBtnArea2);
        assertEquals(Arrays.asList("1100", "478", "1638", "96", "2212"), Arrays.asList(text(calc, R.id.accidentInsure),
                text(calc, R.id.thirdResInsure), text(calc, R.id.loseInsure), text(calc, R.id.noDutyInsure),
                text(calc, R.id.bizInsure)));
        assertEquals("全款购车预计花费总额112659元", text(calc, R.id.subTitle));

        // The loan view starts with a 30000 down payment, 30% of the price, leaving 70000 to
        // borrow. The first payment, 42659, is that 30000 plus the 12659 by which the full-payment
        // total exceeds the price. Twelve payments of 6043 come to 72516, which is 2516 above the
        // 70000 loan, the extra the subtitle reports (112659 + 2516 = 115175).
        click(calc, R.id.btnBuyCarLorn);
        assertEquals(View.VISIBLE, calc.findViewById(R.id.lornArea).getVisibility());
        assertEquals("30000", text(calc, R.id.firstPay));
        assertEquals("70000", text(calc, R.id.lornAmount));
        assertEquals("6043", text(calc, R.id.payPerMonth));
        assertEquals("42659", text(calc, R.id.firstPeriodPay));
        assertEquals("贷款购车预计花费总额115175元,比全款购车多花费2516元", text(calc, R.id.subTitle));
    }

    /**
     * Ticking cbAbatement before third-party cover, or cbCarScratch before car damage cover, is
     * refused with a toast naming the cover needed, and bizInsure stays 0.
     */
    @Test
    public void aCoverWithoutItsBaseCoverIsRefusedAndTheDownPaymentIsCappedAtThePrice() throws Exception {
        Activity calc = open(BuyCarCalculatorActivity.class, new Intent());
        ((EditText) calc.findViewById(R.id.carPrice)).setText("80000");
        click(calc, R.id.cbAbatement);
        assertEquals("勾选\"第三方责任险\"以后才能进行此操作", ShadowToast.getTextOfLatestToast());
        click(calc, R.id.cbCarScratch);
        assertEquals("勾选\"车辆损失险\"以后才能进行此操作", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(calc, R.id.bizInsure));

        // defineArea lets the down payment be typed; 95000 above the 80000 price is cut back to
        // 80000, leaving 0 to borrow.
        click(calc, R.id.btnBuyCarLorn, R.id.defineArea);
        ((EditText) calc.findViewById(R.id.firstPay)).setText("95000");
        assertEquals("80000", text(calc, R.id.firstPay));
        assertEquals("0", text(calc, R.id.lornAmount));
    }

    /**
     * A typed down payment of 90000 is kept only up to the price. When the price drops to 50000 it
     * becomes 50000 with a loan of 0, so the loan total adds 0 over paying in full. The car damage
     * cover is repriced to 1003 for the new price.
     */
    @Test
    public void aChangedPriceRepricesTheOwnDownPaymentTheCarDamageCoverAndTheTotals() throws Exception {
        Activity calc = open(BuyCarCalculatorActivity.class, new Intent());
        EditText price = (EditText) calc.findViewById(R.id.carPrice);
        price.setText("100000");
        click(calc, R.id.cbLoseCar, R.id.btnBuyCarLorn, R.id.defineArea);
        ((EditText) calc.findViewById(R.id.firstPay)).setText("90000");
        price.setText("50000");
        click(calc, R.id.btnArea2);
        List<String> shown = new ArrayList<String>(Arrays.asList(text(calc, R.id.firstPay),
                text(calc, R.id.lornAmount), text(calc, R.id.loseInsure), text(calc, R.id.subTitle)));
        // a cleared price leaves no price-based cover behind
        price.setText("");
        click(calc, R.id.cbGlass);
        shown.addAll(Arrays.asList(text(calc, R.id.glassInsure), text(calc, R.id.loseInsure)));
        assertEquals(Arrays.asList("50000", "0", "1003", "贷款购车预计花费总额57147元,比全款购车多花费0元", "0", "0"), shown);
    }

    /**
     * The query screen first loads the site's home page, which must be fetchable and contain the
     * vehicle field. For the result page the client takes over the navigation, and a later
     * progress of 100 posts the query read from that page's URL, storing ein as frameNumber,
     * carbuyyear as carBuyYear and insmonthdue as insMonthDue.
     */
    @Test
    public void theWebQueryIsShownAndItsResultPageQueryIsPostedToTheServer() throws Exception {
        User user = Harness.signIn("13912140011", "secret11", "网页查违章");
        // the older screens came after HomepageActivity, whose start sets the cache folders
        CbbConfig.databaseDir = RuntimeEnvironment.getApplication().getDatabasePath("database");
        Activity web = open(SearchBreakLawWebviewActivity.class, new Intent());
        WebView browser = (WebView) web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(browser);
        assertEquals(CbbConfig.BREAK_LAW_URL + "/function/mobile/home/index.aspx", shadow.getLastLoadedUrl());
        // The page is read whole: the \A delimiter makes next return everything up to the end of
        // input.
        try (Scanner page = new Scanner(new URL(shadow.getLastLoadedUrl()).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("name=\"vehicle\""));
        }

        // the user submits the site's form: the WebView follows it to the result page
        String result = CbbConfig.BREAK_LAW_URL + "/function/mobile/home/Message.aspx?province=&city=BJ&abbr="
                + URLEncoder.encode("京", "UTF-8") + "&vehicle=A12345&ein=E123456&vin=&carbuyyear=2020&insmonthdue=6";
        // A true return means the app, not the WebView, handles this navigation.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(browser, result));
        shadow.getWebViewClient().onPageFinished(browser, result);
        // a real WebView keeps the page's address while it runs the injected "javascript:" restyling
        ReflectionHelpers.setField(shadow, "originalUrl", result);
        shadow.getWebChromeClient().onProgressChanged(browser, 100);
        // The test waits until the posted query shows up in the store before reading its fields.
        Harness.waitFor(() -> !backend.store.where("breakLawQueries", "userId", user.getUserId()).isEmpty());
        JSONObject query = backend.store.where("breakLawQueries", "userId", user.getUserId()).get(0);
        assertEquals(Arrays.asList("BJ", "京", "A12345", "E123456", "2020", "6"), Arrays.asList(query.getString("city"),
                query.getString("abbr"), query.getString("vehicle"), query.getString("frameNumber"),
                query.getString("carBuyYear"), query.getString("insMonthDue")));
    }

    /**
     * Here full progress arrives before the page has finished and again after it; across these
     * three callbacks exactly one query may be stored. Harness.idle after the wait gives a late
     * second post a chance to land before the count.
     */
    @Test
    public void theResultPageQueryIsPostedOnceWhenFullProgressComesFirstAndTwice() throws Exception {
        User user = Harness.signIn("13912140012", "secret12", "进度先到");
        CbbConfig.databaseDir = RuntimeEnvironment.getApplication().getDatabasePath("database");
        Activity web = open(SearchBreakLawWebviewActivity.class, new Intent());
        WebView browser = (WebView) web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(browser);
        String result = CbbConfig.BREAK_LAW_URL + "/function/mobile/home/Message.aspx?province=&city=SH&abbr="
                + URLEncoder.encode("沪", "UTF-8") + "&vehicle=B67890&ein=&vin=&carbuyyear=2021&insmonthdue=3";
        shadow.getWebViewClient().shouldOverrideUrlLoading(browser, result);
        // As in the first web test, the shadow is made to report the result page's address while
        // progress is delivered.
        ReflectionHelpers.setField(shadow, "originalUrl", result);
        shadow.getWebChromeClient().onProgressChanged(browser, 100);
        shadow.getWebViewClient().onPageFinished(browser, result);
        shadow.getWebChromeClient().onProgressChanged(browser, 100);
        Harness.waitFor(() -> !backend.store.where("breakLawQueries", "userId", user.getUserId()).isEmpty());
        Harness.idle();
        List<JSONObject> queries = backend.store.where("breakLawQueries", "userId", user.getUserId());
        assertEquals(1, queries.size());
        assertEquals("B67890", queries.get(0).optString("vehicle"));
    }

    /**
     * The totals are shown as given, and each row's fine is shown with a leading minus; -0 must
     * also be present. containsAll checks membership only, not order, and on failure the message
     * prints every text found.
     */
    @Test
    public void theOlderResultScreenListsTheViolationsWithTotals() throws Exception {
        JSONObject data = new JSONObject().put("DataCount", "2").put("sumFineAmount", "350").put("sumPorint", "3")
                .put("Data", new JSONArray()
                        .put(new JSONObject().put("CityViolationRoad", "建国路").put("FineAmount", "200").put("Porint", "3")
                                .put("RegulationName", "违反禁令标志").put("ViolationTime", "2026-11-02 08:31"))
                        .put(new JSONObject().put("CityViolationRoad", "中关村大街").put("FineAmount", "150")
                                .put("Porint", "0").put("RegulationName", "违规停车").put("ViolationTime", "2026-10-18")));
        Activity detail = open(BreakLawDetailActivity.class, new Intent().putExtra("data", data.toString()));
        Harness.idle();
        List<String> shown = Harness.texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("2", "350", "3", "建国路", "违反禁令标志", "-200",
                "中关村大街", "违规停车", "-150", "-0")));
        // The back button finishes the screen.
        click(detail, R.id.back);
        assertTrue(detail.isFinishing());
    }

    /**
     * Without a Data array the screen still opens and shows the three totals as 0.
     */
    @Test
    public void theOlderResultScreenShowsARecordWithoutViolations() throws Exception {
        JSONObject data = new JSONObject().put("DataCount", "0").put("sumFineAmount", "0").put("sumPorint", "0");
        Activity detail = open(BreakLawDetailActivity.class, new Intent().putExtra("data", data.toString()));
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(text(detail, R.id.breakTimes),
                text(detail, R.id.punishMoney), text(detail, R.id.decreasePoint)));
    }
}
