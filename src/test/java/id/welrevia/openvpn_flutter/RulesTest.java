/*
 * Checks the codes connect refuses with, the custom options it hands the engine, and how stages
 * and errors follow the states the process reports. refusal asserts that a connect got no value
 * and returns its error code.
 */
package id.welrevia.openvpn_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.List;

/** The rules the jobs rest on: connect's refusals, the profile it builds, and the session's course. */
public class RulesTest extends DartSide {
    /**
     * Has a ca but no cert or key, so authentication must come from auth-user-pass, a username, or
     * cert_is_required false.
     */
    private static final String NO_CERT = "client\nremote vpn.example.test 1194\n<ca>\nCA\n</ca>\n";

    private String refusal(Object... arguments) {
        Reply reply = call("connect", args(arguments));
        assertNull(reply.value);
        return reply.code;
    }

    @Test
    public void connectRefusesWhatItCannotStart() {
        // A blank config, an unclosed ca block and a stray closing tag are each refused as
        // invalid_config.
        assertEquals("invalid_config", refusal("config", " \n"));
        assertEquals("invalid_config", refusal("config", "client\n<ca>\nCA\n"));
        assertEquals("invalid_config", refusal("config", "client\n</ca>\n"));
        Reply noCredentials = call("connect", args("config", NO_CERT));
        assertEquals("invalid_config", noCredentials.code);
        assertTrue(noCredentials.message.startsWith("The configuration has no client certificate"));
        assertEquals("invalid_argument", refusal("config", CONFIG,
                "allowed_packages", List.of("com.mail"), "bypass_packages", List.of("com.bank")));
        assertEquals("invalid_argument", refusal("config", CONFIG, "expire_at", System.currentTimeMillis() - 1));
        activity.getFlutterEngine().detachFromActivity();
        assertEquals("permission_required", refusal("config", CONFIG));
        // The engine is still detached here, yet the refusal is about libraries, so the library
        // check comes before the permission check.
        assertTrue(new File(libs.getRoot(), "libovpnexec.so").delete());
        assertEquals("native_libraries_not_extracted", refusal("config", CONFIG));
    }

    @Test
    public void authenticationFollowsTheCertificateFlagThenTheUsername() {
        ShadowVpnService.setPrepareResult(null);
        // cert_is_required true refuses a cert-less config even with a username, and an empty
        // username counts as none.
        assertEquals("invalid_config", refusal("config", NO_CERT, "cert_is_required", true, "username", "ana"));
        assertEquals("invalid_config", refusal("config", NO_CERT, "username", ""));
        // cert_is_required false, a username, or an auth-user-pass line each make a cert-less
        // config user and password authenticated.
        assertEquals(true, call("connect", args("config", NO_CERT, "cert_is_required", false)).value);
        assertEquals(VpnProfile.TYPE_USERPASS, ProfileManager.getTemporaryProfile().mAuthenticationType);
        assertEquals(true, call("connect", args("config", NO_CERT, "username", "ana")).value);
        assertEquals(VpnProfile.TYPE_USERPASS, ProfileManager.getTemporaryProfile().mAuthenticationType);
        assertEquals(true, call("connect", args("config", NO_CERT + "auth-user-pass\n")).value);
    }

    @Test
    public void cipherFallbackAddsOnlyWhatTheConfigLacks() {
        ShadowVpnService.setPrepareResult(null);
        call("connect", args("config", CONFIG));
        // The cipher line is removed. Since the config has no cipher list, data-ciphers gets three
        // ciphers plus BF-CBC, followed by the fallback and a providers line; cert and key don't
        // appear.
        assertEquals("client\ndev tun\nremote vpn.example.test 1194\n<ca>\nCA\n</ca>\n"
                        + "data-ciphers AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305:BF-CBC\n"
                        + "data-ciphers-fallback BF-CBC\nproviders legacy default\n",
                ProfileManager.getTemporaryProfile().mCustomConfigOptions);
        // An existing ncp-ciphers or providers line is kept and not repeated; only the fallback is
        // appended.
        call("connect", args("config", "ncp-ciphers AES-256-GCM:BF-CBC\nproviders legacy\n" + CONFIG));
        String kept = ProfileManager.getTemporaryProfile().mCustomConfigOptions;
        assertTrue(kept.startsWith("ncp-ciphers AES-256-GCM:BF-CBC\nproviders legacy\n"));
        assertTrue(kept.endsWith("</ca>\ndata-ciphers-fallback BF-CBC\n"));
        // Without BF-CBC, no providers line is added, and the fallback keeps the config's
        // lowercase spelling.
        call("connect", args("config", CONFIG.replace("BF-CBC", "aes-256-gcm")));
        assertTrue(ProfileManager.getTemporaryProfile().mCustomConfigOptions.endsWith("</ca>\n"
                + "data-ciphers AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305\ndata-ciphers-fallback aes-256-gcm\n"));
    }

    @Test
    public void aStaleExitIsHeldBackAndAnUnexpectedOneIsAnError() {
        ShadowVpnService.setPrepareResult(null);
        call("connect", args("config", CONFIG));
        List<Object> stages = listen(STAGE);
        // EXITING and NOPROCESS before any start state are held back as stale, so the stage stays
        // disconnected.
        report("EXITING", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        report("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        report("CONNECTING", "", ConnectionStatus.LEVEL_START);
        assertEquals(List.of("disconnected", "connecting"), stages);
        // After CONNECTING, a NOPROCESS is unexpected: the stage goes to error and then
        // disconnected.
        report("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals(List.of("disconnected", "connecting", "error", "disconnected"), stages);
        assertEquals("The OpenVPN process stopped unexpectedly", call("last_error", null).value);
    }

    @Test
    public void anUnansweredStopIsRetriedThenForced() {
        OpenVPNService service = startSession();
        // Unbound, the service never answers the stop; at 9 s the stage is still disconnecting,
        // and by 11 s the stop has been forced and the service has stopped itself.
        call("disconnect", null);
        idle(9_000);
        assertEquals("disconnecting", call("stage", null).value);
        idle(2_000);
        assertEquals("disconnected", call("stage", null).value);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
