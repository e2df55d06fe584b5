package ai.grazie.cloud.config

import io.ktor.server.application.Application
import io.ktor.server.config.ApplicationConfig
import tanvd.konfy.ConfigProvider
import tanvd.konfy.EnvVarProvider
import tanvd.konfy.GlobalKonfy
import tanvd.konfy.TextConfigProvider

object AppConfig {
    val env: ConfigProvider = EnvVarProvider()

    /**
     * Config views read the application's configuration file from here on; a key missing there
     * is read from the environment.
     */
    fun setup(application: Application) {
        GlobalKonfy.provider = provider(application.environment.config)
    }

    private fun provider(config: ApplicationConfig): ConfigProvider = TextConfigProvider { key ->
        config.propertyOrNull(key)?.let { value ->
            runCatching { value.getString() }.getOrElse { value.getList().joinToString(",") }
        } ?: System.getenv(key)
    }
}
