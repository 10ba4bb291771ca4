/*
 * Checks two effects of the app start: device events are relayed as local broadcasts, and upload
 * rows stored in one state are moved to another on restart.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.model.FileUpload;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void relaysDeviceEventsAsLocalBroadcasts() throws Exception {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter("PaperReadyState");
        filter.addAction("com.dorrania.paperstandby");
        // Registered before pages are put in, so the broadcasts sent when the device sees paper
        // are collected; the list is only read after run has driven the looper.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        actions.add(intent.getAction());
                    }
                }, filter);

        putPages("page1");
        // One second of run lets the device notice the tray file and relay its events.
        run(1000);

        assertTrue(actions.toString(), actions.contains("PaperReadyState"));
        assertTrue(actions.toString(), actions.contains("com.dorrania.paperstandby"));
    }

    @Test
    public void startMarksUploadsLeftUploadingAsFailed() throws Exception {
        DBManager.getUploadDao().addUpload(new FileUpload("f1", "b1", "b1", 1, 1L, "/x/1.jpg", "1.jpg", 10, 1));
        DBManager.getUploadDao().addUpload(new FileUpload("f2", "b1", "b1", 2, 2L, "/x/2.jpg", "2.jpg", 10, 3));

        // The rows are written before the restart so that only the start logic can change them.
        restartApp();

        // A row stored with state 1 reads 2 after the restart, while one stored with state 3 is
        // left as it was.
        assertEquals(2, DBManager.getUploadDao().getFileUploadById("f1").getState());
        assertEquals(3, DBManager.getUploadDao().getFileUploadById("f2").getState());
    }
}
