/*
 * Drives ViewerActivity as a user would under Robolectric. open() writes a pass JSON into the
 * cache and launches the viewer, and tap() opens the FAB toolbar and clicks a reminder button. The
 * test then checks the stored record, the shadow AlarmManager and the ProximityAlerts list. Alarms
 * and proximity alerts are replayed by send(), which hands the PendingIntent's saved intent to a
 * new receiver. Robolectric records started services without running them, so runStartedService()
 * calls onHandleIntent itself before notifications() reads what was posted. ProximityAlerts.added
 * is static, so clearAlerts empties it before each test.
 */
package com.selreren.pkpass.notification;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import com.selreren.pkpass.Passes;
import com.selreren.pkpass.R;
import com.selreren.pkpass.activity.ViewerActivity;
import com.selreren.pkpass.model.NotificationRealmObject;
import com.selreren.pkpass.utils.helper.RealmHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's time and location reminders as a user runs them: the toolbar buttons, the stored
 * record, the alarm and proximity alert, the notifications they post and their actions and taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderTest.ProximityAlerts.class)
public class ReminderTest {

    /** Robolectric's LocationManager, which also keeps the proximity alerts added to it until removed. */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Static, so it lives beyond the shadow instance and carries over between tests. Each
         * entry is latitude, longitude and PendingIntent, read back by index 0, 1 and 2.
         */
        static final List<Object[]> added = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration,
                                         PendingIntent intent) {
            // Radius and expiration are dropped; only what the tests assert on is kept.
            added.add(new Object[]{latitude, longitude, intent});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            // Removes every alert whose PendingIntent equals the one given; with no match the list
            // is left as it was.
            added.removeIf(alert -> alert[2].equals(intent));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = Calendar.getInstance().getTimeInMillis();
    /** Three days ahead, to the minute (the pass's date has no seconds). */
    private final long date = (now / 60000 + 3 * 24 * 60) * 60000;

    @Before
    public void clearAlerts() {
        ProximityAlerts.added.clear();
    }

    @Test
    public void timeReminderAlarmPostsTheNotificationThatOpensThePass() throws Exception {
        ViewerActivity viewer = open("S1", "eventTicket", date, false);
        // The plain event icon means the time reminder is off; after the tap, the busy icon means
        // it is on.
        assertEquals(R.drawable.ic_event_white_24dp, icon(viewer, R.id.ivTime));
        tap(viewer, R.id.ivTime);
        assertEquals(R.drawable.ic_event_busy_white_24dp, icon(viewer, R.id.ivTime));
        NotificationRealmObject record = new RealmHelper(app).where("S1");
        assertTrue(record.isTimeON());
        // The record's time equals the pass's relevant date exactly, which relies on date having
        // no seconds.
        assertEquals(date, record.getTime());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // An eventTicket three days ahead is "tomorrow"-style, so the alarm is one day before the
        // date.
        assertEquals(date - TimeUnit.DAYS.toMillis(1), alarm.triggerAtTime);
        Notification shown = fireAndShow(alarm.operation);
        assertEquals("Org S1 event is coming", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0xFF3366CC, shown.getLargeIcon().getBitmap().getPixel(3, 3));
        assertEquals("Snooze", shown.actions[0].title.toString());
        assertEquals("Dismiss", shown.actions[1].title.toString());

        // The viewer opened from the notification still shows the reminder as on, from the stored
        // record.
        ViewerActivity reopened = openFromTap(shown);
        assertEquals(R.drawable.ic_event_busy_white_24dp, icon(reopened, R.id.ivTime));
    }

    @Test
    public void snoozeReArmsFiveHoursBeforeAndDismissHides() throws Exception {
        tap(open("S1", "boardingPass", date, false), R.id.ivTime);
        // Kept so the same alarm can be fired a second time for the Dismiss half of the test.
        PendingIntent start = alarms().getNextScheduledAlarm().operation;

        Notification shown = fireAndShow(start);
        // Action 0 is Snooze; an action tap adds no system extras, hence the empty Intent.
        send(new NotificationEventReceiver(), shown.actions[0].actionIntent, new Intent());
        assertEquals(date - TimeUnit.HOURS.toMillis(5), alarms().getNextScheduledAlarm().triggerAtTime);
        // The receiver also started the service, and running it removes the shown notification.
        runStartedService();
        assertEquals(0, notifications().size());

        shown = fireAndShow(start);
        send(new NotificationEventReceiver(), shown.actions[1].actionIntent, new Intent());
        runStartedService();
        assertEquals(0, notifications().size());
        // peek does not remove, and null shows Dismiss scheduled nothing; the snoozed alarm was
        // already taken by the get above.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void timeReminderOffClearsTheRecordAndCancelsTheAlarm() throws Exception {
        ViewerActivity viewer = open("S1", "eventTicket", date, false);
        tap(viewer, R.id.ivTime);
        // The second tap turns the reminder off again.
        tap(viewer, R.id.ivTime);
        assertEquals(R.drawable.ic_event_white_24dp, icon(viewer, R.id.ivTime));
        assertFalse(new RealmHelper(app).where("S1").isTimeON());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // A freshly opened viewer reads the cleared record and shows the reminder off.
        assertEquals(R.drawable.ic_event_white_24dp, icon(open("S1", "eventTicket", date, false), R.id.ivTime));
    }

    @Test
    public void locationReminderPostsTheNearbyNotificationForThatPass() throws Exception {
        // Both permissions are granted; with only coarse location no alert is added, as a later
        // test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A coupon with relevant 0 gets no relevantDate; located adds the single location 44.5,
        // 26.25.
        ViewerActivity viewer = open("S1", "coupon", 0, true);
        tap(viewer, R.id.ivLocation);
        assertEquals(R.drawable.ic_location_off_white_24dp, icon(viewer, R.id.ivLocation));
        assertTrue(new RealmHelper(app).where("S1").isLocationON());
        assertEquals(1, ProximityAlerts.added.size());
        Object[] alert = ProximityAlerts.added.get(0);
        // A delta of 0 asks for exact equality, since the coordinates pass through unchanged.
        assertEquals(44.5, (double) alert[0], 0);
        assertEquals(26.25, (double) alert[1], 0);

        PendingIntent proximity = (PendingIntent) alert[2];
        // An exit (entering false) must start no service; only the entry below posts a
        // notification.
        send(new ProximityReceiver(), proximity, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        assertNull(shadowOf(app).getNextStartedService());
        send(new ProximityReceiver(), proximity, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        Intent service = runStartedService();
        assertEquals("S1", service.getStringExtra("serialNumber"));
        Notification shown = notifications().get(0);
        assertEquals("Org S1 event is nearby", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Google Maps", shown.actions[0].title.toString());
        Intent maps = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo", maps.getData().getScheme());
        // Both the centre and the query use the location's coordinates, with the label in
        // parentheses.
        assertEquals("geo:44.5,26.25?q=44.5,26.25(Org S1)", maps.getDataString());
        assertEquals(R.drawable.ic_location_off_white_24dp, icon(openFromTap(shown), R.id.ivLocation));

        // A tap on the first viewer turns location off and removes the alert through
        // removeProximityAlert.
        tap(viewer, R.id.ivLocation);
        assertEquals(R.drawable.ic_location_on_white_24dp, icon(viewer, R.id.ivLocation));
        assertFalse(new RealmHelper(app).where("S1").isLocationON());
        assertTrue(ProximityAlerts.added.isEmpty());
    }

    @Test
    public void locationRemindersOfTwoPassesKeepTheirOwnPass() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(open("S1", "coupon", 0, true), R.id.ivLocation);
        ViewerActivity second = open("S2", "coupon", 0, true);
        tap(second, R.id.ivLocation);
        // Turning S2 on and off must leave S1's alert in place. If the two passes' PendingIntents
        // were equal, removeIf would drop both and the list would be empty.
        tap(second, R.id.ivLocation);
        assertEquals(1, ProximityAlerts.added.size());
        Intent alert = shadowOf((PendingIntent) ProximityAlerts.added.get(0)[2]).getSavedIntent();
        assertEquals("S1", alert.getStringExtra("serialNumber"));
    }

    @Test
    public void locationReminderWithoutPermissionAddsNoAlert() throws Exception {
        // Approximate location only: both are needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location is denied, so even a pass with a location gets no alert.
        tap(open("S1", "eventTicket", date, true), R.id.ivLocation);
        assertTrue(ProximityAlerts.added.isEmpty());
    }

    @Test
    public void reminderButtonsShowOnlyWhereTheyApply() throws Exception {
        // A boardingPass with a future date and a location shows both buttons. An eventTicket two
        // days past hides both, and a coupon hides the time button even with a future date.
        ViewerActivity boarding = open("B", "boardingPass", date, true);
        assertEquals(View.VISIBLE, boarding.findViewById(R.id.ivTime).getVisibility());
        assertEquals(View.VISIBLE, boarding.findViewById(R.id.ivLocation).getVisibility());
        ViewerActivity past = open("P", "eventTicket", now - TimeUnit.DAYS.toMillis(2), false);
        assertEquals(View.GONE, past.findViewById(R.id.ivTime).getVisibility());
        assertEquals(View.GONE, past.findViewById(R.id.ivLocation).getVisibility());
        ViewerActivity coupon = open("C", "coupon", date, false);
        assertEquals(View.GONE, coupon.findViewById(R.id.ivTime).getVisibility());
    }

    /** Saves a pass of the style in the cache (folder "pass-" + serial) and opens it in the viewer. */
    private ViewerActivity open(String serial, String style, long relevant, boolean located) throws Exception {
        JSONObject json = Passes.json(style, serial);
        if (relevant != 0) {
            // Pattern Z writes the offset as, say, +0000; Locale.US keeps the digits ASCII.
            json.put("relevantDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).format(new Date(relevant)));
        }
        if (located) {
            json.put("locations", new JSONArray().put(new JSONObject()
                    .put("latitude", 44.5).put("longitude", 26.25).put("relevantText", "Near the hall")));
        }
        Passes.saved(app, "pass-" + serial, json);
        // The viewer finds the pass by the "name" extra, which is the cache folder name.
        return Robolectric.buildActivity(ViewerActivity.class,
                new Intent(app, ViewerActivity.class).putExtra("name", "pass-" + serial)).setup().get();
    }

    /** Opens the FAB toolbar and taps one of its buttons. */
    private static void tap(ViewerActivity viewer, int id) {
        // The reminder buttons sit in the FAB toolbar, so the FAB must be clicked first; isShown
        // checks the button is really visible before it is clicked.
        viewer.findViewById(R.id.fabAction).performClick();
        assertTrue(viewer.findViewById(id).isShown());
        viewer.findViewById(id).performClick();
    }

    private static int icon(ViewerActivity viewer, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) viewer.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The tap on a notification: the activity its content intent starts, in the viewer. */
    private ViewerActivity openFromTap(Notification shown) {
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ViewerActivity.class.getName(), tap.getComponent().getClassName());
        // Every tap test uses pass S1, so the content intent must name its folder "pass-S1".
        assertEquals("pass-S1", tap.getStringExtra("name"));
        return Robolectric.buildActivity(ViewerActivity.class, tap).setup().get();
    }

    /** Delivers a broadcast PendingIntent, with the system's extras, to a new receiver. */
    private void send(android.content.BroadcastReceiver receiver, PendingIntent pending, Intent extras) {
        // Extras are added to a copy made with Intent's copy constructor, not to the saved intent
        // itself.
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        intent.putExtras(extras);
        receiver.onReceive(app, intent);
    }

    /** The alarm fires: its receiver starts the service, which posts the one notification. */
    private Notification fireAndShow(PendingIntent alarm) {
        send(new NotificationEventReceiver(), alarm, new Intent());
        runStartedService();
        // Exactly one notification must be showing; any earlier one must already have been
        // removed.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    private Intent runStartedService() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
        // The service is created through its controller, then onHandleIntent is called directly
        // with the started intent.
        Robolectric.buildService(NotificationIntentService.class, service).create().get().onHandleIntent(service);
        return service;
    }

    private List<Notification> notifications() {
        // All notifications currently posted to the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
