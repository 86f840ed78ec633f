package com.jalmeno.Main.neje;

/**
 * An engraver: its model, what its device descriptor tells (work area in pixels, steps, sizes in
 * millimetres, the features it has) and its current settings.
 */
public class Device {
    public enum MODEL {
        BLE_2019,
        MASTER_2,
        MASTER_2_Plus,
        MASTER_2_Max,
        MASTER_2_mini,
        Master_2S,
        Master_2S_Plus,
        Master_2S_Max,
        Master_2S_Mix
    }

    /**
     * The settings the engraver reports and takes, one byte each.
     */
    public static class Setting {
        public byte carvingTime;
        public byte pwmValue;
        public byte weakLevel;
        public byte senseLevel;
        public byte fastMode;
    }

    public MODEL model;
    public Setting setting = new Setting();

    public int firmwareVersion;
    public int maxWidth, maxHeight;
    public int maxStepX, maxStepY;
    public float mmPerPixel, mmPerStep;
    public int roomSize;
    public int liteVersion, pcbVersion;

    public boolean supportHeartBeat;
    public boolean supportCNC;
    public boolean supportBattery;
    public boolean supportLaserTempMeasure;
    public boolean supportLaserPwm;
    public boolean supportAccSense;
    public boolean supportWeakLevelAdjust;
    public boolean supportFastSlowModeSwitch;
    public boolean supportPreviewSpeedAdjust;

    public Device(MODEL model) {
        this.model = model;
    }

    /**
     * A device for debugging without Bluetooth: an 80 mm square work area at 0.1 mm per pixel.
     */
    public static Device GetVirtualDevice() {
        Device device = new Device(MODEL.MASTER_2);
        device.maxWidth = 800;
        device.maxHeight = 800;
        device.maxStepX = 800;
        device.maxStepY = 800;
        device.mmPerPixel = 0.1f;
        device.mmPerStep = 0.1f;
        device.supportLaserPwm = true;
        device.setting.carvingTime = 20;
        device.setting.pwmValue = 100;
        return device;
    }
}
