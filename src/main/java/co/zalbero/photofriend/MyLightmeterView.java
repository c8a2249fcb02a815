/*
 * Stacks a bar graph and two readouts, EV and lux, in a vertical layout where each child gets an
 * equal share of the height. update_lux converts a lux reading and pushes it to all three views,
 * and deactivate detaches the view and drops its children.
 */
package co.zalbero.photofriend;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;

public class MyLightmeterView extends LinearLayout
{
    BarGraph bar1;
    LCDNumber lcd1;
    LCDNumber lcd2;
    /**
     * Sentinel EV values fed to the bar when the reading is out of range.
     */
    public static float ev_HI = 9999999;
    public static float ev_LO = -9999999;
    double maxvalue;

    public MyLightmeterView(Context context, double max)
    {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        bar1 = new BarGraph(getContext());
        bar1.setLayoutParams(param);

        lcd1 = new LCDNumber(getContext(), "EV");
        lcd1.setLayoutParams(param);

        lcd2 = new LCDNumber(getContext(), "lux");
        lcd2.setLayoutParams(param);

        this.addView(bar1);
        this.addView(lcd1);
        this.addView(lcd2);

        maxvalue = max;
    }

    public void deactivate()
    {
        if(getParent() != null)
            ((ViewManager)getParent()).removeView(this);

        this.removeAllViews();
        bar1.deactivate();
        bar1 = null;
        lcd1 = null;
        lcd2 = null;
    }

    public void update_lux(float lux)
    {
        float ev = MiscUtils.lux_to_ev(lux);
        String ev_text = MiscUtils.ev_format(lux);
        String lux_text = MiscUtils.lux_format(lux);

        // A non-positive lux shows lo, and a reading above maxvalue shows hi. For example, with
        // max 100000 a reading of 200000 sends ev_HI to the bar and hi to both readouts.
        if(lux <= 0.0f) {
            ev = ev_LO;
            ev_text = lux_text = " lo ";
        }

        else if(lux > maxvalue){
            ev = ev_HI;
            ev_text = lux_text = " hi";
        }

        // bar1 is null after deactivate, so later readings are dropped.
        if(bar1 != null) {
            bar1.update(ev);
            lcd1.update(ev_text);
            lcd2.update(lux_text);
        }
    }
}
