/*
 * Runs the update check, the feedback page, the download for older devices and the net-image list
 * against vendor, an HTTP server whose replies the tests set with put, hold with a latch or cut
 * off with stop. Downloads land in the cache directory and are opened through the FileProvider,
 * which installScreen checks.
 */
package com.jalmeno.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.jalmeno.Main.activity.MyApplication;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import standin.Engraver;

/** The update check, feedback, the old device's app and the net images, against the stand-in server. */
public class WebTest extends AppTest {
    /**
     * Served as the APK file and compared byte for byte with the file that lands in the cache.
     */
    static final byte[] APK = {'P', 'K', 3, 4, 1, 2, 3};

    /** Waits for the download and checks the install screen that it opens. */
    void installScreen(String fileName) throws Exception {
        // peek leaves the intent in place, so the get below returns that same install intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.jalmeno.Main.fileProvider/cache/" + fileName, install.getData().toString());
    }

    @Test
    public void newVersionIsAnnouncedDownloadedAndInstalled() throws Exception {
        // versionCode 2 marks a release newer than the running app.
        vendor.put("config/NEJE-Android-Main.json", "{\"enable\":\"yes\",\"versionCode\":\"2\",\"versionName\":\"2.0\",\"comment\":\"Faster\",\"link\":\"http://laser-vendor.example/app.apk\"}");
        vendor.put("app.apk", APK);
        // The latch holds the server's answers until countDown, so the check is still waiting
        // after launch and the 100 ms idle.
        vendor.held = new CountDownLatch(1);
        launch();
        idle(100);
        vendor.held.countDown();
        waitFor(() -> main.haveNewVersion);
        idle(0);
        assertEquals("New version has been released.", toast());
        BitmapDrawable icon = (BitmapDrawable) main.menuMain.findItem(R.id.checkUpdate).getIcon();
        // Once an update is known the menu icon is redrawn; its pixel at (12, 12) has green 200.
        assertEquals(200, Color.green(icon.getBitmap().getPixel(12, 12)));

        shadowOf(main).clickMenuItem(R.id.checkUpdate);
        assertEquals("New Version", title(dialog()));
        assertEquals("Version: 2.0\nFaster", String.valueOf(shadowOf(dialog()).getMessage()));
        // Confirming downloads the link into newApkFile.apk and opens the install screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installScreen("newApkFile.apk");
        assertArrayEquals(APK, Files.readAllBytes(new File(main.getCacheDir(), "newApkFile.apk").toPath()));
    }

    @Test
    public void latestVersionAndTheFeedbackPage() {
        launch();
        // With the server's default config the app finds no newer version; the feedback entry
        // opens the server's page.
        waitFor(() -> main.remoteConfig.size() > 0);
        shadowOf(main).clickMenuItem(R.id.checkUpdate);
        assertEquals("Your are using the latest version", toast());
        shadowOf(main).clickMenuItem(R.id.feedBack);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://laser-vendor.example/FeedBack/", page.getDataString());
    }

    @Test
    public void unreachableServerFailsTheCheckAndTheFeedback() {
        vendor.stop();
        launch();
        // The start-up check toasts without a full stop and the menu check with one; with no
        // config loaded, feedback asks for a restart.
        waitFor(() -> "Check update failed".equals(toast()));
        shadowOf(main).clickMenuItem(R.id.checkUpdate);
        assertEquals("Check update failed.", toast());
        shadowOf(main).clickMenuItem(R.id.feedBack);
        assertEquals("Please restart app and try again.", toast());
    }

    @Test
    public void oldDeviceOffersTheRightApp() throws Exception {
        vendor.put("download/20190410/carver_android_app.apk", APK);
        // The name with an underscore is taken as an older device.
        Engraver old = new Engraver("Laser_Carver");
        launch();
        old.advertise();
        // After 3.1 s the app offers that device's app; the download is saved under a name with a
        // space, which the URI encodes as %20.
        idle(3100);
        assertEquals("Not supported device", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installScreen("neje%20V1.3.apk");
        assertArrayEquals(APK, Files.readAllBytes(new File(main.getCacheDir(), "neje V1.3.apk").toPath()));
    }

    @Test
    public void netImageGoesThroughTheSizeStepToTheMainView() throws Exception {
        vendor.put("images/star.png", png(picture(500, 500)));
        connect(new Engraver("Laser Carver"));
        // The list fills once the server's single image has been fetched after connecting.
        waitFor(() -> MyApplication.netImageList.size() == 1);
        ImageCenterActivity center = openImageCenter();
        ListView netImages = center.findViewById(R.id.listViewNetImages);
        assertEquals("star.png", netImages.getAdapter().getItem(0));
        netImages.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(center).peekNextStartedActivityForResult() != null);
        Edit_2_Activity edit = sizeStep(center);
        setWidth(edit, "25");
        finishSizeStep(center, edit);
        // 25 mm at 0.1 mm per pixel gives 250 pixels.
        assertEquals(250, main.bitmapMain.getWidth());
    }
}
