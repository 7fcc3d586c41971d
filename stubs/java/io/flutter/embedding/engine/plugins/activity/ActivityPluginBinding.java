// Stand-in for Flutter's engine: the activity a plugin is attached to, and its result listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A class here, where Flutter's is an interface that also carries permission, new-intent and
 * lifecycle listeners.
 */
public class ActivityPluginBinding {
    private final Activity activity;
    private final Set<PluginRegistry.ActivityResultListener> resultListeners = new CopyOnWriteArraySet<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /** Hands an activity result to the listeners; true when one of them took it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
