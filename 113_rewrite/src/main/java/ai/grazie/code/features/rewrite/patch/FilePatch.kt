/*
 * Models a text edit as an original string paired with a replacement string. Three predicates sort
 * a patch into delete, replace or whole-file rewrite, depending on which side is empty. A separate
 * check caps both strings at a fixed length. The nested Collection wraps a list of patches and
 * lazily builds one StructuredData value from its serializer, the example patches and a
 * hand-written JSON Schema that mirrors the two fields.
 */
package ai.grazie.code.features.rewrite.patch

import ai.grazie.code.features.rewrite.patch.prompt.FilePatchExamples
import ai.grazie.code.prompt.structure.StructuredData
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

@Serializable
data class FilePatch(val original: String, val replacement: String) {

    companion object {
        private const val GLOBAL_PATCH_LIMIT = 100_000

        fun delete(original: String): FilePatch = FilePatch(original, "")

        fun replace(original: String, replacement: String): FilePatch = FilePatch(original, replacement)

        /**
         * An empty original is what marks a whole-file rewrite, as the schema description for
         * original states.
         */
        fun rewrite(replacement: String): FilePatch = FilePatch("", replacement)
    }

    /**
     * For example, ("a", "") is a delete, while ("", "") satisfies none of the three predicates.
     */
    val isDelete: Boolean get() = original.isNotEmpty() && replacement.isEmpty()

    /**
     * Identical non-empty sides are excluded, so ("x", "x") is neither a delete, a replace nor a
     * rewrite.
     */
    val isReplace: Boolean get() = original.isNotEmpty() && replacement.isNotEmpty() && original != replacement

    val isRewrite: Boolean get() = original.isEmpty() && replacement.isNotEmpty()

    /**
     * The limit is inclusive on each side: 100,000 characters passes, 100,001 fails.
     * Classification is not checked here, so an empty patch is still valid.
     */
    val isValid: Boolean get() {
        return original.length <= GLOBAL_PATCH_LIMIT && replacement.length <= GLOBAL_PATCH_LIMIT
    }

    @Serializable
    data class Collection(
        val patches: List<FilePatch>,
    ) {
        /**
         * Lets callers pass patches as separate arguments instead of building a list.
         */
        constructor(vararg patches: FilePatch) : this(patches.toList())

        companion object {
            // Built once on first access, since the default lazy mode is synchronized; only the
            // patch of each example is kept.
            val structure: StructuredData<Collection> by lazy {
                StructuredData("file-patch-collection",
                    serializer(),
                    FilePatchExamples.examples.map { it.patch },
                    buildJsonObject {
                        put("type", JsonPrimitive("object"))
                        put("properties", buildJsonObject {
                            put("patches", buildJsonObject {
                                put("type", JsonPrimitive("array"))
                                put("description", JsonPrimitive("List of file patches."))
                                put("items", buildJsonObject {
                                    put("type", JsonPrimitive("object"))
                                    put("properties", buildJsonObject {
                                        put("original", buildJsonObject {
                                            put("type", JsonPrimitive("string"))
                                            put("description", JsonPrimitive("The original text to be modified or removed. If empty, the file patch represents a rewrite of whole file"))
                                        })
                                        put("replacement", buildJsonObject {
                                            put("type", JsonPrimitive("string"))
                                            put("description", JsonPrimitive("The replacement text. If empty, the file patch represents a deletion."))
                                        })
                                    })
                                    put("required", buildJsonArray {
                                        add(JsonPrimitive("original"))
                                        add(JsonPrimitive("replacement"))
                                    })
                                    put("additionalProperties", JsonPrimitive(false))
                                })
                            })
                        })
                        put("required", buildJsonArray {
                            add(JsonPrimitive("patches"))
                        })
                        put("additionalProperties", JsonPrimitive(false))
                    }
                )
            }

        }
    }
}
