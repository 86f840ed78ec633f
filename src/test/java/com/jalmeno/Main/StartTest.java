package com.jalmeno.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** The app's start, its permissions, a phone without Bluetooth LE, and menu Share. */
public class StartTest extends AppTest {
    @Test
    public void permissionsGrantedThenMainScreenAndSearch() {
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.setup().get();
        assertEquals("Dear User", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(PERMISSIONS.length, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(application).grantPermissions(PERMISSIONS);
        controller.pause().resume();
        idle(0);
        assertEquals("NEJE V1.0", main.getTitle().toString());
        assertEquals("Searching...", title(dialog()));
    }

    @Test
    public void closingThePermissionDialogFinishes() {
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.setup().get();
        dialog().cancel();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noBluetoothLeFinishes() {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertEquals("No bluetooth", title(dialog()));
        dialog().dismiss();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareCopiesTheApkAndSharesItThroughTheFileProvider() throws Exception {
        launch();
        shadowOf(main).clickMenuItem(R.id.share);
        File copy = new File(main.getCacheDir(), "NEJE-V1.0.apk");
        assertTrue(copy.exists());
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.jalmeno.Main.fileProvider/cache/NEJE-V1.0.apk", stream.toString());
    }
}
