/*
 * Base of the plugin's Robolectric tests. Before each test it fakes the engine's two native
 * libraries, lets a subclass seed the device through beforeLaunch, builds MainActivity and keeps
 * its Dart executor as the messenger every helper uses. Helpers that send calls, create services
 * or feed states drain the main looper afterwards, so their effects show on the test's next line.
 * startSession grants permission, connects on CONTROL and creates the service that the connect
 * asked Android to start.
 */
package id.welrevia.openvpn_flutter;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.evtato.android.MainActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launches the app as Android does and plays the Dart side through the engine's messenger. The
 * controller is one per process, so every test ends by disconnecting and waiting out the stop.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DartSide {
    static final String CONTROL = "id.welrevia.openvpn_flutter/vpncontrol";
    static final String STAGE = "id.welrevia.openvpn_flutter/vpnstage";
    static final String LOG = "id.welrevia.openvpn_flutter/vpnlog";
    /**
     * Passes connect's checks with a remote, inline ca, cert and key, and cipher BF-CBC, which
     * RulesTest expects connect to rewrite into data-ciphers lines.
     */
    static final String CONFIG = "client\ndev tun\nremote vpn.example.test 1194\ncipher BF-CBC\n"
            + "<ca>\nCA\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\n";

    @Rule
    public TemporaryFolder libs = new TemporaryFolder();

    Application app;
    MainActivity activity;
    BinaryMessenger dart;

    /** The answer to one method call. */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    @Before
    public void launch() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The host extracts the engine's binaries; Robolectric leaves nativeLibraryDir unset.
        libs.newFile("libopenvpn.so");
        libs.newFile("libovpnexec.so");
        app.getApplicationInfo().nativeLibraryDir = libs.getRoot().getPath();
        // Runs before the activity exists, so anything it writes, such as LogsTest's log cache, is
        // in place when the plugin starts.
        beforeLaunch();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** What a test leaves on the device before the app starts. */
    void beforeLaunch() throws IOException {
    }

    @After
    public void disconnect() {
        call("disconnect", null);
        // 15 s outlasts the window, between 9 and 11 s in RulesTest, within which an unanswered
        // stop is forced.
        idle(15_000);
    }

    Reply call(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        dart.invokeMethod(CONTROL, new MethodCall(method, arguments), reply);
        // Running what is already queued lets a handler that answers through a post do so before
        // the Reply is returned; an answer that waits on a dialog or a service leaves the Reply
        // empty.
        idle(0);
        return reply;
    }

    List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        dart.listen(channel, null, events::add);
        return events;
    }

    /**
     * Takes key, value, key, value, so args("a", 1) gives {a=1}; an odd count throws on the last
     * key, and a key that isn't a String throws ClassCastException.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock on by millis and runs every task due by then; 0
        // runs only what is due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Connects with the VPN permission granted, and creates the service that the connect started. */
    OpenVPNService startSession() {
        // With a null prepare result, VpnService.prepare answers null, meaning permission is held,
        // so connect starts the service without a dialog.
        ShadowVpnService.setPrepareResult(null);
        call("connect", args("config", CONFIG));
        return startedService();
    }

    /** Creates the OpenVPNService that the last connect started, as Android would. */
    OpenVPNService startedService() {
        // Takes the oldest start not yet taken, so each startedService consumes one connect's
        // start.
        Intent intent = shadowOf(app).getNextStartedService();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 1).get();
        idle(0);
        return service;
    }

    /** Lets the controller bind the running service, as Android would. */
    void bind(OpenVPNService service) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    /** Plays the OpenVPN process reporting a state. */
    static void report(String state, String message, ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, 0, level);
        idle(0);
    }
}
