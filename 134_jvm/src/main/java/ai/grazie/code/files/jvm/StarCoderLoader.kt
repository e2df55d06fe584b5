/*
 * Reads classpath resources found relative to StarCoderTextEncoder's class. The bytes and text
 * methods both go through stream.
 */
package ai.grazie.code.files.jvm

import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.RootStreamDataLoader
import java.io.InputStream
import kotlin.io.readBytes
import kotlin.text.Charsets

public object StarCoderLoader : RootStreamDataLoader {
    override fun stream(path: DataLoader.Path): InputStream =
        StarCoderTextEncoder::class.java.getResourceAsStream(path.toAbsolutePath())!!

    override suspend fun bytes(path: DataLoader.Path): ByteArray = stream(path).use { it.readBytes() }
    /**
     * Always decodes as UTF-8, whatever the platform default charset is.
     */
    override suspend fun text(path: DataLoader.Path): String = bytes(path).toString(Charsets.UTF_8)
}
