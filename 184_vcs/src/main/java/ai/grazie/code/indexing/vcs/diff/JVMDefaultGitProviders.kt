/*
 * Bundles the JVM diff, log and meta providers with the path factory into one ready-made
 * GitProviders set over java.nio Path.
 */
package ai.grazie.code.indexing.vcs.diff

import ai.grazie.code.indexing.vcs.model.GitProviders
import ai.grazie.code.vcs.jvm.JVMGitDiffProvider
import ai.grazie.code.vcs.jvm.JVMGitLogProvider
import ai.grazie.code.vcs.jvm.JVMGitMetaProvider
import java.nio.file.Path

object JVMDefaultGitProviders : GitProviders<Path>(
    JVMGitDiffProvider,
    JVMGitLogProvider,
    JVMGitMetaProvider,
    JVMGitRelativePathFactory
)
