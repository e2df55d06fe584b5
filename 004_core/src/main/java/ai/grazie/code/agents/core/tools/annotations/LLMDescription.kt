package ai.grazie.code.agents.core.tools.annotations

/** Describes a tool argument or result to the LLM, as in the JSON schemas of structured output. */
public typealias LLMDescription = ai.grazie.code.prompt.structure.json.LLMDescription
