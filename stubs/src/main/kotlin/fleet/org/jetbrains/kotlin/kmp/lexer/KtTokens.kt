// Stands in for the IDE platform's multiplatform Kotlin lexer: the same token types as the Fleet one.
package fleet.org.jetbrains.kotlin.kmp.lexer

typealias KtTokens = fleet.org.jetbrains.kotlin.lexer.KtTokens
