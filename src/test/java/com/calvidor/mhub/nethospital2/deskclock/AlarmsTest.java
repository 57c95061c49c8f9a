/*
 * Checks that Alarms schedules the nearest enabled alarm by weekday and time as an RTC_WAKEUP
 * PendingIntent addressed to AlermReceiver with the alarm's id. Alarms are added, disabled and
 * deleted in turn, and after each step the shadow AlarmManager's next scheduled alarm is checked.
 * Firing that alarm by hand checks that the receiver schedules again. Expected times are built
 * from today's date, so the assertions hold on any weekday.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvidor.mhub.nethospital2.util.AlermReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /** Today's index in DaysOfWeek: 0 = Monday. */
    private static final int TODAY = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;

    @Test
    public void schedulesNextEnabledAlarmOnItsRepeatDaysThroughAlermReceiver() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);

        // Repeats only on yesterday's weekday (a Monday-only alarm set on a Tuesday): in six days.
        Alarm weekly = alarm(8, 30, (TODAY + 6) % 7);
        // Day index (TODAY + 6) % 7 is yesterday. If TODAY is 1 (Tuesday), the alarm gets 0
        // (Monday), and its next occurrence is six days ahead at 8:30, whatever the time of day.
        Alarms.addAlarm(ctx, weekly);
        assertScheduled(alarms, at(6, 8, 30), weekly.id);

        // Repeats only tomorrow: earlier, so it goes first; disabled, the weekly one is next again.
        Alarm tomorrow = alarm(7, 0, (TODAY + 1) % 7);
        // Tomorrow at 7:00 comes before six days ahead, so this alarm becomes the one scheduled.
        Alarms.addAlarm(ctx, tomorrow);
        assertScheduled(alarms, at(1, 7, 0), tomorrow.id);
        tomorrow.enabled = false;
        // Saving the alarm as disabled must drop it from scheduling, so the weekly alarm is next
        // again.
        Alarms.setAlarm(ctx, tomorrow);
        assertScheduled(alarms, at(6, 8, 30), weekly.id);

        // Going off reaches AlermReceiver, which schedules the next alarm again.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // The pending intent is cancelled first, so the only alarm the shadow holds afterwards is
        // one the receiver scheduled itself.
        am.cancel(scheduled.operation);
        scheduled.operation.send();
        // Idling the main looper delivers the broadcast. The receiver shows a toast whose text
        // ends in 分 and sets the next alarm.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("分"));
        assertScheduled(alarms, at(6, 8, 30), weekly.id);

        // An unsaved alarm (id -1) deletes nothing; with no enabled alarm left nothing is scheduled.
        Alarms.deleteAlarm(ctx, -1);
        // No saved alarm has id -1, so the schedule stays unchanged.
        assertScheduled(alarms, at(6, 8, 30), weekly.id);
        Alarms.deleteAlarm(ctx, weekly.id);
        // With the last enabled alarm deleted, nothing is left on the schedule.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Builds an enabled alarm, using the constructor arguments as they stand, that repeats on the
     * given day index only.
     */
    private static Alarm alarm(int hour, int minutes, int day) {
        Alarm alarm = new Alarm(1, 1, 3, "测血压");
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.enabled = true;
        alarm.daysOfWeek.set(day, true);
        return alarm;
    }

    /**
     * Returns today's date moved by the given number of days, at the given hour and minute with
     * seconds and milliseconds set to zero, so it can equal the trigger time exactly. For example,
     * at(1, 7, 0) is tomorrow at 07:00:00.000 local time.
     */
    private static long at(int days, int hour, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void assertScheduled(ShadowAlarmManager alarms, long time, int alarmId) {
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(time, scheduled.triggerAtTime);
        Intent intent = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlermReceiver.class.getName(), intent.getComponent().getClassName());
        // -1 is the default for a missing extra, so an intent without the alarm id fails here.
        assertEquals(alarmId, intent.getIntExtra(Alarms.ALARM_ID, -1));
    }
}
