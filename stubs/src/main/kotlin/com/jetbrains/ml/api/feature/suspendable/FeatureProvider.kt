// Stands in for the ML model runtime's feature API (not served): a provider that computes the features of
// an instance.
package com.jetbrains.ml.api.feature.suspendable

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter

abstract class FeatureProvider<T> {
    abstract val featureDeclarations: List<FeatureDeclaration<*>>

    abstract suspend fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature>

    /** The features of [instance] that [filter] accepts. */
    suspend fun provideFeatures(instance: T, filter: FeatureFilter): List<Feature> = computeFeatures(instance, filter)
}
