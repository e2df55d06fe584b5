package ai.grazie.code.features.resolve.ml.features

/**
 * An imported name with an optional alias. Lookups match either field.
 */
data class ImportItem(val name: String, val alias: String?)
