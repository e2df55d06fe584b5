/*
 * Supplies Ktor's CIO engine factory as the JVM actual of the platform HTTP engine provider.
 */
package ai.grazie.code.agents.local.memory.providers

import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO

internal actual fun engineFactoryProvider(): HttpClientEngineFactory<out HttpClientEngineConfig> = CIO
