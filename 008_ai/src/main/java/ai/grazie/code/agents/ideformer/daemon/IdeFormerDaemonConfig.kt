/*
 * Holds the daemon settings and rejects a negative health-check interval at construction; the
 * default is 300000 ms and zero is accepted. It also exposes the host OS and architecture, which
 * are queried anew from the JVM metadata provider on each read.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.time.Duration.Companion.minutes

class IdeFormerDaemonConfig(
    val version: String,
    val cacheDir: Path,
    val resourcesDir: Path? = null,
    val stateDir: Path = Paths.get(System.getProperty("java.io.tmpdir")),
    val healthCheckIntervalMillis: Long = 5.minutes.inWholeMilliseconds,
) {
    init {
        require(healthCheckIntervalMillis >= 0) { "Health check interval can't be negative" }
    }

    companion object {
        val os: DeviceOS
            get() = JVMDeviceMetadataProvider.os()
        val architecture: DeviceArchitecture
            get() = JVMDeviceMetadataProvider.architecture()
    }
}
