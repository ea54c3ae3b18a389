/*
 * Plain holder for one runtime profile, which AppConfig.init copies into its fields. Every value
 * is nullable and defaults to null.
 */
package app.profile

class RuntimeProfile(var name: String? = null, var portalHost: String? = null, var xmppHost: String? = null,
                     var xmppDomain: String? = null, var conferenceHost: String? = null, var groupHost: String? = null, var serviceName: String? = null, var turnServer: String? = null,
                     var bugReportEmail: String? = null,
                     var reportHost: String? = null,
                     var spkis: ArrayList<String>? = null) {

    /**
     * Each string value is wrapped in single quotes and spkis uses the list's own form, so name
     * "A" with spkis null prints as RuntimeProfile{name='A', ..., spkis=null}, with unset strings
     * shown as 'null'.
     */
    override fun toString(): String {
        return "RuntimeProfile{" +
                "name='" + name + '\''.toString() +
                ", portalHost='" + portalHost + '\''.toString() +
                ", xmppHost='" + xmppHost + '\''.toString() +
                ", xmppDomain='" + xmppDomain + '\''.toString() +
                ", conferenceHost='" + conferenceHost + '\''.toString() +
                ", groupHost='" + groupHost + '\''.toString() +
                ", serviceName='" + serviceName + '\''.toString() +
                ", turnServer='" + turnServer + '\''.toString() +
                ", bugReportEmail='" + bugReportEmail + '\''.toString() +
                ", reportHost='" + reportHost + '\''.toString() +
                ", spkis=" + spkis +
                '}'.toString()
    }
}
