package com.jalmeno.Main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Point;
import android.os.Handler;

import com.jalmeno.Main.ble.CommandSender;

/**
 * Static holders shared by the activities and the BLE code. GlobalInit must run before anything
 * that uses mainActivity, such as PictureSender.Launch creating its dialog.
 */
public class Global
{
    public static Handler        handlerDelayPost  = new Handler();

    /**
     * PictureSender sends MTU minus 3 bytes per write, so 50 payload bytes by default.
     */
    public static int MTU = 53; //默认MTU值
    public static Point offset = new Point();
    public static CommandSender commandSender;

    public static MainActivity mainActivity;
    
    public static BluetoothGatt mBluetoothGatt;
    public static BluetoothGattCharacteristic TxCharacteristic,RxCharacteristic;
    public static BluetoothAdapter mBluetoothAdapter;

    public static void GlobalInit(MainActivity mainActivity)
    {
        Global.mainActivity = mainActivity;

    }
}
