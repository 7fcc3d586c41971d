// Stand-in for Flutter's engine: holds the app's plugins and the messenger their channels use,
// and attaches the plugins to the application and to the activity. No Dart runs here.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    /**
     * Flutter's engine registers the generated plugins itself by default; this one does not.
     */
    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    /** The messenger between the Dart side and the plugins' channels. */
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        // Unlike Flutter, a plugin of a class already added is added again, and one added after
        // attachToActivity never hears of the activity.
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
        };
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    /** Hands an activity result to the plugins' result listeners; true when one took it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
