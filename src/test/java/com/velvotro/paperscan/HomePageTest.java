/*
 * Checks what MainActivity does on start: it pushes the stored or default scan settings to the
 * device, shows the device state with a scan button that follows the tray, and fills the
 * failed-upload badge from the database.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorrania.sdk.HGScanManager;
import com.dorrania.sdk.api.IHGSanManager;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.utils.FileUtils;
import com.velvotro.paperscan.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomePageTest extends AppTestBase {

    @Test
    public void appliesStoredSettingsToTheDevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second of run lets the settings reach the device before they are read back.
        run(500);

        IHGSanManager scanner = HGScanManager.getInstance();
        assertEquals(1, scanner.getScanMode());
        assertEquals(3, scanner.getColorMode());
        assertEquals(2, scanner.getQuality());
        assertTrue(scanner.isAutoCut());
        assertTrue(scanner.isAutoAdjust());
        assertTrue(scanner.isDoubleChecked());
        // A4, 297 mm, is 2588 rows: the nearest supported height at least as large.
        int height = 0;
        // Takes the first listed height of at least 2588, in list order; if none is that large,
        // the expected value stays 0.
        for (int supported : scanner.getSupportHeights()) {
            if (supported >= 2588) {
                height = supported;
                break;
            }
        }
        assertEquals(height, scanner.getScanHeight());
        // Scanned images are to be saved in the image directory that FileUtils gives for the
        // activity.
        assertEquals(FileUtils.getImageFileDir(activity), scanner.getSaveDir());
    }

    @Test
    public void showsTheDeviceStateAndEnablesScanWithPaper() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(800);
        TextView status = activity.findViewById(R.id.tv_status);
        View scanButton = activity.findViewById(R.id.scanBtn);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainRl).getVisibility());
        assertEquals(activity.getString(R.string.standyBy), status.getText().toString());
        // With an empty tray the device is in standby and the scan button stays disabled.
        assertFalse(scanButton.isEnabled());

        putPages("page1", "page2");
        // The device reports paper after the pages are put in; 800 ms lets the status text and the
        // button update.
        run(800);

        assertEquals(activity.getString(R.string.ready), status.getText().toString());
        assertTrue(scanButton.isEnabled());
    }

    @Test
    public void failedBadgeReadsTheDatabase() {
        DBManager.getScanInfoDao().addInfo(new ScanInfo("b1", 1, System.currentTimeMillis(), 1));
        // Batch b1 gets a failed count of 3 before the activity exists, so the badge must read it
        // during creation.
        DBManager.getScanInfoDao().modifyFailedNum("b1", 3);

        // No run follows, so the badge is already filled when setup returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView badge = activity.findViewById(R.id.failedNumTv);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
    }
}
