/*
 * Runs the app once as a JUnit test. Host opens the screen along with the services it binds, and
 * each laid-out child of the recycler is printed as a numbered line of its texts. The decor view
 * is then drawn into a bitmap and saved as a PNG, after which finish() ends the screen and the
 * services.
 */
package com.cyrevik.chakhssyat_3ibar.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.cyrevik.chakhssyat_3ibar.Audio24943;
import com.cyrevik.chakhssyat_3ibar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here: opens the soundboard screen under Robolectric with the services it binds,
 * prints the rows of its list and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio24943 screen = host.start();

        System.out.println(screen.getTitle());
        // Only the rows currently laid out as children are printed, not every item the list holds.
        ViewGroup list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println((i + 1) + ". " + Host.text(list.getChildAt(i)));

        View decor = screen.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() render real pixels. The bitmap takes the decor's
        // laid-out size, and createBitmap throws if either dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        host.finish();
    }
}
