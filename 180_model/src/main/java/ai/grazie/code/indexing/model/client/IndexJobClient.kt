package ai.grazie.code.indexing.model.client

/** The index server's API for the index jobs that it hands out. */
interface IndexJobClient
