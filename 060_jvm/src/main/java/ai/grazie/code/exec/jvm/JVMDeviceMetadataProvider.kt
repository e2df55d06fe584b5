/*
 * Maps the JVM's os.arch and os.name system properties onto the DeviceArchitecture and DeviceOS
 * enums, and returns UNKNOWN for any value that matches no branch.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS

public object JVMDeviceMetadataProvider : DeviceMetadataProvider {
    override fun architecture(): DeviceArchitecture {
        return when (System.getProperty("os.arch")) {
            "x86_64", "amd64" -> DeviceArchitecture.X86_64
            "aarch64", "arm64" -> DeviceArchitecture.ARM_64
            else -> DeviceArchitecture.UNKNOWN
        }
    }

    override fun os(): DeviceOS {
        val os = System.getProperty("os.name").lowercase()

        return when {
            os.contains("win") -> DeviceOS.WINDOWS
            os.contains("mac") -> DeviceOS.MAC_OS
            // Unlike the substring checks above, Linux and Unix need the whole lowercased name to
            // match exactly.
            os == "linux" -> DeviceOS.LINUX
            os == "unix" -> DeviceOS.UNIX
            else -> DeviceOS.UNKNOWN
        }
    }
}
