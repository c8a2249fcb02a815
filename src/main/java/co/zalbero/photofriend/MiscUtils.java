/*
 * Stateless helpers for the legacy android.hardware.Camera API and light readings. They find and
 * open a camera, choose a picture size and test the locale's country. They also turn a lux value
 * into EV, display text or a colour on a logarithmic ramp.
 */
package co.zalbero.photofriend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class MiscUtils {
	public static final String TAG = "PhotoFriend";

	/**
	 * Returns true only for the country codes US, LR and MM of the resources' current locale.
	 */
	public static boolean is_imperial(final Context context) {
		final Locale current = context.getResources().getConfiguration().locale;
		final String country = current.getCountry().toUpperCase();

		Log.d("TAG", "Country is " + country);

		switch (country) {
			case "US":
			case "LR":
			case "MM": // liberia and myanmar
				return true;

			default:
				return false;
		}
	}

	/**
	 * Places lux on a log scale relative to maxlum, which becomes 50000 when it is 1 or less. The
	 * colour runs black, red, yellow, green, cyan, blue as v goes from 0 to 1, with red and green
	 * peaking at 128 and blue at 255; a v of 1 or more, for example lux equal to maxlum, gives
	 * opaque black.
	 */
	public static int calc_lux_color(final double lux, double maxlum) {
		if (maxlum <= 1.0) {
			maxlum = 50000;
		}

		double r = 0;
		double g = 0;
		double b = 0;
		final double v = (Math.log(lux + 10) - Math.log(10)) / (Math.log(maxlum + 10) - Math.log(10));

		if (v < 0.2) {
			b = 0;
			g = 0;
			r = v / 0.2;
		} else if (v < 0.4) {
			b = 0;
			g = (v - 0.2) / 0.2;
			r = 1;
		} else if (v < 0.4 + 0.2) {
			b = 0;
			g = 1;
			r = (0.2 - (v - 0.4)) / 0.2;
		} else if (v < 0.8) {
			b = (v - (0.4 + 0.2)) / 0.2;
			g = 1;
			r = 0;
		} else if (v < 1.0) {
			b = 1;
			g = Math.max(0, (0.2 - (v - 0.8)) / 0.2);
			r = 0;
		} else {
			b = 0;
			g = 0;
			r = 0;
		}

		r = r * 128;
		g = g * 128;
		b = b * 255;

		final int opaque = 0xFF << 24;
		final int color = opaque + ((int) r << 16) + ((int) g << 8) + (int) b;

		return color;
	}

	public static boolean checkCameraHardware(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Returns null when Camera.open throws, after logging the exception.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (final Exception e) {
			Log.e(TAG, "exception in Camera.open()", e);
		}
		return c;
	}

	/**
	 * Returns info for the lowest-index back-facing camera, or null when there is none.
	 */
	public static Camera.CameraInfo firstBackCamera() {
		final int cameraCount = Camera.getNumberOfCameras();

		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			Camera.getCameraInfo(camIdx, cameraInfo);

			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return cameraInfo;
			}
		}
		return null;
	}

	/**
	 * Above 10 lux no decimals are shown, above 1 one decimal, otherwise two: 12.7 gives 13, 3.14
	 * gives 3.1 and 0.5 gives 0.50.
	 */
	public static String lux_format(final float lux) {
		final DecimalFormat fmt;

		if (lux > 10) {
			fmt = new DecimalFormat("#");
		} else if (lux > 1) {
			fmt = new DecimalFormat("#0.0");
		} else {
			fmt = new DecimalFormat("#0.00");
		}
		return fmt.format(lux);
	}

	/**
	 * EV is log2(lux / 2.5), so 2.5 lux is EV 0 and 10 lux is EV 2.
	 */
	public static float lux_to_ev(final float lux) {
		return (float) (Math.log(lux / 2.5f) / Math.log(2));
	}

	public static String ev_format(final float lux) {
		if (lux <= 0.001) {
			return "--";
		}
		final float v = lux_to_ev(lux);

		// Only NaN fails self-equality; a NaN lux passes the first test and is caught here.
		if (v != v) {
			return "--";
		}
		final DecimalFormat fmt = new DecimalFormat("#0.0");
		return fmt.format(v);
	}

	/**
	 * Picks the narrowest size at least min_width wide, and on ties keeps the first; if none
	 * qualifies the first entry is returned, so an empty list throws.
	 */
	public static Camera.Size smallest(final List<Camera.Size> sizes, final int min_width) {
		Camera.Size minsize = null;

		for (final Camera.Size size : sizes) {
			if (size.width < min_width) {
				continue;
			}
			if (minsize == null || size.width < minsize.width) {
				minsize = size;
			}
		}
		if (minsize == null) {
			// no picture size is at least min_width wide, return the
			// first
			return sizes.get(0);
		} else {
			return minsize;
		}
	}
}
