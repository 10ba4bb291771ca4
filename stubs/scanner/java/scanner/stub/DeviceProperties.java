// Stand-in for the desk scanner device behind SDKNative, for running on Robolectric: the counters
// and the FPGA version that the device keeps in its system properties. Their starting values come
// from stubs/scanner/device.properties, applied before the app starts.
package scanner.stub;

import android.os.SystemProperties;

import com.dorrania.sdk.data.Statistics;

final class DeviceProperties {

    /** Sheets scanned since the feed wheel counter was last cleared. */
    static final String PAGE = "persist.sys.scan.page";
    /** Sheets scanned before that. */
    static final String TOTAL_PAGE = "persist.sys.scan.total_page";
    /** Sheets picked by the wheel, faulted ones included. */
    static final String PICKED = "persist.sys.scan.cuo";
    /** Pick failures. */
    static final String JAM_IN = "persist.sys.scan.jam_in";
    /** Paper jams. */
    static final String JAM_OUT = "persist.sys.scan.jam_out";
    static final String DOUBLE = "persist.sys.scan.double";
    /** Every fault. */
    static final String ERROR = "persist.sys.scan.error";
    /** The FPGA version as major.minor. */
    static final String FPGA_VERSION = "persist.sys.fpga.version";

    private DeviceProperties() {
    }

    static int get(String key) {
        return SystemProperties.getInt(key, 0);
    }

    static synchronized void add(String key, int count) {
        SystemProperties.set(key, Integer.toString(get(key) + count));
    }

    /** A new wheel: its pages move into the total. */
    static synchronized void clearWheel() {
        add(TOTAL_PAGE, get(PAGE));
        SystemProperties.set(PAGE, "0");
    }

    static Statistics statistics() {
        Statistics statistics = new Statistics();
        statistics.setTotalPage(get(TOTAL_PAGE) + get(PAGE));
        statistics.setCuoNum(get(PICKED));
        statistics.setJamInNum(get(JAM_IN));
        statistics.setJamOutNum(get(JAM_OUT));
        statistics.setDoubleNum(get(DOUBLE));
        statistics.setErrorNum(get(ERROR));
        return statistics;
    }

    /** major << 16 | minor; a device with no version recorded has 1.0. */
    static int fpgaVersion() {
        String[] parts = SystemProperties.get(FPGA_VERSION, "1.0").trim().split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return major << 16 | minor;
    }

    static void setFpgaVersion(int version) {
        SystemProperties.set(FPGA_VERSION, (version >>> 16) + "." + (version & 0xFFFF));
    }
}
