/*
 * Drives the launcher's crash reporting under Robolectric. Each test seeds the shadow
 * ActivityManager with application exit records, some carrying a hand-built tombstone protobuf as
 * the trace. It then either launches the activity and inspects the crash banner, or calls
 * LauncherSettings.writeCrashReports directly and reads the newest text file under crash_reports.
 * pb and varint encode the protobuf, tombstone builds the message around a list of frames, and
 * launch waits for the background CrashReports thread before anything is asserted. The remaining
 * tests cover the share, saves, artwork and support buttons and their failure toasts.
 */
package com.brinonex;

import static android.app.ApplicationExitInfo.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;

import app.launcher.GpuProfile;
import app.launcher.LauncherSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getExternalFilesDir(null);
    private final File dir = new File(files, "crash_reports");
    /**
     * Taken once per test instance; every exit timestamp is set relative to it, so newer and older
     * exits keep a fixed order.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Game exits are recorded under the package name plus ":game"; the exit under the bare package
     * name in onlyNewAbnormalGameExitsCountAndTenAreKept produces no report.
     */
    private final String game = app.getPackageName() + ":game";
    /**
     * The same preferences are handed to writeCrashReports, which keeps seen_until here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("crash_reports", 0);

    /** Protobuf of (field, value) pairs: numbers as varints, the rest length-delimited. */
    private static byte[] pb(Object... fields) {
        // Arguments must come in pairs of an Integer field number and a Number, String or byte[]
        // value, or the casts fail. Example: pb(2, "ab") gives tag 0x12, length 2, then the two
        // UTF-8 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            int field = (Integer) fields[i];
            Object v = fields[i + 1];
            if (v instanceof Number) {
                // Wire type 0 leaves the low three tag bits zero, so the tag is just the field
                // number shifted left by three.
                varint(out, field << 3);
                varint(out, ((Number) v).longValue());
            } else {
                byte[] b = v instanceof String ? ((String) v).getBytes(UTF_8) : (byte[]) v;
                // Wire type 2 marks a length-delimited value; nested messages are passed in as the
                // byte[] from an inner pb call.
                varint(out, field << 3 | 2);
                varint(out, b.length);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        // Emits seven bits at a time, low group first, and sets the high bit while more groups
        // follow; the unsigned shift ends the loop even for negative values. Example: 300 is
        // written as 0xAC then 0x02.
        for (; (v & ~0x7FL) != 0; v >>>= 7) {
            out.write((int) (v & 0x7F) | 0x80);
        }
        out.write((int) v);
    }

    /** Arm64; threads 78 and 77 (frames as file, function pairs; frame k has build id "b" + 2k); tid 77; then extra. */
    private static byte[] tombstone(byte[] signal, byte[] extra, String... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(pb(2, "GameThread"));
        for (int i = 0; i < frames.length; i += 2) {
            // i is twice the frame index, so for the fourth frame field 1 is 6, field 2 is 0x1006
            // and the build id is "b6"; nativeReportDecodesTheTombstone expects exactly "pc
            // 00001006" and "(b6+6)" for it.
            out.writeBytes(pb(4, pb(1, i, 2, 0x1000 + i, 6, frames[i], 4, frames[i + 1], 8, "b" + i)));
        }
        byte[] body = out.toByteArray();
        // The thread body is taken out before the stream is reused for the outer message.
        out.reset();
        // Field 16 appears twice as map entries keyed by tid: an idle thread 78 and thread 77,
        // which carries the frames. Field 6 = 77 points the crash at thread 77.
        out.writeBytes(pb(1, 1, 10, signal, 16, pb(1, 78, 2, pb(1, 78, 2, "Idle")), 16, pb(1, 77, 2, body), 6, 77));
        // Appending encoded fields is the same as adding them to this top-level message, so
        // callers can supply more tombstone fields here.
        out.writeBytes(extra);
        return out.toByteArray();
    }

    private void exit(String process, int reason, int status, long time, byte[] trace) {
        // A null trace gives an exit with no trace stream, which the ANR and low-memory cases use.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason).setStatus(status)
                        .setTimestamp(time).setTraceInputStream(trace == null ? null : new ByteArrayInputStream(trace)).build());
    }

    private LauncherActivity launch() throws Exception {
        LauncherActivity a = LauncherTesting.start().get();
        // Reports are written on a thread named CrashReports; joining every live thread of that
        // name makes the banner state final before the test looks at it. A thread that has already
        // ended is not listed, so nothing waits in that case.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("CrashReports")) {
                t.join();
            }
        }
        LauncherTesting.settle();
        return a;
    }

    private String[] reports(String suffix) {
        // Only files named crash-…suffix count, so text reports and .tombstone.pb copies are
        // counted apart. Names embed a yyyyMMdd-HHmmss time, so sorting by name puts the oldest
        // first.
        String[] names = dir.list((d, n) -> n.startsWith("crash-") && n.endsWith(suffix));
        Arrays.sort(names);
        return names;
    }

    private String newestReport() {
        String[] names = reports(".txt");
        return LauncherSettings.readTextFile(new File(dir, names[names.length - 1]));
    }

    private static void openGameTab(LauncherActivity a) {
        LauncherTesting.click(a, "Settings");
        LauncherTesting.click(a, "Game");
    }

    private static Intent shared(LauncherActivity a) {
        // Sharing goes through a chooser, and the real send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void crashReportIsShownSharedAndStaysDismissed() throws Exception {
        // libc abort sits above a frame in libgame.so, and the banner is expected to name
        // libgame.so with build id b2 rather than libc.
        exit(game, REASON_CRASH_NATIVE, 11, now - 60_000, tombstone(pb(2, "SIGSEGV", 4, "SEGV_MAPERR"),
                new byte[0], "/system/lib64/libc.so", "abort", "/data/app/libgame.so", "render"));
        LauncherActivity a = launch();
        assertEquals(View.VISIBLE, a.crashBanner.getVisibility());
        String text = a.crashText.getText().toString();
        assertTrue(text.startsWith("SIGSEGV (SEGV_MAPERR) in libgame.so (b2)\n"));
        assertTrue(text.contains("files/crash_reports/" + reports(".txt")[0]));
        LauncherTesting.click(a, "Share report");
        assertEquals(newestReport(), shared(a).getStringExtra(Intent.EXTRA_TEXT));
        View dismiss = a.getWindow().getDecorView().findViewWithTag("Dismiss");
        // Checks that Dismiss has been laid out with a real width, not just attached.
        assertTrue(dismiss.isShown() && dismiss.getWidth() > 0);
        LauncherTesting.click(a, "Dismiss");
        assertEquals(View.GONE, a.crashBanner.getVisibility());
        // A fresh launch keeps the banner hidden, so the dismissal is remembered across activity
        // instances.
        assertEquals(View.GONE, launch().crashBanner.getVisibility());
    }

    @Test
    public void shareLogsSendsBootLogTailAndSelectedDriver() throws Exception {
        Files.writeString(new File(files, "gta4_boot.log").toPath(), "boot\nrenderer ready: last line\n");
        LauncherActivity a = launch();
        openGameTab(a);
        ((RadioButton) a.driverGroup.getChildAt(1)).performClick();
        LauncherTesting.click(a, "Share logs");
        String text = shared(a).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Selected Driver: turnip\n"));
        assertTrue(text.contains("renderer ready: last line"));
    }

    @Test
    public void savesShowsTheFolderAndCopiesIt() throws Exception {
        LauncherActivity a = launch();
        openGameTab(a);
        LauncherTesting.click(a, "Saves");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String folder = new File(files, "BrinoNex/save").getCanonicalPath();
        assertEquals("Game saves are kept in\n" + folder, shadowOf(dialog).getMessage().toString());
        // The positive button copies the folder path; settle lets the clipboard write finish
        // before it is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LauncherTesting.settle();
        ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Save folder", clip.getDescription().getLabel());
        assertEquals(folder, clip.getItemAt(0).getText());
    }

    @Test
    public void artworkShowsItsDialogAndSupportOpensTheLink() throws Exception {
        LauncherActivity a = launch();
        openGameTab(a);
        LauncherTesting.click(a, "Artwork and licenses");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        LauncherTesting.click(a, "Support");
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://"));
    }

    @Test
    public void noAppToShareOrOpenIsReported() throws Exception {
        // An ANR without a trace still brings up the banner and with it the Share report button.
        exit(game, REASON_ANR, 0, now - 1000, null);
        LauncherActivity a = launch();
        // With checkActivities on, starting an activity that nothing resolves throws, so each
        // button must show its own failure toast.
        shadowOf(a.getApplication()).checkActivities(true);
        LauncherTesting.click(a, "Share report");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No app to share with."));
        openGameTab(a);
        LauncherTesting.click(a, "Share logs");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open sharing."));
        LauncherTesting.click(a, "Support");
        assertEquals("Could not open the support link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeReportDecodesTheTombstone() throws Exception {
        // One main-buffer entry at priority 6; the report must print it as E with buffer and tag,
        // and drop the trailing space and newline.
        byte[] log = pb(1, "main", 2, pb(1, "12:00:00", 4, 6, 5, "Game", 6, "out of memory \n"));
        // Signal 6 has no name here and a fault address of 0x10. The expected summary names
        // libphysics.so (b6), the frame after [vdso], rather than libc or libgame.so.
        exit(game, REASON_CRASH_NATIVE, 6, now - 1000, tombstone(pb(1, 6, 8, 1, 9, 0x10),
                pb(3, "rev", 7, 1000, 14, "Fatal for signal 6", 18, log), "/system/lib64/libc.so", "abort",
                "/data/app/libgame.so", "onSignal", "[vdso]", "__kernel_rt_sigreturn", "/data/app/libphysics.so", "step"));
        LauncherSettings.writeCrashReports(app, files, prefs);
        String report = newestReport();
        assertTrue(report.contains("summary: SIGABRT in libphysics.so (b6)\n"));
        assertTrue(report.contains("signal: signal 6, fault address 0x10\n"));
        assertTrue(report.contains("thread: GameThread (tid 77)\nabi: arm64\n"));
        assertTrue(report.contains("  #03 pc 00001006  libphysics.so (b6+6) [step]\n"));
        assertTrue(report.contains("12:00:00 E main/Game: out of memory\n"));
    }

    @Test
    public void brokenProtobufIsRejectedAndReported() throws Exception {
        Class<IllegalStateException> bad = IllegalStateException.class;
        // assertThrows fails if nothing is thrown or if any other exception type escapes, so every
        // malformed buffer must end in IllegalStateException.
        assertThrows(bad, () -> new GpuProfile(1, new byte[] {(byte) 0x80}).readVarint());
        assertThrows(bad, () -> new GpuProfile(2, new byte[] {5, 1}).readBytes());
        assertThrows(bad, () -> new GpuProfile(4, new byte[4]).skipField(1));
        assertThrows(bad, () -> new GpuProfile(4, new byte[4]).skipField(3));
        // A native crash whose trace cannot be decoded still yields a report, with a generic
        // summary and a note instead of tombstone details.
        exit(game, REASON_CRASH_NATIVE, 11, now - 1000, new byte[] {0x08, 0x01, 0x52, 0x09});
        LauncherSettings.writeCrashReports(app, files, prefs);
        String report = newestReport();
        assertTrue(report.contains("summary: native crash\n"));
        assertTrue(report.contains("Binary trace could not be decoded"));
    }

    @Test
    public void onlyNewAbnormalGameExitsCountAndTenAreKept() throws Exception {
        // Exits run back from now - 1000 in 2 s steps: one from the launcher's own process, then
        // game exits by signal 9, a clean self exit, a user request and a self exit with status 1.
        // Only the last is expected to yield a report.
        exit(app.getPackageName(), REASON_CRASH_NATIVE, 11, now - 1000, null);
        exit(game, REASON_SIGNALED, 9, now - 3000, null);
        exit(game, REASON_EXIT_SELF, 0, now - 5000, null);
        exit(game, REASON_USER_REQUESTED, 0, now - 7000, null);
        exit(game, REASON_EXIT_SELF, 1, now - 9000, null);
        LauncherSettings.writeCrashReports(app, files, prefs);
        assertEquals(1, reports(".txt").length);
        assertTrue(newestReport().contains("summary: the game exited with an error (status 1)\n"));
        // seen_until moves to the newest exit, now - 1000, even though that exit came from the
        // launcher process and wrote nothing.
        assertEquals(now - 1000, prefs.getLong("seen_until", 0));
        new File(dir, reports(".txt")[0]).delete();
        // A second pass over the same exits writes nothing even with the folder empty, because
        // none of them is newer than seen_until.
        LauncherSettings.writeCrashReports(app, files, prefs);
        assertEquals(0, reports(".txt").length);
        for (int i = 0; i < 12; i++) {
            // Twelve exits at now, now + 2000, … now + 22000, each with a trace, so a tombstone
            // copy is saved next to each text report.
            exit(game, REASON_SIGNALED, 11, now + i * 2000, new byte[] {0x08, 0x01});
        }
        LauncherSettings.writeCrashReports(app, files, prefs);
        // Ten of each kind are kept. The two oldest, at now and now + 2000, are dropped, which
        // leaves now + 4000 as the oldest name.
        assertEquals(10, reports(".txt").length);
        assertEquals(10, reports(".tombstone.pb").length);
        assertEquals("crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(now + 4000) + ".txt", reports(".txt")[0]);
    }

    @Test
    public void dismissedReportStaysHiddenUntilANewerOneComes() throws Exception {
        exit(game, REASON_LOW_MEMORY, 0, now - 60_000, null);
        LauncherTesting.click(launch(), "Dismiss");
        // An exit newer than the dismissed one must bring the banner back, now with the ANR
        // summary.
        exit(game, REASON_ANR, 0, now - 1000, null);
        LauncherActivity a = launch();
        assertEquals(View.VISIBLE, a.crashBanner.getVisibility());
        assertTrue(a.crashText.getText().toString().startsWith("not responding (ANR)\n"));
    }
}
