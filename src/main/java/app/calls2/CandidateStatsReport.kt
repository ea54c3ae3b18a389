/*
 * Builds a plain-text report of WebRTC candidate pairs kept in candidatePairs. buildReport walks
 * the map in insertion order. For each entry it writes the entry's label, then each candidate as
 * describeCandidate renders it from its stats members, then the entry's byte counts. Callers fill
 * the map before asking for the report.
 */
package app.calls2

import androidx.compose.runtime.internal.StabilityInferred
import app.ui.datetime.ConversationSettings
import app.ui.datetime.RelativeDateFormatter
import org.webrtc.RTCStats

@StabilityInferred(parameters = 0)
class CandidateStatsReport(systemService: ConversationSettings, timeService: RelativeDateFormatter) {

    val systemService: ConversationSettings
    val timeService: RelativeDateFormatter
    /**
     * Key is (local, remote) candidate stats; value is (label, bytes sent, bytes received).
     */
    val candidatePairs: LinkedHashMap<Pair<RTCStats, RTCStats>, Triple<String, Long, Long>>

    init {
        candidatePairs = LinkedHashMap()
        this.systemService = systemService
        this.timeService = timeService
    }

    fun buildReport() : String {

        val builder = StringBuilder()

        // An empty map yields an empty string; every entry ends with five newlines.
        candidatePairs.forEach { pair ->

            val remote = pair.key.second
            val local = pair.key.first

            builder.append(pair.value.first)
            builder.append(" -> New Candidates")
            builder.append("\nLocal:")
            builder.append(describeCandidate(local))
            builder.append("\nRemote:")
            builder.append(describeCandidate(remote))

            builder.append("\nBytes Sent:")
            builder.append(pair.value.second)
            builder.append("\nBytes Received:")
            builder.append(pair.value.third)

            builder.append("\n\n\n\n\n")
        }

        return builder.toString()
    }

    companion object {
        @JvmStatic
        fun describeCandidate(stats: RTCStats) : String {
            // isRemote and port are cast to non-null types, so a stats object missing either makes
            // this throw; absent string members print as null. With relayProtocol tls and protocol
            // udp the transport part reads udp/tls.
            val side = if (stats.members["isRemote"] as Boolean) "Remote" else "Local"
            val type = stats.members["candidateType"] as String?
            val addr = stats.members["ip"] as String?
            val port = stats.members["port"] as Int
            val proto = stats.members["protocol"] as String?
            val relay = stats.members["relayProtocol"] as String?
            val network = stats.members["networkType"] as String?

            return String.format("%s %s %s:%s %s %s", side, type, addr, port, if (relay != null) "${proto}/${relay}" else proto, (network ?: ""))
        }
    }
}
