/*
 * Checks when NotificationEventReceiver schedules the time reminder, using Robolectric's shadow
 * AlarmManager. Each test first stores a reminder record with time on through RealmHelper, then
 * reads the trigger times that the static setupAlarm and deleteAlarm leave scheduled. The snooze
 * test delivers the Snooze intent straight to onReceive. It then checks both the re-armed alarm
 * and that NotificationIntentService was started with the hide action. getNextScheduledAlarm
 * removes the alarm it returns, so each later check sees only the alarms scheduled after the
 * previous read.
 */
package com.selreren.pkpass.notification;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.selreren.pkpass.model.NotificationRealmObject;
import com.selreren.pkpass.utils.helper.RealmHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time reminder's rules: when the alarm is set, and when a snooze re-arms it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationEventReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the instance is built, and JUnit builds one instance per test, so each test's
     * offsets count from its own start.
     */
    private final long now = Calendar.getInstance().getTimeInMillis();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void alarmIsOneDayBeforeForTomorrowAndFiveHoursBeforeOtherwise() {
        // With the date 3 days ahead, the "tomorrow" trigger is date minus 86,400,000 ms and the
        // "today" trigger is date minus 18,000,000 ms.
        long date = store(now + TimeUnit.DAYS.toMillis(3));

        NotificationEventReceiver.setupAlarm(app, "S1", "tomorrow");
        // Reading the alarm removes it, so the "today" call below is checked on its own.
        assertEquals(date - TimeUnit.DAYS.toMillis(1), alarms.getNextScheduledAlarm().triggerAtTime);
        NotificationEventReceiver.setupAlarm(app, "S1", "today");
        assertEquals(date - TimeUnit.HOURS.toMillis(5), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void eachPassHasItsOwnAlarm() {
        store("S1", now + TimeUnit.DAYS.toMillis(3));
        store("S2", now + TimeUnit.DAYS.toMillis(4));
        NotificationEventReceiver.setupAlarm(app, "S1", "tomorrow");
        NotificationEventReceiver.setupAlarm(app, "S2", "tomorrow");
        assertEquals(2, alarms.getScheduledAlarms().size());
        NotificationEventReceiver.deleteAlarm(app, "S1");
        // The two alarms are told apart only by the "serialNumber" extra of their PendingIntents;
        // after S1 is deleted, S2's alarm is the one left.
        assertEquals("S2", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("serialNumber"));
    }

    @Test
    public void snoozeReArmsOnlyUntilFiveHoursBeforeTheDate() {
        // With the date one day ahead, five hours before is now plus 19 hours, still in the
        // future, so the snooze re-arms.
        long date = store(now + TimeUnit.DAYS.toMillis(1));
        snooze();
        assertEquals(date - TimeUnit.HOURS.toMillis(5), alarms.getNextScheduledAlarm().triggerAtTime);
        assertHideStarted();

        // The reminder five hours before is snoozed: it is only hidden.
        store(now + TimeUnit.HOURS.toMillis(4));
        // At now plus 4 hours, five hours before the date is one hour in the past, so no alarm is
        // expected.
        snooze();
        assertNull(alarms.getNextScheduledAlarm());
        assertHideStarted();
    }

    /** Keeps the reminder record of pass S1 with this date, as the viewer does. */
    private long store(long date) {
        // Returns the date so the tests can compute each expected trigger from it.
        return store("S1", date);
    }

    private long store(String serial, long date) {
        NotificationRealmObject record = new NotificationRealmObject();
        record.setSerialNumber(serial);
        record.setTimeON(true);
        record.setTime(date);
        new RealmHelper(app).copyOrUpdate(record);
        return date;
    }

    /** The notification's Snooze action, delivered to the receiver. */
    private void snooze() {
        // Uses the same PendingIntent the notification's Snooze action carries and delivers its
        // saved intent to a new receiver, as a tap would.
        Intent intent = shadowOf(NotificationEventReceiver.getSnoozePendingIntent(app, "S1")).getSavedIntent();
        new NotificationEventReceiver().onReceive(app, intent);
    }

    private void assertHideStarted() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(NotificationIntentService.createIntentHideTimeNotification(app).getAction(), service.getAction());
        // A second start must be absent, so each snooze starts the service exactly once.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
