// Stand-in for the wearable UI library's android.support.wearable.activity.WearableActivity: the
// watch's activities' base class; a plain Activity (no ambient mode).
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
