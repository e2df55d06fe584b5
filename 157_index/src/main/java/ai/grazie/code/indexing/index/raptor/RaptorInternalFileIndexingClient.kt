package ai.grazie.code.indexing.index.raptor
