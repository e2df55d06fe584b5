/*
 * Reads a method's modifier keywords from its syntax tree, per language, and turns that list into
 * three boolean features. Callers first call extractModifiers, then pass its list to each feature
 * object's extract. A null result means the Kotlin, Java or JavaScript/TypeScript node had no
 * modifier list; other languages get an empty list.
 */
package ai.grazie.code.ml.fuzzy.resolve.features

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.code.ml.common.features.MLFeature
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

object ModifiersMLFeatures {

    fun extractModifiers(methodNode: SyntaxNode, language: Language): List<String>? {
        return when (language) {
            // Whitespace and annotation entries are dropped, so only keyword text remains.
            Language.Kotlin -> methodNode
                .findFirstChild { it.type == KtNodeTypes.MODIFIER_LIST }
                ?.children
                ?.filter { it.type != KtTokens.WHITE_SPACE && it.type != KtNodeTypes.ANNOTATION_ENTRY }
                ?.map { it.getTextAsStr().trim() }

            // Every child is kept, so annotations such as "@Override" stay in the list.
            Language.Java -> methodNode
                .findFirstChild { it.type == JavaElementType.BASIC_MODIFIER_LIST }
                ?.children
                ?.map { it.getTextAsStr().trim() }

            // The node is matched by its type's string form.
            Language.JavaScript, Language.TypeScript -> methodNode
                .findFirstChild { it.type.toString() == "JS:ATTRIBUTE_LIST" }
                ?.children
                ?.map { it.getTextAsStr().trim() }

            else -> emptySequence()
        }?.toList()
    }

    object IsOverride : MLFeature {
        override val name: String = "function_is_override"

        fun extract(modifiers: List<String>): Boolean {
            // Lowercasing lets Java's "@Override" and Kotlin's "override" both match.
            val overrideKeywords = setOf("override", "@override")
            return modifiers.any { it.trim().lowercase() in overrideKeywords }
        }
    }
    object IsPrivate : MLFeature {
        override val name: String = "function_is_private"

        fun extract(modifiers: List<String>): Boolean =
            modifiers.any { it.trim().lowercase() == "private" }
    }

    object IsProtected : MLFeature {
        override val name: String = "function_is_protected"

        fun extract(modifiers: List<String>): Boolean =
            modifiers.any { it.trim().lowercase() == "protected" }
    }
}
