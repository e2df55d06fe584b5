/*
 * Groups three fixed production index aliases, each a serializable singleton whose id is a
 * constant name.
 */
package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

object ProductionIndices {
    @Serializable
    object CodeBlocks : IndexAlias {
        override val id = "code-blocks"
    }

    @Serializable
    object Symbols : IndexAlias {
        override val id = "symbols"
    }

    @Serializable
    object Files : IndexAlias {
        override val id = "files"
    }
}
