/*
 * Launches HashtagListActivity under Robolectric, with native graphics on a 360 by 640 dp xhdpi
 * screen. It then runs the main looper so posted work is done, draws the window's decor view into
 * a bitmap and writes that bitmap out as a PNG.
 */
package com.gardeza.hasher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gardeza.hasher.ui.HashtagListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, from the launcher activity, and writes a PNG of the
 * screen. Not a test: run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        HashtagListActivity activity = Robolectric.buildActivity(HashtagListActivity.class).setup().get();
        // Runs what setup posted to the main looper, so the drawing includes its results.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path comes from the screenshot system property and defaults to target/screen.png
        // under the working directory. Printing the absolute path shows where the file went.
        File file = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of the running app: " + file);
    }
}
