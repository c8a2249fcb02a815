/*
 * Lets the user pan a bitmap under a fixed crosshair box and reports where it settled. Every
 * change of the image matrix restarts a 200 ms timer on hspot. Only when movement has stopped for
 * that long does the runnable read the matrix's X and Y translation and pass them to spot_read.
 * Single taps go to viewfinder_touched_cb.
 */
package co.zalbero.photofriend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.widget.FrameLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class MySpotView extends FrameLayout
{
    public final String TAG = "photofriend";
    Handler hspot = new Handler();

    public MySpotView(Context context, final MainActivity observer, Bitmap bm, int box)
    {
        super(context);

        ImageViewTouch iv = new ImageViewTouch(getContext(), null) {
            @Override
            protected void onImageMatrixChanged()
            {
                // Clearing all pending posts on hspot makes this a debounce; without it, each
                // small move would trigger its own spot_read.
                hspot.removeCallbacksAndMessages(null);
                hspot.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Matrix matrix = getImageMatrix();
                            float x = getValue(matrix, Matrix.MTRANS_X);
                            float y = getValue(matrix, Matrix.MTRANS_Y);
                            observer.spot_read(x, y);
                        }
                    },
                    200);
            }
        };
        addView(iv);
        iv.setSingleTapListener(
                new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        observer.viewfinder_touched_cb();
                    }
                }
        );
        iv.setDoubleTapEnabled(false);
        iv.setScaleEnabled(false);
        iv.setImageBitmap(bm);
        iv.setDisplayType(ImageViewTouchBase.DisplayType.NONE);

        // Added after the image view so the crosshairs sit above it in the frame.
        SpotCrosshairs sp = new SpotCrosshairs(getContext(), box);
        addView(sp);
    }
}
