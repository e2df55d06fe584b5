/*
 * Defines the GPT-5 nano chat model as a constant OpenAILLMProfile singleton. Every setting, from
 * the features it may serve to its prices and request quotas, is passed to the base constructor
 * with no logic of its own.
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
 * This is the cheapest price table among these profiles: 0.05 input, 0.4 output and thinking, and
 * 0.005 cached input per million tokens, each one fifth of GPT5_Mini's. One million input tokens
 * plus one million output tokens cost 0.45 dollars. Its context and output limits (400000 and
 * 128000 tokens) and its 2000/5000/5000 hourly quotas match the other GPT-5 profiles.
 */
public object GPT5_Nano : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT5_Nano,
    detailedName = "gpt-5-nano-2025-08-07",
    featureDefinitions = OpenAIDefinitions.GPT5_Nano,
    availableFeatures = listOf(
        LLMFeature.Chat,
        LLMFeature.Responses,
        LLMFeature.Credits,
        LLMFeature.Proxy,
    ),
    simpleName = "GPT-5 nano",
    contextSize = 400000,
    maxOutputTokens = 128000,
    supportsTools = true,
    level = LLMAccessLevel.PUBLIC,
    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        range = ConfigurablePricing.PricingRange.PER_MILLION,
        mapOf(
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("0.05"),
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("0.4"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.005"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("0.4"),
        ),
    ),
    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000),
    )
)
