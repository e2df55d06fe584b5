/*
 * Collects a prompt's messages in call order in one mutable list that starts with any messages
 * passed in, which is how an existing prompt is continued. Each role method appends one message,
 * and its lambda form renders the text first. The inner tool builder appends to the same list.
 * build takes a snapshot of the list together with the fixed model, id and params.
 */
package ai.jetbrains.code.prompt.dsl

import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.params.LLMParams
import ai.jetbrains.code.prompt.text.TextContentBuilder
import ai.jetbrains.code.prompt.text.TextDsl
import ai.jetbrains.code.prompt.text.text

/** Adds the messages of a [Prompt] in order. */
@TextDsl
public class PromptBuilder internal constructor(
    private val model: LLModel,
    private val id: String,
    private val params: LLMParams,
    messages: List<Message> = emptyList(),
) {
    /**
     * Copied, so appending never changes the list the caller passed in.
     */
    private val messages = messages.toMutableList()

    public fun system(content: String) {
        messages += Message.System(content)
    }

    public fun system(body: TextContentBuilder.() -> Unit): Unit = system(text(body))

    public fun user(content: String) {
        messages += Message.User(content)
    }

    public fun user(body: TextContentBuilder.() -> Unit): Unit = user(text(body))

    public fun assistant(content: String) {
        messages += Message.Assistant(content)
    }

    public fun assistant(body: TextContentBuilder.() -> Unit): Unit = assistant(text(body))

    public fun message(message: Message) {
        messages += message
    }

    public fun messages(messages: List<Message>) {
        this.messages += messages
    }

    /** Adds tool calls and their results. */
    public fun tool(body: ToolMessageBuilder.() -> Unit): Unit = ToolMessageBuilder().body()

    /**
     * Inner, so calls and results go into the outer builder's list, interleaved with the other
     * messages in the order they are written.
     */
    public inner class ToolMessageBuilder {
        public fun call(call: Message.Tool.Call) {
            messages += call
        }

        public fun call(id: String?, tool: String, content: String): Unit = call(Message.Tool.Call(id, tool, content))

        public fun result(result: Message.Tool.Result) {
            messages += result
        }

        public fun result(id: String?, tool: String, content: String): Unit = result(Message.Tool.Result(id, tool, content))
    }

    /**
     * toList copies the list, so messages added after build do not change the built prompt.
     */
    public fun build(): Prompt = Prompt(messages.toList(), id, model, params)
}
