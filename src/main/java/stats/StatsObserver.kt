package stats

import app.calls2.CandidateStatsReport
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import java.math.BigInteger

/**
 * Receives the stats of the call's connection and keeps, for each candidate pair that ICE has
 * nominated, its local and remote candidate with the bytes sent and received on it.
 */
class StatsObserver(private val candidateStatsReport: CandidateStatsReport) : RTCStatsCollectorCallback {

    /** The pairs found so far, in the report that the call's statistics screen shows. */
    val reports: LinkedHashMap<Pair<RTCStats, RTCStats>, Triple<String, Long, Long>>
        get() = candidateStatsReport.candidatePairs

    override fun onStatsDelivered(report: RTCStatsReport) {
        val stats = report.statsMap
        for (pair in stats.values) {
            if (pair.type != "candidate-pair" || pair.members["nominated"] != true) continue
            val local = stats[pair.members["localCandidateId"]] ?: continue
            val remote = stats[pair.members["remoteCandidateId"]] ?: continue
            synchronized(reports) {
                // Each delivery brings new stats objects: the entry of the same pair is replaced.
                reports.keys.removeAll { it.first.id == local.id && it.second.id == remote.id }
                reports[Pair(local, remote)] = Triple(pair.id, count(pair.members["bytesSent"]), count(pair.members["bytesReceived"]))
            }
        }
    }

    private fun count(value: Any?): Long = when (value) {
        is BigInteger -> value.toLong()
        is Number -> value.toLong()
        else -> 0L
    }
}
