/*
 * Supplies Kotlin parsing for test generation: a singleton that packs a Kotlin PSI parser, a code
 * block provider and the Kotlin language tag into one PsiParsingContext.
 */
package ai.grazie.code.features.kotlin.test.generation

import ai.grazie.code.features.kotlin.codeblock.PsiKotlinCodeBlockProvider
import ai.grazie.code.features.test.generation.context.parsing.PsiParsingContext
import ai.grazie.code.features.test.generation.provider.PsiParsingContextProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language

import fleet.org.jetbrains.kotlin.KotlinPsiParser

object KotlinPsiParsingContextProvider : PsiParsingContextProvider {
    /**
     * Each call creates a new parser and a new code block provider bound to the given document
     * provider.
     */
    override fun context(documentProvider: DocumentProvider<*, *>): PsiParsingContext =
        PsiParsingContext(
            KotlinPsiParser(),
            PsiKotlinCodeBlockProvider(documentProvider),
            Language.kotlin,
        )

    /**
     * Matches the language placed in the context above.
     */
    override fun language(): Language = Language.kotlin
}
