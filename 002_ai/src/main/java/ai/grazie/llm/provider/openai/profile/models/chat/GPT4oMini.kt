package ai.grazie.llm.provider.openai.profile.models.chat

import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.LLMAccessLevel
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * [GPT-4o-mini](https://platform.openai.com/docs/models#gpt-4o-mini) model profile for OpenAI.
 */
public object GPT4oMini : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT4oMini,
    modelId = "gpt-4o-mini-2024-07-18",
    modelDefinition = OpenAIDefinitions.GPT4o,
    features = listOf(LLMFeature.Chat, LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),
    name = "GPT-4o-mini",

    contextWindowTokens = 128_000,
    maxOutputTokens = 16384,
    thinking = false,
    temperature = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        range = ConfigurablePricing.PricingRange.PER_TOKEN,
        mapOf(
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("0.000_000_15"),
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("0.000_000_6"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.000_000_075")
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(10000),
        ConfigurableBandwidth.application.requests.hourly(10000),
    ),
)
