/*
 * Declares the o4-mini chat model as a singleton OpenAILLMProfile. Identifiers, features, token
 * caps, dollar prices and hourly request caps are all set as constant constructor arguments, and
 * the object holds no other state.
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
 * It has the same features and token caps as O3, priced on the PER_MILLION scale. Thinking matches
 * the 4.4 output price, and the 0.275 cache-read price is a quarter of the 1.1 input price.
 * Service and application allow 10,000 requests per hour, ten times the user cap of 1,000.
 */
public object O4Mini : OpenAILLMProfile(
    definition = OpenAIDefinitions.O4Mini,
    id = OpenAIProfileIDs.Chat.o4Mini,
    modelID = "o4-mini-2025-04-16",
    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),
    maxInputTokens = 200_000,
    maxOutputTokens = 100_000,
    nameLabel = "o4-mini",
    proxyOnly = true,
    supportsTemperature = true,
    accessLevel = LLMAccessLevel.PUBLIC,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        pricingRange = ConfigurablePricing.PricingRange.PER_MILLION,
        map = mapOf(
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("4.4"),
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("1.1"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.275"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("4.4")
        )
    ),
    limits = setOf(
        ConfigurableBandwidth.user.requests.hourly(1_000),
        ConfigurableBandwidth.service.requests.hourly(10_000),
        ConfigurableBandwidth.application.requests.hourly(10_000)
    )
)
