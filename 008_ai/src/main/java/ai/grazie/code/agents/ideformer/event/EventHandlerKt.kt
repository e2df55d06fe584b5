package ai.grazie.code.agents.ideformer.event
