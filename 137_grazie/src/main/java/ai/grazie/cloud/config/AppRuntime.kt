/*
 * Classifies the running environment from environment variables, the configured stack name and the
 * current call stack, and picks values by that class through forRuntime.
 */
package ai.grazie.cloud.config

import tanvd.konfy.ConfigView

object AppRuntime : ConfigView {
    val isLocal: Boolean get() = !isAWS && !isCI && !isTests
    val isAWS: Boolean by lazy {
        AppConfig.env.tryGet("ssm_prefix", String::class.java) != null
    }
    val isK8S: Boolean by lazy {
        AppConfig.env.tryGet("k8s", String::class.java) != null
    }
    val isDevelopment: Boolean get() = "dev" == stack
    val isProduction: Boolean get() = "prod" == stack
    val isStaging: Boolean get() = "stgn" == stack

    val isCI: Boolean get() = isSpaceAutomation || isTeamCity
    val stack: String? get() = provider.tryGet<String>("stack")
    private val isSpaceAutomation : Boolean by lazy {
        AppConfig.env.tryGet("JB_SPACE_EXECUTION_NUMBER", String::class.java) != null
    }
    private val isTeamCity : Boolean by lazy {
        AppConfig.env.tryGet("TEAMCITY_VERSION", String::class.java) != null
    }
    val isTests : Boolean by lazy {
        // Detected from the stack of the thread that first reads it; lazy caches that answer for
        // the life of the process.
        Thread.currentThread().stackTrace.any { it.className.startsWith("org.junit.") || it.className.startsWith("io.ktor.server.testing") }
    }

    fun <T> forRuntime(
        development: () -> T,
        production: () -> T,
    ): T = if (isLocal || isTests || isCI) development() else production()

    fun <T> forRuntime(development: T, production: T): T = forRuntime({ development }, { production })
}
