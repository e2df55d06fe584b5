package ai.jetbrains.code.prompt.dsl

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.jetbrains.code.prompt.executor.grazie.converters.toProfileID
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.params.LLMParams
import kotlinx.serialization.Serializable

/**
 * The conversation that is sent to the [model] as one request: [messages] in order, named by [id]
 * (the prompt id the service reports usage under) and answered with [params].
 */
@Serializable
public data class Prompt(
    val messages: List<Message>,
    val id: String,
    val model: LLModel = DEFAULT_MODEL,
    val params: LLMParams = LLMParams(),
) {
    public fun withMessages(update: (List<Message>) -> List<Message>): Prompt = copy(messages = update(messages))

    public fun withParams(params: LLMParams): Prompt = copy(params = params)

    public companion object {
        /** The model of a prompt that names none. */
        public val DEFAULT_MODEL: LLModel = JetBrainsAIModels.OpenAI.GPT4o
    }
}

/** Builds a prompt for [model]. */
public fun prompt(model: LLModel, id: String, params: LLMParams = LLMParams(), build: PromptBuilder.() -> Unit): Prompt =
    PromptBuilder(model, id, params).apply(build).build()

/** Builds a prompt for the default model; the model may be given later at execution. */
public fun prompt(id: String, params: LLMParams = LLMParams(), build: PromptBuilder.() -> Unit): Prompt =
    prompt(Prompt.DEFAULT_MODEL, id, params, build)

/** Builds a prompt for the model of the platform [profile], reported under [promptId]. */
public fun prompt(profile: LLMProfileID, promptId: LLMPromptID, params: LLMParams = LLMParams(), build: PromptBuilder.() -> Unit): Prompt =
    prompt(JetBrainsAIModels.all.first { it.toProfileID() == profile }, promptId.id, params, build)

/** Continues [existing] with the messages that [build] adds. */
public fun prompt(existing: Prompt, build: PromptBuilder.() -> Unit): Prompt =
    PromptBuilder(existing.model, existing.id, existing.params, existing.messages).apply(build).build()
