/*
 * Drives the pass viewer with Robolectric, using passes written by the Passes fixture into the
 * app's storage. Each style is opened, and its front and back page views are found through the
 * support fragment manager. The checks cover which optional views the layout has, its texts and
 * colours, the ViewPager flip, the barcode hand-off to QRPreviewActivity, and a save round trip
 * that starts from ScanActivity and ends in ListActivity. The page, text and idle helpers are
 * package-static so that ViewerScreenActivityTest can reuse them.
 */
package com.selreren.pkpass.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import com.selreren.pkpass.Passes;
import com.selreren.pkpass.R;
import com.selreren.pkpass.Waits;
import com.selreren.pkpass.fragment.PassBack;
import com.selreren.pkpass.fragment.PassFront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pass viewer: front and back pages of each style and the flip between them, the barcode full
 * screen, and saving a pass opened from the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The front and back checks run for every style; only the last viewer opened is kept for the
     * flip check.
     */
    @Test
    public void showsFrontAndBackOfEachStyleAndFlipsBetweenThem() throws Exception {
        // The optional views of the style's layout (secondary name, thumbnail, strip), its name.
        String[][] styles = {{"boardingPass", "S--", "Bucharest"}, {"eventTicket", "-TP", "Concert"},
                {"coupon", "--P", "Concert"}, {"storeCard", "--P", "12.50"}, {"generic", "-T-", "Concert"}};
        // This holds the viewer from the last iteration, the generic pass, which the flip check
        // after the loop uses.
        ViewerActivity viewer = null;
        for (String[] style : styles) {
            viewer = open(style[0], Passes.json(style[0], style[0]));
            View front = page(viewer, PassFront.class), back = page(viewer, PassBack.class);
            // The three letters record whether the secondary name, thumbnail and strip views
            // exist, with '-' for absent. For example, boardingPass has only the secondary name,
            // which gives "S--".
            String layout = (front.findViewById(R.id.tvNameSecondaryValue) != null ? "S" : "-")
                    + (front.findViewById(R.id.ivThumbnail) != null ? "T" : "-")
                    + (front.findViewById(R.id.ivStrip) != null ? "P" : "-");
            // The style name is the assertion message, so a failure shows which layout differed.
            assertEquals(style[0], style[1], layout);
            assertTrue(style[0], text(front, R.id.tvNameValue).contains(style[2]));
            // Every style must give the same background and label colours, so colour handling does
            // not depend on the layout.
            assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) front.findViewById(R.id.llBackground).getBackground()).getColor());
            assertEquals(Color.rgb(200, 100, 0), ((TextView) front.findViewById(R.id.tvSeatTitle)).getCurrentTextColor());
            assertNotNull(((ImageView) front.findViewById(R.id.ivLogo)).getDrawable());
            assertNotNull(((BitmapDrawable) ((ImageView) front.findViewById(R.id.ivBarcode)).getDrawable()).getBitmap());
            assertEquals("Opening night", text(back, R.id.tvEventValue));
            // The description keeps its line break between the two gates.
            assertEquals("Gate A\nGate B", text(back, R.id.tvDescriptionValue));
        }

        View front = page(viewer, PassFront.class), back = page(viewer, PassBack.class);
        // Before any flip only the front page is visible.
        assertEquals(View.INVISIBLE, back.getVisibility());
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // Idling lets the page change run before the visibilities are read; both pages must have
        // swapped.
        idle();
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, front.getVisibility());
    }

    @Test
    public void barcodeTapOpensItFullScreen() throws Exception {
        // The barcode tap test opens a QR event ticket, then a coupon without a barcode.
        ViewerActivity viewer = open("party", Passes.json("eventTicket", "E1"));
        page(viewer, PassFront.class).findViewById(R.id.ivBarcode).performClick();
        Intent full = shadowOf(viewer).getNextStartedActivity();
        assertEquals(QRPreviewActivity.class.getName(), full.getComponent().getClassName());
        // The barcode format and message travel to the full-screen preview as the "format" and
        // "message" extras.
        assertEquals("PKBarcodeFormatQR", full.getStringExtra("format"));
        assertEquals("MSG-E1", full.getStringExtra("message"));

        // The preview is built from the exact intent the viewer started, so the extras it reads
        // are the ones checked above.
        QRPreviewActivity preview = Robolectric.buildActivity(QRPreviewActivity.class, full).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.ivBarcode)).getDrawable()).getBitmap();
        // The full-screen code is drawn as a square bitmap.
        assertEquals(code.getWidth(), code.getHeight());

        // A pass without a barcode has nothing to open.
        org.json.JSONObject plain = Passes.json("coupon", "C1");
        // With the "barcode" key removed, the front still has its ivBarcode view, but tapping it
        // must start nothing.
        plain.remove("barcode");
        viewer = open("plain", plain);
        page(viewer, PassFront.class).findViewById(R.id.ivBarcode).performClick();
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    /**
     * A pass found by the scan is opened, saved in the viewer, and the result is handed back to
     * the scan.
     */
    @Test
    public void passSavedInTheViewerIsMarkedInTheScanAndKept() throws Exception {
        // The scan reads the .pkpass file from external storage, so it needs the read permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Passes.pkpass(Environment.getExternalStorageDirectory(), "show.pkpass", Passes.json("eventTicket", "E1"));
        ActivityController<ScanActivity> scanController = Robolectric.buildActivity(ScanActivity.class).setup();
        final ScanActivity scan = scanController.get();
        // The scan fills its cards asynchronously, so the test waits until the card for this pass
        // appears.
        Waits.idleUntil(() -> ScanActivityTest.card(scan, "Logo E1") != null);
        ScanActivityTest.card(scan, "Logo E1").performClick();
        // The scan starts the viewer for a result; the same intent is used later to deliver that
        // result back.
        Intent open = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The scan is paused while the viewer is in front, as it would be on a device.
        scanController.pause();

        ActivityController<ViewerActivity> viewerController = Robolectric.buildActivity(ViewerActivity.class, open).setup();
        ViewerActivity viewer = viewerController.get();
        idle();
        // The action button must open the toolbar that holds the add/delete button.
        viewer.findViewById(R.id.fabAction).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.llToolbar).getVisibility());
        viewer.findViewById(R.id.ivAddDelete).performClick();
        // Back ends the viewer with RESULT_OK and the saved pass's serial number.
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals("E1", result.getStringExtra("serial_number"));
        // The viewer is fully destroyed before the scan gets its result, so the saved folder must
        // survive that teardown.
        viewerController.pause().stop().destroy();

        // The result is delivered and the scan resumed, which marks the saved card.
        shadowOf(scan).receiveResult(open, Activity.RESULT_OK, result);
        scanController.resume();
        idle();
        assertTrue(ScanActivityTest.marked(scan, "Logo E1"));
        // The unzipped folder takes its name from the file, "show", and stays in the cache.
        assertTrue(new File(app.getCacheDir(), "show/pass.json").exists());
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        // The list shows exactly the one saved pass.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rlList)).getAdapter().getItemCount());
    }

    /**
     * Writes the pass into the named folder, starts the viewer with that folder name in the "name"
     * extra, and idles so that loading has finished before it returns.
     */
    private ViewerActivity open(String folder, org.json.JSONObject json) throws Exception {
        Passes.saved(app, folder, json);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(app, ViewerActivity.class).putExtra("name", folder)).setup().get();
        idle();
        return viewer;
    }

    /**
     * Returns the root view of the first fragment of the given type; it throws AssertionError when
     * there is none, so a missing page fails the test.
     */
    static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + type.getSimpleName());
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper's pending tasks so that posted work finishes before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
