/*
 * Locates the IdeFormer executable for the host platform, either in a configured directory or
 * among classpath resources, and extracts jar-packed resources into the cache directory.
 * resolveIdeFormerExecutable drives the search: it calls resolveExecutable for the host
 * architecture, retries with X86_64 on macOS or Windows ARM64, and then checks that the result is
 * executable. Each attempt appends its searched location to a shared list, so the final error
 * names every place tried. File names come from ideFormerExecutableName, and MD5 checksums decide
 * whether a cached copy is stale.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.logging.Logger
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream

/**
 * Reads the stream to its end in 1024-byte chunks and returns the MD5 digest as 32 lowercase hex
 * characters, two per byte; the caller opens and closes the stream.
 */
internal fun calculateMD5Checksum(stream: InputStream): String {
    val digest = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(1024)
    var bytesRead: Int

    while (stream.read(buffer).also { bytesRead = it } != -1) {
        digest.update(buffer, 0, bytesRead)
    }

    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Resolves path to the IdeFormer executable based on the current OS and architecture.
 *
 * If [IdeFormerDaemonConfig.resourcesDir] is specified in config, path to the executable looked within is given directory
 * Otherwise, executables bundled along with the Jar are looked up as JVM resources and are extracted into
 * [IdeFormerDaemonConfig.cacheDir] to invoke them.
 *
 * [resourcesClassLoader] is used to look up the bundled executables. If no executable is found for ARM64 on MacOS or
 * Windows, the X86_64 executable is tried instead.
 */
internal fun resolveIdeFormerExecutable(config: IdeFormerDaemonConfig, resourcesClassLoader: ClassLoader): Path {
    val log = Logger.getLogger("resolveIdeFormerExecutable")

    val searchedLocationsMessages = mutableListOf<String>()

    // The messages list is shared with the fallback attempt below, so a failed search reports both
    // resource paths or both directory paths.
    var path = resolveExecutable(config, searchedLocationsMessages, resourcesClassLoader, log, config.version, IdeFormerDaemonConfig.os, IdeFormerDaemonConfig.architecture)

    if (path == null) {
        // Only ARM64 hosts on macOS or Windows fall back; a Linux ARM64 host with no match fails
        // immediately.
        if (IdeFormerDaemonConfig.os in listOf(DeviceOS.MAC_OS, DeviceOS.WINDOWS) && IdeFormerDaemonConfig.architecture == DeviceArchitecture.ARM_64) {
            log.warning {"ideformer executable for ${IdeFormerDaemonConfig.os.name} ${IdeFormerDaemonConfig.architecture.name} is not found, trying to fall back to X86_64"}
            path = resolveExecutable(config, searchedLocationsMessages, resourcesClassLoader, log, config.version, IdeFormerDaemonConfig.os, DeviceArchitecture.X86_64)
        }
    }

    if (path == null) {
        throw IllegalArgumentException("Can't find ideformer executable, tried: $searchedLocationsMessages")
    }

    // A file-scheme resource or a configured directory entry is returned as found, so its execute
    // permission is checked only here.
    if (!Files.isExecutable(path)) {
        throw IllegalArgumentException("ideformer executable is not executable: ${path.toAbsolutePath()}")
    }

    return path
}

fun unknownOs(): Nothing {
    throw UnsupportedOperationException("Unsupported and unknown operating system")
}

/**
 * An UNKNOWN OS, and likewise an UNKNOWN architecture below, aborts name building with
 * UnsupportedOperationException via unknownOs.
 */
private fun DeviceOS.osIdentifier() = when (this) {
    DeviceOS.WINDOWS -> "win"
    DeviceOS.MAC_OS -> "mac"
    DeviceOS.LINUX -> "linux"
    DeviceOS.UNIX -> "unix"
    DeviceOS.UNKNOWN -> unknownOs()
}

private fun DeviceArchitecture.archIdentifier() = when (this) {
    DeviceArchitecture.X86_64 -> "x86"
    DeviceArchitecture.ARM_64 -> "arm64"
    DeviceArchitecture.UNKNOWN -> unknownOs()
}

/**
 * Example: version "v" on MAC_OS with ARM_64 gives "ideformer-v-mac_arm64", while WINDOWS with
 * X86_64 gives "ideformer-v-win_x86.exe".
 */
fun ideFormerExecutableName(version: String, os: DeviceOS, arch: DeviceArchitecture): String {
    val executableExtension = if (os == DeviceOS.WINDOWS) ".exe" else ""
    val osPart = os.osIdentifier()
    val archPart = arch.archIdentifier()

    return "ideformer-${version}-${osPart}_${archPart}${executableExtension}"
}

fun ideFormerExecutableResourcePath(version: String, os: DeviceOS, arch: DeviceArchitecture): String =
    "ideformer-executable/" + ideFormerExecutableName(version, os, arch)

/**
 * Performs one lookup for a single OS and architecture and returns null when nothing is found, so
 * the caller can try another architecture; unsupported URI schemes throw instead.
 */
private fun resolveExecutable(
    config: IdeFormerDaemonConfig,
    searchedLocationsMessages: MutableList<String>,
    resourcesClassLoader: ClassLoader,
    log: Logger,
    version: String,
    os: DeviceOS,
    arch: DeviceArchitecture
): Path? {
    val executableResourcePath = ideFormerExecutableResourcePath(version, os, arch)
    if (config.resourcesDir == null) {
        searchedLocationsMessages.add("Resources: $executableResourcePath")

        // A missing resource yields null; the class loader is consulted only when no resourcesDir
        // is configured.
        val resource = resourcesClassLoader.getResource(executableResourcePath) ?: return null
        val resourceUri = resource.toURI()
        return when (resourceUri.scheme) {
            "file" -> Paths.get(resourceUri)

            "jar" -> {
                // The cached copy mirrors the resource path under cacheDir, i.e.
                // cacheDir/ideformer-executable/ followed by the executable name.
                val cachedExecutable = config.cacheDir.resolve(executableResourcePath)

                val cachedExists = cachedExecutable.exists()
                // MD5 Checksum is used so we can replace already existing executables in the app jar and if
                // user launches new version, cached version won't be used.
                val cachedExecutableChecksum by lazy {
                    cachedExecutable.inputStream().use { calculateMD5Checksum(it) }
                }
                val resourcesExecutableChecksum by lazy {
                    resourceUri.toURL().openStream().use { calculateMD5Checksum(it) }
                }

                // Because of short-circuiting, the lazy checksums are computed only when a cached
                // file exists; a mismatch replaces that file, and a match reuses it without
                // copying.
                if (!cachedExists || cachedExecutableChecksum != resourcesExecutableChecksum) {
                    if (cachedExists) {
                        log.warning {
                            """
                                    Cached IdeFormer executable exists, but MD5 checksum doesn't match checksum of the resource, will replace cached.
                                    Cached ${cachedExecutable.toAbsolutePath()}: $cachedExecutableChecksum
                                    Resource $executableResourcePath: $resourcesExecutableChecksum
                                    """.trimIndent()
                        }

                        Files.delete(cachedExecutable)
                    }
                    cachedExecutable.createParentDirectories()
                    // The new file is marked executable before the resource bytes are copied into
                    // it.
                    cachedExecutable.createFile().toFile().setExecutable(true)
                    resourceUri.toURL().openStream().use { input ->
                        Files.newOutputStream(cachedExecutable).use { output ->
                            input.copyTo(output)
                        }
                    }
                    log.info { "Extracted executable to cache: ${cachedExecutable.toAbsolutePath()}" }
                }

                cachedExecutable
            }

            else -> throw IllegalArgumentException("Unsupported URI scheme ${resourceUri.scheme} in URI $resourceUri")
        }
    } else {
        // With resourcesDir set, only existence is checked; no extraction or checksum applies.
        val path = config.resourcesDir.resolve(executableResourcePath)
        searchedLocationsMessages.add("Provided dir: ${path.toAbsolutePath()}")
        return if (path.exists()) path else null
    }
}
