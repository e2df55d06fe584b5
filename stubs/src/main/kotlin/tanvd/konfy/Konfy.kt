/*
 * Stand-in for the konfy configuration library (not served by Maven Central): typed config values
 * read by key from a ConfigProvider and exposed as delegated properties of a ConfigView.
 */
package tanvd.konfy

import kotlin.properties.ReadOnlyProperty

/**
 * Reads config values by key, converted to the asked type: strings as they are, numbers, booleans,
 * enum entries by name and string arrays from comma-separated text.
 */
abstract class ConfigProvider {
    abstract fun <N : Any> tryGet(key: String, type: Class<N>): N?

    inline fun <reified N : Any> tryGet(key: String): N? = tryGet(key, N::class.java)
}

/**
 * A provider over raw text values; [read] returns null for a missing key.
 */
open class TextConfigProvider(private val read: (String) -> String?) : ConfigProvider() {
    override fun <N : Any> tryGet(key: String, type: Class<N>): N? = read(key)?.let { convert(it, type) }

    @Suppress("UNCHECKED_CAST")
    private fun <N : Any> convert(text: String, type: Class<N>): N {
        val boxed = type.kotlin.javaObjectType
        val value: Any = when {
            boxed == String::class.java -> text
            boxed == java.lang.Boolean::class.java -> text.toBooleanStrict()
            boxed == java.lang.Integer::class.java -> text.toInt()
            boxed == java.lang.Long::class.java -> text.toLong()
            boxed == java.lang.Double::class.java -> text.toDouble()
            type.isEnum -> type.enumConstants.first { (it as Enum<*>).name.equals(text, ignoreCase = true) }
            type == Array<String>::class.java -> text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
            else -> error("Unsupported config type ${type.name} for value '$text'")
        }
        return value as N
    }
}

/**
 * Reads environment variables.
 */
class EnvVarProvider : TextConfigProvider(System::getenv)

/**
 * The provider that config views read from unless they name their own.
 */
object GlobalKonfy {
    @Volatile
    var provider: ConfigProvider = EnvVarProvider()
}

interface ConfigView {
    val provider: ConfigProvider get() = GlobalKonfy.provider
}

/**
 * A value read on each access; a missing key fails.
 */
inline fun <reified R : Any, T> ConfigView.provided(key: String, crossinline transform: (R) -> T): ReadOnlyProperty<ConfigView, T> =
    ReadOnlyProperty { view, _ -> transform(view.provider.tryGet(key, R::class.java) ?: error("Config value '$key' is not set")) }

inline fun <reified R : Any, T> ConfigView.provided(key: String, defaultValue: R, crossinline transform: (R) -> T): ReadOnlyProperty<ConfigView, T> =
    ReadOnlyProperty { view, _ -> transform(view.provider.tryGet(key, R::class.java) ?: defaultValue) }

inline fun <reified T : Any> ConfigView.provided(key: String, defaultValue: T): ReadOnlyProperty<ConfigView, T> =
    provided(key, defaultValue) { it: T -> it }
