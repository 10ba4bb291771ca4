/*
 * Forwards screen-on and screen-off broadcasts to one optional listener and logs every received
 * action. Any other action is logged and otherwise ignored.
 */
package com.velvotro.paperscan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 功能：实时更新锁屏状态（灭屏或亮屏）
 */
public class ScreenStatusReceiver extends BroadcastReceiver {

    private String TAG = ScreenStatusReceiver.class.getSimpleName();
    /**
     * Holds a single listener, replaced by each setScreenListener call; while it is null,
     * broadcasts are only logged.
     */
    private ScreenStatusListener listener;

    public void setScreenListener(ScreenStatusListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Logged before the action is matched, so unrelated actions still show up in the log.
        Log.d(TAG, "onReceive: " + action);

        if(Intent.ACTION_SCREEN_ON.equals(action)){//开屏
            if(listener != null){
                listener.onScreenOn();
            }
        }
        else if(Intent.ACTION_SCREEN_OFF.equals(action)){//锁
            if(listener != null){
                listener.onScreenOff();
            }
        }
    }

    /**
     * 接口观察模式——亮屏、灭屏的回调
     */
    public interface ScreenStatusListener{
        void onScreenOn();
        void onScreenOff();
    }
}
