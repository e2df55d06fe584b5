/*
 * Jackson mix-in that keeps an exampleSetFlag getter out of JSON.
 */
package ai.grazie.cloud.swagger.ui.jackson

import com.fasterxml.jackson.annotation.JsonIgnore

@Suppress("UNUSED")
interface MediaTypeMixin {
    @get:JsonIgnore
    val exampleSetFlag: Boolean
}
