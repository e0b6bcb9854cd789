/*
 * Keeps a private crash file and turns it, plus system data, into a text report. install() puts a
 * handler in front of the thread default; on each uncaught exception save() rereads the file,
 * appends a stamped stack trace and rewrites it trimmed to its newest part. collect() reads the
 * same file, adds exit records and a logcat dump, and cuts the total to a fixed size; clearSaved()
 * deletes the file. install() has to run before a crash for anything to be saved.
 */
package com.io.iousd.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Crash capture with two tiers:
//
// 1. Every uncaught java exception is appended to a small local file (a tail
//    capped at 48 KB).
// 2. On request, collect() builds a report: the crash file, Android's exit
//    reasons for the app (API 30+), and a capped logcat tail.
public final class CrashLog {

    private static final String FILE = "crash_log.txt";
    /**
     * Counted in Java chars, not bytes, so text with non-ASCII characters can take more bytes on
     * disk.
     */
    private static final int MAX_FILE_CHARS = 48 * 1024;
    private static final int MAX_REPORT_CHARS = 120 * 1024;
    /**
     * logcat is asked for this many lines, and firstLines() reads up to 20 more.
     */
    private static final int LOGCAT_LINES = 400;

    private CrashLog() {}

    // Chain in front of the previous default handler, which still runs afterwards.
    public static void install(Context context) {
        // Only the application context goes into the handler, which lives as long as the process.
        Context app = context.getApplicationContext();
        // Calling install() twice chains the handler to itself, and every crash would then be
        // saved twice.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                save(app, t, e);
            } catch (Throwable ignored) {
                // capturing the crash must never create a new one
            }
            // Runs after save so the entry is on disk before the previous handler, which on
            // Android normally ends the process.
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    private static void save(Context context, Thread t, Throwable e) throws Exception {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String entry = "=== " + now() + " · v" + versionName(context)
                + " · thread " + t.getName() + "\n" + sw + "\n";
        File file = new File(context.getFilesDir(), FILE);
        String current = file.exists() ? read(file) : "";
        current += entry;
        // Keeps the newest chars: with 47,000 chars stored and a 3,000-char entry, the 50,000
        // chars exceed 49,152, so the first 848 are dropped, which can leave a partial entry at
        // the top.
        if (current.length() > MAX_FILE_CHARS) {
            current = current.substring(current.length() - MAX_FILE_CHARS);
        }
        // Not opened in append mode: current already holds the kept old text, so the file is
        // replaced whole.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(current.getBytes(StandardCharsets.UTF_8));
        }
    }

    // Builds the diagnostic report text.
    public static String collect(Context context) {
        Context app = context.getApplicationContext();
        StringBuilder sb = new StringBuilder();
        sb.append("App ").append(versionName(app))
                .append(" · Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")")
                .append(" · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" · ").append(now()).append("\n\n");

        sb.append("##### Crashes saved by the app\n");
        try {
            File file = new File(app.getFilesDir(), FILE);
            sb.append(file.exists() ? read(file) : "(none)\n");
        } catch (Exception e) {
            sb.append("(unreadable: ").append(e).append(")\n");
        }

        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30, so older
        // devices get no exits section.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sb.append("\n##### Recent exits (Android)\n");
            appendExits(app, sb);
        }

        sb.append("\n##### Recent log\n");
        appendLogcat(sb);

        String report = sb.toString();
        // Cut from the end, so the logcat tail is lost first; a 130,000-char report keeps its
        // first 122,880 chars plus the marker.
        if (report.length() > MAX_REPORT_CHARS) {
            report = report.substring(0, MAX_REPORT_CHARS) + "\n…(cut)";
        }
        return report;
    }

    public static void clearSaved(Context context) {
        new File(context.getApplicationContext().getFilesDir(), FILE).delete();
    }

    private static void appendExits(Context context, StringBuilder sb) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means this app's own package and pid 0 means any process, returning
            // at most the 8 newest records.
            List<ApplicationExitInfo> exits = am == null ? null
                    : am.getHistoricalProcessExitReasons(null, 0, 8);
            if (exits == null || exits.isEmpty()) {
                sb.append("(none)\n");
                return;
            }
            for (ApplicationExitInfo info : exits) {
                int reason = info.getReason();
                // Only these reasons are printed; if every record has another reason, such as a
                // user request, the section stays empty without "(none)".
                if (reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                        && reason != ApplicationExitInfo.REASON_ANR
                        && reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                        && reason != ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) {
                    continue;
                }
                sb.append("=== ").append(format(info.getTimestamp()))
                        .append(" · ").append(reasonName(reason));
                if (info.getDescription() != null) {
                    sb.append(" · ").append(info.getDescription());
                }
                sb.append('\n');
                // an ANR exit carries a trace dump; include its first lines.
                if (reason == ApplicationExitInfo.REASON_ANR) {
                    // A failed trace read is ignored so the remaining exits still print.
                    try (InputStream trace = info.getTraceInputStream()) {
                        if (trace != null) sb.append(firstLines(trace, 80));
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            sb.append("(unavailable: ").append(e).append(")\n");
        }
    }

    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE CRASH";
            case ApplicationExitInfo.REASON_ANR: return "NOT RESPONDING (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INIT FAILURE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE RESOURCES";
            default: return "REASON " + reason;
        }
    }

    private static void appendLogcat(StringBuilder sb) {
        Process process = null;
        try {
            // -d dumps the buffer and exits instead of following it, -t keeps only the newest
            // lines, and stderr is merged so a logcat error shows up in the report.
            process = new ProcessBuilder("logcat", "-d", "-v", "time",
                    "-t", String.valueOf(LOGCAT_LINES)).redirectErrorStream(true).start();
            sb.append(firstLines(process.getInputStream(), LOGCAT_LINES + 20));
        } catch (Exception e) {
            sb.append("(unavailable: ").append(e).append(")\n");
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Doesn't close the stream; callers do, through try-with-resources or by destroying the
     * process.
     */
    private static String firstLines(InputStream in, int max) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        // i < max is tested before readLine(), so no line past the limit is consumed.
        for (int i = 0; i < max && (line = reader.readLine()) != null; i++) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static String read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two reads still decodes intact.
            return out.toString("UTF-8");
        }
    }

    private static String versionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Returns "?" when the package lookup throws; a null versionName prints as "null".
            return "?";
        }
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    private static String format(long epochMs) {
        // A new SimpleDateFormat per call, since the class isn't thread-safe and the handler can
        // run on any thread; the English locale keeps ASCII digits, and the time is in the
        // device's zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(epochMs));
    }
}
