// Stand-in for the app store's billing service, which is not rebuilt here. It answers on the main
// thread, after the caller has returned, as a store does: the purchase is not owned and is not
// bought. Only a test's own call to setOwned(true) makes it answer owned.
package appstore;

import android.os.Handler;
import android.os.Looper;

public final class AppStore {
    public interface Listener {
        void onAnswer(boolean yes);
    }

    private static boolean owned = false;

    public static void setOwned(boolean value) {
        owned = value;
    }

    public static void isOwned(String product, final Listener listener) {
        answer(listener, owned);
    }

    public static void buy(String product, final Listener listener) {
        answer(listener, false);
    }

    private static void answer(final Listener listener, final boolean yes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAnswer(yes);
            }
        });
    }
}
