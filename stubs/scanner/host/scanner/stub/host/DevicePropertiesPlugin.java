// Stand-in for the desk scanner device behind SDKNative, for running on Robolectric: the host's
// hook that powers the device up before each app start. It sets the device's system properties
// from the device properties file (-Dscanner.properties, by default
// stubs/scanner/device.properties) and switches the device off and on, since Robolectric resets
// system properties between tests. It also gives the device's storage figures.
package scanner.stub.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import scanner.stub.ScannerDevice;

public class DevicePropertiesPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        File file = new File(System.getProperty("scanner.properties", "stubs/scanner/device.properties"));
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("device properties " + file.getAbsolutePath() + ": " + e, e);
        }
        for (String key : properties.stringPropertyNames()) {
            ShadowSystemProperties.override(key, properties.getProperty(key).trim());
        }
        // The device's storage is this machine's disk.
        File disk = new File("/");
        ShadowStatFs.registerStats("/", blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()),
                blocks(disk.getUsableSpace()));
        ScannerDevice.powerCycle();
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }
}
