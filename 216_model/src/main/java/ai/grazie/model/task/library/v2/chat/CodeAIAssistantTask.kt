package ai.grazie.model.task.library.v2.chat

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** The product that the assistant serves, e.g. "VSCode". */
@Serializable
public data class CodeAIAssistantProduct(val name: String)

/** A message of an assistant chat. */
@Serializable
public sealed class TasksChatMessage

@Serializable
public data class TasksChatUserMessage(val content: String) : TasksChatMessage()

@Serializable
public data class TasksChatAssistantMessage(val content: String) : TasksChatMessage()

/** The assistant's call of [functionName] with JSON arguments [content]. */
@Serializable
public data class TasksChatFunctionCallMessage(val functionName: String, val content: String) : TasksChatMessage()

/** What the call of [functionName] gave. */
@Serializable
public data class TasksChatFunctionResponseMessage(val functionName: String, val result: String) : TasksChatMessage()

/** A task that the user asked the chat to run, by its [taskName]. */
@Serializable
public data class TasksChatTaskMessage(val taskName: String) : TasksChatMessage()

/** The call of a task made from the chat, with its answer. */
@Serializable
public data class TasksChatTaskCallMessage(val taskName: String, val result: String) : TasksChatMessage()

/** The messages of an assistant chat, in order. */
@Serializable
public data class TasksChat(val messages: List<TasksChatMessage>) {
    public class Builder {
        public val messages: MutableList<TasksChatMessage> = mutableListOf()

        public fun messages(messages: List<TasksChatMessage>) {
            this.messages += messages
        }
    }

    public companion object {
        public fun build(body: Builder.() -> Unit): TasksChat = TasksChat(Builder().apply(body).messages.toList())
    }
}

/** The coding assistant's chat: answers the [chat][Schema.chat], and may call the offered [functions][Schema.functions]. */
public object CodeAIAssistantTask {
    public val name: TaskName = TaskName("code-ai-assistant")

    public object Schema {
        public val chat: TaskParameters.Key<TasksChat> = TaskParameters.Key("chat", TasksChat.serializer())
        public val product: TaskParameters.Key<CodeAIAssistantProduct> = TaskParameters.Key("product", CodeAIAssistantProduct.serializer())
        public val functions: TaskParameters.Key<List<String>> = TaskParameters.Key("functions", ListSerializer(String.serializer()))
    }

    public fun default(product: CodeAIAssistantProduct, chat: TasksChat, functions: List<String>): TaskCall =
        TaskCall(name tag Default.tag, TaskParameters.build {
            add(Schema.chat, chat)
            add(Schema.product, product)
            add(Schema.functions, functions)
        })
}
