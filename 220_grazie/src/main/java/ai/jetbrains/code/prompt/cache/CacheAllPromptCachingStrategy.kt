package ai.jetbrains.code.prompt.cache

import ai.jetbrains.code.prompt.params.LLMParams

/** Lets the service cache every message of a prompt. */
public data object CacheAllPromptCachingStrategy : LLMParams.CachingStrategy
