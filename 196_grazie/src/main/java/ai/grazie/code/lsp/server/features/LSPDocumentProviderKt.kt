/*
 * Adds path-based reads to LSPDocumentProvider; both fail with NoSuchElementException when that
 * path's document is not open.
 */
@file:JvmName("LSPDocumentProviderKt")

package ai.grazie.code.lsp.server.features

import java.nio.file.Path

internal suspend fun LSPDocumentProvider.charsByPath(path: Path): CharSequence {
    val file = document(path)
    return text(file)
}

internal suspend fun LSPDocumentProvider.textByPath(path: Path): String {
    return charsByPath(path).toString()
}
