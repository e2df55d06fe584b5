/*
 * Holds the fixed configuration of the GPT-5 mini chat model as a Kotlin object extending
 * OpenAILLMProfile. One constructor call supplies its id from OpenAIProfileIDs, its feature set,
 * token limits, PUBLIC access, prices and request quotas.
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
 * Rates are a fifth of GPT5_2's: 0.25 input, 2.0 output and thinking, and 0.025 cached input per
 * million tokens. A call that reads 100,000 cached tokens and writes 5,000 tokens costs 0.0025 +
 * 0.01 = 0.0125 dollars. Quotas are hourly request counts per scope: 2000 for a user and 5000 each
 * for a service and an application.
 */
public object GPT5_Mini : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT5_Mini,
    detailedName = "gpt-5-mini-2025-08-07",
    featureDefinitions = OpenAIDefinitions.GPT5_Mini,
    availableFeatures = listOf(
        LLMFeature.Chat,
        LLMFeature.Responses,
        LLMFeature.Credits,
        LLMFeature.Proxy,
    ),
    simpleName = "GPT-5 mini",
    contextSize = 400000,
    maxOutputTokens = 128000,
    supportsTools = true,
    level = LLMAccessLevel.PUBLIC,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        range = ConfigurablePricing.PricingRange.PER_MILLION,
        mapOf(
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("0.25"),
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("2.0"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.025"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("2.0"),
        ),
    ),
    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000),
    )
)
