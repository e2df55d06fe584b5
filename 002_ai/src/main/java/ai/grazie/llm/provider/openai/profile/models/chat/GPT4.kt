/*
 * Declares the GPT-4 chat profile as a singleton built only from constant constructor arguments to
 * OpenAILLMProfile. Like ChatGPT, it passes the top-level OpenAIDefinitions object itself rather
 * than a nested member.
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
 * The output cap equals the context length of 8,192 tokens. Prices are per token, and output at
 * 0.00006 is twice input at 0.00003. So 1,000 input plus 1,000 output tokens total 0.09 dollars.
 * Hourly caps are 100 per user and 1,000 per service and per application.
 */
public object GPT4 : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT4,
    name = "gpt-4-0613",
    definitions = OpenAIDefinitions,

    contextLength = 8_192,
    maxOutputTokens = 8_192,

    experimental = false,
    streaming = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),

    alias = "GPT-4",

    pricing = ConfigurablePricing(
        ConfigurablePricing.Currency.DOLLAR,
        ConfigurablePricing.PricingRange.PER_TOKEN,
        mapOf(INPUT to PriceEntry("0.000_03"), OUTPUT to PriceEntry("0.000_06"))
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(100),
        ConfigurableBandwidth.service.requests.hourly(1000),
        ConfigurableBandwidth.application.requests.hourly(1000)
    )
)
