package com.jalmeno.Main.neje;

/**
 * The engraver's commands. Each is framed as the engraver's own frames: 0xFF, 0xAA, total length,
 * type, version, payload, 0x55. A request has the type of the reply it asks for, and values over
 * a byte go high byte first.
 */
public class Command {
    private static final int TYPE_VERIFY = 1;
    private static final int TYPE_STATE = 2;
    private static final int TYPE_SETTING = 3;
    private static final int TYPE_IMAGE = 4;
    private static final int TYPE_LOCATION = 5;
    private static final int TYPE_HEARTBEAT = 11;
    private static final int TYPE_EVENT = 12;
    private static final int TYPE_PROGRESS = 13;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PAUSE = 2;
    private static final int STATE_CARVING = 0x50;
    private static final int EVENT_TILT = 3;

    public static final byte[] cmdVerify = Generate(TYPE_VERIFY);
    public static final byte[] cmdRequestHeartBeat = Generate(TYPE_HEARTBEAT);
    public static final byte[] cmdRequestProgress = Generate(TYPE_PROGRESS);
    public static final byte[] cmdIdle = Generate(TYPE_STATE, STATE_IDLE);
    public static final byte[] cmdPause = Generate(TYPE_STATE, STATE_PAUSE);
    public static final byte[] cmdResume = Generate(TYPE_STATE, STATE_CARVING);
    public static final byte[] cmdResetTiltError = Generate(TYPE_EVENT, EVENT_TILT);

    /**
     * The header of a new image: its place, its width padded to whole bytes, its height, the
     * number of data bytes that follow in raw packets, and its real width.
     */
    public static byte[] GenerateSendNewImageCommand(char mode, int x, int y, int paddedWidth, int height, int dataLength, int width) {
        return Generate(TYPE_IMAGE, mode, x >> 8, x, y >> 8, y, paddedWidth >> 8, paddedWidth, height >> 8, height,
                dataLength >> 24, dataLength >> 16, dataLength >> 8, dataLength, width >> 8, width);
    }

    /**
     * Moves the laser's frame to the image's place: mode 2 shows it, mode 0 stops showing it.
     */
    public static byte[] GenerateLocationCommand(char mode, int locationMode, int x, int y, int width, int height) {
        return Generate(TYPE_LOCATION, mode, locationMode, x >> 8, x, y >> 8, y, width >> 8, width, height >> 8, height);
    }

    public static byte[] GenerateSettingCommand(Device.Setting setting) {
        return Generate(TYPE_SETTING, setting.carvingTime, setting.pwmValue, setting.weakLevel, setting.senseLevel, setting.fastMode);
    }

    private static byte[] Generate(int type, int... payload) {
        byte[] cmd = new byte[payload.length + 6];
        cmd[0] = (byte) 0xFF;
        cmd[1] = (byte) 0xAA;
        cmd[2] = (byte) cmd.length;
        cmd[3] = (byte) type;
        cmd[4] = 1;
        for (int i = 0; i < payload.length; i++) {
            cmd[5 + i] = (byte) payload[i];
        }
        cmd[cmd.length - 1] = 0x55;
        return cmd;
    }
}
