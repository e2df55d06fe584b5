package ai.grazie.code.exec.model

/**
 * The CPU architecture of the device that runs commands; [display] is the name sent to tasks.
 */
enum class DeviceArchitecture(val display: String) {
    X86_64("x86_64"),
    ARM_64("arm64"),
    UNKNOWN("Unknown"),
}
