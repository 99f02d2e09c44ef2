/*
 * Robolectric tests for the launcher's touch-controls settings dialog and its button-position
 * editor, run on an 800x400 landscape screen. Each test seeds files in the activity's data folder,
 * opens Settings → Controls and then "Edit button positions", and takes the newest dialog. Helpers
 * walk that dialog's view tree to reach widgets by type and order, and build touch events in
 * layout units. Checks cover the ini and toml text on disk, values read back through
 * TouchSettings, toasts, and whether each dialog is still showing.
 */
package com.brinonex;

import static com.brinonex.LauncherTesting.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.graphics.*;
import android.view.*;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.*;

import app.launcher.OverlayButton;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TouchControlsTest {
    private static final String INI = "BrinoNex/touch-controls.ini";
    /**
     * Fragment expected from TouchSettings.layoutControl when action 2 sits at the screen centre:
     * an entry of 0.5,0.5 on an 800x400 screen gives 0.5*800=400 and 0.5*400=200.
     */
    private static final String MIDDLE = "\"action\": 2, \"x\": 400.00, \"y\": 200.00";
    private LauncherActivity activity;

    @After
    public void closeTheStore() {
        TouchSettings.openSettings(""); // an empty store, not this test's folder
    }

    /** Writes name/text pairs into the data folder; Settings → Controls. */
    private void controls(String... files) throws Exception {
        // Files must be written after the activity exists, because their location comes from its
        // dataDir.
        activity = LauncherTesting.start().get();
        // Arguments come in name/text pairs, so an odd count throws on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(activity.dataDir, files[i]);
            // Creates the BrinoNex folder for nested names before writing.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), files[i + 1]);
        }
        LauncherTesting.click(activity, "Settings");
        LauncherTesting.click(activity, "Controls");
    }

    private AlertDialog open(String... files) throws Exception {
        // A fresh activity is started only when files are given or none exists yet, so a later
        // bare open() reuses the same activity and Controls screen.
        if (files.length > 0 || activity == null) {
            controls(files);
        }
        LauncherTesting.click(activity, "Edit button positions");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String read(String name) throws Exception {
        return Files.readString(activity.dataDir.toPath().resolve(name));
    }

    private static <T extends View> List<T> find(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Breadth-first walk: the list grows while it is scanned, so results come in level order,
        // and tests rely on that order (for example spinners.get(2)).
        List<View> views = new ArrayList<>(List.of(dialog.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return found;
    }

    private static TextView text(Dialog dialog, String prefix) {
        // Buttons and check boxes are TextViews too, so this also finds them; get() throws if no
        // text has the prefix.
        return find(dialog, TextView.class).stream().filter(text -> text.getText().toString().startsWith(prefix)).findFirst().get();
    }

    private static void press(Dialog dialog, String prefix) {
        text(dialog, prefix).performClick();
        settle();
    }

    /** Moves the Opacity slider, reported as the user's move. */
    private static void opacity(Dialog dialog, int progress) {
        // The Opacity slider is the second SeekBar in traversal order.
        SeekBar bar = find(dialog, SeekBar.class).get(1);
        bar.setProgress(progress);
        // setProgress alone does not reach the dialog as a user change, so the listener is called
        // directly with fromUser set to true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private void gameRuns() {
        // Registers a process named after the package plus ":game"; the tests below treat its
        // presence as the game running.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(activity.getPackageName() + ":game", 2, null);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(List.of(game));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static TouchLayoutView editor(AlertDialog settings) {
        // The editor opens as a new dialog, so the latest dialog now holds the TouchLayoutView.
        press(settings, "Button positions");
        return find(ShadowDialog.getLatestDialog(), TouchLayoutView.class).get(0);
    }

    private static OverlayButton button(TouchLayoutView view, int action) {
        return view.buttons.stream().filter(button -> button.action == action).findFirst().get();
    }

    /** A one-finger event at a point in layout units. */
    private static void touch(TouchLayoutView view, int action, float x, float y) {
        // Layout units are turned into view pixels with the view's own scale and canvas offsets,
        // so points land where the view draws the buttons.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.scale + view.canvasOffsetX, y * view.scale + view.canvasOffsetY, 0));
    }

    /** One finger on the button, a second 250 px left of it that spreads by 1.2 twice. */
    private static void pinch(TouchLayoutView view, OverlayButton at) {
        PointerProperties[] ids = { new PointerProperties(), new PointerProperties() };
        PointerCoords[] points = { new PointerCoords(), new PointerCoords() };
        ids[1].id = 1;
        points[0].x = at.x * view.scale + view.canvasOffsetX;
        points[0].y = points[1].y = at.y * view.scale + view.canvasOffsetY;
        // The pointer index 1 is shifted into the high byte of the action, so the second finger's
        // down and up events refer to pointer 1.
        int[] actions = { 0, 5 | 1 << 8, 2, 2, 6 | 1 << 8 }; // down, second down, move, move, second up
        // Spread goes 250 → 300 → 360, a ratio of 1.2 per move and 1.44 overall; the last up keeps
        // 360 so the release adds no change.
        float[] spread = { 250, 250, 300, 360, 360 };
        for (int step = 0; step < 5; step++) {
            points[1].x = points[0].x - spread[step];
            // The first event carries one pointer and every later event carries two; times step by
            // 20 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, actions[step], step == 0 ? 1 : 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Whether the drawn editor shows the red outline. */
    private static boolean red(TouchLayoutView view) {
        int w = view.getWidth(), h = view.getHeight(), pixels[] = new int[w * h];
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Counts a pixel as red when its red channel is above 200 and its green channel is below
        // 150.
        return Arrays.stream(pixels).anyMatch(p -> (p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) < 150);
    }

    @Test
    public void refusedWhileTheGameRuns() throws Exception {
        // The data folder holds no files here; only the running game blocks the editor.
        controls();
        gameRuns();
        LauncherTesting.click(activity, "Edit button positions");
        assertTrue(toast().startsWith("Close the game before changing settings."));
        // No dialog may open at all, not even one that is shown and then closed.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogShowsAndWritesTheStore() throws Exception {
        // The toml entry turns touch_controls off while the ini sets opacity, swipe camera and
        // left, so the check boxes and spinners reflect both files.
        AlertDialog dialog = open(INI, "opacity=0.4\ncamera_mode=swipe\nleft=true\n", "BrinoNex/native.toml", "touch_controls = \"off\"\n");
        assertEquals("Opacity: 40%", "" + text(dialog, "Opacity").getText());
        List<Spinner> spinners = find(dialog, Spinner.class);
        assertEquals(2, spinners.get(0).getSelectedItemPosition());
        assertEquals(1, spinners.get(2).getSelectedItemPosition());
        List<CheckBox> boxes = find(dialog, CheckBox.class);
        assertTrue(boxes.get(0).isChecked() && boxes.get(1).isChecked() && !boxes.get(2).isChecked());

        opacity(dialog, 12);
        // The store changes as soon as the slider moves, before Save; slider progress 12 stores
        // 0.8.
        assertEquals(0.8f, Float.parseFloat(TouchSettings.getSetting("opacity")), 1e-4);
        boxes.get(2).performClick();
        assertEquals("true", TouchSettings.getSetting("invert"));
        // Camera spinner position 0 maps to "stick", and position 1 to the swipe mode read above.
        spinners.get(2).setSelection(0);
        settle();
        assertEquals("stick", TouchSettings.getSetting("camera_mode"));
        dialog.dismiss();
    }

    @Test
    public void saveKeepsChangesCancelDropsThem() throws Exception {
        AlertDialog dialog = open(INI, "opacity=0.4\n");
        opacity(dialog, 12);
        // Cancel must undo the live store change as well as leave the file text byte for byte.
        press(dialog, "Cancel");
        assertFalse(dialog.isShowing());
        assertEquals("opacity=0.4\n", read(INI));
        assertEquals("0.4", TouchSettings.getSetting("opacity"));

        // Reuses the activity from the first open, so the ini still holds 0.4.
        dialog = open();
        opacity(dialog, 12);
        find(dialog, Spinner.class).get(0).setSelection(1);
        find(dialog, Spinner.class).get(1).setSelection(1);
        settle();
        press(dialog, "Save");
        assertFalse(dialog.isShowing());
        // On Save, the ini gets the new opacity and the toml gets the two spinner choices as
        // "auto" and "gamepad".
        assertEquals("Controls saved. Select Play to use them.", toast());
        assertTrue(read(INI).contains("opacity=0.8"));
        String toml = read("BrinoNex/native.toml");
        assertTrue(toml, toml.contains("touch_controls = \"auto\"") && toml.contains("gta4_touch_layout = \"gamepad\""));
    }

    @Test
    public void editorMovesResizesAndSwitchesLayouts() throws Exception {
        TouchLayoutView view = editor(open());
        OverlayButton menu = button(view, 2);
        // Grabs the menu button (action 2) at its centre and drags it to the middle of the view;
        // on release the button keeps the new spot.
        touch(view, MotionEvent.ACTION_DOWN, menu.x, menu.y);
        float x = view.viewWidth / 2, y = view.viewHeight / 2;
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        assertEquals(x, button(view, 2).x, 0.01f);
        assertEquals(y, button(view, 2).y, 0.01f);

        // "+" grows the selected button's radius by 8%.
        press(ShadowDialog.getLatestDialog(), "+");
        assertEquals(menu.radius * 1.08f, button(view, 2).radius, 0.05f);
        pinch(view, button(view, 2));
        // The 1.44 pinch must grow the radius by more than 10% beyond the "+" step.
        assertTrue(button(view, 2).radius > menu.radius * 1.08f * 1.1f);

        // Switching layouts clears the selection and loads a layout with seven buttons.
        find(ShadowDialog.getLatestDialog(), Spinner.class).get(0).setSelection(1);
        settle();
        assertEquals(-1, view.selectedId);
        assertEquals(7, view.buttons.size());
    }

    @Test
    public void failedOrRefusedSaveKeepsTheDialog() throws Exception {
        AlertDialog dialog = open();
        opacity(dialog, 12);
        // A directory at the temp-file path makes the save fail, which shows how a failed write is
        // reported.
        new File(activity.dataDir, INI + ".tmp").mkdirs();
        press(dialog, "Save");
        assertEquals("Save error: could not save the layout", toast());
        assertTrue(dialog.isShowing());

        // With the game running, Save is refused before anything is written, so the ini never
        // appears.
        gameRuns();
        press(dialog, "Save");
        assertEquals("Change controls in the running game's menu.", toast());
        assertTrue(dialog.isShowing());
        assertFalse(new File(activity.dataDir, INI).exists());
        dialog.dismiss();
    }

    @Test
    public void resetRestoresTheAdaptiveLayoutWithoutWriting() throws Exception {
        String ini = "opacity=0.4\nleft=true\nlayout.1.2=0.5,0.5,40\n";
        AlertDialog dialog = open(INI, ini);
        // Spinner position 2 shows the layout whose stored entry places action 2 at the centre.
        find(dialog, Spinner.class).get(0).setSelection(2);
        settle();
        assertTrue(TouchSettings.layoutControl(1, 800, 400, 1).contains(MIDDLE));
        // Reset brings back the defaults on screen (60% opacity, left unchecked, first spinner
        // entry) and in the store, yet the ini text stays the same.
        press(dialog, "Reset");
        assertEquals("Opacity: 60%", "" + text(dialog, "Opacity").getText());
        assertFalse(find(dialog, CheckBox.class).get(0).isChecked());
        assertEquals(0, find(dialog, Spinner.class).get(0).getSelectedItemPosition());
        assertFalse(TouchSettings.layoutControl(1, 800, 400, 1).contains(MIDDLE));
        assertEquals(ini, read(INI));
        dialog.dismiss();
    }

    @Test
    public void editorRefusesOverlapAndUnselectedResize() throws Exception {
        // Layout 2 stores action 2 at the centre; the check after "Reset this layout only" shows
        // that entry is kept.
        AlertDialog settings = open(INI, "layout.2.2=0.5,0.5,40\n");
        TouchLayoutView view = editor(settings);
        Dialog editor = ShadowDialog.getLatestDialog();
        OverlayButton jump = button(view, 3);
        OverlayButton sprint = button(view, 4);
        // Dragging jump (3) onto sprint (4) sets overlapping and draws the red outline, while
        // jump's stored position stays put.
        touch(view, MotionEvent.ACTION_DOWN, jump.x, jump.y);
        assertFalse(red(view));
        touch(view, MotionEvent.ACTION_MOVE, sprint.x, sprint.y);
        assertTrue(view.overlapping && red(view));
        assertEquals(jump.x, button(view, 3).x, 0.01f);

        // A new drag from jump's old spot to the centre clears the overlap.
        touch(view, MotionEvent.ACTION_DOWN, jump.x, jump.y);
        touch(view, MotionEvent.ACTION_MOVE, view.viewWidth / 2, view.viewHeight / 2);
        assertFalse(view.overlapping);
        press(editor, "Reset this layout only");
        assertEquals(jump.x, button(view, 3).x, 0.01f);
        assertTrue(TouchSettings.layoutControl(2, 800, 400, 1).contains(MIDDLE));

        // A touch at the top edge hits no button, so nothing is selected and "−" only shows a
        // toast.
        touch(view, MotionEvent.ACTION_DOWN, view.viewWidth / 2, 1);
        assertEquals(-1, view.selectedId);
        press(editor, "−");
        assertEquals("Select a button first", toast());
        // Done closes only the editor; the settings dialog below it stays open.
        press(editor, "Done");
        assertFalse(editor.isShowing());
        assertTrue(settings.isShowing());
        settings.dismiss();
    }
}
