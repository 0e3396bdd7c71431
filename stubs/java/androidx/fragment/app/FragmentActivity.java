package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx's FragmentActivity, which is served only as an AAR. MainActivity uses
 * nothing of it beyond Activity.
 */
public class FragmentActivity extends Activity {
}
