package ai.grazie.code.indexing.advsearch.pipeline.steps

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * Private keeps this file's logger from clashing with RerankStep's same-named logger in this
 * package.
 */
private val logger: MPPLogger = LoggerFactory.create(ExpandedRetrievalStep::class)
