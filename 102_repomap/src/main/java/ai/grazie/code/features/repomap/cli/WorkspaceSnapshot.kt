package ai.grazie.code.features.repomap.cli

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.traverseAllFilesUnder
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.WorkspaceProvider

import java.nio.file.Path

/** The files of a workspace, listed once, with the workspace they were listed from. */
class WorkspaceSnapshot(val files: List<Path>, val workspaceProvider: WorkspaceProvider<Path>)

/** The files under [project] that the workspace keeps: hidden, dot-ignored and [pathsToIgnore] paths left out. */
suspend fun buildWorkspaceSnapshot(project: Path, pathsToIgnore: Regex? = null): WorkspaceSnapshot {
    val workspaceProvider = JVMWorkspaceProvider(setOf(project), pathsToIgnore)
    val keptByWorkspace = object : TraversalFilter<Path> {
        override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean =
            path == project || !workspaceProvider.isExcluded(path)
    }
    val files = traverseAllFilesUnder(listOf(project), JVMFileSystemProvider.Select, keptByWorkspace)
    return WorkspaceSnapshot(files, workspaceProvider)
}
