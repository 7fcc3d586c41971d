// Stand-in for the OpenVPN engine's connection levels.
package de.blinkt.openvpn.core;

/**
 * Holds four levels, whereas the engine's enum has more, LEVEL_NONETWORK among them.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
