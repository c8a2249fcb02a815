package co.zalbero.photofriend;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import appstore.AppStore;

/**
 * Premium purchase through the app store. The store answers after onCreate has finished, and
 * each answer reaches premiumStatus() as 1 (premium) or 0.
 */
public abstract class BaseBuyActivity extends AppCompatActivity
{
    public static final String PREMIUM = "premium";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppStore.isOwned(PREMIUM, new AppStore.Listener() {
            public void onAnswer(boolean owned) {
                premiumStatus(owned ? 1 : 0);
            }
        });
    }

    protected void premiumStatus(int premium)
    {
    }

    /**
     * Shows a user who is not premium a short offer for splashtime ms; premium users have a
     * splashtime of 0 and see nothing.
     */
    protected void pester()
    {
        int splashtime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("splashtime", 333);
        if (splashtime <= 0)
            return;

        final Toast offer = Toast.makeText(this, R.string.premium_offer, Toast.LENGTH_SHORT);
        offer.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                offer.cancel();
            }
        }, splashtime);
    }

    /**
     * Asks the store for the premium purchase and tells the user the outcome.
     */
    protected void beg()
    {
        AppStore.buy(PREMIUM, new AppStore.Listener() {
            public void onAnswer(boolean bought) {
                Toast.makeText(BaseBuyActivity.this, bought ? R.string.premium_bought : R.string.premium_not_bought,
                        Toast.LENGTH_LONG).show();
                premiumStatus(bought ? 1 : 0);
            }
        });
    }
}
