package app.chat;

import app.profile.AppConfig;

/**
 * Holds the parts of the current user's JID.
 */
public final class JidHolder {
    public static final JidHolder instance = new JidHolder();

    // current user
    public String jidUser = "";

    /**
     * Null or empty means no resource, and getDisplayName then falls back to jidUser.
     */
    public String jidResource = null;

    public static String getFullJid() {
        // Joins the user and the configured host with '@'. The resource is never included.
        return JidHolder.instance.jidUser + "@" + AppConfig.getXmppHost();
    }

    /** The current user's bare JID, as getFullJid gives it. */
    public static String getMyJid() {
        return getFullJid();
    }

    public static String getDisplayName() {
        String name =
                JidHolder.instance.jidResource == null ||
                        JidHolder.instance.jidResource.isEmpty()
                        ? JidHolder.instance.jidUser
                        : JidHolder.instance.jidResource;
        return name;
    }
}
