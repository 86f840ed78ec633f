/*
 * Drives the launch of MainActivity through its permission dialog, a phone without the Bluetooth
 * LE feature, Bluetooth switched off, and the Share menu. Tests that need a particular start build
 * the controller themselves, or change the shadowed adapter or package manager before launch.
 */
package com.jalmeno.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/** The app's start, its permissions, a phone without Bluetooth LE or with it off, and menu Share. */
public class StartTest extends AppTest {
    @Test
    public void permissionsGrantedThenMainScreenAndSearch() {
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.setup().get();
        assertEquals("Dear User", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Without the permissions granted the first screen is the Dear User dialog, and its OK
        // asks for all of PERMISSIONS in one request.
        assertEquals(PERMISSIONS.length, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(application).grantPermissions(PERMISSIONS);
        // Granting alone changes nothing on screen; pause and resume let the activity check again
        // and go on to its title and the search dialog.
        controller.pause().resume();
        idle(0);
        assertEquals("NEJE V1.0", main.getTitle().toString());
        assertEquals("Searching...", title(dialog()));
    }

    @Test
    public void closingThePermissionDialogFinishes() {
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.setup().get();
        // Cancelling the permission dialog ends the activity.
        dialog().cancel();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noBluetoothLeFinishes() {
        // With FEATURE_BLUETOOTH_LE off the app shows No bluetooth and finishes once that dialog
        // is dismissed.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertEquals("No bluetooth", title(dialog()));
        dialog().dismiss();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalFinishes() {
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // The user who switches Bluetooth on a few seconds later, so that an app that waits for it goes on.
        Timer user = new Timer();
        user.schedule(new TimerTask() {
            @Override
            public void run() {
                shadowOf(adapter).setEnabled(true);
            }
        }, 3000);
        launch();
        // Cancelled at once, so it cannot switch the adapter on during the later steps.
        user.cancel();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // While the enable request is open there is no search dialog; it appears only after the
        // adapter is on and RESULT_OK comes back.
        assertNull(main.dialogConnection);
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals("Searching...", title(dialog()));

        shadowOf(adapter).setEnabled(false);
        launch();
        // The second launch finds the adapter off again, and refusing the request finishes the
        // activity.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareCopiesTheApkAndSharesItThroughTheFileProvider() throws Exception {
        launch();
        shadowOf(main).clickMenuItem(R.id.share);
        // Share first copies the app's APK into the cache directory under this name, then shares a
        // content URI for it under the FileProvider's cache path.
        File copy = new File(main.getCacheDir(), "NEJE-V1.0.apk");
        assertTrue(copy.exists());
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.jalmeno.Main.fileProvider/cache/NEJE-V1.0.apk", stream.toString());
    }
}
