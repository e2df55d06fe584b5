/*
 * Pairs an IndexJob with organization service-account credentials, either of which may be null.
 */
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.indexJob.IndexJob

data class ClaimedIndexJob(
    val job: IndexJob,
    val orgServiceAccountClientId: String?,
    val orgServiceAccountSecretEnc: String?,
)
