package ai.grazie.code.exec.model

/**
 * The operating system of the device that runs commands; [display] is the name sent to tasks.
 */
enum class DeviceOS(val display: String) {
    WINDOWS("Windows"),
    MAC_OS("macOS"),
    LINUX("Linux"),
    UNIX("Unix"),
    UNKNOWN("Unknown"),
}
