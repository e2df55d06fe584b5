package ai.grazie.llm.provider.openai.profile.models.chat

import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.LLMAccessLevel
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * [GPT-5.1-Codex-Max](https://platform.openai.com/docs/models/gpt-5.1-codex-max) model profile for OpenAI.
 */
public object GPT5_1_Codex_Max : OpenAILLMProfile(
    id = OpenAIProfileIDs.Chat.GPT5_1_Codex_Max,
    modelId = "gpt-5.1-codex-max",
    modelDefinition = OpenAIDefinitions.GPT5_1_Codex_Max,
    features = listOf(LLMFeature.Responses, LLMFeature.Credits, LLMFeature.Proxy),
    name = "GPT-5.1-Codex-Max",

    contextWindowTokens = 400_000,
    maxOutputTokens = 128_000,
    thinking = true,
    accessLevel = LLMAccessLevel.PUBLIC,

    pricing = ConfigurablePricing(
        currency = ConfigurablePricing.Currency.DOLLAR,
        range = ConfigurablePricing.PricingRange.PER_MILLION,
        mapOf(
            ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("1.25"),
            ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("10.0"),
            ConfigurablePricing.PriceType.CACHE_READ to ConfigurablePricing.PriceEntry("0.125"),
            ConfigurablePricing.PriceType.THINKING to ConfigurablePricing.PriceEntry("10.0"),
        )
    ),

    bandwidth = setOf(
        ConfigurableBandwidth.user.requests.hourly(2000),
        ConfigurableBandwidth.service.requests.hourly(5000),
        ConfigurableBandwidth.application.requests.hourly(5000),
    ),
)
