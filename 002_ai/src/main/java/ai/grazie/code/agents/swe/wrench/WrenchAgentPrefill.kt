/*
 * Prefills an agent's context by running file tools through the PrefillDSL receiver. project lists
 * the root with a depth of 2, then reads README files found by visit(2) and likely build files
 * found by visit(1). read fetches a whole file unless a given range spans 300 lines or more.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.prefill.model.PrefillDSL
import ai.grazie.code.files.model.DocumentProvider
import ai.jetbrains.code.agents.micro.prefill.code.isLikelyBuildFile
import ai.jetbrains.code.agents.micro.prefill.code.isReadme
import ai.koog.agents.ext.tool.file.ListDirectoryTool
import ai.koog.agents.ext.tool.file.ReadFileTool
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.koog.rag.base.files.FileSystemProvider

/**
 * Project prefill: README and build files at the project
 */
public suspend fun <Path> PrefillDSL.project(
    root: Path,
    list: ListDirectoryTool<*>,
    read: ReadFileTool<*>,
    fs: FileSystemProvider.ReadWrite<Path>
) {
    // If the listing yields null, nothing is visited or read.
    execute(list, ListDirectoryTool.Args(fs.toAbsolutePathString(root), 2))?.let {
        with(it.root) {
            visit(2) { entry ->
                if (entry is FileSystemEntry.File && isReadme(entry)) {
                    // The labeled receiver calls the PrefillDSL's execute rather than any execute
                    // on the listing root that with brings into scope.
                    this@project.execute(read, ReadFileTool.Args(entry.path))
                }
            }

            visit(1) { entry ->
                if (entry is FileSystemEntry.File && isLikelyBuildFile(entry)) {
                    this@project.execute(read, ReadFileTool.Args(entry.path))
                }
            }
        }
    }
}

public suspend fun PrefillDSL.read(
    path: String,
    read: ReadFileTool<*>,
    range: DocumentProvider.DocumentRange? = null
) {
    execute(
        read,
        when {
            // For example, a null range or one of 120 lines reads the whole file, while a 450-line
            // range reads only from its start line to its end line.
            range == null || range.lines < 300 -> ReadFileTool.Args(path)
            else -> ReadFileTool.Args(path, range.start.line, range.end.line)
        }
    )
}
