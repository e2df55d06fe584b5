package ai.grazie.code.features.kotlin

import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.fleet.asParser

import fleet.org.jetbrains.kotlin.KotlinPsiParser

/**
 * Parses Kotlin code into Fleet syntax nodes.
 */
@Suppress("FunctionName")
public fun KotlinParser(): Parser = KotlinPsiParser().asParser()
