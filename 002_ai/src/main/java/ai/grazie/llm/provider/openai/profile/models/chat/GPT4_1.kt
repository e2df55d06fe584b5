/*
 * Declares the GPT-4.1 chat profile as a singleton of constant OpenAILLMProfile arguments. Unlike
 * the per-token profiles, it gives prices under the PER_MILLION range and adds a CACHE_READ price
 * next to input and output.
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
 * Prices are given per million tokens. Input at 2.0 equals 0.000002 per token, output at 8.0 is
 * four times input, and cached reads at 0.5 are a quarter of input. So one million tokens read
 * from cache cost 0.5 rather than 2.0. The context is 1,047,576 tokens, and output is capped at
 * 32,768.
 */
public object GPT4_1 : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT4_1,
    name = "gpt-4.1-2025-04-14",
    definitions = OpenAIDefinitions.GPT4_1,

    contextLength = 1_047_576,
    maxOutputTokens = 32_768,

    experimental = false,
    streaming = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),

    alias = "GPT-4.1",

    pricing = ConfigurablePricing(
        ConfigurablePricing.Currency.DOLLAR,
        ConfigurablePricing.PricingRange.PER_MILLION,
        mapOf(
            INPUT to PriceEntry("2.0"),
            OUTPUT to PriceEntry("8.0"),
            CACHE_READ to PriceEntry("0.5")
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000)
    )
)
