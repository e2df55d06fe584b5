/*
 * Models one text edit as an original/replacement pair that can be serialized for structured model
 * output. Which side is empty decides the kind: deletion, replacement or whole-file rewrite. The
 * nested collection wraps a list of patches. It lazily builds a JSON structure with examples for
 * prompting.
 */
package ai.grazie.code.features.rewrite.patch

import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.features.rewrite.patch.prompt.FilePatchExamples
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonSchemaGenerator
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("FilePatch")
data class FilePatch(
    @LLMDescription(description = "The original text to be modified or removed. If empty, the file patch represents a rewrite of whole file")
    val original: String,

    @LLMDescription(description = "The replacement text. If empty, the file patch represents a deletion.")
    val replacement: String,
) {
    val isDelete: Boolean
        get() = original.isNotEmpty() && replacement.isEmpty()

    /**
     * Equal non-empty sides are not a replace. For example, ("a", "a") and ("", "") leave all
     * three flags false.
     */
    val isReplace: Boolean
        get() = original.isNotEmpty() && replacement.isNotEmpty() && original != replacement

    val isRewrite: Boolean
        get() = original.isEmpty() && replacement.isNotEmpty()

    /**
     * Checks only length, not kind. A 100001-character original fails even when the replacement is
     * empty.
     */
    val isValid: Boolean
        get() = original.length <= GLOBAL_PATCH_LIMIT && replacement.length <= GLOBAL_PATCH_LIMIT

    @Serializable
    @SerialName("FilePatchCollection")
    data class Collection(val patches: List<FilePatch>) {
        constructor(vararg patches: FilePatch) : this(patches.toList())

        companion object {
            val empty = Collection(emptyList())

            // Lazy, so the schema and example list are built on first access and then reused.
            val structure: StructuredData<Collection> by lazy {
                JsonStructuredData.createJsonStructure<Collection>(
                    schemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
                    examples = FilePatchExamples.examples.map { it.patch },
                    schemaType = JsonStructuredData.JsonSchemaType.SIMPLE,
                )
            }
        }
    }

    companion object {
        // Maximum length of either side of a patch for it to be considered valid
        private const val GLOBAL_PATCH_LIMIT = 100000

        /**
         * An empty original is checked first, so of("", "") yields a rewrite whose isRewrite is
         * false.
         */
        fun of(original: String, replacement: String): FilePatch {
            if (original.isEmpty()) return rewrite(replacement)
            if (replacement.isEmpty()) return delete(original)
            return replace(original, replacement)
        }

        fun delete(original: String): FilePatch = FilePatch(original, "")

        fun replace(original: String, replacement: String): FilePatch = FilePatch(original, replacement)

        fun rewrite(replacement: String): FilePatch = FilePatch("", replacement)
    }
}
