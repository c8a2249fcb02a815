/*
 * Shows a bitmap scaled to fit the view's width inside a touch image view, with zooming and
 * double-tap turned off. Each confirmed single tap is forwarded to the main activity's
 * viewfinder_touched_cb, so tapping the picture reaches the same handler the activity uses for its
 * other views.
 */
package co.zalbero.photofriend;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class MyPictureView extends FrameLayout
{
    public MyPictureView(Context context, final MainActivity observer, Bitmap bm)
    {
        super(context);

        ImageViewTouch iv = new ImageViewTouch(getContext(), null);
        addView(iv);
        iv.setImageBitmap(bm);
        iv.setScaleEnabled(false);
        iv.setDoubleTapEnabled(false);
        iv.setDisplayType(ImageViewTouchBase.DisplayType.FIT_WIDTH);
        iv.setSingleTapListener(
                new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        observer.viewfinder_touched_cb();
                    }
                }
        );
    }
}
