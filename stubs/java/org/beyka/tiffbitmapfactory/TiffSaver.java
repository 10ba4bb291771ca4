// Stand-in for TiffBitmapFactory's TiffSaver (not served by any registry): writes an image as a
// single-page TIFF with the JDK's javax.imageio TIFF writer, with the compression, resolution and
// author/copyright tags of the given options.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

public final class TiffSaver {

    private static final String TAG = "TiffSaver";
    /** Pixels whose luminance is below this are black in a bilevel (CCITT) image. */
    private static final int BLACK_BELOW = 128;

    private TiffSaver() {
    }

    /** What to write with the image. Unset fields: no compression, no resolution, no tags. */
    public static class SaveOptions {
        public CompressionScheme compressionScheme;
        public String author;
        public String copyright;
        public ResolutionUnit resUnit;
        public float xResolution;
        public float yResolution;

        public SaveOptions() {
        }
    }

    /**
     * Writes the pixels of an 8-bit OpenCV Mat, given by its data address (a continuous Mat:
     * rows of width * channels bytes), as a TIFF at path. channels: 1 gray, 3 RGB, 4 RGBA (the
     * Android order, as org.opencv.android.Utils uses).
     * Returns true when the file was written.
     */
    public static boolean saveMat(String path, long matDataAddr, SaveOptions options, int width, int height,
                                  int channels) {
        if (path == null || matDataAddr == 0 || width <= 0 || height <= 0
                || (channels != 1 && channels != 3 && channels != 4)) {
            Log.e(TAG, "saveMat: bad arguments (addr=" + matDataAddr + ", " + width + "x" + height
                    + "x" + channels + ")");
            return false;
        }
        try {
            long rowBytes = (long) width * channels;
            byte[] row = new byte[(int) rowBytes];
            int[] gray = new int[width];
            PixelSink sink = PixelSink.create(options, width, height, channels == 1);
            NativeMemory mem = NativeMemory.get();
            for (int y = 0; y < height; y++) {
                mem.copy(matDataAddr + y * rowBytes, row);
                for (int x = 0, i = 0; x < width; x++, i += channels) {
                    if (channels == 1) {
                        gray[x] = row[i] & 0xff;
                    } else {
                        int r = row[i] & 0xff;
                        int g = row[i + 1] & 0xff;
                        int b = row[i + 2] & 0xff;
                        gray[x] = luminance(r, g, b);
                        if (sink.color != null) {
                            sink.setRgb(x, y, r, g, b);
                        }
                    }
                }
                sink.setGrayRow(y, gray);
            }
            return write(path, sink, options);
        } catch (Throwable e) {
            Log.e(TAG, "saveMat failed: " + e);
            return false;
        }
    }

    /** Writes the bitmap as a TIFF at path. Returns true when the file was written. */
    public static boolean saveBitmap(String path, Bitmap bitmap, SaveOptions options) {
        if (path == null || bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            Log.e(TAG, "saveBitmap: bad arguments");
            return false;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            PixelSink sink = PixelSink.create(options, width, height, false);
            int[] argb = new int[width];
            int[] gray = new int[width];
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(argb, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int c = argb[x];
                    int r = (c >> 16) & 0xff;
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    gray[x] = luminance(r, g, b);
                    if (sink.color != null) {
                        sink.setRgb(x, y, r, g, b);
                    }
                }
                sink.setGrayRow(y, gray);
            }
            return write(path, sink, options);
        } catch (Throwable e) {
            Log.e(TAG, "saveBitmap failed: " + e);
            return false;
        }
    }

    private static int luminance(int r, int g, int b) {
        return (r * 299 + g * 587 + b * 114 + 500) / 1000;
    }

    /**
     * The image being built: bilevel (TYPE_BYTE_BINARY) for CCITT fax 4, otherwise 8-bit gray for
     * a gray source and RGB for a colour one.
     */
    private static final class PixelSink {
        private final BufferedImage image;
        /** Non-null when colour pixels are kept (uncompressed colour output). */
        final BufferedImage color;
        private final boolean bilevel;
        private final int width;

        private PixelSink(BufferedImage image, boolean bilevel, boolean color) {
            this.image = image;
            this.bilevel = bilevel;
            this.color = color ? image : null;
            this.width = image.getWidth();
        }

        static PixelSink create(SaveOptions options, int width, int height, boolean graySource) {
            if (options != null && options.compressionScheme == CompressionScheme.CCITTFAX4) {
                return new PixelSink(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), true, false);
            }
            if (graySource) {
                return new PixelSink(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY), false, false);
            }
            return new PixelSink(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), false, true);
        }

        void setRgb(int x, int y, int r, int g, int b) {
            color.setRGB(x, y, (r << 16) | (g << 8) | b);
        }

        void setGrayRow(int y, int[] lum) {
            if (bilevel) {
                WritableRaster raster = image.getRaster();
                for (int x = 0; x < width; x++) {
                    // default TYPE_BYTE_BINARY palette: sample 0 black, 1 white
                    raster.setSample(x, y, 0, lum[x] < BLACK_BELOW ? 0 : 1);
                }
            } else if (color == null) {
                byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                for (int x = 0; x < width; x++) {
                    data[y * width + x] = (byte) lum[x];
                }
            }
        }

        BufferedImage image() {
            return image;
        }
    }

    private static boolean write(String path, PixelSink sink, SaveOptions options) throws IOException {
        // This stub encodes with the JDK's javax.imageio TIFF writer, which Android does not ship,
        // so it works only on a desktop JDK such as a Robolectric run. The library's TiffSaver
        // encodes natively through libtiff instead, so the compressions it accepts and the exact
        // bytes written can differ from this stub's output.
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        if (!writers.hasNext()) {
            Log.e(TAG, "no TIFF writer in this JDK");
            return false;
        }
        ImageWriter writer = writers.next();
        BufferedImage image = sink.image();
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "cannot replace " + path);
            return false;
        }
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (options != null && options.compressionScheme == CompressionScheme.CCITTFAX4) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType("CCITT T.6");
        }
        IIOMetadata metadata = buildMetadata(writer, image, param, options);
        boolean ok = false;
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            if (out == null) {
                return false;
            }
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, metadata), param);
            out.flush();
            ok = true;
        } finally {
            writer.dispose();
            if (!ok) {
                file.delete();
            }
        }
        return true;
    }

    private static IIOMetadata buildMetadata(ImageWriter writer, BufferedImage image, ImageWriteParam param,
                                             SaveOptions options) throws IOException {
        IIOMetadata base = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(base);
        BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
        // one strip for the whole page, so 2-D (fax 4) coding runs over every row
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), TIFFTag.TIFF_LONG, 1,
                new long[]{image.getHeight()}));
        if (options == null) {
            return dir.getAsMetadata();
        }
        if (options.resUnit != null && options.xResolution > 0 && options.yResolution > 0) {
            dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), TIFFTag.TIFF_SHORT, 1,
                    new char[]{(char) resolutionUnitValue(options.resUnit)}));
            dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1,
                    new long[][]{rational(options.xResolution)}));
            dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1,
                    new long[][]{rational(options.yResolution)}));
        }
        if (options.author != null) {
            dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_ARTIST), TIFFTag.TIFF_ASCII, 1,
                    new String[]{options.author}));
        }
        if (options.copyright != null) {
            dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_COPYRIGHT), TIFFTag.TIFF_ASCII, 1,
                    new String[]{options.copyright}));
        }
        return dir.getAsMetadata();
    }

    private static int resolutionUnitValue(ResolutionUnit unit) {
        switch (unit) {
            case INCH:
                return BaselineTIFFTagSet.RESOLUTION_UNIT_INCH;
            default:
                return BaselineTIFFTagSet.RESOLUTION_UNIT_NONE;
        }
    }

    /** A TIFF RATIONAL close to the value (denominator 1 for whole numbers, else 1000). */
    private static long[] rational(float value) {
        if (value == Math.rint(value)) {
            return new long[]{(long) value, 1L};
        }
        return new long[]{Math.round(value * 1000.0), 1000L};
    }

    /** Reads bytes at native addresses through sun.misc.Unsafe (module jdk.unsupported). */
    private static final class NativeMemory {
        private static NativeMemory instance;
        private final Object unsafe;
        private final java.lang.reflect.Method copyMemory;
        private final long byteArrayBase;

        private NativeMemory() throws ReflectiveOperationException {
            Class<?> c = Class.forName("sun.misc.Unsafe");
            Field f = c.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = f.get(null);
            copyMemory = c.getMethod("copyMemory", Object.class, long.class, Object.class, long.class, long.class);
            byteArrayBase = ((Number) c.getMethod("arrayBaseOffset", Class.class).invoke(unsafe, byte[].class))
                    .longValue();
        }

        static synchronized NativeMemory get() throws ReflectiveOperationException {
            if (instance == null) {
                instance = new NativeMemory();
            }
            return instance;
        }

        void copy(long address, byte[] dest) throws ReflectiveOperationException {
            copyMemory.invoke(unsafe, null, address, dest, byteArrayBase, (long) dest.length);
        }
    }
}
