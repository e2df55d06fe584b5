/*
 * Declares a serializable enum of four index job ordering keys; kotlinx.serialization encodes each
 * constant by its name, so renaming one changes its serialized form.
 */
package ai.grazie.code.indexing.model.indexJob

import kotlinx.serialization.Serializable

@Serializable
enum class IndexJobOrderBy {
    ID,
    LAST_INDEXED_AT,
    SCHEDULED_AT,
    UPDATED_AT
}
