package ai.grazie.code.features.summarize.model

/** A summary of some content, in [summary]. */
public interface Summary {
    public val summary: String
}
