/*
 * Runs git log with a delimited pretty format and turns the text output into GitCommit values. The
 * parse step splits the output into records, splits each record into fields and builds one commit
 * per record.
 */
package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitCommit
import ai.grazie.code.vcs.model.GitCommitMeta
import ai.grazie.code.vcs.model.GitLogProvider
import ai.grazie.code.vcs.model.GitUser
import ai.grazie.utils.mpp.time.Timestamp
import java.io.File

public object JVMGitLogProvider : JVMGitProviderBase(), GitLogProvider<File> {
    override suspend fun log(range: Pair<String, String>, repositoryRoot: File, strict: Boolean): List<GitCommit> {
        val (from, to) = range

        // "$from..$to" selects commits reachable from to but not from from.
        return parse(git(arrayOf("log", "--pretty=format:$FORMAT", "$from..$to"), repositoryRoot))
    }

    override suspend fun headCommit(repositoryRoot: File): GitCommit? =
        parse(git(arrayOf("log", "-1", "--pretty=format:$FORMAT"), repositoryRoot)).firstOrNull()

    private fun parse(output: String): List<GitCommit> {
        val lines = output.split("\u0001\u0001", "\u0003\u0003")
        return lines.mapNotNull { commit ->
            val fields = commit.split("\u0002\u0002")
            // Records without exactly six fields, such as an empty string left by split, are
            // dropped instead of failing.
            if (fields.size != 6) null else {
                // fields[3] is read as seconds and multiplied by 1000, so 1700000000 becomes
                // 1700000000000; a non-numeric value throws.
                GitCommit(
                    fields[0],
                    GitCommitMeta(
                        fields[4],
                        fields[5],
                        GitUser(fields[1], fields[2]),
                        Timestamp(fields[3].toLong() * 1000L)
                    )
                )
            }
        }
    }
}
