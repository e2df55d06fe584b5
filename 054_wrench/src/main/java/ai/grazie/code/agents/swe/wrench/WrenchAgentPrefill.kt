/*
 * Builds the agent's opening context by running list and read tools: project lists the root two
 * levels deep, then reads README files and top-level build files, while read fetches a file whole
 * or by line range.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.prefill.model.PrefillDSL
import ai.jetbrains.code.agents.micro.prefill.code.isLikelyBuildFile
import ai.jetbrains.code.agents.micro.prefill.code.isReadme
import ai.koog.agents.ext.tool.file.ListDirectoryTool
import ai.koog.agents.ext.tool.file.ReadFileTool
import ai.koog.rag.base.files.DocumentProvider
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.model.FileSystemEntry

suspend fun <Path> PrefillDSL.project(
    root: Path,
    list: ListDirectoryTool<*>,
    read: ReadFileTool<*>,
    fs: FileSystemProvider.ReadWrite<Path>
) {
    // A null listing ends the prefill early, so no file is read.
    val files = execute(list, ListDirectoryTool.Args(fs.toAbsolutePathString(root), 2)) ?: return

    // README files up to depth 2, then build files at the top level
    files.root.visit(2) {
        if (it is FileSystemEntry.File && isReadme(it)) {
            execute(read, ReadFileTool.Args(it.path))
        }
    }

    // This pass starts only after every README read, so build files come later in the context.
    files.root.visit(1) {
        if (it is FileSystemEntry.File && isLikelyBuildFile(it)) {
            execute(read, ReadFileTool.Args(it.path))
        }
    }
}

// Only ranges of at least 300 lines are read partially; otherwise the whole file is read
suspend fun PrefillDSL.read(path: String, read: ReadFileTool<*>, range: DocumentProvider.DocumentRange? = null) {
    execute(
        read,
        if (range?.let {(it.lines >= 300)} == true) ReadFileTool.Args(path, (range.start.line), range.end.line) else ReadFileTool.Args(path)
    )
}
