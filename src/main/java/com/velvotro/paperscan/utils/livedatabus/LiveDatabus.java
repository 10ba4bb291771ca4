/*
 * Keeps one MutableLiveData per string key in a process-wide singleton, created on the first
 * request and returned to every later caller of either withSticky overload.
 */
package com.velvotro.paperscan.utils.livedatabus;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * 基于LiveData的消息总线，同一个key对应同一个LiveData。
 * LiveData会保留最后一个值，后注册的观察者也能收到（粘性）。
 */
public class LiveDatabus {

    private final Map<String, MutableLiveData<?>> bus = new HashMap<>();

    private static class Holder {
        private static final LiveDatabus INSTANCE = new LiveDatabus();
    }

    private LiveDatabus() {
    }

    public static LiveDatabus getInstance() {
        return Holder.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> MutableLiveData<T> withSticky(String key, Class<T> type) {
        // Synchronized so two threads asking for a new key get the same LiveData. The type is used
        // only in the unchecked cast, so one key asked for with two types returns the same object.
        if (!bus.containsKey(key)) {
            bus.put(key, new MutableLiveData<>());
        }
        return (MutableLiveData<T>) bus.get(key);
    }

    public MutableLiveData<Object> withSticky(String key) {
        return withSticky(key, Object.class);
    }
}
