// Stand-in for xCrash's Util helper (the served xcrash lacks these public members): captures this
// process's logcat, saves a Bitmap to a file, reads device model and partner, formats times.
package xcrash;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class Util {

    private static final String TAG = "xcrash";
    private static final String DEFAULT_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final long LOGCAT_TIMEOUT_SECONDS = 10;

    /** Property holding the device model (as FirmwareManager reads it). */
    static final String PROP_MODEL = "ro.product.model";
    /** Property holding the partner (customer) name of the device (as FirmwareManager reads it). */
    static final String PROP_PARTNER = "ro.product.partner";

    private Util() {
    }

    /**
     * The tail of this process's log from the main, system and events buffers (the given number of
     * lines from each; a buffer with 0 lines is skipped), read with the {@code logcat} command in
     * threadtime format. Each buffer gets a header line; when the command is missing or fails, the
     * header says so and the section is empty.
     */
    public static String getLogcat(int logcatMainLines, int logcatSystemLines, int logcatEventsLines) {
        int pid = android.os.Process.myPid();
        StringBuilder sb = new StringBuilder("logcat:\n");
        appendBuffer(sb, "main", logcatMainLines, pid);
        appendBuffer(sb, "system", logcatSystemLines, pid);
        appendBuffer(sb, "events", logcatEventsLines, pid);
        sb.append('\n');
        return sb.toString();
    }

    private static void appendBuffer(StringBuilder sb, String buffer, int lines, int pid) {
        if (lines <= 0) {
            return;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add("logcat");
        cmd.add("-b");
        cmd.add(buffer);
        cmd.add("-d");
        cmd.add("-v");
        cmd.add("threadtime");
        cmd.add("-t");
        cmd.add(Integer.toString(lines));
        if (pid > 0) {
            cmd.add("--pid");
            cmd.add(Integer.toString(pid));
        }
        cmd.add("*:" + ("main".equals(buffer) ? "D" : "W"));
        String shown = String.join(" ", cmd);

        File out = null;
        try {
            out = File.createTempFile("xcrash_logcat", ".txt");
            Process p = new ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .redirectOutput(out)
                    .start();
            if (!p.waitFor(LOGCAT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                sb.append("--------- log ").append(buffer).append(" not captured: (").append(shown)
                        .append(") did not finish in ").append(LOGCAT_TIMEOUT_SECONDS).append(" s\n");
                return;
            }
            String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            if (p.exitValue() != 0) {
                sb.append("--------- log ").append(buffer).append(" not captured: (").append(shown)
                        .append(") exited with ").append(p.exitValue()).append('\n').append(text);
            } else {
                sb.append("--------- tail end of log ").append(buffer).append(" (").append(shown).append(")\n")
                        .append(text);
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                sb.append('\n');
            }
        } catch (IOException e) {
            sb.append("--------- log ").append(buffer).append(" not captured: no logcat command here (")
                    .append(e.getMessage()).append(")\n");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            sb.append("--------- log ").append(buffer).append(" not captured: interrupted\n");
        } finally {
            if (out != null && !out.delete()) {
                out.deleteOnExit();
            }
        }
    }

    /**
     * Saves the bitmap to the path (parent folders created), as PNG for a ".png" name, WebP for
     * ".webp" and JPEG otherwise. Returns the absolute path written, or null on failure.
     */
    public static String saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return null;
        }
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.w(TAG, "cannot create folder " + parent);
            return null;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (lower.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (lower.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP_LOSSLESS;
        }
        boolean ok;
        try (OutputStream os = new FileOutputStream(file)) {
            ok = bitmap.compress(format, 100, os);
            os.flush();
        } catch (IOException e) {
            Log.w(TAG, "cannot save bitmap to " + path + ": " + e);
            ok = false;
        }
        if (!ok) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    /** The device model: system property ro.product.model, else Build.MODEL. */
    public static String getMobileModel() {
        String model = SystemProperties.get(PROP_MODEL, "");
        if (model == null || model.isEmpty()) {
            model = Build.MODEL;
        }
        return model == null ? "" : model;
    }

    /** The device partner name: system property ro.product.partner ("" when not set). */
    public static String getPartner() {
        String partner = SystemProperties.get(PROP_PARTNER, "");
        return partner == null ? "" : partner;
    }

    /**
     * Formats a time in milliseconds in the default time zone with the pattern
     * (SimpleDateFormat), or "yyyy-MM-dd HH:mm:ss.SSS" when the pattern is null or empty.
     */
    public static String time2Date(long millis, String pattern) {
        String p = pattern == null || pattern.isEmpty() ? DEFAULT_TIME_PATTERN : pattern;
        return new SimpleDateFormat(p, Locale.US).format(new Date(millis));
    }
}
