package app.util3;

import android.util.LruCache;

/**
 * JID string helpers; only the first '@' and '/' are searched, and nothing is validated.
 */
public final class JidUtils {
    public static final LruCache<String, String> cache = new LruCache<>(100);

    static {
        new LruCache<>(100);
    }

    /**
     * True for a JID that is no chat partner: none, or one without a local part (a server or
     * service address).
     */
    public boolean isExcludedJid(String jid) {
        return jid == null || getLocalPart(jid).isEmpty();
    }

    /**
     * True for a group chat or broadcast channel JID: the bare id that the app stores (no local
     * part), or one on the group host, which the runtime profile always builds as "conference."
     * plus the XMPP host.
     */
    public boolean isGroupOrBroadcast(String jid) {
        String domain = getDomainPart(jid);
        return domain != null && (getLocalPart(jid).isEmpty() || domain.startsWith("conference."));
    }

    public static String buildJid(final String localpart, final String domainpart) {
        if (domainpart == null) throw new IllegalArgumentException("domainpart must not be null");
        // A null or empty localpart yields the bare domain with no '@': (null, "host") gives
        // "host".
        int localLen = localpart != null ? localpart.length() : 0;
        // calculate capacity as length of both components and two delimiters
        int bufferSize = 0 + domainpart.length() + localLen + 2;
        StringBuilder buffer = new StringBuilder(bufferSize);
        if (localLen > 0) {
            buffer.append(localpart).append('@');
        }
        buffer.append(domainpart);
        return buffer.toString();
    }

    public static String joinWithTab(String first, String second) {
        // Null arguments become the text "null": ("a", null) gives "a\tnull".
        return first + "\t" + second;
    }

    public static String stripResource(String jid) {
        // Throws NullPointerException on null, unlike the getters below.
        int slashIndex = jid.indexOf('/');
        if (slashIndex < 0) {
            return jid;
        }
        // A JID starting with '/' has only a resource, so the bare part is empty.
        if (slashIndex == 0) {
            return "";
        }
        return jid.substring(0, slashIndex);
    }

    /**
     * Returns the domainpart of a JID given as a String.
     *
     * @param jid the JID.
     * @return the domainpart of the JID.
     */
    public static String getDomainPart(String jid) {
        if (jid == null) {
            return null;
        }
        String domainpart;
        // With no '@', atIndex is -1 and atIndex + 1 is 0: "u@host/r" gives "host", "host/r" gives
        // "host".
        int atIndex = jid.indexOf('@');
        // See if a resource is present.
        int slashIndex = jid.indexOf('/');
        // Resource present
        if (slashIndex > 0) {
            // Resource follows the @
            if (slashIndex > atIndex) {
                domainpart = jid.substring(atIndex + 1, slashIndex);
            } else {
                // The '@' lies inside the resource here: "host/a@b" gives "host".
                domainpart = jid.substring(0, slashIndex);
            }
        }
        // No resource
        else {
            // Return everything after the @.
            domainpart = jid.substring(atIndex + 1);
        }

        return domainpart;
    }

    /**
     * Returns the node identifier part of a JID String, which is the local part
     * that appears before the @ symbol, or an empty string if there is no local part.
     *
     * @param jid the JID.
     * @return the node identifier part of the JID.
     */
    public static String getLocalPart(String jid) {
        String localpart;
        if (jid == null) {
            return null;
        }
        int atIndex = jid.indexOf('@');
        // A missing or leading '@' means no localpart: "@host" gives "".
        if (atIndex <= 0) {
            return "";
        } else {
            localpart = jid.substring(0, atIndex);
        }

        int slashIndex = jid.indexOf('/');
        if (slashIndex >= 0) {
            // Make sure that @ is located before / separator. If not,
            // no local part
            if (slashIndex < atIndex) {
                return "";
            }
        }

        return localpart;
    }

    /**
     * Returns the resource identifier portion of a JID String, which is
     * the portion that follows the '/' character, or an empty string if there
     * is no resource identifier.
     *
     * @param jid the JID.
     * @return the resource of the JID.
     */
    public static String getResourcePart(String jid) {
        if (jid == null) {
            return null;
        }
        String resource;
        // Only the first '/' splits, so "u@h/a/b" gives "a/b"; a trailing '/' gives "".
        int slashIndex = jid.indexOf('/');
        // If no '/', then there is no resource identifier.
        if (slashIndex + 1 > jid.length() || slashIndex < 0) {
            resource = "";
        } else {
            // Otherwise, return whatever follows the slash.
            resource = jid.substring(slashIndex + 1);
        }

        return resource;
    }
}
