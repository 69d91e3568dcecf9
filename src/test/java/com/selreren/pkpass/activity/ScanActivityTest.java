/*
 * Robolectric tests of the scan. Each test writes .pkpass files into external storage and optional
 * saved folders into the cache directory, grants the storage permission and waits until the
 * loading row is hidden. It then works through the activity's menu, its filter dialog and its
 * cards. filter, menu and refresh wrap the user steps, and card and marked find a laid-out card by
 * its logo text and read its saved indicator. Scans run off the main thread, so every check waits
 * with Waits.idleUntil or idles the main looper first.
 */
package com.selreren.pkpass.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import com.selreren.pkpass.Passes;
import com.selreren.pkpass.R;
import com.selreren.pkpass.Waits;
import com.selreren.pkpass.model.NotificationRealmObject;
import com.selreren.pkpass.utils.helper.RealmHelper;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.selreren.pkpass.activity.ViewerActivityTest.idle;
import static com.selreren.pkpass.activity.ViewerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan of external storage for .pkpass files: the cards, the saved mark, the permission
 * answers, selection, the filter dialog and the refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Saved folders and the scan's unpacked folders both live in this application's cache
     * directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    @Test
    public void listsThePassesOnStorageAndMarksSavedOnes() throws Exception {
        // One pass sits in a subfolder, so the scan must walk into folders.
        Passes.pkpass(new File(storage, "Download/trips"), "flight.pkpass", Passes.json("boardingPass", "B1"));
        Passes.pkpass(storage, "concert.pkpass", Passes.json("eventTicket", "E1"));
        Passes.pkpass(storage, "card.pkpass", Passes.json("storeCard", "S1"));
        // A file with the .pkpass extension that is not a zip.
        Passes.write(new File(storage, "notes.pkpass"), "no zip".getBytes("UTF-8"));
        // The saved folder's name differs from concert but it is built from the same Passes.json
        // arguments, so the concert card is marked by its contents, not its file name.
        Passes.saved(app, "concert-old", Passes.json("eventTicket", "E1"));

        ScanActivity scan = scan();

        assertEquals(3, count(scan));
        // The file that is no zip gives a folder without pass.json, which the scan drops.
        assertTrue(new File(app.getCacheDir(), "notes").isDirectory());
        assertFalse(new File(app.getCacheDir(), "notes/pass.json").exists());
        // The flight card shows the pass's background colour, its logo and the boarding pass
        // summary built from the fixture's fields.
        View flight = card(scan, "Logo B1");
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) flight.findViewById(R.id.llBackground).getBackground()).getColor());
        assertEquals(View.VISIBLE, flight.findViewById(R.id.ivLogo).getVisibility());
        assertEquals("21, 20:00", text(flight, R.id.tvDateTitle));
        assertEquals("Bucharest - Vienna", text(flight, R.id.tvDateValue));
        assertEquals("Org E1", text(card(scan, "Logo E1"), R.id.tvDateValue));
        assertTrue(text(card(scan, "Logo S1"), R.id.tvDateValue).contains("12.50"));
        assertTrue(marked(scan, "Logo E1"));
        assertFalse(marked(scan, "Logo B1") || marked(scan, "Logo S1"));
    }

    @Test
    public void storagePermissionRefusedWarnsAndGrantedScans() throws Exception {
        Passes.pkpass(storage, "flight.pkpass", Passes.json("boardingPass", "B1"));
        final ScanActivity scan = start();
        String[] storagePermission = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // start does not grant the permission, so the activity asks for it and shows the no-scan
        // hint.
        assertEquals(storagePermission[0], shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.tvHintNoScan).getVisibility());

        // Request code 1 is the one the activity used. A refusal shows a warning that points to
        // Settings and lists nothing.
        scan.onRequestPermissionsResult(1, storagePermission, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(warning.getWindow().getDecorView(), android.R.id.message).contains("Settings"));
        assertEquals(0, count(scan));

        shadowOf(app).grantPermissions(storagePermission);
        // A grant answered through the same callback starts the scan and hides the hint.
        scan.onRequestPermissionsResult(1, storagePermission, new int[]{PackageManager.PERMISSION_GRANTED});
        Waits.idleUntil(() -> card(scan, "Logo B1") != null);
        assertEquals(View.GONE, scan.findViewById(R.id.tvHintNoScan).getVisibility());
    }

    @Test
    public void selectionSavesAndRemovesTheSelectedPasses() throws Exception {
        Passes.pkpass(storage, "a.pkpass", Passes.json("coupon", "C1"));
        Passes.pkpass(storage, "b.pkpass", Passes.json("generic", "G1"));
        ScanActivity scan = scan();

        // A long click enters selection mode with one card selected, and a plain click while
        // selecting adds another.
        card(scan, "Logo C1").performLongClick();
        idle();
        assertEquals("1 selected", title(scan));
        card(scan, "Logo G1").performClick();
        idle();
        assertEquals("2 selected", title(scan));
        // Adding saves the selection, marks both cards and leaves selection mode, so the title
        // returns to Scan.
        menu(scan, R.id.action_add);
        assertEquals("Scan", title(scan));
        assertTrue(marked(scan, "Logo C1") && marked(scan, "Logo G1"));

        // Remove with nothing selected, after deselect all, changes no marks.
        menu(scan, R.id.action_select, R.id.action_select_all, R.id.action_deselect_all, R.id.action_remove);
        assertTrue(marked(scan, "Logo C1") && marked(scan, "Logo G1"));
        menu(scan, R.id.action_select, R.id.action_select_all, R.id.action_remove);
        assertFalse(marked(scan, "Logo C1") || marked(scan, "Logo G1"));

        // While selecting, back only leaves selection mode; a second back finishes the activity.
        card(scan, "Logo C1").performLongClick();
        scan.onBackPressed();
        idle();
        assertFalse(scan.isFinishing());
        assertEquals("Scan", title(scan));
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void filterDialogNarrowsByDateTypeAndReminders() throws Exception {
        // Four passes dated now and 3, 20 and 60 days ago: Today keeps 1, Last week 2, Last month
        // 3. The Event ticket type keeps the three older ones. Reminders keep none, and the
        // neutral button clears the filter, so all 4 return.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        dated("today", "coupon", now);
        dated("days", "eventTicket", now - 3 * day);
        dated("weeks", "eventTicket", now - 20 * day);
        dated("months", "eventTicket", now - 60 * day);
        ScanActivity scan = scan();

        // Dates: All, Today, Last week, Last month; types: All, Boarding pass, Coupon, Event ticket...
        assertEquals(1, filter(scan, 1, 0, false, BUTTON_POSITIVE));
        assertEquals(2, filter(scan, 2, 0, false, BUTTON_POSITIVE));
        assertEquals(3, filter(scan, 3, 0, false, BUTTON_POSITIVE));
        assertEquals(3, filter(scan, 0, 3, false, BUTTON_POSITIVE));
        assertEquals(0, filter(scan, 0, 0, true, BUTTON_POSITIVE));
        assertEquals(4, filter(scan, 1, 0, false, BUTTON_NEUTRAL));
    }

    @Test
    public void refreshTrimsUnsavedPassesAndScansAgain() throws Exception {
        File kept = Passes.pkpass(storage, "kept.pkpass", Passes.json("generic", "K1"));
        File gone = Passes.pkpass(storage, "gone.pkpass", Passes.json("coupon", "D1"));
        Passes.saved(app, "kept", Passes.json("generic", "K1"));
        final ScanActivity scan = scan();
        assertTrue(new File(app.getCacheDir(), "gone/pass.json").exists());

        // kept is saved but gone is not. After both files are deleted from storage and a new one
        // is added, the refresh lists only the new pass, drops the unsaved folder and keeps the
        // saved one.
        assertTrue(kept.delete() && gone.delete());
        Passes.pkpass(storage, "new.pkpass", Passes.json("storeCard", "N1"));
        scan.onRefresh();
        Waits.idleUntil(() -> card(scan, "Logo N1") != null);

        assertEquals(1, count(scan));
        assertFalse(new File(app.getCacheDir(), "gone").exists());
        assertTrue(new File(app.getCacheDir(), "kept/pass.json").exists());
    }

    @Test
    public void tapsAndSavesAfterAFilterActOnTheShownCards() throws Exception {
        Passes.pkpass(storage, "a.pkpass", Passes.json("coupon", "C1"));
        Passes.pkpass(storage, "b.pkpass", Passes.json("boardingPass", "B1"));
        ScanActivity scan = scan();
        // Types: All, Boarding pass, Coupon. One of the two shown cards is not the scan's first.
        String[][] types = {{"1", "b", "Logo B1"}, {"2", "a", "Logo C1"}};
        for (String[] type : types) {
            assertEquals(1, filter(scan, 0, Integer.parseInt(type[0]), false, BUTTON_POSITIVE));
            card(scan, type[2]).performClick();
            assertEquals(type[1], shadowOf(scan).getNextStartedActivityForResult().intent.getStringExtra("name"));
            // Select all and add while filtered; the neutral button then clears the filter so both
            // cards are counted. Remove resets the marks for the next round.
            menu(scan, R.id.action_select, R.id.action_select_all, R.id.action_add);
            assertEquals(2, filter(scan, 0, 0, false, BUTTON_NEUTRAL));
            assertTrue(marked(scan, type[2]));
            menu(scan, R.id.action_select, R.id.action_select_all, R.id.action_remove);
        }
    }

    @Test
    public void aPassRemovedAfterARefreshIsNotMarkedAgainByTheNext() throws Exception {
        Passes.pkpass(storage, "a.pkpass", Passes.json("coupon", "C1"));
        ScanActivity scan = scan();
        menu(scan, R.id.action_select, R.id.action_select_all, R.id.action_add);
        // The removal must last through the next refresh; a stale saved state would mark the card
        // again.
        refresh(scan);
        assertTrue(marked(scan, "Logo C1"));
        menu(scan, R.id.action_select, R.id.action_select_all, R.id.action_remove);
        refresh(scan);
        assertFalse(marked(scan, "Logo C1"));
    }

    @Test
    public void reminderFilterFindsAPassWithAStoredReminder() throws Exception {
        Passes.pkpass(storage, "a.pkpass", Passes.json("coupon", "C1"));
        Passes.pkpass(storage, "b.pkpass", Passes.json("generic", "G1"));
        ScanActivity scan = scan();
        // Turned on in the viewer after the scan read the files.
        NotificationRealmObject record = new NotificationRealmObject();
        record.setSerialNumber("G1");
        record.setLocationON(true);
        new RealmHelper(app).copyOrUpdate(record);
        assertEquals(1, filter(scan, 0, 0, true, BUTTON_POSITIVE));
        assertTrue(card(scan, "Logo G1") != null);
    }

    @Test
    public void aRefreshShowsTheRescannedPassesThroughTheFilterThatIsSet() throws Exception {
        Passes.pkpass(storage, "a.pkpass", Passes.json("coupon", "C1"));
        ScanActivity scan = scan();
        // Type index 2 is Coupon. After the refresh, the two coupons pass the filter and the
        // generic pass does not.
        assertEquals(1, filter(scan, 0, 2, false, BUTTON_POSITIVE));
        Passes.pkpass(storage, "b.pkpass", Passes.json("generic", "G1"));
        Passes.pkpass(storage, "c.pkpass", Passes.json("coupon", "C2"));
        refresh(scan);
        assertEquals(2, count(scan));
        menu(scan, R.id.action_select, R.id.action_select_all, R.id.action_add);
        // c's folder is checked after onPause, so the add must have reached a pass that only the
        // refresh found.
        scan.onPause();
        assertTrue(new File(app.getCacheDir(), "c/pass.json").exists());
    }

    @Test
    public void aCheckboxTapSelectsThePass() throws Exception {
        Passes.pkpass(storage, "a.pkpass", Passes.json("coupon", "C1"));
        ScanActivity scan = scan();
        // Selection mode is entered from the menu, and then the card's checkbox selects the pass.
        menu(scan, R.id.action_select);
        card(scan, "Logo C1").findViewById(R.id.cbSelect).performClick();
        idle();
        assertEquals("1 selected", title(scan));
        menu(scan, R.id.action_add);
        assertTrue(marked(scan, "Logo C1"));
    }

    @Test
    public void aRefreshDuringTheFirstScanListsEachPassOnce() throws Exception {
        for (int i = 0; i < 8; i++) {
            Passes.pkpass(storage, i + ".pkpass", Passes.json("coupon", "C" + i));
        }
        // Threads running before the activity is created, so the scan threads it starts can be
        // told apart.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).create();
        ScanActivity scan = controller.get();
        // Pulled to refresh while the first scan runs.
        scan.onRefresh();
        controller.start().resume().visible();
        // Both scans end before the cards are counted.
        for (Thread scanning : Thread.getAllStackTraces().keySet()) {
            // Unnamed threads get default names beginning with Thread-, and each new one is joined
            // for up to ten seconds.
            if (!running.contains(scanning) && scanning.getName().startsWith("Thread-")) scanning.join(10000);
        }
        idle();
        // Both scans ran, yet each of the 8 files is listed once.
        assertEquals(8, count(scan));
    }

    /** A pull to refresh, until the scan's last step has hidden the loading row again. */
    private static void refresh(final ScanActivity scan) throws Exception {
        // The loading row is shown first so that the wait below cannot succeed before this refresh
        // has hidden it.
        scan.findViewById(R.id.llLoading).setVisibility(View.VISIBLE);
        scan.onRefresh();
        Waits.idleUntil(() -> scan.findViewById(R.id.llLoading).getVisibility() == View.GONE);
    }

    private ScanActivity scan() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return start();
    }

    private static ScanActivity start() throws Exception {
        final ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The scan ends by hiding the loading row, so waiting for that means the cards are in.
        Waits.idleUntil(() -> scan.findViewById(R.id.llLoading).getVisibility() == View.GONE);
        return scan;
    }

    private void dated(String name, String style, long date) throws Exception {
        // The name serves as both the file name and the second Passes.json argument, and the date
        // is written with a numeric zone offset.
        JSONObject json = Passes.json(style, name)
                .put("relevantDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(date)));
        Passes.pkpass(storage, name + ".pkpass", json);
    }

    /**
     * Opens the filter dialog, sets the date and type spinner positions and the reminder box,
     * presses the given button and returns how many cards remain.
     */
    private static int filter(ScanActivity scan, int date, int type, boolean location, int button) {
        scan.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sDate)).setSelection(date);
        ((Spinner) dialog.findViewById(R.id.sType)).setSelection(type);
        ((CheckBox) dialog.findViewById(R.id.cbLocation)).setChecked(location);
        dialog.getButton(button).performClick();
        idle();
        return count(scan);
    }

    private static void menu(ScanActivity scan, int... ids) {
        // Each menu id goes through onOptionsItemSelected and is idled before the next, since
        // later items depend on the mode earlier ones set.
        for (int id : ids) {
            scan.onOptionsItemSelected(new RoboMenuItem(id));
            idle();
        }
    }

    private static String title(ScanActivity scan) {
        return scan.getSupportActionBar().getTitle().toString();
    }

    private static int count(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rlList);
    }

    /** The card on screen whose logo text is logoText, or null. */
    static View card(Activity activity, String logoText) {
        RecyclerView list = list(activity);
        // Only laid-out children are searched, so a card scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (logoText.equals(text(list.getChildAt(i), R.id.tvLogoText))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean marked(Activity activity, String logoText) {
        // The card must be on screen; for an absent card the lookup fails with a null pointer.
        return card(activity, logoText).findViewById(R.id.ivIndicator).getVisibility() == View.VISIBLE;
    }
}
