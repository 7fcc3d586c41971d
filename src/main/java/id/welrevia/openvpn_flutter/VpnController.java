package id.welrevia.openvpn_flutter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Owns the VPN session lifecycle for the whole process.
 *
 * <p>The controller registers itself once with the OpenVPN status callbacks. Every
 * Flutter-facing concern is delegated to lightweight {@link Listener} instances instead of the
 * native OpenVPN callback slots.
 *
 * <p>{@link #peek()} returns the existing controller, if one was already created.
 *
 * <p>The raw OpenVPN states are translated to connection stages in {@link #mapState}.
 */
final class VpnController implements VpnStatus.StateListener, VpnStatus.ByteCountListener, VpnStatus.LogListener {
    private static final String TAG = "OpenVPNFlutter";
    private static final long STOP_RETRY_INTERVAL_MS = 500L;
    private static final int STOP_RETRY_ATTEMPTS = 20;

    private static VpnController instance;

    /** Resolves the result of an asynchronous VPN-permission prompt back to the caller. */
    interface ResultCallback {
        void success(boolean granted);

        void error(String code, String message);
    }

    /** A connect request waiting for the system VPN permission dialog result. */
    static final class PendingPermission {
        final VpnProfile profile;
        final ResultCallback callback;

        PendingPermission(VpnProfile profile, ResultCallback callback) {
            this.profile = profile;
            this.callback = callback;
        }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners add or remove themselves during a dispatch loop; adding the
     * same listener twice has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final long createdAt = System.currentTimeMillis();
    private final Runnable stopRetry = this::retryStop;

    private String stage = "disconnected";
    private String lastError;
    private String lastExitReason;

    private long connectedSince;
    private long bytesIn;
    private long bytesOut;
    private long speedIn;
    private long speedOut;

    // Stop/cleanup coordination.
    private boolean connectionRequested;
    private boolean stopRequested;
    private boolean authFailed;
    private int session;
    private int stopRetriesLeft;

    /** Swallow stale process-death states until a new connect reports progress. */
    private boolean awaitingNewSession;

    private PendingPermission pendingPermission;

    /**
     * Never creates the controller; returns null until get() has been called.
     */
    static synchronized VpnController peek() {
        return instance;
    }

    static synchronized VpnController get(Context context) {
        if (instance == null) {
            // The application context lets this process-wide singleton outlive the caller's
            // component.
            instance = new VpnController(context.getApplicationContext());
        }
        return instance;
    }

    private VpnController(Context context) {
        this.context = context;
        // Registered once per process; these listeners are never removed.
        VpnStatus.initLogCache(context.getCacheDir());
        VpnStatus.addLogListener(this);
        VpnStatus.addByteCountListener(this);
        VpnStatus.addStateListener(this);
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    String getStage() {
        return stage;
    }

    String getLastError() {
        return lastError;
    }

    /** True while we consider a VPN session live or part-way up (connect through disconnect). */
    boolean isActive() {
        // Also counts a VPN the backend reports as running even if this controller did not request
        // it, so stop() can still shut it down.
        return connectionRequested || !"disconnected".equals(stage) || VpnStatus.isVPNActive();
    }

    Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();
        // connected_on is null unless the stage is "connected" and a start time was recorded.
        boolean connected = "connected".equals(stage) && connectedSince > 0;
        status.put("connected_on", connected ? connectedSince : null);
        status.put("byte_in", bytesIn);
        status.put("byte_out", bytesOut);
        status.put("speed_in", speedIn);
        status.put("speed_out", speedOut);
        return status;
    }

    List<Map<String, Object>> getLogs() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (LogItem item : VpnStatus.getlogbuffer()) {
            result.add(toMap(item));
        }
        return result;
    }

    /** Starts the OpenVPN service for {@code profile}; caller must have VPN permission. */
    void start(VpnProfile profile) {
        // Drops a queued stop retry so a stop issued before this start cannot tear down the new
        // connection.
        main.removeCallbacks(stopRetry);
        lastError = null;
        lastExitReason = null;
        stopRequested = false;
        authFailed = false;
        connectionRequested = true;
        // Bumping the session invalidates stop requests still waiting for a bind callback, which
        // compare against the session they captured.
        session += 1;
        // Ignore stale disconnect states until the new session reports progress.
        awaitingNewSession = true;

        connectedSince = 0;
        bytesIn = bytesOut = speedIn = speedOut = 0;

        ProfileManager.setTemporaryProfile(context, profile);
        try {
            VPNLaunchHelper.startOpenVpn(profile, context);
        } catch (RuntimeException e) {
            // Roll back so a failed start does not leave the controller stuck "active".
            connectionRequested = false;
            awaitingNewSession = false;
            throw e;
        }
    }

    void stop() {
        PendingPermission pending = pendingPermission;
        // Only connect requests are cancelled here; a permission-only request (null profile) is
        // left to finish.
        if (pending != null && pending.profile != null) {
            // A connect is still waiting for the system VPN prompt: cancel it.
            pendingPermission = null;
            emitStage("disconnected");
            pending.callback.success(false);
        }

        // Nothing is running, so there is nothing to stop; just clear a leftover request flag.
        if (!isActive()) {
            connectionRequested = false;
            return;
        }
        stopRequested = true;
        emitStage("disconnecting");
        ProfileManager.setConntectedVpnProfileDisconnected(context);
        // Each stop() starts with a full retry budget.
        stopRetriesLeft = STOP_RETRY_ATTEMPTS;
        requestServiceStop();
    }

    /**
     * Asks the running OpenVPNService to stop gracefully (not a hard process kill). If the service
     * cannot be bound, or does not accept the stop, this retries, and force-stops only once the
     * retries are exhausted.
     */
    @SuppressWarnings("deprecation")
    private void requestServiceStop() {
        // Captured so a bind callback that arrives after a newer start() has bumped session is
        // ignored instead of stopping the new connection.
        final int stoppedSession = session;
        final Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // One-element array so the anonymous connection can pass itself to safeUnbind.
        final ServiceConnection[] holder = new ServiceConnection[1];
        holder[0] = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stop was cancelled by a new start, or the session changed; release the binding
                // without stopping anything.
                if (!stopRequested || stoppedSession != session) {
                    safeUnbind(holder[0]);
                    return;
                }
                boolean stopping = false;
                if (service instanceof OpenVPNService.LocalBinder) {
                    try {
                        stopping = ((OpenVPNService.LocalBinder) service).getService().stopVPN(false);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Graceful stop failed", e);
                    }
                }
                safeUnbind(holder[0]);
                // Also reached when the binder is not a LocalBinder or the call threw; both count
                // as failed attempts.
                if (!stopping) {
                    scheduleStopRetry();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        boolean bound;
        try {
            bound = context.bindService(intent, holder[0], Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "Could not bind to OpenVPNService", e);
            bound = false;
        }
        // A failed bind uses up a retry the same way a refused stop does.
        if (!bound) {
            scheduleStopRetry();
        }
    }

    /** Re-checks the running session and retries the graceful stop, then force-stops. */
    private void scheduleStopRetry() {
        main.removeCallbacks(stopRetry);
        // Post-decrement: with 20 attempts at 500 ms, up to 20 retries run (about 10 s) before the
        // force stop, and the fallback below waits another 2000 ms.
        if (stopRetriesLeft-- > 0) {
            main.postDelayed(stopRetry, STOP_RETRY_INTERVAL_MS);
            return;
        }
        // Give up on the graceful path and force-kill so no zombie process keeps running. If even
        // the kill fails to bring the state to disconnected, recover to a safe idle state rather
        // than leaving the UI stuck disconnecting.
        OpenVPNThread.stop();
        main.postDelayed(
                () -> {
                    // start() clears stopRequested but does not cancel this delayed check, so this
                    // guard is what keeps the fallback from resetting a session started meanwhile.
                    if (stopRequested && !"disconnected".equals(stage)) {
                        resetConnection();
                        emitStage("disconnected");
                    }
                },
                STOP_RETRY_INTERVAL_MS * 4);
    }

    private void retryStop() {
        // Skips the retry if a new start cleared stopRequested or the session already went down.
        if (stopRequested && isActive()) {
            requestServiceStop();
        }
    }

    private void safeUnbind(ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            // Already unbound (service died or bind never completed).
        }
    }

    void setPendingPermission(PendingPermission pending) {
        PendingPermission previous = pendingPermission;
        pendingPermission = pending;
        // The callback of the replaced request always gets false, so every request is answered
        // once.
        if (previous != null) {
            // A newer request supersedes an older one; cancel the stale one.
            previous.callback.success(false);
        }
    }

    void markWaitingForPermission() {
        emitStage("prepare");
    }

    /** Completes a pending permission request. Returns true if there was one to complete. */
    boolean onPermissionResult(boolean result) {
        PendingPermission pending = pendingPermission;
        if (pending == null) {
            return false;
        }
        pendingPermission = null;

        if (!result) {
            // "denied" is always followed by "disconnected", so listeners end in the idle stage.
            if (pending.profile != null) {
                emitStage("denied");
                emitStage("disconnected");
            }
            pending.callback.success(false);
            return true;
        }

        if (pending.profile == null) {
            // Permission-only flow.
            pending.callback.success(true);
            return true;
        }

        // start() has already rolled back its flags if it throws; this only restores the stage and
        // reports the failure.
        try {
            start(pending.profile);
            pending.callback.success(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not start the VPN service", e);
            emitStage("disconnected");
            pending.callback.error("start_failed", e.getMessage());
        }
        return true;
    }

    @Override
    public void setConnectedVPN(String uuid) {
        // Not used.
    }

    @Override
    public void updateState(
            String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // Backend callbacks may arrive on other threads; posting keeps state changes and listener
        // calls on the main looper, where the retry runnables also run.
        main.post(() -> onState(state, logmessage, level));
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        main.post(
                () -> {
                    bytesIn = in;
                    bytesOut = out;
                    // Halve the deltas to get a per-second rate.
                    speedIn = Math.max(0, diffIn / 2);
                    speedOut = Math.max(0, diffOut / 2);
                });
    }

    @Override
    public void newLog(LogItem logItem) {
        // Checked on the callback thread, before posting, so old entries from the backend log
        // cache never reach listeners.
        if (logItem.getLogtime() < createdAt) {
            // Skip log entries written before this controller existed.
            return;
        }
        Map<String, Object> map = toMap(logItem);
        main.post(
                () -> {
                    if (logItem.getLogLevel() == VpnStatus.LogLevel.ERROR) {
                        lastError = (String) map.get("message");
                    }
                    for (Listener listener : listeners) {
                        listener.onLog(map);
                    }
                });
    }

    private void onState(String state, String logmessage, ConnectionStatus level) {
        String mapped = mapState(state, level);

        if (awaitingNewSession) {
            // Hold back the stale "disconnected"/"exiting" from a dead previous process; any
            // real forward progress for the new session clears the flag.
            if ("disconnected".equals(mapped) || "exiting".equals(mapped)) {
                return;
            }
            awaitingNewSession = false;
        }

        switch (mapped) {
            case "connected":
                // Only the first "connected" sets the timestamp, so a reconnect that returns to
                // connected keeps the original start time.
                if (connectedSince == 0) {
                    connectedSince = System.currentTimeMillis();
                }
                break;
            case "auth_failed":
                authFailed = true;
                lastError = logmessage != null && !logmessage.trim().isEmpty()
                        ? "Authentication failed: " + logmessage
                        : "Authentication failed";
                break;
            case "exiting":
                // Remember how the process exited so a graceful external stop (SIGINT/SIGTERM)
                // is not reported as an unexpected error once it turns into disconnected.
                lastExitReason = logmessage;
                break;
            case "disconnected":
                // An exit is expected if the user stopped it, auth failed (already reported), or
                // the process got SIGINT/SIGTERM. Only an unexpected exit is reported as an error.
                boolean deliberate = stopRequested
                        || authFailed
                        || isSignalExit(lastExitReason);
                if (connectionRequested
                        && !deliberate
                        && !"denied".equals(stage)
                        && !"disconnected".equals(stage)) {
                    if (lastError == null) {
                        lastError = "The OpenVPN process stopped unexpectedly";
                    }
                    // Listeners see "error" first and then "disconnected" from the emit at the
                    // end. The stage checks above stop a second error when the session already
                    // ended or was denied.
                    emitStage("error");
                }
                resetConnection();
                break;
            default:
                break;
        }
        emitStage(mapped);
    }

    private void resetConnection() {
        main.removeCallbacks(stopRetry);
        connectedSince = 0;
        bytesIn = bytesOut = speedIn = speedOut = 0;
        connectionRequested = false;
        stopRequested = false;
        authFailed = false;
        lastExitReason = null;
    }

    private void emitStage(String newStage) {
        // Repeated backend states notify listeners once, and "disconnected" emitted early by stop
        // or permission paths is not sent again.
        if (newStage.equals(stage)) {
            return;
        }
        stage = newStage;
        for (Listener listener : listeners) {
            listener.onStage(newStage);
        }
    }

    /** True when a process exit reason indicates a graceful signal stop (SIGINT/SIGTERM). */
    private static boolean isSignalExit(String reason) {
        if (reason == null) {
            return false;
        }
        // Locale.ROOT keeps the uppercase conversion independent of the device language.
        String upper = reason.toUpperCase(Locale.ROOT);
        return upper.contains("SIGINT") || upper.contains("SIGTERM");
    }

    /** Maps an OpenVPN backend state to the plugin's connection stage. */
    static String mapState(String state, ConnectionStatus level) {
        switch (state) {
            case "CONNECTED":
                return "connected";
            case "WAIT":
            case "WAIT_ORBOT":
                return "wait_connection";
            case "AUTH":
                return "authenticating";
            case "ASSIGN_IP":
                return "assign_ip";
            case "ADD_ROUTES":
                return "add_routes";
            case "CONNECTING":
                return "connecting";
            case "RECONNECTING":
            case "CONNECTRETRY":
                return "reconnect";
            case "RESOLVE":
                return "resolve";
            case "TCP_CONNECT":
                return "tcp_connect";
            case "UDP_CONNECT":
                return "udp_connect";
            case "USER_VPN_PERMISSION":
                return "prepare";
            case "USER_VPN_PERMISSION_CANCELLED":
                return "denied";
            case "AUTH_PENDING":
            case "USER_INPUT":
            case "NEED":
                return "auth_pending";
            case "USERPAUSE":
            case "SCREENOFF":
                return "paused";
            case "GET_CONFIG":
                return "get_config";
            case "DISCONNECTED":
                return "disconnected";
            case "EXITING":
                return "exiting";
            case "VPN_GENERATE_CONFIG":
                return "vpn_generate_config";
            case "NOPROCESS":
                return "disconnected";
            case "AUTH_FAILED":
                return "auth_failed";
            case "NONETWORK":
                return "no_network";
            default:
                break;
        }
        // Unknown states fall back to the level, then to the lowercased raw name; for example
        // "FOO_BAR" becomes "foo_bar".
        if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
            return "auth_failed";
        }
        return state.toLowerCase(Locale.ROOT);
    }

    private Map<String, Object> toMap(LogItem item) {
        Map<String, Object> map = new HashMap<>();
        map.put("time", item.getLogtime());
        map.put("level", levelName(item.getLogLevel()));
        String message;
        try {
            message = item.getString(context);
        } catch (RuntimeException e) {
            // Fall back to the raw item text when formatting fails.
            message = item.toString();
        }
        map.put("message", message);
        return map;
    }

    private static String levelName(VpnStatus.LogLevel level) {
        // A missing level is reported as "info".
        if (level == null) {
            return "info";
        }
        switch (level) {
            case ERROR:
                return "error";
            case WARNING:
                return "warning";
            case VERBOSE:
                return "verbose";
            case DEBUG:
                return "debug";
            case INFO:
            default:
                return "info";
        }
    }

    interface Listener {
        void onStage(String stage);

        void onLog(Map<String, Object> log);
    }
}
