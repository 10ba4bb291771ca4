// Stand-in for OpenCV's Android helper org.opencv.android.Utils (openpnp's desktop OpenCV jar has no
// org.opencv.android): copies pixels between android.graphics.Bitmap and org.opencv.core.Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {

    /** Rows copied per step, to keep the temporary buffers small for page-sized images. */
    private static final int STRIP_ROWS = 64;

    private Utils() {
    }

    /**
     * Fills the Mat with the bitmap's pixels as 8-bit RGBA (CV_8UC4, rows = height, cols = width);
     * the Mat is (re)allocated to that size and type.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        mat.create(height, width, CvType.CV_8UC4);
        int[] argb = new int[width * Math.min(STRIP_ROWS, Math.max(height, 1))];
        byte[] rgba = new byte[argb.length * 4];
        for (int y0 = 0; y0 < height; y0 += STRIP_ROWS) {
            int rows = Math.min(STRIP_ROWS, height - y0);
            int n = rows * width;
            bmp.getPixels(argb, 0, width, 0, y0, width, rows);
            for (int i = 0, j = 0; i < n; i++, j += 4) {
                int c = argb[i];
                rgba[j] = (byte) (c >> 16);
                rgba[j + 1] = (byte) (c >> 8);
                rgba[j + 2] = (byte) c;
                rgba[j + 3] = (byte) (c >>> 24);
            }
            if (n == argb.length) {
                mat.put(y0, 0, rgba);
            } else {
                byte[] part = new byte[n * 4];
                System.arraycopy(rgba, 0, part, 0, part.length);
                mat.put(y0, 0, part);
            }
        }
    }

    /**
     * Copies an 8-bit Mat of the bitmap's size into the (mutable) bitmap: CV_8UC1 as gray,
     * CV_8UC3 as RGB and CV_8UC4 as RGBA. Other sizes or types are refused with
     * IllegalArgumentException.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not match Bitmap " + width + "x" + height);
        }
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, got "
                    + CvType.typeToString(mat.type()));
        }
        if (!bmp.isMutable()) {
            throw new IllegalArgumentException("Bitmap is immutable");
        }
        int stripPixels = width * Math.min(STRIP_ROWS, Math.max(height, 1));
        int[] argb = new int[stripPixels];
        byte[] src = new byte[stripPixels * channels];
        for (int y0 = 0; y0 < height; y0 += STRIP_ROWS) {
            int rows = Math.min(STRIP_ROWS, height - y0);
            int n = rows * width;
            byte[] buf = n == stripPixels ? src : new byte[n * channels];
            mat.get(y0, 0, buf);
            for (int i = 0, j = 0; i < n; i++, j += channels) {
                int r;
                int g;
                int b;
                int a = 0xff;
                if (channels == 1) {
                    r = g = b = buf[j] & 0xff;
                } else {
                    r = buf[j] & 0xff;
                    g = buf[j + 1] & 0xff;
                    b = buf[j + 2] & 0xff;
                    if (channels == 4) {
                        a = buf[j + 3] & 0xff;
                    }
                }
                argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            bmp.setPixels(argb, 0, width, 0, y0, width, rows);
        }
    }
}
