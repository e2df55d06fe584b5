package ai.grazie.model.llm.chat.function

import ai.grazie.utils.json.JSONObject

/** A function (tool) offered to the LLM: its [name], [description] and the JSON schema of its [parameters]. */
public data class LLMFunction(val name: String, val description: String, val parameters: LLMFunctionParameters)

/** The JSON schema of a function's arguments. */
public data class LLMFunctionParameters(val schema: JSONObject)
