/*
 * One imported name with its optional alias, serializable via kotlinx.serialization.
 */
package ai.grazie.code.features.resolve.ml.features

import kotlinx.serialization.Serializable

@Serializable
data class ImportItem(val name: String, val alias: String?)
