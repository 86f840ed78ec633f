package com.jalmeno.Main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.ble.PictureSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Engraver;
import standin.VendorServer;

/**
 * What the app's tests share: a phone with Bluetooth LE switched on, the stand-in vendor server
 * as the JVM's proxy, and the app launched as Android launches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application application;
    VendorServer vendor;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUpPhone() throws Exception {
        Global.offset = new Point();
        Global.MTU = 53;
        Global.commandSender = null;
        MainActivity.device = null;
        PictureSender.getInstance().working = false;
        MyApplication.netImageList.clear();
        // FileProvider keeps the folders it found in a static cache, and each test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        vendor = new VendorServer(folder.newFolder("vendor"));
        vendor.put("config/NEJE-Android-Main.json", "{\"enable\":\"yes\",\"versionCode\":\"1\",\"versionName\":\"1.0\",\"comment\":\"\",\"link\":\"http://laser-vendor.example/app.apk\"}");
        vendor.useAsProxy();
    }

    @After
    public void stopActivity() {
        vendor.stop();
        if (controller != null && !main.isFinishing()) {
            controller.pause().stop();
        }
    }

    /** Launches the app with its permissions granted. */
    void launch() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(0);
    }

    /** Launches the app, unless it runs, and lets it connect to the engraver. */
    void connect(Engraver engraver) {
        if (main == null) {
            launch();
        }
        engraver.advertise();
        waitFor(() -> main.connectionState == MainActivity.ConnectionState.connected && !main.dialogConnection.isShowing());
        idle(500);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds; at most 10 s. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether one of the frames that the engraver received starts with these bytes after its header. */
    static boolean received(Engraver engraver, int type, int... payload) {
        for (byte[] frame : engraver.frames) {
            boolean same = (frame[3] & 0xFF) == type && frame.length >= payload.length + 6;
            for (int i = 0; same && i < payload.length; i++) {
                same = (frame[5 + i] & 0xFF) == payload[i];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /** Another BLE device, seen by the scan. */
    void advertiseOther(String name, String address) {
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice other = adapter.getRemoteDevice(address);
        shadowOf(other).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(other, -70, new byte[0]);
        }
    }

    /** A touch at x, y that is let go at toX, toY, with a move between. */
    void drag(View view, float x, float y, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The user drags a seek bar's thumb to the place of this progress. */
    void slide(SeekBar bar, int progress) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        drag(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
    }

    /** A white picture with a black square in its upper left quarter. */
    static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(width / 8f, height / 8f, width / 2f, height / 2f, black);
        return bitmap;
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Load picture on the main screen: the Image Center that it opens. */
    ImageCenterActivity openImageCenter() {
        main.findViewById(R.id.buttonLoadPicture).performClick();
        toImageCenter = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ImageCenterActivity.class, toImageCenter).setup().get();
    }

    Intent toImageCenter;

    /** The gallery's answer: this picture. Returns the size step that the Image Center opens. */
    Edit_2_Activity pickFromGallery(ImageCenterActivity center, Bitmap picture) {
        center.findViewById(R.id.buttonGallery).performClick();
        Intent toGallery = shadowOf(center).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(application.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(picture)));
        shadowOf(center).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(uri));
        return sizeStep(center);
    }

    Edit_2_Activity sizeStep(ImageCenterActivity center) {
        ShadowActivity.IntentForResult toSize = shadowOf(center).getNextStartedActivityForResult();
        return Robolectric.buildActivity(Edit_2_Activity.class, toSize.intent).setup().get();
    }

    /** Sets the width in mm in the size step's dialog. */
    void setWidth(Edit_2_Activity edit, String millimetres) {
        edit.findViewById(R.id.button_setWidth).performClick();
        ((EditText) dialog().findViewById(R.id.editText_size)).setText(millimetres);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** OK in the size step, then back through the Image Center to the main screen. */
    void finishSizeStep(ImageCenterActivity center, Edit_2_Activity edit) {
        Intent toSize = edit.getIntent();
        shadowOf(edit).clickMenuItem(R.id.menu_ok);
        waitFor(edit::isFinishing);
        shadowOf(center).receiveResult(toSize, shadowOf(edit).getResultCode(), null);
        shadowOf(main).receiveResult(toImageCenter, shadowOf(center).getResultCode(), null);
        idle(0);
    }

    /** The whole road: gallery, size step at this width, main screen. */
    void loadPicture(Bitmap picture, String widthMillimetres) {
        ImageCenterActivity center = openImageCenter();
        Edit_2_Activity edit = pickFromGallery(center, picture);
        setWidth(edit, widthMillimetres);
        finishSizeStep(center, edit);
    }
}
