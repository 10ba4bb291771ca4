/*
 * Forwards every call made on the scan-manager proxy to the wrapped object, gated by the
 * SDKVersion annotation. The firmware SDK version is read once, from a system property, at
 * construction. A method whose since version is newer than the firmware is not invoked: it shows a
 * toast, logs an error and returns null. A method at or past its deprecated version still runs,
 * then logs a warning.
 */
package com.dorrania.sdk;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorrania.sdk.annotation.SDKVersion;
import com.dorrania.sdk.impl.HGScanManagerImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class HGManagerHandler implements InvocationHandler {

    private final static String TAG = "HGSDK";
    private Object mObj = null;
    private String mCmpVersion = "";

    public HGManagerHandler(Object o) {
        mObj = o;
        mCmpVersion = SystemProperties.get("persist.sys.sdk.version");
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.d(TAG, "method: " + method.getName());
        Object result = null;

        SDKVersion annotation = method.getAnnotation(SDKVersion.class);
        if (annotation != null) {
            String since = annotation.since();
            // A blank since means there is no requirement, so the call goes through.
            if (!TextUtils.isEmpty(since) && !isSupportMethod(since)) {
                Toast.makeText(HGScanManagerImpl.applicationContext, "当前固件不支持" + method.getName() + "方法！"
                        , Toast.LENGTH_SHORT).show();
                Log.e("HGSDK", "当前固件SDK版本不支持" + method.getName() + "方法调用，请升级固件版本后使用！");
            } else {
                result = method.invoke(mObj, args);
            }
            String deprecated = annotation.deprecated();
            if (!TextUtils.isEmpty(deprecated) && isDeprecated(deprecated)) {
                Log.w(TAG, method.getName() + "方法已过时。");
            }
        } else {
            result = method.invoke(mObj, args);
        }
        return result;
    }

    /**
     * Compares the dotted numbers part by part, for as many parts as since has; the first unequal
     * part decides, and equal versions count as supported. For example, firmware 1.2.3 against
     * since 1.3.0 gives false at the second part. A firmware string with fewer than three parts is
     * never supported.
     */
    private boolean isSupportMethod(String since) {
        String[] splitedCmp = mCmpVersion.trim().split("\\.");
        String[] splitedSince = since.split("\\.");
        if (TextUtils.isEmpty(mCmpVersion) || splitedCmp.length < 3) {
            return false;
        }
        for (int i = 0; i < splitedSince.length; i++) {
            if (Integer.parseInt(splitedCmp[i]) < Integer.parseInt(splitedSince[i])) {
                return false;
            } else if (Integer.parseInt(splitedCmp[i]) > Integer.parseInt(splitedSince[i])) {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns true when the firmware is at or past the deprecated version, or when the firmware
     * string is empty or runs out of parts first. For example, firmware 2.0.1 against deprecated
     * 1.9 gives true at the first part.
     */
    private boolean isDeprecated(String deprecated) {
        String[] splitedCmp = mCmpVersion.split("\\.");
        String[] splitedSince = deprecated.split("\\.");

        for (int i = 0; i < splitedSince.length; i++) {
            if (TextUtils.isEmpty(mCmpVersion) || splitedCmp.length <= i
                    || Integer.parseInt(splitedCmp[i]) > Integer.parseInt(splitedSince[i])) {
                return true;
            } else if (Integer.parseInt(splitedCmp[i]) < Integer.parseInt(splitedSince[i])) {
                return false;
            }
        }
        return true;
    }
}
