/*
 * Runs MainActivity under Robolectric against an Engraver object that advertises over Bluetooth
 * LE, answers the app's frames and keeps what it was sent in fields such as setting, frames, state
 * and its pixel grid. Each test sets the engraver's flags (withFeatures, silent, busy, modelCode,
 * carving) before it connects, because they shape the first exchange. It then acts on views and
 * lets queued work run with idle or waitFor before it asserts. Results are read from the activity
 * and from shared static state: MainActivity.device, Global.offset and the PictureSender instance.
 */
package com.jalmeno.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.jalmeno.Main.ble.PictureSender;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.Engraver;

/** Search, connect, and every job that talks to the engraver. */
public class BluetoothTest extends AppTest {
    /**
     * Two adverts from the same address leave one row, so the list holds one row per address, and
     * connecting adds the engraver as a second row. The reported 800 pixels at 0.1 mm per pixel
     * give the 80 mm maximum width that the size step shows.
     */
    @Test
    public void searchListsEachDeviceOnceAndConnectsToTheLaserCarver() {
        Engraver engraver = new Engraver("Laser Carver");
        launch();
        advertiseOther("Phone", "01:02:03:04:05:06");
        advertiseOther("Phone", "01:02:03:04:05:06");
        assertEquals(1, main.listViewDevice.getAdapter().getCount());
        connect(engraver);
        assertEquals(2, main.listViewDevice.getAdapter().getCount());
        assertEquals("SUCCESS!", title(main.dialogConnection));
        assertEquals(800, MainActivity.device.maxWidth);
        assertEquals(0.1f, MainActivity.device.mmPerPixel, 1e-6);
        assertEquals(View.VISIBLE, main.textViewBattery.getVisibility());
        assertEquals(View.VISIBLE, main.textViewTemperature.getVisibility());
        assertEquals(View.VISIBLE, main.seekBarPWM.getVisibility());
    }

    @Test
    public void withoutSensorsTheViewsHideAndTiltIsDisabled() {
        Engraver engraver = new Engraver("Laser Carver");
        // With withFeatures off the engraver reports no sensors, so the app hides both readouts
        // and disables the tilt bar in the settings dialog.
        engraver.withFeatures = false;
        connect(engraver);
        assertEquals(View.GONE, main.textViewBattery.getVisibility());
        assertEquals(View.GONE, main.textViewTemperature.getVisibility());
        main.findViewById(R.id.buttonSetting).performClick();
        assertFalse(main.dialogSetting.findViewById(R.id.seekBarTiltLevel).isEnabled());
    }

    @Test
    public void researchScansAgainAndQuitFinishes() {
        launch();
        // The 10000 ms idle lets the first search run out, so its spinner is hidden before
        // Research is pressed.
        idle(10000);
        assertEquals(View.INVISIBLE, main.progressBarSearching.getVisibility());
        main.dialogConnection.findViewById(R.id.buttonResearch).performClick();
        assertEquals(View.VISIBLE, main.progressBarSearching.getVisibility());
        // Exactly one LE scan callback after Research means the new scan is not added beside an
        // old one.
        assertEquals(1, shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).getLeScanCallbacks().size());
        main.dialogConnection.findViewById(R.id.buttonQuit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUnsupportedModelIsNotConnected() {
        Engraver engraver = new Engraver("Laser Carver");
        // The app rejects this model code: it titles the dialog "Not Support!", keeps it open and
        // stays in the connecting state.
        engraver.modelCode = 0x10;
        launch();
        engraver.advertise();
        waitFor(() -> title(main.dialogConnection).equals("Not Support!"));
        assertTrue(main.dialogConnection.isShowing());
        assertEquals(MainActivity.ConnectionState.connecting, main.connectionState);
    }

    @Test
    public void aSilentDeviceFailsAndTheSearchStartsAgain() {
        Engraver engraver = new Engraver("Laser Carver");
        engraver.silent = true;
        launch();
        AlertDialog firstSearch = main.dialogConnection;
        engraver.advertise();
        // A silent engraver never answers: 300 ms after its advert the dialog still reads
        // Connecting..., and about 4 s later the app has given up with a toast and opened a new
        // search dialog, which assertNotSame tells apart from the first.
        idle(300);
        assertEquals("Connecting...", title(firstSearch));
        idle(4000);
        assertEquals("Connection failed!", toast());
        assertNotSame(firstSearch, main.dialogConnection);
        assertEquals("Searching...", title(main.dialogConnection));
    }

    @Test
    public void heartbeatShowsTemperatureAndBattery() {
        connect(new Engraver("Laser Carver"));
        // The waitFor is needed because the readouts change only once heartbeat values arrive
        // after connecting; the laser temperature, battery level and battery temperature all come
        // from the engraver.
        waitFor(() -> main.textViewTemperature.getText().toString().equals("Laser:36°C"));
        assertEquals("Battery:87%", main.textViewBattery.getText().toString());
        assertEquals("Battery:29°C", main.textViewBatteryTemp.getText().toString());
    }

    @Test
    public void settingsDialogSendsWeakLevelAndTiltSensitivity() {
        Engraver engraver = new Engraver("Laser Carver");
        connect(engraver);
        main.findViewById(R.id.buttonSetting).performClick();
        idle(0);
        SeekBar weak = main.dialogSetting.findViewById(R.id.seekBarWeakLevel);
        SeekBar tilt = main.dialogSetting.findViewById(R.id.seekBarTiltLevel);
        assertEquals(3, weak.getProgress());
        slide(weak, 60);
        slide(tilt, 90);
        idle(500);
        // The check uses getProgress rather than 60 and 90, since a bar may cap a value at its
        // maximum; 500 ms later setting[2] and setting[3] hold the weak and tilt levels.
        assertEquals(weak.getProgress(), engraver.setting[2]);
        assertEquals(tilt.getProgress(), engraver.setting[3]);
    }

    @Test
    public void mainSeekBarsSendTheirValuesAndFollowTheDevice() {
        Engraver engraver = new Engraver("Laser Carver");
        connect(engraver);
        // 20 and 50 are the carving time and power shown once connected.
        assertEquals(20, main.seekBarCarvingTime.getProgress());
        assertEquals(50, main.seekBarPWM.getProgress());
        slide(main.seekBarCarvingTime, 100);
        int dragged = main.seekBarCarvingTime.getProgress();
        slide(main.seekBarPWM, 0);
        // Sliding power to 0 leaves 1, so 1 is the bar's floor.
        assertEquals(1, main.seekBarPWM.getProgress());
        // In this frame the engraver reports 5 and 5 for carving time and power, the positions the
        // later frame with 30 and 70 shows.
        engraver.send(3, 1, 5, 5, 3, 5, 0);
        idle(50);
        // Within 50 ms of a drag, a device report does not pull the dragged bar back.
        assertEquals("a dragged bar stays", dragged, main.seekBarCarvingTime.getProgress());
        idle(500);
        assertEquals(dragged, engraver.setting[0]);
        assertEquals(50, engraver.setting[1]);
        // With no drag pending, a device report moves both bars: 30 lands as the carving time and
        // 70 as the power.
        engraver.send(3, 1, 30, 70, 3, 5, 0);
        idle(50);
        assertEquals(30, main.seekBarCarvingTime.getProgress());
        assertEquals(70, main.seekBarPWM.getProgress());
    }

    @Test
    public void carvingSendsTheImageThenShowsProgressPauseResumeAndWorkDone() {
        Engraver engraver = new Engraver("Laser Carver");
        connect(engraver);
        // Width "8.5" mm at 0.1 mm per pixel gives an image 85 pixels wide.
        loadPicture(picture(100, 50), "8.5");
        Bitmap image = main.bitmapMain;
        main.buttonStart.performClick();
        ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> engraver.state == Engraver.CARVING);
        assertEquals("Waiting response...", String.valueOf(shadowOf(sending).getTitle()));
        assertEquals("SUCCESS!", toast());
        // Rows go to the engraver padded to a multiple of 8 pixels, so 85 rounds up to 88.
        assertEquals(88, engraver.paddedWidth);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Black in the app's bitmap must be a set pixel in the engraver's grid and every
                // other colour an unset one; the x,y message names the mismatch.
                assertEquals(x + "," + y, image.getPixel(x, y) == Color.BLACK, engraver.pixel(x, y));
            }
        }
        assertEquals("STATE:Running", main.textViewSTATE.getText().toString());

        waitFor(() -> main.progressBarCarvingProgress.getProgress() == 25);
        // At 25 percent the elapsed time shows as two two-digit fields, with two spaces after
        // Time.
        assertTrue(main.textViewTimeCost.getText().toString().matches("Time  \\d\\d : \\d\\d"));
        Bitmap shown = ((BitmapDrawable) main.imageViewMain.getDrawable()).getBitmap();
        boolean carvedPartMarked = false;
        // The main view is redrawn with the carved part in a red tone; the scan stops at the first
        // pixel with red above 200 and green below 80.
        for (int x = 0; x < shown.getWidth() && !carvedPartMarked; x++) {
            for (int y = 0; y < shown.getHeight() && !carvedPartMarked; y++) {
                int color = shown.getPixel(x, y);
                carvedPartMarked = Color.red(color) > 200 && Color.green(color) < 80;
            }
        }
        assertTrue(carvedPartMarked);

        // Start doubles as pause: a press while running pauses and relabels the button START, and
        // the next press resumes.
        main.buttonStart.performClick();
        waitFor(() -> main.textViewSTATE.getText().toString().equals("STATE:Pause"));
        assertEquals("START", main.buttonStart.getText().toString());
        main.buttonStart.performClick();
        waitFor(() -> main.state == MainActivity.STATE.CARVING);
        // Waiting for CARVING before IDLE shows the resume took effect and the run then ended on
        // its own, at 100 percent with the Work Done toast.
        waitFor(() -> main.state == MainActivity.STATE.IDLE);
        assertEquals(100, main.progressBarCarvingProgress.getProgress());
        assertEquals("Work Done!", toast());
    }

    @Test
    public void aBusyDeviceRefusesTheImage() {
        Engraver engraver = new Engraver("Laser Carver");
        engraver.busy = true;
        connect(engraver);
        loadPicture(picture(100, 50), "2");
        main.buttonStart.performClick();
        // The sender's working flag clears once the refused transfer ends; the engraver stays idle
        // and the busy text is toasted.
        waitFor(() -> !PictureSender.getInstance().working);
        assertEquals("device is busy, please try again later.", toast());
        assertEquals(Engraver.IDLE, engraver.state);
    }

    @Test
    public void tiltAndMotorResetDialogs() {
        Engraver engraver = new Engraver("Laser Carver");
        connect(engraver);
        engraver.tilt();
        idle(0);
        // The title is compared with its trailing space.
        assertEquals("Tilt protection triggered ", title(main.dialogTiltError));
        ((SeekBar) main.dialogTiltError.findViewById(R.id.seekBarTiltLevel_tiltError)).setProgress(9);
        main.dialogTiltError.findViewById(R.id.buttonTiltErrorOk).performClick();
        idle(100);
        // OK sends the tilt bar's 9 into setting[3] through a frame that begins 12, 3, and closes
        // the dialog.
        assertEquals(9, engraver.setting[3]);
        assertTrue(received(engraver, 12, 3));
        assertFalse(main.dialogTiltError.isShowing());

        // The motor-reset dialog follows the device's flag: shown on true, closed within 400 ms of
        // false.
        engraver.motorReset(true);
        idle(0);
        assertTrue(main.dialogMotorReset.isShowing());
        engraver.motorReset(false);
        idle(400);
        assertFalse(main.dialogMotorReset.isShowing());
    }

    @Test
    public void aDeviceCarvingAnUnknownImageGetsABlankImageInItsPlace() {
        Engraver engraver = new Engraver("Laser Carver");
        // The engraver is already carving a 48 by 30 image at (100, 200) before the app connects;
        // lacking that picture, the app makes a white bitmap of the same size and takes the offset
        // from the device.
        engraver.carving(100, 200, 48, 30);
        connect(engraver);
        assertEquals("STATE:Running", main.textViewSTATE.getText().toString());
        assertEquals(48, main.bitmapMain.getWidth());
        assertEquals(30, main.bitmapMain.getHeight());
        assertEquals(Color.WHITE, main.bitmapMain.getPixel(10, 10));
        assertEquals(100, Global.offset.x);
        assertEquals(200, Global.offset.y);
    }

    @Test
    public void backToTheAppVerifiesAgainAndReconnectsToASilentDevice() {
        Engraver engraver = new Engraver("Laser Carver");
        connect(engraver);
        // Pause, stop, start and resume replay leaving the app and coming back.
        controller.pause().stop().start().resume();
        idle(1100);
        // After 1100 ms two frames have 1 at index 3, which fits one check on connect and a second
        // on return.
        assertEquals(2, engraver.frames.stream().filter(f -> f[3] == 1).count());
        assertEquals(MainActivity.ConnectionState.connected, main.connectionState);

        engraver.silent = true;
        // When the engraver stays silent on return, the check fails and the app goes back to
        // searching; a fresh advert reconnects it.
        controller.pause().stop().start().resume();
        idle(1100);
        assertEquals("Searching...", title(main.dialogConnection));
        engraver.silent = false;
        engraver.advertise();
        waitFor(() -> main.connectionState == MainActivity.ConnectionState.connected);
    }

    @Test
    public void previewShowsTheFrameMovesItByDragAndStops() {
        Engraver engraver = new Engraver("Laser Carver");
        connect(engraver);
        // 800 by 600 at 40 mm gives 400 by 300 pixels, centred on an 800-pixel square: x = (800 -
        // 400) / 2 = 200, y = (800 - 300) / 2 = 250.
        loadPicture(picture(800, 600), "40");
        main.findViewById(R.id.buttonPreview).performClick();
        idle(400);
        // The preview frame is 5, 'P', 2, then x and y each as a high and a low byte; 250 goes as
        // 0 and 250.
        assertTrue(received(engraver, 5, 'P', 2, 200 >> 8, 200 & 0xFF, 250 >> 8, 250 & 0xFF));
        assertTrue(main.imageViewPreview.getDrawable() instanceof BitmapDrawable);

        // The drag moves left and far down, so x falls below 200 while y is clamped to 800 - 300 =
        // 500, keeping the 300-pixel image inside the area; the new offset is sent the same way.
        drag(main.imageViewPreview, 100, 100, 90, 5000);
        idle(400);
        assertTrue(Global.offset.x < 200);
        assertEquals(800 - 300, Global.offset.y);
        assertTrue(received(engraver, 5, 'P', 2, Global.offset.x >> 8, Global.offset.x & 0xFF, 500 >> 8, 500 & 0xFF));

        ((Button) main.dialogPreview.findViewById(R.id.buttonStopPreview)).performClick();
        idle(100);
        // Stop sends 5, 'P', 0 and closes the preview dialog.
        assertTrue(received(engraver, 5, 'P', 0));
        assertFalse(main.dialogPreview.isShowing());
    }

    @Test
    public void virtualDebugUsesTheVirtualDeviceWithoutBluetooth() {
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.get();
        // VirtualDebug must be set before setup runs onCreate; with it no connection dialog opens,
        // yet the device still reports 800 pixels.
        main.VirtualDebug = true;
        shadowOf(application).grantPermissions(PERMISSIONS);
        controller.setup();
        idle(0);
        assertEquals(null, main.dialogConnection);
        assertEquals(800, MainActivity.device.maxWidth);
        loadPicture(picture(800, 600), "40");
        // 40 mm at 0.1 mm per pixel gives 400 pixels, as with a connected engraver.
        assertEquals(400, main.bitmapMain.getWidth());
    }
}
