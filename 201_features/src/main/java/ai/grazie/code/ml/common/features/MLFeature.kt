/*
 * Defines a feature contract whose only requirement is a readable string name.
 */
package ai.grazie.code.ml.common.features

interface MLFeature {
    val name: String
}
