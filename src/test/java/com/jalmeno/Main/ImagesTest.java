/*
 * Loads pictures through ImageCenterActivity, from the gallery, the camera or the favourites, into
 * Edit_2_Activity, where a width or height in millimetres sets the pixel size, and then back to
 * main.bitmapMain. Sizes follow the connected engraver's 0.1 mm per pixel and its 80 mm limit, so
 * 40 mm gives 400 pixels. The last test drives CarvingImageGenerator on its own, without any
 * activity.
 */
package com.jalmeno.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmeno.Main.tools.CarvingImageGenerator;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;

import standin.Engraver;

/** Loading a picture through the Image Center and the size step. */
public class ImagesTest extends AppTest {
    @Test
    public void galleryPictureEndsCentredInBlackAndWhiteAndAsAFavourite() {
        connect(new Engraver("Laser Carver"));
        // 40 mm turns 800 by 600 into 400 by 300; the app centres it at (200, 250), thresholds it
        // to pure black and white and saves it once in the favorite folder.
        loadPicture(picture(800, 600), "40");
        Bitmap image = main.bitmapMain;
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        assertEquals(200, Global.offset.x);
        assertEquals(250, Global.offset.y);
        assertEquals(Color.BLACK, image.getPixel(100, 100));
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                int color = image.getPixel(x, y);
                assertTrue(color == Color.BLACK || color == Color.WHITE);
            }
        }
        assertEquals(1, new File(main.getFilesDir(), "favorite").list().length);
    }

    @Test
    public void cameraAndFavouriteTakeTheSameRoad() throws Exception {
        connect(new Engraver("Laser Carver"));
        ImageCenterActivity center = openImageCenter();
        center.findViewById(R.id.buttonCamera).performClick();
        Intent toCamera = shadowOf(center).getNextStartedActivityForResult().intent;
        // The camera intent names where the photo goes; writing a PNG there and returning
        // RESULT_OK plays the camera's part.
        Uri output = toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = application.getContentResolver().openOutputStream(output)) {
            out.write(png(picture(600, 600)));
        }
        shadowOf(center).receiveResult(toCamera, Activity.RESULT_OK, null);
        Edit_2_Activity edit = sizeStep(center);
        setWidth(edit, "20");
        finishSizeStep(center, edit);
        // 20 mm gives 200 pixels wide, and the square photo stays 200 high.
        assertEquals(200, main.bitmapMain.getHeight());

        center = openImageCenter();
        ListView favorites = center.findViewById(R.id.listViewFavorites);
        // The list's first entry is the photo from the previous load; at 30 mm it becomes 300 by
        // 300.
        favorites.performItemClick(null, 0, 0);
        edit = sizeStep(center);
        setWidth(edit, "30");
        finishSizeStep(center, edit);
        assertEquals(300, main.bitmapMain.getHeight());
    }

    @Test
    public void loadingWhileCarvingAsksFirst() {
        Engraver engraver = new Engraver("Laser Carver");
        engraver.carving(0, 0, 16, 16);
        connect(engraver);
        // With the engraver carving, Load Picture asks first: the negative button leaves it
        // carving and opens nothing, the positive one stops it and opens ImageCenterActivity.
        main.findViewById(R.id.buttonLoadPicture).performClick();
        assertEquals("Please Note", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(Engraver.CARVING, engraver.state);

        main.findViewById(R.id.buttonLoadPicture).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Engraver.IDLE, engraver.state);
        assertEquals(ImageCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sizeStepShowsClampsAndReturns() {
        connect(new Engraver("Laser Carver"));
        ImageCenterActivity center = openImageCenter();
        Edit_2_Activity edit = pickFromGallery(center, picture(1200, 900));
        // A 1200 by 900 picture exceeds the 800-pixel limit, so the big-image hint shows.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textViewBigimageHit).getVisibility());

        edit.findViewById(R.id.button_setHeight).performClick();
        // The recommended height is 900 pixels times 0.1 = 90.0 mm against an 80.0 mm maximum;
        // confirming leaves the width at 1200.
        assertEquals("Max height: 80.0mm\nRecommend height: 90.0mm\nNow height: 90.0mm\n",
                ((TextView) dialog().findViewById(R.id.textView_info)).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1200, edit.imageSized.getWidth());

        setWidth(edit, "200");
        // 200 mm is over the 80 mm limit, so the width is cut to 800 pixels and the height kept in
        // proportion at 600.
        assertEquals("over Max", toast());
        assertEquals(800, edit.imageSized.getWidth());
        assertEquals(600, edit.imageSized.getHeight());
        // Neither a zero nor a lone dot changes the 800-pixel width.
        setWidth(edit, "0");
        setWidth(edit, ".");
        assertEquals(800, edit.imageSized.getWidth());
        edit.findViewById(R.id.button_setWidth).performClick();
        // The recommended width is 1200 times 0.1 = 120.0 mm.
        assertEquals("Max Width: 80.0mm\nRecommend Width: 120.0mm\nNow Width: 80.0mm\n",
                ((TextView) dialog().findViewById(R.id.textView_info)).getText().toString());

        // Cancel finishes the size step with RESULT_CANCELED.
        shadowOf(edit).clickMenuItem(R.id.menu_cancel);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        edit = pickFromGallery(center, picture(300, 200));
        // 300 by 200 is under the limit, so no hint shows and finishing keeps 300 pixels.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.textViewBigimageHit).getVisibility());
        finishSizeStep(center, edit);
        assertEquals(300, main.bitmapMain.getWidth());
    }

    @Test
    public void carvedPartFollowsTheRowOrder() {
        Bitmap black = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        // On a black 4 by 2 image, getImage(2, 1) paints all of row 0 red and row 1 red from x = 2
        // to its right end, leaving x = 1 black; getImage(1, 0) paints row 0 red up to x = 1 and
        // leaves x = 2 black. This fits a back-and-forth order: row 0 left to right, row 1 right
        // to left.
        Bitmap carved = new CarvingImageGenerator(black).getImage(2, 1);
        assertEquals(Color.RED, carved.getPixel(0, 0));
        assertEquals(Color.RED, carved.getPixel(3, 0));
        assertEquals(Color.BLACK, carved.getPixel(1, 1));
        assertEquals(Color.RED, carved.getPixel(2, 1));
        assertEquals(Color.RED, carved.getPixel(3, 1));
        carved = new CarvingImageGenerator(black).getImage(1, 0);
        assertEquals(Color.RED, carved.getPixel(1, 0));
        assertEquals(Color.BLACK, carved.getPixel(2, 0));
    }
}
