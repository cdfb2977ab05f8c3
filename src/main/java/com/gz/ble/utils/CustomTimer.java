/*
 * Counts whole seconds on the main looper from construction, through one runnable that reposts
 * itself each second. Each run increments the count and mirrors it on the optional progress bar.
 * Below timeout it calls onTick; on reaching timeout it calls onTimeout once and stops reposting.
 * stop() removes any pending run, so no later callbacks arrive.
 */
package com.gz.ble.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * 秒计时器：构造即开始计时，每秒回调onTick(已过秒数)，到timeout秒回调onTimeout一次。
 * 回调在主线程上执行；progressBar可为null，不为null时显示已过的时间。
 */
public class CustomTimer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ProgressBar mProgressBar;
    private final int mTimeout;
    private final CustomTimerCallback mCallback;
    private int mElapsed = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mElapsed++;
            if (mProgressBar != null) {
                mProgressBar.setProgress(mElapsed);
            }
            // With timeout 3, onTick(1) and onTick(2) fire, then the third second fires onTimeout
            // instead; a timeout of 0 or 1 times out after the first second.
            if (mElapsed >= mTimeout) {
                mCallback.onTimeout();
            } else {
                mCallback.onTick(mElapsed);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public CustomTimer(ProgressBar progressBar, int timeout, CustomTimerCallback callback) {
        mProgressBar = progressBar;
        mTimeout = timeout;
        mCallback = callback;
        if (mProgressBar != null) {
            mProgressBar.setMax(timeout);
        }
        mHandler.postDelayed(mTick, 1000);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }
}
