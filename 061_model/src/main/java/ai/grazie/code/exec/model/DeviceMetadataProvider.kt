/*
 * Reports the operating system and CPU architecture of the device.
 */
package ai.grazie.code.exec.model

interface DeviceMetadataProvider {
    fun os(): DeviceOS

    fun architecture(): DeviceArchitecture
}
