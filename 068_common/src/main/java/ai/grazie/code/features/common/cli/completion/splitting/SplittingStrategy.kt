/*
 * Defines the closed set of cut-point types, each an object with a fixed id and description.
 * defaultSplittingStrategies returns the four public strategies. Unknown is marked internal, its
 * description throws, and CutPoint's constructor rejects it, so it can never tag a real cut point.
 */
package ai.grazie.code.features.common.cli.completion.splitting

sealed interface SplittingStrategy {
    /** Unique id of the splitting strategy. */
    val id: String

    /** A human-readable description of the splitting strategy. */
    val description: String

    /** Indicates whether the given strategy is for internal usage only. */
    val internal: Boolean get() = false

    object BlockBeginning : SplittingStrategy {
        override val id: String = "BLOCK_BEGINNING"

        override val description: String =
            "Middle includes block body. Block is determined by a language."
    }

    object LineBeginning : SplittingStrategy {
        override val id: String = "LINE_BEGINNING"

        override val description: String =
            "Middle starts at the line beginning post-left whitespaces, ends at the end of the current line, immediately, block's end or a random 2-10 line within it."
    }

    object MiddleOfLine : SplittingStrategy {
        /**
         * The id is not derived from the object name, so renaming MiddleOfLine leaves its id
         * "LINE_MIDDLE" unchanged.
         */
        override val id: String = "LINE_MIDDLE"

        override val description: String =
            "Middle starts in a random place but not mid-token post-left whitespaces, ends at the end of the current line, immediately, block's end or a random 2-10 line within it."
    }

    object MiddleOfToken : SplittingStrategy {
        override val id: String = "TOKEN_MIDDLE"

        override val description: String =
            "Middle starts mid-token but not in whitespace and not at the start and the end of a token, ends at the end of the current line, immediately, block's end or a random 2-10 line within it."
    }

    /** Internal placeholder that is never a valid cut point type */
    object Unknown : SplittingStrategy {
        override val id: String = "UNKNOWN"
        /**
         * Reading this throws IllegalStateException through error(), so code that lists
         * descriptions has to filter out internal entries first.
         */
        override val description: String
            get() = error("Should not be called")
        override val internal: Boolean = true
    }
}

/**
 * Unknown is left out. setOf keeps insertion order, so iteration runs from BlockBeginning to
 * MiddleOfToken.
 */
fun defaultSplittingStrategies(): Set<SplittingStrategy> =
    setOf(
        SplittingStrategy.BlockBeginning,
        SplittingStrategy.LineBeginning,
        SplittingStrategy.MiddleOfLine,
        SplittingStrategy.MiddleOfToken
    )
