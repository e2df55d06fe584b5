/*
 * Resolves a path's language from its extension alone, returning null when
 * Language.findByExtension finds no match.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.vfs.VirtualPath

public object VfsLanguageProvider : LanguageProvider<VirtualPath> {
    override suspend fun language(path: VirtualPath): Language? {
        return Language.findByExtension(path.extension)
    }
}
