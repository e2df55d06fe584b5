package ai.grazie.utils.mpp

import kotlin.reflect.KClass

object LoggerFactory {
    fun create(name: String): MPPLogger = MPPLogger(org.slf4j.LoggerFactory.getLogger(name))
}

/**
 * The logger is named after the class's qualified name (its JVM name for local and anonymous classes).
 */
fun LoggerFactory.create(kClass: KClass<*>): MPPLogger = create(kClass.qualifiedName ?: kClass.java.name)

inline fun <reified T : Any> LoggerFactory.create(): MPPLogger = create(T::class)
