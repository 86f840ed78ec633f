/*
 * Wraps one Robolectric shadow device: the constructor hooks the GATT connection, and onConnect
 * builds the service and puts a relay callback between the shadow GATT and the app's callback, so
 * every write the app makes passes through receive. Receive either gathers raw image bytes after
 * an accepted type 4 frame, or checks and records a frame and answers by its type. Each answer
 * goes out through send, posted to the main looper, so a test must run that looper to see it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the laser engraver, a device that can't be had here. It lives on Robolectric's
 * Bluetooth shadows: it advertises to the app's LE scan, serves the TX (0000FFE9) and RX (0000FFEA)
 * characteristics, reads what the app writes and answers with the engraver's frames
 * (0xFF 0xAA length type version payload 0x55) through onCharacteristicChanged.
 */
public class Engraver {
    public static final String ADDRESS = "66:55:44:33:22:11";
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID TX = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    static final UUID RX = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int IDLE = 0, PAUSED = 2, CARVING = 0x50;

    // Switches for the tests and the start
    public int modelCode = 0x17;
    public boolean withFeatures = true;
    public boolean busy;
    public boolean silent;

    // The engraver's state
    public int maxWidth = 800, maxHeight = 800;
    public int laserTemperature = 36, battery = 87, batteryTemperature = 29;
    public byte[] setting = {20, 50, 3, 5, 0}; // carving time, power, weak level, tilt sensitivity, fast mode
    public int state = IDLE;
    public int x, y, paddedWidth, width, height, progress;
    public final List<byte[]> frames = new ArrayList<>();
    private final ByteArrayOutputStream imageData = new ByteArrayOutputStream();
    private int imageBytesExpected;
    private int mtu = 23;

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;

    public Engraver(String name) {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        device = manager.getAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Sends an advertisement to every LE scan that is running. */
    public void advertise() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        app = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(rx);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                mtu = newMtu;
                app.onMtuChanged(g, newMtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // As on a phone, the write's callback comes later, and before the engraver's answer.
                handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
                receive(characteristic.getValue().clone());
            }
        });
        if (!silent) {
            handler.post(() -> shadowGatt.notifyConnection(ADDRESS));
        }
    }

    private void receive(byte[] value) {
        // A GATT write carries at most the MTU minus 3 bytes, so with the starting MTU of 23 a
        // write over 20 bytes fails the test.
        if (value.length > mtu - 3) {
            throw new IllegalStateException("a write of " + value.length + " bytes is over the MTU");
        }
        if (silent) {
            return;
        }
        if (imageBytesExpected > 0) {
            imageData.write(value, 0, value.length);
            if (imageData.size() >= imageBytesExpected) {
                imageReceived();
            }
            return;
        }
        int[] f = new int[value.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = value[i] & 0xFF;
        }
        if (f.length < 6 || f[0] != 0xFF || f[1] != 0xAA || f[2] != f.length || f[f.length - 1] != 0x55) {
            throw new IllegalStateException("not a frame: " + java.util.Arrays.toString(f));
        }
        frames.add(value);
        switch (f[3]) {
            case 1:
                sendDescriptor();
                sendSetting();
                sendState();
                break;
            case 11:
                send(11, 1, laserTemperature, battery, 0, 0, batteryTemperature);
                break;
            case 13:
                carveOn();
                break;
            case 3:
                for (int i = 0; i < setting.length; i++) {
                    setting[i] = value[5 + i];
                }
                sendSetting();
                break;
            case 2:
                state = f[5];
                sendState();
                break;
            case 4:
                if (busy || state != IDLE) {
                    send(4, 1, 0x02, 0);
                    break;
                }
                x = f[6] << 8 | f[7];
                y = f[8] << 8 | f[9];
                paddedWidth = f[10] << 8 | f[11];
                height = f[12] << 8 | f[13];
                imageBytesExpected = f[14] << 24 | f[15] << 16 | f[16] << 8 | f[17];
                width = f[18] << 8 | f[19];
                imageData.reset();
                send(4, 1, 0x02, 1);
                break;
            case 12:
                send(12, 1, 3, 0);
                break;
        }
    }

    private void imageReceived() {
        // The upload counts only if exactly one bit per padded pixel arrived: paddedWidth 16 and
        // height 10 need 16 / 8 * 10 = 20 bytes.
        boolean complete = imageData.size() == imageBytesExpected && imageBytesExpected == paddedWidth / 8 * height;
        imageBytesExpected = 0;
        send(4, 1, 0x04, complete ? 1 : 0);
        if (complete) {
            state = CARVING;
            progress = 0;
            sendState();
        }
    }

    /** Carves a quarter of the image on each progress request, then reports the work done. */
    private void carveOn() {
        if (state == CARVING) {
            progress = Math.min(100, progress + 25);
        }
        int pixels = paddedWidth * height;
        // With paddedWidth 16, height 10 and progress 25, there are 160 pixels and done is 40, so
        // row is 2 and column is 8 because even rows run forward; the 120 pixels left at
        // setting[0] 20 give 2 seconds.
        int done = Math.min(pixels - 1, pixels * progress / 100);
        int row = paddedWidth == 0 ? 0 : done / paddedWidth;
        int column = paddedWidth == 0 ? 0 : row % 2 == 0 ? done % paddedWidth : paddedWidth - 1 - done % paddedWidth;
        int secondsLeft = Math.min(0xFFFF, (pixels - done) * setting[0] / 1000);
        send(13, 2, 0x25, progress, secondsLeft >> 8, secondsLeft, column >> 8, column, row >> 8, row);
        if (state == CARVING && progress == 100) {
            state = IDLE;
            send(12, 1, 1, 1);
            sendState();
        }
    }

    /** Whether the received image has pixel (px, py) set: even rows run left to right, odd rows back. */
    public boolean pixel(int px, int py) {
        int bit = py % 2 == 0 ? px : paddedWidth - 1 - px;
        byte b = imageData.toByteArray()[py * paddedWidth / 8 + bit / 8];
        return (b & (0x80 >> bit % 8)) != 0;
    }

    /** The engraver is already carving an image of that size at that place. */
    public void carving(int px, int py, int w, int h) {
        state = CARVING;
        x = px;
        y = py;
        paddedWidth = width = w;
        height = h;
    }

    public void tilt() {
        send(12, 1, 3, 1);
    }

    public void motorReset(boolean resetting) {
        send(12, 1, 4, resetting ? 1 : 0);
    }

    private void sendDescriptor() {
        int flag = withFeatures ? 'Y' : 'N';
        send(1, 3, modelCode, 1, 3, maxWidth >> 8, maxWidth, maxHeight >> 8, maxHeight, maxWidth >> 8, maxWidth,
                maxHeight >> 8, maxHeight, 100, 100, 0, 0, 0x10, 0, 0, 0, 0, 0,
                'Y', 'N', flag, flag, 'Y', flag, 'Y', 'Y', 'Y', 1, 2);
    }

    private void sendSetting() {
        send(3, 1, setting[0], setting[1], setting[2], setting[3], setting[4]);
    }

    private void sendState() {
        send(2, 1, 1, state, x >> 8, x, y >> 8, y, paddedWidth >> 8, paddedWidth, height >> 8, height);
    }

    public void send(int type, int version, int... payload) {
        final byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) frame.length;
        frame[3] = (byte) type;
        frame[4] = (byte) version;
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = 0x55;
        handler.post(() -> {
            rx.setValue(frame);
            app.onCharacteristicChanged(gatt, rx);
        });
    }
}
