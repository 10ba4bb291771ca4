/*
 * Opens SystemSettingActivity under Robolectric and checks its three panes, then the app's crash
 * handler and file log. Device counters come from persist.sys.scan properties, which counters sets
 * before the activity opens. imageFile writes the cleanup pane's images into the app's image
 * folder. The About tests advance the main looper's clock by hand because the five-tap unlock
 * depends on when the taps land. The crash tests restart the app, block System.exit with a
 * SecurityManager, and then read the toast and log file the handler leaves.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.paperscan.utils.DateUtils;
import com.velvotro.paperscan.utils.FileUtils;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.NetWorkUtil;
import com.velvotro.paperscan.view.MainActivity;
import com.velvotro.paperscan.view.activity.SystemSettingActivity;
import com.velvotro.paperscan.view.fragment.FileCleanupFragment;
import com.velvotro.paperscan.view.fragment.UsageStatisticsFragment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** System settings: menu, usage statistics, file cleanup, about; crash handler and file log. */
public class SettingsTest extends AppTestBase {

    /**
     * Builds the activity through its full lifecycle and runs queued work for 100 ms so the
     * default pane is in place.
     */
    private static SystemSettingActivity open() {
        SystemSettingActivity a = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        run(100);
        return a;
    }

    /**
     * Clicks the menu row at position through the ListView, as a tap would, then gives the pane
     * switch 100 ms to run.
     */
    private static void pick(SystemSettingActivity a, int position) {
        ListView menu = a.findViewById(R.id.leftListView);
        menu.performItemClick(menu.getChildAt(position), position, 0);
        run(100);
    }

    /** The About pane, with the clock past the first 3 s (a device is up for longer than that). */
    private static SystemSettingActivity about() {
        SystemSettingActivity a = open();
        pick(a, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each menu row has a divider view that the tests expect to be visible only on the selected
     * row.
     */
    private static int divider(SystemSettingActivity a, int position) {
        ListView menu = a.findViewById(R.id.leftListView);
        return menu.getChildAt(position).findViewById(R.id.dividerView).getVisibility();
    }

    /**
     * Takes alternating key and value pairs and adds the persist.sys.scan. prefix to each key.
     */
    private static void counters(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            ShadowSystemProperties.override("persist.sys.scan." + keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * Writes a zero-filled file of size bytes into the app's image folder, creating the folder
     * first.
     */
    private static File imageFile(String name, int size) throws Exception {
        File dir = new File(FileUtils.getImageFileDir(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), new byte[size]).toFile();
    }

    @Test
    public void menuShowsThePickedPane() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings screen is reached from MainActivity's button, and the started intent is
        // then used to build it.
        main.findViewById(R.id.ll_system_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SystemSettingActivity a = Robolectric.buildActivity(SystemSettingActivity.class, intent).setup().get();
        run(100);
        ListView menu = a.findViewById(R.id.leftListView);
        assertEquals(3, menu.getChildCount());
        String[] titles = {"使用统计", "文件清理", "关于"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) menu.getChildAt(i).findViewById(R.id.titleTv)).getText());
            // At start only the first row shows its divider, matching the usage pane being open.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, divider(a, i));
        }
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.ll_container) instanceof UsageStatisticsFragment);

        pick(a, 1);
        assertEquals(View.GONE, divider(a, 0));
        assertEquals(View.VISIBLE, divider(a, 1));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.ll_container) instanceof FileCleanupFragment);

        // The return button finishes the activity.
        a.findViewById(R.id.returnBtn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void statisticsShowTheDeviceCounters() {
        // The scan count is page plus total_page, 40 + 60 = 100; the rates divide by cuo: 3/400 =
        // 0.75%, 2/400 = 0.5%, 1/400 = 0.25%.
        counters("page", "40", "total_page", "60", "cuo", "400", "jam_in", "3", "jam_out", "2", "double", "1");
        SystemSettingActivity a = open();
        assertEquals("100", text(a, R.id.scan_count));
        assertEquals("400", text(a, R.id.cuo_count));
        assertEquals("3", text(a, R.id.cuofail_count));
        assertEquals("2", text(a, R.id.jamOut_count));
        assertEquals("1", text(a, R.id.doubleNum_count));
        assertEquals("0.75%", text(a, R.id.jamin));
        assertEquals("0.5%", text(a, R.id.jamout));
        assertEquals("0.25%", text(a, R.id.doubl));
    }

    @Test
    public void largeCountsAndNoPicks() {
        // Counts from 10000 up are shown in units of w: 12345 as 1.23w and 10000 as 1.0w, while
        // 9999 is shown unchanged; with cuo at 0, every rate shows the same fallback text.
        counters("page", "9999", "total_page", "0", "cuo", "0", "jam_in", "12345", "jam_out", "10000", "double", "0");
        SystemSettingActivity a = open();
        assertEquals("9999", text(a, R.id.scan_count));
        assertEquals("1.23w", text(a, R.id.cuofail_count));
        assertEquals("1.0w", text(a, R.id.jamOut_count));
        assertEquals("未知", text(a, R.id.jamin));
        assertEquals("未知", text(a, R.id.jamout));
        assertEquals("未知", text(a, R.id.doubl));
    }

    @Test
    public void cleanupDeletesTheImages() throws Exception {
        File one = imageFile("1.jpg", 1024);
        File two = imageFile("2.jpg", 2048);
        SystemSettingActivity a = open();
        pick(a, 1);
        // 1024 + 2048 = 3072 bytes, shown as 3.0 with the unit K.
        assertEquals("3.0", text(a, R.id.sizeTv));
        assertEquals("K", text(a, R.id.sizeUnitTv));
        View clean = a.findViewById(R.id.fileClean);
        assertTrue(clean.isEnabled());

        clean.performClick();
        // The dialog shows its in-progress text at the tap and its done text after 300 ms.
        assertEquals("清理中...", text(a, R.id.dialogTv));
        run(300);
        assertEquals("清理完成", text(a, R.id.dialogTv));
        assertEquals("0", text(a, R.id.sizeTv));
        assertEquals("B", text(a, R.id.sizeUnitTv));
        assertFalse(one.exists() || two.exists());
        // With nothing left to delete, the button is disabled.
        assertFalse(clean.isEnabled());
        // The dialog hides itself after a further 1200 ms.
        run(1200);
        assertEquals(View.GONE, a.findViewById(R.id.dialogLl).getVisibility());
    }

    @Test
    public void cleanupWithNothingToDelete() throws Exception {
        File one = imageFile("1.jpg", 100);
        SystemSettingActivity a = open();
        pick(a, 1);
        // The folder empties before the tap: only the toast, no dialog.
        assertTrue(one.delete());
        a.findViewById(R.id.fileClean).performClick();
        run(100);
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.dialogLl).getVisibility());
        // A pane opened on an empty folder has the button disabled.
        pick(a, 0);
        pick(a, 1);
        assertFalse(a.findViewById(R.id.fileClean).isEnabled());
    }

    @Test
    public void aboutShowsVersionsAndFiveTapsOpenFactoryTest() {
        SystemSettingActivity a = about();
        assertEquals(Build.VERSION.RELEASE, text(a, R.id.tv_version));
        assertEquals("1.0.0", text(a, R.id.tv_softVersion));
        assertEquals("DS100-V1.4.2-20240315", text(a, R.id.tv_firmwareVersion));
        // Compared against NetWorkUtil.getIPAddress(true) directly, so the test holds on any host
        // address.
        assertEquals(NetWorkUtil.getIPAddress(true), text(a, R.id.tv_ip));

        View version = a.findViewById(R.id.versionLl);
        // Four taps are not enough, so no toast appears yet.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        version.performClick();
        assertEquals("即将进入“一体机主板出厂检测”", ShadowToast.getTextOfLatestToast());
        // The fifth tap disables the row, and the link starts only after a delay, checked here
        // after 1600 ms.
        assertFalse(version.isEnabled());
        run(1600);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("huago://factory_test", link.getDataString());
    }

    @Test
    public void fiveTapsMustFallWithinThreeSeconds() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, and the test expects the app to show a failure toast for it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SystemSettingActivity a = about();
        View version = a.findViewById(R.id.versionLl);
        // Taps 800 ms apart put four gaps, 3200 ms, between the first and fifth tap, more than the
        // 3 s window, so nothing triggers.
        for (int i = 0; i < 5; i++) {
            version.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(version.isEnabled());

        // 3100 ms of idle time clears the window before five quick taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        run(1600);
        // Nothing here handles the factory-test link.
        assertEquals("跳转失败，请确保已安装“一体机主板出厂检测”", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Throws on a thread of its own in a newly started app (whose crash handler is the only one)
     * while System.exit is refused; returns the exit statuses asked for.
     */
    private List<Integer> crash(Throwable error, String tip) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        restartApp();
        List<Integer> exits = new CopyOnWriteArrayList<>();
        // Grants every permission, so the manager can still be removed later, but turns
        // System.exit into a recorded status and a SecurityException that stops the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Rethrows the throwable as its own unchecked type, so the uncaught handler receives
            // the original error.
            Thread thread = new Thread(() -> {
                if (error instanceof Error) throw (Error) error;
                throw (RuntimeException) error;
            });
            thread.start();
            // Uncaught handlers run on the dying thread, so join returns only after the handler
            // has finished.
            thread.join();
        } finally {
            // Removed in finally so a failed crash run cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
        // Polls up to 100 × 20 ms = 2 s for the tip toast.
        for (int i = 0; i < 100 && !tip.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
        }
        return exits;
    }

    @Test
    public void crashIsLoggedAndEndsTheProcess() throws Exception {
        List<Integer> exits = crash(new IllegalStateException("boom"), "很抱歉，程序出现异常，即将退出。");
        assertEquals("很抱歉，程序出现异常，即将退出。", ShadowToast.getTextOfLatestToast());
        // The handler is expected both to kill its own process and to ask to exit with status 1.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(exits.contains(1));

        LogUtils.info("Tag", "an info");
        LogUtils.debug("Tag", "a debug");
        // Log files are named by today's date followed by log.txt and kept in the log folder,
        // which lies under the public Pictures folder.
        File log = new File(FileUtils.getLogFileDir(RuntimeEnvironment.getApplication()),
                DateUtils.date2String(new Date(), "yyyy-MM-dd") + "log.txt");
        assertTrue(log.getPath().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        String lines = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Each entry has a level and tag header followed by the message on a tab-indented line.
        assertTrue(lines, lines.contains("error--CrashHandler---") && lines.contains("\tboom\n"));
        assertTrue(lines, lines.contains("info---Tag---") && lines.contains("\tan info\n"));
        // Debug entries are written only in debug builds.
        assertEquals(BuildConfig.DEBUG, lines.contains("debug---Tag---"));
    }

    @Test
    public void outOfMemoryHasItsOwnTip() throws Exception {
        // An OutOfMemoryError gets a different tip than other throwables.
        crash(new OutOfMemoryError("full"), "很抱歉，程序内存溢出崩溃，即将退出。");
        assertEquals("很抱歉，程序内存溢出崩溃，即将退出。", ShadowToast.getTextOfLatestToast());
    }
}
