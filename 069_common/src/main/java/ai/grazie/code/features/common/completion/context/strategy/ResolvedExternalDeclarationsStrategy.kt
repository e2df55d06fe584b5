/*
 * Builds a legacy strategy around an anonymous collector that finds references at the offset,
 * resolves each one, and reads the declaration at every target outside the current file. The
 * collector is wrapped in a ContextCollectionStrategy with no scorers and an all-context picker.
 * The delegate builds that strategy lazily.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.DeclarationByIdentifierOffsetProvider
import ai.grazie.code.insight.model.ReferenceByRequestProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList

/**
 * The declarations in other files that the references before the offset resolve to ([referenceProvider] chooses them,
 * [resolveProvider] resolves them, [declarationProvider] reads each declaration), nearest reference first, each once.
 */
fun <Path> legacyResolvedExternalDeclarationsStrategy(
    fs: FileSystemProvider.ReadOnly<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    referenceProvider: ReferenceByRequestProvider<Path, Int, SyntaxNode>,
    resolveProvider: ResolveProvider<Path, SyntaxNode>,
    declarationProvider: DeclarationByIdentifierOffsetProvider<Path>,
    preScoreLimit: Int,
    softTimeout: Duration,
    referencesDescription: String,
    configurations: Map<String, Any>,
): LegacyContextCollectionStrategy<Path> {
    // The collector is created as soon as the factory runs. The ContextCollectionStrategy that
    // wraps it is only built on first use, through the lambda handed to the delegate.
    val collector = object : ContextCollector<Path> {
        override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
            // If either provider rejects the current file, the flow completes empty. The
            // declaration provider is checked per target instead, because targets lie in other
            // files.
            if (!referenceProvider.isApplicable(path) || !resolveProvider.isApplicable(path)) return
            // Keys are (path, offset) pairs of resolved targets, shared across all references. If
            // two references resolve to (B.java, 120), only the first emits it.
            val seen = HashSet<Pair<Path, Int>>()
            // All references are gathered before any is resolved, so targets are processed in the
            // order the reference flow produced them.
            referenceProvider.collectReferences(path, offset).toList().forEach { reference ->
                resolveProvider.resolve(path, reference).toList()
                    .filter { it.path != path && seen.add(it.path to it.offset) && declarationProvider.isApplicable(it.path) }
                    .forEach { position ->
                        declarationProvider.declaration(position.path, position.offset)?.let {
                            // A null declaration emits nothing, but its position stays in seen.
                            // The origin string equals the strategy name.
                            emit(CollectedContext(position.path, it, "ResolvedExternalDeclarations", ContextType.Declarations))
                        }
                    }
            }
        }
    }
    // Passing preScoreLimit and softTimeout here caps how much the wrapped strategy collects.
    return LegacyContextCollectionStrategyDelegate(
        "ResolvedExternalDeclarations",
        "Declarations in other files that the $referencesDescription resolve to",
        { ContextCollectionStrategy(collector, emptyList(), listOf(allContextPicker()), workspaceProvider, documentProvider, ContextCollectionStrategy.Configuration()) },
        preScoreLimit,
        softTimeout,
    )
}
