// Stand-in for the OpenVPN engine's profile: what a parsed configuration and the app's options
// set, and the check before a start.
package de.blinkt.openvpn;

import android.content.Context;

import java.util.HashSet;

public class VpnProfile {
    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_USERPASS_CERTIFICATES = 1;
    /** A certificate taken from the Android keystore under {@link #mAlias}. */
    public static final int TYPE_KEYSTORE = 2;
    public static final int TYPE_USERPASS = 3;

    public String mName;
    public String mProfileCreator;
    public String mUsername;
    public String mPassword;
    public String mKeyPassword;
    public int mAuthenticationType = TYPE_KEYSTORE;
    public String mAlias;
    /** The client certificate and its key: inline text, or a file's name. */
    public String mClientCert;
    public String mClientKey;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public String mCipher;
    public String mCustomConfigOptions;
    public boolean mUseCustomConfig;
    /** When the session ends, in milliseconds since the epoch; zero or less for never. */
    public long mExpireAt;

    /** The string resource of the profile's first fault, or {@code R.string.no_error_found}. */
    public int checkProfile(Context context) {
        // Only a keystore profile without an alias fails here, whereas the engine's checkProfile
        // checks many more settings.
        if (mAuthenticationType == TYPE_KEYSTORE && mAlias == null) {
            return R.string.no_keystore_cert_selected;
        }
        return R.string.no_error_found;
    }
}
