/*
 * Drives the app's upload flow end to end on Robolectric against a ServerStandIn that stores
 * uploaded files in a temporary folder and logs each request to access.log. Every test starts a
 * fresh server on its own folder, then builds activities or queues uploads and lets time pass with
 * run. It then checks four places: the server's files and log lines (counted by hits), the upload
 * and scan rows in the database, the views, and the EventBus messages captured by Events. The
 * helpers either scan pages from the home page or insert upload rows directly, so the queue and
 * the detail page can be driven without a scan.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotro.paperscan.asynctask.BaseHttpTask;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.db.ScanInfoDao;
import com.velvotro.paperscan.interfaces.CommonCallback;
import com.velvotro.paperscan.message.ScanMessage;
import com.velvotro.paperscan.message.UploadProgressMessage;
import com.velvotro.paperscan.message.UploadStatusMessage;
import com.velvotro.paperscan.model.AppHelper;
import com.velvotro.paperscan.model.BitmapInfo;
import com.velvotro.paperscan.model.FileUpload;
import com.velvotro.paperscan.model.FileUploadHelper;
import com.velvotro.paperscan.model.Params;
import com.velvotro.paperscan.model.LiveImageInfo;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.model.TokenModel;
import com.velvotro.paperscan.utils.DateUtils;
import com.velvotro.paperscan.utils.Sp;
import com.velvotro.paperscan.utils.livedatabus.LiveDatabus;
import com.velvotro.paperscan.view.MainActivity;
import com.velvotro.paperscan.view.ScanDetailActivity;
import com.velvotro.paperscan.view.ScanInfoListActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.stub.ServerStandIn;

/** Uploading against the server stand-in: token, upload service, complete, delete, re-upload. */
public class UploadTest extends AppTestBase {
    private ServerStandIn server;
    /**
     * The server writes here: one subfolder per batch id holding files named by file id, a
     * .complete file once the batch is completed, and access.log.
     */
    private File data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // A new folder per test, so log counts and stored files start empty.
        data = tmp.newFolder("server");
        server = new ServerStandIn(data, null).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity home() {
        // setup() takes the activity through create, start and resume; run(800) then gives
        // start-up work such as the token request time to finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(800);
        return activity;
    }

    /** Scans the pages on the home page; returns the new batch id. */
    private String scan(MainActivity activity, String... pages) throws Exception {
        // The pages must be in place and given time to arrive before the scan button is pressed;
        // the 3500 ms after the tap lets the scan and its uploads finish.
        putPages(pages);
        run(800);
        activity.findViewById(R.id.scanBtn).performClick();
        run(3500);
        // In the tests that call this, the new batch is the only one stored, so the first entry of
        // the week's list is it.
        return DBManager.getScanInfoDao().getScanListForWeek().get(0).getBatchId();
    }

    private long hits(String text) throws Exception {
        // Counts log lines containing the text, so one call can check both path and status: "POST
        // /auth/oauth/token 200" matches only successful token requests.
        return Files.readAllLines(new File(data, "access.log").toPath()).stream().filter(l -> l.contains(text)).count();
    }

    private static List<FileUpload> rows(String batchId) {
        return DBManager.getUploadDao().getFileUploadList(batchId);
    }

    private static FileUpload row(String id, String batchId, int state, File file) {
        // The batch id fills both the second and third constructor arguments. The assertions here
        // treat state 0 as waiting, 2 as failed and 3 as uploaded.
        FileUpload upload = new FileUpload(id, batchId, batchId, 1, System.currentTimeMillis(), file.getPath(), file.getName(), file.length(), state);
        DBManager.getUploadDao().addUpload(upload);
        return upload;
    }

    /** The text of a view, or whether it shows, in each row of a list. */
    private static String cells(RecyclerView list, int id) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // every row must be on screen or this throws.
            View view = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            // A TextView yields its text and any other view yields "true" or "false" for
            // visibility; two shown error views give "[true, true]".
            cells.add(view instanceof TextView ? ((TextView) view).getText().toString() : String.valueOf(view.getVisibility() == View.VISIBLE));
        }
        return cells.toString();
    }

    /** Posts upload progress from another thread, as the upload service does. */
    private static void progressFromUploadThread(String batchId, String fileId) throws InterruptedException {
        Thread upload = new Thread(() -> EventBus.getDefault().post(new UploadProgressMessage(batchId, batchId, fileId, 0.5)));
        upload.start();
        // join waits only for the post. The tests then see the old value until the main looper
        // runs, which shows the subscriber applies the change on the main thread.
        upload.join();
    }

    /**
     * Collects upload events from any thread. Concurrent maps and a copy-on-write list let the
     * upload thread record events while the test thread reads them.
     */
    public static class Events {
        final Map<String, List<Integer>> statuses = new ConcurrentHashMap<>();
        final Map<String, Double> progress = new ConcurrentHashMap<>();

        @Subscribe
        public void onStatus(UploadStatusMessage m) {
            // Statuses are kept per file id in arrival order, so a page that went
            // waiting-to-uploaded reads "[1, 3]".
            statuses.computeIfAbsent(m.getFileId(), k -> new CopyOnWriteArrayList<>()).add(m.getStatus());
        }

        @Subscribe
        public void onProgress(UploadProgressMessage m) {
            // merge with Math::max keeps the peak, so an uploaded file reads 1.0 even if a smaller
            // value arrives later.
            progress.merge(m.getFileId(), m.getProgress(), Math::max);
        }
    }

    @Test
    public void homePageGetsAnAccessTokenAtStart() throws Exception {
        home();
        assertEquals(1, hits("POST /auth/oauth/token 200"));
        assertFalse(Sp.getString(app, "accessToken", "").isEmpty());
        assertEquals("bearer", Sp.getString(app, "tokenType", ""));
        // The stored expiry is a wall-clock time in milliseconds; the time left must be more than
        // 7,000,000 ms and at most 7,140,000 ms.
        long left = Sp.getLong(app, "tokenExpireTime", 0) - System.currentTimeMillis();
        assertTrue(left > 7000_000 && left <= 7140_000);
    }

    @Test
    public void tokenIsReusedUntilItExpiresAndARefusalReachesOnFailed() throws Exception {
        home();
        String first = Sp.getString(app, "accessToken", "");
        List<String> got = new ArrayList<>();
        CommonCallback callback = new CommonCallback() {
            @Override
            public void onSuccess(Object data) {
                got.add(((TokenModel) data).getAccessToken());
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                got.add(errorCode + ":" + errorMsg);
            }
        };
        // A stored token that has not expired, with false as the second argument, comes back
        // without a request: the log still holds only the start-up request.
        AppHelper.getAccessToken(app, false, callback);
        run(300);
        assertEquals(first, got.get(0));
        assertEquals(1, hits("/auth/oauth/token"));

        // Setting the expiry one millisecond in the past makes the next call fetch a new token and
        // store it.
        Sp.setLong(app, "tokenExpireTime", System.currentTimeMillis() - 1);
        AppHelper.getAccessToken(app, false, callback);
        run(500);
        assertNotEquals(first, got.get(1));
        assertEquals(got.get(1), Sp.getString(app, "accessToken", ""));
        assertEquals(2, hits("/auth/oauth/token 200"));

        server.stop();
        // This server has a different secret, so it answers the token request with 401.
        server = new ServerStandIn(data.toPath(), null, 8080, "paperscan", "another_secret", 7200).start();
        // Passing true sends a request even though the stored token is still valid. The refusal
        // reaches onFailed with code 0 and a message, and the stored token is kept.
        AppHelper.getAccessToken(app, true, callback);
        run(500);
        assertTrue(got.get(2), got.get(2).matches("0:.+"));
        assertEquals(1, hits("/auth/oauth/token 401"));
        assertEquals(got.get(1), Sp.getString(app, "accessToken", ""));

        BaseHttpTask task = new BaseHttpTask(app, false, "", null); // a request that can't be built
        task.setAsyncTaskFailCallback(result -> got.add(result.getMessage()));
        // The address has no scheme, and the failure reaches the fail callback set above with the
        // message checked next, not an HTTP status.
        task.execute(new Params("localhost:8080/auth/oauth/token"));
        run(100);
        assertEquals("请求异常", got.get(3));
    }

    @Test
    public void scannedPagesAreUploadedOneByOne() throws Exception {
        Events events = new Events();
        // Registered before the home page is built so that every upload's status and progress
        // messages are caught.
        EventBus.getDefault().register(events);
        MainActivity activity = home();
        String batchId = scan(activity, "p1", "p2", "p3");

        List<FileUpload> rows = rows(batchId);
        assertEquals(3, rows.size());
        for (FileUpload row : rows) {
            assertEquals(3, row.getState());
            assertEquals("[1, 3]", events.statuses.get(row.getId()).toString());
            assertEquals(1.0, events.progress.get(row.getId()), 0);
            File stored = new File(data, batchId + "/" + row.getId() + ".jpg");
            assertArrayEquals(Files.readAllBytes(new File(row.getFilePath()).toPath()), Files.readAllBytes(stored.toPath()));
        }
        ScanInfo info = DBManager.getScanInfoDao().getScanListForWeek().get(0);
        assertEquals(0, info.getFailedNum());
        // Uploading alone does not complete a batch; .complete appears only after the complete
        // button.
        assertFalse(new File(data, batchId + "/.complete").exists());
        run(300);
        assertTrue(FileUploadHelper.sFileUploadMap.isEmpty()); // each uploaded page leaves the queue

        // Progress from the upload thread reaches the pages on the main thread, where they change.
        BitmapInfo last = ((LiveImageInfo) LiveDatabus.getInstance().withSticky("previewPath").getValue()).mList.get(0);
        progressFromUploadThread(batchId, last.fileId);
        // Right after the post the page still reads 1.0 from the finished upload; it reads 0.5
        // only after the main looper runs.
        assertEquals(1.0, last.progress, 0);
        run(100);
        assertEquals(0.5, last.progress, 0);
    }

    @Test
    public void completeReturnsHomeAndCompletesTheBatch() throws Exception {
        MainActivity activity = home();
        String batchId = scan(activity, "p1", "p2");
        activity.findViewById(R.id.completeBtn).performClick();
        run(800);

        // After completion the home view is shown, the batch status is ScanInfo.DONE, the server's
        // .complete file names every page id and the commit table is empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainRl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scanRl).getVisibility());
        assertEquals(ScanInfo.DONE, DBManager.getScanInfoDao().getStatusById(batchId));
        String complete = new String(Files.readAllBytes(new File(data, batchId + "/.complete").toPath()));
        for (FileUpload row : rows(batchId)) {
            assertTrue(complete.contains(row.getId()));
        }
        assertTrue(DBManager.getWaitCommitDao().getCommitData().isEmpty());
    }

    @Test
    public void failedCompletionIsKeptAndSentAgainAtTheNextStart() throws Exception {
        MainActivity activity = home();
        String batchId = scan(activity, "p1");
        // With the server down, the completion request fails and the batch id stays queued in the
        // wait-commit table.
        server.stop();
        activity.findViewById(R.id.completeBtn).performClick();
        run(800);
        assertEquals(List.of(batchId), DBManager.getWaitCommitDao().getCommitData());

        server.start();
        // After the server is back, the restarted app sends the queued completion when the home
        // page is built and then empties the table.
        restartApp();
        home();
        assertTrue(new File(data, batchId + "/.complete").exists());
        assertTrue(DBManager.getWaitCommitDao().getCommitData().isEmpty());
    }

    @Test
    public void deleteRemovesThePagesHereAndOnTheServer() throws Exception {
        MainActivity activity = home();
        String batchId = scan(activity, "p1", "p2");
        List<FileUpload> rows = rows(batchId);
        // Two uploaded pages give two files in the batch folder, and no .complete file yet.
        assertEquals(2, new File(data, batchId).list().length);

        activity.findViewById(R.id.deleteAllBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("你确定要清除本次扫描结果？", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // Nothing is deleted until the dialog's right button confirms.
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        run(800);

        for (FileUpload row : rows) {
            assertFalse(new File(row.getFilePath()).exists());
        }
        // One deleteByFileIds request covers both pages. getStatusById returns -1 for a batch that
        // is no longer stored.
        assertEquals(1, hits("deleteByFileIds 200"));
        assertEquals(0, new File(data, batchId).list().length);
        assertTrue(rows(batchId).isEmpty());
        assertEquals(-1, DBManager.getScanInfoDao().getStatusById(batchId));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainRl).getVisibility());
    }

    @Test
    public void failedPagesAreCountedAndReuploadedFromTheScanPage() throws Exception {
        MainActivity activity = home();
        server.stop();
        // The server is down before scanning, so each page fails: state 2, and a failed count of 2
        // on the batch and on the home page.
        String batchId = scan(activity, "p1", "p2");
        for (FileUpload row : rows(batchId)) {
            assertEquals(2, row.getState());
        }
        assertEquals(2, DBManager.getScanInfoDao().getScanListForWeek().get(0).getFailedNum());
        assertEquals("2", ((TextView) activity.findViewById(R.id.failedNumTv)).getText().toString());
        View reUpload = activity.findViewById(R.id.reUploadBtn);
        assertEquals(View.VISIBLE, reUpload.getVisibility());

        server = new ServerStandIn(data, null).start(); // a new server process knows the issued token
        reUpload.performClick();
        run(1500);
        for (FileUpload row : rows(batchId)) {
            // Re-uploading moves each page to state 3 and stores it, and the zero failed count
            // hides both the button and the count.
            assertEquals(3, row.getState());
            assertTrue(new File(data, batchId + "/" + row.getId() + ".jpg").isFile());
        }
        assertEquals(0, DBManager.getScanInfoDao().getScanListForWeek().get(0).getFailedNum());
        assertEquals(View.GONE, reUpload.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.failedNumTv).getVisibility());
    }

    @Test
    public void pagesOfACancelledBatchAreSkipped() throws Exception {
        putPages("p");
        // A waiting entry without an id can't be taken: the service ends instead of failing another page.
        FileUploadHelper.addUploadFile(app, false, "", "", row("", "c", 0, new File(tray, "p.png")));
        // Each id's first letter is its batch id: a1 and a2 go to batch a, b1 to batch b.
        for (String id : new String[]{"a1", "a2", "b1"}) {
            FileUploadHelper.addUploadFile(app, false, "", "", row(id, id.substring(0, 1), 0, new File(tray, "p.png")));
        }
        // The key is removed before any time passes, so the queue is still untouched when batch
        // a's pages are reached.
        FileUploadHelper.sFileUploadIdMap.remove("a"); // as 清除 cancels a batch
        run(1500);

        // No token was stored: the service asks for one first.
        assertEquals(1, hits("/auth/oauth/token 200"));
        // Only b1 is uploaded. Nothing is stored for a, and the started-service flag is cleared
        // once the queue is done.
        assertEquals(1, hits("studentAnswer/upload 200"));
        assertTrue(new File(data, "b/b1.png").isFile());
        assertEquals(3, rows("b").get(0).getState());
        assertFalse(new File(data, "a").exists());
        assertFalse(FileUploadHelper.hasStartedUploadService);
    }

    @Test
    public void uploadListShowsTheWeeksBatchesAndOpensTheDetail() throws Exception {
        long now = System.currentTimeMillis();
        ScanInfoDao dao = DBManager.getScanInfoDao();
        // Eight days old, so it falls outside the week and is left out of the list.
        dao.addInfo(new ScanInfo("old", 1, now - 8 * 24 * 3600_000L, 1));
        dao.addInfo(new ScanInfo("done", 2, now - 2000, 1));
        dao.addInfo(new ScanInfo("failed", 3, now - 1000, 1));
        dao.modifyFailedNum("failed", 2);
        // The last argument is 1 for the finished batches and 0 for the one still uploading, which
        // shows as the first status below.
        dao.addInfo(new ScanInfo("ing", 4, now, 0));
        MainActivity home = home();
        home.findViewById(R.id.rl_upload_list).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ScanInfoListActivity activity = Robolectric.buildActivity(ScanInfoListActivity.class, intent).setup().get();
        run(300);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rows run newest first: batch 4 (now), 3 and 2.
        assertEquals("[4, 3, 2]", cells(list, R.id.batchNumTv));
        // Only the first 14 characters are compared: the bracket, the 11-character MM-dd HH:mm
        // time of the newest batch and ", ".
        assertEquals("[" + DateUtils.date2String(new Date(now), "MM-dd HH:mm") + ", ", cells(list, R.id.scanTimeTv).substring(0, 14));
        assertEquals("[上传中, 上传失败 (2), 已完成]", cells(list, R.id.statusTv));

        putPages("p");
        FileUploadHelper.addUploadFile(activity, false, "", "", row("f", "ing", 0, new File(tray, "p.png")));
        run(1500);
        // Uploading a page of batch ing while the list is open changes that row's status to match
        // done, so the list follows upload events as they happen.
        assertEquals("[已完成, 上传失败 (2), 已完成]", cells(list, R.id.statusTv));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("failed", detail.getStringExtra("batchId"));

        // The home page shows 3 after the result comes back: batch failed's 2 plus this 1.
        dao.modifyFailedNum("done", 1); // counted while the list was open
        activity.findViewById(R.id.returnBtn).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(home).receiveResult(intent, shadowOf(activity).getResultCode(), null);
        assertEquals("3", ((TextView) home.findViewById(R.id.failedNumTv)).getText().toString());
    }

    @Test
    public void scanDetailShowsFailuresAndReuploadsThemInANewBatch() throws Exception {
        putPages("p1", "p2");
        // Only b is stored, so the week's first entry read below is b.
        DBManager.getScanInfoDao().addInfo(new ScanInfo("b", 1, System.currentTimeMillis(), 1));
        DBManager.getScanInfoDao().modifyFailedNum("b", 2);
        row("f1", "b", 2, new File(tray, "p1.png"));
        row("f2", "b", 2, new File(tray, "p2.png"));
        // The gone row points at a missing file. Opening the detail drops that row, leaving the
        // two failed rows counted as (2).
        row("gone", "b", 3, new File(tray, "gone.png"));
        Intent intent = new Intent(app, ScanDetailActivity.class).putExtra("batchId", "b");
        ScanDetailActivity detail = Robolectric.buildActivity(ScanDetailActivity.class, intent).setup().get();
        run(300);
        RecyclerView grid = detail.findViewById(R.id.recyclerView);
        assertEquals("(2)", ((TextView) detail.findViewById(R.id.countTv)).getText().toString());
        assertEquals(2, rows("b").size());
        assertEquals("[true, true]", cells(grid, R.id.errorLl));
        assertEquals("2 张上传失败", ((TextView) detail.findViewById(R.id.failedNumTv)).getText().toString());

        detail.findViewById(R.id.reUploadBtn).performClick();
        // The uploading bar and its count are set at once on the tap, before any time passes.
        assertEquals("2/2", ((TextView) detail.findViewById(R.id.uploadingCountTv)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.uploadingLl).getVisibility());
        run(1500);
        assertEquals(View.GONE, detail.findViewById(R.id.operationRl).getVisibility());
        assertEquals("[false, false]", cells(grid, R.id.errorLl));
        assertEquals("[false, false]", cells(grid, R.id.forgroundView));
        for (FileUpload row : rows("b")) {
            assertEquals(3, row.getState());
        }
        assertEquals(0, DBManager.getScanInfoDao().getScanListForWeek().get(0).getFailedNum());
        // The failed pages are sent as a new batch: exactly one server folder holds f1, it is not
        // b, and it also holds f2 and .complete.
        File[] batches = data.listFiles(dir -> new File(dir, "f1.png").isFile());
        assertEquals(1, batches.length);
        assertNotEquals("b", batches[0].getName());
        assertTrue(new File(batches[0], "f2.png").isFile() && new File(batches[0], ".complete").isFile());
    }

    @Test
    public void scanDetailShowsAPageScannedIntoItsEmptyBatchAndItsProgress() throws Exception {
        Intent intent = new Intent(app, ScanDetailActivity.class).putExtra("batchId", "b");
        ScanDetailActivity detail = Robolectric.buildActivity(ScanDetailActivity.class, intent).setup().get();
        // No rows exist for b, so only the empty view shows.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.emptyView).getVisibility());
        BitmapInfo page = new BitmapInfo();
        page.fileId = "f1";
        // Posted on the test thread, the message adds the page to the open batch at once, with no
        // looper run.
        EventBus.getDefault().post(new ScanMessage("b", page));
        assertEquals(View.GONE, detail.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.recyclerView).getVisibility());
        assertEquals("(1)", ((TextView) detail.findViewById(R.id.countTv)).getText().toString());

        progressFromUploadThread("b", "f1");
        assertEquals(0, page.progress, 0);
        run(100);
        assertEquals(0.5, page.progress, 0);
    }

    @Test
    public void scanDetailWithoutABatchIdSaysSoAndCloses() {
        // Without a batchId extra the activity finishes during setup and shows a toast.
        ScanDetailActivity detail = Robolectric.buildActivity(ScanDetailActivity.class).setup().get();
        assertTrue(detail.isFinishing());
        assertEquals("批次为空", ShadowToast.getTextOfLatestToast());
    }
}
