/*
 * Declares the GPT-4.1 nano chat profile as a singleton. It has the same limits, features and
 * per-million pricing layout as the mini and full GPT-4.1 profiles, with its own definitions
 * member and prices.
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
 * The per-million prices are 0.1 input, 0.4 output and 0.025 cached read. These are a quarter of
 * the mini prices and a twentieth of GPT-4.1's. For example, 1,000,000 input tokens plus 100,000
 * output tokens cost 0.1 + 0.04 = 0.14 dollars. The hourly request caps are identical to the mini
 * profile's.
 */
public object GPT4_1_Nano : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT4_1_Nano,
    name = "gpt-4.1-nano-2025-04-14",
    definitions = OpenAIDefinitions.GPT4_1_Nano,

    contextLength = 1_047_576,
    maxOutputTokens = 32_768,

    experimental = false,
    streaming = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),

    alias = "GPT-4.1 nano",

    pricing = ConfigurablePricing(
        ConfigurablePricing.Currency.DOLLAR,
        ConfigurablePricing.PricingRange.PER_MILLION,
        mapOf(
            INPUT to PriceEntry("0.1"),
            OUTPUT to PriceEntry("0.4"),
            CACHE_READ to PriceEntry("0.025")
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(10000),
        ConfigurableBandwidth.application.requests.hourly(10000)
    )
)
