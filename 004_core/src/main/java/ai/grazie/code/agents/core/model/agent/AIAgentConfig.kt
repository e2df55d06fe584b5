package ai.grazie.code.agents.core.model.agent

/** How an agent runs; each kind of engine defines its own. */
public interface AIAgentConfig
