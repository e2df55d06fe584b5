/*
 * Exposes a read-only list of cut points that an implementation has gathered.
 */
package ai.grazie.code.features.common.cli.completion.splitting

interface CutPointCollector {
    val cutPoints: List<CutPoint>
}
