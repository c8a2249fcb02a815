/*
 * Starts MainActivity under Robolectric native graphics and prints the status text and the class
 * of the viewfinder's first child. It then draws the whole decor view into a bitmap of the
 * window's size and writes it as a PNG.
 */
package co.zalbero.photofriend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app in its host and shows what it shows; run by the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity app = Phone.start().get();
        System.out.println("Status: " + app.txt.getText());
        System.out.println("Viewfinder: " + app.viewfinder.getChildAt(0).getClass().getName());

        View screen = app.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // The relative path resolves against the working directory; FileOutputStream throws if
        // target does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
