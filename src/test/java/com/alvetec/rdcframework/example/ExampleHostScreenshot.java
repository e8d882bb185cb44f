package com.alvetec.rdcframework.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the example host under Robolectric and writes a picture of
 * its screen to target/example-host.png.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostScreenshot {
    @Test
    public void start() throws Exception {
        ActivityController<ExampleHostActivity> controller = Host.start();
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/example-host.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
        Host.stop(controller);
    }
}
