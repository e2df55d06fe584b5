/*
 * Resolves the language of a path of any caller-chosen type, possibly suspending.
 */
package ai.grazie.code.indexing.ce.model

interface EmbLanguageProvider<in Path> {
    suspend fun language(path: Path): EmbLanguage
}
