/*
 * Declares the GPT-4-turbo chat profile as a singleton configured entirely through
 * OpenAILLMProfile constructor arguments. Its definitions come from the nested
 * OpenAIDefinitions.GPT4Turbo member, not from the top-level object.
 */
package ai.grazie.llm.provider.openai.profile.models.chat

import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.ConfigurablePricing.PriceEntry
import ai.grazie.llm.profile.ConfigurablePricing.PriceType.INPUT
import ai.grazie.llm.profile.ConfigurablePricing.PriceType.OUTPUT
import ai.grazie.llm.profile.LLMAccessLevel
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * The context is 128,000 tokens, but each response is capped at 4,096. Prices are per token: input
 * is 0.00001 and output is 0.00003, three times as much. So a full 128,000-token prompt costs 1.28
 * dollars. Each scope gets an hourly request cap, with users at a tenth of service and
 * application.
 */
public object GPT4Turbo : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT4Turbo,
    name = "gpt-4-turbo-2024-04-09",
    definitions = OpenAIDefinitions.GPT4Turbo,

    contextLength = 128_000,
    maxOutputTokens = 4096,

    experimental = false,
    streaming = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),

    alias = "GPT-4-turbo",

    pricing = ConfigurablePricing(
        ConfigurablePricing.Currency.DOLLAR,
        ConfigurablePricing.PricingRange.PER_TOKEN,
        mapOf(
            INPUT to PriceEntry("0.000_01"),
            OUTPUT to PriceEntry("0.000_03")
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(500),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000)
    )
)
