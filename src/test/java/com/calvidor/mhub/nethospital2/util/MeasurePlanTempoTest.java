package com.calvidor.mhub.nethospital2.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calvidor.mhub.nethospital2.lib.Manager.MeasurPlanManager;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.bean.MeasurePlan;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/** The month's progress of the measure plans: each plan's share of what it asks for, averaged. */
@RunWith(RobolectricTestRunner.class)
public class MeasurePlanTempoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private long id = 0;

    @Test
    public void eachPlanCountsItsShareAndAShortWeekWithNoTargetCountsNothing() throws Exception {
        // March 2026 starts on a Sunday: its first week (Monday first) has one day, which asks
        // for none of a plan's 3 a week, and its second week asks for 3
        new MeasurPlanManager(ctx).saveMeasurePlan(1001, 10001, Arrays.asList(
                new MeasurePlan(1001, 10001, 1, 1, 16, 3, MeasurePlanTempo.WEEK_PLAN, "2026-03-01", "2026-03-31"),
                new MeasurePlan(1001, 10001, 2, 2, 8, 1, MeasurePlanTempo.DAY_PLAN, "2026-03-01", "2026-03-31")));
        for (String day : new String[] { "01", "02", "03", "04" }) {
            store(16, "2026-03-" + day + " 08:00:00");
        }
        store(8, "2026-03-05 08:00:00");
        store(8, "2026-03-05 20:00:00");
        store(8, "2026-03-06 08:00:00");
        MeasurePlanTempo tempo = new MeasurePlanTempo(1001, 10001, ctx);
        // week plan: the second week in full, 7 of 31 days; day plan: 2 of 31 days
        assertEquals((7f / 31 + 2f / 31) / 2, tempo.getMonthTempo(2026, 3), 1e-6);
        assertEquals(0f, tempo.getMonthTempo(2026, 4), 1e-6);
    }

    private void store(int type, String time) throws Exception {
        MsgSummary msg = new MsgSummary(++id, 10001, "张三", "", type,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time), "", 0, 1001, "", "", "", "", 0, 0, 0, 0, 0);
        new MsgSummaryManager(ctx).saveMsgSummary(msg);
    }
}
