/*
 * Declares the smaller GPT-5.2 variant as a constant OpenAILLMProfile object, passing identity,
 * features, limits, access level, prices and hourly quotas straight to the base constructor. Its
 * prices, limits and quotas match GPT5_Mini, while its id source and RESTRICTED level match
 * GPT5_2.
 */
package ai.grazie.llm.provider.openai.profile.models.chat

import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.LLMAccessLevel
import ai.grazie.llm.profile.ids.OpenAIProfileIDsExtended
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.profile.LLMFeature

/**
 * featureDefinitions points at OpenAIDefinitions.GPT5_2, the same entry GPT5_2 uses, so editing
 * that entry changes both profiles. Per million tokens it charges 0.25 input, 2.0 output, 0.025
 * cache read and 2.0 thinking. One million input tokens plus 100,000 output tokens therefore cost
 * 0.25 + 0.2 = 0.45 dollars.
 */
public object GPT5_2_Mini : OpenAILLMProfile(
    id = OpenAIProfileIDsExtended.Chat.GPT5_2_Mini,
    detailedName = "robin-alpha-mini-2025-12-03",
    featureDefinitions = OpenAIDefinitions.GPT5_2,
    availableFeatures = listOf(
        LLMFeature.Chat,
        LLMFeature.Responses,
        LLMFeature.Credits,
        LLMFeature.Proxy,
    ),
    simpleName = "GPT-5.2 mini",
    contextSize = 400000,
    maxOutputTokens = 128000,
    supportsTools = true,
    level = LLMAccessLevel.RESTRICTED,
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
