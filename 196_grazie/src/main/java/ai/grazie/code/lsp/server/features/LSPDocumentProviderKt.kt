@file:JvmName("LSPDocumentProviderKt")

package ai.grazie.code.lsp.server.features

import java.io.File

internal suspend fun LSPDocumentProvider.charsByPath(path: File): CharSequence {
    // document() returns the given path, so this reads the buffer opened for that file.
    val file = document(path)
    return text(file)
}

internal suspend fun LSPDocumentProvider.textByPath(path: File): String {
    return charsByPath(path).toString()
}
