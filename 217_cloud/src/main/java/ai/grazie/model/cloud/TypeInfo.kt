package ai.grazie.model.cloud

import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * A type kept at run time: the full [type] (with its arguments) and its class.
 */
class TypeInfo<T : Any>(val type: KType, val kClass: KClass<T>)
