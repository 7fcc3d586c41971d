/*
 * Exercises each control method and event stream once through the launched app, and checks what
 * the Dart side receives or what the engine then holds. Sessions come from startSession or from a
 * connect with the prepare result nulled. States and byte counts are fed through VpnStatus as the
 * OpenVPN process would feed them, and the inherited disconnect ends every session. The strings
 * asserted, such as vpn_generate_config or expire_at, are names that the plugin and Dart must
 * share.
 */
package id.welrevia.openvpn_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import com.evtato.android.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** One short test for each job of the plugin, through the launched app. */
public class JobsTest extends DartSide {
    @Test
    public void launchShowsTheLaunchThemeWithThePluginAttached() {
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.drawable.launch_background, background.resourceId);
        // Because stage answers before any connect, the plugin's handler is attached to the engine
        // that the activity built.
        assertEquals("disconnected", call("stage", null).value);
    }

    @Test
    public void initializeSetsTheEngineFlagsAndKeepsAMissingOne() {
        assertEquals("disconnected", call("initialize",
                args("disconnect_on_task_removed", true, "show_traffic_in_notification", false)).value);
        // This call omits disconnect_on_task_removed, yet onTaskRemoved later ends the session, so
        // the earlier true was kept; show_traffic_in_notification flips to true.
        call("initialize", args("show_traffic_in_notification", true));
        OpenVPNService service = startSession();
        // The service hears these totals and, with traffic shown, reposts its notification with
        // them.
        VpnStatus.updateByteCount(2048, 1024);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("In: 2048 B, out: 1024 B", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.onTaskRemoved(null);
        idle(0);
        assertEquals("disconnected", call("stage", null).value);
    }

    @Test
    public void connectStartsTheEngineWithTheProfileUntilItExpires() {
        ShadowVpnService.setPrepareResult(null);
        // A minute ahead; idling 61 s passes it, so the service's expiry callback ends the
        // session, and that counts as no error.
        long expireAt = System.currentTimeMillis() + 60_000;
        Reply reply = call("connect", args("config", CONFIG, "name", "Office", "username", "ana",
                "password", "secret", "allowed_packages", List.of("com.mail"), "expire_at", expireAt));
        assertEquals(true, reply.value);
        startedService();
        VpnProfile profile = ProfileManager.getTemporaryProfile();
        assertEquals("Office", profile.mName);
        assertEquals("ana", profile.mUsername);
        assertEquals("secret", profile.mPassword);
        assertEquals(Set.of("com.mail"), profile.mAllowedAppsVpn);
        assertFalse(profile.mAllowedAppsVpnAreDisallowed);
        assertTrue(profile.mCustomConfigOptions.contains("data-ciphers-fallback BF-CBC\n"));
        // The stage stays at the service's first report, since nothing plays the process after it.
        assertEquals("vpn_generate_config", call("stage", null).value);
        idle(61_000);
        assertEquals("disconnected", call("stage", null).value);
        assertNull(call("last_error", null).value);
    }

    @Test
    public void connectAsksForThePermissionThroughTheActivity() {
        List<Object> stages = listen(STAGE);
        Reply granted = call("connect", args("config", CONFIG));
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // The connect reply is held until this dialog's result arrives.
        assertEquals(24, dialog.requestCode);
        // RESULT_OK, passed through the activity to the plugin, completes the held connect with
        // true and starts the service.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        idle(0);
        assertEquals(true, granted.value);
        assertNotNull(shadowOf(app).getNextStartedService());

        Reply denied = call("connect", args("config", CONFIG));
        dialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        assertEquals(false, denied.value);
        // Only one prepare appears. The granted connect left the stage at prepare, because its
        // started service is never created here, and no event is sent when the stage is unchanged.
        assertEquals(List.of("disconnected", "prepare", "denied", "disconnected"), stages);
    }

    @Test
    public void requestPermissionAnswersWithTheDialogOrAtOnce() {
        Reply asked = call("request_permission", null);
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(24, dialog.requestCode);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        // No idle is needed, because the reply is answered within receiveResult.
        assertEquals(true, asked.value);

        // Detached, the plugin has no activity to show the dialog from, so it answers false at
        // once; once prepare answers null, it answers true without a dialog.
        activity.getFlutterEngine().detachFromActivity();
        assertEquals(false, call("request_permission", null).value);
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call("request_permission", null).value);
    }

    @Test
    public void disconnectStopsTheBoundEngineService() {
        bind(startSession());
        List<Object> stages = listen(STAGE);
        call("disconnect", null);
        // After the current stage, disconnect reports disconnecting, and the bound service's stop
        // reports EXITING and NOPROCESS, which arrive as exiting and disconnected.
        assertEquals(List.of("vpn_generate_config", "disconnecting", "exiting", "disconnected"), stages);
    }

    @Test
    public void stageStreamSendsTheCurrentStageAndEachMappedChange() {
        startSession();
        List<Object> stages = listen(STAGE);
        // WAIT, AUTH and CONNECTED map to wait_connection, authenticating and connected; the
        // repeated CONNECTED adds no event.
        report("WAIT", "", ConnectionStatus.LEVEL_START);
        report("AUTH", "", ConnectionStatus.LEVEL_START);
        report("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        report("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(List.of("vpn_generate_config", "wait_connection", "authenticating", "connected"), stages);
        assertEquals("connected", call("stage", null).value);
    }

    @Test
    public void statusGivesTheConnectionTimeBytesAndSpeed() {
        startSession();
        report("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        // Speed is half the change between the last two counts: (5000 − 4000) / 2 = 500 in and
        // (1600 − 1000) / 2 = 300 out. The byte totals are the latest counts.
        VpnStatus.updateByteCount(4000, 1000);
        VpnStatus.updateByteCount(5000, 1600);
        idle(0);
        Map<?, ?> status = (Map<?, ?>) call("status", null).value;
        assertNotNull(status.get("connected_on"));
        assertEquals(5000L, status.get("byte_in"));
        assertEquals(1600L, status.get("byte_out"));
        assertEquals(500L, status.get("speed_in"));
        assertEquals(300L, status.get("speed_out"));
    }

    @Test
    public void lastErrorTellsOfAnAuthenticationFailure() {
        startSession();
        report("AUTH_FAILED", "bad password", ConnectionStatus.LEVEL_AUTH_FAILED);
        // The error is the AUTH_FAILED report's message after a fixed prefix.
        assertEquals("Authentication failed: bad password", call("last_error", null).value);
    }

    @Test
    public void openVpnSettingsStartsTheSettingsOrAnswersFalse() {
        assertEquals(true, call("open_vpn_settings", null).value);
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // With activity checks on, starting an activity that nothing resolves throws, and the
        // plugin answers false instead.
        shadowOf(app).checkActivities(true);
        assertEquals(false, call("open_vpn_settings", null).value);
    }

    @Test
    public void disposeIsAcknowledgedAndAnUnknownMethodIsNotImplemented() {
        Reply dispose = call("dispose", null);
        assertFalse(dispose.notImplemented);
        assertNull(dispose.code);
        assertEquals("disconnected", call("stage", null).value);
        assertTrue(call("reconnect", null).notImplemented);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void connectWhileGrantedCompletesAPendingRequest() {
        Reply pending = call("connect", args("config", CONFIG));
        // The static entry point completes the connect held on the dialog as granted, and the
        // service is started.
        OpenVPNFlutterPlugin.connectWhileGranted(true);
        idle(0);
        assertEquals(true, pending.value);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
    }
}
