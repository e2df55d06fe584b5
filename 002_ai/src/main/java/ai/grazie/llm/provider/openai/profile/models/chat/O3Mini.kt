/*
 * Declares the o3-mini chat model as a singleton OpenAILLMProfile. Its identifiers, features,
 * token caps, dollar prices and hourly request caps are all fixed in a single constructor call,
 * with no further logic.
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
 * Unlike O3 and O4Mini, pricing here uses PER_TOKEN, so each entry is a per-token amount:
 * 0.000_0044 times 1,000,000 gives 4.4 and 0.000_0011 gives 1.1, the figures O4Mini lists per
 * million. The feature list leaves out Responses, which O3 and O4Mini include.
 */
public object O3Mini : OpenAILLMProfile(
    definition = OpenAIDefinitions.O3Mini,
    id = OpenAIProfileIDs.Chat.o3Mini,
    modelID = "o3-mini-2025-01-31",
    features = listOf(LLMFeature.Chat, LLMFeature.Credits, LLMFeature.Proxy),
    maxInputTokens = 200_000,
    maxOutputTokens = 100_000,
    nameLabel = "o3-mini",
    proxyOnly = true,
    supportsTemperature = true,
    accessLevel = LLMAccessLevel.PUBLIC,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        pricingRange = ConfigurablePricing.PricingRange.PER_TOKEN,
        map = mapOf(
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("0.000_0044"),
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("0.000_0011"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.000_00055"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("0.000_0044")
        )
    ),
    limits = setOf(
        ConfigurableBandwidth.user.requests.hourly(1_000),
        ConfigurableBandwidth.service.requests.hourly(10_000),
        ConfigurableBandwidth.application.requests.hourly(10_000)
    )
)
