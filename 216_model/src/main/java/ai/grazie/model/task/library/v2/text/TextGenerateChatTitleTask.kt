/*
 * Describes the chat-title task by its name and its one parameter key; default puts a chat under
 * that key and makes a call whose name carries the default tag.
 */
package ai.grazie.model.task.library.v2.text

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.library.v2.Default

/** Writes a short title for a [chat][Schema.chat]. */
public object TextGenerateChatTitleTask {
    public val name: TaskName = TaskName("text-generate-chat-title")

    public object Schema {
        public val chat: TaskParameters.Key<LLMChat> = TaskParameters.Key("chat", LLMChat.serializer())
    }

    public fun default(chat: LLMChat): TaskCall = TaskCall(name tag Default.tag, TaskParameters.build { add(Schema.chat, chat) })
}
