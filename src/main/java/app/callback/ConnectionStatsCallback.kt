/*
 * One class serves three roles, chosen by how it is constructed. As a Function1, kind selects
 * either the course-loaded handler or the sign-in handler. As an RTCStatsCollectorCallback, it
 * turns a WebRTC stats report into a good, fair or poor label. The untyped target and extra fields
 * are cast to suit each role: MainActivity with a String course id, MainActivity with an EditText,
 * or PeerSession with an ActionCallback. A mismatched pairing fails with ClassCastException at the
 * cast.
 */
package app.callback

import android.content.Context
import android.widget.EditText
import com.thinkelution.mugamstudy.MainActivity
import org.json.JSONObject
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

class ConnectionStatsCallback(
    val target: Any?,
    val extra: Any?,
    val kind: Int
) : RTCStatsCollectorCallback, Function1<Any?, Any?> {

    /**
     * kind 1 routes to onCourseLoaded, which accepts null. Any other value routes to onSignedIn,
     * which requires a non-null profile.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            1 -> onCourseLoaded(p1 as JSONObject?)
            else -> onSignedIn(p1 as JSONObject)
        }
        // Unit is returned only to satisfy the Function1<Any?, Any?> return type.
        return Unit
    }

    internal fun onCourseLoaded(course: JSONObject?) {
            val activity = target as MainActivity
            val key = extra as String
            // A response is dropped if the user has left the menu state or switched to another
            // course since the request was made.
            if (!activity.inMenu || activity.courseId != key) return
            // A null course replaces the screen with an unavailable message and a button back to
            // the course list.
            if (course == null) {
                activity.buildScaffold()
                activity.addText("The lesson is unavailable right now.", 24, false)
                MainActivity.addButton(activity, "← Courses", "courses", false, false, ActionTask(activity, 23), 60)
                return
            }
            activity.course = course
            // The step count is saved under prefKey("total"). getJSONArray throws if the course
            // has no steps array.
            activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putInt(activity.prefKey("total"), course.getJSONArray("steps").length())
                .apply()
            // Caption cues are requested only once.
            if (activity.captionCues == null && !activity.captionsRequested) {
                // The flag is set before the request goes out, so a second course load while cues
                // are still pending does not request them again.
                activity.captionsRequested = true
                activity.getJson(activity.resolveUrl("caption-cues.json"), ActionCallback(activity, 9))
            }
            activity.showTutorPicker()
    }

    private fun onSignedIn(profile: JSONObject) {
            val activity = target as MainActivity
            val editor = extra as EditText
            val user = profile.getJSONObject("user")
            // For any role other than student, only a toast is shown: no token is stored and the
            // editor keeps its text.
            if (user.getString("role") != "student") {
                activity.showToast("Please sign in with a student account.")
                return
            }
            activity.authToken = profile.getString("token")
            activity.userName = user.getString("name")
            editor.setText("")
            activity.showDashboard()
    }

    override fun onStatsDelivered(report: RTCStatsReport) {
                val peer = target as PeerSession
                val callback = extra as ActionCallback
                val stats = report.statsMap
                var rttSeconds: Double? = null
                var lostNow = 0L
                var receivedNow = 0L
                // RTT comes from candidate pairs that are nominated or succeeded. If several
                // match, the last one iterated wins. Packet counts are summed across all
                // inbound-rtp streams.
                for (stat in stats.values) {
                    val fields = stat.members
                    when (stat.type) {
                        "candidate-pair" -> if (fields["nominated"] == true || fields["state"] == "succeeded") {
                            (fields["currentRoundTripTime"] as? Number)?.let { rttSeconds = it.toDouble() }
                        }
                        "inbound-rtp" -> {
                            lostNow += (fields["packetsLost"] as? Number)?.toLong() ?: 0L
                            receivedNow += (fields["packetsReceived"] as? Number)?.toLong() ?: 0L
                        }
                    }
                }
                // Only the change since the previous report counts towards the loss ratio.
                val lostDelta = maxOf(0L, lostNow - peer.lastPacketsLost)
                // The stored totals are cumulative. If a new total falls below the previous one,
                // maxOf keeps the delta at 0 rather than negative.
                val receivedDelta = maxOf(0L, receivedNow - peer.lastPacketsReceived)
                peer.lastPacketsLost = lostNow
                peer.lastPacketsReceived = receivedNow
                val total = receivedDelta + lostDelta
                // For example, 3 lost and 97 received since the last report gives 3 / 100 = 0.03.
                // With no new packets, loss is 0.0.
                val loss = if (total > 0) lostDelta.toDouble() / total else 0.0
                val rtt = rttSeconds
                // RTT is in seconds. For example, rtt 0.1 with loss 0.03 fails "good" on loss but
                // passes "fair". A report with no matching pair is "fair" whatever the loss.
                val quality = when {
                    rtt == null -> "fair"
                    rtt < 0.15 && loss < 0.02 -> "good"
                    rtt < 0.4 && loss < 0.08 -> "fair"
                    else -> "poor"
                }
                callback.invoke(quality)
    }
}
