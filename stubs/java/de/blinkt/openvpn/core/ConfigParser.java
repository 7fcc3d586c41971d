// Stand-in for the OpenVPN engine's configuration parser: reads OpenVPN configuration text and
// turns it into a VpnProfile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {
    /** One directive: its name, its arguments, and its text as the configuration wrote it. */
    private static final class Option {
        final String name;
        final List<String> args;
        final boolean inline;
        final String text;

        Option(String name, List<String> args, boolean inline, String text) {
            this.name = name;
            this.args = args;
            this.inline = inline;
            this.text = text;
        }

        String arg() {
            return args.isEmpty() ? null : args.get(0);
        }
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final List<Option> options = new ArrayList<>();

    /**
     * Reads one directive a line; lines starting with # or ; are skipped, and an inline block
     * {@code <name>...</name>} is the content of the directive {@code name}.
     */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (trimmed.startsWith("</")) {
                throw new ConfigParseError("Closing tag " + trimmed + " without an opening tag");
            }
            if (trimmed.startsWith("<") && trimmed.endsWith(">")) {
                String name = trimmed.substring(1, trimmed.length() - 1);
                String end = "</" + name + ">";
                StringBuilder content = new StringBuilder();
                String inner;
                while ((inner = in.readLine()) != null && !inner.trim().equals(end)) {
                    content.append(inner).append('\n');
                }
                if (inner == null) {
                    throw new ConfigParseError("Inline block " + trimmed + " is not closed");
                }
                List<String> args = new ArrayList<>();
                args.add(content.toString());
                options.add(new Option(name, args, true, trimmed + "\n" + content + end));
                continue;
            }
            List<String> words = split(trimmed);
            options.add(new Option(words.get(0), words.subList(1, words.size()), false, trimmed));
        }
    }

    /** Splits a directive line at whitespace; a quoted argument stays whole. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /**
     * The profile for the parsed configuration. The authentication type follows what the
     * configuration holds: a client certificate with its key, auth-user-pass, both or neither.
     */
    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        boolean userPass = false;
        StringBuilder custom = new StringBuilder();
        for (Option option : options) {
            switch (option.name) {
                case "cipher":
                    profile.mCipher = option.arg();
                    break;
                case "cert":
                    // Inline content is kept here as it stands, whereas the engine's parser
                    // prefixes it with its inline marker.
                    profile.mClientCert = option.arg();
                    break;
                case "key":
                    profile.mClientKey = option.arg();
                    break;
                case "auth-user-pass":
                    userPass = true;
                    if (option.inline) {
                        String[] credentials = option.arg().split("\n");
                        profile.mUsername = credentials[0];
                        profile.mPassword = credentials.length > 1 ? credentials[1] : null;
                    }
                    break;
                default:
                    // Every other directive, remote and ca included, is kept here as raw custom
                    // option text; the engine's parser maps known directives onto profile fields
                    // and keeps only the rest as custom options.
                    custom.append(option.text).append('\n');
                    break;
            }
        }
        boolean certificate = profile.mClientCert != null && profile.mClientKey != null;
        if (certificate) {
            profile.mAuthenticationType = userPass ? VpnProfile.TYPE_USERPASS_CERTIFICATES : VpnProfile.TYPE_CERTIFICATES;
        } else {
            profile.mAuthenticationType = userPass ? VpnProfile.TYPE_USERPASS : VpnProfile.TYPE_KEYSTORE;
        }
        if (custom.length() > 0) {
            profile.mCustomConfigOptions = custom.toString();
            profile.mUseCustomConfig = true;
        }
        return profile;
    }
}
