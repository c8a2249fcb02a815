/*
 * Starts the camera preview on this view's surface once the surface is created, and lets the owner
 * detach it with destroy(); destroy() only drops the camera reference and the callback, without
 * stopping or releasing the camera.
 */
package co.zalbero.photofriend;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live camera preview for the viewfinder. The preview starts on this surface once the surface
 * exists; after destroy() the camera is no longer touched.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    public final String TAG = "photofriend.preview";
    private Camera camera;

    public CameraPreview(Context context, Camera camera)
    {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Null after destroy(), so a surface event that still arrives returns without touching the
        // camera.
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failure is only logged; the preview then stays off and nothing reaches the caller.
            Log.d(TAG, "Could not start the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    public void destroy()
    {
        // Removing the callback stops later surface events from reaching this view.
        getHolder().removeCallback(this);
        camera = null;
    }
}
