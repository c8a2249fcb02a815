/*
 * Turns a captured JPEG into the exposure readings, bitmaps and histogram that the metering
 * screens use, and measures spot brightness on the result. shot_to_bitmap decodes the bytes and
 * writes them to a file so ExifInterface can read ISO, aperture and shutter. It then rotates the
 * image by the back camera's orientation, scales a screen copy, draws that copy on a mid-gray spot
 * canvas and builds a per-zone colour histogram through calculate_histogram. The returned
 * ProcessingResult is the shared state: spot_calc_ev later reads its original bitmap, scaling,
 * spot size and gamma, so it needs a result that carries no error. Every brightness conversion
 * uses the sRGB transfer curve plus an extra gamma exponent.
 */
package co.zalbero.photofriend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ImageUtils {
	public static final String TAG = "PhotoFriend";
	/**
	 * Screen width is divided by this to get the side of the square metering spot, so a
	 * 700-pixel-wide screen gives a 100-pixel spot.
	 */
	public static final int spot_divider = 7;

	/**
	 * One coloured layer of a histogram zone: the zone index, its frequency normalised to 0..1 by
	 * calculate_histogram, and a bit mask in which 0x01, 0x02 and 0x04 tag the red, green and blue
	 * counts.
	 */
	public static class HistogramSample {
		public double zone;
		public double frequency;
		public int color;

		HistogramSample(final int color_, final double zone_, final double frequency_) {
			color = color_;
			zone = zone_;
			frequency = frequency_;
		}
	}

	/**
	 * Filled by shot_to_bitmap; when error is set, the method returns early and the later fields
	 * stay unset. The f-prefixed strings keep the EXIF text (fiso holds the divided ISO when that
	 * rule applies), the s-prefixed ones are formatted for display, and screen_scaling converts
	 * screen pixels to original pixels.
	 */
	public static final class ProcessingResult {
		String error;
		String fiso;
		String fshutter;
		String faperture;
		String siso;
		String sshutter;
		String saperture;
		Bitmap bmp_orig;
		Bitmap bmp_screen;
		Bitmap bmp_spot;
		int spot_box;
		int spot_box_on_orig;
		int screen_w;
		int screen_h;
		double gamma;
		double screen_scaling;
		int histogram_size;
		Vector<HistogramSample> histogram;
	}

	/**
	 * A 1/2.2 power compresses large counts so small bins stay visible; 100 becomes about 8.1.
	 */
	static double frequency_scale(final double f) {
		return Math.pow(f, 1.0 / 2.2);
	}

	/**
	 * The gray level is the 8-bit sRGB value of zone fraction 0.5; with gamma 1 that is 187 per
	 * channel, and the six-digit string parses as an opaque colour.
	 */
	static int midgray(final double gamma) {
		final int gg = (int) zone1_to_srgb8(0.5, gamma);

		return Color.parseColor(String.format("#%02x%02x%02x", gg, gg, gg));
	}

	/**
	 * Raising to gamma gives linear light, which is then sRGB-encoded (linear segment below
	 * 0.0031308, 1/2.4 power above); the result is truncated and capped at 255.
	 */
	static int zone1_to_srgb8(final double linear_val, final double gamma) {
		double vv = Math.pow(linear_val, gamma);

		if (vv <= 0.0031308) {
			vv = vv * 12.92;
		} else {
			vv = Math.pow(vv, 1.0 / 2.4) * 1.055 - 0.055;
		}

		return Math.min(255, (int) (255 * vv));
	}

	/**
	 * Inverse of zone1_to_srgb8: decodes 8-bit sRGB to linear light, then raises it to igamma,
	 * which callers pass as 1/gamma. Inputs above 255 give values above 1, and calculate_histogram
	 * passes 256.
	 */
	static double srgb8_to_zone1(final int srgb8, final double igamma) {
		double vv = srgb8 / 255.0;

		if (vv <= 0.040449936) {
			vv = vv / 12.92;
		} else {
			vv = Math.pow((vv + 0.055) / 1.055, 2.4);
		}

		return Math.pow(vv, igamma);
	}

	/**
	 * The clamp to [0, zones-1] keeps the upper edge of the top byte value inside the array; with
	 * 10 zones and gamma 1, byte 255 gives 10, which is clamped to 9.
	 */
	static double srgb8_to_zone_expand(final int srgb8, final int zones, final double igamma) {
		final double z = srgb8_to_zone1(srgb8, igamma) * zones;

		return Math.max(0, Math.min(zones - 1, z));
	}

	/**
	 * Counts red, green, blue and a luminance channel over the 256 byte values, then spreads each
	 * byte bin over the zone bins that its range [i, i+1) covers in zone space, in proportion to
	 * the overlap.
	 */
	static Vector<HistogramSample> calculate_histogram(final Bitmap bmp, final double gamma, final int zones) {
		final int numChannels = 4;
		final int numValues = 256;
		final double[][] hist_linear = new double[numChannels][numValues];
		int[] pixels = null;

		for (int y = 0; y < numChannels; y += 1) {
			for (int x = 0; x < numValues; x += 1) {
				hist_linear[y][x] = 0.0;
			}
		}

		pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

		for (final int p : pixels) {
			final int r = (p >> 16) & 0xff;
			final int g = (p >> 8) & 0xff;
			final int b = p & 0xff;
			// Luminance applies Rec. 709 weights directly to the encoded bytes, and the min keeps
			// the index at 255 or below.
			final int y = Math.min(255, (int) (r * 0.2125 + g * 0.7154 + b * 0.0721));

			hist_linear[0][r] += 1.0;
			hist_linear[1][g] += 1.0;
			hist_linear[2][b] += 1.0;
			hist_linear[3][y] += 1.0;
		}

		final double igamma = 1.0 / gamma;
		final double[][] hist_gamma = new double[numChannels][zones];

		for (int i = 0; i < numValues; i += 1) {
			final double aa = srgb8_to_zone_expand(i, zones, igamma);
			final double bb = srgb8_to_zone_expand(i + 1, zones, igamma);
			final double fa = Math.floor(aa);
			final double fb = Math.floor(bb);
			final int ia = (int) fa;
			final int ib = (int) fb;

			// The whole byte range falls inside one zone, so its full count moves there.
			if (fa == fb) {
				hist_gamma[0][ia] += hist_linear[0][i];
				hist_gamma[1][ia] += hist_linear[1][i];
				hist_gamma[2][ia] += hist_linear[2][i];
				hist_gamma[3][ia] += hist_linear[3][i];
				continue;
			}

			// Example: aa 2.6, bb 4.2 and T 1.6 send 0.4/1.6 = 25% of the count to zone 2, 0.2/1.6
			// = 12.5% to zone 4 and, through the loop, 1/1.6 = 62.5% to zone 3.
			final double T = bb - aa;

			hist_gamma[0][ia] += hist_linear[0][i] * (1.0 - (aa - fa)) / T;
			hist_gamma[1][ia] += hist_linear[1][i] * (1.0 - (aa - fa)) / T;
			hist_gamma[2][ia] += hist_linear[2][i] * (1.0 - (aa - fa)) / T;
			hist_gamma[3][ia] += hist_linear[3][i] * (1.0 - (aa - fa)) / T;

			hist_gamma[0][ib] += hist_linear[0][i] * (bb - fb) / T;
			hist_gamma[1][ib] += hist_linear[1][i] * (bb - fb) / T;
			hist_gamma[2][ib] += hist_linear[2][i] * (bb - fb) / T;
			hist_gamma[3][ib] += hist_linear[3][i] * (bb - fb) / T;

			for (int z = ia + 1; z < ib; z += 1) {
				hist_gamma[0][z] += hist_linear[0][i] * 1.0 / T;
				hist_gamma[1][z] += hist_linear[1][i] * 1.0 / T;
				hist_gamma[2][z] += hist_linear[2][i] * 1.0 / T;
				hist_gamma[3][z] += hist_linear[3][i] * 1.0 / T;
			}
		}

		// Starting at 1 keeps the divisor non-zero when every bin is empty.
		double hist_max = 1.0;

		for (int i = 0; i < hist_gamma[0].length; i += 1) {
			hist_max = Math.max(hist_gamma[0][i], hist_max);
			hist_max = Math.max(hist_gamma[1][i], hist_max);
			hist_max = Math.max(hist_gamma[2][i], hist_max);
			hist_max = Math.max(hist_gamma[3][i], hist_max);
		}

		// The maximum is scaled the same way as each bin, so the largest bin maps to 1.
		hist_max = frequency_scale(hist_max);

		final Vector<HistogramSample> histo = new Vector<HistogramSample>();

		// Three samples are added per zone, so the vector holds 3 × zones entries in zone order.
		for (int zone = 0; zone < hist_gamma[0].length; zone += 1) {
			final double r = frequency_scale(hist_gamma[0][zone]) / hist_max;
			final double g = frequency_scale(hist_gamma[1][zone]) / hist_max;
			final double b = frequency_scale(hist_gamma[2][zone]) / hist_max;
			final int[] cc = { 0x01, 0x02, 0x04 };
			final double[] ff = { r, g, b };

			// sort colors according to frequency
			for (int i = 0; i < 3; i += 1)
				for (int j = i + 1; j < 3; j += 1) {
					if (ff[i] < ff[j]) {
						final double tmp_freq = ff[j];
						final int tmp_col = cc[j];

						ff[j] = ff[i];
						ff[i] = tmp_freq;
						cc[j] = cc[i];
						cc[i] = tmp_col;
					}
				}

			// build mixed colors from the most frequent to the least frequent
			for (int i = 1; i < 3; i += 1) {
				// The masks become cumulative: with green above red above blue they become 0x02,
				// 0x03 and 0x07, so each shorter layer also carries the bits of the taller ones.
				cc[i] = cc[i] | cc[i - 1];
			}

			// one sample per color layer
			for (int j = 0; j < 3; j += 1) {
				histo.add(new HistogramSample(cc[j], zone, ff[j]));
			}
		}

		return histo;
	}

	/**
	 * width and height are the screen size; the screen copy, spot canvas and histogram width all
	 * derive from width, and each failure sets error and returns at once.
	 */
	public static ProcessingResult shot_to_bitmap(final byte[] shot, final String docdir, final int width,
			final int height, final Camera.CameraInfo backcamera, final double gamma) {
		final ProcessingResult res = new ProcessingResult();

		if (shot == null) {
			res.error = "Could not take picture (dn)";
			return res;
		}

		final Bitmap bmp = BitmapFactory.decodeByteArray(shot, 0, shot.length);

		if (bmp == null) {
			res.error = "Could not take picture (bn)";
			return res;
		}

		// ExifInterface is built here from a file path, so the shot is saved as photofriend.jpg in
		// docdir and overwritten on each call.
		final String fname = docdir + "/" + "photofriend.jpg";
		final File tmp_file = new File(fname);

		try (final FileOutputStream tmp_fd = new FileOutputStream(tmp_file)) {
			tmp_fd.write(shot);
		} catch (final FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
			res.error = "Could not open temporary file";
			return res;
		} catch (final IOException e) {
			res.error = "Could not write temporary file";
			return res;
		}

		ExifInterface exifInterface = null;

		try {
			exifInterface = new ExifInterface(fname);
		} catch (final IOException e) {
			res.error = "Could not read EXIF data";
			return res;
		}

		String iso = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
		final String aperture = exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER);
		final String shutter = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
		double iso_norm = -99;
		double shutter_norm = -99;
		double aperture_norm = -99;
		boolean iso_div = false;

		if (iso == null || aperture == null || shutter == null) {
			res.error = "Not enough EXIF information";
			return res;
		}

		Log.d(TAG, "sample picture " + iso + " " + aperture + " " + shutter);

		try {
			iso_norm = Float.parseFloat(iso);
			shutter_norm = Float.parseFloat(shutter);
			aperture_norm = Float.parseFloat(aperture);

			// Exposures shorter than 1/30 s at ISO above 1000 get their ISO divided by 250 and
			// marked with an asterisk; 1/60 s at ISO 2500 shows "10*".
			if (shutter_norm < 1.0 / 30.0 && iso_norm > 1000) {
				Log.d(TAG, "Dividing ISO by 250");
				iso_norm = iso_norm / 250.0;
				iso = (int) iso_norm + "";
				iso_div = true;
			}
		} catch (final NumberFormatException e) {
			Log.d(TAG, "invalid iso, shutter or aperture");
			res.error = "Invalid EXIF coming from camera";
			return res;
		}

		res.fiso = iso;
		res.fshutter = shutter;
		res.faperture = aperture;
		res.siso = String.format("%.0f", iso_norm) + (iso_div ? "*" : "");
		res.saperture = String.format("%.1f", aperture_norm);

		// Times under one second are shown as a reciprocal, so 0.004 becomes 1/250; others are
		// shown in seconds with a double quote.
		if (shutter_norm > 0.0 && shutter_norm < 1.0) {
			res.sshutter = String.format("1/%.0f", 1.0 / shutter_norm);
		} else {
			res.sshutter = String.format("%.1f\"", shutter_norm);
		}

		final Matrix mx = new Matrix();

		mx.postRotate(backcamera.orientation);
		final Bitmap img = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mx, false);

		res.bmp_orig = img;

		// The screen copy keeps the rotated image's aspect at the given width; screen_scaling is
		// original pixels per screen pixel, so a 3000-pixel image on a 1000-pixel screen gives
		// 3.0.
		final float asp = (float) img.getWidth() / (float) img.getHeight();

		res.screen_w = width;
		res.screen_h = (int) (res.screen_w / asp);
		res.screen_scaling = (double) img.getWidth() / (double) width;
		res.bmp_screen = Bitmap.createScaledBitmap(img, res.screen_w, res.screen_h, true);

		// spot_box is measured in screen pixels, and spot_box_on_orig is the same square measured
		// in original pixels.
		res.spot_box = width / spot_divider;
		res.spot_box_on_orig = (int) Math.floor(res.screen_scaling * width / spot_divider);
		res.bmp_spot = Bitmap.createBitmap(width + res.screen_w - res.spot_box - 1, res.screen_h - res.spot_box + height - 1,
				Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(res.bmp_spot);

		canvas.drawColor(midgray(gamma));
		canvas.drawBitmap(res.bmp_screen, (width / 2 - res.spot_box / 2), (height / 2 - res.spot_box / 2), new Paint());
		// There is one zone per pixel of 90% of the screen width, and the counts come from the
		// full-size rotated image.
		res.histogram_size = (int) (width * 0.90);
		res.histogram = calculate_histogram(res.bmp_orig, gamma, res.histogram_size);
		res.gamma = gamma;

		return res;
	}

	/**
	 * Spot coordinates are treated as negated screen offsets scaled to original pixels. The three
	 * channels of each pixel are averaged as gamma-adjusted zone fractions, and the mean in 0..1
	 * is mapped onto -5.5..+5.5 EV, so a mean of 0.5 gives 0.
	 */
	public static double spot_calc_ev(final ProcessingResult res, final double spot_x, final double spot_y) {
		int xstart = (int) -Math.floor(res.screen_scaling * spot_x);
		int ystart = (int) -Math.floor(res.screen_scaling * spot_y);
		int xend = res.spot_box_on_orig + xstart - 1;
		int yend = res.spot_box_on_orig + ystart - 1;

		// Clamping keeps the rectangle inside the bitmap for getPixels; a spot partly off the
		// image shrinks, and one wholly off shrinks to a single edge column or row.
		xstart = Math.min(res.bmp_orig.getWidth() - 1, xstart);
		xstart = Math.max(0, xstart);
		xend = Math.max(0, Math.min(res.bmp_orig.getWidth() - 1, xend));
		ystart = Math.max(0, Math.min(res.bmp_orig.getHeight() - 1, ystart));
		yend = Math.max(0, Math.min(res.bmp_orig.getHeight() - 1, yend));

		final int spot_width = xend - xstart + 1;
		final int spot_height = yend - ystart + 1;
		final double igamma = 1.0 / res.gamma;
		final int size = spot_width * spot_height;
		double accum_zone = 0;
		final int[] pixels = new int[size];

		res.bmp_orig.getPixels(pixels, 0, spot_width, xstart, ystart, spot_width, spot_height);

		for (final int pixel : pixels) {
			accum_zone += srgb8_to_zone1((pixel >> 16) & 0xff, igamma);
			accum_zone += srgb8_to_zone1((pixel >> 8) & 0xff, igamma);
			accum_zone += srgb8_to_zone1(pixel & 0xff, igamma);
		}

		// Each pixel added three channel values, so avg / 3 is the per-channel mean.
		final double avg = accum_zone / size;

		// Example: avg / 3 of 0.6 gives (0.6 - 0.5) × 11 = 1.1.
		return (avg / 3.0 - 0.5) * 11;
	}
}
