// Stand-in for the OpenVPN engine's log entry.
package de.blinkt.openvpn.core;

import android.content.Context;

public class LogItem {
    private final long logtime;
    private final VpnStatus.LogLevel level;
    private final String message;

    LogItem(long logtime, VpnStatus.LogLevel level, String message) {
        this.logtime = logtime;
        this.level = level;
        this.message = message;
    }

    public long getLogtime() {
        return logtime;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return level;
    }

    /**
     * Ignores the context, whereas the engine's LogItem may build its text from string resources.
     */
    public String getString(Context context) {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
