// Stand-in for OpenCV contrib's org.opencv.wechat_qrcode.WeChatQRCode (openpnp's OpenCV has no contrib
// modules): finds and decodes every QR code in an image by handing it on to ZXing. The CNN model
// files the real detector can use are not needed and are not read.
package org.opencv.wechat_qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.detector.FinderPattern;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class WeChatQRCode {

    /** Live detectors by handle; delete(handle) removes one. */
    private static final Map<Long, String[]> LIVE = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    /** Handle of this detector (kept as OpenCV's wrappers name it). */
    protected final long nativeObj;

    /**
     * A detector. The four paths name the detection and super-resolution models of the real
     * module; they are recorded but not needed (ZXing does the work).
     */
    public WeChatQRCode(String detector_prototxt_path, String detector_caffe_model_path,
                        String super_resolution_prototxt_path, String super_resolution_caffe_model_path) {
        nativeObj = NEXT_HANDLE.getAndIncrement();
        LIVE.put(nativeObj, new String[]{detector_prototxt_path, detector_caffe_model_path,
                super_resolution_prototxt_path, super_resolution_caffe_model_path});
    }

    /** Decodes every QR code in the image (8-bit gray, BGR or BGRA). Empty list when none. */
    public List<String> detectAndDecode(Mat img) {
        return decode(img, null);
    }

    /**
     * Decodes every QR code in the image and replaces the contents of points with one 4x2 CV_32F
     * Mat per code: its corners (x, y) top-left, top-right, bottom-right, bottom-left, in the
     * image's pixel coordinates, in the order of the returned texts.
     */
    public List<String> detectAndDecode(Mat img, List<Mat> points) {
        return decode(img, points);
    }

    @Override
    protected void finalize() throws Throwable {
        delete(nativeObj);
    }

    /** Frees the detector with this handle; using it afterwards throws IllegalStateException. */
    protected static void delete(long nativeObj) {
        LIVE.remove(nativeObj);
    }

    private List<String> decode(Mat img, List<Mat> points) {
        if (!LIVE.containsKey(nativeObj)) {
            throw new IllegalStateException("WeChatQRCode used after delete");
        }
        if (points != null) {
            points.clear();
        }
        List<String> texts = new ArrayList<>();
        if (img == null || img.empty()) {
            return texts;
        }
        int width = img.cols();
        int height = img.rows();
        byte[] luma = toGray(img);
        LuminanceSource source = new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);

        List<Result> results = findAll(source);
        for (Result r : results) {
            texts.add(r.getText());
            if (points != null) {
                points.add(cornersOf(r));
            }
        }
        return texts;
    }

    /** 8-bit gray pixels of the image, row after row. */
    private static byte[] toGray(Mat img) {
        Mat src = img;
        Mat tmp8 = null;
        Mat gray = null;
        try {
            if (src.depth() != CvType.CV_8U) {
                tmp8 = new Mat();
                src.convertTo(tmp8, CvType.CV_8U);
                src = tmp8;
            }
            switch (src.channels()) {
                case 1:
                    gray = src;
                    break;
                case 3:
                    gray = new Mat();
                    Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
                    break;
                case 4:
                    gray = new Mat();
                    Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGRA2GRAY);
                    break;
                default:
                    throw new IllegalArgumentException("unsupported channel count " + src.channels());
            }
            byte[] data = new byte[gray.rows() * gray.cols()];
            gray.get(0, 0, data);
            return data;
        } finally {
            if (gray != null && gray != img && gray != tmp8) {
                gray.release();
            }
            if (tmp8 != null) {
                tmp8.release();
            }
        }
    }

    /**
     * Every QR code ZXing finds: first the multi-code QR reader, then a whole-image search that
     * splits the image around each find, each with the hybrid and then the global binarizer.
     */
    private static List<Result> findAll(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        List<Result> found = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            BinaryBitmap bitmap = new BinaryBitmap(pass == 0
                    ? new HybridBinarizer(source) : new GlobalHistogramBinarizer(source));
            addNew(found, decodeMultiple(new QRCodeMultiReader(), bitmap, hints));
            addNew(found, decodeMultiple(new GenericMultipleBarcodeReader(new QRCodeReader()), bitmap, hints));
            if (!found.isEmpty()) {
                break;
            }
        }
        return found;
    }

    private interface MultiReader {
        Result[] decode(BinaryBitmap bitmap, Map<DecodeHintType, ?> hints) throws NotFoundException;
    }

    private static Result[] decodeMultiple(QRCodeMultiReader reader, BinaryBitmap bitmap,
                                           Map<DecodeHintType, ?> hints) {
        return decodeMultiple((b, h) -> reader.decodeMultiple(b, h), bitmap, hints);
    }

    private static Result[] decodeMultiple(GenericMultipleBarcodeReader reader, BinaryBitmap bitmap,
                                           Map<DecodeHintType, ?> hints) {
        return decodeMultiple((b, h) -> reader.decodeMultiple(b, h), bitmap, hints);
    }

    private static Result[] decodeMultiple(MultiReader reader, BinaryBitmap bitmap, Map<DecodeHintType, ?> hints) {
        try {
            return reader.decode(bitmap, hints);
        } catch (NotFoundException e) {
            return new Result[0];
        } catch (RuntimeException e) {
            // a damaged symbol can make ZXing throw while decoding; treat it as not found
            return new Result[0];
        }
    }

    /** Adds the results that are not already in the list (same text at about the same place). */
    private static void addNew(List<Result> found, Result[] more) {
        for (Result r : more) {
            if (r == null || r.getText() == null) {
                continue;
            }
            float[] c = center(r);
            boolean dup = false;
            for (Result f : found) {
                if (!f.getText().equals(r.getText())) {
                    continue;
                }
                float[] fc = center(f);
                float[] size = extent(f);
                if (Math.abs(fc[0] - c[0]) <= size[0] && Math.abs(fc[1] - c[1]) <= size[1]) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                found.add(r);
            }
        }
    }

    private static float[] center(Result r) {
        float[][] k = corners(r);
        return new float[]{(k[0][0] + k[1][0] + k[2][0] + k[3][0]) / 4f, (k[0][1] + k[1][1] + k[2][1] + k[3][1]) / 4f};
    }

    private static float[] extent(Result r) {
        float[][] k = corners(r);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] p : k) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        return new float[]{Math.max(1f, (maxX - minX) / 2f), Math.max(1f, (maxY - minY) / 2f)};
    }

    private static Mat cornersOf(Result r) {
        float[][] k = corners(r);
        Mat m = new Mat(4, 2, CvType.CV_32F);
        float[] data = new float[8];
        for (int i = 0; i < 4; i++) {
            data[2 * i] = k[i][0];
            data[2 * i + 1] = k[i][1];
        }
        m.put(0, 0, data);
        return m;
    }

    /**
     * The symbol's outer corners (top-left, top-right, bottom-right, bottom-left) from ZXing's
     * finder-pattern centres (bottom-left, top-left, top-right). A finder centre lies 3.5 modules
     * inside its corner; the module count across comes from the symbol version (found from the
     * number of data codewords and the error correction level), else from the finder pattern's
     * estimated module size.
     */
    private static float[][] corners(Result r) {
        ResultPoint[] p = r.getResultPoints();
        if (p == null || p.length < 3) {
            float[][] none = new float[4][2];
            return none;
        }
        float blx = p[0].getX(), bly = p[0].getY();
        float tlx = p[1].getX(), tly = p[1].getY();
        float trx = p[2].getX(), try_ = p[2].getY();
        float ux = trx - tlx, uy = try_ - tly;   // top-left -> top-right finder centres
        float vx = blx - tlx, vy = bly - tly;    // top-left -> bottom-left finder centres
        int dimension = dimensionOf(r, p);
        float k = dimension > 7 ? 3.5f / (dimension - 7) : 0f;
        return new float[][]{
                {tlx - k * (ux + vx), tly - k * (uy + vy)},
                {trx + k * ux - k * vx, try_ + k * uy - k * vy},
                {trx + vx + k * (ux + vx), try_ + vy + k * (uy + vy)},
                {blx - k * ux + k * vx, bly - k * uy + k * vy},
        };
    }

    /** Modules per side of the symbol, or 0 when unknown. */
    private static int dimensionOf(Result r, ResultPoint[] p) {
        byte[] raw = r.getRawBytes();
        Object ec = r.getResultMetadata() == null ? null
                : r.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
        if (raw != null && ec != null) {
            try {
                ErrorCorrectionLevel level = ErrorCorrectionLevel.valueOf(ec.toString());
                for (int v = 1; v <= 40; v++) {
                    Version version = Version.getVersionForNumber(v);
                    Version.ECBlocks blocks = version.getECBlocksForLevel(level);
                    int data = version.getTotalCodewords() - blocks.getTotalECCodewords();
                    if (data == raw.length) {
                        return version.getDimensionForVersion();
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // unknown level name: fall back to the module size
            }
        }
        float moduleSize = 0f;
        int n = 0;
        for (int i = 0; i < 3; i++) {
            if (p[i] instanceof FinderPattern) {
                moduleSize += ((FinderPattern) p[i]).getEstimatedModuleSize();
                n++;
            }
        }
        if (n == 0 || moduleSize <= 0f) {
            return 0;
        }
        moduleSize /= n;
        double across = (ResultPoint.distance(p[1], p[2]) + ResultPoint.distance(p[1], p[0])) / 2.0 / moduleSize;
        // dimension = 17 + 4 * version, and the finder centres are dimension - 7 modules apart
        int version = (int) Math.round((across + 7 - 17) / 4.0);
        version = Math.max(1, Math.min(40, version));
        return 17 + 4 * version;
    }
}
