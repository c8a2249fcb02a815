/*
 * Runs a photographic exposure meter screen that measures with the camera or the light sensor and
 * shows the results as overlays and as calls into a page loaded in a WebView. A main state machine
 * drives the screen, and a second one walks the camera permission request through pause and
 * resume. Each machine keeps its transitions in nested maps that init_sm creates and fill_sm fills
 * during onCreate. Main transitions are checked at once but run later, posted to the handler,
 * while permission transitions run at once and may call each other recursively. Shared preferences
 * hold the preferred sensor and overlay mode and the unit and sensor-size settings, which are
 * pushed to the page when it loads and whenever they change.
 */
package co.zalbero.photofriend;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the preference listener in init and unregisters in onDestroy, so settings
 * edited in the Preferences screen reach the page while this activity is alive.
 */
public class MainActivity extends BaseBuyActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String TAG = "PhotoFriend";

    /**
     * Only the posted runnable in _trans writes this, so a transition is validated against the
     * state before any still-queued transition has run. It starts at boot, whose only edge leads
     * to starting, which onResume fires.
     */
    SM _state = SM.boot;    // Main state

    /**
     * Unlike _state, this is updated synchronously in _ptrans before the transition body runs, so
     * perm_trans calls made inside a body are checked against the new state.
     */
    PSM _pstate = PSM.idle;    // Permission state

    //----------------------------------- FSM structures
    Object _pstate_last_cargo = null;

    /**
     * Outer key is the source state and inner key the target, mapping to the action to run. Every
     * SM value, SM.__any__ included, gets an inner map in init_sm, so get() here never yields null
     * once it has run. The __any__ entry acts as a wildcard source.
     */
    Map<SM, Map<SM,Transition>> sm = new HashMap<SM, Map<SM,Transition>>();
    /**
     * Same layout as sm but without a wildcard: a permission edge must exist directly from the
     * current state.
     */
    Map<PSM, Map<PSM,PTransition>> psm = new HashMap<PSM, Map<PSM,PTransition>>();

    /**
     * Readable names used only in the transition log lines.
     */
    Map<SM, String> smnames = new HashMap<SM, String>();
    Map<PSM, String> psmnames = new HashMap<PSM, String>();

    /**
     * Must run before fill_sm, which calls put() on the inner maps created here and would hit null
     * without them.
     */
    private void init_sm() {
        smnames.put(SM.lux_error, "LUX_ERROR");
        smnames.put(SM.lux_measure, "LUX_MEASURE");
        smnames.put(SM.lux, "LUX");
        smnames.put(SM.start_lux, "START_LUX");
        smnames.put(SM.show, "SHOW");
        smnames.put(SM.spotted, "SPOTTED");
        smnames.put(SM.spot, "SPOT");
        smnames.put(SM.histogram, "HISTOGRAM");
        smnames.put(SM.to_overlay, "TO_OVERLAY");
        smnames.put(SM.shot, "SHOT");
        smnames.put(SM.shot_fail, "SHOT_FAIL");
        smnames.put(SM.shooting, "SHOOTING");
        smnames.put(SM.no_camera, "NO_CAMERA");
        smnames.put(SM.camera, "CAMERA");
        smnames.put(SM.start_camera, "START_CAMERA");
        smnames.put(SM.paused, "PAUSED");
        smnames.put(SM.starting, "STARTING");
        smnames.put(SM.boot, "BOOT");

        psmnames.put(PSM.idle, "Idle");
        psmnames.put(PSM.start, "Start");
        psmnames.put(PSM.check_perm, "Checking perm");
        psmnames.put(PSM.request_perm, "Requesting perm");
        psmnames.put(PSM.pause, "Pause");
        psmnames.put(PSM.resume, "Resume");
        psmnames.put(PSM.response, "Got response");
        psmnames.put(PSM.pause_response, "Got response while paused");
        psmnames.put(PSM.response_resume, "Resume after response");
        psmnames.put(PSM.handle_response, "Handle response");
        psmnames.put(PSM.granted, "Perm granted");
        psmnames.put(PSM.granted_wait, "Perm granted in wait");
        psmnames.put(PSM.denied, "Perm denied");
        psmnames.put(PSM.denied_wait, "Perm denied in wait");

        // Creates an empty edge map for every value, which is what lets _trans call
        // sm.get(SM.__any__) and fill_sm chain .put() without null checks.
        for (SM _sm : SM.values()) { sm.put(_sm, new HashMap<SM, Transition>()); }
        for (PSM _sm : PSM.values()) { psm.put(_sm, new HashMap<PSM, PTransition>()); }
    }


    // Use this instead of direct assignments so that
    // we can debug transitions easily in logs.
    // Return bool to indicate successful transition.
    // Some transitions are expected not to fail, some are allowed to fail when
    // jumping to another state is just a way of trying different things.
    // Successful transitions change the state and run later, posted to the handler.
    private boolean trans(SM d) { return _trans(d, false, null); }
    /**
     * The graceful variants differ only in not logging a rejected transition; callers use them to
     * probe an edge and fall back to another when it is missing.
     */
    private boolean trans(SM d, Object cargo)  {return _trans(d, false, cargo); }
    private boolean trans_graceful(SM d, Object cargo) { return _trans(d, true, cargo); }
    private boolean trans_graceful(SM d) { return _trans(d, true, null); }
    /**
     * Returns true as soon as the edge is found and the action is queued, not once it has run.
     * Because _state changes only inside the runnable, two trans calls made in the same handler
     * turn are both checked against the same old state.
     */
    private boolean _trans(final SM d, boolean graceful, final Object cargo) {
        final Transition t;
        boolean direct = sm.containsKey(_state) && sm.get(_state).containsKey(d);
        // Consulted only when the current state has no direct edge to d; this is how paused is
        // reachable from every state.
        boolean has_any = sm.get(SM.__any__).containsKey(d);
        if (!direct && !has_any) {
            if (!graceful)
                Log.d(TAG, "############# invalid transition " + smnames.get(_state) + " -> " + smnames.get(d));
            return false;
        }
        // A direct edge wins over a wildcard edge for the same target.
        t = direct ? sm.get(_state).get(d) : sm.get(SM.__any__).get(d);
        final MainActivity self = this;
        // Posting to the UI-thread handler serializes every main state change, so transitions
        // requested from the picture thread or from callbacks run one at a time in order.
        this.h.post(new Runnable() {
            public void run() {
                Log.d(TAG, "trans " + smnames.get(self._state) + " -> " + smnames.get(d));
                // The state is set before the action runs, so trans calls made inside the action
                // are validated from d. For example the lux_measure action calls trans(SM.lux)
                // while _state is already lux_measure, which finds the lux_measure to lux edge.
                self._state = d;
                t.run(cargo);
            }
        });
        return true;
    }

    private boolean perm_trans(PSM d) { return _ptrans(d, false, null); }
    private boolean perm_trans(PSM d, Object cargo)  {return _ptrans(d, false, cargo); }
    private boolean perm_trans_graceful(PSM d, Object cargo) { return _ptrans(d, true, cargo); }
    private boolean perm_trans_graceful(PSM d) { return _ptrans(d, true, null); }
    /**
     * Runs synchronously: nested perm_trans calls made by the action run within this call, so a
     * whole chain such as start to check_perm to granted to idle completes before the outer call
     * returns.
     */
    private boolean _ptrans(PSM d, boolean graceful, Object cargo) {
        boolean valid = psm.containsKey(_pstate) && psm.get(_pstate).containsKey(d);
        if (!valid) {
            if (!graceful)
                Log.d(TAG, "############# invalid perm transition " + psmnames.get(_pstate) + " -> " + psmnames.get(d));
            return false;
        }
        final PTransition t = psm.get(_pstate).get(d);
        // Example: onRequestPermissionsResult passes 1 into response, whose action calls
        // perm_trans(PSM.handle_response) with no cargo, so handle_response receives the same 1
        // here and takes the granted branch.
        if (cargo == null)
            cargo = _pstate_last_cargo;
        _pstate_last_cargo = cargo;
        Log.d(TAG, "perm trans " + psmnames.get(_pstate) + " -> " + psmnames.get(d));
        // Set before t.run so the action's own perm_trans calls see d as the source state.
        _pstate = d;
        t.run(cargo);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init builds the views and preferences that later actions use, and init_sm must precede
        // fill_sm. No transition fires here; the first one, boot to starting, comes from onResume.
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        init();
        init_sm();
        fill_sm();
    }

    // Wires the main state machine and the camera permission state machine
    private void fill_sm() {
        // Used for edges where only the state change matters, such as returning from a one-shot
        // measurement state to its steady state.
        final Transition noop_trans = new Transition() { public void run(Object cargo) {} };
        final PTransition noop_ptrans = new PTransition() { public void run(Object cargo) {} };
        final MainActivity self = this;

        sm.get(SM.boot).put(SM.starting, new Transition() {
            public void run(Object cargo) {
                // A stored 1 restarts the camera and any other value restarts the light sensor;
                // the camera and lux start paths rewrite this key to 1 or 2.
                int preferred = sp.getInt("preferred_sensor", 1);
                if (preferred == 1) {
                    trans(SM.start_camera);
                } else {
                    trans(SM.start_lux);
                }
            }
        });
        // Resuming from paused reuses the boot action, so returning to the activity reopens
        // whichever sensor was used last.
        sm.get(SM.paused).put(SM.starting, sm.get(SM.boot).get(SM.starting));

        // Shared by every state from which the lux button may switch sensors. The camera is
        // released first so the two sources never run together, and 0x80FFFFFF marks the active
        // button with half-transparent white.
        Transition start_lux_trans = new Transition() {
            public void run(Object cargo) {
                self.stopCamera();
                self.hideRightButtons();
                self.camera_button.setBackgroundColor(Color.TRANSPARENT);
                self.lux_button.setBackgroundColor(0x80FFFFFF);
                // Without a light sensor startLux returns false and the error text is passed as
                // String cargo, which the lux_error action casts back.
                if (self.startLux()) {
                    self.trans(SM.lux);
                } else {
                    String error = "No light sensor";
                    self.trans(SM.lux_error, error);
                }
            }
        };
        sm.get(SM.starting).put(SM.start_lux, start_lux_trans);
        sm.get(SM.camera).put(SM.start_lux, start_lux_trans);
        sm.get(SM.no_camera).put(SM.start_lux, start_lux_trans);
        sm.get(SM.histogram).put(SM.start_lux, start_lux_trans);
        sm.get(SM.show).put(SM.start_lux, start_lux_trans);
        sm.get(SM.spot).put(SM.start_lux, start_lux_trans);

        sm.get(SM.start_lux).put(SM.lux, new Transition() {
            @Override
            public void run(Object cargo) {
                // The preference is written only after the sensor has started, so a device without
                // a light sensor keeps its earlier choice.
                sp.edit().putInt("preferred_sensor", 2).apply();
                viewfinder.removeAllViews();
                // Builds a fresh meter view sized from the sensor's maximum range times 0.999;
                // update_lux pushes each new reading into it.
                MainActivity.this.lux_view = new MyLightmeterView(viewfinder.getContext(), 0.999 * lux.getMaximumRange());
                viewfinder.addView(MainActivity.this.lux_view);
                txt.setText("Touch to use incident light EV");
            }
        });

        sm.get(SM.start_lux).put(SM.lux_error, new Transition() {
            @Override
            public void run(Object cargo) {
                final String error = (String)cargo;

                txt.setText(error);
                viewfinder.removeAllViews();
                ImageView iv = new ImageView(viewfinder.getContext());
                viewfinder.addView(iv);
                // The padding follows the text bar height with double padding at the bottom, so
                // the error image stays clear of the bar.
                int extra_padding = txt.getHeight();
                iv.setPadding(extra_padding, extra_padding, extra_padding, extra_padding * 2);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.error));
            }
        });

        sm.get(SM.lux).put(SM.lux_measure, new Transition() {
            @Override
            public void run(Object cargo) {
                // A reading of zero or less is reported as too dark and nothing is sent to the
                // page; any positive reading is passed to model_sample_light.
                if (MainActivity.this.lux_result <= 0) {
                    txt.setText("Too dark for light sensor");
                } else {
                    // debug text
                    txt.setText("Converted " + MiscUtils.lux_format(lux_result) +
                            " lux to " + MiscUtils.ev_format(lux_result) + "EV");
                    final String jscall = "model_sample_light(" + MainActivity.this.lux_result + ");";
                    // Both page call and pester are queued on the handler, so they run after this
                    // action has returned.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            html.evaluateJavascript(jscall, null);
                        }
                    });
                    h.postDelayed(new Runnable() {
                        public void run() {
                            pester();
                        }
                    }, 1);
                }
                // Returns to lux through the noop edge, so every tap in lux mode is a one-step
                // round trip through lux_measure.
                trans(SM.lux);
            }
        });

        sm.get(SM.lux_measure).put(SM.lux, noop_trans);

        Transition start_camera_trans = new Transition() {
            @Override
            public void run(Object cargo) {
                // The camera preference is saved before permission is known, so a denied or
                // missing camera still brings this path back on the next resume.
                self.sp.edit().putInt("preferred_sensor", 1).apply();
                self.stopLux();
                self.shot_result = null;
                self.hideRightButtons();
                MainActivity.this.camera_button.setBackgroundColor(0x80FFFFFF);
                MainActivity.this.lux_button.setBackgroundColor(Color.TRANSPARENT);
                // Starting the permission chain fails when it is not idle. If a result is parked
                // in granted_wait or denied_wait, the fallback to idle delivers it: for example
                // granted_wait to idle calls trans(SM.camera), valid because _state is now
                // start_camera. From other states both calls fail and nothing happens.
                boolean ok = MainActivity.this.perm_trans_graceful(PSM.start);
                if (!ok)
                    MainActivity.this.perm_trans_graceful(PSM.idle);
            }
        };
        sm.get(SM.starting).put(SM.start_camera, start_camera_trans);
        sm.get(SM.lux).put(SM.start_camera, start_camera_trans);
        sm.get(SM.lux_error).put(SM.start_camera, start_camera_trans);

        // Opens the preview both after permission is granted and when leaving an overlay or a
        // failed shot, so a tap on an overlay goes back to the live camera.
        Transition starting_camera_stuff = new Transition() {
            @Override
            public void run(Object cargo) {
                self.hideRightButtons();
                boolean ok = startCamera();
                if (!ok) {
                    // The second element is null here, which makes the no_camera action show the
                    // error image rather than the lock image.
                    String[] error_stuff = new String[]{"No camera available", null};
                    MainActivity.this.trans(SM.no_camera, error_stuff);
                } else {
                    txt.setText("Touch to measure EV with camera");
                }
            }
        };
        sm.get(SM.start_camera).put(SM.camera, starting_camera_stuff);
        sm.get(SM.histogram).put(SM.camera, starting_camera_stuff);
        sm.get(SM.show).put(SM.camera, starting_camera_stuff);
        sm.get(SM.spot).put(SM.camera, starting_camera_stuff);
        sm.get(SM.shot_fail).put(SM.camera, starting_camera_stuff);

        sm.get(SM.start_camera).put(SM.no_camera, new Transition() {
            @Override
            public void run(Object cargo) {
                // Cargo must be a two-element String array: text first, then a flag that is
                // non-null only for a permission refusal, which selects the lock image.
                String[] error_stuff = (String[])cargo;
                final String error = error_stuff[0];
                boolean lock_error = (error_stuff[1] != null);
                txt.setText(error);
                viewfinder.removeAllViews();
                ImageView iv = new ImageView(viewfinder.getContext());
                viewfinder.addView(iv);
                int extra_padding = txt.getHeight();
                iv.setPadding(extra_padding, extra_padding, extra_padding, extra_padding * 2);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        lock_error ? R.drawable.lock : R.drawable.error));
            }
        });

        sm.get(SM.camera).put(SM.no_camera, sm.get(SM.start_camera).get(SM.no_camera));

        Transition to_overlay_trans = new Transition() {
            @Override
            public void run(Object cargo) {
                // Cargo must be an Integer: 1 histogram, 2 spot, 3 picture. Anything else, such as
                // the 0 sent after a shot, falls back to the saved mode, default 3. For example a
                // saved 2 turns a fresh shot straight into the spot view.
                int arg = (Integer)cargo;

                if (arg < 1 || arg > 3) arg = sp.getInt("preferred_shotmode", 3);
                // The chosen mode is saved even when it came from the fallback, so the next shot
                // opens the same overlay.
                MainActivity.this.sp.edit().putInt("preferred_shotmode", arg).apply();
                MainActivity.this.histogram_button.setBackgroundColor(Color.TRANSPARENT);
                MainActivity.this.spot_button.setBackgroundColor(Color.TRANSPARENT);
                MainActivity.this.seepict_button.setBackgroundColor(Color.TRANSPARENT);
                if (arg == 1) {
                    MainActivity.this.histogram_button.setBackgroundColor(0x80FFFFFF);
                    MainActivity.this.trans(SM.histogram);
                } else if (arg == 2) {
                    MainActivity.this.spot_button.setBackgroundColor(0x80FFFFFF);
                    MainActivity.this.trans(SM.spot);
                } else {
                    MainActivity.this.seepict_button.setBackgroundColor(0x80FFFFFF);
                    MainActivity.this.trans(SM.show);
                }
            }
        };
        sm.get(SM.shot).put(SM.to_overlay, to_overlay_trans);
        sm.get(SM.histogram).put(SM.to_overlay, to_overlay_trans);
        sm.get(SM.show).put(SM.to_overlay, to_overlay_trans);
        sm.get(SM.spot).put(SM.to_overlay, to_overlay_trans);

        // These self-loops let a button click for the view already shown succeed as a noop, so the
        // click handlers do not rebuild the view through to_overlay.
        sm.get(SM.histogram).put(SM.histogram, noop_trans);
        sm.get(SM.show).put(SM.show, noop_trans);
        sm.get(SM.spot).put(SM.spot, noop_trans);

        sm.get(SM.spot).put(SM.spotted, new Transition() {
            @Override
            public void run(Object cargo) {
                // stopCamera clears shot_result, so a tap that arrives after the camera was
                // restarted or paused reaches here with nothing to measure.
                if (shot_result == null) return;
                double[] coordinates = (double[])cargo;
                double fx = coordinates[0];
                double fy = coordinates[1];
                double ev_adjust = ImageUtils.spot_calc_ev(shot_result, fx, fy);
                // The page receives the shot's ISO, aperture and shutter plus the spot's EV
                // offset. The text shows the sign and magnitude apart: an offset of -0.5 becomes
                // "exposure - 0.5EV", and 0 shows as "+".
                final String jscall = "model_sample_picture_ev(" + shot_result.fiso + ", " + shot_result.faperture +
                        ", " + shot_result.fshutter + "," + ev_adjust + ");";
                final String debug_message = "exposure " + (ev_adjust >= 0 ? "+" : "-") +
                        String.format(" %.1f", Math.abs(ev_adjust)) + "EV";
                self.txt.setText(debug_message);
                self.html.evaluateJavascript(jscall, null);
                trans(SM.spot);
            }
        });
        sm.get(SM.spotted).put(SM.spot, noop_trans);

        sm.get(SM.to_overlay).put(SM.show, new Transition() {
            @Override
            public void run(Object cargo) {
                show_shot_data();
                viewfinder.removeAllViews();
                // Each overlay view below reads shot_result, so these actions rely on a shot
                // having been stored by the shot transition.
                MyPictureView pv = new MyPictureView(viewfinder.getContext(), self, shot_result.bmp_screen);
                viewfinder.addView(pv);
            }
        });
        sm.get(SM.to_overlay).put(SM.histogram, new Transition() {
            @Override
            public void run(Object cargo) {
                show_shot_data();
                viewfinder.removeAllViews();
                MyHistogramView hv = new MyHistogramView(viewfinder.getContext(), shot_result.histogram, shot_result.histogram_size);
                viewfinder.addView(hv);
            }
        });
        sm.get(SM.to_overlay).put(SM.spot, new Transition() {
            @Override
            public void run(Object cargo) {
                show_shot_data();
                viewfinder.removeAllViews();
                MySpotView sv = new MySpotView(viewfinder.getContext(), self,
                        shot_result.bmp_spot, shot_result.spot_box);
                viewfinder.addView(sv);
            }
        });

        sm.get(SM.camera).put(SM.shooting, new Transition() {
            @Override
            public void run(Object cargo) {
                final MainActivity self = MainActivity.this;
                self.txt.setText("Working...");
                try {
                    // The callback releases the camera and then decodes on a new thread, keeping
                    // the UI thread free. The worker posts its outcome back, so shot or shot_fail
                    // runs from the shooting state.
                    self.mCamera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(final byte[] fdata, Camera camera) {
                            Log.d(MainActivity.TAG, "onPictureTaken");
                            // stopCamera clears shot_result here, before processing starts, so the
                            // new result stored by the shot action is not wiped.
                            self.stopCamera();
                            Thread thr = new Thread(new Runnable() {
                                public void run() {
                                    self.thread_processpicture(fdata);
                                }
                            });
                            thr.start();
                        }

                    });
                } catch (RuntimeException re) {
                    // takePicture() throws while a previous shot is still in progress
                    Log.d(TAG, "Not ready to take another picture");
                    self.txt.setText("Still busy...");
                    // The catch runs while _state is shooting, so this takes the noop shooting to
                    // camera edge below.
                    trans(SM.camera);
                }
            }
        });

        // takePicture() failed: the camera keeps running, so the next tap can shoot.
        sm.get(SM.shooting).put(SM.camera, noop_trans);

        sm.get(SM.shooting).put(SM.shot, new Transition() {
            @Override
            public void run(Object cargo) {
                MainActivity.this.showRightButtons();
                // Cargo is the ImageUtils.ProcessingResult posted by thread_processpicture.
                self.shot_result = (ImageUtils.ProcessingResult)cargo;

                h.postDelayed(new Runnable() {
                    public void run() {
                        pester();
                    }
                }, 1);

                // Passing 0 makes to_overlay pick the saved overlay mode.
                MainActivity.this.trans(SM.to_overlay, 0);
            }
        });

        sm.get(SM.shooting).put(SM.shot_fail, new Transition() {
            @Override
            public void run(Object cargo) {
                // The camera was already released in onPictureTaken, so this state only shows the
                // message; a tap or the camera button leaves it through the shot_fail to camera
                // edge, which reopens the preview.
                String fail_message = (String)cargo;
                txt.setText(fail_message);
            }
        });


        // A wildcard edge, so onPause reaches paused from any state. Both sensors are released and
        // the viewfinder emptied; the boot action's copy on paused to starting rebuilds them on
        // resume.
        sm.get(SM.__any__).put(SM.paused, new Transition() {
            @Override
            public void run(Object cargo) {
                self.stopCamera();
                self.stopLux();
                viewfinder.removeAllViews();
            }
        });


        //-------------------------------------------
        //-------------------------------------------
        //-------------------------------------------
        // PERMISSION CHAIN

        psm.get(PSM.idle).put(PSM.start, new PTransition() {
            @Override
            public void run(Object cargo) {
                // Only start_camera_trans calls perm_trans with PSM.start, so this chain always
                // begins while the main machine is in start_camera.
                perm_trans(PSM.check_perm);
            }
        });

        psm.get(PSM.start).put(PSM.check_perm, new PTransition() {
            @Override
            public void run(Object cargo) {
                final MainActivity self = MainActivity.this;

                // Missing hardware is reported through denied with a null flag, so the user sees
                // the error image rather than the lock.
                boolean has_camera = MiscUtils.checkCameraHardware(self);
                if (!has_camera) {
                    String[] error_stuff = new String[]{"No camera available", null};
                    perm_trans(PSM.denied, error_stuff);
                } else {
                    int permission = ContextCompat.checkSelfPermission(self,
                            android.Manifest.permission.CAMERA);
                    // An already held permission skips the dialog and goes straight to granted.
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        perm_trans(PSM.granted);
                    } else {
                        perm_trans(PSM.request_perm);
                    }
                }
            }
        });

        psm.get(PSM.check_perm).put(PSM.request_perm, new PTransition() {
            @Override
            public void run(Object cargo) {
                final MainActivity self = MainActivity.this;

                // Request code 666 is the one matched in onRequestPermissionsResult to feed the
                // result back into this machine.
                ActivityCompat.requestPermissions(self,
                        new String[]{android.Manifest.permission.CAMERA}, 666);
            }
        });

        // The permission dialog normally pauses the activity, so onPause and onResume move this
        // machine through pause and resume while the request is pending.
        psm.get(PSM.request_perm).put(PSM.pause, noop_ptrans);
        psm.get(PSM.pause).put(PSM.resume, noop_ptrans);

        // Case where onResume came before the result: onRequestPermissionsResult finds no
        // pause_response edge from resume and falls back to response.
        psm.get(PSM.resume).put(PSM.response, new PTransition() {
            @Override
            public void run(Object cargo) {
                perm_trans(PSM.handle_response);
            }
        });

        // Case where the result came while paused: onResume then finds no resume edge from
        // pause_response and falls back to response_resume.
        psm.get(PSM.pause).put(PSM.pause_response, new PTransition() {
            @Override
            public void run(Object cargo) {
                /* nothing else happens until onResume() */
            }
        });

        psm.get(PSM.pause_response).put(PSM.response_resume, new PTransition() {
            @Override
            public void run(Object cargo) {
                perm_trans(PSM.handle_response);
            }
        });

        psm.get(PSM.response).put(PSM.handle_response, new PTransition() {
            @Override
            public void run(Object cargo) {
                // Cargo arrives through the last-cargo fallback as the Integer 1 or 0 set in
                // onRequestPermissionsResult.
                boolean granted = ((Integer)cargo) > 0;

                if (granted)
                    perm_trans(PSM.granted);
                else {
                    // The non-null "perm" flag makes the no_camera action show the lock image.
                    String[] error_stuff = new String[]{"No permission to use camera", "perm"};
                    perm_trans(PSM.denied, error_stuff);
                }
            }
        });

        // Both orderings of result and resume converge on the same handling action.
        psm.get(PSM.response_resume).put(PSM.handle_response, psm.get(PSM.response).get(PSM.handle_response));

        psm.get(PSM.handle_response).put(PSM.granted, new PTransition() {
            @Override
            public void run(Object cargo) {
                // This runs during onResume while _state is still paused, which has no camera
                // edge, so it usually fails and parks in granted_wait. The resume then starts the
                // camera path, whose fallback to idle fires the camera transition.
                boolean grd = trans_graceful(SM.camera);
                if (grd)
                    perm_trans(PSM.idle);
                else
                    perm_trans(PSM.granted_wait);
            }
        });

        psm.get(PSM.granted).put(PSM.idle, noop_ptrans);

        psm.get(PSM.granted).put(PSM.granted_wait, new PTransition() {
            @Override
            public void run(Object cargo) {
                // Do nothing at this point, wait for the main SM
                // to produce another transition, that will be blocked
                // until some other transition enables us to branch into
                // the camera stuff.
                Log.d(MainActivity.TAG, "### Waiting for main SM to query granted permission");
            }
        });

        psm.get(PSM.granted_wait).put(PSM.idle, new PTransition() {
            @Override
            public void run(Object cargo) {
                // Reached from start_camera_trans, so _state is start_camera and the camera edge
                // exists.
                trans(SM.camera);
            }
        });

        // Reached synchronously inside start_camera_trans, so _state is start_camera here. The
        // camera action is queued, and the machine returns to idle at once so a later start can
        // begin again.
        psm.get(PSM.check_perm).put(PSM.granted, new PTransition() {
            @Override
            public void run(Object cargo) {
                // WARNING: this transition ignores if we are in the right
                // main SM state

                trans(SM.camera);
                perm_trans(PSM.idle);
            }
        });

        psm.get(PSM.handle_response).put(PSM.denied, new PTransition() {
            @Override
            public void run(Object cargo) {
                // Same park-and-wait scheme as granted: cargo is the error array, and it travels
                // into denied_wait so the later idle step can use it.
                boolean grd = trans_graceful(SM.no_camera, cargo);
                if (grd)
                    perm_trans(PSM.idle);
                else
                    perm_trans(PSM.denied_wait, cargo);
            }
        });

        psm.get(PSM.denied).put(PSM.idle, noop_ptrans);

        psm.get(PSM.denied).put(PSM.denied_wait, new PTransition() {
            @Override
            public void run(Object cargo) {
                // Do nothing at this point, wait for the main SM
                // to produce another transition, that will be blocked
                // until some other transition enables us to jump to
                // no_camera as an error.
                Log.d(MainActivity.TAG, "### Waiting for main SM to query denied permission");
            }
        });

        psm.get(PSM.denied_wait).put(PSM.idle, new PTransition() {
            @Override
            public void run(Object cargo) {
                // Called with null cargo, so this receives the error array kept in
                // _pstate_last_cargo from denied_wait.
                trans(SM.no_camera, cargo);
            }
        });

        psm.get(PSM.check_perm).put(PSM.denied, new PTransition() {
            @Override
            public void run(Object cargo) {
                // WARNING: this transition ignores if we are in the right
                // main SM state

                trans(SM.no_camera, cargo);
                perm_trans(PSM.idle);
            }
        });
    }



    @Override
	protected void onPause() {
        Log.d(TAG, "onPause");
        // Queued through the wildcard edge. The permission pause succeeds only while a request is
        // pending in request_perm; otherwise it is silently ignored.
        this.trans(SM.paused);
        this.perm_trans_graceful(PSM.pause);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Resume succeeds only from pause, when no result has arrived yet; after an early result
        // the machine is in pause_response and takes response_resume instead. In any other state
        // both fail quietly.
        boolean grd = perm_trans_graceful(PSM.resume);
        if (!grd)
            perm_trans_graceful(PSM.response_resume);
       // Valid only from boot and paused. It is posted after any camera transition the permission
       // chain may have queued, which fails against paused and waits as described above.
       this.trans(SM.starting);
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in init so the preference store stops calling back into a
        // destroyed activity.
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void premiumStatus(int premium)
    {
        // Premium status only changes the text bar colour and, when premium is above zero, writes
        // 0 to splashtime.
        int bcolor = (premium > 0) ? Color.parseColor("#404080") : Color.parseColor("#404040");
        findViewById(R.id.txt).setBackgroundColor(bcolor);
        if (premium > 0)
            sp.edit().putInt("splashtime", 0).apply();
    }

    /**
     * Page that receives the model_* and init() calls built by this class.
     */
    WebView html;
    TextView txt;
    FrameLayout viewfinder;



    CameraPreview mPreview;
    Camera mCamera;
    Camera.CameraInfo mCameraInfo;

    View lux_button;
    View camera_button;
    View settings_button;
    View screenshot_button;
    View histogram_button;
    View spot_button;
    View seepict_button;
    SensorManager sensorman;

    Sensor lux;
    SensorEventListener lux_listener;
    /**
     * Last light-sensor reading, written by the sensor callback and read by the lux_measure
     * action.
     */
    float lux_result;
    MyLightmeterView lux_view;

    /**
     * Set by the shot action and cleared by stopCamera; the overlay, spot and show_shot_data code
     * reads it.
     */
    ImageUtils.ProcessingResult shot_result;

    SharedPreferences sp;
    /**
     * Created with the activity on the UI thread, so every runnable posted here runs on that
     * thread in order; this is what serializes the main state machine.
     */
    private Handler h = new Handler();

    /**
     * The three overlay-mode buttons, shown after a shot and hidden when a sensor starts or the
     * preview reopens.
     */
    final int[] hbuttons = new int[] { R.id.histogram_button, R.id.spot_button, R.id.seepict_button };

    private void update_lux() {
        // Null whenever lux mode is not active, since stopLux clears it, so late sensor events are
        // dropped.
        if (lux_view == null) return;
        lux_view.update_lux(lux_result);
    }

    void hideRightButtons() {
        for (int i = 0; i < hbuttons.length; i++) {
            final View view = findViewById(hbuttons[i]);
            // Fades out over 300 ms, then becomes INVISIBLE, which keeps the buttons' layout space
            // and stops their clicks.
            view.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    void showRightButtons() {
        for (int i = 0; i < hbuttons.length; i++) {
            final View view = findViewById(hbuttons[i]);
            // VISIBLE is set before the fade so the fade-in can be seen; the end listener sets it
            // again.
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    void show_shot_data() {
        // The numeric values go to the page model and the formatted strings to the text bar;
        // shot_result must be non-null.
        final String jscall = "model_sample_picture(" + shot_result.fiso + ", " + shot_result.faperture +
                ", " + shot_result.fshutter + ");";
        String shot_data = "ISO " + shot_result.siso + "   " + shot_result.sshutter + "   f/" + shot_result.saperture;
        txt.setText(shot_data);
        html.evaluateJavascript(jscall, null);
    }

    void viewfinder_touched_cb() {
        // Defers the shot to a later handler turn rather than running it inside the caller's
        // callback.
        h.post(new Runnable() {
            public void run() {
                action_shoot();
            }
        });
    }

    void spot_read(double x, double y) {
        // Packs the coordinates as the double[] cargo that the spotted action unpacks; the
        // transition is valid only from spot.
        double[] ar = new double[] { x, y };
        trans(SM.spotted, ar);
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] perms, int[] grant) {
        Log.d(TAG, "onRequestPermissionsResult");
        // 111 is the storage request made for screenshots and 666 the camera request; any other
        // code returns without touching either path.
        switch (rc) {
            case 111:
                break;
            case 666:
                if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
                    // Tries the paused case first; if the machine is not in pause, the result goes
                    // in through response, which needs it to be in resume.
                    boolean graceful = perm_trans_graceful(PSM.pause_response, 1);
                    if (!graceful)
                        perm_trans(PSM.response, 1);
                } else {
                    boolean graceful = perm_trans_graceful(PSM.pause_response, 0);
                    if (!graceful)
                        perm_trans(PSM.response, 0);
                }
                break;
            default:
                return;
        }

        // Reached for both 111 and 666; file_permissions_result checks permission names, so a
        // camera result does not trigger a screenshot.
        file_permissions_result(rc, perms, grant);
    }

    private void thread_processpicture(byte[] fdata) {
        // Runs on the worker thread started in onPictureTaken. Both outcomes are posted to the
        // handler so the transitions run on the UI thread.
        final ImageUtils.ProcessingResult res = ImageUtils.shot_to_bitmap(fdata,
                getApplicationInfo().dataDir, viewfinder.getWidth(), viewfinder.getHeight(), mCameraInfo, get_zone_gamma());
        if (res.error != null) {
            h.post(new Runnable() {
                public void run() {
                    trans(SM.shot_fail, res.error);
                }
            });
            return;
        }

        h.post(new Runnable() {
            public void run() {
                trans(SM.shot, res);
            }
        });
    }

    /**
     * Fixed gamma handed to picture processing.
     */
    double get_zone_gamma() { return 2.2; }

    public void update_configuration(boolean saveit) {
        // Called with true when the page finishes loading, so missing settings are written back
        // with their defaults.
        configure_metric_unit(saveit);
        configure_coc(saveit);
    }

    // Recall: this is called to negotiate the required measurement
    // system required to use in the model.
    public void configure_metric_unit(boolean saveit) {
        // With no stored value the default comes from MiscUtils.is_imperial; saving then fixes
        // that choice in preferences.
        boolean imperial = sp.getBoolean("imperial", MiscUtils.is_imperial(this));
        if (saveit)
            sp.edit().putBoolean("imperial", imperial).apply();

        // Each call is prefixed with init(), and it is posted so it runs on the UI thread after
        // the current work.
        final String jscallf = imperial ? "init(); model_change_imperial();" : "init(); model_change_metric();";
        h.post(new Runnable() {
            public void run() {
                html.evaluateJavascript(jscallf, null);
            }
        });
    }

    // The default name assumes the first item is some kind of clever default already
    public void configure_coc(boolean saveit) {
        // The stored settings are string indices into parallel resource arrays and must be valid
        // indices into them.
        String[] diagtype_values = getResources().getStringArray(R.array.pref_diagonaltype_entries_truevalues);
        int i_sensor = Integer.parseInt(sp.getString("sensor_type", "0"));
        int i_diag = Integer.parseInt(sp.getString("diagonal_type", "0"));
        if (saveit) {
            sp.edit().putString("sensor_type", "" + i_sensor).apply();
            sp.edit().putString("diagonal_type", "" + i_diag).apply();
        }
        String[] w_mm = getResources().getStringArray(R.array.pref_sensortype_entries_widths);
        String[] h_mm = getResources().getStringArray(R.array.pref_sensortype_entries_heights);
        // Worked example with a width of 36 and a height of 24: the diagonal is sqrt(1296 + 576) ≈
        // 43.27, and a divisor of 1500 gives 1000 × 43.27 / 1500 ≈ 28.8 microns.
        double f_true_w = Double.parseDouble(w_mm[i_sensor]);
        double f_true_h = Double.parseDouble(h_mm[i_sensor]);
        double f_diag_req = Double.parseDouble(diagtype_values[i_diag]);

        double f_true_diag = Math.sqrt(f_true_w * f_true_w + f_true_h * f_true_h);
        double f_coc_microns = 1000.0 * f_true_diag / f_diag_req;

        Log.d(TAG, "new coc: width " + f_true_w + " height " + f_true_h +
                " dia " + f_true_diag + " coc(microns) " + f_coc_microns);

        final String jscallf = "init(); model_change_coc_microns(" + f_coc_microns + ");";
        h.post(new Runnable() {
            public void run() {
                html.evaluateJavascript(jscallf, null);
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "pref changed: " + key);
        // Only these three keys reconfigure the page; other keys, including the preferred_sensor
        // and preferred_shotmode values this class writes, fall through with just the log line.
        if (key.equals("imperial")) {
            Log.d(TAG, "imperial changed");
            // We pass false to the parameter because it doesn't make any
            // sense to save imperial = default(imperial).
            configure_metric_unit(false);
        } else if (key.equals("diagonal_type")) {
            Log.d(TAG, "diagonal_type changed");
            configure_coc(false);
        } else if (key.equals("sensor_type")) {
            Log.d(TAG, "sensor_type changed");
            configure_coc(false);
        }
    }


    private boolean startLux() {
        // Without a light sensor, found in init, the caller reports an error instead.
        if (lux == null) return false;

        // The listener is built lazily and reused until stopLux clears it, so a restart after
        // stopLux gets a fresh one.
        if (this.lux_listener == null) {
            this.lux_listener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int event) {
                    Log.d(TAG, "Light sensor accuracy event: " + event);
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                        // For a light sensor values[0] is the illuminance in lux; it is stored for
                        // lux_measure and shown live in the meter view.
                        MainActivity.this.lux_result = event.values[0];
                        MainActivity.this.update_lux();
                    }
                }
            };
        }

        Log.d(TAG, "light sensor: installing listener");
        // The last argument is the requested sampling period in microseconds, so readings are
        // asked for about once a second.
        sensorman.registerListener(this.lux_listener, lux, 1000000);
        return true;
    }

    private void stopLux() {
        if (this.lux_listener != null) {
            Log.d(TAG, "light sensor: removing listener");
            // Clearing the field after unregistering keeps startLux and stopLux paired and lets
            // stopLux be called when lux was never started.
            sensorman.unregisterListener(this.lux_listener);
            this.lux_listener = null;
        }

        if (this.lux_view != null) {
            // The view is deactivated before its reference is dropped, and update_lux stops
            // forwarding readings once it is null.
            this.lux_view.deactivate();
            this.lux_view = null;
        }
    }

    private boolean startCamera() {
        // A null camera makes the caller switch to no_camera with the plain error image.
        mCamera = MiscUtils.getCameraInstance();
        if (mCamera == null) {
            return false;
        }

        mCameraInfo = MiscUtils.firstBackCamera();
        android.hardware.Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> previews = params.getSupportedPreviewSizes();
        List<Camera.Size> pictures = params.getSupportedPictureSizes();
        Camera.Size smallpreview = MiscUtils.smallest(previews, 800);
        Camera.Size bigpicture = MiscUtils.smallest(pictures, 1024);

        // Flash is forced off, and the preview and picture sizes come from MiscUtils.smallest with
        // limits of 800 and 1024.
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        params.setPictureSize(bigpicture.width, bigpicture.height);
        params.setPreviewSize(smallpreview.width, smallpreview.height);
        mCamera.setParameters(params);
        // Display orientation follows the camera info from MiscUtils.firstBackCamera.
        mCamera.setDisplayOrientation(mCameraInfo.orientation);

        mPreview = new CameraPreview(this, mCamera);

        // The preview replaces whatever the viewfinder held, whether a meter, an overlay or an
        // error image.
        viewfinder.removeAllViews();
        viewfinder.addView(mPreview);
        return true;
    }

    private void stopCamera() {
        // Clears the last result even when no camera is open, so any sensor switch or pause drops
        // it.
        this.shot_result = null;
        if (mCamera != null) {
            try {
                Log.d(TAG, "onPause: stopping camera");
                // Any exception from stopPreview is ignored so the camera is still released below.
                mCamera.stopPreview();
            } catch (Exception e) {
            }

            mCamera.setPreviewCallback(null);
            mPreview.destroy();
            mCamera.release();
            // Nulling both references lets the next startCamera open a fresh camera and lets
            // repeated calls do nothing.
            mCamera = null;
            mPreview = null;
        }
    }

    private void init() {
        // Preferences are loaded first because every transition reads sp, and the listener is
        // registered here for onSharedPreferenceChanged.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.registerOnSharedPreferenceChangeListener(this);

        setContentView(R.layout.activity_main);

        html = findViewById(R.id.html);
        txt = findViewById(R.id.txt);
        html.getSettings().setJavaScriptEnabled(true);
        html.setVerticalScrollBarEnabled(false);
        // Exposes this activity to page scripts under the name AndroidGateway.
        html.addJavascriptInterface(this, "AndroidGateway");
        html.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Configuration is pushed only once the page has loaded, so its init() and
                // model_change calls reach a ready page.
                MainActivity.this.update_configuration(true);
            }
        });
        html.setHorizontalScrollBarEnabled(false);
        html.getSettings().setDomStorageEnabled(true);
        html.getSettings().setLoadWithOverviewMode(true);
        html.getSettings().setUseWideViewPort(true);
        html.loadUrl("file:///android_asset/index_a.html");


        // TODO: customized long press
        // TODO: but where can we get the focused position
        // from the camera if we are using the light sensor?
        // Or do we need to fake it?
        //
        final GestureDetector.SimpleOnGestureListener gesture_listener = new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                MainActivity.this.action_shoot();
                return true;
            }

            public void onLongPress(MotionEvent ev) {
                MainActivity.this.beg();
                super.onLongPress(ev);
            }

            // Returning true from onDown lets the GestureDetector receive the rest of the gesture,
            // which onSingleTapUp and onLongPress depend on.
            public boolean onDown(MotionEvent event) { return true; } // Needed
        };
        final GestureDetector gd = new GestureDetector(this, gesture_listener);
        viewfinder = findViewById(R.id.viewfinder);
        viewfinder.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                return gd.onTouchEvent(ev);
            }
        });

        sensorman = (SensorManager)getSystemService(SENSOR_SERVICE);
        // May be null on devices without a light sensor; startLux checks for that.
        lux = sensorman.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lux != null) {
            Log.d(TAG, "There is a light sensor, max value = " + 0.999 * lux.getMaximumRange());
        } else {
            Log.d(TAG, "No light sensor");
        }

        camera_button = findViewById(R.id.camera);
        camera_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From a camera-related overlay or shot_fail the direct camera edge reopens the
                // preview; from lux or lux_error that edge is missing, so the start_camera path
                // runs and the permission check comes first.
                boolean grd = MainActivity.this.trans_graceful(SM.camera);
                if (!grd)
                    MainActivity.this.trans(SM.start_camera);
            }
        });

        lux_button = findViewById(R.id.lux);
        lux_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The start_lux edge exists from the starting, camera, no_camera and overlay
                // states; from other states the call is logged as invalid.
                MainActivity.this.trans(SM.start_lux);
            }
        });

        // View buttons: no high level gestures, only single click and the resulting transition.

        histogram_button = findViewById(R.id.histogram_button);
        histogram_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Already in histogram the self-loop succeeds as a noop; from spot or show the
                // direct edge is missing, so to_overlay runs with mode 1 and switches views.
                boolean grd = MainActivity.this.trans_graceful(SM.histogram);
                if (!grd)
                    MainActivity.this.trans(SM.to_overlay, 1);
            }
        });

        spot_button = findViewById(R.id.spot_button);
        spot_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean grd = MainActivity.this.trans_graceful(SM.spot);
                if (!grd)
                    MainActivity.this.trans(SM.to_overlay, 2);
            }
        });

        seepict_button = findViewById(R.id.seepict_button);
        seepict_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean grd = MainActivity.this.trans_graceful(SM.show);
                if (!grd)
                    MainActivity.this.trans(SM.to_overlay, 3);
            }
        });

        screenshot_button = findViewById(R.id.screenshot_button);
        screenshot_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // May first ask for storage permission and return, in which case the screenshot
                // runs later from file_permissions_result.
                MainActivity.this.take_screenshot();
            }
        });

        settings_button = findViewById(R.id.settings);
        {
            final MainActivity self = this;

            this.settings_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the settings screen; changes made there come back through
                    // onSharedPreferenceChanged.
                    Intent intent = new Intent(self, Preferences.class);
                    startActivity(intent);
                }
            });
        }
    }




    private void action_shoot() {

        // Edges are tried in order: camera shoots, lux measures, and an overlay or shot_fail
        // reopens the preview. For example a tap on the histogram goes back to the live camera,
        // and a second tap takes a new picture.
        boolean grd = trans_graceful(SM.shooting);
        if (!grd)
            grd = trans_graceful(SM.lux_measure);
        if (!grd)
            grd = trans_graceful(SM.camera);

        if (!grd)
            Log.d(TAG, "### Shoot button could not be used this time");
    }

    /**
     * Cached once granted so later screenshots skip the check.
     */
    private boolean write_perm = false;

    private void take_screenshot() {


        if (!write_perm) {
            // If no permission then ask for it
            boolean ok = file_permissions();
            if (!ok) {
                Toast.makeText(this, getResources().getString(R.string.sc_needs_perm), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            // image naming and path to include sd card  appending name you choose for file
            String mPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            new File(mPath).mkdirs();
            // The file name uses Date.toString() of now inside the public Pictures directory,
            // created first if needed.
            String mPath2 = mPath + "/PhotoFriend_" + now + ".jpg";

            // create bitmap screen capture
            View v1 = this.getWindow().getDecorView().getRootView();
            // The root view's drawing cache is copied into a new Bitmap before the cache is
            // switched off.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath2);

            // Try-with-resources closes the stream even when compress or flush throws; the
            // IOException handler then shows the error toast.
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }

            Toast.makeText(this, getResources().getString(R.string.sc_ok), Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.sc_error), Toast.LENGTH_SHORT).show();
        }
    }

    // return true if permissions are there
    private boolean file_permissions() {
        boolean granted = true;
        // Runtime permissions exist only from API 23, so older versions report granted without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                write_perm = true;
            } else {
                // Returns false at once; the answer arrives asynchronously in
                // onRequestPermissionsResult with code 111.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                granted = false;
            }
        } else {
            //permission is automatically granted on sdk<23 upon installation
            write_perm = true;
        }
        return granted;
    }

    void file_permissions_result(int rc, String[] perms, int[] grant) {

        // The loop is bounded by both arrays, so mismatched or empty results do nothing.
        for (int i = 0; i < perms.length && i < grant.length; i++) {
            if (grant[i] == PackageManager.PERMISSION_GRANTED && perms[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                write_perm = true;
                // Retries the screenshot the user asked for now that write_perm is set, so this
                // call skips the permission branch.
                take_screenshot();    // if permission given then take screenshot directly
            }
        }

    }
}
