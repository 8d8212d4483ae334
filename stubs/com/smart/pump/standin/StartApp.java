package com.smart.pump.standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app under Robolectric with the stand-in pump until the launcher's
 * list shows it, prints the list's rows and saves a picture of the screen as
 * target/device-list.png. JUnit only hosts it (mvn test -Dtest=StartApp); it checks nothing and
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity launcher = PumpHost.start(Integer.getInteger("pumps", 2));
        ListView list = launcher.findViewById(com.smart.pump.appkit.R.id.device_list);
        PumpHost.runUntil(() -> list.getCount() > 0, 30000);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("device list row " + i + ": " + list.getItemAtPosition(i).toString().replace('\n', ' '));
        }
        try {
            View screen = launcher.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File("target", "device-list.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved as target/device-list.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("no picture: native graphics do not run here (" + e + ")");
        }
        PumpHost.stop();
    }
}
