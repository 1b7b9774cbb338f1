/*
 * A Robolectric test run only by hand. It resolves the package's launch intent and builds
 * LoginActivity through its lifecycle with native graphics. It then draws the window's decor view
 * into a bitmap and writes it as a PNG under target.
 */
package org.valrino.trackpay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app, Robolectric as its host, and saves a screenshot. Not in the test run (see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // The host's part, which Robolectric leaves out
        Robolectric.setupContentProvider(PicassoProvider.class, "org.valrino.trackpay.com.squareup.picasso");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.valrino.trackpay");  // the manifest's launcher, LoginActivity
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a non-zero size before it is drawn.
        View screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get().getWindow().getDecorView();

        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenshot));
        File file = new File("target/launch.png").getAbsoluteFile();
        // PNG is lossless, so the quality argument of 100 has no effect.
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        System.out.println("Opened " + intent.getComponent().getClassName() + "; screenshot: " + file);
    }
}
