package co.zalbero.photofriend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The device's sensor: takePicture hands its callback the test's JPEG. */
@Implements(Camera.class)
public class ShootingCamera extends ShadowCamera {
    static byte[] jpeg;
    /** takePicture throws, as the device does while it is still taking a picture. */
    static boolean busy;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
        if (busy) throw new RuntimeException("takePicture failed");
        picture.onPictureTaken(jpeg, null);
    }

    /** A 300 x 200 JPEG, light in its middle and dark at its edges, with these EXIF tags unless iso is null. */
    static byte[] jpeg(String iso, String aperture, String shutter) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(30, 30, 30));
        Paint light = new Paint();
        light.setColor(Color.rgb(230, 230, 230));
        new Canvas(bmp).drawRect(75, 50, 225, 150, light);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (iso != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, iso);
            exif.setAttribute(ExifInterface.TAG_F_NUMBER, aperture);
            exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, shutter);
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }
}
