/*
 * Runs a commit through every enabled unfurl provider in turn, each receiving the commit returned
 * by the one before it. The provider list is built once at construction from the optional YouTrack
 * and GitHub sections of the configuration, YouTrack first, and is not changed afterwards.
 */
package ai.grazie.code.indexing.index.unfurls

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.index.indexingClient.CommitIndexingStats
import ai.grazie.code.indexing.model.client.UnfurlConfiguration
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class UnfurlProviders(
  private val config: UnfurlConfiguration,
) {
  private val logger: KLogger = KotlinLogging.logger("UnfurlProviders")
  /**
   * Built during initialization, so logger must stay declared above this line; otherwise it would
   * still be null when buildProviders logs.
   */
  private val providers = buildProviders()

  private fun buildProviders(): List<UnfurlCommitProvider> {
    val providerList = mutableListOf<UnfurlCommitProvider>()

    config.youTrack?.let { youTrackConfig ->
      logger.info { "Enabling YouTrack unfurl provider for host: ${youTrackConfig.host}" }
      providerList.add(YouTrackUnfurlCommitProvider(youTrackConfig.token, youTrackConfig.host))
    }

    config.github?.let { githubConfig ->
      logger.info { "Enabling GitHub unfurl provider" }
      providerList.add(GitHubUnfurlCommitProvider(githubConfig.token))
    }

    logger.info {
      "Initialized ${providerList.size} " +
        providerList.joinToString { it::class.simpleName.toString() } + " unfurl providers"
    }
    return providerList
  }

  suspend fun unfurlCommitMessage(
    commit: EmbGitCommit,
    repo: String,
    stats: CommitIndexingStats,
  ): EmbGitCommit {
    if (providers.isEmpty()) {
      return commit
    }

    var processedCommit = commit

    for (provider in providers) {
      // A provider that throws is logged and skipped, and the chain continues with the commit
      // produced by the earlier providers.
      try {
        processedCommit = provider.unfurlCommitMessage(processedCommit, repo, stats)
      } catch (e: Exception) {
        logger.warn { "Failed to unfurl commit ${commit.hash} with ${provider::class.simpleName}: ${e.message}" }
      }
    }

    return processedCommit
  }

  companion object {
    fun create(
      config: UnfurlConfiguration? = null,
    ): UnfurlProviders {
      // A null config is replaced by a default-constructed UnfurlConfiguration.
      return UnfurlProviders(config = config ?: UnfurlConfiguration())
    }
  }
}
