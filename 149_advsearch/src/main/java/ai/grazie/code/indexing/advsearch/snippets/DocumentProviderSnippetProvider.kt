package ai.grazie.code.indexing.advsearch.snippets

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * Private keeps this file's logger from clashing with GithubSnippetProvider's same-named logger in
 * this package.
 */
private val logger: MPPLogger = LoggerFactory.create(DocumentProviderSnippetProvider::class)
