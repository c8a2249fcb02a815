/*
 * Draws a histogram once onto its own surface. When the surface is created, plot fills the
 * background and frames the plot area. It then draws one vertical bar per sample, colored by that
 * sample's paint index, and overlays ten evenly spaced grid lines plus a center line. The sample
 * vector is stored at construction and read only when drawing, so the picture shows the vector's
 * contents at the moment the surface comes up.
 */
package co.zalbero.photofriend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

public class MyHistogramView extends SurfaceView
{
    /**
     * Indexed by HistogramSample.color, so every sample's color must be 0 to 8. Index 0 also draws
     * the frame and grid, and index 8 is reached only through a sample's color.
     */
    Paint[] paint;
    Vector<ImageUtils.HistogramSample> data;
    int histogram_size;

    private SurfaceHolder sh;
    public MyHistogramView(Context context, Vector<ImageUtils.HistogramSample> h, int size)
    {
        super(context);

        data = h;
        histogram_size = size;

        paint = new Paint[9];
        paint[0] = new Paint();
        paint[0].setColor(Color.parseColor("#80000000"));
        paint[0].setStrokeWidth(2);
        paint[0].setStyle(Paint.Style.STROKE);

        paint[1] = new Paint();
        paint[1].setColor(Color.RED);
        paint[1].setStrokeWidth(1);
        paint[1].setStyle(Paint.Style.FILL_AND_STROKE);

        paint[2] = new Paint();
        paint[2].setColor(Color.GREEN);
        paint[2].setStrokeWidth(1);
        paint[2].setStyle(Paint.Style.FILL_AND_STROKE);

        paint[3] = new Paint();
        paint[3].setColor(Color.YELLOW);
        paint[3].setStrokeWidth(1);
        paint[3].setStyle(Paint.Style.FILL_AND_STROKE);

        paint[4] = new Paint();
        paint[4].setColor(Color.BLUE);
        paint[4].setStrokeWidth(1);
        paint[4].setStyle(Paint.Style.FILL_AND_STROKE);

        paint[5] = new Paint();
        paint[5].setColor(Color.MAGENTA);
        paint[5].setStrokeWidth(1);
        paint[5].setStyle(Paint.Style.FILL_AND_STROKE);

        paint[6] = new Paint();
        paint[6].setColor(Color.CYAN);
        paint[6].setStrokeWidth(1);
        paint[6].setStyle(Paint.Style.FILL_AND_STROKE);

        paint[7] = new Paint();
        paint[7].setColor(Color.WHITE);
        paint[7].setStrokeWidth(1);
        paint[7].setStyle(Paint.Style.FILL_AND_STROKE);

        paint[8] = new Paint();
        paint[8].setColor(Color.parseColor("#80808080"));
        paint[8].setStrokeWidth(1);
        paint[8].setStyle(Paint.Style.STROKE);

        sh = getHolder();
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Canvas c;
                c = holder.lockCanvas(null);
                if(c != null)
                {
                    // Drawing happens only here, and surfaceChanged does not redraw.
                    plot(c, getWidth(), getHeight());
                    holder.unlockCanvasAndPost(c);
                }
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
    }

    protected void plot(Canvas g, int width, int height)
    {
        // Both margins are derived from the width: for a 400 by 300 surface the margins are 20, w
        // is 360 and h is 260.
        int v_margin = (int)(width * 0.05);
        int h_margin = (int)(width * 0.05);
        int w = width - h_margin - h_margin;
        int h = height - v_margin - v_margin;

        g.drawColor(Color.parseColor("#404040"));

        // The frame sits one pixel outside the plot area so it does not cover the outermost bars.
        g.drawRect(h_margin - 1, v_margin - 1, h_margin + w + 1, v_margin + h + 1, paint[0]);

        for(ImageUtils.HistogramSample s: data)
        {
            // zone is used directly as a pixel offset from the left margin.
            int x = (int)s.zone + h_margin;
            int y = v_margin + h - 1;
            // Bars rise from the bottom row by frequency times 95 percent of h. With h 260 and
            // frequency 0.5, y is 279 and yf is 279 - 123 + 1 = 157.
            int yf = y - (int)(s.frequency * h * 0.95) + 1;
            g.drawRect(x, yf, x, y, paint[s.color]);
        }

        // f runs from 1 to 10, giving ten lines that split w into eleven equal columns. With w 360
        // the first line is at 32 + 20 = 52.
        for(double f = 1; f < 11; f++)
        {
            int x = (int)(w * f / 11) + h_margin;
            g.drawRect(x, v_margin, x, v_margin + h - 1, paint[0]);
        }

        // An extra line marks the exact center, x 200 for w 360, because 5.5 of 11 falls between
        // grid lines.
        int x = (int)(w * 5.5 / 11) + h_margin;
        g.drawRect(x, v_margin, x, v_margin + h - 1, paint[0]);
    }
}
