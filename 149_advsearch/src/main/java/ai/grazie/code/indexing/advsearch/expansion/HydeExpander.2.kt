package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.provider.Prompt

// Asks the model for a hypothetical code snippet that answers the query
internal val HYDE_USER_TEMPLATE: Prompt<String> =
    Prompt {
        """
You are hypothetical answer generation engine. Always provide answer even if you are not sure about it.

Please provide the snippet from the codebase that answers the following question.
Try to include as many key details as possible.
It can be either a function, a class, or more than one of these. It should be roughly 10-20 lines of code.

$this

Answer:
"""
    }
