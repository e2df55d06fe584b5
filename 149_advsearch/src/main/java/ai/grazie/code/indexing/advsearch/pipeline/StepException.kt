package ai.grazie.code.indexing.advsearch.pipeline

/** Thrown by a step whose input lacks what it needs. */
class StepException(message: String) : Exception(message)
