/*
 * Deserializes an issue payload in which only number is required; title, body and state default to
 * null when absent.
 */
package ai.grazie.code.indexing.index.unfurls

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubIssue(
  @SerialName("number")
  val number: Int,
  @SerialName("title")
  val title: String? = null,
  @SerialName("body")
  val body: String? = null,
  @SerialName("state")
  val state: String? = null,
)
