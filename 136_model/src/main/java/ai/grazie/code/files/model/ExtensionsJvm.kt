/*
 * Adds text reading and writing on top of the byte-level read and write operations of file system
 * providers, decoding and encoding with a caller-chosen charset that defaults to UTF-8.
 */
package ai.grazie.code.files.model

import java.nio.charset.Charset

@Suppress("unused")
public suspend fun <Path, Document: Any> FileSystemProvider.ReadOnly<Path>.readText(address: Path, charset: Charset = Charsets.UTF_8, documentProvider: DocumentProvider<Path, Document>? = null): String {
    // Prefer the document's text when a provider supplies one, otherwise decode the raw bytes
    val documentText = documentProvider?.document(address)?.let { documentProvider.text(it) }
    // If no provider is given or the lookup yields null, the method falls back to decoding bytes,
    // so the charset only matters on that path.
    if (documentText != null) return documentText.toString()
    return readBytes(address).let { bytes -> String(bytes, charset) }
}

@Suppress("unused")
public suspend fun <Path> FileSystemProvider.ReadOnly<Path>.readText(address: Path, charset: Charset = Charsets.UTF_8): String {
    return readBytes(address).let { bytes -> String(bytes, charset) }
}

@Suppress("unused")
public suspend fun <Path> FileSystemProvider.ReadWrite<Path>.writeText(address: Path, content: String, charset: Charset = Charsets.UTF_8) {
    // The whole string is encoded in one step, and UTF-8 output gets no byte-order mark.
    val bytes = content.toByteArray(charset)
    writeBytes(address, bytes)
}
