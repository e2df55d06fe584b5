/*
 * Declares the o3 chat model as a singleton OpenAILLMProfile. Every property is fixed in one
 * constructor call: identifiers, enabled features, token caps, a dollar price table and hourly
 * request caps. Kotlin builds the object once, on first access, and it adds no further state or
 * methods.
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
 * Prices are on the PER_MILLION scale. Thinking is charged like output at 8.0, and cache reads at
 * 0.5 cost a quarter of the 2.0 input price. Service and application share a cap of 5,000 requests
 * per hour, five times the user cap of 1,000.
 */
public object O3 : OpenAILLMProfile(
    definition = OpenAIDefinitions.O3,
    id = OpenAIProfileIDs.Chat.o3,
    modelID = "o3-2025-04-16",
    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),
    maxInputTokens = 200_000,
    maxOutputTokens = 100_000,
    nameLabel = "o3",
    proxyOnly = true,
    supportsTemperature = true,
    accessLevel = LLMAccessLevel.PUBLIC,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        pricingRange = ConfigurablePricing.PricingRange.PER_MILLION,
        map = mapOf(
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("8.0"),
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("2.0"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.5"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("8.0")
        )
    ),
    limits = setOf(
        ConfigurableBandwidth.user.requests.hourly(1_000),
        ConfigurableBandwidth.service.requests.hourly(5_000),
        ConfigurableBandwidth.application.requests.hourly(5_000)
    )
)
