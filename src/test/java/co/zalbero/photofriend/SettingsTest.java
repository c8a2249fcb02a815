/*
 * Runs MainActivity under Robolectric with native graphics and puts the Page shadow in place of
 * WebView, so the page reports a successful load and records every script the app sends into it.
 * The tests check the settings screen and the defaults saved and sent on page load under a US and
 * a German locale. They check that each single settings change sends exactly one script, and that
 * a screenshot is saved when storage permission is held at once or granted after a request.
 * Page.calls is static and shared by all tests, so loaded and sent clear it before acting.
 */
package co.zalbero.photofriend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsTest.Page.class)
public class SettingsTest {
    /** A page that loads, as the app's own page does on a phone, and keeps every call that the app makes into it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so helpers can read it without holding the WebView; the shadow only adds to it
         * and never clears it.
         */
        static List<String> calls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Runs the client's success callbacks before the load is recorded, so the app's
            // on-load handling runs as it would on a device.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are kept in call order; lastCoc relies on that order to find the newest one.
            calls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static MainActivity loaded() {
        // Clearing first leaves in calls only what startup sends.
        Page.calls.clear();
        MainActivity app = Phone.start().get();
        assertEquals("file:///android_asset/index_a.html", shadowOf(app.html).getLastLoadedUrl());
        return app;
    }

    @Test
    public void settingsScreenShowsVersionPremiumUnitsAndLists() {
        PreferenceFragmentCompat prefs = Phone.settings(Phone.start().get());
        // The about summary is the app_about text with its "@@" marker replaced by the version
        // "1.0".
        assertEquals(prefs.getString(R.string.app_about).replace("@@", "1.0"),
                prefs.findPreference("about_about").getSummary().toString());
        assertEquals(prefs.getString(R.string.premium_no), prefs.findPreference("premium_premium").getSummary().toString());
        assertNotNull((CheckBoxPreference) prefs.findPreference("imperial"));
        ListPreference sensor = (ListPreference) prefs.findPreference("sensor_type");
        assertArrayEquals(prefs.getResources().getStringArray(R.array.pref_sensortype_entries), sensor.getEntries());
        // No change has been made yet, so this is the list's default value.
        assertEquals("0", sensor.getValue());
        ListPreference coc = (ListPreference) prefs.findPreference("diagonal_type");
        assertArrayEquals(prefs.getResources().getStringArray(R.array.pref_diagonaltype_entries), coc.getEntries());
    }

    static String lastCoc() {
        String last = null;
        // Every match overwrites the last one, so the newest coc script wins; the method returns
        // null when none matches.
        for (String call : Page.calls) if (call.startsWith("init(); model_change_coc_microns(")) last = call;
        return last;
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void pageLoadSavesUsDefaultsAndSendsThem() {
        MainActivity app = loaded();
        assertTrue(Page.calls.contains("init(); model_change_imperial();"));
        assertFalse(Page.calls.contains("init(); model_change_metric();"));
        // 36 x 24 mm over 1500, in microns.
        assertTrue(lastCoc(), lastCoc().startsWith("init(); model_change_coc_microns(28.84"));
        // A default of false makes this pass only when true was actually stored; both lists are
        // stored as "0".
        assertTrue(app.sp.getBoolean("imperial", false));
        assertEquals("0", app.sp.getString("sensor_type", null));
        assertEquals("0", app.sp.getString("diagonal_type", null));
    }

    /** The one call into the page that a change in the settings sends. */
    static String sent(Runnable change) {
        Page.calls.clear();
        change.run();
        // Lets work posted to the main looper run, so scripts the change sends from there are
        // counted too.
        Phone.idle();
        // Fails, showing every recorded call, unless the change sent exactly one script.
        assertEquals(Page.calls.toString(), 1, Page.calls.size());
        return Page.calls.get(0);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void changesInTheSettingsReachThePageAtOnce() {
        MainActivity app = loaded();
        assertTrue(Page.calls.contains("init(); model_change_metric();"));
        assertFalse(Page.calls.contains("init(); model_change_imperial();"));
        // A default of true makes this pass only when false was actually stored.
        assertFalse(app.sp.getBoolean("imperial", true));

        PreferenceFragmentCompat prefs = Phone.settings(app);
        assertEquals("init(); model_change_imperial();",
                sent(() -> ((CheckBoxPreference) prefs.findPreference("imperial")).setChecked(true)));
        // 36 x 24 mm over 1730, then 23.6 x 15.7 mm over 1730, in microns.
        String coc = sent(() -> ((ListPreference) prefs.findPreference("diagonal_type")).setValue("1"));
        // The diagonal of 36 x 24 mm is sqrt(1296 + 576), about 43.27 mm, and 43.27 / 1730 is
        // about 0.02501 mm, so the script starts with 25.00.
        assertTrue(coc, coc.startsWith("init(); model_change_coc_microns(25.00"));
        coc = sent(() -> ((ListPreference) prefs.findPreference("sensor_type")).setValue("2"));
        // The diagonal of 23.6 x 15.7 mm is sqrt(556.96 + 246.49), about 28.35 mm, and 28.35 /
        // 1730 is about 0.01638 mm.
        assertTrue(coc, coc.startsWith("init(); model_change_coc_microns(16.38"));
    }

    static File[] pictures() {
        // File.listFiles returns null when the directory does not exist, which the check before
        // the grant allows for.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
    }

    static void assertScreenshot(MainActivity app) throws IOException {
        File[] files = pictures();
        assertEquals(1, files.length);
        // Exactly one picture must exist, so a second save or leftover file fails the test.
        assertTrue(files[0].getName(), files[0].getName().matches("PhotoFriend_.+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        assertEquals(app.getString(R.string.sc_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenshotWithStoragePermission() throws IOException {
        // Granted before start, so the click can save at once without a request.
        Phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity app = Phone.start().get();
        app.screenshot_button.performClick();
        assertScreenshot(app);
    }

    @Test
    public void screenshotAsksForStorageAndIsTakenWhenGranted() throws IOException {
        MainActivity app = Phone.start().get();
        app.screenshot_button.performClick();
        // The same code, 111, is passed back to onRequestPermissionsResult below.
        assertEquals(111, shadowOf(app).getLastRequestedPermission().requestCode);
        assertEquals(app.getString(R.string.sc_needs_perm), ShadowToast.getTextOfLatestToast());
        assertTrue(pictures() == null || pictures().length == 0);

        // The grant comes before the result is delivered, so the permission is already held when
        // the app handles it.
        Phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertScreenshot(app);
    }
}
