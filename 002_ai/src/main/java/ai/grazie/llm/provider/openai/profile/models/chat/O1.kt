/*
 * Declares the o1 model as a constant OpenAILLMProfile object, fixing its id, features, limits,
 * reasoning flag, PUBLIC access, prices and hourly quotas in one constructor call.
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
 * Only this profile sets isReasoning = true and prices PER_TOKEN rather than per million. Its
 * entries scale to 15 input, 60 output and thinking, and 7.5 cached input per million tokens, so
 * 1,000 output tokens cost 0.06 dollars. Its limits are lower than the GPT-5 profiles (200000
 * context and 100000 output tokens), and a user gets 500 requests an hour instead of 2000.
 */
public object O1 : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.O1,
    detailedName = "o1-2024-12-17",
    featureDefinitions = OpenAIDefinitions.O1,
    availableFeatures = listOf(
        LLMFeature.Chat,
        LLMFeature.Responses,
        LLMFeature.Credits,
        LLMFeature.Proxy,
    ),
    simpleName = "o1",
    contextSize = 200000,
    maxOutputTokens = 100000,
    supportsTools = true,
    isReasoning = true,
    level = LLMAccessLevel.PUBLIC,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        range = ConfigurablePricing.PricingRange.PER_TOKEN,
        mapOf(
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("0.000_015"),
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("0.000_06"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.000_0075"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("0.000_06"),
        ),
    ),
    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(500),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000),
    )
)
