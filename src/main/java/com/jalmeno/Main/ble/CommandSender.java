package com.jalmeno.Main.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

/**
 * Writes commands to the engraver's TX characteristic. Any thread may call Send: the writes run on
 * the handler's thread, in order, one at a time and a short gap apart, so commands sent back to
 * back all arrive.
 */
public class CommandSender {
    private static final String TAG = "CommandSender";
    private static final long GAP_MS = 20;

    private final Handler handler;
    private final boolean virtualDebug;
    private final BluetoothGattCharacteristic tx;
    private final BluetoothGatt gatt;
    private long nextWriteTime;

    public CommandSender(Handler handler, boolean virtualDebug, BluetoothGattCharacteristic tx, BluetoothGatt gatt) {
        this.handler = handler;
        this.virtualDebug = virtualDebug;
        this.tx = tx;
        this.gatt = gatt;
    }

    public synchronized void Send(final byte[] cmd) {
        if (virtualDebug) {
            Log.d(TAG, "虚拟发送：" + Arrays.toString(cmd));
            return;
        }
        long now = SystemClock.uptimeMillis();
        nextWriteTime = Math.max(now, nextWriteTime + GAP_MS);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                tx.setValue(cmd);
                gatt.writeCharacteristic(tx);
            }
        }, nextWriteTime);
    }
}
