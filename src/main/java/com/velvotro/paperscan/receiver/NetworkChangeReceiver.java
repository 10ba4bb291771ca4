/*
 * Turns connectivity-change broadcasts into three callbacks on one registered observer: connected,
 * connecting or disconnected. onReceive ignores other actions and does nothing until an observer
 * is set. A missing ConnectivityManager and a null active network are both reported as a
 * disconnect. Otherwise the active network's NetworkInfo.State picks the callback.
 */
package com.velvotro.paperscan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 功能：通过广播接收器实时监听网络状态的改变
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Only one observer is held: each setter call replaces the previous one, and passing null
     * silences the receiver.
     */
    private NetStateChangeObserver mNetStateChangeObserver;

    public void setNetStateChangeObserver(NetStateChangeObserver netStateChangeObserver){
        this.mNetStateChangeObserver = netStateChangeObserver;
    }

    /**
     * 接收广播的回调方法
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
            // Returns before the system service is looked up, so no work is done without an
            // observer.
            if(mNetStateChangeObserver == null) return;

            ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null){
                mNetStateChangeObserver.onDisconnect();
                return;
            }
            //得到活动网络状态
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network is handled like a missing service, as a plain disconnect
            // rather than an unknown state.
            if(networkInfo == null){
                mNetStateChangeObserver.onDisconnect();
                return;
            }
            //连接和连接中状态
            NetworkInfo.State state = networkInfo.getState();
            // CONNECTING is reported as onConnecting; every other state, including DISCONNECTED
            // and SUSPENDED, as a disconnect.
            if(state == NetworkInfo.State.CONNECTED){//已连接
                mNetStateChangeObserver.onConnect();
            }else if(state == NetworkInfo.State.CONNECTING){
                mNetStateChangeObserver.onConnecting();
            }else {
                mNetStateChangeObserver.onDisconnect();
            }
        }
    }

    /**
     * 观察者模式，用于通知连接的三个状态，连接、连接中、未连接
     */
    public interface NetStateChangeObserver{
        void onConnect();
        void onConnecting();
        void onDisconnect();
    }
}
