/*
 * Records a scripted exploration as tool calls in a prefill. It lists the agent root two levels
 * deep, then runs a filename glob for each entity and reads the hits when there are few. For a
 * reference with no filename hit, it runs a whole-word regex search and reads those few hits too.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.micro.prefill.model.PrefillDSL
import ai.grazie.code.files.tool.read.ListDirectoryTool
import ai.grazie.code.files.tool.read.ReadFileTool
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.grazie.code.files.tool.utils.FileSystemEntry

internal suspend fun PrefillDSL.searchEntities(
    agent: FindMicroAgent,
    entities: List<CodeQueryEntity>,
    request: FindMicroAgent.Request,
) = execute(
    tool = agent.list,
    args = ListDirectoryTool.Args(
        path = agent.fs.toAbsolutePathString(agent.root),
        maxDepth = 2,
    ),
).let {
    // For an entity named Foo the glob is *Foo*, matching any name containing it under
    // request.path; a null glob result skips the entity.
    entities.forEach { entity ->
        execute(
            tool = agent.glob,
            args = GlobSearchTool.Args(
                pattern = "*${entity.name}*",
                path = request.path,
            ),
        )?.also { globResult ->
            // Only read the matched files when the search narrowed down to a few hits
            if (globResult.entries.size < 5) globResult.entries
                .filterIsInstance<FileSystemEntry.File>()
                .forEach {
                    execute(
                        tool = agent.read,
                        args = ReadFileTool.Args(it.path),
                    )
                }

            if (entity is CodeQueryEntity.Reference) {
                // The regex fallback runs only when the glob found nothing; the \b anchors keep
                // FooBar from matching a reference to Foo.
                if (globResult.entries.isEmpty()) {
                    execute(
                        tool = agent.regex,
                        args = RegexSearchTool.Args(
                            path = request.path,
                            pattern = """\b${entity.name}\b""",
                        ),
                    )?.also { regexResult ->
                        if (regexResult.entries.size < 5) regexResult.entries.forEach {
                            execute(
                                tool = agent.read,
                                args = ReadFileTool.Args(it.path),
                            )
                        }
                    }
                }
            }
        }
    }
}
