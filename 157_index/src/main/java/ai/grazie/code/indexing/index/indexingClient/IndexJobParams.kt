/*
 * Bundles the job client and job id of an indexing job, plus optional OSS settings.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.client.IndexJobClient

class IndexJobParams(
    val client: IndexJobClient,
    val jobId: String,
    val ossParams: OssIndexJobParams? = null,
)
