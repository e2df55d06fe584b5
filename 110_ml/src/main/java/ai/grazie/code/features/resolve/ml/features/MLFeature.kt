/*
 * Declares the contract for an ML feature, which exposes a name string.
 */
package ai.grazie.code.features.resolve.ml.features

interface MLFeature {
    val name: String
}
