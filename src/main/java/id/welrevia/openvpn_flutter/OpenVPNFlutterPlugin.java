/*
 * Bridges one Flutter method channel and two event channels to a VpnController that runs OpenVPN
 * profiles. onAttachedToEngine gets the controller for the application context and registers this
 * object as its listener, so stage and log callbacks reach whichever event sinks Dart is listening
 * on. A "connect" call checks the native engine files, parses the configuration text into a
 * VpnProfile, and applies credentials, authentication type, per-app rules and cipher options. The
 * profile is then started directly, or, when VpnService.prepare returns a consent intent, it is
 * stored on the controller as a pending permission and the system dialog is launched. The dialog's
 * answer returns through onActivityResult with request code 24, and onAttachedToActivity must have
 * run for any step that needs an activity.
 */
package id.welrevia.openvpn_flutter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registers the OpenVPN Flutter channels and bridges method calls to {@link VpnController}.
 */
public class OpenVPNFlutterPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
        PluginRegistry.ActivityResultListener, VpnController.Listener {

    /**
     * The three channel names must match the names used on the Dart side, since Flutter pairs
     * channels by name; a mismatch leaves calls unanswered and streams silent.
     */
    private static final String METHOD_CHANNEL_VPN_CONTROL = "id.welrevia.openvpn_flutter/vpncontrol";
    private static final String EVENT_CHANNEL_VPN_STAGE = "id.welrevia.openvpn_flutter/vpnstage";
    private static final String EVENT_CHANNEL_VPN_LOG = "id.welrevia.openvpn_flutter/vpnlog";
    private static final String TAG = "OpenVPNFlutter";

    /**
     * Passed to startActivityForResult for the VPN consent dialog; onActivityResult returns false
     * for any other code, which leaves that result to other listeners.
     */
    static final int VPN_PERMISSION_REQUEST_CODE = 24;

    /** Thrown while turning a method call into a profile; carries a Flutter error code. */
    private static final class InvalidProfileException extends Exception {
        /**
         * Sent as the first argument of result.error, for example "invalid_config" or
         * "invalid_argument".
         */
        final String code;

        InvalidProfileException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private MethodChannel methodChannel;
    private EventChannel stageChannel;
    private EventChannel logChannel;
    /**
     * Null whenever Dart has no listener on that stream; onStage and onLog check for null, so
     * events emitted without a listener are dropped, not queued.
     */
    private EventChannel.EventSink stageSink;
    private EventChannel.EventSink logSink;
    /**
     * Set only between onAttachedToActivity and onDetachedFromActivity; outside that window
     * getActivity returns null, and connect, requestPermission and openVpnSettings take their
     * no-activity branches.
     */
    private ActivityPluginBinding activityBinding;
    private Context context;
    private VpnController controller;

    /** Completes a pending permission request on the shared controller when granted. */
    @Deprecated
    public static void connectWhileGranted(boolean granted) {
        // A denial is ignored here, so only a grant is passed on to the controller.
        VpnController c = VpnController.peek();
        if (granted && c != null) {
            c.onPermissionResult(true);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The application context is used for VpnService.prepare, the native library lookup and
        // string resources because it stays valid across activity changes.
        context = flutterPluginBinding.getApplicationContext();
        controller = VpnController.get(context);

        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), METHOD_CHANNEL_VPN_CONTROL);
        methodChannel.setMethodCallHandler(this);

        stageChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), EVENT_CHANNEL_VPN_STAGE);
        stageChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object args, EventChannel.EventSink events) {
                stageSink = events;
                // A new listener gets the current stage at once, so Dart learns it without waiting
                // for the next change.
                events.success(controller.getStage());
            }

            @Override
            public void onCancel(Object args) {
                stageSink = null;
            }
        });

        logChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), EVENT_CHANNEL_VPN_LOG);
        logChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object args, EventChannel.EventSink events) {
                // Log listeners get no backlog here; earlier entries are fetched with the "logs"
                // method call.
                logSink = events;
            }

            @Override
            public void onCancel(Object args) {
                logSink = null;
            }
        });

        controller.addListener(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The listener is removed first so the controller stops calling onStage and onLog on a
        // plugin whose channels are being torn down; the sinks are cleared as well.
        controller.removeListener(this);
        methodChannel.setMethodCallHandler(null);
        stageChannel.setStreamHandler(null);
        logChannel.setStreamHandler(null);
        stageSink = null;
        logSink = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A config change is handled as a full detach, and the reattach registers the result
        // listener on the new binding, so one registration exists at a time.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
            activityBinding = null;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VPN_PERMISSION_REQUEST_CODE) {
            return false;
        }
        // The controller's boolean becomes this listener's answer to Flutter on whether the result
        // was handled.
        return controller.onPermissionResult(resultCode == Activity.RESULT_OK);
    }

    private Activity getActivity() {
        return activityBinding != null ? activityBinding.getActivity() : null;
    }

    @Override
    public void onStage(String stage) {
        if (stageSink != null) {
            stageSink.success(stage);
        }
    }

    @Override
    public void onLog(Map<String, Object> entry) {
        if (logSink != null) {
            logSink.success(entry);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        // The other branches answer result directly; "connect" and "request_permission" may answer
        // later through a callback stored on the controller.
        switch (call.method) {
            case "connect":
                connect(call, result);
                break;
            case "request_permission":
                requestPermission(result);
                break;
            case "disconnect":
                controller.stop();
                result.success(null);
                break;
            case "stage":
                result.success(controller.getStage());
                break;
            case "status":
                result.success(controller.getStatus());
                break;
            case "dispose":
                result.success(null);
                break;
            case "last_error":
                result.success(controller.getLastError());
                break;
            case "logs":
                result.success(controller.getLogs());
                break;
            case "initialize":
                // The flags are set before replying, and the reply carries the current stage so
                // Dart gets its starting state in one round trip.
                initialize(call);
                result.success(controller.getStage());
                break;
            case "open_vpn_settings":
                result.success(openVpnSettings());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /** Sets the process-wide service flags the plugin exposes. */
    private void initialize(MethodCall call) {
        // A missing argument leaves the existing service setting as it is instead of resetting it
        // to false.
        Boolean showTraffic = call.argument("show_traffic_in_notification");
        if (showTraffic != null) {
            OpenVPNService.setShowByteCountInNotification(showTraffic);
        }
        Boolean disconnectOnTaskRemoved = call.argument("disconnect_on_task_removed");
        if (disconnectOnTaskRemoved != null) {
            OpenVPNService.setStopOnTaskRemoved(disconnectOnTaskRemoved);
        }
    }

    private void connect(MethodCall call, final MethodChannel.Result result) {
        // Checked before parsing, so a missing engine gets its own error code even when the
        // configuration is also bad.
        String enginePathError = checkEngineInstalled();
        if (enginePathError != null) {
            result.error("native_libraries_not_extracted", enginePathError, null);
            return;
        }

        final VpnProfile profile;
        try {
            profile = buildProfile(call);
        } catch (InvalidProfileException e) {
            result.error(e.code, e.getMessage(), null);
            return;
        }

        Number expireAtMillis = call.argument("expire_at");
        // expire_at is in epoch milliseconds, compared with System.currentTimeMillis; absent
        // becomes 0, and zero or negative values skip the past check. A value one second before
        // now is rejected.
        long expireAt = expireAtMillis != null ? expireAtMillis.longValue() : 0L;
        if (expireAt > 0 && expireAt <= System.currentTimeMillis()) {
            result.error("invalid_argument", "expireAt is in the past", null);
            return;
        }
        profile.mExpireAt = expireAt;

        // Adapts the controller's callback to the Flutter Result, so the same answer path serves
        // an immediate start and a start after the consent dialog.
        final VpnController.ResultCallback callback = new VpnController.ResultCallback() {
            @Override
            public void success(boolean started) {
                result.success(started);
            }

            @Override
            public void error(String code, String message) {
                result.error(code, message, null);
            }
        };

        // prepare returns null when consent already exists, otherwise the Intent for the system
        // consent dialog.
        Intent intent = VpnService.prepare(context);
        if (intent == null) {
            // Permission already granted.
            try {
                controller.start(profile);
                callback.success(true);
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not start the VPN service", e);
                callback.error("start_failed", e.getMessage());
            }
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            result.error("permission_required",
                    "The VPN permission has not been granted yet and there is no activity to ask for it. "
                            + "Call requestPermissionAndroid() (or connect) from the app's UI first.",
                    null);
            return;
        }

        // Profile and callback are stored before the dialog is launched, so onActivityResult can
        // hand the answer to them; markWaitingForPermission is called on this path only, not in
        // requestPermission.
        controller.setPendingPermission(new VpnController.PendingPermission(profile, callback));
        controller.markWaitingForPermission();
        try {
            activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            controller.onPermissionResult(false);
        }
    }

    private void requestPermission(final MethodChannel.Result result) {
        Intent intent = VpnService.prepare(context);
        // Consent already exists, so true is answered without touching the controller.
        if (intent == null) {
            result.success(true);
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            // Without an activity the dialog cannot be shown; this path answers false, while
            // connect answers an error.
            result.success(false);
            return;
        }
        // Stores no profile, only a callback that forwards the grant boolean to Dart.
        controller.setPendingPermission(new VpnController.PendingPermission(
                null, new VpnController.ResultCallback() {
            @Override
            public void success(boolean granted) {
                result.success(granted);
            }

            @Override
            public void error(String code, String message) {
                result.error(code, message, null);
            }
        }));
        try {
            activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            controller.onPermissionResult(false);
        }
    }

    /**
     * Returns null when the OpenVPN engine binaries are present in the native library
     * directory, otherwise a message explaining how to fix it.
     */
    private String checkEngineInstalled() {
        // nativeLibraryDir holds the .so files only when native libraries are extracted at
        // install, which is why the message names useLegacyPackaging.
        File libDir = new File(context.getApplicationInfo().nativeLibraryDir);
        boolean hasOpenvpn = new File(libDir, "libopenvpn.so").exists();
        // Below API 28 (P) only libopenvpn.so is required; from API 28 on, libovpnexec.so must be
        // present as well.
        boolean hasPieExec = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || new File(libDir, "libovpnexec.so").exists();
        if (hasOpenvpn && hasPieExec) {
            return null;
        }
        // SUPPORTED_ABIS[0] is the device's preferred ABI, named so the developer knows which ABI
        // the app must include.
        return "The OpenVPN engine is not installed in " + libDir + ". "
                + "Add `packaging { jniLibs { useLegacyPackaging = true } }` to the android block of "
                + "android/app/build.gradle(.kts) so native libraries are extracted, and make sure "
                + "the app includes the device's ABI (" + Build.SUPPORTED_ABIS[0] + ").";
    }

    private boolean openVpnSettings() {
        // The action string of Settings.ACTION_VPN_SETTINGS, the system VPN settings screen.
        Intent intent = new Intent("android.settings.VPN_SETTINGS");
        Activity activity = getActivity();
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            // False tells Dart that no activity handles the settings action on this device.
            return false;
        }
    }

    /**
     * Parses the configuration text into a {@link VpnProfile} and applies the
     * Flutter-side arguments.
     */
    private VpnProfile buildProfile(MethodCall call) throws InvalidProfileException {
        String config = call.argument("config");
        // A whitespace-only configuration counts as empty and is rejected before the parser runs.
        if (config == null || config.trim().isEmpty()) {
            throw new InvalidProfileException("invalid_config", "The OpenVPN configuration is empty");
        }

        VpnProfile profile;
        try {
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new StringReader(config));
            profile = parser.convertProfile();
        } catch (IOException | ConfigParser.ConfigParseError e) {
            // Both parse failure types share the "invalid_config" code, with the parser's message
            // appended.
            throw new InvalidProfileException("invalid_config",
                    "Could not read the OpenVPN configuration: " + e.getMessage());
        }

        String name = call.argument("name");
        // A null or empty name falls back to "VPN".
        profile.mName = TextUtils.isEmpty(name) ? "VPN" : name;
        profile.mProfileCreator = context.getPackageName();

        String username = call.argument("username");
        String password = call.argument("password");
        String privateKeyPassword = call.argument("private_key_password");
        // A null credential keeps whatever the parser set from the configuration; an empty string
        // still overwrites it.
        if (username != null) {
            profile.mUsername = username;
        }
        if (password != null) {
            profile.mPassword = password;
        }
        if (privateKeyPassword != null) {
            profile.mKeyPassword = privateKeyPassword;
        }

        // hasUsername is true only for a non-empty username, so "" counts as no username.
        applyAuthentication(profile, call.<Boolean>argument("cert_is_required"),
                !TextUtils.isEmpty(username));
        applyPerAppRules(profile, call.<List<String>>argument("allowed_packages"),
                call.<List<String>>argument("bypass_packages"));
        // Cipher options are added last, so checkProfile below validates the finished profile.
        addCipherFallback(profile);

        // A missing client certificate gets a message that explains how to fix the configuration.
        int error = profile.checkProfile(context);
        // checkProfile returns a string resource id; any id other than no_error_found rejects the
        // profile with that string as the message.
        if (error != de.blinkt.openvpn.R.string.no_error_found) {
            String message = context.getString(error);
            if (error == de.blinkt.openvpn.R.string.no_keystore_cert_selected) {
                message = "The configuration has no client certificate (<cert>/<key>) and no "
                        + "auth-user-pass. Add them to the configuration, or pass a username and "
                        + "password.";
            }
            throw new InvalidProfileException("invalid_config", message);
        }
        return profile;
    }

    /**
     * Chooses the authentication type of a keystore profile without a selected alias.
     * {@code cert_is_required} decides this explicitly when set; without it the presence of
     * {@code username} switches the profile to user/password authentication.
     */
    private static void applyAuthentication(VpnProfile profile, Boolean certIsRequired,
                                            boolean hasUsername) {
        // Only a keystore profile with no alias is changed, and only ever to user/password. An
        // explicit false switches it even without a username. A missing flag switches it only when
        // a non-empty username was given.
        if (profile.mAuthenticationType != VpnProfile.TYPE_KEYSTORE || profile.mAlias != null) {
            return;
        }
        // The flag is checked for null before unboxing, because a missing argument arrives as
        // null.
        if (certIsRequired != null && certIsRequired) {
            return;
        }
        if (!hasUsername && certIsRequired == null) {
            return;
        }
        profile.mAuthenticationType = VpnProfile.TYPE_USERPASS;
    }

    /**
     * Applies app-based split tunnelling: either only the allowed packages use the tunnel,
     * or the bypass packages are kept outside it.
     */
    private static void applyPerAppRules(VpnProfile profile, List<String> allowed,
                                         List<String> bypass) throws InvalidProfileException {
        // Null and empty lists both count as absent, so an empty allowed list given with a bypass
        // list is accepted.
        boolean hasAllowed = allowed != null && !allowed.isEmpty();
        boolean hasBypass = bypass != null && !bypass.isEmpty();
        if (hasAllowed && hasBypass) {
            throw new InvalidProfileException("invalid_argument",
                    "allowedPackages and bypassPackages cannot be used together");
        }
        if (hasAllowed) {
            // With false the set lists the only apps routed through the tunnel, with true the apps
            // kept out of it; copying into a HashSet collapses duplicates.
            profile.mAllowedAppsVpnAreDisallowed = false;
            profile.mAllowedAppsVpn = new HashSet<>(allowed);
        } else if (hasBypass) {
            profile.mAllowedAppsVpnAreDisallowed = true;
            profile.mAllowedAppsVpn = new HashSet<>(bypass);
        }
    }

    /**
     * Colon-separated list in OpenVPN's option syntax; dataCiphersWith appends the configured
     * cipher to it when missing.
     */
    private static final String DEFAULT_DATA_CIPHERS = "AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305";

    /**
     * Adds {@code data-ciphers}, {@code data-ciphers-fallback} and, for legacy ciphers,
     * {@code providers} options for the profile's configured cipher, unless the custom
     * options already set them.
     */
    static void addCipherFallback(VpnProfile profile) {
        // A null, blank or "none" (any case) cipher adds no options.
        String legacy = profile.mCipher == null ? "" : profile.mCipher.trim();
        if (legacy.isEmpty() || legacy.equalsIgnoreCase("none")) {
            return;
        }

        // Example: cipher "BF-CBC" with no custom options appends "data-ciphers
        // AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305:BF-CBC", "data-ciphers-fallback BF-CBC" and
        // "providers legacy default", one per line.
        String existing = profile.mCustomConfigOptions != null ? profile.mCustomConfigOptions : "";
        StringBuilder extra = new StringBuilder();

        // Either data-ciphers or ncp-ciphers in the custom options stops a second list from being
        // added.
        if (!hasOption(existing, "data-ciphers") && !hasOption(existing, "ncp-ciphers")) {
            extra.append("data-ciphers ").append(dataCiphersWith(legacy)).append('\n');
        }
        if (!hasOption(existing, "data-ciphers-fallback")) {
            extra.append("data-ciphers-fallback ").append(legacy).append('\n');
        }
        if (isLegacyCipher(legacy) && !hasOption(existing, "providers")) {
            // Legacy ciphers need OpenSSL's legacy provider.
            extra.append("providers legacy default\n");
        }

        if (extra.length() == 0) {
            return;
        }
        // Makes the appended options start on their own line.
        if (!existing.isEmpty() && !existing.endsWith("\n")) {
            existing += "\n";
        }
        // Both fields are written only when something was appended; otherwise the profile is left
        // as parsed.
        profile.mCustomConfigOptions = existing + extra;
        profile.mUseCustomConfig = true;
    }

    /** Whether the configuration already sets the given OpenVPN option. */
    private static boolean hasOption(String config, String option) {
        // (?m) makes ^ match at each line start and leading whitespace is allowed; the name must
        // be followed by whitespace or line end, so "data-ciphers" does not match
        // "data-ciphers-fallback". Pattern.quote escapes the name's characters.
        return Pattern
                .compile("(?m)^\\s*" + Pattern.quote(option) + "(\\s|$)")
                .matcher(config)
                .find();
    }

    /** The default negotiable list, with the given cipher appended if it is not already in it. */
    private static String dataCiphersWith(String legacy) {
        // Comparison ignores case: "aes-128-gcm" returns the list unchanged, while "AES-256-CBC"
        // gives "AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305:AES-256-CBC".
        for (String cipher : DEFAULT_DATA_CIPHERS.split(":")) {
            if (cipher.equalsIgnoreCase(legacy)) {
                return DEFAULT_DATA_CIPHERS;
            }
        }
        return DEFAULT_DATA_CIPHERS + ":" + legacy;
    }

    /** Whether the cipher belongs to one of the legacy cipher families. */
    private static boolean isLegacyCipher(String cipher) {
        // Locale.ROOT keeps uppercasing independent of the device locale. Prefixes are matched, so
        // "BF-CBC" and "DES-EDE3-CBC" count as legacy and "AES-256-CBC" does not.
        String upper = cipher.toUpperCase(Locale.ROOT);
        return upper.startsWith("BF-") || upper.startsWith("CAST")
                || upper.startsWith("DES")
                || upper.startsWith("RC2") || upper.startsWith("SEED")
                || upper.startsWith("IDEA");
    }
}
