// Stand-in for Flutter's engine: the engine's plugins, to which the app's registrant adds its own.
package io.flutter.embedding.engine.plugins;

/**
 * Only add here; Flutter's registry can also find and remove plugins.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
