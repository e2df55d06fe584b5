/*
 * Builds a file graph from a flow of paths. Every path becomes a vertex, and references in
 * applicable files are collected and resolved. Each definition outside excluded paths then yields
 * an edge from the referring file to the definition's file, tagged with the reference text. The
 * stages before collection run on Dispatchers.Default, and nothing runs until collect pulls the
 * flow.
 */
package ai.grazie.code.features.repomap

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

suspend fun <Path, Reference> buildRepoMap(
    files: Flow<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    referenceProvider: ReferenceProvider<Path, Reference>,
    resolveProvider: ResolveProvider<Path, Reference>,
    select: FileSystemProvider.Select<Path>,
    cs: CoroutineScope,
): RepoMap<Path, Reference> {
    val graphBuilder = RepoMap.Builder.create<Path, Reference>()

    // Every file becomes a vertex, even if it is not resolvable
    val vFiles = files.onEach {
        graphBuilder.addVertex(it)
    }

    val sFiles = vFiles.filter { file ->
        resolveProvider.isApplicable(file)
    }

    // flatMapMerge runs the per-file reference flows concurrently, so pairs arrive in no fixed
    // file order.
    val sReferences = sFiles.flatMapMerge { file ->
        referenceProvider.collectReferences(file).map { reference ->
            file to reference
        }
    }

    val sDefinitions = sReferences.flatMapMerge { (file, reference) ->
        val identifier = referenceProvider.text(file, reference)
        resolveProvider.resolve(file, reference).map { definition ->
            Triple(file, identifier, definition)
        }
    }

    // Definitions outside the workspace do not produce edges
    val sDefinitionsFiltered = sDefinitions.filterNot { (_, _, definition) ->
        workspaceProvider.isExcluded(definition.path)
    }.flowOn(Dispatchers.Default)

    // Each resolved definition makes one updateEdge call with weight 1.0, so a reference resolving
    // to two definitions in one file gives two calls for that pair.
    sDefinitionsFiltered.collect { (file, identifier, definition) ->
        graphBuilder.updateEdge(
            from = file,
            to = definition.path,
            weight = 1.0,
            identifier = identifier,
        )
    }

    // build runs only after collect returns, so all vertices and edges are in place.
    return graphBuilder.build(
        referenceProvider = referenceProvider,
        resolveProvider = resolveProvider,
        select = select,
        cs = cs,
        workspace = workspaceProvider,
    )
}
