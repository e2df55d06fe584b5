/*
 * Reads the engine version from a system property, defaulting to "dev".
 */
package ai.grazie.code.features.common.completion.samples

public const val CODE_ENGINE_VERSION_PROPERTY: String = "CE_VERSION"

public val CODE_ENGINE_VERSION: String
    get() = System.getProperty(CODE_ENGINE_VERSION_PROPERTY) ?: "dev"
