package com.jalmeno.Main.tools;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Shows how far carving has come: the image's black pixels up to the engraver's position are
 * marked red. The engraver carves in the order PictureSender sends the rows, even rows from left
 * to right and odd rows from right to left.
 */
public class CarvingImageGenerator {
    private final Bitmap bitmap;

    public CarvingImageGenerator(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** x and y: the engraver's position in the image's pixels. */
    public Bitmap getImage(int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int row = 0; row < Math.min(y + 1, height); row++) {
            int from = 0;
            int to = width - 1;
            if (row == y) {
                if (y % 2 == 0) {
                    to = Math.min(x, width - 1);
                } else {
                    from = x;
                }
            }
            for (int column = from; column <= to; column++) {
                if (pixels[row * width + column] == Color.BLACK) {
                    pixels[row * width + column] = Color.RED;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
