package ai.grazie.code.indexing.index.local.artifacts

import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers

internal val logger = KotlinLogging.logger {}

/** Downloads and unpacking run on the IO dispatcher. */
internal val downloadContext = Dispatchers.IO

/** An archive that is downloaded from [downloadLink] and unpacked into [destination]. */
interface DownloadableArtifact {
    val destination: Path
    val archiveName: String
    val downloadLink: String

    fun checkPresent(): Boolean
}

/**
 * The native embeddings server binary. The archive is fetched from the address in the
 * `EMBARK_LOCAL_SERVER_URL` setting; without it nothing is downloaded.
 */
class NativeServerArtifact(override val destination: Path) : DownloadableArtifact {
    private val os = System.getProperty("os.name").lowercase().let { if ("win" in it) "windows" else if ("mac" in it) "macos" else "linux" }
    private val binaryName = if (os == "windows") "embeddings-server.exe" else "embeddings-server"

    override val archiveName: String = "embeddings-server-$os-${System.getProperty("os.arch")}.zip"
    override val downloadLink: String get() = "${System.getenv("EMBARK_LOCAL_SERVER_URL").orEmpty().trimEnd('/')}/$archiveName"

    fun getBinaryPath(): Path = destination.resolve(binaryName)

    override fun checkPresent(): Boolean = getBinaryPath().exists()
}

/** Unpacks this zip archive into [destination]; entries that would leave it are skipped. */
fun Path.unzip(destination: Path) {
    val root = destination.toAbsolutePath().normalize()
    ZipInputStream(inputStream().buffered()).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            val target = root.resolve(entry.name).normalize()
            if (!target.startsWith(root)) return@forEach
            if (entry.isDirectory) {
                target.createDirectories()
            } else {
                target.parent.createDirectories()
                target.outputStream().use { zip.copyTo(it) }
                if (entry.name.substringAfterLast('/').startsWith("embeddings-server")) target.toFile().setExecutable(true)
            }
        }
    }
}
