/*
 * Wires three providers into one tool stage. Glob search uses the structure filter and regex
 * search uses the content scan. Token search uses both, and all of them resolve paths through the
 * same read-only fs.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool

/**
 * Registers every read tool over fs, then the glob, regex and token search tools, all on the same fs.
 */
internal class ToolStageLambda<Path : Any>(
    fs: FileSystemProvider.ReadOnly<Path>,
    content: ContentSearchProvider.Scan<Path>,
    structure: StructureSearchProvider.Filter<Path>,
) : Function1<ToolStage.Builder, Unit> by (fun ToolStage.Builder.() {
    with(FileSystemReadTools) { all(fs) }

    tool(GlobSearchTool(structure, fs))
    tool(RegexSearchTool(content, fs))
    /**
     * Token search is the only tool given both the content scan and the structure filter.
     */
    tool(TokensSearchTool(content, structure, fs))
})
