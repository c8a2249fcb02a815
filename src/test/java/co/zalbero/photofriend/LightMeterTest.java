/*
 * Robolectric tests of the light meter in MainActivity, fed with events from the light sensor that
 * Phone adds. meter() switches to the meter and light() sends one reading; the tests then check
 * the readouts, the bar, the prompt text and the JavaScript sent to the page. They also cover the
 * stored sensor choice, a phone without a light sensor, pause and resume, and the lux and EV
 * formats.
 */
package co.zalbero.photofriend;

import static co.zalbero.photofriend.CameraTest.MARKED;
import static co.zalbero.photofriend.CameraTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightMeterTest {
    static MainActivity meter(MainActivity app) {
        // The lux button switches to the meter, and idling lets the posted work run.
        app.lux_button.performClick();
        Phone.idle();
        return app;
    }

    static void light(MainActivity app, float lux) {
        // The event carries Phone.light as its sensor, so Phone.lightSensor must have run first;
        // Phone.start does that.
        shadowOf(app.sensorman).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(Phone.light).setValues(new float[]{lux}).build());
        Phone.idle();
    }

    static void assertMeter(MainActivity app) {
        assertEquals("Touch to use incident light EV", app.txt.getText().toString());
        assertTrue(app.viewfinder.getChildAt(0) instanceof MyLightmeterView);
        assertEquals(MARKED, background(app.lux_button));
        assertEquals(0, background(app.camera_button));
    }

    /** The bar drawn 100 px wide: its colour at x, or 0 where the background shows. */
    static boolean barAt(MyLightmeterView view, int x) {
        // Calls plot straight on a 100 x 4 bitmap, without the surface, and compares the middle
        // row with the opaque background colour, so true means the bar covers x.
        Bitmap bmp = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
        view.bar1.plot(new Canvas(bmp), 100, 4);
        return bmp.getPixel(x, 2) != 0xFF979980;
    }

    @Test
    public void luxButtonOpensTheMeterWhichTheNextStartOpensToo() {
        ActivityController<MainActivity> c = Phone.start();
        MainActivity app = meter(c.get());
        assertMeter(app);
        assertNull(app.mCamera);
        // The default of 1 comes back only when the key is missing, so 2 proves the meter choice
        // was stored; camera mode later stores 1.
        assertEquals(2, app.sp.getInt("preferred_sensor", 1));
        // Destroying the first activity means the next launch can only learn the choice from the
        // stored preference.
        c.pause().stop().destroy();

        MainActivity next = Phone.launch().get();
        assertMeter(next);
        next.camera_button.performClick();
        Phone.idle();
        CameraTest.assertCameraMode(next);
        assertEquals(1, next.sp.getInt("preferred_sensor", 2));
    }

    @Test
    public void readingsReachTheReadoutsAndTheBar() {
        MainActivity app = meter(Phone.start().get());
        MyLightmeterView view = app.lux_view;
        light(app, 640);
        assertEquals("8.0", view.lcd1.value);
        assertEquals("640", view.lcd2.value);
        assertEquals(8, view.bar1.ev, 1e-6);
        // EV 8 fills 12 of the bar's 20 EV.
        assertTrue(barAt(view, 59));
        assertFalse(barAt(view, 61));

        // At 0 lux both readouts show " lo " and the bar is empty from x 0.
        light(app, 0);
        assertEquals(" lo ", view.lcd1.value);
        assertEquals(" lo ", view.lcd2.value);
        assertFalse(barAt(view, 0));

        // 9991 lux, just under the 10000 maximum range Phone sets, gives " hi" and a full bar.
        light(app, 9991);
        assertEquals(" hi", view.lcd1.value);
        assertEquals(" hi", view.lcd2.value);
        assertTrue(barAt(view, 99));
    }

    @Test
    public void tapMeasuresAndTooDarkSendsNothing() {
        MainActivity app = meter(Phone.start().get());
        light(app, 640);
        Phone.tap(app.viewfinder);
        assertEquals("Converted 640 lux to 8.0EV", app.txt.getText().toString());
        assertEquals("model_sample_light(640.0);", shadowOf(app.html).getLastEvaluatedJavascript());

        light(app, 0);
        Phone.tap(app.viewfinder);
        assertEquals("Too dark for light sensor", app.txt.getText().toString());
        // A reading that is too dark sends nothing, so the last page call is still the one for
        // 640.
        assertEquals("model_sample_light(640.0);", shadowOf(app.html).getLastEvaluatedJavascript());

        // 5 lux gives EV 1.0, since 5 / 2.5 = 2 = 2^1.
        light(app, 5);
        Phone.tap(app.viewfinder);
        assertEquals("Converted 5.0 lux to 1.0EV", app.txt.getText().toString());
        assertEquals("model_sample_light(5.0);", shadowOf(app.html).getLastEvaluatedJavascript());
    }

    @Test
    public void noLightSensorShowsTheErrorAndTheCameraComesBack() {
        // Camera and permission are there, but no light sensor is added.
        Phone.backCamera();
        Phone.grant(Manifest.permission.CAMERA);
        MainActivity app = meter(Phone.launch().get());
        CameraTest.assertImage(app, "No light sensor", CameraTest.ERROR);
        app.camera_button.performClick();
        Phone.idle();
        CameraTest.assertCameraMode(app);
    }

    @Test
    public void pauseUnregistersTheSensorAndResumeOpensTheMeter() {
        ActivityController<MainActivity> c = Phone.start();
        MainActivity app = meter(c.get());
        SensorEventListener listener = app.lux_listener;
        MyLightmeterView view = app.lux_view;
        c.pause();
        Phone.idle();
        // Pause must unregister the listener, clear the bar and empty the viewfinder; resume must
        // build a new meter view and register again.
        assertFalse(shadowOf(app.sensorman).hasListener(listener));
        assertNull(view.bar1);
        assertEquals(0, app.viewfinder.getChildCount());

        c.resume();
        Phone.idle();
        assertMeter(app);
        assertTrue(shadowOf(app.sensorman).hasListener(app.lux_listener));
        assertNotEquals(view, app.lux_view);
    }

    @Test
    public void luxAndEvFormatsChangeAtTheirThresholds() {
        // 10.6 lux shows no decimals but 10 shows one, and 1.04 shows one but 1 shows two.
        assertEquals("11", MiscUtils.lux_format(10.6f));
        assertEquals("10.0", MiscUtils.lux_format(10f));
        assertEquals("1.0", MiscUtils.lux_format(1.04f));
        assertEquals("1.00", MiscUtils.lux_format(1f));
        // 0.0009 lux shows "--", while 0.002 lux gives log2(0.002 / 2.5) = -10.29, shown as
        // "-10.3".
        assertEquals("--", MiscUtils.ev_format(0.0009f));
        assertEquals("-10.3", MiscUtils.ev_format(0.002f));
    }
}
