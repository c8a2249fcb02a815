/*
 * Robolectric tests of MainActivity in camera mode, run on the host that Phone builds, with
 * ShootingCamera as the camera shadow that hands back the JPEG a test sets. The helpers
 * assertCameraMode, assertImage, shoot and background are static so that LightMeterTest and
 * PremiumTest reuse them. Each test starts the app, drives it by taps, button clicks and direct
 * permission results, and idles the main looper before checking the prompt text, the view in the
 * viewfinder, the marked button and the JavaScript sent to the page. The tests cover permission,
 * missing hardware, shots with and without EXIF, the result views, spot readings and pause and
 * resume.
 */
package co.zalbero.photofriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShootingCamera.class)
public class CameraTest {
    /**
     * Background the tests expect on the button of the active mode; buttons that are not marked
     * read 0 through background().
     */
    static final int MARKED = 0x80FFFFFF;

    /**
     * Only a ColorDrawable gives a colour; no background or any other drawable gives 0, so 0 reads
     * as "not marked".
     */
    static int background(View v) {
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    /**
     * Camera mode needs all three: the prompt text, a CameraPreview as the viewfinder's first
     * child, and the camera button marked.
     */
    static void assertCameraMode(MainActivity app) {
        assertEquals("Touch to measure EV with camera", app.txt.getText().toString());
        assertTrue(app.viewfinder.getChildAt(0) instanceof CameraPreview);
        assertEquals(MARKED, background(app.camera_button));
    }

    /**
     * Reads the pixel at (32, 32) of the image in the viewfinder, which needs an image at least 33
     * px each way; the colour tells the lock image from the error image.
     */
    static void assertImage(MainActivity app, String text, int color) {
        assertEquals(text, app.txt.getText().toString());
        ImageView image = (ImageView) app.viewfinder.getChildAt(0);
        assertEquals(color, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(32, 32));
    }

    static final int LOCK = 0xFFE0A020;
    static final int ERROR = 0xFFD02020;

    /**
     * Sets the JPEG the shadow camera returns before the tap, because the tap is what takes the
     * shot.
     */
    static MainActivity shoot(MainActivity app, byte[] jpeg) throws InterruptedException {
        ShootingCamera.jpeg = jpeg;
        Phone.tap(app.viewfinder);
        // The shot is processed off the main thread, which then posts the result to it.
        for (int i = 0; i < 1000 && app.txt.getText().toString().equals("Working..."); i++) {
            Thread.sleep(10);
            Phone.idle();
        }
        // Runs the looper clock on by a further second, for delayed posts that follow the result.
        Phone.idleFor(1000);
        return app;
    }

    @Test
    public void startShowsTheCameraPreview() {
        MainActivity app = Phone.start().get();
        assertCameraMode(app);
        // The preview starts on the surface once it exists.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) app.viewfinder.getChildAt(0)).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback, which is the event CameraPreview
        // waits for before it starts the preview.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        assertTrue(shadowOf(app.mCamera).isPreviewing());
    }

    @Test
    public void permissionGrantedWhilePausedEndsInCameraMode() {
        // The permission is not granted here, so launching makes the app ask for it.
        Phone.backCamera();
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity app = c.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // 666 is the request code the app asks with, and the result below is delivered with the
        // same code.
        assertEquals(666, shadowOf(app).getLastRequestedPermission().requestCode);
        // The result arrives while the activity is paused, so camera mode has to appear only after
        // resume.
        c.pause();
        // Granting before the result means the permission check on resume sees it.
        Phone.grant(Manifest.permission.CAMERA);
        app.onRequestPermissionsResult(666, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        c.resume();
        Phone.idle();
        assertCameraMode(app);
    }

    @Test
    public void permissionDeniedWhilePausedShowsTheLock() {
        Phone.backCamera();
        ActivityController<MainActivity> c = Phone.launch();
        c.pause();
        c.get().onRequestPermissionsResult(666, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        c.resume();
        Phone.idle();
        assertImage(c.get(), "No permission to use camera", LOCK);
    }

    @Test
    public void noCameraHardwareShowsTheError() {
        // The permission is granted but no camera info or camera feature is added, so the app
        // finds no camera.
        Phone.grant(Manifest.permission.CAMERA);
        assertImage(Phone.launch().get(), "No camera available", ERROR);
    }

    @Test
    public void shotShowsItsExposureAndTheResultButtons() throws Exception {
        // A shutter of 0.008 s is shown as 1/125, since 1 / 0.008 = 125, while the page call gets
        // the EXIF values unchanged.
        MainActivity app = shoot(Phone.start().get(), ShootingCamera.jpeg("200", "5.6", "0.008"));
        assertEquals("ISO 200   1/125   f/5.6", app.txt.getText().toString());
        assertEquals("model_sample_picture(200, 5.6, 0.008);", shadowOf(app.html).getLastEvaluatedJavascript());
        for (int id : app.hbuttons) assertEquals(View.VISIBLE, app.findViewById(id).getVisibility());
    }

    @Test
    public void tapWhileTheCameraIsBusyLetsTheNextTapShoot() throws Exception {
        MainActivity app = Phone.start().get();
        // The first tap meets a busy camera; clearing busy before the next shot lets that shot go
        // through.
        ShootingCamera.busy = true;
        Phone.tap(app.viewfinder);
        ShootingCamera.busy = false;
        assertEquals("Still busy...", app.txt.getText().toString());
        shoot(app, ShootingCamera.jpeg("200", "5.6", "0.008"));
        assertEquals("ISO 200   1/125   f/5.6", app.txt.getText().toString());
    }

    @Test
    public void shotWithoutExifFailsAndATapReopensTheCamera() throws Exception {
        // A JPEG with no ISO, aperture or shutter tags.
        MainActivity app = shoot(Phone.start().get(), ShootingCamera.jpeg(null, null, null));
        assertEquals("Not enough EXIF information", app.txt.getText().toString());
        Phone.tap(app.viewfinder);
        assertCameraMode(app);
    }

    @Test
    public void resultViewsSwitchAndTheChoiceOpensTheNextShot() throws Exception {
        byte[] jpeg = ShootingCamera.jpeg("200", "5.6", "0.008");
        MainActivity app = shoot(Phone.start().get(), jpeg);
        assertTrue(app.viewfinder.getChildAt(0) instanceof MyPictureView);
        assertEquals(MARKED, background(app.seepict_button));

        app.histogram_button.performClick();
        Phone.idle();
        assertTrue(app.viewfinder.getChildAt(0) instanceof MyHistogramView);
        assertEquals(MARKED, background(app.histogram_button));
        assertEquals(0, background(app.seepict_button));

        app.spot_button.performClick();
        Phone.idle();
        assertTrue(app.viewfinder.getChildAt(0) instanceof MySpotView);
        // The default of 3 comes back only when the key is missing, so reading 2 proves the spot
        // choice was stored.
        assertEquals(2, app.sp.getInt("preferred_shotmode", 3));

        // A tap on the spot view goes back to the camera, and the next shot opens in the spot view.
        Phone.tap(((ViewGroup) app.viewfinder.getChildAt(0)).getChildAt(0));
        assertCameraMode(app);
        shoot(app, jpeg);
        assertTrue(app.viewfinder.getChildAt(0) instanceof MySpotView);

        app.seepict_button.performClick();
        Phone.idle();
        // A tap on the picture view's content also goes back to the camera.
        Phone.tap(((ViewGroup) app.viewfinder.getChildAt(0)).getChildAt(0));
        assertCameraMode(app);
    }

    /**
     * Parses text such as "exposure - 0.7EV": index 9 holds the sign and the number runs from
     * index 11 to two characters before the end, giving -0.7.
     */
    static double spotReading(MainActivity app) {
        String text = app.txt.getText().toString();
        assertTrue(text, text.matches("exposure [+-] \\d+\\.\\dEV"));
        double ev = Double.parseDouble(text.substring(11, text.length() - 2).trim());
        return text.charAt(9) == '-' ? -ev : ev;
    }

    @Test
    public void spotReadingFollowsThePan() throws Exception {
        MainActivity app = shoot(Phone.start().get(), ShootingCamera.jpeg("200", "5.6", "0.008"));
        app.spot_button.performClick();
        Phone.idleFor(1000);
        double middle = spotReading(app);
        String js = shadowOf(app.html).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("model_sample_picture_ev(200, 5.6, 0.008,"));

        ImageViewTouch image = (ImageViewTouch) ((ViewGroup) app.viewfinder.getChildAt(0)).getChildAt(0);
        // Panning moves another part of the picture under the spot, and the reading must come out
        // lower than the one before.
        image.scrollBy(-1000f, -1000f);
        Phone.idleFor(1000);
        assertTrue(middle + " > " + spotReading(app), middle > spotReading(app));
    }

    @Test
    public void pauseReleasesTheCameraAndResumeReopensIt() {
        ActivityController<MainActivity> c = Phone.start();
        Camera camera = c.get().mCamera;
        c.pause();
        Phone.idle();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, c.get().viewfinder.getChildCount());
        c.resume();
        Phone.idle();
        assertCameraMode(c.get());
    }
}
