/*
 * Settings screen: the activity swaps its content for a preference fragment that loads the
 * preference layout and fills two summaries. One is the about text with the app's version name,
 * and the other is a premium line chosen from the stored splashtime value.
 */
package co.zalbero.photofriend;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class Preferences extends AppCompatActivity
{
    public final String TAG = "photofriend.prefs";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new AndroPrefsFragment())
                .commit();
    }

    public static class AndroPrefsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            addPreferencesFromResource(R.xml.prefs);

            String ver;
            try {
                // Falls back to 1 if the package lookup fails, so @@ is always replaced.
                ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) { ver = "1";}

            String about = getString(R.string.app_about).replace("@@", ver);
            // Both keys must exist in the preference layout, or setSummary is called on null.
            Preference prefAbout = findPreference("about_about");
            prefAbout.setSummary(about);

            // A splashtime at or below 0 picks premium_yes; an unset value reads as 333, giving
            // premium_no.
            String premium = getString((pref.getInt("splashtime", 333) <= 0 ? R.string.premium_yes : R.string.premium_no));
            Preference prefPremium = findPreference("premium_premium");
            prefPremium.setSummary(premium);

        }
    }
}
