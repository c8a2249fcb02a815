// Stand-in for the Fabric SDK's entry point, which no registry here serves: the crash-report
// service is not rebuilt, so it takes the kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
