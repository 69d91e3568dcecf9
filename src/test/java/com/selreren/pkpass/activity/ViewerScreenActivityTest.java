/*
 * Checks the viewer that opens .pkpass files sent from other apps. The test resolves a VIEW intent
 * with the pass MIME type through the package manager, starts the activity it points to, and reads
 * the unzipped pass through ViewerActivityTest's page and text helpers. It then saves the pass
 * through the toolbar and checks the result returned on Back. A second case feeds a file that is
 * not a zip archive and expects the activity to finish and leave the cache empty.
 */
package com.selreren.pkpass.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import com.selreren.pkpass.Passes;
import com.selreren.pkpass.R;
import com.selreren.pkpass.fragment.PassBack;
import com.selreren.pkpass.fragment.PassFront;

import static com.selreren.pkpass.activity.ViewerActivityTest.idle;
import static com.selreren.pkpass.activity.ViewerActivityTest.page;
import static com.selreren.pkpass.activity.ViewerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A .pkpass file opened from another app: the VIEW intent reaches the viewer, which unzips and shows
 * the pass, saves it on request and reports it on Back; a file that is no pass closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensAPkpassFileAndSavesIt() throws Exception {
        // The pass file sits under a "mail" folder in the app's files directory, away from the
        // cache that is checked later.
        File file = Passes.pkpass(new File(app.getFilesDir(), "mail"), "ticket.pkpass", Passes.json("coupon", "C1"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass");
        // Resolving the intent checks that the declared filter sends this MIME type to
        // ViewerScreenActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(ViewerScreenActivity.class.getName(), handler.activityInfo.name);
        // The resolved class is set explicitly so that Robolectric starts that activity.
        view.setClassName(app, handler.activityInfo.name);

        ActivityController<ViewerScreenActivity> controller = Robolectric.buildActivity(ViewerScreenActivity.class, view).setup();
        ViewerScreenActivity viewer = controller.get();
        idle();
        assertEquals("Logo C1", text(page(viewer, PassFront.class), R.id.tvLogoText));
        assertEquals("Concert", text(page(viewer, PassFront.class), R.id.tvNameValue));
        assertEquals("Opening night", text(page(viewer, PassBack.class), R.id.tvEventValue));
        // Opening the file unzips it into exactly one directory in the cache.
        File[] cached = app.getCacheDir().listFiles();
        assertEquals(1, cached.length);
        assertTrue(cached[0].isDirectory());

        viewer.findViewById(R.id.fabAction).performClick();
        viewer.findViewById(R.id.ivAddDelete).performClick();
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals("C1", shadowOf(viewer).getResultIntent().getStringExtra("serial_number"));
        controller.pause().stop().destroy();
        // After the viewer is destroyed, the saved pass's pass.json is still in that cache
        // directory.
        assertTrue(new File(cached[0], "pass.json").exists());
    }

    @Test
    public void fileThatIsNoPassClosesTheViewer() throws Exception {
        File file = new File(app.getFilesDir(), "notes.pkpass");
        // These bytes are not a zip archive, so unzipping must fail.
        Passes.write(file, "no zip".getBytes("UTF-8"));
        // No MIME type is set; the intent names the activity directly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, ViewerScreenActivity.class);
        ActivityController<ViewerScreenActivity> controller = Robolectric.buildActivity(ViewerScreenActivity.class, view).setup();
        idle();
        assertTrue(controller.get().isFinishing());
        controller.pause();
        // The failed file leaves nothing behind in the cache.
        assertEquals(0, app.getCacheDir().listFiles().length);
    }
}
