/*
 * Robolectric tests of premium handling in MainActivity, run with the test version of AppStore,
 * whose owned flag a test sets before start and @After resets to false. They check the text
 * background, the stored splashtime and the premium line in settings for unpaid and owned users,
 * the offer toast after a shot or a measurement and its timing, and the outcome of a long press.
 */
package co.zalbero.photofriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import appstore.AppStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShootingCamera.class)
public class PremiumTest {
    @After
    public void unpaid() {
        // AppStore's owned flag lives past one test, so it is set back to unpaid after each test.
        AppStore.setOwned(false);
    }

    static String premiumLine(MainActivity app) {
        // Opens settings through Phone.settings and reads the summary of the premium preference.
        return Phone.settings(app).findPreference("premium_premium").getSummary().toString();
    }

    @Test
    public void unpaidUserAtStart() {
        MainActivity app = Phone.start().get();
        assertEquals(0xFF404040, CameraTest.background(app.txt));
        // An unpaid user has no splashtime stored, so pester falls back to its default of 333 ms.
        assertFalse(app.sp.contains("splashtime"));
        assertEquals(app.getString(R.string.premium_no), premiumLine(app));
    }

    @Test
    public void ownedPremiumAtStart() {
        AppStore.setOwned(true);
        MainActivity app = Phone.start().get();
        assertEquals(0xFF404080, CameraTest.background(app.txt));
        // An owned premium stores splashtime 0, which makes pester show nothing.
        assertEquals(0, app.sp.getInt("splashtime", 333));
        assertEquals(app.getString(R.string.premium_yes), premiumLine(app));
    }

    static void assertOfferShownFor(MainActivity app, int ms) {
        assertEquals(app.getString(R.string.premium_offer), ShadowToast.getTextOfLatestToast());
        // The offer must still be up here and be cancelled once the clock has run on by ms.
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        Phone.idleFor(ms);
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void offerAfterAShotAndAMeasurementForSplashtime() throws Exception {
        MainActivity app = Phone.start().get();
        app.sp.edit().putInt("splashtime", 5000).apply();
        CameraTest.shoot(app, ShootingCamera.jpeg("200", "5.6", "0.008"));
        // The offer must be cancelled 4100 ms later, which fits the 5000 ms splashtime because
        // shoot has already run the clock on by a second.
        assertOfferShownFor(app, 4100);

        // Clearing the toasts makes the next check see only the offer after the measurement.
        ShadowToast.reset();
        LightMeterTest.light(LightMeterTest.meter(app), 640);
        Phone.tap(app.viewfinder);
        assertOfferShownFor(app, 4100);

        // With splashtime 0, pester returns before making a toast, so the tap shows none.
        app.sp.edit().putInt("splashtime", 0).apply();
        ShadowToast.reset();
        Phone.tap(app.viewfinder);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressAsksTheStoreAndNothingUnlocks() {
        MainActivity app = Phone.start().get();
        // A long press leads to the purchase request, and the store answers not bought, so the
        // text background stays unpaid and no splashtime is stored.
        Phone.longPress(app.viewfinder);
        assertEquals(app.getString(R.string.premium_not_bought), ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF404040, CameraTest.background(app.txt));
        assertFalse(app.sp.contains("splashtime"));
    }
}
