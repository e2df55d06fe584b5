/*
 * Declares the GPT-4.1 mini chat profile as a singleton. It shares the GPT-4.1 context length,
 * output cap and per-million pricing layout, but takes its own definitions member and lower
 * prices.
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
 * The per-million prices are 0.4 input, 1.6 output and 0.1 cached read. The ratios of 4x output
 * and a quarter-price cache match GPT-4.1, but each figure is one fifth of it. Hourly caps are
 * 2,000 per user and 10,000 per service and per application, double GPT-4.1's service and
 * application caps.
 */
public object GPT4_1_Mini : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT4_1_Mini,
    name = "gpt-4.1-mini-2025-04-14",
    definitions = OpenAIDefinitions.GPT4_1_Mini,

    contextLength = 1_047_576,
    maxOutputTokens = 32_768,

    experimental = false,
    streaming = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),

    alias = "GPT-4.1 mini",

    pricing = ConfigurablePricing(
        ConfigurablePricing.Currency.DOLLAR,
        ConfigurablePricing.PricingRange.PER_MILLION,
        mapOf(
            INPUT to PriceEntry("0.4"),
            OUTPUT to PriceEntry("1.6"),
            CACHE_READ to PriceEntry("0.1")
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(10000),
        ConfigurableBandwidth.application.requests.hourly(10000)
    )
)
