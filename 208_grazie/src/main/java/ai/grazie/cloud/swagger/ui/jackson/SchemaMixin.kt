/*
 * Jackson mix-in that keeps the exampleSetFlag and types getters out of JSON.
 */
package ai.grazie.cloud.swagger.ui.jackson

import com.fasterxml.jackson.annotation.JsonIgnore

@Suppress("UNUSED")
interface SchemaMixin {
    @get:JsonIgnore
    val exampleSetFlag: Boolean

    @get:JsonIgnore
    val types: Set<String>
}
