/*
 * Describes OpenAI-type cloud model profiles by passing every setting through to CloudLLMProfile,
 * with a pricing resolver that turns configurable pricing into credit pricing through
 * OpenAILLMPricing. The secondary constructor takes limits, the reasoning flag and the billing
 * mode from an LLMProfileMetadata and names the profile after the model when no display name is
 * given. Parameters it omits (token counter, region, throttling) fall back to the primary
 * constructor's defaults.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.llm.profile.CloudLLMProfile
import ai.grazie.llm.profile.ConfigurableBandwidth
import ai.grazie.llm.profile.ConfigurablePricing
import ai.grazie.llm.profile.LLMStatus
import ai.grazie.model.llm.LLMType
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.profile.LLMFeature
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.LLMProfileMetadata
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider

/**
 * Primary constructor. The pricing lambda converts whatever ConfigurablePricing the base class
 * hands it, so pricing stays tied to configurablePricing rather than being fixed here. Defaults
 * are the approximation token counter, no reasoning, no metadata billing, the "__default__" region
 * and an empty throttling set.
 */
public open class OpenAILLMProfileBase(
    id: LLMProfileID,
    model: String,
    type: LLMType = LLMType.OpenAI,
    featureDefinitions: FeatureDefinitions,
    features: List<LLMFeature>,
    displayName: String,
    tokenCounter: FromResourceProvider<out LLMTokenCounter> = OpenAIApproximationTokenCounter,
    maxTokens: Int,
    maxOutputTokens: Int?,
    reasoning: Boolean = false,
    useTokensMetadataBilling: Boolean = false,
    lifeCycleInfo: LLMStatus,
    region: String = "__default__",
    configurablePricing: ConfigurablePricing,
    throttling: Set<ConfigurableBandwidth> = setOf(),
) : CloudLLMProfile(
    id = id,
    model = model,
    type = type,
    featureDefinitions = featureDefinitions,
    features = features,
    pricingResolver = { OpenAILLMPricing.fromConfigurablePricing(it).toCreditPricing() },
    displayName = displayName,
    tokenCounter = tokenCounter,
    maxTokens = maxTokens,
    maxOutputTokens = maxOutputTokens,
    reasoning = reasoning,
    useTokensMetadataBilling = useTokensMetadataBilling,
    lifeCycleInfo = lifeCycleInfo,
    region = region,
    configurablePricing = configurablePricing,
    throttling = throttling,
) {

    // Secondary constructor. When no pricing is passed, both input and output cost "0.0" dollars
    // per token. lifeCycleInfo is always built with GA set to true; only the deprecated flag
    // varies. For example, sharedModel "m" with a null displayName gives display name "m".
    public constructor(
        id: LLMProfileID,
        sharedModel: String,
        type: LLMType,
        featureDefinitions: FeatureDefinitions,
        features: List<LLMFeature>,
        metadata: LLMProfileMetadata,
        configurablePricing: ConfigurablePricing = ConfigurablePricing(
            currency = ConfigurablePricing.Currency.DOLLAR,
            range = ConfigurablePricing.PricingRange.PER_TOKEN,
            prices = mapOf(
                ConfigurablePricing.PriceType.OUTPUT to ConfigurablePricing.PriceEntry("0.0"),
                ConfigurablePricing.PriceType.INPUT to ConfigurablePricing.PriceEntry("0.0")
            )
        ),
        deprecated: Boolean = false,
        displayName: String? = null,
    ) : this(
        id = id,
        model = sharedModel,
        type = type,
        featureDefinitions = featureDefinitions,
        features = features,
        displayName = displayName ?: sharedModel,
        maxTokens = metadata.maxTokens,
        maxOutputTokens = metadata.maxOutputTokens,
        reasoning = metadata.isReasoningModel,
        useTokensMetadataBilling = metadata.useTokensMetadataBilling,
        lifeCycleInfo = LLMStatus(GA = true, deprecated),
        configurablePricing = configurablePricing,
    )
}
