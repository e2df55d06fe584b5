/*
 * An immutable value for one found symbol, with equality over its name, offset and type.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition

internal data class JavaScriptFamilySymbolDefinition(
    override val name: String,
    override val offset: Int,
    override val type: String
) : EmbSymbolDefinition
