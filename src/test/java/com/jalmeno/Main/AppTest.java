package com.jalmeno.Main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.widget.PopupMenu;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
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

    /** Launches the app with its permissions granted, and hands it a menu as the action bar would. */
    MainActivity launch() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.get();
        controller.setup();
        main.onCreateOptionsMenu(new PopupMenu(main, null).getMenu());
        idle(0);
        return main;
    }

    /** Launches the app and lets it connect to the engraver. */
    MainActivity connect(Engraver engraver) {
        launch();
        engraver.advertise();
        waitFor(() -> main.connectionState == MainActivity.ConnectionState.connected && !main.dialogConnection.isShowing());
        idle(500);
        return main;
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
}
