/*
 * Drives scanning on MainActivity through its buttons, dialogs and broadcasts while the device
 * takes pages from the tray folder. Each test checks the resulting titles, button states, device
 * state names, grid cells and database rows. The helpers wrap the common steps: start builds and
 * settles the activity, and tap waits out the click guard before clicking. The others read views,
 * the device state and the week's batches.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrania.sdk.HGScanManager;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.model.FileUpload;
import com.velvotro.paperscan.model.FileUploadHelper;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.utils.Sp;
import com.velvotro.paperscan.view.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** Scanning on the home page, with the scanner stand-in fed from the tray folder. */
public class ScanTest extends AppTestBase {

    /**
     * Kept so a test can pause and resume the same activity; each start replaces both fields.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /** A new process keeps no click time in the click guard; a new test's clock starts lower. */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // 800 ms lets the device report the tray contents before the test acts.
        run(800);
    }

    /** Taps a view once the click guard's 500 ms have passed. */
    private void tap(int id) {
        // 600 ms is more than the 500 ms in Utils.doubleClick, so back-to-back taps are not
        // dropped as double clicks.
        run(600);
        a.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String title() {
        // Title and count sit in two views; joined, they read as the status text followed by a
        // count such as (3).
        return text(R.id.titleTv) + text(R.id.scanCountTv);
    }

    private boolean enabled(int id) {
        return a.findViewById(id).isEnabled();
    }

    private static String state() {
        // The device's state name, such as StandbyState or ErrorJamState.
        return HGScanManager.getInstance().getState();
    }

    private void emptyTray() {
        // Also removes the cover-open marker file if it is present.
        for (File file : tray.listFiles()) {
            file.delete();
        }
    }

    /** The page number on the grid cell at position. */
    private String cell(int position) {
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // The cell must be laid out: findViewHolderForAdapterPosition returns null otherwise, and
        // this line throws.
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) cell.findViewById(R.id.tv_index)).getText().toString();
    }

    private static List<ScanInfo> batches() {
        // The tests read index 0 as the newest batch.
        return DBManager.getScanInfoDao().getScanListForWeek();
    }

    private static Dialog dialog() {
        // The latest dialog shown in the test, which may already be dismissed, so tests check
        // isShowing.
        return ShadowDialog.getLatestDialog();
    }

    private static void tapInDialog(int id) {
        dialog().findViewById(id).performClick();
    }

    @Test
    public void scanButtonScansTheTrayIntoANewBatch() throws Exception {
        // An older batch numbered 7 already exists, so the new batch must get number 8.
        DBManager.getScanInfoDao().addInfo(new ScanInfo("old", 7, System.currentTimeMillis() - 1000, 1));
        putPages("p1", "p2", "p3");
        start();
        tap(R.id.scanBtn);
        run(600);
        // 600 ms after the tap, all three tray pages are counted.
        assertEquals("扫描中(3)", title());
        // A second press while scanning starts no new batch: a page put in now joins this one.
        tap(R.id.scanBtn);
        putPages("p4");
        run(3000);

        assertEquals("扫描完成(4)", title());
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleteAllBtn).getVisibility());
        assertTrue(enabled(R.id.completeBtn));
        // The grid lists the newest page first: the fourth page at position 0, the first at
        // position 3.
        assertEquals("4", cell(0));
        assertEquals("1", cell(3));
        List<ScanInfo> batches = batches();
        assertEquals(2, batches.size());
        String batchId = batches.get(0).getBatchId();
        assertEquals(8, batches.get(0).getBatchNum());
        List<FileUpload> pages = DBManager.getUploadDao().getFileUploadList(batchId);
        assertEquals(4, pages.size());
        // All four pages are also queued under the batch id in FileUploadHelper's id map.
        assertEquals(4, FileUploadHelper.sFileUploadIdMap.get(batchId).size());
        // Each saved image carries the device dpi as an EXIF rational, so a dpi of 300 is written
        // as 300/1.
        String dpi = HGScanManager.getInstance().getDpi() + "/1";
        for (FileUpload page : pages) {
            ExifInterface exif = new ExifInterface(page.getFilePath());
            assertEquals(dpi, exif.getAttribute(ExifInterface.TAG_X_RESOLUTION));
            assertEquals(dpi, exif.getAttribute(ExifInterface.TAG_Y_RESOLUTION));
        }
    }

    @Test
    public void continueScansTheNewPagesIntoTheSameBatch() throws Exception {
        putPages("p1", "p2", "p3");
        start();
        tap(R.id.scanBtn);
        // 3 s lets the first scan finish before more pages arrive.
        run(3000);
        putPages("p4", "p5");
        // Continue adds to the current batch instead of starting a new one, so the count goes on
        // from 3 to 5 and the week list keeps one batch.
        tap(R.id.continueScanBtn);
        run(3000);

        assertEquals("扫描完成(5)", title());
        assertEquals("5", cell(0));
        assertEquals(1, batches().size());
        assertEquals(5, DBManager.getUploadDao().getFileUploadList(batches().get(0).getBatchId()).size());
    }

    @Test
    public void leftPanelButtonsDriveTheDevice() throws Exception {
        putPages("p1", "p2-jam");
        start();
        tap(R.id.scanBtn);
        run(1000);
        // The page named p2-jam leads the device into ErrorJamState, shown as the error status.
        assertEquals("ErrorJamState", state());
        assertEquals(a.getString(R.string.error), text(R.id.tv_status));

        // Pulling the paper removes the jammed page's file but leaves the error; only clear error
        // returns the device to standby.
        tap(R.id.ll_pull_paper);
        run(300);
        assertFalse(new File(tray, "p2-jam.png").exists());
        assertEquals("ErrorJamState", state());
        tap(R.id.ll_clear_error);
        run(500);
        assertEquals("StandbyState", state());
        assertEquals(a.getString(R.string.standyBy), text(R.id.tv_status));

        // Reset stops a scan that waits for paper.
        putPages("p3");
        tap(R.id.scanBtn);
        run(500);
        assertEquals("ScanningState", state());
        tap(R.id.ll_reset);
        run(300);
        assertEquals("StandbyState", state());
        // Reset ends the scan and leaves the completed title with no count.
        assertEquals("扫描完成", text(R.id.titleTv));
    }

    @Test
    public void doubleSheetDialogPushesThePaperOutAndClearsTheError() throws Exception {
        putPages("p1", "p2-double", "p3");
        start();
        tap(R.id.scanBtn);
        run(1800);
        // The p2-double page stops the scan in ErrorState and brings up the double-sheet dialog.
        assertEquals("ErrorState", state());
        assertTrue(dialog().isShowing());
        assertEquals("检测到双张\n是否退出纸张并清除错误？",
                ((TextView) dialog().findViewById(R.id.tv_dialog_message)).getText().toString());

        // The left button pushes the paper out and clears the error. Continue stays disabled at
        // first and is enabled once the device is back in PaperReadyState, since p3 is still in
        // the tray.
        tapInDialog(R.id.btn_dialog_left);
        run(1000);
        assertFalse(dialog().isShowing());
        assertFalse(new File(tray, "p2-double.png").exists());
        assertFalse(enabled(R.id.continueScanBtn));
        run(4500);
        assertEquals("PaperReadyState", state());
        assertTrue(enabled(R.id.continueScanBtn));
    }

    @Test
    public void pickFailureAndJamKeepContinueDisabledUntilStandby() throws Exception {
        putPages("p1-pickfail");
        start();
        tap(R.id.scanBtn);
        run(800);
        // p1-pickfail gives the pick-failure toast and disables continue; adding more paper alone
        // does not enable it again.
        assertEquals("搓纸失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(enabled(R.id.continueScanBtn));
        putPages("p2");
        run(800);
        assertFalse(enabled(R.id.continueScanBtn));
        // The tray emptied is standby: paper put in now enables continue, still in the error.
        emptyTray();
        run(800);
        putPages("p3", "p4-jam");
        run(800);
        // p4-jam puts the device in ErrorJamState, yet continue is enabled because paper arrived
        // after standby.
        assertEquals("ErrorJamState", state());
        assertTrue(enabled(R.id.continueScanBtn));

        // Continue clears the error first and resumes 2 s later.
        tap(R.id.continueScanBtn);
        run(1000);
        assertEquals("PaperReadyState", state());
        run(2000);
        // Resuming counts p3 as page 1, then stops again at the jam.
        assertEquals("扫描中(1)", title());
        assertEquals("卡纸了，已停止扫描！", ShadowToast.getTextOfLatestToast());
        assertFalse(enabled(R.id.continueScanBtn));
    }

    @Test
    public void doubleSheetDialogGoesAtStandbyAndCancelKeepsContinueDisabled() throws Exception {
        putPages("p1-double");
        start();
        tap(R.id.scanBtn);
        run(1800);
        assertTrue(dialog().isShowing());
        emptyTray();
        run(800);
        // The tray going empty moves the device to standby, which dismisses the dialog.
        assertFalse(dialog().isShowing());

        // The error stays until cleared: a new scan meets it again, with a new dialog.
        putPages("p2");
        tap(R.id.scanBtn);
        run(1800);
        assertTrue(dialog().isShowing());
        // The right button only closes the dialog; with the error left in place, new paper does
        // not enable continue.
        tapInDialog(R.id.btn_dialog_right);
        putPages("p3");
        run(800);
        assertFalse(dialog().isShowing());
        assertFalse(enabled(R.id.continueScanBtn));
    }

    @Test
    public void coverOpenDisablesTheScanButton() throws Exception {
        putPages("p1");
        start();
        assertTrue(enabled(R.id.scanBtn));
        // A cover-open file in the tray makes the device report the cover as open.
        new File(tray, "cover-open").createNewFile();
        run(800);
        assertEquals(a.getString(R.string.coverOpened), text(R.id.tv_status));
        assertFalse(enabled(R.id.scanBtn));
        // Even a direct click while the cover is open leaves the state unchanged and the scan area
        // hidden.
        tap(R.id.scanBtn);
        run(800);
        assertEquals("CoverOpenState", state());
        assertEquals(View.GONE, a.findViewById(R.id.scanRl).getVisibility());
    }

    @Test
    public void drawerButtonHidesAndShowsTheLeftPanel() {
        start();
        View left = a.findViewById(R.id.leftLl);
        View right = a.findViewById(R.id.rightRl);
        // The right panel's width while the left panel shows; hiding the left panel widens it, and
        // showing the left panel again restores this exact value.
        int narrow = right.getLayoutParams().width;
        tap(R.id.showDrawerIb);
        run(800);
        assertEquals(View.GONE, left.getVisibility());
        assertTrue(right.getLayoutParams().width > narrow);
        tap(R.id.showDrawerIb);
        run(800);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(narrow, right.getLayoutParams().width);
    }

    @Test
    public void wheelReminderShowsTheCountAndClearsItWhenTicked() {
        // The page-count property is set before start, so the reminder dialog appears during start
        // with the count drawn in the red color span.
        ShadowSystemProperties.override("persist.sys.scan.page", "150001");
        start();
        Spanned tips = (Spanned) ((TextView) dialog().findViewById(R.id.tips)).getText();
        ForegroundColorSpan red = tips.getSpans(0, tips.length(), ForegroundColorSpan.class)[0];
        assertEquals("150001", tips.subSequence(tips.getSpanStart(red), tips.getSpanEnd(red)).toString());
        assertEquals(a.getColor(R.color.red), red.getForegroundColor());
        // Without the checkbox ticked, the single button keeps the count as it was.
        tapInDialog(R.id.btn_dialog_one);
        run(300);
        assertEquals(150001, SystemProperties.getInt("persist.sys.scan.page", 0));

        // A second start shows the reminder again. Ticking cbClearNum before the button resets the
        // property to 0, and the -1 default shows that the 0 was stored rather than missing.
        start();
        ((CheckBox) dialog().findViewById(R.id.cbClearNum)).setChecked(true);
        tapInDialog(R.id.btn_dialog_one);
        run(300);
        assertEquals(0, SystemProperties.getInt("persist.sys.scan.page", -1));
    }

    @Test
    public void networkBannerFollowsTheConnection() {
        start();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // No active network plus a connectivity broadcast shows the banner with the unavailable
        // text.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(200);
        assertEquals(View.VISIBLE, a.findViewById(R.id.warnRl).getVisibility());
        assertEquals("网络不可用，请检查网络设置", text(R.id.warnTv));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(200);
        assertEquals("网络连接中...", text(R.id.warnTv));
        // While the network is connecting, the icon runs an animation.
        assertNotNull(a.findViewById(R.id.warnIv).getAnimation());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(200);
        assertEquals(View.GONE, a.findViewById(R.id.warnRl).getVisibility());
    }

    @Test
    public void screenOffStopsTheDevice() throws Exception {
        putPages("p1");
        start();
        tap(R.id.scanBtn);
        run(500);
        assertEquals("ScanningState", state());
        // Screen-off is sent to the application rather than the activity; it returns the device to
        // standby and completes the scan with its one page.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(300);
        assertEquals("StandbyState", state());
        assertEquals("扫描完成(1)", title());
    }

    @Test
    public void lowStorageRefusesToScanAndNetworkLossTakesTheBanner() throws Exception {
        putPages("p1");
        start();
        // Only 10 free and available blocks on / is far below 50 MB, so the scan tap is refused
        // with a toast and a banner while the device stays in PaperReadyState.
        ShadowStatFs.registerStats("/", 100000, 10, 10);
        tap(R.id.scanBtn);
        run(800);
        assertEquals("可用存储空间低于50M", ShadowToast.getTextOfLatestToast());
        assertEquals("可用存储空间低于50M，请先清理内存", text(R.id.warnTv));
        assertEquals("PaperReadyState", state());

        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(200);
        // Losing the network afterwards replaces the storage text in the same banner.
        assertEquals("网络不可用，请检查网络设置", text(R.id.warnTv));
    }

    @Test
    public void duplexPagesAreLabelledFrontAndBack() throws Exception {
        putPages("p1", "p2");
        start();
        // Settings changed in the settings screen reach the device when the home page resumes.
        Sp.setInt(a, "scanMode", 0);
        controller.pause().resume();
        tap(R.id.scanBtn);
        run(3000);
        // Scan mode 0 labels the first two cells 1A and 1B; they are compared as a set, so either
        // order passes.
        assertEquals(new HashSet<>(Arrays.asList("1A", "1B")), new HashSet<>(Arrays.asList(cell(0), cell(1))));
    }
}
