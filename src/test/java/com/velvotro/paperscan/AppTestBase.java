package com.velvotro.paperscan;


import org.robolectric.RuntimeEnvironment;

import com.dorrania.sdk.HGScanManager;
import com.velvotro.paperscan.model.FileUploadHelper;
import com.velvotro.paperscan.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * Runs each test on a fresh app with the scanner stand-in reading its own tray folder. The
 * process-wide singletons of the app are dropped after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File tray;

    @Before
    public void setUpTray() throws IOException {
        tray = tmp.newFolder("tray");
        System.setProperty("scanner.tray", tray.getPath());
    }

    @After
    public void dropProcessState() throws Exception {
        stopScannerSdk();
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        FileUploadHelper.hasStartedUploadService = false;
        FileUploadHelper.sFileUploadIdMap.clear();
        FileUploadHelper.sFileUploadIdList.clear();
        FileUploadHelper.sFileUploadMap.clear();
        FileUploadHelper.sFileUploadCompleteMap.clear();
        FileUploadHelper.sReUploadingCountMap.clear();
        // Click guards: their re-enabling post goes with the looper; a new process has none.
        setStatic(Utils.class, "lastClickTime", -500L);
        setStatic(DebouncingOnClickListener.class, "enabled", true);
    }

    /** A new process start of the app: the scanner SDK is created anew and MyApp.onCreate runs. */
    protected void restartApp() throws Exception {
        stopScannerSdk();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Puts sheets of paper in the scanner tray: one image file a name. */
    protected void putPages(String... names) throws IOException {
        for (String name : names) {
            BufferedImage image = new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillRect(20, 20, 100, 40);
            ImageIO.write(image, "png", new File(tray, name + ".png"));
        }
    }

    protected static void run(long millis) {
        Host.run(millis);
    }

    /** Ends the scanner SDK instance and its image worker thread, as the process end would. */
    private static void stopScannerSdk() throws Exception {
        Object sdk = getStatic(HGScanManager.class, "mInstance");
        if (sdk != null) {
            Object impl = get(Proxy.getInvocationHandler(sdk), "mObj");
            Field isInit = impl.getClass().getDeclaredField("isInit");
            isInit.setAccessible(true);
            isInit.set(impl, false);
            Thread worker = (Thread) get(impl, "mImgProcThread");
            if (worker != null) {
                worker.interrupt();
                worker.join(1000);
            }
        }
        setStatic(HGScanManager.class, "mInstance", null);
    }

    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
