/*
 * Collects the interceptors that installed features register and runs them at each step of an
 * agent's run. Each intercept method wraps the feature's handler in a closure that binds the
 * feature instance and appends it to one of six lists; the internal on-methods run a list's
 * closures in registration order, each awaited before the next. The LLM-call handlers share two
 * lists, and each closure checks whether tools were offered, so a call reaches either a feature's
 * with-tools handlers or its without-tools handlers, never both.
 */
package ai.grazie.code.agents.local.features

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.graph.LocalAgentNode
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

/**
 * Tells the installed features of an agent's steps: the strategy's start and end, each node, and
 * each LLM call (with tools offered or without).
 */
public class AIAgentPipeline {
    /** The strategy that runs, for the [feature] told of it. */
    public class StrategyContext<F>(public val strategy: LocalAgentStrategy, public val feature: F)

    /** The stage that calls the LLM, for the [feature] told of it. */
    public class LLMCallContext<F>(public val context: LocalAgentStageContext, public val feature: F)

    /**
     * The lists only grow, through the intercept methods; nothing here removes an entry, so
     * registering a feature twice runs its handlers twice.
     */
    private val strategyStarted = mutableListOf<suspend (LocalAgentStrategy) -> Unit>()
    private val strategyFinished = mutableListOf<suspend (LocalAgentStrategy, String?) -> Unit>()
    private val beforeNode = mutableListOf<suspend (LocalAgentNode<*, *>, LocalAgentStageContext, Any?) -> Unit>()
    private val afterNode = mutableListOf<suspend (LocalAgentNode<*, *>, LocalAgentStageContext, Any?, Any?) -> Unit>()
    private val beforeLLMCall = mutableListOf<suspend (LocalAgentStageContext, Prompt, List<ToolDescriptor>) -> Unit>()
    private val afterLLMCall = mutableListOf<suspend (LocalAgentStageContext, Prompt, List<Message.Response>, List<ToolDescriptor>) -> Unit>()

    public fun <F> interceptStrategyStarted(feature: KotlinAIAgentFeature<*, F>, featureImpl: F, handle: suspend StrategyContext<F>.() -> Unit) {
        strategyStarted += { StrategyContext(it, featureImpl).handle() }
    }

    /** [handle] gets the strategy's result, or null when it failed. */
    public fun <F> interceptStrategyFinished(feature: KotlinAIAgentFeature<*, F>, featureImpl: F, handle: suspend StrategyContext<F>.(result: String?) -> Unit) {
        // A new StrategyContext is built for every event, so handlers cannot keep state in it
        // between calls.
        strategyFinished += { strategy, result -> StrategyContext(strategy, featureImpl).handle(result) }
    }

    public fun <F> interceptBeforeNode(
        feature: KotlinAIAgentFeature<*, F>,
        featureImpl: F,
        handle: suspend (feature: F, node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?) -> Unit,
    ) {
        // Unlike the strategy and LLM-call handlers, node handlers get the feature instance as a
        // plain first argument rather than through a context receiver.
        beforeNode += { node, context, input -> handle(featureImpl, node, context, input) }
    }

    public fun <F> interceptAfterNode(
        feature: KotlinAIAgentFeature<*, F>,
        featureImpl: F,
        handle: suspend (feature: F, node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?, output: Any?) -> Unit,
    ) {
        afterNode += { node, context, input, output -> handle(featureImpl, node, context, input, output) }
    }

    /** Before each LLM call that offers no tools. */
    public fun <F> interceptBeforeLLMCall(feature: KotlinAIAgentFeature<*, F>, featureImpl: F, handle: suspend LLMCallContext<F>.(prompt: Prompt) -> Unit) {
        // Example: a call with an empty tool list runs this handler; a call offering one tool
        // skips it and reaches the handlers from interceptBeforeLLMCallWithTools instead.
        beforeLLMCall += { context, prompt, tools -> if (tools.isEmpty()) LLMCallContext(context, featureImpl).handle(prompt) }
    }

    /** Before each LLM call that offers tools. */
    public fun <F> interceptBeforeLLMCallWithTools(
        feature: KotlinAIAgentFeature<*, F>,
        featureImpl: F,
        handle: suspend LLMCallContext<F>.(prompt: Prompt, tools: List<ToolDescriptor>) -> Unit,
    ) {
        beforeLLMCall += { context, prompt, tools -> if (tools.isNotEmpty()) LLMCallContext(context, featureImpl).handle(prompt, tools) }
    }

    /** After each LLM call that offered no tools. */
    public fun <F> interceptAfterLLMCall(
        feature: KotlinAIAgentFeature<*, F>,
        featureImpl: F,
        handle: suspend LLMCallContext<F>.(prompt: Prompt, responses: List<Message.Response>) -> Unit,
    ) {
        afterLLMCall += { context, prompt, responses, tools -> if (tools.isEmpty()) LLMCallContext(context, featureImpl).handle(prompt, responses) }
    }

    /** After each LLM call that offered tools. */
    public fun <F> interceptAfterLLMCallWithTools(
        feature: KotlinAIAgentFeature<*, F>,
        featureImpl: F,
        handle: suspend LLMCallContext<F>.(prompt: Prompt, responses: List<Message.Response>, tools: List<ToolDescriptor>) -> Unit,
    ) {
        afterLLMCall += { context, prompt, responses, tools ->
            if (tools.isNotEmpty()) LLMCallContext(context, featureImpl).handle(prompt, responses, tools)
        }
    }

    /**
     * A handler that throws stops the rest of its list and propagates to the caller of the
     * on-method.
     */
    internal suspend fun onStrategyStarted(strategy: LocalAgentStrategy) = strategyStarted.forEach { it(strategy) }

    internal suspend fun onStrategyFinished(strategy: LocalAgentStrategy, result: String?) = strategyFinished.forEach { it(strategy, result) }

    /**
     * LocalAgentStage.execute calls this before executeUnsafe and onAfterNode after it, with the
     * same input, so a throwing before-node handler keeps the node from running; input and output
     * are untyped because nodes of any types pass through here.
     */
    internal suspend fun onBeforeNode(node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?) =
        beforeNode.forEach { it(node, context, input) }

    internal suspend fun onAfterNode(node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?, output: Any?) =
        afterNode.forEach { it(node, context, input, output) }

    internal suspend fun onBeforeLLMCall(context: LocalAgentStageContext, prompt: Prompt, tools: List<ToolDescriptor>) =
        beforeLLMCall.forEach { it(context, prompt, tools) }

    /**
     * The responses are those of the finished LLM call; as in onBeforeLLMCall, the tool list
     * decides which of the two handler kinds run.
     */
    internal suspend fun onAfterLLMCall(context: LocalAgentStageContext, prompt: Prompt, responses: List<Message.Response>, tools: List<ToolDescriptor>) =
        afterLLMCall.forEach { it(context, prompt, responses, tools) }
}
