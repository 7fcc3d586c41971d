// Stand-in for Flutter's engine: the messenger between the Dart side and the plugins. No Dart runs
// here, so calls are carried inside the process, with no codec; tests play the Dart side through
// invokeMethod, listen and cancel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, EventChannel.EventSink> activeSinks = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
            activeSinks.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Dart side: sends a method call; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // An exception from the handler reaches the caller here; Flutter answers the call with
            // an error instead.
            handler.onMethodCall(call, result);
        }
    }

    /** Dart side: listens on an event channel; each event the plugin sends reaches {@code dartSink}. */
    public void listen(String channel, Object arguments, EventChannel.EventSink dartSink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return;
        }
        EventChannel.EventSink sink = new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                // Events sent after the Dart side cancelled are dropped.
                if (activeSinks.get(channel) == this) {
                    dartSink.success(event);
                }
            }
        };
        // Flutter cancels an earlier active stream first; this replaces its sink without calling
        // onCancel.
        activeSinks.put(channel, sink);
        handler.onListen(arguments, sink);
    }

    /** Dart side: cancels the stream of an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        // With no active stream nothing happens here; Flutter answers the Dart side with an error.
        if (activeSinks.remove(channel) != null && handler != null) {
            handler.onCancel(arguments);
        }
    }
}
