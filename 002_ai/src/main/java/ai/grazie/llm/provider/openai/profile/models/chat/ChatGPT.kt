/*
 * Declares the ChatGPT chat profile as a singleton whose whole configuration is constant arguments
 * to the OpenAILLMProfile constructor. Nothing is computed here, so changing the model's limits,
 * prices or rate caps means editing these arguments.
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
 * Pricing is PER_TOKEN, so the input string, which reads as 0.0000005 with underscores grouping
 * digits, is a per-token dollar figure; 1,000 input tokens come to 0.0005. Output costs three
 * times input. The user hourly cap of 1,000 requests is a tenth of the service and application
 * caps.
 */
public object ChatGPT : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.ChatGPT,
    name = "gpt-3.5-turbo-0125",
    definitions = OpenAIDefinitions,

    contextLength = 16_385,
    maxOutputTokens = 4096,

    experimental = false,
    streaming = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),

    alias = "ChatGPT",

    pricing = ConfigurablePricing(
        ConfigurablePricing.Currency.DOLLAR,
        ConfigurablePricing.PricingRange.PER_TOKEN,
        mapOf(
            INPUT to PriceEntry("0.000_000_5"),
            OUTPUT to PriceEntry("0.000_0015")
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(1_000),
        ConfigurableBandwidth.service.requests.hourly(10_000),
        ConfigurableBandwidth.application.requests.hourly(10_000)
    )
)
