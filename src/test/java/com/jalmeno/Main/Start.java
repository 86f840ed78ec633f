package com.jalmeno.Main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;

import standin.Engraver;

/**
 * The app's start, no test: `mvn -B test -Dtest=Start`. It launches MainActivity in Robolectric on
 * a phone with Bluetooth LE switched on and the permissions granted, with the stand-in engraver
 * advertising and the stand-in vendor server running, lets it connect, prints what the main
 * screen shows and saves a picture of it to target/start.png.
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        connect(new Engraver("Laser Carver"));
        waitFor(() -> main.textViewTemperature.getText().toString().startsWith("Laser:3"));

        System.out.println("Title:       " + main.getTitle());
        System.out.println("Connection:  " + main.connectionState);
        for (int id : new int[] {R.id.textViewSTATE, R.id.textViewBattery, R.id.textViewBatteryTemp,
                R.id.textViewTemperature, R.id.textViewCarvingTime, R.id.textViewPWM}) {
            System.out.println("Main screen: " + ((android.widget.TextView) main.findViewById(id)).getText());
        }

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");
    }
}
