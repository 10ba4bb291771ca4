// Stand-in for the desk scanner device behind SDKNative, for running on Robolectric. The JNI
// library scanmanager_jni hands every native method of SDKNative to the static method of the same
// name here. The device works on its own thread, "scanner-device": it feeds the paper tray
// (PaperTray), hands each page to the ImageReaderCallback and reports its states to the
// ScanEventListener. Settings are kept as set and read back by the getters.
package scanner.stub;

import android.util.Log;

import com.dorrania.sdk.SDKNative;
import com.dorrania.sdk.api.ScanEventListener;
import com.dorrania.sdk.data.RecResult;
import com.dorrania.sdk.data.Statistics;
import com.dorrania.sdk.def.EventDef;
import com.dorrania.sdk.def.ScanDef;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class ScannerDevice {

    private static final String TAG = "ScannerDevice";
    private static final String SUPPORT_HEIGHTS = "1800,2400,2600,3000,3600,4200,5000";
    private static final int DEFAULT_HEIGHT = 2600;
    private static final int THUMB_WIDTH = 120;
    /** The sensors are read this often, and a waiting scan looks for paper this often. */
    private static final long POLL_MILLIS = 250;
    /** Time to feed one sheet. */
    private static final long FEED_MILLIS = 100;
    /** A side whose grey levels vary less than this is blank. */
    private static final double BLANK_STD_DEV = 2.0;

    private static ScheduledExecutorService device;

    // Settings, as set(key, value) and the setters leave them.
    private static volatile int scanMode;
    private static volatile int colorMode;
    private static volatile int format;
    private static volatile int quality;
    private static volatile boolean doubleChecked;
    private static volatile boolean autoCut;
    private static volatile boolean autoAdjust;
    private static volatile boolean transportUDisk;
    private static volatile boolean skipBlank;
    private static volatile boolean fixCorner;
    private static volatile boolean adjustOrientation;
    private static volatile int orientation;
    /** The other keys (delay, mark type, flip, wait time, crop, dog ear, dpi, scan num). */
    private static final Map<Integer, Integer> values = new ConcurrentHashMap<>();
    private static volatile int compressFormat;
    private static volatile String savePath;
    private static volatile String savePrefix = "";
    private static volatile float spCoeff = 1f;
    private static volatile int scanHeight = DEFAULT_HEIGHT;
    private static final Map<String, String> fpgaParams = new ConcurrentHashMap<>();

    private static volatile SDKNative.ImageReaderCallback callback;
    private static volatile ScanEventListener listener;
    private static volatile boolean initialized;
    private static volatile String state = EventDef.STATE_INIT;

    // The scan, on the device thread only, except the two maps read by the getters.
    private static int run;
    private static boolean running;
    private static boolean paused;
    private static int sheetNo;
    private static int sheetsThisRun;
    private static long waitingSince;
    private static PaperTray.Fault fault;
    private static PaperTray.Sheet faultSheet;
    private static String seen = "";
    private static final Map<Integer, String> paths = new ConcurrentHashMap<>();
    private static volatile int lastImgSize;

    private ScannerDevice() {
    }

    // ---- Power and sessions ----

    /**
     * The device is switched off and on: it forgets its listener, callback, settings, scan and
     * error, and waits for init. The host calls this before each app start.
     */
    public static void powerCycle() {
        listener = null;
        callback = null;
        initialized = false;
        restart();
        state = EventDef.STATE_INIT;
    }

    static void init() {
        initialized = true;
        restart();
        Log.i(TAG, "paper tray " + PaperTray.folder() + ", out " + PaperTray.outFolder());
    }

    static void initWithNoListener() {
        listener = null;
        init();
    }

    static void setScanEventListener(ScanEventListener scanEventListener) {
        listener = scanEventListener;
        if (scanEventListener != null && initialized) {
            execute(() -> {
                emit(EventDef.S_EVT_DEVICE_VAILABLE, EventDef.STATE_SDK_INIT);
                reportState();
            });
        }
    }

    static void setCallback(SDKNative.ImageReaderCallback imageReaderCallback) {
        callback = imageReaderCallback;
    }

    static String getState() {
        return state;
    }

    /** Settings back to their defaults; any scan and error are dropped. */
    private static void restart() {
        scanMode = ScanDef.ScanMode.Double;
        colorMode = ScanDef.ColorMode.Color;
        format = 0;
        quality = ScanDef.Qulality.Standard;
        doubleChecked = true;
        autoCut = true;
        autoAdjust = true;
        transportUDisk = false;
        skipBlank = false;
        fixCorner = true;
        adjustOrientation = false;
        orientation = 0;
        values.clear();
        compressFormat = 0;
        savePath = null;
        savePrefix = "";
        spCoeff = 1f;
        scanHeight = DEFAULT_HEIGHT;
        fpgaParams.clear();
        paths.clear();
        if (initialized) {
            state = sensorState();
        }
        execute(() -> {
            run++;
            running = false;
            paused = false;
            sheetNo = 0;
            fault = null;
            faultSheet = null;
            seen = PaperTray.look();
            if (initialized) {
                state = sensorState();
            }
        });
    }

    // ---- Operations ----

    static void operate(int ope) {
        execute(() -> command(ope));
    }

    static void pause() {
        execute(() -> command(ScanDef.CMD.PASUE));
    }

    static void resume() {
        execute(() -> command(ScanDef.CMD.RESUME));
    }

    private static void command(int ope) {
        switch (ope) {
            case ScanDef.CMD.START:
                start(true);
                break;
            case ScanDef.CMD.STOP:
                if (running) {
                    finish();
                }
                break;
            case ScanDef.CMD.RESUME:
                if (running) {
                    paused = false;
                } else {
                    start(false);
                }
                break;
            case ScanDef.CMD.PASUE:
                if (running) {
                    paused = true;
                }
                break;
            case ScanDef.CMD.RESET:
                if (running) {
                    finish();
                }
                reportState();
                break;
            case ScanDef.CMD.CLEAR_ERROR:
                // The faulted sheet stays where it stopped until it is ejected or fed again.
                if (fault != null) {
                    fault = null;
                    reportSensors();
                }
                break;
            case ScanDef.CMD.PULL_PAPER:
                // Only a sheet stopped in the paper path comes out; the tray keeps its paper.
                if (faultSheet != null) {
                    try {
                        faultSheet.moveOut();
                    } catch (IOException e) {
                        Log.e(TAG, "eject: " + e);
                    }
                    faultSheet = null;
                    // The sheet left the paper path, not the tray: the sensors see no change.
                    seen = PaperTray.look();
                }
                break;
            case ScanDef.CMD.CLEAR_WHEEL_PAGES:
                DeviceProperties.clearWheel();
                break;
            default:
                // Colour correction and frame notices have nothing to do on this device.
                break;
        }
    }

    // ---- The scan (device thread) ----

    /** A new batch counts sheets from 1; a resumed one goes on counting. */
    private static void start(boolean newBatch) {
        if (running || !initialized) {
            return;
        }
        if (fault != null) {
            emit(fault.code, fault.state);
            return;
        }
        if (newBatch) {
            sheetNo = 0;
            paths.clear();
        }
        running = true;
        paused = false;
        faultSheet = null;
        sheetsThisRun = 0;
        waitingSince = 0;
        int current = ++run;
        emit(EventDef.S_EVT_START_SCAN, EventDef.STATE_SCANNING);
        schedule(current, 0);
    }

    private static void schedule(int current, long delay) {
        device().schedule(() -> guarded(() -> step(current)), delay, TimeUnit.MILLISECONDS);
    }

    /** Feeds one sheet, then comes back for the next. */
    private static void step(int current) {
        if (current != run || !running) {
            return;
        }
        if (paused) {
            schedule(current, POLL_MILLIS);
            return;
        }
        int scanNum = value(ScanDef.Attribute.SET_SCAN_NUM, 0);
        if (PaperTray.isCoverOpen() || (scanNum > 0 && sheetsThisRun >= scanNum)) {
            finish();
            return;
        }
        PaperTray.Sheet sheet = PaperTray.next(scanMode == ScanDef.ScanMode.Double);
        if (sheet == null) {
            // The tray is empty: the device waits the wait-paper time for more before it stops.
            long now = System.currentTimeMillis();
            if (waitingSince == 0) {
                waitingSince = now;
            }
            if (now - waitingSince < value(ScanDef.Attribute.SET_WAIT_PAPER_TIME, 0)) {
                schedule(current, POLL_MILLIS);
            } else {
                finish();
            }
            return;
        }
        waitingSince = 0;
        sheetsThisRun++;
        DeviceProperties.add(DeviceProperties.PICKED, 1);
        PaperTray.Fault sheetFault = sheet.fault();
        if (sheetFault == null) {
            sheetFault = scan(sheet);
        }
        if (sheetFault != null) {
            fail(sheetFault, sheet);
            return;
        }
        DeviceProperties.add(DeviceProperties.PAGE, 1);
        schedule(current, FEED_MILLIS);
    }

    private static void finish() {
        running = false;
        paused = false;
        emit(EventDef.S_EVT_SCAN_STOPPED, EventDef.STATE_STANDBY);
        String now = sensorState();
        seen = PaperTray.look();
        if (!now.equals(EventDef.STATE_STANDBY)) {
            emit(sensorCode(now), now);
        }
    }

    /** The scan stops at a faulted sheet, which stays in the paper path until ejected. */
    private static void fail(PaperTray.Fault sheetFault, PaperTray.Sheet sheet) {
        running = false;
        paused = false;
        fault = sheetFault;
        faultSheet = sheet;
        seen = PaperTray.look();
        if (sheetFault.counter != null) {
            DeviceProperties.add(sheetFault.counter, 1);
        }
        DeviceProperties.add(DeviceProperties.ERROR, 1);
        Log.i(TAG, "fault " + sheetFault + " at " + sheet.sides);
        emit(sheetFault.code, sheetFault.state);
    }

    /**
     * Reads the sheet's sides, writes the JPEGs of format 1, moves the sheet out of the tray and
     * hands each side over: simplex as +n, duplex front +n and back -n. A blank side is left out
     * when skipping blanks. Returns SAMPLE when a side can't be read or written.
     */
    private static PaperTray.Fault scan(PaperTray.Sheet sheet) {
        List<File> sides = new ArrayList<>(sheet.sides);
        boolean duplex = scanMode == ScanDef.ScanMode.Double;
        if (duplex && value(ScanDef.Attribute.SET_PAGE_FLIP, 0) == 1) {
            Collections.reverse(sides);
        }
        int readMode = colorMode == ScanDef.ColorMode.GrayScale
                ? Imgcodecs.IMREAD_GRAYSCALE : Imgcodecs.IMREAD_COLOR;
        List<Mat> images = new ArrayList<>();
        List<File> kept = new ArrayList<>();
        for (File side : sides) {
            Mat image = Imgcodecs.imread(side.getPath(), readMode);
            if (image.empty()) {
                Log.e(TAG, "cannot read " + side);
                release(images);
                return PaperTray.Fault.SAMPLE;
            }
            if (skipBlank && isBlank(image)) {
                image.release();
                continue;
            }
            images.add(image);
            kept.add(side);
        }
        int number = sheetNo + 1;
        String[] written = new String[images.size()];
        if (compressFormat == 1) {
            for (int i = 0; i < images.size(); i++) {
                written[i] = writeJpeg(index(kept, sides, i, number, duplex), images.get(i));
                if (written[i] == null) {
                    deleteAll(written);
                    release(images);
                    return PaperTray.Fault.SAMPLE;
                }
            }
        }
        try {
            sheet.moveOut();
        } catch (IOException e) {
            Log.e(TAG, "cannot move " + sheet.sides + " out: " + e);
            deleteAll(written);
            release(images);
            return PaperTray.Fault.SAMPLE;
        }
        if (images.isEmpty()) {
            return null;
        }
        sheetNo = number;
        for (int i = 0; i < images.size(); i++) {
            deliver(index(kept, sides, i, number, duplex), images.get(i), written[i], kept.get(i));
        }
        return null;
    }

    private static int index(List<File> kept, List<File> sides, int i, int number, boolean duplex) {
        boolean back = duplex && sides.indexOf(kept.get(i)) == 1;
        return back ? -number : number;
    }

    private static String writeJpeg(int index, Mat image) {
        File dir = savePath != null && !savePath.isEmpty() ? new File(savePath) : PaperTray.outFolder();
        dir.mkdirs();
        String prefix = savePrefix == null ? "" : savePrefix;
        String path = new File(dir, prefix + System.currentTimeMillis() + "_" + index + ".jpg").getPath();
        if (!Imgcodecs.imwrite(path, image)) {
            Log.e(TAG, "cannot write " + path);
            return null;
        }
        return path;
    }

    /**
     * Hands one side to the callback with its RGBA thumbnail: the JPEG's path for format 1, the
     * image (RGB or grey) for the others. The receiver owns the image; the thumbnail is released
     * when the callback returns.
     */
    private static void deliver(int index, Mat image, String path, File side) {
        lastImgSize = (int) (image.total() * image.elemSize());
        Mat thumb = thumbnail(image);
        Object out;
        if (path != null) {
            paths.put(index, path);
            image.release();
            out = path;
        } else {
            if (image.channels() == 3) {
                Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2RGB);
            }
            out = image;
        }
        RecResult recResult = null;
        if (value(ScanDef.Attribute.SET_DETECT_DOG_EAR, 0) == 1) {
            recResult = new RecResult();
            recResult.hasDogEar = side.getName().toLowerCase(Locale.ROOT).contains("dogear");
        }
        SDKNative.ImageReaderCallback receiver = callback;
        if (receiver != null) {
            try {
                receiver.onImageReceived(index, out, thumb, recResult);
            } catch (Throwable e) {
                Log.e(TAG, "onImageReceived " + index, e);
            }
        } else if (out instanceof Mat) {
            image.release();
        }
        thumb.release();
    }

    private static Mat thumbnail(Mat image) {
        int height = Math.max(1, (int) Math.round(image.rows() * (double) THUMB_WIDTH / image.cols()));
        Mat small = new Mat();
        Imgproc.resize(image, small, new Size(THUMB_WIDTH, height), 0, 0, Imgproc.INTER_AREA);
        Mat thumb = new Mat();
        Imgproc.cvtColor(small, thumb, image.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_BGR2RGBA);
        small.release();
        return thumb;
    }

    private static boolean isBlank(Mat image) {
        Mat grey = image;
        if (image.channels() != 1) {
            grey = new Mat();
            Imgproc.cvtColor(image, grey, Imgproc.COLOR_BGR2GRAY);
        }
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        Core.meanStdDev(grey, mean, stdDev);
        boolean blank = stdDev.toArray()[0] < BLANK_STD_DEV;
        if (grey != image) {
            grey.release();
        }
        mean.release();
        stdDev.release();
        return blank;
    }

    private static void release(List<Mat> images) {
        for (Mat image : images) {
            image.release();
        }
    }

    private static void deleteAll(String[] files) {
        for (String file : files) {
            if (file != null) {
                new File(file).delete();
            }
        }
    }

    static void repairImgRecord(int index, boolean lastIsBad) {
        // The sheet's record is forgotten; when it was bad, the count goes back so that the next
        // sheet takes its number again.
        execute(() -> {
            paths.remove(index);
            paths.remove(-index);
            if (lastIsBad && Math.abs(index) >= 1 && Math.abs(index) <= sheetNo) {
                sheetNo = Math.abs(index) - 1;
            }
        });
    }

    static String getImgPathByIndex(int index) {
        return paths.get(index);
    }

    static int getImgSize() {
        return lastImgSize;
    }

    // ---- States and events (device thread) ----

    /**
     * The paper sensors report a change of the tray or the cover while the device is not
     * scanning, in an error too.
     */
    private static void poll() {
        if (!initialized || running) {
            return;
        }
        if (!PaperTray.look().equals(seen)) {
            reportSensors();
        }
    }

    /** In an error the device stays in its error state until the error is cleared. */
    private static void reportSensors() {
        seen = PaperTray.look();
        String now = sensorState();
        if (fault != null) {
            tell(sensorCode(now), now);
        } else {
            emit(sensorCode(now), now);
        }
    }

    private static void reportState() {
        if (fault != null) {
            emit(fault.code, fault.state);
        } else if (running) {
            emit(EventDef.S_EVT_START_SCAN, EventDef.STATE_SCANNING);
        } else {
            reportSensors();
        }
    }

    private static String sensorState() {
        if (PaperTray.isCoverOpen()) {
            return EventDef.STATE_COVER_OPEN;
        }
        return PaperTray.hasPaper() ? EventDef.STATE_PAPER_READY : EventDef.STATE_STANDBY;
    }

    private static int sensorCode(String sensorState) {
        switch (sensorState) {
            case EventDef.STATE_COVER_OPEN:
                return EventDef.S_EVT_COVER_OPENED;
            case EventDef.STATE_PAPER_READY:
                return EventDef.S_EVT_PAPER_STANDBY;
            default:
                return EventDef.S_EVT_PAPER_NOT_STANDBY;
        }
    }

    private static void emit(int code, String newState) {
        state = newState;
        tell(code, newState);
    }

    private static void tell(int code, String newState) {
        ScanEventListener receiver = listener;
        if (receiver != null) {
            try {
                receiver.onEvent(code, newState);
            } catch (Throwable e) {
                Log.e(TAG, "onEvent " + code + " " + newState, e);
            }
        }
    }

    // ---- The device thread ----

    private static synchronized ScheduledExecutorService device() {
        if (device == null) {
            device = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "scanner-device");
                thread.setDaemon(true);
                return thread;
            });
            device.scheduleWithFixedDelay(() -> guarded(ScannerDevice::poll),
                    POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
        return device;
    }

    private static void execute(Runnable task) {
        device().execute(() -> guarded(task));
    }

    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            Log.e(TAG, "device task failed", e);
        }
    }

    // ---- Settings ----

    static void set(int key, int value) {
        switch (key) {
            case ScanDef.Attribute.SCAN_MODE:
                scanMode = value;
                break;
            case ScanDef.Attribute.COLOR_MODE:
                colorMode = value;
                break;
            case ScanDef.Attribute.SET_FORMAT:
                format = value;
                break;
            case ScanDef.Attribute.SET_QUALITY:
                quality = value;
                break;
            case ScanDef.Attribute.CHEK_DOUBLE_OFF:
            case ScanDef.Attribute.CHEK_DOUBLE_ON:
                doubleChecked = key == ScanDef.Attribute.CHEK_DOUBLE_ON;
                break;
            case ScanDef.Attribute.AUTO_CUT_OFF:
            case ScanDef.Attribute.AUTO_CUT_ON:
                autoCut = key == ScanDef.Attribute.AUTO_CUT_ON;
                break;
            case ScanDef.Attribute.AUTO_ADJUST_OFF:
            case ScanDef.Attribute.AUTO_ADJUST_ON:
                autoAdjust = key == ScanDef.Attribute.AUTO_ADJUST_ON;
                break;
            case ScanDef.Attribute.TRANSPORT_UDISK_OFF:
            case ScanDef.Attribute.TRANSPORT_UDISK_ON:
                transportUDisk = key == ScanDef.Attribute.TRANSPORT_UDISK_ON;
                break;
            case ScanDef.Attribute.UNSKIP_BLANK:
            case ScanDef.Attribute.SKIP_BLANK:
                skipBlank = key == ScanDef.Attribute.SKIP_BLANK;
                break;
            case ScanDef.Attribute.FIX_CORNER_OFF:
            case ScanDef.Attribute.FIX_CORNER_ON:
                fixCorner = key == ScanDef.Attribute.FIX_CORNER_ON;
                break;
            case ScanDef.Attribute.NOT_ADJUST_OR:
            case ScanDef.Attribute.ADJUST_OR:
                adjustOrientation = key == ScanDef.Attribute.ADJUST_OR;
                orientation = value;
                break;
            default:
                values.put(key, value);
                break;
        }
    }

    private static int value(int key, int fallback) {
        Integer value = values.get(key);
        return value == null ? fallback : value;
    }

    static int getScanMode() {
        return scanMode;
    }

    static int getColorMode() {
        return colorMode;
    }

    static int getFormat() {
        return format;
    }

    static int getQuality() {
        return quality;
    }

    static boolean isDoubleChecked() {
        return doubleChecked;
    }

    static boolean isAutoCut() {
        return autoCut;
    }

    static boolean isAutoAdjust() {
        return autoAdjust;
    }

    /** Low, standard and high quality scan at 150, 200 and 300 dpi; custom at the dpi set. */
    static int getDpi() {
        switch (quality) {
            case ScanDef.Qulality.Low:
                return 150;
            case ScanDef.Qulality.Standard:
                return 200;
            case ScanDef.Qulality.High:
                return 300;
            default:
                return value(ScanDef.Attribute.SET_DPI, 200);
        }
    }

    /**
     * The settings as one word: 0x1 single, 0x6 colour mode, 0x18 quality, 0x40 auto adjust,
     * 0x80 auto cut, 0x100 double check, 0x200 skip blank, 0x400 fix corner off, 0x800
     * orientation off.
     */
    static int getScanSetting() {
        int setting = 0;
        if (scanMode == ScanDef.ScanMode.Single) {
            setting |= 0x1;
        }
        setting |= (colorMode & 0x3) << 1;
        setting |= (quality & 0x3) << 3;
        if (autoAdjust) {
            setting |= 0x40;
        }
        if (autoCut) {
            setting |= 0x80;
        }
        if (doubleChecked) {
            setting |= 0x100;
        }
        if (skipBlank) {
            setting |= 0x200;
        }
        if (!fixCorner) {
            setting |= 0x400;
        }
        if (!adjustOrientation) {
            setting |= 0x800;
        }
        return setting;
    }

    static void setCompressFormat(int compress) {
        compressFormat = compress;
    }

    static int getCompressFormat() {
        return compressFormat;
    }

    static void setSavePath(String path) {
        savePath = path;
    }

    static void setSavePrefix(String prefix) {
        savePrefix = prefix;
    }

    static void setSpCoeff(float coefficient) {
        spCoeff = coefficient;
    }

    static float getSpCoeff() {
        return spCoeff;
    }

    static void setScanHeight(int height) {
        scanHeight = height;
    }

    static int getCurrentHeight() {
        return scanHeight;
    }

    static String getSupportHeights() {
        return SUPPORT_HEIGHTS;
    }

    static void setFpgaParmas(String key, String parmas) {
        if (parmas == null) {
            fpgaParams.remove(key);
        } else {
            fpgaParams.put(key, parmas);
        }
    }

    static String getFpgaParmas(String key) {
        return fpgaParams.get(key);
    }

    // ---- Counters and FPGA ----

    static Statistics getStatistics() {
        return DeviceProperties.statistics();
    }

    static int getFpgaVersion() {
        return DeviceProperties.fpgaVersion();
    }

    static boolean isFpgaUpdateSupported() {
        return true;
    }

    /** Flashes the image at path: its first four bytes, big-endian, are the new major << 16 | minor. */
    static void updateFpga(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            int version = in.readInt();
            DeviceProperties.setFpgaVersion(version);
            Log.i(TAG, "FPGA updated to " + (version >>> 16) + "." + (version & 0xFFFF));
        } catch (IOException e) {
            Log.e(TAG, "FPGA update from " + path + " failed: " + e);
        }
    }
}
