package ai.grazie.code

import ai.grazie.code.features.common.completion.samples.CODE_ENGINE_VERSION_PROPERTY

/**
 * Stops a service whose code engine version is not given: the system property `CE_VERSION`, or else the
 * implementation version in the manifest of the jar that holds [serviceClass] (which then sets the property).
 */
fun assertCodeEngineVersionIsSpecified(serviceClass: Class<*>) {
    if (System.getProperty(CODE_ENGINE_VERSION_PROPERTY) != null) return
    val jarVersion = serviceClass.`package`?.implementationVersion
    checkNotNull(jarVersion) {
        "The code engine version of ${serviceClass.simpleName} is not specified: set -D$CODE_ENGINE_VERSION_PROPERTY=<version>"
    }
    System.setProperty(CODE_ENGINE_VERSION_PROPERTY, jarVersion)
}
