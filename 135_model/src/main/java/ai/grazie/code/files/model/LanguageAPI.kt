/*
 * Suspending lookup of the Language for a path; the result may be null.
 */
package ai.grazie.code.files.model

interface LanguageAPI<in Path> {
    suspend fun language(path: Path): Language?
}
