// Stand-in for the OpenVPN engine's status hub: the engine's side reports states, byte totals and
// log lines here, and the listeners receive them. The log is kept in a buffer and, once
// initLogCache has named a folder, in a file there that the next run loads.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VpnStatus {
    private static final String TAG = "VpnStatus";
    static final String LOG_CACHE_FILE = "vpnlog.cache";

    private static final Set<StateListener> stateListeners = new CopyOnWriteArraySet<>();
    private static final Set<ByteCountListener> byteCountListeners = new CopyOnWriteArraySet<>();
    private static final Set<LogListener> logListeners = new CopyOnWriteArraySet<>();
    /**
     * Grows without bound here; the engine's buffer drops its oldest entries past a fixed maximum.
     */
    private static final List<LogItem> logbuffer = new ArrayList<>();
    private static File logCache;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn;
    private static long lastOut;

    public enum LogLevel {
        INFO, ERROR, WARNING, VERBOSE, DEBUG
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    /**
     * Unlike the engine's VpnStatus, a new listener is not told the current state when it is
     * added; it hears only later updates.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * The engine's version hands a new listener the last byte totals at once; this stub does not.
     */
    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    /** False after a not-connected or auth-failed state, true after any other. */
    public static synchronized boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static void updateStateString(String state, String message, int resid, ConnectionStatus level) {
        synchronized (VpnStatus.class) {
            lastLevel = level;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resid, level, null);
        }
    }

    /** Reports the session's byte totals; listeners also get the difference since the last report. */
    public static void updateByteCount(long in, long out) {
        long diffIn;
        long diffOut;
        synchronized (VpnStatus.class) {
            diffIn = in - lastIn;
            diffOut = out - lastOut;
            lastIn = in;
            lastOut = out;
        }
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static void logMessage(LogLevel level, String message) {
        LogItem item = new LogItem(System.currentTimeMillis(), level, message);
        synchronized (VpnStatus.class) {
            logbuffer.add(item);
            if (logCache != null) {
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(logCache, true))) {
                    out.writeLong(item.getLogtime());
                    out.writeUTF(level.name());
                    out.writeUTF(message);
                } catch (IOException e) {
                    Log.w(TAG, "Could not write the log cache", e);
                }
            }
        }
        for (LogListener listener : logListeners) {
            listener.newLog(item);
        }
    }

    public static synchronized LogItem[] getlogbuffer() {
        return logbuffer.toArray(new LogItem[0]);
    }

    /** Keeps the log in {@code cacheDir} from now on, and loads what an earlier run left there first. */
    public static synchronized void initLogCache(File cacheDir) {
        logCache = new File(cacheDir, LOG_CACHE_FILE);
        if (!logCache.exists()) {
            return;
        }
        // Reads the cache here on the calling thread, where the engine hands this work to a
        // background thread.
        try (DataInputStream in = new DataInputStream(new FileInputStream(logCache))) {
            while (true) {
                long time;
                try {
                    time = in.readLong();
                } catch (EOFException e) {
                    break;
                }
                logbuffer.add(new LogItem(time, LogLevel.valueOf(in.readUTF()), in.readUTF()));
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Could not read the log cache", e);
        }
    }
}
