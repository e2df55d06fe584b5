/*
 * Merges two element-type sets into one TokenSet, keeping each type once.
 */
package ai.grazie.code.features.common.resolve

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

/** The element types of both sets. */
operator fun Set<IElementType>.plus(other: Set<IElementType>): TokenSet =
    TokenSet.create(*buildSet { addAll(this@plus); addAll(other) }.toTypedArray())

/**
 * The JVM name keeps this from clashing with the operator, which compiles to the same signature.
 */
@JvmName("plusOf")
fun plus(first: Set<IElementType>, second: Set<IElementType>): TokenSet = first + second
