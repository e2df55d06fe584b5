/*
 * Maps a file path to an EmbLanguage by asking a general LanguageProvider, which defaults to
 * JVMLanguageProvider, and looking up the returned language by name.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import java.nio.file.Path

public class EmbLanguageProviderImpl(
    public val languageProvider: LanguageProvider<Path> = JVMLanguageProvider,
) : EmbLanguageProvider<Path> {
    override suspend fun language(path: Path): EmbLanguage {
        // When the provider returns no language, Unknown's name is used instead, so the by-name
        // lookup always gets a name.
        return EmbLanguage.findByNameOrUnknown(languageProvider.language(path)?.name ?: EmbLanguage.Unknown.name)
    }
}
