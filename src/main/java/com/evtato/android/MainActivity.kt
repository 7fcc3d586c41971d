package com.evtato.android

import io.flutter.embedding.android.FlutterActivity

/**
 * Main activity — extends FlutterActivity to enable the Flutter UI.
 */
class MainActivity : FlutterActivity()
