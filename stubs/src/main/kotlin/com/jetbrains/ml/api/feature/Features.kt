// Stands in for the ML model runtime's feature API (not served): typed features, their declarations,
// filters and the builder that computes the features a filter accepts.
package com.jetbrains.ml.api.feature

import kotlin.reflect.KClass

/** A named feature value. */
sealed class Feature(val declaration: FeatureDeclaration<*>) {
    val name: String get() = declaration.name

    class Text(declaration: FeatureDeclaration<String>, val stringValue: String) : Feature(declaration)
    class Int32(declaration: FeatureDeclaration<Int>, val int32Value: Int) : Feature(declaration)
    class Double(declaration: FeatureDeclaration<kotlin.Double>, val doubleValue: kotlin.Double) : Feature(declaration)
    class Boolean(declaration: FeatureDeclaration<kotlin.Boolean>, val booleanValue: kotlin.Boolean) : Feature(declaration)

    val asStringFeature: Text get() = this as Text
    val asInt32Feature: Int32 get() = this as Int32
    val asDoubleFeature: Double get() = this as Double

    override fun toString(): String = "$name=" + when (this) {
        is Text -> stringValue
        is Int32 -> int32Value
        is Double -> doubleValue
        is Boolean -> booleanValue
    }
}

/** Declares a feature: its name, value type and description. */
class FeatureDeclaration<T> private constructor(
    val name: String,
    val type: KClass<*>,
    val description: () -> String,
    private val create: (FeatureDeclaration<T>, T) -> Feature,
) {
    fun with(value: T): Feature = create(this, value)

    override fun toString(): String = name

    companion object {
        fun text(name: String, description: () -> String) =
            FeatureDeclaration<String>(name, String::class, description) { d, v -> Feature.Text(d, v) }

        fun int(name: String, description: () -> String) =
            FeatureDeclaration<Int>(name, Int::class, description) { d, v -> Feature.Int32(d, v) }

        fun double(name: String, description: () -> String) =
            FeatureDeclaration<Double>(name, Double::class, description) { d, v -> Feature.Double(d, v) }

        fun boolean(name: String, description: () -> String) =
            FeatureDeclaration<Boolean>(name, Boolean::class, description) { d, v -> Feature.Boolean(d, v) }
    }
}

/** Chooses the features to compute. */
fun interface FeatureFilter {
    fun accept(declaration: FeatureDeclaration<*>): Boolean
}

/** A set of feature names; [ALL] accepts every feature. */
class FeatureSet(private val names: Set<String>?) : FeatureFilter {
    override fun accept(declaration: FeatureDeclaration<*>): Boolean = names == null || declaration.name in names

    companion object {
        val ALL = FeatureSet(null)
    }
}

/** Finds the feature declarations that a property value of the given class holds, or null when it holds none. */
fun interface FeatureDeclarationsExtractor {
    fun extract(type: KClass<*>, value: Any?): List<FeatureDeclaration<*>>?

    companion object {
        val ofProperty = FeatureDeclarationsExtractor { type, value ->
            (value as? FeatureDeclaration<*>)?.takeIf { type == FeatureDeclaration::class }?.let(::listOf)
        }
        val ofIterable = FeatureDeclarationsExtractor { _, value ->
            (value as? Iterable<*>)?.filterIsInstance<FeatureDeclaration<*>>()?.takeIf { it.isNotEmpty() }
        }
        val ofMapValues = FeatureDeclarationsExtractor { _, value ->
            (value as? Map<*, *>)?.values?.filterIsInstance<FeatureDeclaration<*>>()?.takeIf { it.isNotEmpty() }
        }
    }
}

class FeatureProvider private constructor() {
    companion object {
        /** Computes the values of the declared features that [filter] accepts, in declaration order. */
        suspend fun buildLazyFeaturesList(filter: FeatureFilter, build: suspend LazyFeaturesBuilder.() -> Unit): List<Feature> =
            LazyFeaturesBuilder(filter).apply { build() }.features
    }
}

class LazyFeaturesBuilder(private val filter: FeatureFilter) {
    val features = mutableListOf<Feature>()

    suspend operator fun <T> invoke(declaration: FeatureDeclaration<T>, value: suspend () -> T) {
        if (filter.accept(declaration)) features += declaration.with(value())
    }
}
