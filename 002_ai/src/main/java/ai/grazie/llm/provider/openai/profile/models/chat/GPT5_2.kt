/*
 * Registers one OpenAI chat model as a singleton profile, fixing its identity, feature set, token
 * limits, access level, prices and request quotas in a single constructor call to
 * OpenAILLMProfile. Nothing is computed here; every value is a constant handed to the base class.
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
 * Prices are dollars per million tokens: 1.25 input and 10.0 output. Cached input costs a tenth of
 * input (0.125), and thinking tokens cost the same as output. Read that way, 10,000 input plus
 * 2,000 output tokens cost 0.0125 + 0.02 = 0.0325 dollars. Unlike the GPT-5 profiles, its id comes
 * from OpenAIProfileIDsExtended and its level is RESTRICTED.
 */
public object GPT5_2 : OpenAILLMProfile(
    id = OpenAIProfileIDsExtended.Chat.GPT5_2,
    detailedName = "robin-alpha-next-2025-11-24",
    featureDefinitions = OpenAIDefinitions.GPT5_2,
    availableFeatures = listOf(
        LLMFeature.Chat,
        LLMFeature.Responses,
        LLMFeature.Credits,
        LLMFeature.Proxy,
    ),
    simpleName = "GPT-5.2",
    contextSize = 400000,
    maxOutputTokens = 128000,
    supportsTools = true,
    level = LLMAccessLevel.RESTRICTED,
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
