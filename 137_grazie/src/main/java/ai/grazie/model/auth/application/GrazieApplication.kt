package ai.grazie.model.auth.application

import ai.grazie.model.auth.GrazieAuthEntity

interface GrazieApplication : GrazieAuthEntity {
    val type: GrazieApplicationType
}

/**
 * The kind of an application, as named in its token.
 */
@JvmInline
value class GrazieApplicationType(val name: String) {
    companion object {
        fun of(name: String): GrazieApplicationType = GrazieApplicationType(name)
    }
}
