/*
 * Tests of ImageUtils on bitmaps made in the test: EXIF handling in shot_to_bitmap, the layers of
 * calculate_histogram and the spot EV of spot_calc_ev. They run under Robolectric with native
 * graphics, so Bitmap pixels are real.
 */
package co.zalbero.photofriend;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    /**
     * Builds a JPEG with aperture "4" and the given ISO and shutter, and processes it into the
     * cache directory with a default CameraInfo and gamma 2.2.
     */
    private static ImageUtils.ProcessingResult process(String iso, String shutter) throws Exception {
        return ImageUtils.shot_to_bitmap(ShootingCamera.jpeg(iso, "4", shutter),
                RuntimeEnvironment.getApplication().getCacheDir().getPath(), 150, 200, new Camera.CameraInfo(), 2.2);
    }

    @Test
    public void isoOver1000IsDividedBy250OnlyFasterThanOneThirtieth() throws Exception {
        ImageUtils.ProcessingResult fast = process("2500", "0.004");
        assertEquals("10", fast.fiso);
        assertEquals("10*", fast.siso);
        assertEquals("1/250", fast.sshutter);
        ImageUtils.ProcessingResult slow = process("2500", "0.0666");
        assertEquals("2500", slow.fiso);
        assertEquals("2500", slow.siso);
        assertEquals("800", process("800", "0.004").siso);
    }

    @Test
    public void histogramHasThreeLayersAZoneFromTheMostFrequentColour() {
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Vector<ImageUtils.HistogramSample> h = ImageUtils.calculate_histogram(red, 2.2, 10);
        // 10 zones with three layers each gives 30 samples.
        assertEquals(30, h.size());
        // Zone 0 holds all green and blue, zone 9 all red; the layers add the next colour's bit.
        int[] colors = { 0x02, 0x06, 0x07, 0x01, 0x03, 0x07 };
        double[] frequencies = { 1.0, 1.0, 0.0, 1.0, 0.0, 0.0 };
        for (int i = 0; i < 6; i++) {
            // Samples run zone by zone, three per zone, so indexes 0 to 2 are zone 0 and indexes
            // 27 to 29, that is 24 + i for i from 3 to 5, are zone 9.
            ImageUtils.HistogramSample s = h.get(i < 3 ? i : 24 + i);
            assertEquals(i < 3 ? 0 : 9, s.zone, 0);
            assertEquals(colors[i], s.color);
            assertEquals(frequencies[i], s.frequency, 1e-9);
        }
        // Zones 1 to 8, indexes 3 to 26, hold nothing for a plain red bitmap.
        for (int i = 3; i < 27; i++) assertEquals(0, h.get(i).frequency, 1e-9);
    }

    @Test
    public void spotEvIsZeroOnMidGreyAndHigherOnLighter() {
        ImageUtils.ProcessingResult res = new ImageUtils.ProcessingResult();
        res.bmp_orig = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        res.gamma = 2.2;
        // At a screen scaling of 2, a screen offset maps to twice that offset in the original
        // bitmap.
        res.screen_scaling = 2;
        res.spot_box_on_orig = 10;
        res.bmp_orig.eraseColor(ImageUtils.midgray(2.2));
        assertEquals(0, ImageUtils.spot_calc_ev(res, -5, -5), 0.1);
        // A lighter box at screen offset (10, 10), that is at (20, 20) in the original.
        res.bmp_orig.setPixels(whites(100), 0, 10, 20, 20, 10, 10);
        // The white box is under the spot only at this offset, and the reading there is exactly
        // 5.5.
        assertEquals(5.5, ImageUtils.spot_calc_ev(res, -10, -10), 1e-9);
        // The grey area away from the white box still reads about 0.
        assertEquals(0, ImageUtils.spot_calc_ev(res, -5, -5), 0.1);
    }

    private static int[] whites(int n) {
        int[] p = new int[n];
        java.util.Arrays.fill(p, Color.WHITE);
        return p;
    }
}
