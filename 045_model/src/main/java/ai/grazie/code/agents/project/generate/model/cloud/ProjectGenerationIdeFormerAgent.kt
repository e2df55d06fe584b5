/*
 * Builds a project-generation agent on the remote client base class. The constructor takes
 * file-system and document providers plus a gateway client, turns them into four tools, and passes
 * those tools to the superclass with the project root and agent id.
 */
package ai.grazie.code.agents.project.generate.model.cloud

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.AgentId
import ai.grazie.code.agents.AiAgentIdeFormerRemoteClient
import ai.grazie.code.agents.project.generate.model.CreateFileTool
import ai.grazie.code.agents.project.generate.model.CreateFolderTool
import ai.grazie.code.agents.project.generate.model.FixFileTool
import ai.grazie.code.agents.project.generate.model.WriteFileTool
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.CoroutineScope

/**
 * Path must be non-null, while Document has no bound, and the superclass gets CoroutineScope as
 * its second type argument. WriteFileTool is the only tool built without write, and FixFileTool
 * takes all five provider arguments.
 */
class ProjectGenerationIdeFormerAgent<Path : Any, Document>(
    projectRoot: Path,
    select: FileSystemProvider.Select<Path>,
    write: FileSystemProvider.Write<Path>,
    serialization: FileSystemProvider.Serialization<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    documentEdit: DocumentProvider.Edit<Path, Document>,
    client: SuspendableAPIGatewayClient,
) : AiAgentIdeFormerRemoteClient<Path, CoroutineScope>(
    AgentId.ProjectGeneration,
    projectRoot,
    listOf(
        CreateFileTool(select, write, serialization),
        CreateFolderTool(select, write, serialization),
        WriteFileTool(documentProvider, documentEdit, select, serialization),
        FixFileTool(documentProvider, documentEdit, select, write, serialization),
    ),
    client,
)
