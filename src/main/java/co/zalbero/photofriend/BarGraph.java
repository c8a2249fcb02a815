package co.zalbero.photofriend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Bar of the light meter: the EV over a fixed scale that covers a light sensor's readings, in the
 * colour that MiscUtils.calc_lux_color gives its lux. MyLightmeterView.ev_LO gives an empty bar
 * and ev_HI a full one.
 */
class BarGraph extends SurfaceView
{
    public static final float EV_MIN = -4;
    public static final float EV_MAX = 16;
    float ev = MyLightmeterView.ev_LO;
    private SurfaceHolder sh;
    private boolean good = false; // is the surfaceview GOOD to use?
    private Handler hh = new Handler();
    private Runnable redraw = new Runnable() {
        public void run() {
            BarGraph.this.redraw();
        }
    };

    public BarGraph(Context context)
    {
        super(context);

        sh = getHolder();
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                good = true;
                BarGraph.this.redraw();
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
     * Stores the EV and keeps one redraw pending.
     */
    public void update(float ev)
    {
        this.ev = ev;
        hh.removeCallbacks(redraw);
        hh.post(redraw);
    }

    /**
     * Drops the redraw still pending.
     */
    public void deactivate()
    {
        hh.removeCallbacks(redraw);
    }

    private void redraw()
    {
        if (!good)
            return;

        Canvas c = sh.lockCanvas(null);
        if (c != null) {
            plot(c, getWidth(), getHeight());
            sh.unlockCanvasAndPost(c);
        }
    }

    protected void plot(Canvas g, int width, int height)
    {
        float v = Math.max(0, Math.min(1, (ev - EV_MIN) / (EV_MAX - EV_MIN)));
        Paint bar = new Paint();
        // EV = log2(lux / 2.5), so lux = 2.5 * 2^EV; 0 as maximum selects calc_lux_color's default.
        bar.setColor(MiscUtils.calc_lux_color(2.5 * Math.pow(2, ev), 0));
        bar.setStyle(Paint.Style.FILL);

        g.drawColor(Color.parseColor("#979980"));
        g.drawRect(0, 0, v * width, height, bar);
    }
}
