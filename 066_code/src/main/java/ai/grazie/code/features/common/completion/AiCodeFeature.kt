package ai.grazie.code.features.common.completion

/** Marks a feature that answers through the AI platform's tasks. */
interface AiCodeFeature
