package ai.grazie.code.prompt.agents

/** Describes the code context that a tool takes as its "context" parameter. */
internal val codeContextTextBuilder: String =
    "Code context for the request: the relevant file paths, code excerpts and findings so far, as plain text."
