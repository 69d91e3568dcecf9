/*
 * Robolectric tests of the pass list. Saved folders are written into the application's cache
 * directory with Passes, and the list activity is built and idled with ViewerActivityTest's idle.
 * Rows are then clicked to produce viewer intents, which are fed to ViewerActivity. After the
 * viewer removes a pass and the list controller resumes, the list no longer counts it.
 */
package com.selreren.pkpass.activity;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import com.selreren.pkpass.Passes;
import com.selreren.pkpass.R;
import com.selreren.pkpass.fragment.PassFront;

import static com.selreren.pkpass.activity.ViewerActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pass list: the saved passes in the cache directory, a tap to the viewer (where removing the
 * pass takes it off the list) and the menu to the scan and the creator.
 */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * The Robolectric application whose cache directory holds the saved folders the list shows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsSavedPassesAndOpensOneInTheViewer() throws Exception {
        Passes.saved(app, "party", Passes.json("eventTicket", "E1"));
        // This folder has no pass.json, so the list skips it and only party is counted.
        new File(app.getCacheDir(), "broken").mkdirs();
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity list = controller.get();
        idle();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rlList);
        assertEquals(1, rows.getAdapter().getItemCount());

        rows.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("party", open.getStringExtra("name"));
        // Opening from the list marks the pass as saved, which is why the viewer first shows the
        // delete icon.
        assertTrue(open.getBooleanExtra("save", false));

        controller.pause();
        ActivityController<ViewerActivity> viewerController = Robolectric.buildActivity(ViewerActivity.class, open).setup();
        ViewerActivity viewer = viewerController.get();
        idle();
        assertEquals("Logo E1", ((TextView) viewer.findViewById(R.id.tvLogoText)).getText().toString());
        ImageView addDelete = (ImageView) viewer.findViewById(R.id.ivAddDelete);
        assertEquals(R.drawable.ic_delete_white_24dp, shadowOf(addDelete.getDrawable()).getCreatedFromResId());
        // The action button exposes the add/delete icon. Tapping it removes the pass and flips the
        // icon to add.
        viewer.findViewById(R.id.fabAction).performClick();
        addDelete.performClick();
        assertEquals(R.drawable.ic_add_white_24dp, shadowOf(addDelete.getDrawable()).getCreatedFromResId());
        // Back leaves result code 0, and the folder is gone by the time the viewer is destroyed.
        viewer.onBackPressed();
        assertEquals(0, shadowOf(viewer).getResultCode());
        viewerController.pause().stop().destroy();
        assertFalse(new File(app.getCacheDir(), "party").exists());

        controller.resume();
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /**
     * A phone-sized xxhdpi configuration, so layout gives real widths to measure.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void aWideLogoStaysBesideTheWholeLogoText() throws Exception {
        File saved = Passes.saved(app, "jazz", Passes.json("eventTicket", "J1"));
        // A 150x50 logo, three times as wide as it is high.
        Passes.write(new File(saved, "logo.png"), Passes.png(150, 50, 0xCC3333));
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        idle();
        // The same layout rule is checked on the list row and on the viewer's front page.
        assertBesideTheLogo(((RecyclerView) list.findViewById(R.id.rlList)).getChildAt(0));
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(app, ViewerActivity.class).putExtra("name", "jazz")).setup().get();
        idle();
        assertBesideTheLogo(ViewerActivityTest.page(viewer, PassFront.class));
    }

    /** The logo and its text share a frame: the text starts where the logo ends, or after. */
    private static void assertBesideTheLogo(View view) {
        View logo = view.findViewById(R.id.ivLogo);
        // A zero-width logo would pass the next check trivially.
        assertTrue(logo.getWidth() > 0);
        // The text view spans the shared frame, so its left padding, not its position, must clear
        // the logo's right edge.
        assertTrue(logo.getRight() + " > " + view.findViewById(R.id.tvLogoText).getPaddingLeft(),
                logo.getRight() <= view.findViewById(R.id.tvLogoText).getPaddingLeft());
    }

    @Test
    public void menuOpensTheScanAndTheCreator() {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan));
        assertEquals(ScanActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        assertEquals(CreateActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
