// Stand-in for the OpenVPN engine's VPN service. The OpenVPN process and the VPN device can't run
// here: a started session only reports that it has its configuration and never reaches a server;
// later states come through VpnStatus from whoever plays the process. A stop ends the session as
// a SIGTERM to the process would.
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService implements VpnStatus.ByteCountListener {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private static final String CHANNEL = "openvpn_session";
    private static final int NOTIFICATION_ID = 1;

    private static volatile boolean showByteCountInNotification;
    private static volatile boolean stopOnTaskRemoved;
    private static OpenVPNService running;

    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable expire = this::endSession;
    private VpnProfile profile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static void setShowByteCountInNotification(boolean show) {
        showByteCountInNotification = show;
    }

    public static void setStopOnTaskRemoved(boolean stop) {
        stopOnTaskRemoved = stop;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /** Starts a session for the profile that ProfileManager holds for the next start. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile started = ProfileManager.getTemporaryProfile();
        if (started == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        main.removeCallbacks(expire);
        synchronized (OpenVPNService.class) {
            profile = started;
            running = this;
        }
        ProfileManager.setConnectedVpnProfile(started);
        startForeground(NOTIFICATION_ID, notification(started, null));
        VpnStatus.addByteCountListener(this);
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "Generating the configuration", 0, ConnectionStatus.LEVEL_START);
        if (started.mExpireAt > 0) {
            // The session ends when the profile expires.
            main.postDelayed(expire, Math.max(0, started.mExpireAt - System.currentTimeMillis()));
        }
        return START_NOT_STICKY;
    }

    /** Ends the running session; false when none runs. */
    public boolean stopVPN(boolean replaceConnection) throws RemoteException {
        return endSession();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (stopOnTaskRemoved) {
            endSession();
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        VpnProfile current = profile;
        if (showByteCountInNotification && current != null) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The text here is raw byte totals, whereas the engine's service shows human-readable
            // totals with per-second rates, built from a string resource.
            manager.notify(NOTIFICATION_ID, notification(current, "In: " + in + " B, out: " + out + " B"));
        }
    }

    /** The force stop: ends the session of the running service, if any. */
    static void endRunningSession() {
        OpenVPNService service;
        synchronized (OpenVPNService.class) {
            service = running;
        }
        if (service != null) {
            service.endSession();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean endSession() {
        synchronized (OpenVPNService.class) {
            if (profile == null) {
                return false;
            }
            profile = null;
            running = null;
        }
        main.removeCallbacks(expire);
        VpnStatus.removeByteCountListener(this);
        VpnStatus.updateStateString("EXITING", "Process exited on SIGTERM", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.updateStateString("NOPROCESS", "No process running", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        stopForeground(true);
        stopSelf();
        return true;
    }

    @SuppressWarnings("deprecation")
    private Notification notification(VpnProfile session, String traffic) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(session.mName)
                .setContentText(traffic)
                .setOngoing(true)
                .build();
    }
}
