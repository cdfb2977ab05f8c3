/*
 * Receives characteristic reads forwarded by GzBleManager, with the raw broadcast intent and GATT
 * status.
 */
package com.gz.ble.lib;

import android.content.Context;
import android.content.Intent;

public interface GzBleReceiverListner {
    void onBleReceiver(Context context, Intent intent, byte[] data, String uuid,
                       int status);
}
