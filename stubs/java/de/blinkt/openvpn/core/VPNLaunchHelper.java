// Stand-in for the OpenVPN engine's launcher: starts the service that runs the profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        // The profile is ignored here; the engine's launcher names it in the intent.
        Intent intent = new Intent(context, OpenVPNService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
