/*
 * Bundles a check's phone IP, per-host results, mDNS flag and optional relay status.
 */
package local.khang.punchlink

data class CheckResult(
    val phoneIp: String?,
    val hosts: List<HostResult>,
    val mdnsFound: Boolean,
    val relay: Boolean?,
)
