/*
 * Renders the launcher at a fixed landscape size of 800 by 400 dp so its decor view is laid out
 * with a real width and height for drawing.
 */
package com.brinonex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens the launcher under Robolectric, prints its status line and writes a screenshot
 * to target/launcher.png. Surefire runs it only when named (mvn test -Dtest=LauncherStart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Gives the launcher's background work about a second of wall time, draining the main
        // looper after each pause so results reach the status views.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Status: " + activity.settingsPanel.statusView.getText()
                + " " + activity.settingsPanel.detailView.getText());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream cannot be opened.
        try (FileOutputStream output = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
