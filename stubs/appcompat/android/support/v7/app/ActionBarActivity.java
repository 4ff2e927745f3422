package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for appcompat's ActionBarActivity, which no registry serves: a FragmentActivity of
 * support-v4, whose onRetainCustomNonConfigurationInstance its subclasses override. The action bar
 * itself is the platform's (the manifest's theme has one).
 */
public class ActionBarActivity extends FragmentActivity {
}
