/*
 * Draws a yellow square outline with side length box, centered in a transparent surface kept on
 * top of its window. It is painted once, when the surface is created.
 */
package co.zalbero.photofriend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class SpotCrosshairs extends SurfaceView
{
    private SurfaceHolder sh;
    private Paint paint;
    int box;

    public SpotCrosshairs(Context context, int b)
    {
        super(context);

        box = b;

        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);

        // The on-top z order plus the transparent format lets the image beneath show through
        // around the box.
        setZOrderOnTop(true);

        sh = getHolder();
        sh.setFormat(PixelFormat.TRANSPARENT);
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Canvas c;
                c = holder.lockCanvas(null);
                if (c != null) {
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
        // Integer halves center the box. On a 720 by 1280 surface with box 100 the square spans
        // 310 to 410 across and 590 to 690 down, and an odd box shifts it by up to a pixel.
        int x = width / 2 - box / 2;
        int y = height / 2 - box / 2;
        g.drawRect(x, y, x + box, y + box, paint);
    }
}
