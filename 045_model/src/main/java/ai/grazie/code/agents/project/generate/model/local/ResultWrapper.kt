package ai.grazie.code.agents.project.generate.model.local

internal object ResultWrapper : (Any?) -> Result<Any?> {
    /**
     * Always succeeds and wraps the value unchanged, so null becomes a success too.
     */
    override fun invoke(value: Any?): Result<Any?> {
        return Result.success(value)
    }
}
