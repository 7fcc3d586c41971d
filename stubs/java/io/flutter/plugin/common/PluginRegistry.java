// Stand-in for Flutter's engine: the listener that receives the activity's results.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's registry holds further listener types; only the activity-result listener is here.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
