/*
 * Builds a project-generation agent rooted at the given working directory. It wires in JVM
 * file-system providers for selecting, writing and serializing files, the JVM document provider
 * and its edit support, and the gateway client.
 */
package ai.grazie.code.agents.project.generate.cli.cloud

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.project.generate.model.cloud.ProjectGenerationIdeFormerAgent
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import java.nio.file.Path

/**
 * Each call constructs a new agent and does not start it; the caller runs it.
 */
public fun createProjectGenerationCloudAgent(
    workingDirectory: Path,
    client: SuspendableAPIGatewayClient,
): ProjectGenerationIdeFormerAgent<Path, Path> {
    return ProjectGenerationIdeFormerAgent(
        projectRoot = workingDirectory,
        select = JVMFileSystemProvider.Select,
        write = JVMFileSystemProvider.Write,
        serialization = JVMFileSystemProvider.Serialization,
        documentProvider = JVMDocumentProvider,
        documentEdit = JVMDocumentProvider.Edit,
        client = client,
    )
}
