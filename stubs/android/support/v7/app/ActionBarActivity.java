// Stand-in for Android's appcompat (android.support.v7.app.ActionBarActivity), which no registry here
// serves: a plain android.app.Activity whose getSupportActionBar() wraps the platform action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    private ActionBar supportActionBar;

    /**
     * Never null here; appcompat gives null when the window has no action bar.
     */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }
}
