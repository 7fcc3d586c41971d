// Stand-in for the OpenVPN engine's process thread. The OpenVPN process can't run here: the
// session lives in OpenVPNService, and the force stop ends it there.
package de.blinkt.openvpn.core;

public class OpenVPNThread {
    public static void stop() {
        OpenVPNService.endRunningSession();
    }
}
