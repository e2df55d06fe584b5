/*
 * Reflection helpers that walk from a class outward through its declaring classes. The nearest
 * match wins, and parentRoot returns the outermost class.
 */
package ai.grazie.cloud.swagger.ui

import kotlin.reflect.KClass

val KClass<*>.deprecatedMessage: String?
    get() = generateSequence(this as KClass<*>?) { kClass ->
        kClass.java.declaringClass?.kotlin
    }.firstNotNullOfOrNull { kClass ->
        kClass.annotations.filterIsInstance<Deprecated>().firstOrNull()?.message
    }

/**
 * For B nested in A, where only A has a T annotation, this returns A's list; with no match at any
 * level, it returns an empty list.
 */
inline fun <reified T> KClass<*>.getAnnotationsCheckParents(): List<T> = generateSequence(this as KClass<*>?) { kClass ->
    kClass.java.declaringClass?.kotlin
}.firstNotNullOfOrNull { kClass ->
    kClass.annotations.filterIsInstance<T>().takeIf(List<T>::isNotEmpty)
} ?: listOf()

fun KClass<*>.parentRoot(): KClass<*> {
    var start = this
    while (true) {
        start = start.java.declaringClass?.kotlin ?: return start
    }
}
