/*
 * Reads an image file's metadata with Apache Commons Imaging and logs it, along with the
 * horizontal and vertical DPI and the physical size in inches. Any failure is caught, printed and
 * logged as an error, and nothing is returned to the caller.
 */
package com.velvotro.paperscan.utils;

import java.io.File;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;

public class Dpi {
    private final static String TAG = Dpi.class.getSimpleName();
    public static void getImageInfoByCommonsImaging(String imageFilePath) {

        try {
            ImageInfo imageInfo = Imaging.getImageInfo(new File(imageFilePath));
            LogUtils.info(TAG, "-----------------start-通过commons-imaging获取图片数据----------------");
            LogUtils.info(TAG, imageInfo.toString());
            LogUtils.info(TAG, "-----------------end-通过commons-imaging获取图片数据----------------");

            int xDpi = imageInfo.getPhysicalWidthDpi();

            int yDpi = imageInfo.getPhysicalHeightDpi();

            LogUtils.info(TAG, "xDpi:" + xDpi + ",yDpi:" + yDpi);
            LogUtils.info(TAG, "getPhysicalHeightInch:" + imageInfo.getPhysicalHeightInch() + ",getPhysicalWidthInch:" + imageInfo.getPhysicalWidthInch());


        } catch (Exception e) {
            // Errors such as a missing file or an unreadable format end here, so callers get no
            // signal beyond the log.
            e.printStackTrace();
            LogUtils.error(TAG, e.getMessage());
        }
    }
}
