/*
 * Checks that logs returns the cached entries written before launch followed by new ones, while
 * the log stream carries only entries logged after listening. The assertions show each cached
 * level coming back lowercased.
 */
package id.welrevia.openvpn_flutter;

import static org.junit.Assert.assertEquals;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** The log job, in a process of its own: the controller loads the engine's log cache once. */
public class LogsTest extends DartSide {
    @Override
    void beforeLaunch() throws IOException {
        // An earlier run of the engine left an entry in its log cache.
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(new File(app.getCacheDir(), "vpnlog.cache")))) {
            // The record is a long time, then the level and the message as modified UTF-8 strings,
            // in that order.
            out.writeLong(1_000L);
            out.writeUTF("WARNING");
            out.writeUTF("left by an earlier run");
        }
    }

    @Test
    public void logsHoldEveryEntryAndTheStreamOnlyNewOnes() {
        List<Object> stream = listen(LOG);
        VpnStatus.logMessage(VpnStatus.LogLevel.ERROR, "TLS handshake failed");
        idle(0);
        List<?> logs = (List<?>) call("logs", null).value;
        assertEquals(2, logs.size());
        assertEquals("left by an earlier run", ((Map<?, ?>) logs.get(0)).get("message"));
        assertEquals("warning", ((Map<?, ?>) logs.get(0)).get("level"));
        // The stream holds just the new entry, equal to the second entry of logs.
        assertEquals(List.of(logs.get(1)), stream);
        assertEquals("error", ((Map<?, ?>) stream.get(0)).get("level"));
        assertEquals("TLS handshake failed", ((Map<?, ?>) stream.get(0)).get("message"));
    }
}
