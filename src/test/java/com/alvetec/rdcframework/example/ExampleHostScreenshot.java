package com.alvetec.rdcframework.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alvetec.stubs.DepositServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): runs the example host under Robolectric and writes a picture of
 * its screen to target/example-host.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ExampleHostScreenshot {
    @Test
    public void start() throws Exception {
        // The first account's member has accepted the terms before.
        ExampleHostActivity.server().member("100001").status = DepositServer.Registration.REGISTERED;
        // Host.start already settles the executors and the main looper, so the screen holds its
        // data before the two-second idle below.
        ActivityController<ExampleHostActivity> controller = Host.start();
        // Let the list's animations finish, as a person looking at the screen would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout. The qualifiers make the window
        // 360dp wide, which is 720 px at xhdpi's double density.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/example-host.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
        // Releases the framework, so later tests in the same JVM start with nothing stored.
        Host.stop(controller);
    }
}
