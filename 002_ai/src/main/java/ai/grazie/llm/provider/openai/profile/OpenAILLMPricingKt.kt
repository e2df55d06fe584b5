/*
 * Re-expresses an OpenAILLMPricing in Credit by passing each category's price value through
 * Credit.credit into fixed per-token pricing. Absent cache-read or thinking pricing stays absent.
 */
@file:JvmName("OpenAILLMPricingKt")

package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.bdg.pricing.LLMPricing
import ai.grazie.utils.mpp.money.Credit
import ai.grazie.utils.mpp.money.Money

fun <T : Money<T>> OpenAILLMPricing<T>.toCreditPricing(): LLMPricing<Credit> =
    OpenAILLMPricing(
        inputPerToken = Credit.credit(input.price),
        outputPerToken = Credit.credit(output.price),
        cacheReadPerToken = cacheRead?.price?.let { Credit.credit(it) },
        thinkingPerToken = thinking?.price?.let { Credit.credit(it) }
    )
