// Stand-in for the OpenVPN engine's profile store: the profile the next start uses, and the one
// that is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static VpnProfile temporaryProfile;
    private static VpnProfile connectedProfile;

    /**
     * Ignores the context and keeps the profile only in memory; the engine's ProfileManager also
     * saves it to storage.
     */
    public static synchronized void setTemporaryProfile(Context context, VpnProfile profile) {
        temporaryProfile = profile;
    }

    public static synchronized VpnProfile getTemporaryProfile() {
        return temporaryProfile;
    }

    static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
