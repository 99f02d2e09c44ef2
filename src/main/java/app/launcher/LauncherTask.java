/*
 * Runs one launcher step chosen by kind, and several kinds hand off to others. Kind 2 starts a
 * thread that runs the default stop-logging branch. Kind 3 waits out the old game process and then
 * posts kind 4 to launcher.handler, which starts the game activity. Kind 5 picks the last crash
 * report by name and posts a DriverImportTask with it.
 */
package app.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.brinonex.LauncherActivity;
import com.brinonex.LibertyActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

// Launcher steps run on worker threads or posted to the UI thread, selected by kind.
public final class LauncherTask implements Runnable {
    public final int kind;
    public final LauncherActivity launcher;
    public LauncherTask(LauncherActivity launcher, int kind) {
        this.kind = kind;
        this.launcher = launcher;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0:
                launcher.updateStatus();
                return;
            case 1:
                launcher.refreshViews();
                return;
            case 2:
                // Kind 6 has no case of its own, so the new thread runs the default branch.
                new Thread(new LauncherTask(launcher, 6), "DebugLogStop").start();
                return;
            case 3:
                // Wait for a previous game process to go away, killing it if needed.
                ActivityManager am = (ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    String name = launcher.getPackageName() + ":game";
                    // Polls up to 40 times with 50 ms sleeps, about two seconds in all, killing
                    // every process with the ":game" name on each pass until none is listed.
                    for (int i = 0; i < 40; ++i) {
                        boolean found = false;
                        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                        if (procs != null) {
                            for (ActivityManager.RunningAppProcessInfo p : procs) {
                                if (name.equals(p.processName)) {
                                    found = true;
                                    Process.killProcess(p.pid);
                                }
                            }
                        }
                        // With no old process listed, the loop ends on the first pass without
                        // sleeping.
                        if (!found) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait early, but the launch still goes ahead
                            // below.
                            break;
                        }
                        // Reached only when the process is still present after the last pass; the
                        // launch still proceeds.
                        if (i == 39) {
                            Log.w("LibertyLauncher", "the previous game process did not exit in time");
                        }
                    }
                }
                LauncherSettings.killStaleLogcat(launcher.dataDir);
                // The activity work runs via the handler, not on this thread.
                launcher.handler.post(new LauncherTask(launcher, 4));
                return;
            case 4:
                launcher.setBusy(false);
                // The debug log starts before the game activity is launched.
                launcher.startDebugLog();
                Intent intent = new Intent(launcher, LibertyActivity.class);
                intent.putExtra("perf_sustained",
                        launcher.getSharedPreferences("performance_test", Context.MODE_PRIVATE)
                                .getBoolean("sustained_performance", false));
                launcher.startActivity(intent);
                return;
            case 5:
                File reportRoot = launcher.dataDir;
                SharedPreferences crashPrefs = launcher.getSharedPreferences("crash_reports", Context.MODE_PRIVATE);
                // Exit-reason reports are written only on API 30 and later; a failure is logged,
                // and the scan of existing files still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        LauncherSettings.writeCrashReports(launcher, reportRoot, crashPrefs);
                    } catch (Exception e) {
                        Log.w("LibertyCrash", "reading exit reasons failed", e);
                    }
                }
                File[] reports = new File(reportRoot, "crash_reports")
                        .listFiles(new LogNameFilter(0));
                CrashReport newest = null;
                if (reports != null && reports.length != 0) {
                    // File sorts by path name, so the chosen report is the last in name order, not
                    // the most recently modified.
                    Arrays.sort(reports);
                    File report = reports[reports.length - 1];
                    // A report whose name equals the stored "dismissed" value is not shown again.
                    if (!report.getName().equals(crashPrefs.getString("dismissed", ""))) {
                        String body = LauncherSettings.readTextFile(report);
                        String summary = body;
                        int line = body.indexOf("summary: ");
                        if (line >= 0) {
                            int end = body.indexOf('\n', line);
                            if (end < 0) {
                                end = body.length();
                            }
                            // Takes the text after "summary: " (9 characters) up to the line end,
                            // so "summary: SIGSEGV in main\n" gives "SIGSEGV in main". Without
                            // that marker, the whole body serves as the summary.
                            summary = body.substring(line + 9, end);
                        }
                        newest = new CrashReport(report, summary, body);
                    }
                }
                // newest is null when there are no reports or the last one was dismissed, and it
                // is posted in either case.
                launcher.handler.post(new DriverImportTask(launcher, newest, 1));
                return;
            default:
                // When stopDebugLog returns false, a stale logcat process is killed instead.
                if (!launcher.stopDebugLog()) {
                    LauncherSettings.killStaleLogcat(launcher.dataDir);
                }
                return;
        }
    }
}
