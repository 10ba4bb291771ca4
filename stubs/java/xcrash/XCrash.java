// Stand-in for xCrash's XCrash entry class (the served xcrash lacks the members the SDK calls): records
// the app's id and version and installs a Java crash handler that writes a "*.java.xcrash" tombstone
// into <filesDir>/tombstones (where LogcatManager collects them), then hands the crash on.
package xcrash;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class XCrash {

    private static final String TAG = "xcrash";
    static final String TOMBSTONE_PREFIX = "tombstone_";
    static final String JAVA_SUFFIX = ".java.xcrash";

    private static volatile boolean handlerInstalled;
    private static volatile String appId;
    private static volatile String appVersion;
    private static volatile String logDir;
    private static volatile String processName;
    private static volatile long startTime;

    private XCrash() {
    }

    /**
     * Initialises crash capture for the app of the given context: reads its package name and
     * version name, sets the tombstone folder to {@code <filesDir>/tombstones} and, on the first
     * call, installs a default uncaught-exception handler that chains to the one it replaces.
     * Later calls refresh the app details and folder only. Returns 0 on success, -1 on failure.
     */
    public static synchronized int init(Context ctx) {
        if (ctx == null) {
            return -1;
        }
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        appId = app.getPackageName();
        appVersion = readVersionName(app);
        processName = readProcessName(app);
        startTime = System.currentTimeMillis();
        File dir = new File(app.getFilesDir(), "tombstones");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create tombstone folder " + dir);
        }
        logDir = dir.getAbsolutePath();
        if (!handlerInstalled) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        writeJavaTombstone(t, e);
                    } catch (Throwable ignored) {
                        // never let the crash record hide the crash itself
                    }
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
            handlerInstalled = true;
        }
        return 0;
    }

    /** The package name given at init, or null before init. */
    public static String getAppId() {
        return appId;
    }

    /** The app's version name read at init ("unknown" when it has none), or null before init. */
    public static String getAppVersion() {
        return appVersion;
    }

    static String getLogDir() {
        return logDir;
    }

    private static String readVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (pi != null && pi.versionName != null && !pi.versionName.isEmpty()) {
                return pi.versionName;
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read version name: " + e);
        }
        return "unknown";
    }

    private static String readProcessName(Context ctx) {
        String name = null;
        try {
            name = Application.getProcessName();
        } catch (Throwable ignored) {
            // not available on this platform level
        }
        return name == null || name.isEmpty() ? ctx.getPackageName() : name;
    }

    /** Writes one Java crash record; returns the file or null when there is no folder. */
    static File writeJavaTombstone(Thread thread, Throwable error) throws Exception {
        String dir = logDir;
        if (dir == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        String stamp = Util.time2Date(now, "yyyyMMddHHmmssSSS");
        String proc = processName == null ? "" : processName.replace('/', '_').replace(':', '_');
        File file = new File(dir, TOMBSTONE_PREFIX + stamp + "_" + appVersion + "__" + proc + JAVA_SUFFIX);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }

        StringWriter stack = new StringWriter();
        error.printStackTrace(new PrintWriter(stack));

        StringBuilder sb = new StringBuilder();
        sb.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");
        sb.append("Tombstone maker: 'xcrash stand-in'\n");
        sb.append("Crash type: 'java'\n");
        sb.append("Start time: '").append(Util.time2Date(startTime, null)).append("'\n");
        sb.append("Crash time: '").append(Util.time2Date(now, null)).append("'\n");
        sb.append("App ID: '").append(appId).append("'\n");
        sb.append("App version: '").append(appVersion).append("'\n");
        sb.append("API level: '").append(Build.VERSION.SDK_INT).append("'\n");
        sb.append("OS version: '").append(Build.VERSION.RELEASE).append("'\n");
        sb.append("Manufacturer: '").append(Build.MANUFACTURER).append("'\n");
        sb.append("Brand: '").append(Build.BRAND).append("'\n");
        sb.append("Model: '").append(Util.getMobileModel()).append("'\n");
        sb.append("Partner: '").append(Util.getPartner()).append("'\n");
        sb.append("Build fingerprint: '").append(Build.FINGERPRINT).append("'\n");
        sb.append("pid: ").append(android.os.Process.myPid())
                .append(", tid: ").append(thread == null ? -1 : thread.getId())
                .append(", name: ").append(thread == null ? "" : thread.getName())
                .append("  >>> ").append(processName).append(" <<<\n");
        sb.append("\njava stacktrace:\n").append(stack).append('\n');
        sb.append(Util.getLogcat(200, 50, 50));

        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        }
        return file;
    }
}
