/*
 * Turns LLM token usage into a BudgetInfo, using separate prices for input, output, cache-read and
 * thinking tokens. A pricing can be built from ResourcePricing objects, from per-token Money
 * amounts wrapped as fixed pricing, or from a ConfigurablePricing whose per-range prices are
 * scaled down to per-token. estimate first rejects any usage kind it holds no price for, then
 * prices each token category on its own.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.utils.price
import ai.grazie.model.bdg.price.FixedResourcePricing
import ai.grazie.model.bdg.price.ResourcePricing
import ai.grazie.model.llm.bdg.pricing.BudgetInfo
import ai.grazie.model.llm.bdg.pricing.LLMPricing
import ai.grazie.model.llm.bdg.pricing.LLMUsage
import ai.grazie.utils.PricingException
import ai.grazie.utils.mpp.money.Money

/**
 * input and output are required, while cacheRead and thinking may be null when the model has no
 * such price.
 */
class OpenAILLMPricing<T : Money<T>>(
    val input: ResourcePricing<T>,
    val output: ResourcePricing<T>,
    val cacheRead: ResourcePricing<T>? = null,
    val thinking: ResourcePricing<T>? = null
) : LLMPricing<T> {

    /**
     * Wraps each per-token amount in FixedResourcePricing; a null optional amount stays null
     * rather than being wrapped.
     */
    constructor(
        inputPerToken: T,
        outputPerToken: T,
        cacheReadPerToken: T? = null,
        thinkingPerToken: T? = null
    ) : this(FixedResourcePricing(inputPerToken), FixedResourcePricing(outputPerToken), cacheReadPerToken?.let { FixedResourcePricing(it) }, thinkingPerToken?.let { FixedResourcePricing(it) })

    override fun estimate(tokens: LLMUsage): BudgetInfo<T> {
        // A nonzero count makes require throw, and the catch rethrows it as PricingException with
        // the original as cause, so callers get one exception type. The same guard repeats for
        // each cache-write and server-tool count, since none of them has a price here.
        try {
            require(tokens.cacheWriteTokens == 0) { "Cache write tokens are not supported by OpenAILLMPricing" }
        } catch (e: Exception) {
            throw PricingException("Cache write tokens are not supported by OpenAILLMPricing", e)
        }
        try {
            require(tokens.cacheWriteEphemeral5mTokens == 0) { "Cache write ephemeral 5m tokens are not supported by OpenAILLMPricing" }
        } catch (e: Exception) {
            throw PricingException("Cache write ephemeral 5m tokens are not supported by OpenAILLMPricing", e)
        }
        try {
            require(tokens.cacheWriteEphemeral1hTokens == 0) { "Cache write ephemeral 1h tokens are not supported by OpenAILLMPricing" }
        } catch (e: Exception) {
            throw PricingException("Cache write ephemeral 1h tokens are not supported by OpenAILLMPricing", e)
        }
        try {
            require(tokens.serverToolWebFetchRequests == 0) { "Server tool web fetch requests are not supported by OpenAILLMPricing" }
        } catch (e: Exception) {
            throw PricingException("Server tool web fetch requests are not supported by OpenAILLMPricing", e)
        }
        try {
            require(tokens.serverToolWebSearchRequests == 0) { "Server tool web search requests are not supported by OpenAILLMPricing" }
        } catch (e: Exception) {
            throw PricingException("Server tool web search requests are not supported by OpenAILLMPricing", e)
        }
        try {
            // A non-null service tier is refused the same way; no tier-specific prices are held.
            require(tokens.serviceTier == null) { "Service tier is not supported by OpenAILLMPricing" }
        } catch (e: Exception) {
            throw PricingException("Service tier is not supported by OpenAILLMPricing", e)
        }

        // Input and output always have a pricing and go straight to estimate; the optional
        // categories go through price with a lazy message for when their pricing is absent.
        return BudgetInfo(
            cacheRead = cacheRead.price(tokens.cacheReadTokens) { "Cache read context price is not set" },
            thinking = thinking.price(tokens.thinkingTokens) { "Thinking price is not set" },
            input = input.estimate(tokens.inputTokens),
            output = output.estimate(tokens.outputTokens)
        )
    }

    companion object {
        /**
         * The unchecked casts take the configured prices to be of the caller's type T. A missing
         * input or output price makes !! throw NullPointerException, while as? leaves an absent
         * cache-read or thinking price null.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Money<T>> fromConfigurablePricing(configurablePricing: ConfigurablePricing): OpenAILLMPricing<T> {
            val input = configurablePricing.price(ConfigurablePricing.PriceType.INPUT)!! as T
            val output = configurablePricing.price(ConfigurablePricing.PriceType.OUTPUT)!! as T
            val cacheRead = configurablePricing.price(ConfigurablePricing.PriceType.CACHE_READ) as? T
            val thinking = configurablePricing.price(ConfigurablePricing.PriceType.THINKING) as? T

            // Configured prices are given per range; shift them down to per-token prices.
            val exponent = when (configurablePricing.range) {
                // The exponent is the power of ten in the range: PER_THOUSAND is 10^3, giving 3,
                // and PER_MILLION gives 6, while PER_TOKEN needs no shift.
                ConfigurablePricing.PricingRange.PER_TOKEN -> 0
                ConfigurablePricing.PricingRange.PER_THOUSAND -> 3
                ConfigurablePricing.PricingRange.PER_MILLION -> 6
            }

            // Goes through the secondary constructor, so every scaled price ends up as a
            // FixedResourcePricing.
            return OpenAILLMPricing(
                inputPerToken = input.shr(exponent),
                outputPerToken = output.shr(exponent),
                cacheReadPerToken = cacheRead?.let { it.shr(exponent) },
                thinkingPerToken = thinking?.let { it.shr(exponent) }
            )
        }
    }
}
