/*
 * Lists the two query kinds, FIND and EXPLAIN, which serialize by constant name.
 */
package ai.grazie.code.agents.micro.query.model

import kotlinx.serialization.Serializable

@Serializable
enum class AgentQueryType {
    FIND,
    EXPLAIN,
}
