package com.brinonex;

import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the launcher as a user would and waits for its worker threads. */
final class LauncherTesting {
    private LauncherTesting() {
    }

    static ActivityController<LauncherActivity> start() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the workers started so far finish and their results arrive. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            sleep(30);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view tagged with the text (SettingsPanel tags its buttons with their text). */
    static void click(LauncherActivity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) {
            throw new AssertionError("no view tagged " + tag);
        }
        view.performClick();
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
