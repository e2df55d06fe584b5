package ai.grazie.code.agents.micro.dod

/** Writes the [DefinitionOfDone] of a code task. */
public interface DefinitionOfDonePlanner {
    /** The Definition of Done of [query], given what is known of the project in [context]. */
    public suspend fun execute(query: String, context: String): DefinitionOfDone
}
