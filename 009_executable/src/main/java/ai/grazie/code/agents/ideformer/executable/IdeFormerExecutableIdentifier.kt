/*
 * Maps a version, OS and architecture to the file name and resource path of a bundled ideformer
 * executable, rejecting unknown platforms when the object is built.
 */
package ai.grazie.code.agents.ideformer.executable

import ai.grazie.code.agents.ideformer.executable.exception.UnsupportedArchitectureException
import ai.grazie.code.agents.ideformer.executable.exception.UnsupportedOsException
import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS

data class IdeFormerExecutableIdentifier(val version: String, val os: DeviceOS, val arch: DeviceArchitecture) {

    private val osIdentifier: String = when (os) {
        DeviceOS.WINDOWS -> "win"
        DeviceOS.MAC_OS -> "mac"
        DeviceOS.LINUX -> "linux"
        DeviceOS.UNIX -> "unix"
        // An unknown OS fails construction, so every instance can build a name.
        DeviceOS.UNKNOWN -> throw UnsupportedOsException()
    }

    private val archIdentifier: String = when (arch) {
        DeviceArchitecture.X86_64 -> "x86"
        DeviceArchitecture.ARM_64 -> "arm64"
        DeviceArchitecture.UNKNOWN -> throw UnsupportedArchitectureException()
    }

    /**
     * Only Windows names get a file suffix.
     */
    private val extension: String = if (os == DeviceOS.WINDOWS) ".exe" else ""

    /**
     * For example, version "1.0" on Windows with X86_64 gives "ideformer-1.0-win_x86.exe".
     */
    internal val executableName: String = "ideformer-${version}-${osIdentifier}_${archIdentifier}$extension"

    val resourcePath: String = "ideformer-executable/$executableName"
}
