/*
 * Describes a code-oriented GPT-5 model as a constant OpenAILLMProfile singleton. Its constructor
 * arguments carry all of its settings: identity, features, token limits, PUBLIC access,
 * per-million pricing and hourly request quotas.
 */
package ai.grazie.llm.provider.openai.profile.models.chat

import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.LLMAccessLevel
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * availableFeatures omits LLMFeature.Chat, making this the only profile here that lists Responses
 * without Chat. Its prices equal GPT5_2's: 1.25 input, 10.0 output and thinking, and 0.125 cached
 * input per million tokens. At those rates a full 400,000-token context of fresh input costs 0.5
 * dollars. Output is capped at 128000 tokens.
 */
public object GPT5_Codex : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT5_Codex,
    detailedName = "gpt-5-codex",
    featureDefinitions = OpenAIDefinitions.GPT5Codex,
    availableFeatures = listOf(
        LLMFeature.Responses,
        LLMFeature.Credits,
        LLMFeature.Proxy,
    ),
    simpleName = "GPT-5-Codex",
    contextSize = 400000,
    maxOutputTokens = 128000,
    supportsTools = true,
    level = LLMAccessLevel.PUBLIC,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        range = ConfigurablePricing.PricingRange.PER_MILLION,
        mapOf(
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("1.25"),
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("10.0"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.125"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("10.0"),
        ),
    ),
    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000),
    )
)
