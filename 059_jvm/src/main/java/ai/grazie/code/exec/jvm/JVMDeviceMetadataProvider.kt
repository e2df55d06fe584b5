/*
 * Reports the host CPU architecture and operating system by matching the JVM's os.arch and os.name
 * properties, returning UNKNOWN for any value not listed.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS

public object JVMDeviceMetadataProvider : DeviceMetadataProvider {
    override fun architecture(): DeviceArchitecture {
        // Matches os.arch exactly, so for example "x86" gives UNKNOWN.
        return when (System.getProperty("os.arch")) {
            "x86_64", "amd64" -> DeviceArchitecture.X86_64
            "aarch64", "arm64" -> DeviceArchitecture.ARM_64
            else -> DeviceArchitecture.UNKNOWN
        }
    }

    override fun os(): DeviceOS {
        val name = System.getProperty("os.name").lowercase()

        // Windows and macOS match by substring ("Mac OS X" qualifies), while Linux and Unix need
        // the whole lowercased name to match.
        return when {
            name.contains("win") -> DeviceOS.WINDOWS
            name.contains("mac") -> DeviceOS.MAC_OS
            name == "linux" -> DeviceOS.LINUX
            name == "unix" -> DeviceOS.UNIX
            else -> DeviceOS.UNKNOWN
        }
    }
}
