/*
 * Groups optional YouTrack and GitHub settings, each null unless supplied.
 */
package ai.grazie.code.indexing.index.unfurls

data class UnfurlConfiguration(
  val youTrack: YouTrackConfig? = null,
  val github: GitHubConfig? = null,
) {
  /**
   * Requires a token; host has a default value.
   */
  data class YouTrackConfig(
    val token: String,
    val host: String = "https://youtrack.jetbrains.com",
  )

  /**
   * Unlike YouTrack, the token here may be omitted.
   */
  data class GitHubConfig(
    val token: String? = null,
  )
}
