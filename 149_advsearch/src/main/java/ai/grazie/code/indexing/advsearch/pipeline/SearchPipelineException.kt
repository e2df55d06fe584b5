/*
 * Thrown by SearchPipeline.processStep when the step index is out of range.
 */
package ai.grazie.code.indexing.advsearch.pipeline

class SearchPipelineException(message: String) : Exception(message)
