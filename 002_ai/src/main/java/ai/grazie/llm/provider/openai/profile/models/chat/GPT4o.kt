/*
 * Declares the GPT-4o chat profile as a singleton of constant OpenAILLMProfile arguments. It is
 * the one profile here that lists a CACHE_READ price while keeping the PER_TOKEN range.
 */
package ai.grazie.llm.provider.openai.profile.models.chat

import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.ConfigurablePricing.PriceEntry
import ai.grazie.llm.profile.ConfigurablePricing.PriceType.CACHE_READ
import ai.grazie.llm.profile.ConfigurablePricing.PriceType.INPUT
import ai.grazie.llm.profile.ConfigurablePricing.PriceType.OUTPUT
import ai.grazie.llm.profile.LLMAccessLevel
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * Per-token prices are 0.0000025 input, 0.00001 output and 0.00000125 cached read, so a cached
 * token costs half a fresh one. Converted to per-million terms, that is 2.5, 10 and 1.25. The
 * context is 128,000 tokens, with output capped at 16,384. Hourly caps are 2,000 per user and
 * 5,000 per service and per application.
 */
public object GPT4o : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT4o,
    name = "gpt-4o-2024-11-20",
    definitions = OpenAIDefinitions.GPT4o,

    contextLength = 128_000,
    maxOutputTokens = 16_384,

    experimental = false,
    streaming = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),

    alias = "GPT-4o",

    pricing = ConfigurablePricing(
        ConfigurablePricing.Currency.DOLLAR,
        ConfigurablePricing.PricingRange.PER_TOKEN,
        mapOf(
            INPUT to PriceEntry("0.000_0025"),
            OUTPUT to PriceEntry("0.000_01"),
            CACHE_READ to PriceEntry("0.000_00125")
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000)
    )
)
