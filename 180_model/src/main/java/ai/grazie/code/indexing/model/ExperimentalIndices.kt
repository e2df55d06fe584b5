/*
 * Index aliases; toIndexScope resolves CodeBlocksHybrid to CODE_BLOCKS_HYBRID.
 */
package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

object ExperimentalIndices {
    @Serializable
    object CodeBlocksHybrid : IndexAlias {
        override val id = "code-blocks-hybrid"
    }
}
