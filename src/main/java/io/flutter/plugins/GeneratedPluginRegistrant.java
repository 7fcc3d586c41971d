/*
 * Gives a FlutterEngine its one plugin, an OpenVPNFlutterPlugin, when registerWith runs; the
 * private constructor keeps the class from being instantiated.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import id.welrevia.openvpn_flutter.OpenVPNFlutterPlugin;

/**
 * Registers the app's plugins with the engine. Flutter's tooling generates this file in an app;
 * here it is written by hand.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new OpenVPNFlutterPlugin());
    }
}
