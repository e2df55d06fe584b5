package ai.grazie.code.files.vfs

import kotlinx.io.Buffer
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.readByteArray

/** Reads the content of the file at [path] as it is when the source is opened. */
class VirtualSource(fs: VirtualFileSystem, path: VirtualPath) : RawSource {
    private val buffer = Buffer().apply {
        write(fs.getFile(path)?.bytes ?: throw NoSuchElementException("No file at $path"))
    }

    override fun readAtMostTo(sink: Buffer, byteCount: Long): Long = buffer.readAtMostTo(sink, byteCount)

    override fun close() = buffer.clear()
}

/** Writes into the file at [path] (created when missing); the file gets the written bytes on each flush. */
class VirtualSink(fs: VirtualFileSystem, path: VirtualPath, append: Boolean) : RawSink {
    private val file = fs.getFile(path) ?: fs.createFile(path)
    private var content: ByteArray = if (append) file.bytes else ByteArray(0)

    init {
        file.bytes = content
    }

    override fun write(source: Buffer, byteCount: Long) {
        content += source.readByteArray(byteCount.toInt())
    }

    override fun flush() {
        file.bytes = content
    }

    override fun close() = flush()
}
