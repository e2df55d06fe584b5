/*
 * Turns one call usage into a labelled training example for fuzzy call resolution, or into
 * nothing. Candidate definitions come from the dummy resolve provider and are kept only when their
 * count lies within the resolver's bounds. Each candidate is parsed, reduced to its enclosing
 * method declaration and scored with the fuzzy resolve features. When IJ usages are given, each
 * candidate is also checked against the IJ definitions for the same usage. At most one
 * FuzzyResolveDataPoint is emitted to the collector per call.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset

import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider
import ai.grazie.code.ml.fuzzy.resolve.utils.ParameterInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo
import ai.grazie.code.ml.fuzzy.resolve.utils.extractModifiers
import ai.grazie.code.ml.fuzzy.resolve.utils.getAst
import ai.grazie.code.ml.fuzzy.resolve.utils.getIdentifierAtOffset
import ai.grazie.code.ml.fuzzy.resolve.utils.getMethodDeclarationNode

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureSet

import java.nio.file.Path

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

internal suspend fun FlowCollector<FuzzyResolveDataPoint>.resolveCallsFlow(
    projectRoot: Path,
    usageInfo: UsageInfo,
    dummyResolveProvider: DummyResolveProvider<Path, Path>,
    resolver: DummyResolver,
    ijUsages: Map<String, IJDataPoint>?,
    inputBuilder: FuzzyResolveFeatureProvider.Input.Builder<Path, Path>
) {
    // Paths are taken relative to the parent of projectRoot. The same base is used for relativize
    // below and for the input builder, so usageInfo.filePath and stored definition paths share one
    // root.
    val callFilename = projectRoot.parent.resolve(usageInfo.filePath)

    val definitions =
        try {
            // Taking maxDefinitions + 1 shows whether there are too many candidates without
            // collecting them all. With max 5, up to 6 are read, and 6 fails the size check. This
            // return, like a count below minDefinitions, leaves the whole function without
            // emitting.
            dummyResolveProvider
                .resolve(
                    callFilename,
                    usageInfo.offset,
                )
                .take(resolver.maxDefinitions + 1)
                .toList()
                .takeIf { it.size >= resolver.minDefinitions && it.size <= resolver.maxDefinitions } ?: return
        } catch (e: Exception) {
            // After a resolve failure the list is empty, so no DefinitionInfo is built and the
            // check after the loop returns without emitting.
            println("Exception occurred during resolve in $callFilename")
            println(e.stackTraceToString())
            listOf()
        }

    // This is null when ijUsages is null or holds no entry under this usage's key.
    val ijDefinitions = ijUsages?.get(getUniqueKey(usageInfo))?.definitions
    // In labeled-only mode, usages with no IJ labels are skipped before any parsing or feature
    // work.
    if (resolver.labeledOnly && ijDefinitions == null) return

    val definitionInfos = mutableListOf<DefinitionInfo>()
    // The index is the candidate's place in the resolver's order and is kept even when earlier
    // candidates are skipped, so stored indexes can have gaps.
    definitions.forEachIndexed { index, definition ->
        val definitionDocument = JVMDocumentProvider.text(definition.path).toString()
        // Candidates in a file whose language is not recognised are skipped.
        val language = JVMLanguageProvider.language(definition.path) ?: return@forEachIndexed
        // The cached AST is preferred; a freshly parsed tree is used for this candidate only and
        // is not written back to the cache.
        val definitionRoot = resolver.fileToAstCache[definition.path] ?: getAst(definitionDocument, language) ?: return@forEachIndexed
        val definitionIdentifierNode = getIdentifierAtOffset(
            definitionRoot,
            language,
            definition.offset,
        )
        // Candidates whose identifier has no enclosing method declaration are dropped.
        val methodDeclNode = getMethodDeclarationNode(definitionRoot, language, definitionIdentifierNode) ?: return@forEachIndexed
        val definitionRelativePath = projectRoot.parent.relativize(definition.path).toString()

        val position = Documents.toPosition(definition.offset, definitionDocument)
        // Null when no IJ labels exist for this usage
        val isIJDefinition = ijDefinitions?.any {
            // A match needs the same relative path, line and column, with the label's offset field
            // compared against the column.
            it.filePath == definitionRelativePath && it.line == position.line && it.offset == position.column
        }

        val inputPosition = SourcePosition(definition.path, definition.offset)
        // If no feature input can be built, this candidate is skipped.
        val input = inputBuilder.build(inputPosition, projectRoot.parent, usageInfo) ?: return@forEachIndexed
        val features = resolver.fuzzyResolveFeatureProvider.provideFeatures(input, FeatureSet.ALL)

        val methodParams = ParameterInfo.build(methodDeclNode, language)
        // Each feature lookup uses single, which throws unless exactly one feature has that name.
        // The Boolean casts throw if the feature has another type, and any such exception escapes
        // the whole function.
        definitionInfos.add(
            DefinitionInfo(
                definitionRelativePath,
                definition.offset,
                position.line,
                position.column,
                language.name,
                isIJDefinition,
                index,
                methodParams.map { it.name },
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.parent_class_identifier.name }
                    .asStringFeature
                    .stringValue,
                (features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.args_count_matches.name } as Feature.Boolean)
                    .booleanValue,
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.file_tree_distance.name }
                    .asInt32Feature
                    .int32Value,
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.import_jaccard_similarity.name }
                    .asDoubleFeature
                    .doubleValue,
                (features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.has_explicit_import.name } as Feature.Boolean)
                    .booleanValue,
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.class_object_similarity_editex.name }
                    .asDoubleFeature
                    .doubleValue,
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.class_object_similarity_jaccard.name }
                    .asDoubleFeature
                    .doubleValue,
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.class_object_similarity_dice.name }
                    .asDoubleFeature
                    .doubleValue,
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.file_paths_recall_similarity.name }
                    .asDoubleFeature
                    .doubleValue,
                features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.args_params_precision_similarity.name }
                    .asDoubleFeature
                    .doubleValue,
                extractModifiers(methodDeclNode, language) ?: listOf(),
                (features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.function_is_override.name } as Feature.Boolean)
                    .booleanValue,
                (features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.function_is_private.name } as Feature.Boolean)
                    .booleanValue,
                (features
                    .single { it.name == FuzzyResolveFeatureProvider.Features.function_is_protected.name } as Feature.Boolean)
                    .booleanValue
            )
        )
    }
    // No usable candidate means no data point.
    if (definitionInfos.isEmpty()) return
    // In labeled-only mode, a usage is kept only if at least one kept candidate matches an IJ
    // definition; null flags count as no match.
    if (resolver.labeledOnly && definitionInfos.none { it.isIJDefinition == true }) return
    // The data point copies the usage's own fields and attaches every collected candidate.
    emit(
        FuzzyResolveDataPoint(
            usageInfo.filePath,
            usageInfo.offset,
            usageInfo.position.line,
            usageInfo.position.column,
            usageInfo.language,
            usageInfo.name,
            usageInfo.arguments,
            usageInfo.imports,
            usageInfo.objectIdentifier,
            definitionInfos
        )
    )
}
