// Stand-in for the desk scanner device behind SDKNative, for running on Robolectric: its paper
// tray and cover sensor. The tray is a folder (system property scanner.tray); each image file in
// it, taken in name order, is one side of paper. A file named cover-open in it means the cover is
// open. Scanned and ejected paper goes to the folder beside it, <tray>-out.
package scanner.stub;

import com.dorrania.sdk.def.EventDef;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class PaperTray {

    static final String COVER_OPEN = "cover-open";
    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".bmp", ".tif", ".tiff"};

    /**
     * What a sheet named in the tray does when fed: a name containing "double" is a double sheet,
     * "pickfail" a sheet the wheel fails to pick, "jam" a sheet that jams. SAMPLE is a side that
     * cannot be read or written.
     */
    enum Fault {
        DOUBLE("double", EventDef.S_EVT_DOUBLEPAPER, EventDef.STATE_ERROR, DeviceProperties.DOUBLE),
        PICK("pickfail", EventDef.S_EVT_JAM_IN, EventDef.STATE_ERROR_JAM, DeviceProperties.JAM_IN),
        JAM("jam", EventDef.S_EVT_JAM_OUT, EventDef.STATE_ERROR_JAM, DeviceProperties.JAM_OUT),
        SAMPLE(null, EventDef.S_EVT_SAMPLE_ERR, EventDef.STATE_ERROR, null);

        final String mark;
        final int code;
        final String state;
        final String counter;

        Fault(String mark, int code, String state, String counter) {
            this.mark = mark;
            this.code = code;
            this.state = state;
            this.counter = counter;
        }
    }

    /** One sheet: its front, and in duplex its back. */
    static final class Sheet {
        final List<File> sides;

        Sheet(List<File> sides) {
            this.sides = sides;
        }

        Fault fault() {
            for (File side : sides) {
                String name = side.getName().toLowerCase(Locale.ROOT);
                for (Fault fault : Fault.values()) {
                    if (fault.mark != null && name.contains(fault.mark)) {
                        return fault;
                    }
                }
            }
            return null;
        }

        /** The sheet leaves the tray for the output folder. */
        void moveOut() throws IOException {
            File out = outFolder();
            if (!out.isDirectory() && !out.mkdirs()) {
                throw new IOException("cannot create " + out);
            }
            for (File side : sides) {
                if (side.exists()) {
                    Files.move(side.toPath(), new File(out, side.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private PaperTray() {
    }

    static File folder() {
        String path = System.getProperty("scanner.tray");
        if (path == null || path.isEmpty()) {
            path = new File(System.getProperty("java.io.tmpdir"), "scanner-tray").getPath();
        }
        return new File(path).getAbsoluteFile();
    }

    static File outFolder() {
        File tray = folder();
        return new File(tray.getParentFile(), tray.getName() + "-out");
    }

    /** The sides of paper in the tray, in name order. */
    static List<File> sides() {
        File[] files = folder().listFiles(PaperTray::isPaper);
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return Arrays.asList(files);
    }

    static boolean hasPaper() {
        return !sides().isEmpty();
    }

    static boolean isCoverOpen() {
        return new File(folder(), COVER_OPEN).exists();
    }

    /** What the sensors see, to notice a change: the sides in the tray and the cover. */
    static String look() {
        StringBuilder sb = new StringBuilder(isCoverOpen() ? "open:" : "closed:");
        for (File side : sides()) {
            sb.append(side.getName()).append('/').append(side.length()).append(',');
        }
        return sb.toString();
    }

    /** The next sheet, one side in simplex and two in duplex (one if only one is left), or null. */
    static Sheet next(boolean duplex) {
        List<File> sides = sides();
        if (sides.isEmpty()) {
            return null;
        }
        int count = duplex ? Math.min(2, sides.size()) : 1;
        return new Sheet(new ArrayList<>(sides.subList(0, count)));
    }

    private static boolean isPaper(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (!file.isFile() || name.startsWith(".")) {
            return false;
        }
        for (String type : IMAGE_TYPES) {
            if (name.endsWith(type)) {
                return true;
            }
        }
        return false;
    }
}
