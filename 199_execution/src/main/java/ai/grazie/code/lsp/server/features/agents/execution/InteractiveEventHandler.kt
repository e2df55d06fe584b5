/*
 * Builds an EventHandler that mirrors agent execution events into a tree of execution frames held
 * in a shared MutableStateFlow. A tool call creates a new agent or tool frame and appends it to
 * the first unfinished agent frame the traversal reaches. Results, failures and invalid calls
 * finish the first unfinished frame whose tool name and args match the event. The strategy's final
 * result or error finishes the unfinished frame named by strategyName. Each change runs inside
 * state.update, so collectors only ever see complete tree snapshots.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.micro.tool.ThinkTool
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class InteractiveEventHandler(private val state: MutableStateFlow<AgentInteractiveExecutionData>) {

    companion object {
        /**
         * Wraps the flow in a new handler and returns only its EventHandler, so callers never keep
         * the InteractiveEventHandler instance.
         */
        fun create(state: MutableStateFlow<AgentInteractiveExecutionData>): EventHandler {
            val handler = InteractiveEventHandler(state)
            return handler.createHandler()
        }
    }

    fun createHandler(): EventHandler {
        return EventHandler {
            onToolCall { stage, tool, args ->
                // A tool without a description is shown by its name.
                val description = InteractiveToolDescription.all[tool.name]
                val action = description?.action?.invoke(args) ?: tool.name

                state.update {
                    // A tool whose description sets isAgent becomes an agent frame that later tool
                    // calls can nest under. Any other tool becomes a leaf tool frame, and a
                    // ThinkTool call is flagged as reasoning.
                    val data = when {
                        description?.isAgent == true -> {
                            AgentInteractiveExecutionData(
                                uuid = UUID.randomUUID(),
                                name = tool.name,
                                description = action,
                                args = args,
                                children = emptyList()
                            )
                        }
                        else -> {
                            ToolInteractiveExecutionData(
                                uuid = UUID.randomUUID(),
                                name = tool.name,
                                description = action,
                                args = args,
                                isReasoning = tool is ThinkTool
                            )
                        }
                    }

                    // Attach the new call to the first running agent frame
                    var isDone = false
                    it.updateRecursively { frame ->
                        if (!frame.isFinished() && !isDone && frame is AgentInteractiveExecutionData) {
                            isDone = true

                            frame.copy(children = frame.children + data)
                        } else {
                            frame
                        }
                    }
                }
            }

            onToolResult { stage, tool, args, result ->
                state.update {
                    var isDone = false
                    it.updateRecursively { frame ->
                        if (!frame.isFinished() && !isDone && frame.name == tool.name && frame.args == args) {
                            isDone = true

                            frame.finish(Result.success(result))
                        } else {
                            frame
                        }
                    }
                }
            }

            onToolFailed { stage, tool, args, exception ->
                state.update {
                    var isDone = false
                    it.updateRecursively { frame ->
                        if (!frame.isFinished() && !isDone && frame.name == tool.name && frame.args == args) {
                            isDone = true

                            frame.finish(Result.failure(exception))
                        } else {
                            frame
                        }
                    }
                }
            }

            onInvalidToolCall { stage, tool, args, error ->
                state.update {
                    var isDone = false
                    it.updateRecursively { frame ->
                        if (!frame.isFinished() && !isDone && frame.name == tool.name && frame.args == args) {
                            isDone = true

                            // An invalid call is stored as a failure: the reported error is
                            // wrapped in an Exception whose message starts with "Invalid tool
                            // call:".
                            frame.finish(Result.failure(Exception("Invalid tool call: $error")))
                        } else {
                            frame
                        }
                    }
                }
            }

            handleResult { result ->
                state.update {
                    var isDone = false
                    it.updateRecursively { frame ->
                        if (!frame.isFinished() && !isDone && frame.name == strategyName) {
                            isDone = true

                            frame.finish(Result.success(ToolResult.Text(result!!)))
                        } else {
                            frame
                        }
                    }
                }
            }

            handleError { exception ->
                state.update {
                    var isDone = false
                    it.updateRecursively { frame ->
                        if (!frame.isFinished() && !isDone && frame.name == strategyName) {
                            // The strategy's error finishes that same named frame as a failure,
                            // the same way the final result finishes it as a success.
                            isDone = true

                            frame.finish(Result.failure(exception))
                        } else {
                            frame
                        }
                    }
                }

                true
            }
        }
    }
}
