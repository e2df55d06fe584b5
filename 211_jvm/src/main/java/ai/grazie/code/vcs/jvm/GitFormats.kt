package ai.grazie.code.vcs.jvm

/**
 * The `git diff` options used for the diffs that commit messages are generated from: plain text,
 * with no colours and no external diff program.
 */
val VcsAiGenerateCommitMessageDefaultGitArgs: List<String> = listOf("--no-color", "--no-ext-diff", "--no-renames")

/**
 * The `git log` format that [JVMGitLogProvider] parses: each record is wrapped in `\u0001\u0001` and
 * `\u0003\u0003`, and its fields (hash, author name, author email, author time in seconds, subject,
 * body) are separated by `\u0002\u0002`, so subjects and bodies may hold new lines.
 */
val FORMAT: String = listOf("%H", "%an", "%ae", "%at", "%s", "%b")
    .joinToString(separator = "\u0002\u0002", prefix = "\u0001\u0001", postfix = "\u0003\u0003")
