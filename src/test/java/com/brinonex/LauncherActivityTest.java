/*
 * Robolectric checks of the launcher's page navigation. The home page shows a Start button, and
 * Settings and Game data open the settings and cache pages, each of which Back leaves again.
 * Buttons are found and clicked by their tag.
 */
package com.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void homePageShowsStart() {
        LauncherActivity activity = LauncherTesting.start().get();
        Button start = activity.settingsPanel.startButton;
        // isShown requires the button and all its ancestors to be visible, so this confirms home
        // is the page on screen.
        assertTrue(start.isShown());
        assertEquals("Start", start.getText().toString());
    }

    @Test
    public void settingsAndGameDataOpenAndBackReturnsHome() {
        LauncherActivity activity = LauncherTesting.start().get();
        LauncherTesting.click(activity, "Settings");
        assertEquals("settings", activity.settingsPanel.currentPage);
        // The Apply button is present on the settings page and, per the last check, absent once
        // home is shown again.
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("Apply"));
        LauncherTesting.click(activity, "Back");
        assertEquals("home", activity.settingsPanel.currentPage);
        LauncherTesting.click(activity, "Game data");
        assertEquals("cache", activity.settingsPanel.currentPage);
        LauncherTesting.click(activity, "Back");
        assertEquals("home", activity.settingsPanel.currentPage);
        assertNull(activity.getWindow().getDecorView().findViewWithTag("Apply"));
    }
}
