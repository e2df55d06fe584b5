/*
 * Declares the InstructGPT completion model as a singleton OpenAILLMProfile. Identifiers,
 * features, token caps, region, per-token dollar prices and hourly request caps are all passed in
 * one constructor call.
 */
package ai.grazie.llm.provider.openai.profile.models.completion

import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.LLMAccessLevel
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.provider.openai.profile.OpenAIRegion
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * Of the profiles here, only this one sets a region (US) and has proxyOnly false; its features are
 * just Completion and Credits. Input and output are each capped at 4,096 tokens. The price map
 * holds only input and output: 0.000_0015 and 0.000_002 per token, which is 1.5 and 2.0 per
 * million. Users get 200 requests an hour, against 10,000 for service and application.
 */
public object InstructGPT : OpenAILLMProfile(
    definition = OpenAIDefinitions.InstructGPT,
    id = OpenAIProfileIDs.Completion.instructGPT,
    modelID = "gpt-3.5-turbo-instruct",
    features = listOf(LLMFeature.Completion, LLMFeature.Credits),
    maxInputTokens = 4_096,
    maxOutputTokens = 4_096,
    nameLabel = "InstructGPT",
    proxyOnly = false,
    supportsTemperature = true,
    accessLevel = LLMAccessLevel.PUBLIC,
    region = OpenAIRegion.US,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        pricingRange = ConfigurablePricing.PricingRange.PER_TOKEN,
        map = mapOf(
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("0.000_002"),
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("0.000_0015")
        )
    ),
    limits = setOf(
        ConfigurableBandwidth.user.requests.hourly(200),
        ConfigurableBandwidth.service.requests.hourly(10_000),
        ConfigurableBandwidth.application.requests.hourly(10_000)
    ),
)
