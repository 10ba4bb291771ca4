/*
 * Answers two network questions. It checks whether the active network is connected, through
 * ConnectivityManager. It also finds the first non-loopback address of the wanted IP family by
 * walking every interface and its addresses in enumeration order.
 */
package com.velvotro.paperscan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetWorkUtil {

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that is treated as having no network.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 取本机第一个非回环地址
     *
     * @param useIPv4 true取IPv4地址，false取IPv6地址
     * @return 没有时返回空字符串
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = address instanceof Inet4Address;
                    // Addresses of the other family are skipped, and the walk moves on to the next
                    // address.
                    if (useIPv4) {
                        if (isIPv4) {
                            return host;
                        }
                    } else if (!isIPv4) {
                        // 去掉IPv6的网卡后缀，如 %eth0
                        int index = host.indexOf('%');
                        // For example, "fe80::1%wlan0" becomes "FE80::1". An address without a
                        // suffix is only upper-cased.
                        return index < 0 ? host.toUpperCase() : host.substring(0, index).toUpperCase();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Also reached when the walk throws SocketException, after its stack trace is printed.
        return "";
    }
}
