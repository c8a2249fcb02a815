/*
 * Builds the Robolectric host the tests run on: a back camera, a light sensor and the camera
 * permission, each added by its own method so a test can leave one out. start() adds all three,
 * then launches; launch() alone uses whatever was added before. The remaining helpers drive the
 * running app: they idle the main looper, send taps and long presses to the centre of a view, and
 * open the settings screen. light is static and set by lightSensor(), so it is shared with
 * LightMeterTest.
 */
package co.zalbero.photofriend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The host as a phone has it: a back camera, a light sensor and the camera permission. */
class Phone {
    /**
     * Null until lightSensor() runs; LightMeterTest sends its events as this sensor.
     */
    static Sensor light;

    static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The app needs both the camera info at id 0 and the camera feature; a test that skips
        // backCamera() gets neither.
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    static void lightSensor() {
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // 10000 is the largest reading the sensor reports as its range.
        shadowOf(light).setMaximumRange(10000);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(light);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A phone with all of the above, and the app started on it. */
    static ActivityController<MainActivity> start() {
        backCamera();
        lightSensor();
        grant(Manifest.permission.CAMERA);
        return launch();
    }

    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // those steps posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for delayed posts, gestures and layout. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
        // The looper clock runs on a second so that delayed gesture handling and its posts
        // complete.
        idleFor(1000);
    }

    static void longPress(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        // Holding the press for a second before the up event turns the touch into a long press.
        idleFor(1000);
        touch(v, MotionEvent.ACTION_UP);
        idle();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Both times are now and the point is the centre of the view, so the event lands inside it
        // whatever its size.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    /** Opens the settings screen as the settings button does. */
    static PreferenceFragmentCompat settings(MainActivity app) {
        app.settings_button.performClick();
        // The click only records the intent to start Preferences, so the test builds that activity
        // from the intent itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        Preferences prefs = Robolectric.buildActivity(Preferences.class, started).setup().get();
        idle();
        // The settings fragment is looked up in the content container of the Preferences activity.
        return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
