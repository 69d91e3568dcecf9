/*
 * Tests the watch's ListActivity and PreviewActivity under Robolectric, with passes saved in the
 * same app through Passes.saved. showList builds the list and waits until wearable_list turns
 * visible, which the tests treat as the answer having arrived, then checks the adapter's item
 * count. rows() idles the main looper so the RecyclerView lays out its children before they are
 * read. A row tap starts PreviewActivity with message, format and name extras, and a barcode tap
 * starts ViewerScreenActivity with save set. Other tests cover the empty hint, each style's row
 * text, a restart, and a stopped and destroyed list.
 */
package com.selreren.wear;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreren.R;
import com.selreren.pkpass.Passes;
import com.selreren.pkpass.Waits;
import com.selreren.pkpass.activity.ViewerScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch: the list of the phone's saved passes, asked for over the data layer, and a pass's
 * barcode preview, whose tap opens the pass on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsThePhonesPassesAndATapOnTheBarcodeOpensThePassOnThePhone() throws Exception {
        Passes.saved(app, "ev1", Passes.json("eventTicket", "ev1"));
        // Returns only after exactly one row is in the adapter.
        ListActivity list = showList(1).get();
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.tvHint).getVisibility());
        View row = rows(list).getChildAt(0);
        assertEquals("B12", text(row, R.id.tvTitle));
        assertEquals("Org ev1", text(row, R.id.tvName));
        assertEquals(29, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivIcon)).getDrawable())
                .getBitmap().getWidth());

        row.performClick();
        // The row click's start is recorded on the list activity's shadow.
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("MSG-ev1", preview.getStringExtra("message"));
        assertEquals("PKBarcodeFormatQR", preview.getStringExtra("format"));
        assertEquals("ev1", preview.getStringExtra("name"));

        PreviewActivity barcode = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        ImageView ivBarcode = barcode.findViewById(R.id.ivBarcode);
        assertNotNull(((BitmapDrawable) ivBarcode.getDrawable()).getBitmap());
        ivBarcode.performClick();
        // The viewer's start is recorded on the application, not on the preview activity, and only
        // after idling, so the test waits for it.
        Waits.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewerScreenActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("ev1", viewer.getStringExtra("name"));
        assertTrue(viewer.getBooleanExtra("save", false));

        ViewerScreenActivity screen = Robolectric.buildActivity(ViewerScreenActivity.class, viewer).setup().get();
        assertFalse(screen.isFinishing());
        // pass is a static field set when the screen loads, read here after setup.
        assertEquals("ev1", ViewerScreenActivity.pass.getSerialNumber());
        assertTrue(ViewerScreenActivity.pass.isSaved());
        assertEquals("Logo ev1", ((TextView) screen.findViewById(
                com.selreren.pkpass.R.id.tvLogoText)).getText().toString());
    }

    @Test
    public void showsTheHintWhenThePhoneHasNoPasses() throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        View hint = list.findViewById(R.id.tvHint);
        // With no passes the hint, not the list, turns visible, so the wait is on the hint.
        Waits.idleUntil(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.wearable_list).getVisibility());
    }

    @Test
    public void rowsShowEachStylesTitleAndName() throws Exception {
        // Each style is also used as the pass's serial and its folder name.
        for (String style : new String[]{"eventTicket", "boardingPass", "storeCard", "coupon", "generic"}) {
            Passes.saved(app, style, Passes.json(style, style));
        }
        WearableListView rows = rows(showList(5).get());
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Collected as "title | name" strings, so the order in which rows are laid out does
            // not matter.
            shown.add(text(rows.getChildAt(i), R.id.tvTitle) + " | " + text(rows.getChildAt(i), R.id.tvName));
        }
        Set<String> expected = new HashSet<>();
        // Four strings for five rows: two rows must give the same pair, which the set merges; the
        // row count is checked on its own below.
        expected.add("B12 | Org eventTicket");
        expected.add("21, 20:00 | Bucharest - Vienna");
        expected.add("20:00 | €12.50"); // "12.5" in EUR, in the test locale (en-US)
        expected.add("20:00 | Concert");
        assertEquals(expected, shown);
        assertEquals(5, rows.getChildCount());
    }

    @Test
    public void reopeningTheListDoesNotRepeatRows() throws Exception {
        Passes.saved(app, "ev1", Passes.json("eventTicket", "ev1"));
        ActivityController<ListActivity> controller = showList(1);
        AtomicInteger answers = new AtomicInteger();
        // Counts every ACTION_SEND local broadcast delivered from now on, which the tests treat as
        // the phone's answers.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.incrementAndGet();
            }
        }, new IntentFilter(Intent.ACTION_SEND));

        // The restart asks again; once exactly one answer has arrived, the adapter must still hold
        // a single row, not one per answer.
        controller.pause().stop().start().resume();
        Waits.idleUntil(() -> answers.get() == 1);
        assertEquals(1, controller.get().adapter.getItemCount());
    }

    @Test
    public void aClosedListShowsNoRowsAndTakesNoAnswers() throws Exception {
        Passes.saved(app, "ev1", Passes.json("eventTicket", "ev1"));
        ActivityController<ListActivity> closed = showList(1);
        closed.pause().stop();
        // After stop the list shows no rows.
        assertEquals(0, rows(closed.get()).getChildCount());
        closed.destroy();
        // A new list's answer must not be added to the destroyed list's adapter.
        showList(1);
        assertEquals(0, closed.get().adapter.getItemCount());
    }

    /** Opens the watch list and waits for the phone's answer to fill it with count rows. */
    private ActivityController<ListActivity> showList(int count) throws Exception {
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        View list = controller.get().findViewById(R.id.wearable_list);
        // idleUntil runs queued work until the list becomes visible.
        Waits.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(count, controller.get().adapter.getItemCount());
        return controller;
    }

    /** The list as the window lays it out. */
    private static WearableListView rows(ListActivity activity) {
        // Runs pending main-thread work, including layout, so the rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.wearable_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
