/*
 * Checks the launcher's splash screen with Robolectric. A tap on the logo must start an
 * ACTION_VIEW intent. The main looper is then advanced in two steps around the three-second mark:
 * no screen opens before that point, and the pass list opens afterwards.
 */
package com.selreren.pkpass.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import com.selreren.pkpass.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher's splash, its logo link, and the pass list after three seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensThePassListAfterThreeSeconds() {
        // The clock is read before setup so that the three-second window counts from the splash's
        // start, not from the end of its setup.
        long start = SystemClock.uptimeMillis();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        // The logo click starts a browser VIEW intent but does not close the splash; the later
        // isFinishing check depends on this.
        splash.findViewById(R.id.ivLogo).performClick();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The tickets' animations move the clock while the splash sets up; the list is due 3 s
        // after its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 2900 - SystemClock.uptimeMillis()));
        // At 2900 ms from the start nothing has been launched yet, so the pass list is not opened
        // early.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Another 200 ms brings the looper to 3100 ms after the start, past the 3000 ms due time,
        // so the delayed launch of the list has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        System.out.println("After the splash: " + next.getComponent().getShortClassName());
    }
}
