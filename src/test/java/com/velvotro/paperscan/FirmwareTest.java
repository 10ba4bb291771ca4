/*
 * Checks the firmware update path on the home page against a local update server. A newer image
 * makes the update link show, and confirming it downloads, saves and flashes the image. An equal
 * or older image, or no server at all, leaves the link hidden and logs the outcome.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrania.sdk.SDKNative;
import com.velvotro.paperscan.view.MainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import servers.stub.ServerStandIn;

public class FirmwareTest extends AppTestBase {

    /**
     * Stopped after each test; a test that stops it itself sets it to null so it is not stopped
     * twice.
     */
    private ServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** The update server with firmware images of these versions (major, minor pairs). */
    private void startServer(int... versions) throws Exception {
        File firmware = tmp.newFolder("firmware");
        for (int i = 0; i < versions.length; i += 2) {
            // One file per version pair, named by the pair's index in the array: fpga0.bin,
            // fpga2.bin and so on.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(firmware, "fpga" + i + ".bin")))) {
                // The first int holds the major version in the high 16 bits and the minor in the
                // low bits: (1, 3) gives 65536 + 3 = 65539, followed by 64 KiB of zeros as the
                // image body.
                out.writeInt(versions[i] << 16 | versions[i + 1]);
                out.write(new byte[64 * 1024]);
            }
        }
        server = new ServerStandIn(tmp.newFolder("server"), firmware).start();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Null when the view is missing or not a TextView, so comparing a string against it is
        // simply false.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void newerImageIsOfferedDownloadedAndFlashed() throws Exception {
        startServer(1, 3); // the device has 1.2
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1.5 s of run gives the version check time to finish and show the link.
        run(1500);
        TextView link = activity.findViewById(R.id.tv_update);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(activity.getString(R.string.newfpgaVersion), link.getText().toString());

        link.performClick();
        // The link opens a confirm dialog; its left button starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick();
        // Polls the looper in 100 ms steps until the link hides, bounded by 10 s of real time; on
        // timeout the asserts below fail instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (link.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) run(100);

        assertEquals(View.GONE, link.getVisibility());
        // The device now reports the offered version, encoded the same way as the file header.
        assertEquals(1 << 16 | 3, SDKNative.getFpgaVersion());
        assertTrue(new File(x.app().getFilesDir(), "fpga/update.bin").isFile()); // app-private, not shared storage
        assertEquals("Fpga固件升级成功！", ShadowToast.getTextOfLatestToast());
        boolean progressed = false, flashing = false;
        // Searches every dialog shown during the test, since the download dialog and the flashing
        // dialog are separate and neither need be the latest.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ProgressBar bar = dialog.findViewById(R.id.update_progress);
            progressed |= bar != null && bar.getProgress() == 100
                    && "下载中...".equals(text(dialog, R.id.tv_dialog_title));
            flashing |= "升级中...".equals(text(dialog, R.id.tv_load_message));
        }
        assertTrue(progressed);
        assertTrue(flashing);
    }

    @Test
    public void noLinkWithoutNewerImageAndErrorLoggedWithServerDown() throws Exception {
        // Offers 1.1 and 1.2, neither newer than the device's version, so no link shows and an
        // onNoVersion log is written.
        startServer(1, 1, 1, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_update).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("onNoVersion")));

        // With the server gone, a fresh activity's check fails and logs at error level instead.
        server.stop();
        server = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_update).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.startsWith("onError")));
    }
}
