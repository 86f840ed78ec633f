package com.jalmeno.Main.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Size;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    /** Work-area pixels kept free around the work area; MainActivity's preview drag counts on it. */
    private static final int MARGIN = 50;

    /**
     * Draws the engraver's work area (in pixels), scaled to fit a bitmap of the view's size, with
     * the image inside it at offset, or centred when offset is null. With withDimension the image's
     * width and height are written beside it in millimetres.
     */
    public static Bitmap getBitmapWithDimension(Bitmap image, Point offset, Size workArea, Size viewSize, float mmPerPixel, boolean withDimension) {
        int viewWidth = Math.max(1, viewSize.getWidth());
        int viewHeight = Math.max(1, viewSize.getHeight());
        float scale = Math.min(viewWidth / (float) (workArea.getWidth() + MARGIN), viewHeight / (float) (workArea.getHeight() + MARGIN));
        float left = (viewWidth - workArea.getWidth() * scale) / 2;
        float top = (viewHeight - workArea.getHeight() * scale) / 2;
        int x = offset != null ? offset.x : (workArea.getWidth() - image.getWidth()) / 2;
        int y = offset != null ? offset.y : (workArea.getHeight() - image.getHeight()) / 2;

        Bitmap result = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + workArea.getWidth() * scale, top + workArea.getHeight() * scale, paint);

        RectF imageRect = new RectF(left + x * scale, top + y * scale,
                left + (x + image.getWidth()) * scale, top + (y + image.getHeight()) * scale);
        canvas.drawBitmap(image, null, imageRect, null);

        if (withDimension) {
            paint.setColor(Color.BLUE);
            paint.setTextSize(Math.max(10, MARGIN * scale / 2));
            paint.setAntiAlias(true);
            canvas.drawText(String.format("%.1fmm", image.getWidth() * mmPerPixel), imageRect.left, imageRect.top - 2, paint);
            canvas.drawText(String.format("%.1fmm", image.getHeight() * mmPerPixel), imageRect.right + 2, imageRect.bottom, paint);
        }
        return result;
    }

    public static void SaveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap CreateBlankBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
