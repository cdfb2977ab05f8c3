/*
 * Receives CustomTimer's per-second elapsed count and its single timeout notice.
 */
package com.gz.ble.utils;

/**
 * CustomTimer的回调：每秒一次onTick，到时一次onTimeout。
 */
public interface CustomTimerCallback {
    void onTimeout();

    void onTick(int howlong);
}
