/*
 * Computes ranking features for one pairing of a call usage with a candidate method definition.
 * Builder reads and parses the definition file, finds the identifier at the definition offset and
 * its method declaration node, and packs these with the usage data into an Input. computeFeatures
 * turns an Input into features: path text, definition line, name similarities, argument and
 * parameter comparisons, import matches and modifier checks on the declaration text.
 * featureDeclarations finds the declarations in Features by reflection. One FileTreeDistance
 * instance per provider is shared by every computeFeatures call.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.textByPath
import ai.grazie.code.files.model.toPosition
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.ml.fuzzy.resolve.features.FileTreeDistance
import ai.grazie.code.ml.fuzzy.resolve.utils.getAst
import ai.grazie.code.ml.fuzzy.resolve.utils.getIdentifierAtOffset
import ai.grazie.code.ml.fuzzy.resolve.utils.getMethodDeclarationNode
import ai.grazie.code.ml.fuzzy.resolve.utils.ImportInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.ParameterInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.api.feature.FeatureFilter
import com.jetbrains.ml.api.feature.FeatureProvider.Companion.buildLazyFeaturesList
import com.jetbrains.ml.api.feature.suspendable.FeatureProvider

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * The constructor argument only sets the size given to the FileTreeDistance built for this
 * provider, one million by default.
 */
public class FuzzyResolveFeatureProvider(
    public val fileTreeDistanceCacheSize: Int = 1_000_000,
) : FeatureProvider<FuzzyResolveFeatureProvider.Input>() {
    /**
     * definitionFilePath is relative to the root given to Builder.build, while usageFilePath,
     * objectIdentifier and imports are taken unchanged from usageInfo.
     */
    public data class Input(
        val usageInfo: UsageInfo,
        val methodDeclarationNode: SyntaxNode,
        val definitionLanguage: Language,
        val objectIdentifier: String,
        val usageFilePath: String,
        val definitionFilePath: String,
        val definitionLine: Int,
        val imports: List<ImportInfo>
    ) {
        /**
         * Generic over the caller's path and document types, so the providers passed here decide
         * how a path is read, mapped to a language and relativized.
         */
        public class Builder<Path, Document>(
            public val documentProvider: DocumentProvider<Path, Document>,
            public val languageProvider: LanguageProvider<Path>,
            public val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        ) {
            /**
             * Each step depends on the one before, and the first one that yields null ends the
             * build with null. The failing cases are no document text, an unknown language, a
             * failed parse, no identifier at the offset, a path that cannot be made relative to
             * root, or no enclosing method declaration.
             */
            public suspend fun build(definition: SourcePosition<Path>, root: Path, usageInfo: UsageInfo): Input? {
                val definitionDocumentText = documentProvider.textByPath(definition.path) ?: return null
                // The offset is turned into a position against the document text, and only its
                // line reaches Input.
                val definitionPosition = definition.offset.toPosition(definitionDocumentText)
                val definitionLanguage = languageProvider.language(definition.path) ?: return null
                val definitionAst = getAst(definitionDocumentText, definitionLanguage) ?: return null
                val identifierAtOffset = getIdentifierAtOffset(definitionAst, definitionLanguage, definition.offset)
                    ?: return null

                // Relativizing to root makes the definition path comparable with the usage path
                // tokens in the path features.
                val definitionPath = fileSystemProviderSelect.relativize(root, definition.path) ?: return null
                val methodDeclarationNode = getMethodDeclarationNode(
                    definitionAst,
                    definitionLanguage,
                    identifierAtOffset,
                ) ?: return null

                // Arguments are positional, so their order must follow the Input constructor.
                return Input(
                    usageInfo,
                    methodDeclarationNode,
                    definitionLanguage,
                    usageInfo.objectIdentifier,
                    usageInfo.filePath,
                    definitionPath,
                    definitionPosition.line,
                    usageInfo.imports,
                )
            }
        }
    }

    /**
     * Each property is found by featureDeclarations through reflection, so adding a property here
     * registers it without further wiring. The name string, not the property name, is the
     * feature's name, for example usage_path_tokenized is named usage_filename_tokenized.
     */
    public object Features {
        val usage_path_tokenized = FeatureDeclaration.text(name = "usage_filename_tokenized") {
            "tokenized path of the file containing the usage"
        }
        val definition_path_tokenized = FeatureDeclaration.text(name = "definition_filename_tokenized") {
            "tokenized path of the file containing the definition"
        }
        val definition_line = FeatureDeclaration.int(name = "definition_line") { "line of the definition" }
        val parent_class_identifier = FeatureDeclaration.text(name = "parent_class_identifier") {
            "identifier of the class enclosing the usage"
        }
        val object_identifier = FeatureDeclaration.text(name = "object_identifier") {
            "identifier of the object the function is called on"
        }
        val function_name = FeatureDeclaration.text(name = "function_name") {
            "name of the called function"
        }
        val file_tree_distance = FeatureDeclaration.int(name = "file_tree_distance") {
            "distance between the usage and the definition files in the file tree"
        }
        val args_count_matches = FeatureDeclaration.boolean(name = "args_count_matches") {
            "whether the number of arguments matches the number of parameters"
        }
        val args_params_precision_similarity = FeatureDeclaration.double(
            name = "args_params_precision_similarity"
        ) {
            "similarity between the arguments and the parameters"
        }
        val class_object_similarity_editex = FeatureDeclaration.double(
            name = "class_object_similarity_editex"
        ) {
            "editex similarity between the enclosing class and the object identifier"
        }
        val class_object_similarity_jaccard = FeatureDeclaration.double(
            name = "class_object_similarity_jaccard"
        ) {
            "jaccard similarity between the enclosing class and the object identifier"
        }
        val class_object_similarity_dice = FeatureDeclaration.double(
            name = "class_object_similarity_dice"
        ) {
            "dice similarity between the enclosing class and the object identifier"
        }
        val file_paths_recall_similarity = FeatureDeclaration.double(
            name = "file_paths_recall_similarity"
        ) {
            "similarity between the usage and the definition file paths"
        }
        val import_jaccard_similarity = FeatureDeclaration.double(
            name = "import_jaccard_similarity"
        ) {
            "best jaccard similarity between the object identifier and the imports"
        }
        val has_explicit_import = FeatureDeclaration.boolean(
            name = "has_explicit_import"
        ) {
            "whether the object identifier is imported explicitly"
        }
        val function_is_override = FeatureDeclaration.boolean(
            name = "function_is_override"
        ) {
            "whether the function overrides another one"
        }
        val function_is_private = FeatureDeclaration.boolean(
            name = "function_is_private"
        ) {
            "whether the function is private"
        }
        val function_is_protected = FeatureDeclaration.boolean(
            name = "function_is_protected"
        ) {
            "whether the function is protected"
        }
    }

    /**
     * Each feature value is handed to buildLazyFeaturesList as a lambda together with the filter,
     * rather than being computed up front.
     */
    override suspend fun computeFeatures(
        instance: Input,
        filter: FeatureFilter
    ): List<Feature> {
        return buildLazyFeaturesList(filter) {
            // Usage path tokens are joined with '/', so ["src", "a", "B.kt"] becomes "src/a/B.kt".
            this(Features.usage_path_tokenized) { instance.usageInfo.filePathTokens.joinToString("/") }
            // The relative definition path is emitted as is, without being split into tokens.
            this(Features.definition_path_tokenized) { instance.definitionFilePath }
            this(Features.definition_line) { instance.definitionLine }
            // A missing enclosing class becomes the empty string, and the three class and object
            // similarity features below use the same replacement.
            this(Features.parent_class_identifier) { instance.usageInfo.parentClassIdentifier ?: "" }
            this(Features.object_identifier) { instance.objectIdentifier }
            this(Features.function_name) { instance.usageInfo.functionName }
            // Usage path and relative definition path go to the FileTreeDistance shared by all
            // calls on this provider.
            this(Features.file_tree_distance) {
                fileTreeDistanceCache.extract(instance.usageFilePath, instance.definitionFilePath)
            }
            // Parameters are rebuilt from the declaration node here and again in the next feature.
            // With 2 parameters and 2 argument expressions the result is true, and with 3 and 2 it
            // is false.
            this(Features.args_count_matches) {
                val methodParams = ParameterInfo.build(instance.methodDeclarationNode, instance.definitionLanguage)
                methodParams.size == instance.usageInfo.argsExpressions.size
            }
            // Parameters are paired with arguments by position. Extra parameters get a null
            // argument and extra arguments are ignored. For example, 3 parameters and 2 arguments
            // give 3 calls, the last with null. Null similarities are dropped before averaging.
            // The result is 0.0 when no pair has a similarity.
            this(Features.args_params_precision_similarity) {
                val methodParams = ParameterInfo.build(instance.methodDeclarationNode, instance.definitionLanguage)
                methodParams.mapIndexed { idx, param ->
                    calcSimilarityToArgExpression(param, instance.usageInfo.argsExpressions.getOrNull(idx))
                }.filterNotNull().takeIf { it.isNotEmpty() }?.average() ?: 0.0
            }
            this(Features.class_object_similarity_editex) {
                EditexPhoneticDistance(instance.usageInfo.parentClassIdentifier ?: "", instance.objectIdentifier)
                    .value()
            }
            this(Features.class_object_similarity_jaccard) {
                Jaccard(instance.usageInfo.parentClassIdentifier ?: "", instance.objectIdentifier)
                    .value()
            }
            this(Features.class_object_similarity_dice) {
                Sorensen(instance.usageInfo.parentClassIdentifier ?: "", instance.objectIdentifier)
                    .value()
            }
            // The regex turns both backslashes and slashes into '/' before splitting, so
            // "a\b/C.java" gives ["a", "b", "C.java"], which is then compared with the usage path
            // tokens.
            this(Features.file_paths_recall_similarity) {
                Overlap.cosineWith(
                    instance.usageInfo.filePathTokens,
                    // turning file path into a string with '/'s as separators and then splitting by '/'
                    instance.definitionFilePath.replace("""[\\/]""".toRegex(), "/").split("/")
                )
                    .value()
            }
            // Items from all imports are flattened into one list, and the highest Jaccard value
            // between the object identifier and an item name wins. With no items at all the result
            // is 0.0.
            this(Features.import_jaccard_similarity) {
                instance.imports.flatMap { it.items }.maxOfOrNull {
                    Jaccard(instance.objectIdentifier, it.name).value()
                } ?: 0.0
            }
            // Exact, case-sensitive equality between the object identifier and any imported item
            // name.
            this(Features.has_explicit_import) {
                instance.imports.any { imp ->
                    imp.items.any { instance.objectIdentifier == it.name }
                }
            }
            // Only the text of the node right before the declaration is searched for "@Override".
            // A missing previous sibling gives false.
            this(Features.function_is_override) {
                (instance.methodDeclarationNode.prevSibling?.getText()?.contains("@Override")) ?: false
            }
            // Both modifier features are plain substring checks over the whole text of the
            // declaration node.
            this(Features.function_is_private) { instance.methodDeclarationNode.getText().contains("private") }
            this(Features.function_is_protected) { instance.methodDeclarationNode.getText().contains("protected") }
        }
    }

    // collects the declarations held by the properties of Features
    override val featureDeclarations: List<FeatureDeclaration<*>>
        get() {
            // Each property value is offered to all three extractors, and exactly one of them must
            // accept it.
            val extractors = listOf(
                FeatureDeclarationsExtractor.ofProperty,
                FeatureDeclarationsExtractor.ofIterable,
                FeatureDeclarationsExtractor.ofMapValues,
            )
            // isAccessible is set so that call works on every property, and the Features object
            // itself is passed as the receiver.
            return Features::class.declaredMemberProperties.flatMap { property ->
                property.isAccessible = true
                val propertyValue = property.call(Features)
                val returnTypeClassifier = property.returnType.classifier
                // A return type whose classifier is not a class, such as a type parameter,
                // contributes no declarations.
                if (returnTypeClassifier !is KClass<*>) {
                    emptyList()
                } else {
                    val extractedDeclarationsByExtractor = extractors.associateWith {
                        it.extract(returnTypeClassifier, propertyValue)
                    }
                    // Extractors that returned null did not recognize the value. None recognizing
                    // it skips the property, more than one makes require throw
                    // IllegalArgumentException, and exactly one gives its list.
                    val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
                    if (workedExtractors.isEmpty()) {
                        emptyList()
                    } else {
                        require(workedExtractors.size == 1) { "Ambiguous extraction of $property: $workedExtractors" }
                        requireNotNull(workedExtractors.first().value)
                    }
                }
            }
        }

    /**
     * Created once with the constructor's size and reused by the file tree distance feature across
     * all instances this provider processes.
     */
    private val fileTreeDistanceCache = FileTreeDistance(fileTreeDistanceCacheSize)
}
