/*
 * Builds a serializable feature record that describes how well one call site matches one candidate
 * method definition. The companion's create takes the usage and definition paths, the parsed call,
 * the imports and the method's syntax node, hands each metric to a feature extractor and copies
 * the raw identifiers alongside. Parameter info and modifiers are each extracted once from the
 * declaration node and then reused by several features. Both paths are turned into lowercase,
 * space-separated tokens by splitting on case changes, underscores, dots and a caller-supplied
 * separator.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.files.model.Language
import ai.grazie.code.ml.fuzzy.resolve.features.ArgsCountMatchesMLFeature
import ai.grazie.code.ml.fuzzy.resolve.features.ArgsParamsPrecisionDistanceFeature
import ai.grazie.code.ml.fuzzy.resolve.features.ClassAndObjectSimilarityMLFeatures
import ai.grazie.code.ml.fuzzy.resolve.features.FilePathRecallDistanceMLFeature
import ai.grazie.code.ml.fuzzy.resolve.features.ImportInfo
import ai.grazie.code.ml.fuzzy.resolve.features.ImportJaccardDistanceMLFeature
import ai.grazie.code.ml.fuzzy.resolve.features.ModifiersMLFeatures
import ai.grazie.code.ml.fuzzy.resolve.features.TreeDistanceMLFeature
import ai.grazie.code.ml.fuzzy.resolve.utils.CallInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.ParameterInfoExtractor
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlinx.serialization.Serializable

/**
 * The nullable similarity, distance and precision fields hold whatever their calculators return,
 * so anything reading this record has to handle null for those five values.
 */
@Serializable
data class FuzzyResolveFeatures(
    val usageFilePathTokenized: String,
    val definitionFilePathTokenized: String,
    val fileTreeDistance: Int,
    val importJaccardDistance: Double,
    val argsCountMatches: Boolean,
    val definitionLine: Int,
    val definitionColumn: Int,
    val parentClassIdentifier: String,
    val objectIdentifier: String,
    val referenceName: String,
    val classObjectSimilarityEditex: Double?,
    val classObjectSimilarityJaccard: Double?,
    val classObjectSimilarityDice: Double?,
    val filePathsRecallDistance: Double?,
    val argsParamsPrecision: Double?,
    val argumentIdentifiers: List<String?>,
    val parameterNames: List<String?>,
    val isOverride: Boolean,
    val isPrivate: Boolean,
    val isProtected: Boolean
) {
    companion object {
        /**
         * definitionLine and definitionColumn pass through unchanged, and separator is used only
         * for path tokenization. parameterInfo is computed once and feeds argsCountMatches,
         * argsParamsPrecision and parameterNames, so all three see the same parameter view of the
         * declaration.
         */
        fun create(
            usagePath: String,
            definitionPath: String,
            callInfo: CallInfo,
            importInfo: List<ImportInfo>,
            methodDeclarationNode: SyntaxNode,
            definitionLanguage: Language,
            definitionLine: Int,
            definitionColumn: Int,
            separator: String
        ): FuzzyResolveFeatures {
            // Example with separator "/": "src/main/FooBar_baz.kt" becomes "src/main/Foo Bar
            // baz.kt" after the case split, is then lowercased, has its dot and slashes replaced,
            // and ends as "src main foo bar baz kt".
            val usageFilePathTokenized = tokenizeIdentifiers(usagePath, separator)
            val definitionFilePathTokenized = tokenizeIdentifiers(definitionPath, separator)

            // Calculate tree distance using standard extractor
            val fileTreeDistance = TreeDistanceMLFeature(1).extract(usagePath, definitionPath)

            // Calculate import Jaccard distance
            val importJaccardDistance =
                ImportJaccardDistanceMLFeature.extract(callInfo.functionName, importInfo, definitionPath)

            // Extract class identifier using static extractor
            val parentClassIdentifier = getClassIdentifier(methodDeclarationNode)

            // Extract parameter information using the utility extractor
            val parameterInfo = ParameterInfoExtractor.extract(methodDeclarationNode, definitionLanguage)

            // Calculate args count matches using standard feature
            val argsCountMatches = ArgsCountMatchesMLFeature.extract(callInfo, parameterInfo)

            // Calculate class-object similarity metrics
            val parentClassIdentifierPreprocessed = ClassAndObjectSimilarityMLFeatures.preprocessText(parentClassIdentifier).joinToString(" ")
            // The class identifier and the call's object identifier go through the same
            // preprocessing and are joined with single spaces, so the Editex, Jaccard and Dice
            // calculators below all compare like-for-like token strings.
            val objectIdentifierPreprocessed = ClassAndObjectSimilarityMLFeatures.preprocessText(callInfo.objectIdentifier).joinToString(" ")

            val classAndObjectSimilarityEditex = ClassAndObjectSimilarityMLFeatures.Editex.calculate(
                parentClassIdentifierPreprocessed,
                objectIdentifierPreprocessed
            )

            val classObjectSimilarityJaccard = ClassAndObjectSimilarityMLFeatures.Jaccard.calculate(
                parentClassIdentifierPreprocessed,
                objectIdentifierPreprocessed
            )

            val classObjectSimilarityDice = ClassAndObjectSimilarityMLFeatures.Dice.calculate(
                parentClassIdentifierPreprocessed,
                objectIdentifierPreprocessed
            )

            // Calculate file paths recall distance
            val filePathsRecallDistance = FilePathRecallDistanceMLFeature.calculate(usagePath, definitionPath)
            
            // Calculate args params precision using standard feature
            val argsParamsPrecision = ArgsParamsPrecisionDistanceFeature.calculate(
                callInfo.arguments, 
                parameterInfo
            )
            
            // Extract modifiers using static extractor
            val modifiers = ModifiersMLFeatures.extractModifiers(methodDeclarationNode, definitionLanguage) ?: emptyList()
            // If extractModifiers returns null, modifiers falls back to an empty list, so these
            // three flags are still computed rather than failing.
            val isOverride = ModifiersMLFeatures.IsOverride.extract(modifiers)
            val isPrivate = ModifiersMLFeatures.IsPrivate.extract(modifiers)
            val isProtected = ModifiersMLFeatures.IsProtected.extract(modifiers)
            
            // Direct properties from callInfo
            val objectIdentifier = callInfo.objectIdentifier
            val referenceName = callInfo.functionName
            
            // Process argument and parameter identifiers directly
            val argumentIdentifiers = callInfo.arguments.map { it.identifiers }
            val parameterNames = parameterInfo.map { it.name }
            
            return FuzzyResolveFeatures(
                usageFilePathTokenized = usageFilePathTokenized,
                definitionFilePathTokenized = definitionFilePathTokenized,
                fileTreeDistance = fileTreeDistance,
                importJaccardDistance = importJaccardDistance,
                argsCountMatches = argsCountMatches,
                definitionLine = definitionLine,
                definitionColumn = definitionColumn,
                parentClassIdentifier = parentClassIdentifier,
                objectIdentifier = objectIdentifier,
                referenceName = referenceName,
                
                classObjectSimilarityEditex = classAndObjectSimilarityEditex,
                classObjectSimilarityJaccard = classObjectSimilarityJaccard,
                classObjectSimilarityDice = classObjectSimilarityDice,
                filePathsRecallDistance = filePathsRecallDistance,
                argsParamsPrecision = argsParamsPrecision,
                argumentIdentifiers = argumentIdentifiers,
                parameterNames = parameterNames,
                isOverride = isOverride,
                isPrivate = isPrivate,
                isProtected = isProtected
            )
        }

        /**
         * Case splitting must run before lowercase(), because lowercasing first would erase the
         * lower-to-upper boundaries that splitByCase detects. Dots are always replaced, in
         * addition to the given separator. The final regex collapses runs of whitespace into one
         * space but does not trim, so a path that starts with the separator keeps a single leading
         * space.
         */
        private fun tokenizeIdentifiers(text: String, separator: String): String {
            // First tokenize by case
            val caseAwareTokenized = splitByCase(text).lowercase()

            // Replace separators
            val separatorReplaced = caseAwareTokenized
                .replace(".", " ")
                .replace(separator, " ")

            // Clean up multiple spaces that might have resulted
            return separatorReplaced.replace(whitespaceRegex, " ")
        }

        /**
         * The regex is compiled once in the companion and shared by every tokenize call instead of
         * being rebuilt on each one.
         */
        private val whitespaceRegex = Regex("\\s+")

        /**
         * A space is inserted only at a lowercase-to-uppercase transition, and each underscore
         * becomes a space. So "fooBar" becomes "foo Bar", "foo_bar" becomes "foo bar", and
         * "HTTPServer" and "v2Api" are unchanged, because uppercase runs and digits never count as
         * lowercase. Case is preserved here; lowercasing happens in the caller.
         */
        private fun splitByCase(text: String): String {
            val result = StringBuilder()
            var prevChar: Char? = null

            for (currentChar in text) {
                when {
                    // Replace underscore with space
                    currentChar == '_' -> {
                        result.append(' ')
                    }
                    // Keep non-underscore characters and preserve case
                    else -> {
                        // Check if we need to insert a space before uppercase letter
                        // (when previous char was lowercase and current is uppercase)
                        if (prevChar != null && prevChar.isLowerCase() && currentChar.isUpperCase()) {
                            result.append(' ')
                        }
                        result.append(currentChar)
                    }
                }

                // prevChar is updated for underscores too. Since '_' is not lowercase, "a_B"
                // yields just "a B", with no second space before the uppercase letter.
                prevChar = currentChar
            }

            return result.toString()
        }
    }
}
