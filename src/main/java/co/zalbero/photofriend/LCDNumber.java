package co.zalbero.photofriend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Six-cell seven-segment readout with a text label on the right. Each lit segment is its own
 * bitmap, stretched over the whole digit cell.
 */
class LCDNumber extends SurfaceView {
	public final String TAG = "photofriend.lcd";
	/**
	 * Segment bits double as keys into elements. The draw loop only walks 0x001..0x100, so any new
	 * bit must stay in that range.
	 */
	private final int LCD_A = 0x001;
	private final int LCD_B = 0x002;
	private final int LCD_C = 0x004;
	private final int LCD_D = 0x008;
	private final int LCD_E = 0x010;
	private final int LCD_F = 0x020;
	private final int LCD_G = 0x040;
	private final int LCD_P = 0x080; // point
	private final int LCD_T = 0x100;
	private float lcd_aspect;
	private Map<String, Integer> lcdmap;
	private Map<Integer, Bitmap> elements;
	private SurfaceHolder sh;
	/**
	 * Set and cleared by the surface callbacks. plot() draws nothing while this is false.
	 */
	private boolean good = false; // is the surfaceview GOOD to use?
	String value = "888888";
	boolean scheduled;
	long last_update;
	String label = "";
	Handler hh;

	public LCDNumber(final Context context, final String label) {
		super(context);
		hh = new Handler();
		scheduled = false;
		last_update = 0;
		this.label = label;
		lcdmap = new HashMap<>();
		elements = new HashMap<>();
		elements.put(LCD_A, BitmapFactory.decodeResource(getResources(), R.drawable.lcda));
		elements.put(LCD_B, BitmapFactory.decodeResource(getResources(), R.drawable.lcdb));
		elements.put(LCD_C, BitmapFactory.decodeResource(getResources(), R.drawable.lcdc));
		elements.put(LCD_D, BitmapFactory.decodeResource(getResources(), R.drawable.lcdd));
		elements.put(LCD_E, BitmapFactory.decodeResource(getResources(), R.drawable.lcde));
		elements.put(LCD_F, BitmapFactory.decodeResource(getResources(), R.drawable.lcdf));
		elements.put(LCD_G, BitmapFactory.decodeResource(getResources(), R.drawable.lcdg));
		elements.put(LCD_P, BitmapFactory.decodeResource(getResources(), R.drawable.lcdp));
		elements.put(LCD_T, BitmapFactory.decodeResource(getResources(), R.drawable.lcdt));
		// Every cell uses the aspect ratio of the LCD_T image.
		lcd_aspect = (float) elements.get(LCD_T).getWidth() / (float) elements.get(LCD_T).getHeight();
		// Characters missing from this map are drawn blank.
		lcdmap.put("0", (LCD_A | LCD_B | LCD_C | LCD_E | LCD_F | LCD_G));
		lcdmap.put("1", (LCD_C | LCD_F));
		lcdmap.put("2", (LCD_A | LCD_C | LCD_D | LCD_E | LCD_G));
		lcdmap.put("3", (LCD_A | LCD_C | LCD_D | LCD_F | LCD_G));
		lcdmap.put("4", (LCD_B | LCD_C | LCD_D | LCD_F));
		lcdmap.put("5", (LCD_A | LCD_B | LCD_D | LCD_F | LCD_G));
		lcdmap.put("6", (LCD_A | LCD_B | LCD_D | LCD_E | LCD_F | LCD_G));
		lcdmap.put("7", (LCD_A | LCD_C | LCD_F));
		lcdmap.put("8", (LCD_A | LCD_B | LCD_C | LCD_D | LCD_E | LCD_F | LCD_G));
		lcdmap.put("9", (LCD_A | LCD_B | LCD_C | LCD_D | LCD_F | LCD_G));
		lcdmap.put(" ", 0); // blank
		lcdmap.put(".", LCD_P);
		lcdmap.put("-", LCD_D);
		lcdmap.put(",", LCD_P | LCD_T);
		lcdmap.put("l", LCD_B | LCD_E | LCD_G);
		lcdmap.put("o", LCD_D | LCD_E | LCD_F | LCD_G);
		lcdmap.put("h", LCD_B | LCD_D | LCD_E | LCD_F);
		lcdmap.put("i", LCD_E);

		sh = getHolder();
		sh.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				good = true;
				// Draws as soon as the surface exists, so the current value shows without another
				// update().
				LCDNumber.this.plot();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				good = false;
			}
		});
	}

	/**
	 * Stores the value at once, keeps at most one redraw pending, and spaces redraws at least 1 s
	 * apart. Drawn 300 ms ago gives eta 700; over 1 s ago gives 0. The pending redraw shows
	 * whatever value is current when it runs.
	 */
	public void update(final String val) {
		this.value = val;

		// should we actually plot it? only if not scheduled AND
		// if frequency is < 1Hz
		if (!scheduled) {
			scheduled = true;
			final long now = SystemClock.elapsedRealtime();
			final long next = now - last_update;
			final long eta = Math.min(1000, Math.max(0, 1000 - next));

			hh.postDelayed(new Runnable() {
				public void run() {
					LCDNumber.this.plot();
					scheduled = false;
					last_update = SystemClock.elapsedRealtime();
				}
			}, eta);
		}
	}

	// nothing is drawn unless the surface is GOOD to use
	private void plot() {
		if (!good)
			return;

		// Null while the surface is not ready. That frame is skipped.
		final Canvas canvas = sh.lockCanvas(null);

		if (canvas != null) {
			this._plot(canvas, getWidth(), getHeight());
			sh.unlockCanvasAndPost(canvas);
		}
	}

	// definetely we must avoid smoothing, we are always down-sizing and
	// enlarging, I used AA because it SEEMS better, but more test must be
	// performed on real devices.
	private void _plot(final Canvas canvas, final int width, final int height) {
		float left;
		float top;
		final float digits = 6;
		float height_margin = 0.1f; // percentage of height used as top margin
		// The negative bottom margin makes allowed_height the full height, so the digits end 10%
		// below the view's bottom edge.
		float bottom_margin = -0.1f; // percentage of height used as bottom margin
		float width_margin = 0.04f; // percentage of width used as left margin
		float right_margin = 0.12f; // percentage of width used as right margin
		float allowed_height = height - height_margin * height - bottom_margin * height;
		float allowed_width = width - width_margin * width - right_margin * width;
		float letter_width = 0;
		float letter_height = 0;
		float letter_sep = 0;
		float h_scale = 0.975f; // default value for digits

		// are we trying to use a matrix of width x height with
		// (width/height) just to make viewing easier from front?
		// if so, width_margin and height_margin must be larger
		// to avoid digits near the border (this must be graphically
		// tested on real devices)
		top = height_margin * height;
		letter_height = allowed_height;
		letter_width = letter_height * lcd_aspect;
		// Cells advance by 97.5% of their width, so neighbours overlap slightly.
		letter_sep = h_scale * letter_width;

		// if the number is too large tune the size according to
		// width and allowed_width
		if (letter_sep * digits > allowed_width) {
			// Fits the six cells to the width. For example, allowed_width 840 gives letter_width
			// about 143.6.
			letter_width = allowed_width / h_scale / digits;
			letter_sep = h_scale * letter_width;
			letter_height = letter_width / lcd_aspect;
			left = width_margin * width;
		} else {
			// Otherwise the cells are centred, ignoring the margins.
			left = (width - digits * letter_sep) / 2;
		}

		final float text_size = 0.33f * letter_height;
		final Paint segment = new Paint(); // LCD segment
		final Paint legend = new Paint(); // text for legend
		RectF rect;

		segment.setColor(Color.BLACK);
		segment.setStrokeWidth(0);
		segment.setStyle(Paint.Style.FILL_AND_STROKE);
		segment.setAntiAlias(true);
		segment.setFilterBitmap(true);
		segment.setDither(true);

		legend.setColor(Color.BLACK);
		legend.setStrokeWidth(0);
		legend.setStyle(Paint.Style.FILL_AND_STROKE);
		legend.setAntiAlias(true);
		legend.setTextAlign(Paint.Align.LEFT);
		legend.setTextSize(text_size);

		// Pads the field itself on the left to six characters. Only its first six characters are
		// drawn.
		while (value.length() < digits)
			value = " " + value;

		final int bright_color = Color.parseColor("#979980");

		canvas.drawColor(bright_color);
		// The label starts just past the last cell.
		canvas.drawText(label, left + (digits - 0.1f) * letter_sep, top + 0.82f * letter_height, legend);

		final int[] seg = new int[(int) digits];
		int vindex = seg.length - 1;
		int sindex = seg.length - 1;

		// Walks right to left. "12.5" pads to "  12.5"; the point joins the 2 in cell 4 and cell 0
		// stays empty. sindex never drops below vindex, so it stays in range.
		for (; vindex >= 0; vindex -= 1) {
			String xvalue = value.substring(vindex, vindex + 1);

			if (!lcdmap.containsKey(xvalue)) {
				xvalue = " ";
			}

			final int xseg = lcdmap.get(xvalue);

			seg[sindex] |= xseg;

			// some characters (. and ,) share the digit of the
			// following character and must not move sindex.
			if (xvalue.equals(".") || xvalue.equals(",")) {
				continue;
			}

			sindex -= 1;
		}

		for (int dindex = 0; dindex < seg.length; dindex += 1) {
			final int digit = seg[dindex];
			final float added = dindex * letter_sep;
			final float xleft = left + added;
			final float xright = left + letter_width + added;
			final float xbottom = top + letter_height;

			for (int bit = 0x001; bit <= 0x100; bit <<= 1) {
				if ((digit & bit) != 0) {
					rect = new RectF(xleft, top, xright, xbottom);
					canvas.drawBitmap(elements.get(bit), null, rect, segment);
				}
			}
		}
	}
}
