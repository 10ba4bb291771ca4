/*
 * Drives the scanner SDK singleton under Robolectric and checks what it delivers and stores:
 * previews in four formats, TIFF tags read back with ImageIO, the last-20 preview cache, SDK
 * version gating, report upload, QR decoding, settings round trips and device counters. Most tests
 * go through scan. It clears the shared got list, configures the SDK, queues pages with putPages,
 * starts the scan and polls with until until one callback per page has arrived. The callbacks
 * append to got from whichever thread the SDK delivers on, and record that thread's name. Tests
 * that change the SDK version property call restartApp afterwards so the SDK reads it.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;

import com.dorrania.sdk.HGScanManager;
import com.dorrania.sdk.QrCodeDec;
import com.dorrania.sdk.SDKNative;
import com.dorrania.sdk.ScanSetting;
import com.dorrania.sdk.api.IHGSanManager;
import com.dorrania.sdk.api.PreviewCallback;
import com.dorrania.sdk.api.PreviewWithRecCallback;
import com.dorrania.sdk.data.RecResult;
import com.dorrania.sdk.data.Statistics;
import com.dorrania.sdk.impl.LogcatManager;
import com.dorrania.sdk.logrecord.ZipUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import servers.stub.ServerStandIn;

public class SdkTest extends AppTestBase {

    /** What the preview callback got: index, image, rec result, thread name. */
    private final List<Object[]> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Adapts the image-only callback to keep with a null rec result, so every entry in got has the
     * same four slots whichever callback type a test registers.
     */
    private final PreviewCallback plain = (index, image) -> keep(index, image, null);
    private final PreviewWithRecCallback withRec = this::keep;

    /**
     * Runs on the SDK's delivery thread; got is a synchronized list because these adds happen
     * while the test thread reads its size in until.
     */
    private void keep(int index, Object image, RecResult rec) {
        got.add(new Object[]{index, image, rec, Thread.currentThread().getName()});
    }

    /**
     * Polls done on the test thread, calling run(100) between checks, and gives up after 15
     * seconds of wall-clock time without failing, so a timeout shows up as a wrong count in the
     * caller's assertions.
     */
    private static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) run(100);
    }

    /** Scans the pages one side a sheet, previewed in the format, until all have arrived. */
    private IHGSanManager scan(PreviewCallback callback, int format, String... pages) throws Exception {
        IHGSanManager sdk = HGScanManager.getInstance();
        // Cleared per scan so got.get(0) is this scan's first page even when a test scans several
        // times.
        got.clear();
        sdk.setScanMode(1);
        sdk.setSavePath(new File(tmp.getRoot(), "images").getPath(), "t_");
        // The format code picks what the callback receives; the first test shows 0 as a Bitmap, 1
        // as a Mat, 2 as a JPEG path and 3 as a TIFF path.
        sdk.setPreviewCallback(callback, format);
        // Pages are queued before startScan, so the scan finds paper already in place.
        putPages(pages);
        sdk.startScan();
        // Waits for one callback per page, so 22 pages need 22 entries.
        until(() -> got.size() >= pages.length);
        // Lets anything the SDK does after the last callback run for another 300 ms before the
        // test asserts.
        run(300);
        return sdk;
    }

    /** Compression (259) and x resolution (282) of a TIFF file. */
    private static long[] tiffTags(String path) throws Exception {
        // Takes the first registered TIFF reader; next() would throw if none were registered.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            reader.setInput(in);
            // Tags are read from image 0 only.
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            // Tag 259 is read as an int and tag 282 as a rational of which only the numerator is
            // kept, so an expected 200 matches a stored 200/1.
            return new long[]{dir.getTIFFField(259).getAsInt(0), dir.getTIFFField(282).getAsRational(0)[0]};
        }
    }

    @Test
    public void previewDeliversBitmapsMatsJpegsAndTiffs() throws Exception {
        // Format 0 gives a Bitmap, and page a is expected to come out 200 pixels wide.
        scan(plain, 0, "a");
        assertEquals(200, ((Bitmap) got.get(0)[1]).getWidth());
        scan(plain, 1, "b");
        assertEquals(280, ((Mat) got.get(0)[1]).rows());
        scan(plain, 2, "c");
        // The JPEG preview arrives as a path, so the test checks both its suffix and that the file
        // exists.
        assertTrue(((String) got.get(0)[1]).endsWith(".jpg") && new File((String) got.get(0)[1]).isFile());
        IHGSanManager sdk = scan(plain, 3, "d"); // standard quality: 200 dpi, saved by the worker
        String tif = (String) got.get(0)[1];
        assertTrue(tif.endsWith(".tif"));
        assertArrayEquals(new long[]{4, 200}, tiffTags(tif)); // CCITT group 4
        // At standard quality the TIFF arrives on a thread other than scanner-device, unlike the
        // 300 dpi case in the next test.
        assertNotEquals("scanner-device", got.get(0)[3]);
        // getCachedPrevImage counts from 1; the cached image is expected to be 120 pixels wide,
        // narrower than the preview Bitmap above.
        assertEquals(120, sdk.getCachedPrevImage(1).getWidth());
    }

    @Test
    public void highDpiTiffIsSavedOnTheDeviceThreadAndCacheKeepsTheLast20() throws Exception {
        // Set before scan, which does not reset it; quality 2 is expected to give 300 dpi TIFFs
        // saved on the scanner-device thread.
        HGScanManager.getInstance().setQuality(2);
        String[] pages = new String[22];
        for (int i = 0; i < pages.length; i++) pages[i] = String.format("p%02d", i + 1);
        IHGSanManager sdk = scan(plain, 3, pages);
        assertEquals(22, got.size());
        assertTrue(got.stream().allMatch(g -> "scanner-device".equals(g[3])));
        assertArrayEquals(new long[]{4, 300}, tiffTags((String) got.get(0)[1]));
        // With 22 pages and room for 20, the first two slots are dropped: indexes 1 and 2 return
        // null, while 3 to 22 still hold images.
        assertNull(sdk.getCachedPrevImage(1));
        assertNull(sdk.getCachedPrevImage(2));
        assertNotNull(sdk.getCachedPrevImage(3));
        assertNotNull(sdk.getCachedPrevImage(22));
    }

    @Test
    public void newerMethodsAreRefusedAndSecretInitRefuses() throws Exception {
        // Set before restartApp so the restarted app reads 2.6.0 as the SDK version.
        ShadowSystemProperties.override("persist.sys.sdk.version", "2.6.0");
        restartApp();
        IHGSanManager sdk = HGScanManager.getInstance();
        sdk.setDetectDogEar(true); // since 2.6.0: runs, so the device reports dog ears
        scan(withRec, 2, "dogear1");
        // Format 2 with the rec callback fills the third slot of got with a RecResult, whose
        // dog-ear flag the device is expected to set.
        assertTrue(((RecResult) got.get(0)[2]).hasDogEar);
        // getDpi needs 2.6.1, one patch above the set version, so it returns null and shows a
        // toast.
        assertNull(sdk.getDpi()); // since 2.6.1
        assertEquals("当前固件不支持getDpi方法！", ShadowToast.getTextOfLatestToast());

        // init is expected to return -1 for a null key and -100 for the string tried here.
        assertEquals(-1, sdk.init(RuntimeEnvironment.getApplication(), null));
        assertEquals(-100, sdk.init(RuntimeEnvironment.getApplication(), "a secret"));
    }

    @Test
    public void versionsCompareByNumberAndNeedThreeParts() throws Exception {
        // 2.10.0 must count as newer than 2.6.1 although it sorts lower as text, so the parts are
        // compared as numbers.
        ShadowSystemProperties.override("persist.sys.sdk.version", "2.10.0");
        restartApp();
        assertEquals(Integer.valueOf(200), HGScanManager.getInstance().getDpi());
        // A version with only two parts is treated as too old, so getDpi refuses again.
        ShadowSystemProperties.override("persist.sys.sdk.version", "2.7");
        restartApp();
        assertNull(HGScanManager.getInstance().getDpi());
    }

    @Test
    public void reportInfoUploadsTheZipAndTheReport() throws Exception {
        // The files it receives are read back below from the _oss and _reports folders of its data
        // directory.
        ServerStandIn server = new ServerStandIn(tmp.newFolder("server"), null).start();
        try {
            IHGSanManager sdk = scan(plain, 2, "last");
            // Added after the scan so the last line of record.txt can be checked for it.
            LogcatManager.getInstance().addRecord("cover opened");
            String[] result = new String[2];
            sdk.reportInfo("paper jams", new LogcatManager.ReportCallBack() {
                public void onFail(String msg) { result[0] = "fail " + msg; }
                // Records whether onSuccess ran on the main looper; the test expects it there.
                public void onSuccess() { result[0] = Looper.myLooper() == Looper.getMainLooper() ? "ok" : "off main"; }
            });
            // A second report made right after the first falls within the double-click guard and
            // is expected to get no callback at all, so result[1] stays null.
            sdk.reportInfo("again", new LogcatManager.ReportCallBack() {
                public void onFail(String msg) { result[1] = msg; }
                public void onSuccess() { result[1] = "second"; }
            });
            until(() -> result[0] != null);
            // The extra 500 ms gives the second report time to call back if it were going to.
            run(500);
            assertEquals("ok", result[0]);
            assertNull(result[1]);

            Path oss = server.getDataDir().resolve("_oss");
            // Searches _oss at any depth for the uploaded zip.
            List<Path> zips = Files.walk(oss).filter(p -> p.toString().endsWith(".zip")).collect(Collectors.toList());
            assertEquals(1, zips.size());
            try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
                Set<String> names = zip.stream().map(ZipEntry::getName).collect(Collectors.toSet());
                // Passing names as the message shows the actual entries when one is missing.
                assertTrue(names.toString(), names.containsAll(List.of("log.txt", "setting.json", "record.txt", "img.jpg")));
                String record = new String(zip.getInputStream(zip.getEntry("record.txt")).readAllBytes());
                // Each record line ends with ": " and its text, so the record added last closes
                // the file.
                assertTrue(record.trim().endsWith(": cover opened"));
            }
            List<Path> reports = Files.list(server.getDataDir().resolve("_reports")).collect(Collectors.toList());
            assertEquals(1, reports.size());
            String report = Files.readString(reports.get(0));
            // The report must carry the description and the zip's path relative to _oss, which
            // ties the report to its upload.
            assertTrue(report.contains("paper jams") && report.contains(oss.relativize(zips.get(0)).toString()));

            File zip = new File(tmp.getRoot(), "whole.zip");
            // result[1] is asserted right after this call with no waiting, so zipFiles is expected
            // to call back before it returns.
            ZipUtils.zipFiles(List.of(reports.get(0).toFile()), zip, new ZipUtils.ZipCallBack() {
                public void onProgress(int fileCount) { }
                public void onError(String error) { result[1] = error; }
                public void onSuccess() {
                    // ZipFile.size() counts entries, so one report file gives "1 entry".
                    try (ZipFile whole = new ZipFile(zip)) { result[1] = whole.size() + " entry"; } catch (Exception e) { result[1] = e.toString(); }
                }
            });
            assertEquals("1 entry", result[1]);
        } finally {
            server.stop();
        }
        // A report server that answers with an error code fails the report.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // Every path answers HTTP 200 with 503 in the JSON code field, so the failure has to be
        // read from the body and not from the status.
        busy.createContext("/", ex -> {
            byte[] body = "{\"code\":503,\"message\":\"busy\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        busy.start();
        run(1000); // past the double-click guard of reportInfo
        try {
            String[] result = new String[1];
            HGScanManager.getInstance().reportInfo("busy", new LogcatManager.ReportCallBack() {
                public void onFail(String msg) { result[0] = "fail " + msg; }
                public void onSuccess() { result[0] = "ok"; }
            });
            until(() -> result[0] != null);
            // The expected failure text is a generic message, not the server's "busy".
            assertEquals("fail 未知错误", result[0]);
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void qrCodesAreDecodedByPathMatBitmapAndArea() throws Exception {
        // Two 240-pixel QR codes sit side by side on a white 520 by 260 canvas, each 10 pixels in
        // from the top and from the left edge of its half.
        BufferedImage image = new BufferedImage(520, 260, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 520, 260);
        String[] texts = {"sheet-0001", "class 3 / seat 17"};
        for (int q = 0; q < 2; q++) {
            BitMatrix m = new QRCodeWriter().encode(texts[q], BarcodeFormat.QR_CODE, 240, 240);
            // Dark modules are set to black pixels at x offset 10 for the first code and 270 for
            // the second.
            for (int y = 0; y < 240; y++)
                for (int x = 0; x < 240; x++) if (m.get(x, y)) image.setRGB(10 + 260 * q + x, 10 + y, 0);
        }
        File file = new File(tmp.getRoot(), "qr.png");
        ImageIO.write(image, "png", file);

        QrCodeDec dec = new QrCodeDec();
        Set<String> both = new HashSet<>(List.of(texts));
        // Compared as sets because the order in which the two codes are decoded is not asserted.
        assertEquals(both, new HashSet<>(dec.decode(file.getPath())));
        Mat mat = Imgcodecs.imread(file.getPath());
        assertEquals(both, new HashSet<>(dec.decode(mat)));
        Bitmap bitmap = Bitmap.createBitmap(520, 260, Bitmap.Config.ARGB_8888);
        // Converting the Mat into a Bitmap of the same size gives all three inputs identical
        // pixels.
        Utils.matToBitmap(mat, bitmap);
        assertEquals(both, new HashSet<>(dec.decode(bitmap)));
        // The rect starting at x 260 covers only the right half, so only the second text is found.
        assertEquals(List.of(texts[1]), dec.decode(file.getPath(), new Rect(260, 0, 260, 260)));
        // An all-black image gives an empty list rather than null or an exception.
        assertTrue(dec.decode(Mat.zeros(100, 100, CvType.CV_8UC3)).isEmpty());

        // After release, any further decode must throw IllegalStateException.
        dec.release();
        try {
            dec.decode(mat);
            fail("decoded after release");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void settingsReachTheDeviceAndReadBack() throws Exception {
        IHGSanManager sdk = HGScanManager.getInstance();
        ScanSetting setting = new ScanSetting();
        setting.setScanMode("single");
        setting.setColorMode("blackwhite");
        setting.setQuality(2);
        setting.setAutoCut(true);
        setting.setSkipBlank(true);
        sdk.setSetting(setting);
        // getScanSetting reads back from the SDK, and each field set above must survive the round
        // trip.
        ScanSetting read = sdk.getScanSetting();
        assertEquals("single", read.getScanMode());
        assertEquals("blackwhite", read.getColorMode());
        assertEquals(2, read.getQuality());
        assertTrue(read.isAutoCut() && read.isSkipBlank() && sdk.isSkipBlank());
        // Writing and re-reading a Parcel checks that skipBlank is among the parceled fields.
        Parcel parcel = Parcel.obtain();
        setting.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(ScanSetting.CREATOR.createFromParcel(parcel).isSkipBlank());
        // Flags that were never set stay false after the round trip.
        assertFalse(read.isAutoAdjust() || read.isDoubleChecked());
        assertEquals("single", sdk.getSetting().getScanMode());
        // set takes a numeric key and a text value; the test expects color to map to colour mode 3
        // and double to scan mode 0.
        sdk.set(2, "color");
        sdk.set(1, "double");
        assertEquals(3, sdk.getColorMode());
        assertEquals(0, sdk.getScanMode());

        // Supported scan heights in rows, ascending; setPaperHeight chooses from these.
        assertArrayEquals(new int[]{1800, 2400, 2600, 3000, 3600, 4200, 5000}, sdk.getSupportHeights());
        sdk.setPaperHeight("A4", 297); // 2588 rows
        // The smallest supported height not below 2588 rows is 2600.
        assertEquals(2600, sdk.getScanHeight());
        sdk.setPaperHeight("roll", 1000); // longer than any: the last
        assertEquals(5000, sdk.getScanHeight());
        // The paper height and type are kept as given and are not replaced by the chosen scan
        // height.
        assertEquals(1000, sdk.getPaperHeight());
        assertEquals("roll", sdk.getPaperType());

        sdk.setFixCorner(false);
        sdk.setAdjustOrientation(false);
        assertFalse(sdk.isFixCorner() || sdk.isAdjustOrientation());
        // The two-argument form turns orientation adjustment back on.
        sdk.setAdjustOrientation(1, true);
        assertTrue(sdk.isAdjustOrientation());

        // A wheel count of 150001 is expected to flag the wheel for replacement.
        ShadowSystemProperties.override("persist.sys.scan.page", "150001");
        ShadowSystemProperties.override("persist.sys.scan.total_page", "1000");
        assertEquals(150001, sdk.getWheelPages());
        // Total pages are the wheel count plus the stored total: 150001 + 1000 = 151001.
        assertEquals(151001, sdk.getTotalPages());
        assertTrue(sdk.isWheelNeedReplaced());
        // Clearing is given 300 ms; afterwards the wheel count is 0 while the total stays at
        // 151001, so the cleared pages remain in the total.
        sdk.clearWheelPages();
        run(300);
        assertEquals(0, sdk.getWheelPages());
        assertEquals(151001, sdk.getTotalPages());
        assertFalse(sdk.isWheelNeedReplaced());
    }

    @Test
    public void statisticsCountPagesAndTuningReachesTheDevice() throws Exception {
        IHGSanManager sdk = HGScanManager.getInstance();
        Statistics before = sdk.getStatistics();
        // The 3000 ms wait keeps the scan open after w1, so w2, queued afterwards, joins the same
        // scan.
        sdk.setWaitPaperTime(3000); // the device waits that long for more paper
        scan(plain, 1, "w1");
        putPages("w2");
        until(() -> got.size() >= 2);
        assertEquals(2, got.size());
        // The scan keeps running until stopScan.
        assertEquals("ScanningState", sdk.getState());
        sdk.stopScan();
        run(300);
        Statistics after = sdk.getStatistics();
        // Both counters rise by exactly the two pages fed.
        assertEquals(before.getTotalPage() + 2, after.getTotalPage());
        assertEquals(before.getCuoNum() + 2, after.getCuoNum());

        // The expected 3 is 1.5 × 2, so successive corrections multiply the coefficient.
        sdk.correctCisSp(1.5f);
        sdk.correctCisSp(2f);
        assertEquals(3f, SDKNative.getSpCoeff(), 1e-6);
    }
}
