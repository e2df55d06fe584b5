/*
 * Defines one-line code completion at an offset in a generic path: an applicability check, then a
 * completion fetched through the API gateway.
 */
package ai.grazie.code.features.common.completion

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient

interface AiOneLineCompletionFeature<Path> : AiCodeFeature {
    suspend fun applicableForOneLineCompletion(path: Path, offset: Int): Boolean
    suspend fun executeOneLineCompletion(path: Path, offset: Int, client: SuspendableAPIGatewayClient): String?
}
