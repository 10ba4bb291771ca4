/*
 * Hands out one IHGSanManager, built as a dynamic proxy over HGScanManagerImpl, created on the
 * first getInstance call and reused afterwards.
 */
package com.dorrania.sdk;

import com.dorrania.sdk.api.IHGSanManager;
import com.dorrania.sdk.impl.HGScanManagerImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class HGScanManager {

    private static IHGSanManager mInstance = null;

    // Calls go through HGManagerHandler, which checks the firmware SDK version.
    public static IHGSanManager getInstance() {
        if(mInstance == null) {
            HGScanManagerImpl scanmanager = new HGScanManagerImpl();
            InvocationHandler handler = new HGManagerHandler(scanmanager);
            ClassLoader loader = scanmanager.getClass().getClassLoader();
            // The proxy implements only IHGSanManager, so it cannot be cast to HGScanManagerImpl.
            mInstance = (IHGSanManager) Proxy.newProxyInstance(loader, new Class[]{IHGSanManager.class}, handler);
        }
        return mInstance;
    }


}
