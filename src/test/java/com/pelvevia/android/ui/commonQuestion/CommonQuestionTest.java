/*
 * Walks the common-question screens: a class list opens that class's questions, a question opens
 * its answer, and collecting the answer stores a collects record and flips the button label. The
 * same detail intent is then opened again to check that the collected state is shown on a fresh
 * screen.
 */
package com.pelvevia.android.ui.commonQuestion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older common questions: classes, a class's questions, an answer, and keeping it in my collection. */
@RunWith(RobolectricTestRunner.class)
public class CommonQuestionTest {

    /**
     * Full answer text of the seeded question; the detail must show it exactly.
     */
    private static final String ANSWER = "先检查油箱盖是否拧紧；若灯常亮且车辆无异常，可低速行驶到维修店读取故障码；若灯闪烁或有抖动，请尽快停车检查。";

    /**
     * Replaced in each setUp and used to read the stored collection record.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /**
     * Polls until the activity has started another one and returns that intent; the one-element
     * array works around lambda capture rules.
     */
    private static Intent next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        Harness.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The list row that shows text. */
    private static View row(ViewGroup list, String text) {
        // Searches only visible children and does not wait, so callers wait for the text first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aClassListsItsQuestionsAndAnAnswerIsCollected() throws Exception {
        User me = Harness.signIn("13911000301", "secret", "车主子");
        Activity classes = Harness.open(new Intent(RuntimeEnvironment.getApplication(), GetQClassActivity.class));
        ViewGroup classList = (ViewGroup) classes.findViewById(R.id.questionList);
        Harness.waitForText(classList, "车辆故障");
        // The click goes to the row's itemContainer view, not the row itself.
        row(classList, "车辆故障").findViewById(R.id.itemContainer).performClick();
        Intent toQuestions = next(classes);
        // The questions screen receives the class id as qId, 2 for this class.
        assertEquals(2, toQuestions.getIntExtra("qId", 0));
        Activity questions = Harness.open(toQuestions);
        ViewGroup questionList = (ViewGroup) questions.findViewById(R.id.qListView);
        Harness.waitForText(questionList, "发动机故障灯亮了怎么办？");
        // Question rows are clicked as a whole.
        row(questionList, "发动机故障灯亮了怎么办？").performClick();
        Intent toDetail = next(questions);
        Activity detail = Harness.open(toDetail);
        Harness.waitForText(detail.findViewById(R.id.proContent), ANSWER);
        View collect = detail.findViewById(R.id.collect);
        Harness.waitForText(collect, "收藏");
        collect.performClick();
        Harness.waitForText(collect, "已收藏");
        // The record is filed under the collector, and collectContextId 21 is the collected
        // question's id.
        JSONObject kept = backend.store.find("collects", "collectorId", me.getUserId());
        assertEquals(21, kept.getLong("collectContextId"));

        // Opening the same intent again must show the collected label, so that state comes back
        // from the backend rather than from the earlier screen.
        Activity again = Harness.open(toDetail);
        Harness.waitForText(again.findViewById(R.id.collect), "已收藏");
    }
}
